/*
 * Converts gravity-filter output to a mirrored frame before passing it on. It negates the y
 * component of user acceleration and gravity and multiplies the quaternion by one built from the x
 * axis and PI. The received objects are changed in place, so the caller's buffers hold the
 * converted values afterwards.
 */
package mobi.garleto.moff.android.filter;

import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class LeftHandedFilter implements ISensor, GravityFilter.Listener {

    private static final float PI = (float) Math.PI;
    /**
     * Axis used with PI to build the rotation quaternion; a new Quaternion is allocated on every
     * call.
     */
    private final Vector3 mRotationVector = new Vector3(1, 0, 0);
    private final GravityFilter.Listener mUpstream;

    public LeftHandedFilter(GravityFilter.Listener upstream) {
        this.mUpstream = upstream;
    }

    @Override
    public void onValuesChanged(MoffDevice moffDevice, int time, Vector3 userAccel, Vector3 gravity, Quaternion quaternion) {
        userAccel.set(userAccel.x, userAccel.y * -1, userAccel.z);
        gravity.set(gravity.x, gravity.y * -1, gravity.z);
        quaternion.mulInplace(new Quaternion(mRotationVector, PI));
        if (mUpstream != null)
            mUpstream.onValuesChanged(moffDevice, time, userAccel, gravity, quaternion);
    }

}
