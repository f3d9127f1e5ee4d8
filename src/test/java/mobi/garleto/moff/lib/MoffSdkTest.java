/*
 * Runs the SDK from init through scan, connect, LED writes, delivery of sensor, battery and button
 * data, link loss, reconnection and close, using a band placed in range on Robolectric's shadowed
 * Bluetooth adapter. settle is called between steps before results are checked. The other tests
 * feed fixed byte arrays to RawDataProcessor, Utils, AxisSensors and DeviceState and compare the
 * decoded numbers.
 */
package mobi.garleto.moff.lib;

import static mobi.garleto.moff.lib.MoffBandStandIn.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.traxnet.shadingzen.math.Quaternion;

import mobi.garleto.moff.lib.common.AxisSensors;
import mobi.garleto.moff.lib.common.Utils;
import mobi.garleto.testing.TestSupport;

/** The SDK used directly, and the decoding of the band's bytes. */
@RunWith(RobolectricTestRunner.class)
public class MoffSdkTest {

    @Test
    public void theSdkConnectsABandAndHandsOnWhatItSends() throws Exception {
        // Clears singletons left by other tests, so getInstance throws until init has run.
        TestSupport.resetSingletons();
        assertThrows(IllegalStateException.class, MoffManager::getInstance);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MoffBandStandIn band = MoffBandStandIn.inRange("00:11:22:33:44:09", "Moff", -50);
        final List<String> events = new ArrayList<>();
        final List<MoffDevice> connected = new ArrayList<>();
        // Bluetooth is off while the manager starts, and turned on before the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        MoffManager.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MoffManager manager = MoffManager.getInstance();
        // onConnected is called for each connection with a new MoffDevice; listeners are set
        // there, so every event from that device is recorded in order.
        manager.onStart(new ConnectionListener() {
            @Override
            public void onConnected(MoffDevice moff) {
                connected.add(moff);
                moff.setSensorListener(new MoffDevice.MoffSensorListener() {
                    @Override
                    public void onGyroAccelValueChanged(MoffDevice device, int unixTime, float[] accel, float[] gyro) {
                        // Three decimals of the first accel axis and the third gyro axis, so any
                        // rounding in decoding shows in the string.
                        events.add(String.format("accel %.3f gyro %.3f", accel[0], gyro[2]));
                    }

                    @Override
                    public void onQuaternionValueChanged(MoffDevice device, int unixTime, float[] wxyz) {
                        events.add("quaternion " + Arrays.toString(wxyz));
                    }
                });
                moff.setBatteryLevelListener((device, unixTime, level) -> events.add("battery " + level));
                moff.setControlButtonListener((device, pressed) -> events.add("button " + pressed));
                moff.setRawEventListener(new MoffDevice.RawEventListener() {
                    @Override
                    public void onGyroAccelRawValueChanged(MoffDevice device, int unixTime, byte[] values) {
                        events.add("raw accel " + values.length);
                    }

                    @Override
                    public void onQuaternionRawValueChanged(MoffDevice device, int unixTime, byte[] values) {
                        events.add("raw quaternion " + values.length);
                    }
                });
            }

            @Override
            public void onDisconnected(MoffDevice moff) {
            }
        });
        manager.startScanMoffDevice();
        // stopScanMoffDevice returns the addresses found during the scan, here only the band's.
        List<String> found = manager.stopScanMoffDevice();
        assertEquals(Collections.singletonList("00:11:22:33:44:09"), found);
        manager.startConnectToDevices(found);
        settle();
        // A battery reading is sent and settled before isInitialized is checked.
        band.sendBatteryLevel(64);
        settle();
        MoffDevice moff = connected.get(0);
        assertTrue(moff.isInitialized());
        assertEquals("SN001122334409", moff.getSerialNumber());

        moff.setLedColor(MoffDevice.LED.GREEN);
        settle();
        // The LED write has reached the band once settled.
        assertEquals(MoffDevice.LED.GREEN.color, band.ledColor());
        band.sendAccelGyro(new float[]{0.5f, 0, 1}, new float[]{0, 0, 125});
        band.sendQuaternion(new Quaternion(0, 0, 0, 1));
        band.sendBatteryLevel(63);
        band.pressButton();
        // Each sample gives its raw callback before its decoded one: 12 bytes for accel and gyro,
        // 16 for the quaternion. Gyro 125 reads back as 125.004, and the quaternion arrives w
        // first with x and y negated.
        assertEquals(Arrays.asList("raw accel 12", "accel 0.500 gyro 125.004", "raw quaternion 16",
                "quaternion [1.0, -0.0, -0.0, 0.0]", "battery 63", "button true"), events);

        // A colour set just as the link drops finds no GATT; the band still connects again.
        band.dropLink();
        // The link is already down, so this write has no GATT to use and must not block the
        // reconnect below.
        moff.setLedColor(MoffDevice.LED.RED);
        settle();
        manager.startScanMoffDevice();
        // A fresh scan and connect hands onConnected a second MoffDevice.
        manager.startConnectToDevices(manager.stopScanMoffDevice());
        settle();
        band.sendBatteryLevel(62);
        settle();
        moff = connected.get(1);
        assertTrue(moff.isInitialized());

        moff.close();
        settle();
        // close sends ControlLed 0 as its last write and then closes the band's connection.
        assertEquals("write ControlLed 0", band.received.get(band.received.size() - 1));
        assertTrue(band.isClosed());
    }

    @Test
    public void accelAndGyroAreBigEndianSignedAndScaled() {
        float[] accel = new float[3];
        float[] gyro = new float[3];
        byte[] values = {9, 0x3F, (byte) 0xFF, (byte) 0x80, 0x00, 0x00, 0x00, 0x7F, (byte) 0xFF, (byte) 0xC0, 0x00, 0, 0};
        // Decoding starts at offset 1, so the leading byte is skipped.
        RawDataProcessor.convertAccellGyroData(values, accel, gyro, 1);
        assertArrayEquals(new float[]{16383 * 2f / 32767, -2f, 0f}, accel, 1e-6f);
        assertArrayEquals(new float[]{250f, -125f, 0f}, gyro, 1e-4f);
        // An accel array shorter than three throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RawDataProcessor.convertAccellGyroData(values, new float[2], gyro, 0));
    }

    @Test
    public void quaternionsScaleOneTo2Pow30AndTurnXAndYAround() {
        float[] wxyz = new float[4];
        byte[] values = {0x40, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0x20, 0, 0, 0, (byte) 0xE0, 0, 0, 0};
        // Each component is a signed 32-bit big-endian value, with 2^30 standing for 1; x and y
        // come out negated.
        RawDataProcessor.convertQuaternionData(values, wxyz, 0);
        assertArrayEquals(new float[]{1f, 1f, -0.5f, -0.5f}, wxyz, 1e-6f);
        assertThrows(IllegalArgumentException.class, () -> RawDataProcessor.convertQuaternionData(values, new float[3], 0));
    }

    @Test
    public void utilsReadBigEndianWords() {
        byte[] bytes = {(byte) 0x80, 0, 0, 1, (byte) 0xFF, (byte) 0xFF, 0, 2};
        assertEquals(0x8000, Utils.getUint16(bytes, 0));
        // getUint32 returns an int, so 0x80000001 shows as a negative number, while getUlong32
        // widens the same four bytes to a positive long.
        assertEquals(-2147483647, Utils.getUint32(bytes, 0));
        assertEquals(2147483649L, Utils.getUlong32(bytes, 0));
        assertEquals(0x80000001FFFF0002L, Utils.getUlong64(bytes, 0));
        // getSshort16 reads 0xFFFF as a signed value, giving -1.
        assertEquals(-1, Utils.getSshort16(Utils.getUint16(bytes, 4)));
        // Seconds since the epoch, with one second of tolerance.
        assertEquals(System.currentTimeMillis() / 1000, Utils.getUnixTime(), 1);
        assertEquals(5f, AxisSensors.offsetUnit(2, 10, 5), 0f);
        assertEquals(-4f, AxisSensors.offsetUnit(-2, 10, 5), 0f);
    }

    @Test
    public void deviceStateKeepsTheTimeAndSortsByIt() {
        DeviceState early = new DeviceState();
        // The time is 8 big-endian bytes; getUnixTimeLong returns all 64 bits, and getUnixTime
        // only the low 32, here 5.
        early.setUnixTime(new byte[]{0, 0, 0, 1, 0, 0, 0, 5});
        DeviceState late = new DeviceState();
        late.setUnixTime(new byte[]{0, 0, 0, 2, 0, 0, 0, 1});
        assertEquals(0x100000005L, early.getUnixTimeLong());
        assertEquals(5, early.getUnixTime());
        List<DeviceState> states = new ArrayList<>(Arrays.asList(early, late));
        // The Comparator orders states by time, earliest first.
        Collections.sort(states, DeviceState.Comparator);
        assertEquals(Arrays.asList(early, late), states);
        late.setAccelGyroData(new byte[]{0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        late.setQuaternionData(new byte[]{0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        late.setBatteryLevel((byte) 90);
        // Stored accel data has no leading byte, so its first two bytes decode straight to
        // 16384·2/32767.
        assertEquals(16384 * 2f / 32767, late.getAccelValues()[0], 1e-6f);
        assertEquals(1f, late.getQuaternion()[0], 0f);
        assertEquals(90, late.getBatteryLevel());
    }
}
