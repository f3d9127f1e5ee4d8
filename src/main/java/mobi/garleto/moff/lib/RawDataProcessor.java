package mobi.garleto.moff.lib;

import android.util.Log;

import mobi.garleto.moff.lib.common.AxisSensors;
import mobi.garleto.moff.lib.common.Utils;

/**
 * Converts raw characteristic bytes into float sensor values.
 */
class RawDataProcessor {

    private static final String TAG = RawDataProcessor.class.getSimpleName();

    public static final int ACCEL_GYRO_AXIS_X = 0;
    public static final int ACCEL_GYRO_AXIS_Y = 1;
    public static final int ACCEL_GYRO_AXIS_Z = 2;

    public static final int QUATERNION_AXIS_W = 0;
    public static final int QUATERNION_AXIS_X = 1;
    public static final int QUATERNION_AXIS_Y = 2;
    public static final int QUATERNION_AXIS_Z = 3;

    private static final float RAW_MAX      = 32768.0f;
    private static final float UNIT_MAX_ACCEL  = 2.0f;               // 2.0G
    private static final float UNIT_MAX_GYRO   = 250.0f;             // 250.0dps

    /**
     * 2^30, so 1.0 is encoded as 0x40000000.
     */
    private static final float QUATERNION_CORRECTION_VALUE = 1073741824f;

    /**
     * Reads 12 bytes from offset: accel X, Y, Z, then gyro X, Y, Z, two bytes each, sign-converted
     * and then scaled. Only accel is checked; gyro needs at least 3 elements.
     */
    public static void convertAccellGyroData(byte[] values, float[] accel, float[] gyro, int offset) {
        if (accel == null || accel.length != 3) {
            Log.e(TAG, "invalid accell array");
            throw new IllegalArgumentException("invalid accell array");
        }

        accel[ACCEL_GYRO_AXIS_X] = Utils.getSshort16(Utils.getUint16(values, offset+0));
        accel[ACCEL_GYRO_AXIS_Y] = Utils.getSshort16(Utils.getUint16(values, offset+2));
        accel[ACCEL_GYRO_AXIS_Z] = Utils.getSshort16(Utils.getUint16(values, offset+4));

        gyro[ACCEL_GYRO_AXIS_X]  = Utils.getSshort16(Utils.getUint16(values, offset+6));
        gyro[ACCEL_GYRO_AXIS_Y]  = Utils.getSshort16(Utils.getUint16(values, offset+8));
        gyro[ACCEL_GYRO_AXIS_Z]  = Utils.getSshort16(Utils.getUint16(values, offset+10));

        offsetUnit(accel, UNIT_MAX_ACCEL, RAW_MAX);
        offsetUnit(gyro, UNIT_MAX_GYRO, RAW_MAX);
    }

    private static void offsetUnit(float[] values, float unitMax, float rawMax) {
        values[ACCEL_GYRO_AXIS_X] = AxisSensors.offsetUnit(values[ACCEL_GYRO_AXIS_X], unitMax, rawMax);
        values[ACCEL_GYRO_AXIS_Y] = AxisSensors.offsetUnit(values[ACCEL_GYRO_AXIS_Y], unitMax, rawMax);
        values[ACCEL_GYRO_AXIS_Z] = AxisSensors.offsetUnit(values[ACCEL_GYRO_AXIS_Z], unitMax, rawMax);
    }

    /**
     * Reads 16 bytes from offset: W, X, Y, Z, four bytes each. Requires a 4-element array.
     */
    public static void convertQuaternionData(byte[] values, float[] quaternion, int offset) {
        if(quaternion == null || quaternion.length != 4) {
            throw new IllegalArgumentException("invalid quaternion array");
        }

        long qw = Utils.getUlong32(values, offset);
        long qx = Utils.getUlong32(values, offset+4);
        long qy = Utils.getUlong32(values, offset+8);
        long qz = Utils.getUlong32(values, offset+12);

        quaternion[QUATERNION_AXIS_W] = convertFloat(qw);
        quaternion[QUATERNION_AXIS_X] = convertFloat(qx);
        quaternion[QUATERNION_AXIS_Y] = convertFloat(qy);
        quaternion[QUATERNION_AXIS_Z] = convertFloat(qz);

        postProcessQuaternion(quaternion);
    }

    /**
     * Maps unsigned 32-bit to signed, then scales. Example: 3221225472 - 4294967296 = -1073741824,
     * giving -1.0.
     */
    private static float convertFloat(long value) {
        if (value >= 2147483648L) {
            value -= 4294967296L;
        }
        return value / QUATERNION_CORRECTION_VALUE;
    }

    /**
     * Negates X and Y after scaling; W and Z are kept.
     */
    private static void postProcessQuaternion(float[] quaternion) {
        quaternion[QUATERNION_AXIS_X] *= -1f;
        quaternion[QUATERNION_AXIS_Y] *= -1f;
    }
}
