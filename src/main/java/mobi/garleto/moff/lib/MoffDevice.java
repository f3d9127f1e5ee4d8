/*
 * Wraps one BLE sensor device as a GATT callback that connects to it, sets it up and turns its
 * notifications into listener calls on the main thread. When the link connects, the device is
 * registered with MoffManager and service discovery starts. A successful discovery queues an LED
 * write; its completion queues notification enabling, one descriptor write per notifying
 * characteristic, and that in turn queues five device-information reads. Queued operations go
 * through MoffManager.requestGatt, and the read, write and descriptor-write callbacks call
 * releaseGatt. onConnected is posted once per connect(), from the first characteristic change seen
 * after all four descriptor writes and all five reads have come back.
 */
package mobi.garleto.moff.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import mobi.garleto.moff.lib.common.Utils;

import static mobi.garleto.moff.lib.Service.*;

/**
 * Android delivers these callbacks off the main thread; every listener call except those to
 * RawEventListener is forwarded through mHandler.
 */
public class MoffDevice extends BluetoothGattCallback {

    public static final String TAG = MoffDevice.class.getSimpleName();
    public static final String MOFF_DEVICE_NAME = "Moff";

    /**
     * Message codes matched by Handler.handleMessage; the switch only needs them to differ from
     * one another.
     */
    private static final int HANDLE_ON_CONNECTED = 1;
    private static final int HANDLE_ON_DISCONNECTED = 2;
    private static final int HANDLE_CHANGE_ACCEL_GYRO = 33;
    private static final int HANDLE_CHANGE_QUATERNION = 34;
    private static final int HANDLE_CHANGE_BATTERY_LEVEL = 35;
    private static final int HANDLE_CTRL_BUTTON_PUSHED = 48;
    /**
     * Fixed at construction; equals and hashCode always include it.
     */
    private final String mAddress;
    private final BluetoothDevice mDevice;
    /**
     * One shared holder for the latest sample of every kind, written on the GATT callback thread
     * and read by the Handler on the main thread.
     */
    private final DeviceState mDeviceState = new DeviceState();
    private final ConnectionListener mConnectionListener;
    private final Handler mHandler;

    /**
     * Each is set by onDescriptorWrite once its characteristic's notification descriptor has been
     * written, and cleared by reset().
     */
    private boolean mIsCtrlButtonInitialized;
    private boolean mIsAccelGyroInitialized;
    private boolean mIsQuaternionInitialized;
    private boolean mIsBatteryLevelInitialized;
    /**
     * Keeps onConnected to one post per connect(); reset() clears it.
     */
    private boolean mIsOnConnectedNotified;
    /**
     * Toggled per button notification; reset() leaves it untouched, so its value carries into the
     * next connection.
     */
    private boolean mControlButtonPressed;

    private RawEventListener mRawEventListener;
    private MoffSensorListener mSensorEventListener;
    private MoffBatteryLevelListener mBatteryLevelListener;
    private MoffControlButtonListener mControlButtonListener;

    /**
     * Colour written by mChangeLedColorRequest; OFF until setLedColor is called, so by default the
     * write after discovery turns the LED off.
     */
    private LED mLedColor = LED.OFF;

    /**
     * Filled by onCharacteristicRead and cleared by reset(); null means not yet read or the read
     * failed.
     */
    private String mSerialNumber;
    private String mManufacturerName;
    private String mFirmwareRevision;
    private String mHardwareRevision;
    private String mModelNumber;

    /**
     * Package-private; rejects null arguments with IllegalArgumentException before any field is
     * set.
     */
    MoffDevice(BluetoothDevice device, ConnectionListener connectionListener) {
        if (device == null) {
            throw new IllegalArgumentException("device must not be null.");
        }

        if (connectionListener == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // Bound to the main looper, so every listener call it makes runs on the main thread.
        mHandler = new Handler();
        mDevice = device;
        mConnectionListener = connectionListener;
        mAddress = device.getAddress();
    }

    /**
     * True only after all four descriptor writes have been seen and all five info strings are
     * non-null; a failed read keeps it false until a later read succeeds.
     */
    public boolean isInitialized() {
        return mIsCtrlButtonInitialized &&
                mIsAccelGyroInitialized && mIsQuaternionInitialized &&
                mIsBatteryLevelInitialized &&
                mSerialNumber != null && mManufacturerName != null &&
                mFirmwareRevision != null && mHardwareRevision != null &&
                mModelNumber != null;
    }

    /**
     * A null colour is ignored. The queued request writes the colour and on completion queues
     * notification enabling again, which re-queues the five info reads.
     */
    public void setLedColor(LED ledColor) {
        if (ledColor == null) {
            return;
        }

        mLedColor = ledColor;
        MoffManager.getInstance().requestGatt(mChangeLedColorRequest);
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    public String getmModelNumber() {
        return mModelNumber;
    }

    public void setRawEventListener(RawEventListener rawEventListener) {
        mRawEventListener = rawEventListener;
    }

    public void setSensorListener(MoffSensorListener listener) {
        mSensorEventListener = listener;
    }

    public void setBatteryLevelListener(MoffBatteryLevelListener mBatteryLevelListener) {
        this.mBatteryLevelListener = mBatteryLevelListener;
    }

    public void setControlButtonListener(MoffControlButtonListener mControlButtonListener) {
        this.mControlButtonListener = mControlButtonListener;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Clears what a connection fills in so isInitialized() and the onConnected guard start over;
     * listeners, LED colour and the button flag are kept.
     */
    private void reset() {
        mSerialNumber = null;
        mManufacturerName = null;
        mFirmwareRevision = null;
        mHardwareRevision = null;
        mModelNumber = null;

        mIsCtrlButtonInitialized = false;
        mIsAccelGyroInitialized = false;
        mIsQuaternionInitialized = false;
        mIsBatteryLevelInitialized = false;
        mIsOnConnectedNotified = false;
    }

    /**
     * reset() runs on the caller's thread before connectGatt is posted to the main looper; this
     * object is the callback, so every GATT event for the link arrives here.
     */
    public void connect(final Context context, final boolean autoConnect) {
        reset();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDevice.connectGatt(context, autoConnect, MoffDevice.this);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Taken once so the raw listener and DeviceState get the same timestamp.
        int unixTime = Utils.getUnixTime();
        byte[] values = characteristic.getValue();

        if (characteristic.getUuid().equals(ACCEL_GYRO_DATA.getUuid())) {
            // Raw listeners are called here on the callback thread, before the Handler sees the
            // data.
            if (mRawEventListener != null) {
                mRawEventListener.onGyroAccelRawValueChanged(MoffDevice.this, unixTime, values);
            }

            mDeviceState.setUnixTime(unixTime);
            mDeviceState.setAccelGyroData(values);

            // Only the code is posted; the Handler reads DeviceState when it runs, so if another
            // notification lands first it reports the newer sample, unlike the button case below.
            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_CHANGE_ACCEL_GYRO));
        } else if (characteristic.getUuid().equals(ACCEL_QUATERNION_DATA.getUuid())) {
            if (mRawEventListener != null) {
                mRawEventListener.onQuaternionRawValueChanged(MoffDevice.this, unixTime, values);
            }

            mDeviceState.setUnixTime(unixTime);
            mDeviceState.setQuaternionData(values);

            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_CHANGE_QUATERNION));
        } else if (characteristic.getUuid().equals(BATTERY_LEVEL.getUuid())) {
            mDeviceState.setUnixTime(unixTime);
            // Only the first byte of the value is used as the level.
            mDeviceState.setBatteryLevel(values[0]);

            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_CHANGE_BATTERY_LEVEL));
        } else if (characteristic.getUuid().equals(DEVICE_OPERATION_BUTTON_CTRL.getUuid())) {
            // Flips on every notification, starting from false, so the first notification reports
            // pressed. The message carries the flag as it is now, so each notification reports
            // its own state however late the Handler runs.
            mControlButtonPressed = !mControlButtonPressed;
            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_CTRL_BUTTON_PUSHED, mControlButtonPressed));
        }

        // Checked only on characteristic changes, so onConnected waits for the first notification
        // that arrives after setup is complete.
        if (isInitialized() && !mIsOnConnectedNotified) {
            mIsOnConnectedNotified = true;
            mHandler.sendEmptyMessage(HANDLE_ON_CONNECTED);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // Status is not checked, so any completed descriptor write marks its characteristic ready;
        // writes on other characteristics set no flag but still release the gatt.
        if (descriptor.getCharacteristic().getUuid().equals(DEVICE_OPERATION_BUTTON_CTRL.getUuid())) {
            mIsCtrlButtonInitialized = true;
        }
        else if (descriptor.getCharacteristic().getUuid().equals(ACCEL_GYRO_DATA.getUuid())) {
            mIsAccelGyroInitialized = true;
        }
        else if (descriptor.getCharacteristic().getUuid().equals(ACCEL_QUATERNION_DATA.getUuid())) {
            mIsQuaternionInitialized = true;
        }
        else if (descriptor.getCharacteristic().getUuid().equals(BATTERY_LEVEL.getUuid())) {
            mIsBatteryLevelInitialized = true;
        }

        MoffManager.getInstance().releaseGatt(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // A failed read leaves its field null, which keeps isInitialized() false; releaseGatt runs
        // whatever the status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(DEVICE_INFORMATION_SERIAL_NUMBER.getUuid())) {
                // new String(byte[]) decodes with the platform default charset.
                mSerialNumber = new String(characteristic.getValue());
            }
            else if (characteristic.getUuid().equals(DEVICE_INFORMATION_MANUFACTURER_NAME.getUuid())) {
                mManufacturerName = new String(characteristic.getValue());
            }
            else if (characteristic.getUuid().equals(DEVICE_INFORMATION_FIRMWARE_REVISION.getUuid())) {
                mFirmwareRevision = new String(characteristic.getValue());
            }
            else if (characteristic.getUuid().equals(DEVICE_INFORMATION_HARDWARE_REVISION.getUuid())) {
                mHardwareRevision = new String(characteristic.getValue());
            }
            else if (characteristic.getUuid().equals(DEVICE_INFORMATION_MODEL_NUMBER.getUuid())) {
                mModelNumber = new String(characteristic.getValue());
            }
        }

        MoffManager.getInstance().releaseGatt(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Answers the LED writes from changeLedColor; it only releases the gatt, whatever the
        // status.
        super.onCharacteristicWrite(gatt, characteristic, status);

        MoffManager.getInstance().releaseGatt(gatt);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // releaseGatt runs for any status; only a successful discovery starts the LED,
        // notification and info-read chain, so on failure nothing here queues further setup.
        MoffManager.getInstance().releaseGatt(gatt);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Change the color of LED as initial color.
            MoffManager.getInstance().requestGatt(mChangeLedColorRequest);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Registered before discoverServices, so MoffManager knows this gatt by the time
        // onServicesDiscovered queues requests.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            MoffManager.getInstance().register(this, gatt);
            gatt.discoverServices();
        }
        else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Releases the gatt as the per-operation callbacks do, then unregisters and closes it
            // before the listener is told on the main thread.
            MoffManager.getInstance().releaseGatt(gatt);
            MoffManager.getInstance().unregister(this);
            gatt.close();

            mHandler.sendEmptyMessage(HANDLE_ON_DISCONNECTED);
        }
    }

    /**
     * Queues an LED-off write whose completion queues a second request that closes the gatt;
     * neither request unregisters the device itself.
     */
    public synchronized void close() {
        MoffManager.getInstance().requestGatt(mCloseRequest);
    }

    /**
     * Writes mLedColor as read when the request executes, not when it was queued, so a later
     * setLedColor changes what an already-queued write sends. Returns false, like the other
     * requests whose operation is answered by a callback that calls releaseGatt.
     */
    private final MoffManager.Request mChangeLedColorRequest = new MoffManager.Request("changeLedColor", this) {
        @Override
        boolean onExecute(BluetoothGatt gatt) {
            changeLedColor(gatt, mLedColor);

            return false;
        }

        @Override
        void onPostExecute() {
            super.onPostExecute();

            // Runs after every LED request, including those from setLedColor, so notification
            // enabling and the info reads repeat each time.
            MoffManager.getInstance().requestGatt(mSetNotifyEnableRequest);
        }
    };

    private final MoffManager.Request mSetNotifyEnableRequest = new MoffManager.Request("notifyEnable", this) {
        @Override
        boolean onExecute(BluetoothGatt gatt) {
            // Walks every characteristic of every listed service; each one that can notify gets
            // local notification turned on and its own queued descriptor write.
            for (Service service : Service.SERVICES) {
                BluetoothGattService s = gatt.getService(service.getUuid());

                for (Service.Characteristic c : Service.getCharacteristicList(service)) {
                    final BluetoothGattCharacteristic characteristic = s.getCharacteristic(c.getUuid());

                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);

                        // The value is set now; the queued request only writes it, and
                        // onDescriptorWrite records the result.
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        // name and this.device are evaluated in the enclosing request, so each
                        // descriptor write reuses its name and device.
                        MoffManager.getInstance().requestGatt(new MoffManager.Request(name, this.device) {
                            @Override
                            boolean onExecute(BluetoothGatt gatt) {
                                gatt.writeDescriptor(descriptor);

                                return false;
                            }
                        });
                    }
                }
            }

            // Returns true: this request issues no GATT operation of its own that a callback would
            // answer.
            return true;
        }

        @Override
        void onPostExecute() {
            super.onPostExecute();

            // Queues the five info reads; isInitialized() needs all of them, in any order.
            MoffDevice.this.readCharacteristic(SERVICE_DEVICE_INFORMATION, DEVICE_INFORMATION_SERIAL_NUMBER);
            MoffDevice.this.readCharacteristic(SERVICE_DEVICE_INFORMATION, DEVICE_INFORMATION_MODEL_NUMBER);
            MoffDevice.this.readCharacteristic(SERVICE_DEVICE_INFORMATION, DEVICE_INFORMATION_MANUFACTURER_NAME);
            MoffDevice.this.readCharacteristic(SERVICE_DEVICE_INFORMATION, DEVICE_INFORMATION_FIRMWARE_REVISION);
            MoffDevice.this.readCharacteristic(SERVICE_DEVICE_INFORMATION, DEVICE_INFORMATION_HARDWARE_REVISION);
        }
    };

    private final MoffManager.Request mCloseRequest = new MoffManager.Request("Close", this) {
        @Override
        boolean onExecute(BluetoothGatt gatt) {
            // Turns the LED off regardless of mLedColor, which keeps its colour for the next
            // connection.
            changeLedColor(gatt, LED.OFF);
            return false;
        }

        @Override
        void onPostExecute() {
            super.onPostExecute();

            // The close is queued as its own request and returns true, like the other request that
            // issues no callback-answered operation.
            MoffManager.getInstance().requestGatt(new MoffManager.Request(name, this.device) {
                @Override
                boolean onExecute(BluetoothGatt gatt) {
                    gatt.close();
                    return true;
                }
            });
        }
    };

    /**
     * Writes the colour's int as one byte, e.g. YELLOW writes {3}; the result arrives in
     * onCharacteristicWrite.
     */
    private static void changeLedColor(BluetoothGatt gatt, LED color) {
        final BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_DEVICE_OPERATION.getUuid())
                .getCharacteristic(DEVICE_OPERATION_CONTROL_LED.getUuid());

        byte data[] = new byte[1];
        data[0] = (byte) color.color;
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Looks up the service and characteristic when the request executes, not when it is queued;
     * the value comes back in onCharacteristicRead. The request name carries the name from
     * Service.findNameByUUID.
     */
    private void readCharacteristic(final Service service, final Service.Characteristic characteristic) {

        MoffManager.getInstance().requestGatt(new MoffManager.Request("readCharacteristic " +
                Service.findNameByUUID(characteristic.getUuid()), this) {
            @Override
            boolean onExecute(BluetoothGatt gatt) {
                BluetoothGattService bluetoothGattService = gatt.getService(service.getUuid());
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristic.getUuid());
                gatt.readCharacteristic(bluetoothGattCharacteristic);

                return false;
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MoffDevice that = (MoffDevice) o;

        // Equal when the address and all five info strings match, null matching null; since
        // reset() and reads change those strings, two instances can compare differently before and
        // after setup.
        return mAddress.equals(that.mAddress) &&
                !(mFirmwareRevision != null ? !mFirmwareRevision.equals(that.mFirmwareRevision) : that.mFirmwareRevision != null) &&
                !(mHardwareRevision != null ? !mHardwareRevision.equals(that.mHardwareRevision) : that.mHardwareRevision != null) &&
                !(mManufacturerName != null ? !mManufacturerName.equals(that.mManufacturerName) : that.mManufacturerName != null) &&
                !(mModelNumber != null ? !mModelNumber.equals(that.mModelNumber) : that.mModelNumber != null) &&
                !(mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. With all five strings null every step yields 0, so the
        // hash is just mAddress.hashCode(); it changes once the strings are read.
        int result = mSerialNumber != null ? mSerialNumber.hashCode() : 0;
        result = 31 * result + (mManufacturerName != null ? mManufacturerName.hashCode() : 0);
        result = 31 * result + (mFirmwareRevision != null ? mFirmwareRevision.hashCode() : 0);
        result = 31 * result + (mHardwareRevision != null ? mHardwareRevision.hashCode() : 0);
        result = 31 * result + (mModelNumber != null ? mModelNumber.hashCode() : 0);
        result = 31 * result + mAddress.hashCode();
        return result;
    }

    /**
     * Turns message codes into listener calls on the main looper; codes with no case are ignored.
     */
    private class Handler extends android.os.Handler {

        private Handler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLE_ON_CONNECTED:
                    mConnectionListener.onConnected(MoffDevice.this);
                    break;
                case HANDLE_ON_DISCONNECTED:
                    mConnectionListener.onDisconnected(MoffDevice.this);
                    break;
                case HANDLE_CHANGE_ACCEL_GYRO:
                    // Values are read from mDeviceState now, so they are the latest sample rather
                    // than the one that posted this message.
                    if (mSensorEventListener != null) {
                        mSensorEventListener.onGyroAccelValueChanged(MoffDevice.this, mDeviceState.getUnixTime(), mDeviceState.getAccelValues(), mDeviceState.getGyroValues());
                    }
                    break;
                case HANDLE_CHANGE_QUATERNION:
                    if (mSensorEventListener != null) {
                        mSensorEventListener.onQuaternionValueChanged(MoffDevice.this, mDeviceState.getUnixTime(), mDeviceState.getQuaternion());
                    }
                    break;
                case HANDLE_CHANGE_BATTERY_LEVEL:
                    if (mBatteryLevelListener != null) {
                        mBatteryLevelListener.onBatteryLevelChanged(MoffDevice.this, mDeviceState.getUnixTime(), mDeviceState.getBatteryLevel());
                    }
                    break;

                case HANDLE_CTRL_BUTTON_PUSHED:
                    if (mControlButtonListener != null) {
                        // The cast relies on obj being the Boolean set in onCharacteristicChanged;
                        // the field itself is not read here.
                        mControlButtonListener.onControlButtonPressed(MoffDevice.this, (Boolean) msg.obj);
                    }
                    break;
            }
        }
    }

    /**
     * changeLedColor writes the int as a single byte; values 0 to 7 fit without loss.
     */
    public enum LED {
        OFF(0), RED(1), GREEN(2), YELLOW(3), BLUE(4), MAGENDA(5), CYAN(6), WHITE(7);

        public final int color;

        LED(int color) {
            this.color = color;
        }
    }

    /**
     * batteryLevel comes from the first byte of the battery notification.
     */
    public interface MoffBatteryLevelListener {
        void onBatteryLevelChanged(MoffDevice device, int unixTime, byte batteryLevel);
    }

    /**
     * Called on the main thread with arrays taken from DeviceState when the message is handled.
     */
    public interface MoffSensorListener {
        void onGyroAccelValueChanged(MoffDevice device, int unixTime, float[] accelXYZ, float[] gyroXYZ);

        void onQuaternionValueChanged(MoffDevice device, int unixTime, float[] quaternionWXYZ);
    }

    /**
     * pressed alternates on each button notification, starting with true for the first one after
     * construction.
     */
    public interface MoffControlButtonListener {
        void onControlButtonPressed(MoffDevice device, boolean pressed);
    }

    /**
     * Called on the GATT callback thread with the unparsed characteristic value, before
     * DeviceState is updated.
     */
    public interface RawEventListener {
        void onGyroAccelRawValueChanged(MoffDevice device, int unixTime, byte[] values);

        void onQuaternionRawValueChanged(MoffDevice device, int unixTime, byte[] values);
    }
}
