/*
 * Receives motion results for a device: each method gets the device and an int time, and most also
 * get the current magnitude. The change methods pass the posture value before and after the
 * change. onDetectMagnitude and onSensorUpdate instead pass a full snapshot of arm attitudes and
 * hand direction.
 */
package mobi.garleto.moff.android.app;

import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public interface MotionDetectorCallback {

	/**
	 * Reports a vertical motion as an event, whose value MoffAppPlayer compares with
	 * VerticalMotion conditions.
	 */
	public void onDetectVerticalMotion(MoffDevice device, int time,
			float magnitude, PostureUtil.VerticalMotionEvent event);

	public void onDetectMagnitude(MoffDevice device, int time,
			float magnitude, Euler euler,
			PostureUtil.ArmVerticalAttitude verticalAttitude,
			PostureUtil.ArmHorizontalAttitude horizontalArmAttitude,
			PostureUtil.HandDirection handDirection);

	public void onDetectArmAttitudeChanged(MoffDevice device, int time,
			float magnitude, PostureUtil.ArmVerticalAttitude beforeArmAttitude,
			PostureUtil.ArmVerticalAttitude afterArmAttitude);

	public void onDetectHorizontalArmAttitudeChanged(MoffDevice device, int time,
			float magnitude, PostureUtil.ArmHorizontalAttitude beforeHorizontalArmAttitude,
			PostureUtil.ArmHorizontalAttitude afterHorizontalArmAttitude);

	public void onHandDirectionChanged(MoffDevice device, int time,
			float magnitude, PostureUtil.HandDirection beforeDirection,
			PostureUtil.HandDirection afterDirection);

	public void onSensorUpdate(MoffDevice device, int time,
			Vector3 userAccel, Quaternion q,
			PostureUtil.ArmVerticalAttitude verticalArmAttitude,
			PostureUtil.ArmHorizontalAttitude horizontalArmAttitude,
			PostureUtil.HandDirection handDirection);
}
