package mobi.garleto.moff.lib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowLooper;
import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

import mobi.garleto.moff.android.common.PostureUtil;

/**
 * Stand-in for the Moff band, a device that is not rebuilt. Under Robolectric's Bluetooth shadows
 * it advertises the 6-axis service under its name, takes each GATT connection with the services
 * and characteristics listed in {@link Service}, and sends notifications in the band's byte layout
 * once the client has enabled them.
 */
public class MoffBandStandIn {
    private static final List<Service.Characteristic> NOTIFYING = Arrays.asList(Service.ACCEL_GYRO_DATA,
            Service.ACCEL_QUATERNION_DATA, Service.BATTERY_LEVEL, Service.DEVICE_OPERATION_BUTTON_CTRL);
    /** HCI status of a link lost to the supervision timeout. */
    private static final int LINK_LOST = 8;

    public final BluetoothDevice device;
    /** The requests this band answered, in order: "write ControlLed 4", "enable BatteryLevel", "read SerialNumber". */
    public final List<String> received = new ArrayList<>();
    private final String serialNumber;
    private BluetoothGatt gatt;

    private MoffBandStandIn(BluetoothDevice device, String serialNumber) {
        this.device = device;
        this.serialNumber = serialNumber;
    }

    /**
     * A band in range: scans started from now on find it with this name and signal strength.
     * Bluetooth must be on.
     */
    public static MoffBandStandIn inRange(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, advertisement(name), rssi, System.nanoTime()));
        final MoffBandStandIn band = new MoffBandStandIn(device, "SN" + address.replace(":", ""));
        shadowOf(device).setGattConnectionInterceptor(band::accept);
        return band;
    }

    /** Flags, the 6-axis service UUID and the complete local name, as AD structures. */
    private static ScanRecord advertisement(String name) {
        UUID uuid = Service.SERVICE_6AXIS.getUuid();
        ByteBuffer uuidBytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        for (int i = 15; i >= 0; i--) {
            out.write(uuidBytes.get(i));
        }
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        return ScanRecord.parseFromBytes(out.toByteArray());
    }

    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        for (Service service : Service.SERVICES) {
            BluetoothGattService gattService = new BluetoothGattService(service.getUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Service.Characteristic c : Service.getCharacteristicList(service)) {
                gattService.addCharacteristic(characteristic(c));
            }
            shadowOf(newGatt).addDiscoverableService(gattService);
        }
        shadowOf(newGatt).setGattCallback(new Recorder(shadowOf(newGatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).getGattCallback()
                .onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Notes each request the band answers in {@link #received}, then hands the answer to the client. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback client;

        Recorder(BluetoothGattCallback client) {
            this.client = client;
        }

        private String name(BluetoothGattCharacteristic c) {
            return Service.findNameByUUID(c.getUuid());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            received.add("write " + name(c) + " " + c.getValue()[0]);
            client.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            received.add("enable " + name(d.getCharacteristic()));
            client.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            received.add("read " + name(c));
            client.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            client.onCharacteristicChanged(g, c, value);
        }
    }

    private BluetoothGattCharacteristic characteristic(Service.Characteristic c) {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        if (NOTIFYING.contains(c)) {
            BluetoothGattCharacteristic result = new BluetoothGattCharacteristic(c.getUuid(),
                    read | BluetoothGattCharacteristic.PROPERTY_NOTIFY, permissions);
            result.addDescriptor(new BluetoothGattDescriptor(Service.UUID_CLIENT_CHARACTERISTIC_CONFIG, permissions));
            return result;
        }
        String info = c == Service.DEVICE_INFORMATION_MANUFACTURER_NAME ? "Moff Inc."
                : c == Service.DEVICE_INFORMATION_MODEL_NUMBER ? "MF-1"
                : c == Service.DEVICE_INFORMATION_SERIAL_NUMBER ? serialNumber
                : c == Service.DEVICE_INFORMATION_HARDWARE_REVISION ? "1.0"
                : c == Service.DEVICE_INFORMATION_FIRMWARE_REVISION ? "2.1" : null;
        BluetoothGattCharacteristic result = new BluetoothGattCharacteristic(c.getUuid(),
                info != null ? read : c == Service.DEVICE_OPERATION_CONTROL_LED ? write : read | write, permissions);
        if (info != null) {
            result.setValue(info);
        }
        return result;
    }

    private BluetoothGattCharacteristic find(Service service, Service.Characteristic c) {
        return gatt.getService(service.getUuid()).getCharacteristic(c.getUuid());
    }

    /** The byte last written to the LED characteristic, or -1 before any write. */
    public int ledColor() {
        byte[] value = gatt == null ? null : find(Service.SERVICE_DEVICE_OPERATION, Service.DEVICE_OPERATION_CONTROL_LED).getValue();
        return value == null ? -1 : value[0];
    }

    /** Whether the client has closed this band's current connection. */
    public boolean isClosed() {
        return gatt != null && shadowOf(gatt).isClosed();
    }

    /**
     * Sends one notification if the client enabled it and handles what it posts to the main thread.
     */
    private void notify(Service service, Service.Characteristic c, byte[] value) {
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = find(service, c);
        byte[] config = characteristic.getDescriptor(Service.UUID_CLIENT_CHARACTERISTIC_CONFIG).getValue();
        if (!Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        characteristic.setValue(value);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onCharacteristicChanged(gatt, characteristic, value);
        ShadowLooper.idleMainLooper();
    }

    /** Accel X, Y, Z in g (±2 g) then gyro X, Y, Z in dps (±250 dps), signed 16 bits each. */
    public void sendAccelGyro(float[] accel, float[] gyro) {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        for (float g : accel) {
            buffer.putShort((short) Math.round(g * (g > 0 ? 32767f : 32768f) / 2f));
        }
        for (float dps : gyro) {
            buffer.putShort((short) Math.round(dps * (dps > 0 ? 32767f : 32768f) / 250f));
        }
        notify(Service.SERVICE_6AXIS, Service.ACCEL_GYRO_DATA, buffer.array());
    }

    /** W, X, Y, Z with 1.0 as 2^30, signed 32 bits each; the band's X and Y axes point the other way. */
    public void sendQuaternion(Quaternion q) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        for (float v : new float[]{q.w, -q.x, -q.y, q.z}) {
            buffer.putInt((int) Math.round(v * 1073741824d));
        }
        notify(Service.SERVICE_6AXIS, Service.ACCEL_QUATERNION_DATA, buffer.array());
    }

    /**
     * One sample of the band held at this orientation: the accel it feels (gravity, plus swingG
     * along the arm, the band's X axis), then the quaternion.
     */
    public void pose(Quaternion orientation, float swingG) {
        Vector3 gravity = PostureUtil.getGravity(new float[]{orientation.w, orientation.x, orientation.y, orientation.z}, null);
        gravity.mulInplace(1 / 9.80665f);
        sendAccelGyro(new float[]{gravity.x + swingG, gravity.y, gravity.z}, new float[]{0, 0, 0});
        sendQuaternion(orientation);
    }

    /** Rotation of heading, then pitch, then bank, in radians. */
    public static Quaternion orientation(float heading, float pitch, float bank) {
        Quaternion q = new Quaternion(new Vector3(0, 0, 1), heading);
        q.mulInplace(new Quaternion(new Vector3(0, 1, 0), pitch));
        q.mulInplace(new Quaternion(new Vector3(1, 0, 0), bank));
        return q;
    }

    /**
     * At rest, arm raised and lowered, a hard swing once more than 350 ms of real time have passed,
     * then the arm swung left with the hand turned on its side.
     */
    public void playMovement() throws InterruptedException {
        pose(orientation(0, 0, 0), 0);
        pose(orientation(0, 0.8f, 0), 0);
        pose(orientation(0, 1.3f, 0), 0);
        pose(orientation(0, 0, 0), 0);
        Thread.sleep(400);
        pose(orientation(0, 0, 0), 1.5f);
        pose(orientation(0, 0, 0), 0);
        pose(orientation(1.0f, 0, 1.57f), 0);
    }

    public void sendBatteryLevel(int level) {
        notify(Service.SERVICE_BATTERY, Service.BATTERY_LEVEL, new byte[]{(byte) level});
    }

    public void pressButton() {
        notify(Service.SERVICE_DEVICE_OPERATION, Service.DEVICE_OPERATION_BUTTON_CTRL, new byte[]{1});
    }

    /** The band goes out of range: the client sees the link drop. */
    public void dropLink() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets queued GATT work finish: MoffManager picks requests on a thread of its own and runs them
     * on the main looper, so this idles the main looper and waits in small steps until it stays idle.
     */
    public static void settle() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 10 && i < 500; i++) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
    }
}
