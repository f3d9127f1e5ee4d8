/*
 * Holds one decoded snapshot of device readings: timestamp, accel, gyro, quaternion and battery
 * level. The setters decode raw byte arrays, at an optional offset, into fixed arrays using the
 * conversions of RawDataProcessor. The getters return those same arrays, so a later set overwrites
 * values already handed out. The static comparator sorts snapshots by timestamp in ascending
 * order.
 */
package mobi.garleto.moff.lib;

import java.util.Comparator;

import mobi.garleto.moff.lib.common.Utils;

public class DeviceState extends RawDataProcessor {
    /**
     * Stored as a long read by Utils.getUlong64; getUnixTime narrows it to int.
     */
    private long unixTime;

    private final float[] mGyroVector = new float[3];
    private final float[] mAccelVector = new float[3];
    private final float[] mQuaternion = new float[4];

    private static final String TAG = DeviceState.class.getSimpleName();

    private byte mBatteryLevel;

    /**
     * Compares the long timestamps directly rather than subtracting them, so large differences
     * cannot wrap; equal times give 0.
     */
    public static final Comparator<DeviceState> Comparator = new Comparator<DeviceState>() {
        @Override
        public int compare(DeviceState lhs, DeviceState rhs) {
            return lhs.getUnixTimeLong() < rhs.getUnixTimeLong() ? -1 : lhs.getUnixTimeLong() == rhs.getUnixTimeLong() ? 0 : 1;
        }
    };

    public int getUnixTime() {
        // The cast keeps only the low 32 bits of the stored long.
        return (int) unixTime;
    }

    public long getUnixTimeLong() {
        return unixTime;
    }

    public float[] getGyroValues() {
        return mGyroVector;
    }

    public float[] getAccelValues() {
        return mAccelVector;
    }

    public float[] getQuaternion() {
        return mQuaternion;
    }

    public void setUnixTime(int unixTime) {
        // The int is sign-extended into the long field, so a negative argument stays negative.
        this.unixTime = unixTime;
    }

    public void setUnixTime(byte[] values) {
        setUnixTime(values, 0);
    }

    public void setUnixTime(byte[] values, int offset) {
        this.unixTime = Utils.getUlong64(values, offset);
    }

    public void setAccelGyroData(byte[] values) {
        setAccelGyroData(values, 0);
    }

    public void setAccelGyroData(byte[] values, int offset) {
        // Fills the accel and gyro arrays in place starting at offset.
        convertAccellGyroData(values, mAccelVector, mGyroVector, offset);
    }

    public void setQuaternionData(byte[] values) {
        setQuaternionData(values, 0);
    }

    public void setQuaternionData(byte[] values, int offset) {
        // Fills the four quaternion entries in place, laid out as ISensor indexes them with W
        // first.
        convertQuaternionData(values, mQuaternion, offset);
    }

    public void setBatteryLevel(byte batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    public byte getBatteryLevel() {
        return mBatteryLevel;
    }
}
