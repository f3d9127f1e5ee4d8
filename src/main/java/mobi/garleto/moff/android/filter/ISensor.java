/*
 * Index constants for accel/gyro arrays and quaternion arrays, where W comes first.
 */
package mobi.garleto.moff.android.filter;

public interface ISensor {

    int ACCEL_GYRO_AXIS_X = 0;
    int ACCEL_GYRO_AXIS_Y = 1;
    int ACCEL_GYRO_AXIS_Z = 2;

    int QUATERNION_AXIS_W = 0;
    int QUATERNION_AXIS_X = 1;
    int QUATERNION_AXIS_Y = 2;
    int QUATERNION_AXIS_Z = 3;
}
