/*
 * Converts between quaternion orientations and heading, pitch and bank Euler angles, derives a
 * gravity vector from an orientation quaternion, and sorts readings into arm and hand posture
 * enums. removeBankRotation and removeYawRotation strip one rotation axis by way of
 * quaternionToEuler, and ArmHorizontalAttitude uses removeBankRotation to precompute its reference
 * orientations. Methods that take "out" or temp arguments reuse those objects when given and
 * allocate new ones when null, except eulerToQuaternion, whose out must not be null.
 */
package mobi.garleto.moff.android.common;

import android.hardware.SensorManager;
import android.util.FloatMath;

import mobi.garleto.moff.android.filter.ISensor;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class PostureUtil implements ISensor {
	
	private static final String TAG
			= PostureUtil.class.getSimpleName();
	
	// @formatter:off
	private static final Quaternion QUATERNION_LEFT				= new Quaternion(-0.359883f, -0.585022f,  0.685664f, 0.190631f);
	private static final Quaternion QUATERNION_LEFT_MIDDLE		= new Quaternion(-0.444377f, -0.323207f,  0.595456f, 0.561399f);
	private static final Quaternion QUATERNION_BASE				= new Quaternion(-0.326657f, -0.0825547f, 0.424891f, 0.833932f);
	private static final Quaternion QUATERNION_RIGHT_MIDDLE	= new Quaternion(-0.655157f,  0.0903369f,-0.199206f, 0.708613f);
	private static final Quaternion QUATERNION_RIGHT			= new Quaternion(-0.596396f,  0.396693f, -0.438418f, 0.566016f);
	// @formatter:on
	
	public static enum ArmHorizontalAttitude {
		Left(2, QUATERNION_LEFT), LeftMiddle(1, QUATERNION_LEFT_MIDDLE), Base(0, QUATERNION_BASE), RightMiddle(-1, QUATERNION_RIGHT_MIDDLE), Right(-2, QUATERNION_RIGHT);
		/**
		 * Each constant normalizes its quaternion before deriving the bank-free form from it, so
		 * both fields describe a unit rotation.
		 */
		private ArmHorizontalAttitude(int value, Quaternion q) {
			this.value = value;
			this.quaternion = q;
			this.quaternion.normalize();
			this.quaternionBankRemoved = PostureUtil.removeBankRotation(q, null, null, null);
		}

		public final int value;
		public final Quaternion quaternion;
		public final Quaternion quaternionBankRemoved;
	}

	public static enum ArmVerticalAttitude {
		Up(2), BaseUp(1), Base(0), BaseDown(-1), Down(-2);
		private ArmVerticalAttitude(int value) {
			this.value = value;
		}

		public final int value;
	}

	public static enum MountPosition {
		LEFT_NORMAL(0), RIGHT_NORMAL(1), LEFT_OPPOSITE(2), RIGHT_OPPOSITE(3);
		private MountPosition(int value) {
			this.value = value;
		}

		public final int value;
	}

	public static enum VerticalMotionEvent {
		Up(0), UpDown(1), Down(2), DownUp(3);
		private VerticalMotionEvent(int value) {
			this.value = value;
		}

		public final int value;
	}

	public static enum HandDirection {
		NONE(0), GroundLittle(1), GroundThumb(2), GroundPalm(3), GroundBack(4), GroundTip(5), GroundWrist(6);
		private HandDirection(int value) {
			this.value = value;
		}

		public final int value;
	}

	private PostureUtil() {
	}

	public static String toString(Quaternion q) {
		Euler euler = PostureUtil.quaternionToEuler(q, null);
		return String.format("%f, %f, %f", Math.toDegrees(euler.getHeading()), Math.toDegrees(euler.getAttitude()), Math.toDegrees(euler.getBank()));
	}
	
	/**
	 * Reads the array as components 0 to 3 and scales the unit result by
	 * SensorManager.GRAVITY_EARTH. For example, {0, 0, 0, 1} gives (0, 0, 9.80665), which
	 * calcHandDirection maps to GroundPalm.
	 */
	public static final Vector3 getGravity(float[] quaternion, Vector3 gravity) {
		if (gravity == null) {
			gravity = new Vector3();
		}
		gravity.set((quaternion[1] * quaternion[3] - quaternion[0] * quaternion[2]) * 2,
					(quaternion[0] * quaternion[1] + quaternion[2] * quaternion[3]) * 2,
					FloatMath.pow(quaternion[0], 2) - FloatMath.pow(quaternion[1], 2) - FloatMath.pow(quaternion[2], 2) + FloatMath
					.pow(quaternion[3], 2));
		gravity.mulInplace(SensorManager.GRAVITY_EARTH);
		return gravity;
	}
	
	/**
	 * Divides the value from lengthSqrt by GRAVITY_EARTH, so the result is expressed in multiples
	 * of standard gravity.
	 */
	public static float calcMagnitude(Vector3 userAccel) {
		return userAccel.lengthSqrt() / SensorManager.GRAVITY_EARTH;
	}
	
	private static final double M_PI_2 = Math.PI / 2d;

	public static Euler quaternionToEuler(Quaternion quat) {
		return quaternionToEuler(quat, null);
	}

	/**
	 * The result goes into out as heading, attitude (pitch) and bank in radians. The identity (0,
	 * 0, 0, 1) gives sp = 0 and all three angles 0.
	 */
	public static Euler quaternionToEuler(Quaternion quat, Euler out) {
		if (out == null) {
			out = new Euler();
		}
		double x = quat.x;
		double y = quat.y;
		double z = quat.z;
		double w = quat.w;

		double sp = -2 * (x * z - w * y);
		// Near ±90° pitch, heading and bank cannot be separated. Bank is fixed at 0, heading takes
		// the whole turn, and pitch is set to ±π/2 scaled by sp rather than computed with asin.
		if (Math.abs(sp) > 0.9999f) {
			double pitch = M_PI_2 * sp;
			double head = Math.atan2(-x * y - w * z, 0.5 - x * x - z * z);
			double bank = 0;
			out.set(head, pitch, bank);
		} else {
			double pitch = Math.asin(sp);

			double head = Math.atan2(x * y + w * z, 0.5 - y * y - z * z);
			double bank = Math.atan2(y * z + w * x, 0.5 - x * x - y * y);
			out.set(head, pitch, bank);
		}
		return out;

	}

	/**
	 * These are the axes for eulerToQuaternion: heading turns about z, pitch about y and bank
	 * about x.
	 */
	private static final Vector3 HEADING = new Vector3(0f, 0f, 1f);
	private static final Vector3 PITCH = new Vector3(0f, 1f, 0f);
	private static final Vector3 BANK = new Vector3(1f, 0f, 0f);

	public static Quaternion eulerToQuaternion(float[] headingPitchBank, Quaternion tempHeading, Quaternion tempPitch, Quaternion tempBank, Quaternion out) {
		if (tempHeading == null) {
			tempHeading = new Quaternion();
		}
		if (tempPitch == null) {
			tempPitch = new Quaternion();
		}
		if (tempBank == null) {
			tempBank = new Quaternion();
		}
		tempHeading.setRotation(HEADING, headingPitchBank[0]);	// heading
		tempPitch.setRotation(PITCH, headingPitchBank[1]);		// pitch
		tempBank.setRotation(BANK, headingPitchBank[2]);		// bank
		// The three temporaries are overwritten and combined as bank, then pitch, then heading, so
		// callers passing reusable quaternions lose their previous values.
		tempPitch.mulInplace(tempHeading);
		tempBank.mulInplace(tempPitch);
		out.set(tempBank.x, tempBank.y, tempBank.z, tempBank.w);
		return out;
	}

	/**
	 * ヨー回転成分を除去
	 */
	public static Quaternion removeYawRotation(Quaternion quat, Quaternion out, Quaternion qCancelYaw, Euler tempEuler) {
		// The caller's quat may be normalized in place here, which changes the object that was
		// passed in.
		if(!quat.isNormalized()) {
			quat.normalize();
		}
		if(out == null) {
			out = new Quaternion();
		}
		if(qCancelYaw == null) {
			qCancelYaw = new Quaternion();
		}
		out.set(quat.x, quat.y, quat.z, quat.w);
		Euler euler = PostureUtil.quaternionToEuler(out, tempEuler);
		// Builds a rotation about z by minus the heading and multiplies it on the left of quat.
		// For example, a heading of π/2 gives (0, 0, −0.7071, 0.7071).
		qCancelYaw.set(0, 0, (float)-Math.sin(euler.getHeading() / 2f), (float)Math.cos(euler.getHeading() / 2f));
		qCancelYaw.mulInplace(quat);
		out.set(qCancelYaw.x, qCancelYaw.y, qCancelYaw.z, qCancelYaw.w);
		return out;
	}

	/**
	 * Bank 回転成分を除去
	 */
	public static Quaternion removeBankRotation(Quaternion quat, Quaternion out, Quaternion tempQuaternion, Euler tempEuler) {
		if(out == null) {
			out = new Quaternion();
		}
		if(tempQuaternion == null) {
			tempQuaternion = new Quaternion();
		}
		out.set(quat.x, quat.y, quat.z, quat.w);
		Euler euler = PostureUtil.quaternionToEuler(out, tempEuler);
		// Builds a rotation about x by minus the bank and multiplies it on the right of the copy.
		// Unlike removeYawRotation, this method does not normalize quat first.
		tempQuaternion.set((float)-Math.sin(euler.getBank() / 2f), 0, 0, (float)Math.cos(euler.getBank() / 2f));
		out.mulInplace(tempQuaternion);
		return out;
	}
	
	/**
	 * Only the y (attitude) component is read, and it is tested in order: above 1 gives Up, (0.65,
	 * 1] gives BaseUp, [−0.75, −0.25) gives BaseDown, and below −1 gives Down. Every other value,
	 * including (−0.25, 0.65] and [−1, −0.75), is Base, so 0.8 gives BaseUp and 0.3 gives Base.
	 */
	public static ArmVerticalAttitude calcArmVerticalAttitude(Vector3 euler) {
		return 1d < euler.y																? ArmVerticalAttitude.Up
			 : 0.65d < euler.y && euler.y <= 1d 										? ArmVerticalAttitude.BaseUp
			 : -0.75d <= euler.y && euler.y < -0.25d 									? ArmVerticalAttitude.BaseDown
			 : euler.y < -1d 															? ArmVerticalAttitude.Down
			 : 																			  ArmVerticalAttitude.Base;
	}

	/**
	 * The first matching test wins. The GroundTip band starts at 8.0 while the others start at
	 * 8.5, and a vector matching no band returns null rather than HandDirection.NONE.
	 */
	public static HandDirection calcHandDirection(Vector3 gravity) {
		return 8.0d < gravity.x	 && gravity.x < 10d	  ? HandDirection.GroundTip   :
			   -10d < gravity.x  && gravity.x < -8.5d ? HandDirection.GroundWrist :
			   -10d < gravity.y  && gravity.y < -8.5d ? HandDirection.GroundLittle:
			   8.5d < gravity.y  && gravity.y < 10d   ? HandDirection.GroundThumb :
			   8.5d < gravity.z  && gravity.z < 10d   ? HandDirection.GroundPalm  :
			  -10d  < gravity.z  && gravity.z < -8.5d ? HandDirection.GroundBack  :
										         null ;
	}

}
