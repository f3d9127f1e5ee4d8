/*
 * Combines the latest accelerometer sample with each orientation quaternion to split acceleration
 * into gravity and user acceleration, then reports both with the quaternion to a listener. Accel
 * callbacks only store the newest sample. Each quaternion callback does the computation, so output
 * depends on call order: quaternions that arrive before any accel sample are dropped. The base
 * class is given a null upstream, so nothing is forwarded through it. Results are written into
 * reused fields, so the listener gets the same instances on every call and may change them in
 * place.
 */
package mobi.garleto.moff.android.filter;

import android.hardware.SensorManager;

import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class GravityFilter extends AbsSensorFilter {

    public interface Listener {
        void onValuesChanged(MoffDevice moffDevice, int time, Vector3 userAccel, Vector3 gravity, Quaternion quaternion);
    }

    /**
     * Output buffers reused across calls and overwritten on each quaternion event; listeners must
     * copy them to keep values.
     */
    private final Vector3 mGravityVector = new Vector3();
    private final Vector3 mUserAccelVector = new Vector3();
    private final Quaternion mQuaternion = new Quaternion();

    /**
     * Null until the first accel sample; that null state is what suppresses output.
     */
    private Vector3 mAccelVector;

    private Listener mUpstream;

    public GravityFilter(Listener upstream) {
        super(null);
        this.mUpstream = upstream;
    }

    public void setUpstream(Listener upstream) {
        this.mUpstream = upstream;
    }

    @Override
    public void onGyroAccelValueChanged(MoffDevice moffDevice, int unixTime, float[] accelValues, float[] gyroValues) {

        if (mAccelVector == null)
            mAccelVector = new Vector3(accelValues[ACCEL_GYRO_AXIS_X], accelValues[ACCEL_GYRO_AXIS_Y],
                    accelValues[ACCEL_GYRO_AXIS_Z]);

        mAccelVector.set(accelValues[ACCEL_GYRO_AXIS_X], accelValues[ACCEL_GYRO_AXIS_Y], accelValues[ACCEL_GYRO_AXIS_Z]);

    }

    @Override
    public void onQuaternionValueChanged(MoffDevice moffDevice, int unixTime, float[] quaternionValue) {

        if (mAccelVector != null) {
            mQuaternion.set(quaternionValue[QUATERNION_AXIS_X], quaternionValue[QUATERNION_AXIS_Y],
                    quaternionValue[QUATERNION_AXIS_Z], quaternionValue[QUATERNION_AXIS_W]);

            // The accel sample is scaled by SensorManager.GRAVITY_EARTH, about 9.81, before the
            // gravity vector is subtracted; for example, an accel y of 1.0 with gravity y of 9.81
            // leaves a user accel y near 0.
            PostureUtil.getGravity(quaternionValue, mGravityVector);
            mUserAccelVector.set(mAccelVector);
            mUserAccelVector.mulInplace(SensorManager.GRAVITY_EARTH);
            mUserAccelVector.subNoCopy(mGravityVector);

            if (mUpstream != null)
                mUpstream.onValuesChanged(moffDevice, unixTime, mUserAccelVector, mGravityVector, mQuaternion);
        }

    }

}
