/*
 * Turns each sensor sample (user acceleration, gravity and an orientation quaternion) into
 * discrete posture states: vertical arm attitude, hand direction and horizontal arm attitude. It
 * reports each change of state, magnitude peaks spaced in time, and a per-sample update. The final
 * onValuesChanged drives every step in a fixed order. It computes the magnitude and Euler angles,
 * removes the heading offset, calls the subclass hook, strips the bank rotation in place, then
 * classifies. Each reported event goes first to this object's own MotionDetectorCallback methods,
 * then to the external callback. The caller's quaternion is rewritten in place, so the caller sees
 * the corrected value afterwards.
 */
package mobi.garleto.moff.android.app;

import android.util.Log;

import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.android.common.PostureUtil.ArmHorizontalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.ArmVerticalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.HandDirection;
import mobi.garleto.moff.android.common.PostureUtil.VerticalMotionEvent;
import mobi.garleto.moff.android.filter.GravityFilter;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public abstract class PostureDetector implements MotionDetectorCallback, GravityFilter.Listener {

	private static final String TAG = PostureDetector.class.getSimpleName();
	/**
	 * Milliseconds since the last magnitude event; this gates both magnitude events and the
	 * onValuesChanged(device) hook.
	 */
	private static final long INTERVAL_THRESHOLD = 350;
	/**
	 * Lowest calcMagnitude result that can raise a magnitude event.
	 */
	private static final float MAGNITUDE_THRESHOLD = 1.2f;
	/**
	 * A horizontal attitude only counts when its reference quaternion's dot product with the
	 * sample is above this.
	 */
	private static final float DOT_THRESHOLD = 0.8f;

	// =========================================================================
	// dominant-hand enum
	// =========================================================================
	public static enum Hand { //
		Left(0), Right(1);

		public final int value;

		Hand(int value) {
			this.value = value;
		}
	}

	// =========================================================================
	// dummy callback object
	// =========================================================================
	private final static MotionDetectorCallback DUMMY_CALLBACK = new MotionDetectorCallback() {
		@Override
		public void onDetectVerticalMotion(MoffDevice device, int sampleNumber,
				float magnitude, VerticalMotionEvent event) {
		}

		@Override
		public void onDetectArmAttitudeChanged(MoffDevice device,
				int sampleNumber, float magnitude, ArmVerticalAttitude before,
				ArmVerticalAttitude after) {
		}

		@Override
		public void onDetectHorizontalArmAttitudeChanged(MoffDevice device,
				int sampleNumber, float magnitude, ArmHorizontalAttitude before,
				ArmHorizontalAttitude after) {
		}

		@Override
		public void onHandDirectionChanged(MoffDevice device, //
				int sampleNumber, float magnitude, HandDirection before, //
				HandDirection after) {
		}

		@Override
		public void onDetectMagnitude(MoffDevice device, //
				int sampleNumber, float magnitude, Euler euler, //
				ArmVerticalAttitude armVerticalAttitude, //
				ArmHorizontalAttitude horizontalArmAttitude, //
				HandDirection handDirection) {
		}

		@Override
		public void onSensorUpdate(MoffDevice device, int sampleNumber, //
				Vector3 userAccel, Quaternion quaternion, //
				ArmVerticalAttitude armVerticalAttitude, //
				ArmHorizontalAttitude horizontalArmAttitude, //
				HandDirection handDirection) {
		}
	};

	// =========================================================================
	// fields.
	// =========================================================================
	private final Hand mDominantHand;
	private float mMagnitude;
	/**
	 * Reused every sample. It is filled from the raw quaternion before heading cancellation and
	 * bank removal, and it feeds the vertical attitude and heading offset.
	 */
	private final Euler mEuler = new Euler();

	private ArmVerticalAttitude mVerticalArmVerticalAttitude = ArmVerticalAttitude.Base;
	private ArmHorizontalAttitude mHorizontalArmAttitude = ArmHorizontalAttitude.Base;
	private HandDirection mHandDirection = HandDirection.NONE;

	/**
	 * Time of the last magnitude event, or of construction before any event; both time gates
	 * measure from it.
	 */
	private long mStartMagnitude = System.currentTimeMillis();
	private final StringBuffer mDebugBuffer = new StringBuffer();

	private DebugCallback mDebugLogCallback = null;
	/**
	 * This no-op default lets dispatch skip null checks. The constructor and setCallback keep it
	 * when given null.
	 */
	private MotionDetectorCallback mCallback = DUMMY_CALLBACK;

	//
	// for performance optimization, pre-allocate temporary objects.
	private final Quaternion mTempCancelYaw = new Quaternion();
	private final Quaternion mTempCancelBank = new Quaternion();
	private final Euler mTempCancelYawEuler = new Euler();
	private final Euler mTempCancelBankEuler = new Euler();

    /**
     * Scratch quaternion for cancelHeadingOffset, so each sample avoids an allocation.
     */
    private final Quaternion mTempCanceledHeadingOffset = new Quaternion();
    /**
     * Heading angle subtracted from every sample; cancelHeadingOffset halves it inside sin and
     * cos, so it is an angle about the z axis.
     */
    private float mHeadingOffset;
    /**
     * False until the first sample captures the offset; setting it back to false makes the next
     * sample capture it again.
     */
    public boolean mHeadingOffsetInitialized;

	public PostureDetector(MotionDetectorCallback callback, Hand dominantHand) {
		if (callback != null) {
			mCallback = callback;
		}
		mDominantHand = dominantHand;
	}

	// =========================================================================
	// abstract methods
	// =========================================================================
	public abstract void onValuesChanged(MoffDevice device);

	/**
	 * Called last for every sample, with the quaternion already heading-corrected and
	 * bank-removed.
	 */
	public abstract void onQuaternionChanged(MoffDevice device,//
			Quaternion quaternionGyro);

	/**
	 * Called with the heading-corrected quaternion before bank removal, so the subclass sees the
	 * yaw-aligned orientation with its bank still present.
	 */
	public abstract void onUserAccelQuaternionChanged(MoffDevice device, //
			Vector3 userAccel, Quaternion quaternionGyro);

	public abstract void destroy();

	// =========================================================================
	// getter
	// =========================================================================
	public float getMagnitude() {
		return mMagnitude;
	}

	public ArmVerticalAttitude getVerticalArmVerticalAttitude() {
		return mVerticalArmVerticalAttitude;
	}

	public ArmHorizontalAttitude getHorizontalArmAttitude() {
		return mHorizontalArmAttitude;
	}

	public HandDirection getHandDirection() {
		return mHandDirection;
	}

	// =========================================================================
	// setter
	// =========================================================================
	public void setCallback(DebugCallback debugLogCallback) {
		mDebugLogCallback = debugLogCallback;
	}

	public void setCallback(MotionDetectorCallback callback) {
		// Null detaches the listener and brings back the no-op default, as in the constructor.
		mCallback = callback != null ? callback : DUMMY_CALLBACK;
	}

    /**
     * Re-bases the heading on the most recent sample's mEuler, so the direction the arm points now
     * counts as Base from the next sample on. It leaves mHeadingOffsetInitialized alone, so a call
     * made before the first sample is overwritten by that sample.
     */
    public void setInitialHeadingOffset() {
        Log.d(TAG, "setInitialHeadingOffset");
        // The offset is the current heading minus the heading of the Base reference quaternion;
        // subtracting it turns the current heading onto Base's heading.
        mHeadingOffset = mEuler.getHeading()
                - PostureUtil.quaternionToEuler(
                ArmHorizontalAttitude.Base.quaternion,
                null
        ).getHeading();
    }

    // =========================================================================
	// listener implementation
	// =========================================================================
    @Override
	public final void onValuesChanged(MoffDevice device, int sampleNumber, //
			Vector3 userAccel, Vector3 gravity, Quaternion quaternion) {
        // Cleared at the start of every sample so debug text never spans samples.
        mDebugBuffer.delete(0, mDebugBuffer.length());

		// calculates the magnitude of a 3D vector.
		mMagnitude = PostureUtil.calcMagnitude(userAccel);

		// converts the quaternion to euler
		PostureUtil.quaternionToEuler(quaternion, mEuler);

        // The first sample after construction or a reset of the flag captures the same offset that
        // setInitialHeadingOffset computes.
        if(!mHeadingOffsetInitialized) {
            mHeadingOffset = mEuler.getHeading()
                    - PostureUtil.quaternionToEuler(
                    ArmHorizontalAttitude.Base.quaternion,
                    null
            ).getHeading();
            mHeadingOffsetInitialized = true;
        }
        // Rewrites the caller's quaternion, so the subclass hook and every later step see the
        // heading-corrected orientation.
        cancelHeadingOffset(quaternion, mHeadingOffset);

		// fire the event abstractly.
		onUserAccelQuaternionChanged(device, userAccel, quaternion);

		// transform the quaternion removing the bank-rotation.
		removeBankRotation(quaternion);

		{ // VERTICAL-ARM-ATTITUDE.
			// Comes from mEuler, so the vertical attitude ignores the heading and bank corrections
			// made to the quaternion.
			PostureUtil.ArmVerticalAttitude nArmAttitudeVertical //
			= PostureUtil.calcArmVerticalAttitude(mEuler);

			if (mVerticalArmVerticalAttitude != nArmAttitudeVertical) {
                // Must run before mVerticalArmVerticalAttitude is updated, because the event
                // depends on the previous attitude.
                PostureUtil.VerticalMotionEvent motionEvent //
				= calcVerticalMotionEvent(nArmAttitudeVertical);

				if (motionEvent != null) {
					onDetectVerticalMotion(device, sampleNumber, //
							mMagnitude, motionEvent);
					mCallback.onDetectVerticalMotion(device, sampleNumber,//
							mMagnitude, motionEvent);
				}

				onDetectArmAttitudeChanged(device, sampleNumber, mMagnitude,//
						mVerticalArmVerticalAttitude, nArmAttitudeVertical);

				mCallback
						.onDetectArmAttitudeChanged(device, sampleNumber,//
								mMagnitude, mVerticalArmVerticalAttitude,//
                                nArmAttitudeVertical);

				// The update comes after both callbacks so that listeners receive the old value as
				// before and the new one as after.
				mVerticalArmVerticalAttitude = nArmAttitudeVertical;
			}
		}


		{ // HAND-DIRECTION
			PostureUtil.HandDirection handDirection = //
			PostureUtil.calcHandDirection(gravity);

			// A null direction keeps the previous state and raises no event.
			if (handDirection != null && //
					mHandDirection != handDirection) {
				onHandDirectionChanged(device, sampleNumber, mMagnitude, //
						mHandDirection, handDirection);

				mCallback.onHandDirectionChanged(device, sampleNumber,//
						mMagnitude, mHandDirection, handDirection);
				mHandDirection = handDirection;
			}
		}

		{ // HORIZONTAL-ARM-ATTITUDE.
            // Matched against the bank-removed quaternion, so the wrist roll does not affect the
            // result.
            PostureUtil.ArmHorizontalAttitude horizontalArmAttitude //
			= calcArmHorizontalAttitude(quaternion);

			if (horizontalArmAttitude != null && //
					mHorizontalArmAttitude != horizontalArmAttitude) {

				onDetectHorizontalArmAttitudeChanged(device, sampleNumber,//
						mMagnitude, mHorizontalArmAttitude,//
						horizontalArmAttitude);

				mCallback.onDetectHorizontalArmAttitudeChanged( //
						device, sampleNumber, mMagnitude, //
						mHorizontalArmAttitude, horizontalArmAttitude);

				mHorizontalArmAttitude = horizontalArmAttitude;
			}
		}

        // MAGNITUDE
        final long currentTime = System.currentTimeMillis();
        // Measured from the last magnitude event, not the last sample. After a quiet period, every
        // sample passes the check until a new magnitude event resets the timer. Example: event at
        // 0 ms, then a 0.5 sample at 400 ms raises no event but still triggers
        // onValuesChanged(device).
        final long durationTime = (currentTime - mStartMagnitude);
        // Both conditions must hold; a 1.5 sample only 200 ms after the last event is dropped.
        if (mMagnitude >= MAGNITUDE_THRESHOLD
                && durationTime > INTERVAL_THRESHOLD) {
            onDetectMagnitude(device, sampleNumber, mMagnitude, mEuler,
                    mVerticalArmVerticalAttitude, mHorizontalArmAttitude,
                    mHandDirection);

            mCallback.onDetectMagnitude(device, sampleNumber, mMagnitude,
                    mEuler, mVerticalArmVerticalAttitude,
                    mHorizontalArmAttitude, mHandDirection);

            mStartMagnitude = currentTime;
        }

		onSensorUpdate(device, sampleNumber, userAccel, quaternion,
				mVerticalArmVerticalAttitude, mHorizontalArmAttitude,
				mHandDirection);

		mCallback.onSensorUpdate(device, sampleNumber, userAccel, quaternion,
				mVerticalArmVerticalAttitude, mHorizontalArmAttitude,
				mHandDirection);

		// Uses durationTime from before the reset at the magnitude step, so a sample that raises a
		// magnitude event also triggers this hook.
		if (durationTime > INTERVAL_THRESHOLD) {
			onValuesChanged(device);
		}

		onQuaternionChanged(device, quaternion);
	}

	/**
	 * Picks the motion implied by the move into the new attitude by comparing the attitudes' value
	 * fields. Moving into BaseUp from a value at or below Base gives Up, and moving into BaseDown
	 * from at or above Base gives Down. Returning to Base gives DownUp from at or below BaseDown,
	 * and UpDown from at or above BaseUp. Any other move returns null, so only the attitude-change
	 * event fires.
	 */
	private VerticalMotionEvent calcVerticalMotionEvent(
			ArmVerticalAttitude verticalAttitude) {

		VerticalMotionEvent result = null;
		switch (verticalAttitude) {
		case BaseUp:
			if (mVerticalArmVerticalAttitude.value <= ArmVerticalAttitude.Base.value) {
				result = VerticalMotionEvent.Up;
			}
			break;
		case BaseDown:
			if (mVerticalArmVerticalAttitude.value >= ArmVerticalAttitude.Base.value) {
				result = VerticalMotionEvent.Down;
			}
			break;

		case Base:
			if (mVerticalArmVerticalAttitude.value <= ArmVerticalAttitude.BaseDown.value) {
				result = VerticalMotionEvent.DownUp;
			} else if (mVerticalArmVerticalAttitude.value >= ArmVerticalAttitude.BaseUp.value) {
				result = VerticalMotionEvent.UpDown;
			}
			break;
		}
		return result;
	}

	// =========================================================================
	// horizontal arm attitude
	// =========================================================================
	/**
	 * calculates the arm's horizontal attitude, after the bank-rotation has
	 * been removed.
	 * 
	 * @param quaternionBankRemoved
	 * @return the attitude whose reference quaternion matches best, or Base
	 */
	private ArmHorizontalAttitude calcArmHorizontalAttitude(
			Quaternion quaternionBankRemoved) {

		// Stays Base when no reference quaternion passes DOT_THRESHOLD.
		ArmHorizontalAttitude result = ArmHorizontalAttitude.Base;
		// The threshold is 0.8, above this starting value, so any dot that passes the threshold
		// also beats it. Example: dots of 0.85 and 0.9 pick the 0.9 attitude; if every dot is 0.8
		// or less, Base is kept.
		float highestDot = 0.0f;

		int length = ArmHorizontalAttitude.values().length;
		for (int i = 0; i < length; ++i) {
			ArmHorizontalAttitude attitude = ArmHorizontalAttitude.values()[i];
			float dot = quaternionBankRemoved.dot(attitude.quaternionBankRemoved);

            if (dot > DOT_THRESHOLD && dot > highestDot) {
				highestDot = dot;
				result = attitude;
			}
		}


        return result;
	}

	/**
	 * removes the yaw rotation from the quaternion in place.
	 * 
	 * @param quat
	 * @return
	 */
	public Quaternion removeYawRotation(Quaternion quat) {
		// Uses its own scratch objects, separate from the bank-removal ones, so the two removals
		// never share temporaries.
		return PostureUtil.removeYawRotation(quat, quat, mTempCancelYaw,
				mTempCancelYawEuler);
	}

	/**
	 * removes the bank rotation from the quaternion in place.
	 * 
	 * @param quaternionGyro
	 * @return
	 */
	private Quaternion removeBankRotation(Quaternion quaternionGyro) {
		// Source and destination are the same object, so the caller's quaternion loses its bank
		// rotation.
		return PostureUtil.removeBankRotation(quaternionGyro, quaternionGyro,
				mTempCancelBank, mTempCancelBankEuler);
	}

    private Quaternion cancelHeadingOffset(Quaternion quaternionGyro, float headingOffset) {
        // Builds a rotation of minus headingOffset about z as (x, y, z, w). Example: an offset of
        // π/2 gives (0, 0, −0.707, 0.707), a −90° turn.
        mTempCanceledHeadingOffset.set(0, 0, (float)-Math.sin(headingOffset/2), (float)Math.cos(headingOffset/2));
        // The correction goes on the left of the sensor quaternion, and the product stays in the
        // scratch object.
        mTempCanceledHeadingOffset.mulInplace(quaternionGyro);
        // Copies the product back into the caller's object; this is why the quaternion passed to
        // onValuesChanged changes.
        quaternionGyro.set(mTempCanceledHeadingOffset.x, mTempCanceledHeadingOffset.y, mTempCanceledHeadingOffset.z, mTempCanceledHeadingOffset.w);
        return quaternionGyro;
    }
}
