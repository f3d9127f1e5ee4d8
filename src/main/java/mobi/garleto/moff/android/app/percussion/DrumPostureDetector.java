/*
 * Recognises drum strikes from the device orientation. Each Position holds a reference quaternion
 * with its bank rotation removed, and calcPosition finds the closest one. onQuaternionChanged
 * fires the subclass's onDrumEvent when a position matches, the inherited magnitude is above
 * MAGNITUDE_THRESHOLD, and more than GESTURE_INTERVAL_MSEC has passed since the last hit.
 * mLastMotionDetectedTime is the only mutable state and carries this spacing from one hit to the
 * next.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;
import android.util.Log;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.android.common.PostureUtil.ArmHorizontalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.ArmVerticalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.HandDirection;
import mobi.garleto.moff.android.common.PostureUtil.VerticalMotionEvent;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public abstract class DrumPostureDetector extends PostureDetector {
	private final static String TAG = DrumPostureDetector.class.getSimpleName();
    private final static boolean DEBUG_FLAG = true;

    /**
     * The dot product with a reference must exceed this for that position to be a candidate.
     */
    private final static float DOT_THRESHOLD = 0.8f;    
    /**
     * Compared with getMagnitude(): calcPosition accepts values equal to it, but
     * onQuaternionChanged needs strictly more, so a magnitude of exactly 1.0 never fires.
     */
    private final static float MAGNITUDE_THRESHOLD = 1.0f;
    /**
     * Minimum spacing between hits; after a hit at t=1000 ms, the next can fire only after t=1200
     * ms.
     */
    private final static long GESTURE_INTERVAL_MSEC = 200L;
    /**
     * A value of -1 makes the first elapsed value the current clock plus one, far above the
     * interval, so the first qualifying reading fires.
     */
    private long mLastMotionDetectedTime = -1L;

	public DrumPostureDetector ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
		super(callback, dominantHand);
	}
    
    private final static Quaternion QUATERNION_MTOM = new Quaternion(-0.326657f, -0.0825547f, 0.424891f, 0.833932f);

    private final static Quaternion QUATERNION_SD = new Quaternion(-0.444377f, -0.323207f, 0.595456f, 0.561399f);

    private final static Quaternion QUATERNION_FTOM = new Quaternion(-0.655157f, 0.0903369f, -0.199206f, 0.708613f);

    private final static Quaternion QUATERNION_CCL = new Quaternion(-0.376543f, 0.0930134f, 0.803064f, 0.436699f);

    private final static Quaternion QUATERNION_CCR = new Quaternion(-0.434f, 0.498174f, 0.181057f, 0.699145f);

    private final static Quaternion QUATERNION_HH = new Quaternion(-0.359883f, -0.585022f, 0.685664f, 0.190631f);

    private final static Quaternion QUATERNION_RIDE = new Quaternion(-0.596396f, 0.396693f, -0.438418f, 0.566016f);

    private final static Quaternion QUATERNION_HTOM = new Quaternion(-0.519463f, 0.347193f, 0.698029f, 0.332817f);

    /**
     * Eight drum positions, each bound to one reference orientation; declaration order is the
     * order calcPosition scans.
     */
    public enum Position {
        Tom(QUATERNION_MTOM),
        SnareDrum(QUATERNION_SD),
        FloorTom(QUATERNION_FTOM),
        ClushLeft(QUATERNION_CCL),
        ClushRight(QUATERNION_CCR),
        Hiat(QUATERNION_HH),
        Ride(QUATERNION_RIDE),
        HTom(QUATERNION_HTOM);

        private final Quaternion quaternion;
        private final Quaternion quaternionBankRemoved;

        /**
         * The reference is normalized in place, then passed to PostureUtil.removeBankRotation with
         * null for the other arguments; matching uses that result, not the raw quaternion.
         */
        Position ( final Quaternion quaternion ) {
            this.quaternion = quaternion;
            this.quaternion.normalize();
            quaternionBankRemoved = PostureUtil.removeBankRotation(quaternion, null, null, null);
        }
    }
    /**
     * Returns the asset file name for a position, or null when that position has no sound.
     */
    protected abstract String getSoundFileName( final Position position );
    /**
     * Prefix joined to each file name, or null to use file names as they are.
     */
    protected abstract String getSoundDirectory();
    /**
     * Called once for each hit that passes the match, magnitude and spacing checks.
     */
    public abstract void onDrumEvent( final Position position );
        
	@Override
	public void onValuesChanged (MoffDevice moffDevice) {}

	@Override
	public void onQuaternionChanged (MoffDevice moffDevice, Quaternion quaternion){
        // calcPosition already returns null below the magnitude threshold, so a weak motion never
        // reaches onDrumEvent.
        final Position position = calcPosition(quaternion);
        final long elapsed = System.currentTimeMillis() - mLastMotionDetectedTime;
        if ( position != null &&  getMagnitude() > MAGNITUDE_THRESHOLD && elapsed > GESTURE_INTERVAL_MSEC ) {
            // The time is updated only when a hit is accepted, so readings inside the 200 ms
            // window do not extend it.
            mLastMotionDetectedTime = System.currentTimeMillis();
            onDrumEvent(position);
        }
	}

    // Returns the position whose reference orientation is closest to the given one, if close enough.
    private Position calcPosition ( final Quaternion quaternion ) {
        // Because of the strict comparison, the earliest position in declaration order wins a tie.
        // For example, dots of 0.85 for Tom and 0.9 for SnareDrum pick SnareDrum, and dots all
        // below 0.8 leave null.
        float maxdot = 0.0f;
        Position position = null;
        for( int i=0, len = Position.values().length; i<len; i++ ) {
            final Position pos2 = Position.values()[i];
            final float dot = quaternion.dot(pos2.quaternionBankRemoved);
            if ( dot > DOT_THRESHOLD && dot > maxdot ) {
                maxdot = dot;
                position = pos2;
            }
        }
        // Below the threshold, any orientation match is discarded, so null is returned even for a
        // close pose.
        if ( getMagnitude() >= MAGNITUDE_THRESHOLD ) {
            if (position != null)
                Log.d(TAG, "position = " + position.name() + " " + quaternion.toString());                
        }
        else {
            position = null;
        }
        return position;        
    }

	@Override
	public void onUserAccelQuaternionChanged (MoffDevice moffDevice, Vector3 userAccel, Quaternion quaternion){}

	@Override
	public void onDetectVerticalMotion (MoffDevice moffDevice, int unixTime, float magnitude, VerticalMotionEvent event){}

	@Override
	public void onDetectArmAttitudeChanged (MoffDevice moffDevice, int unixTime, float magnitude, ArmVerticalAttitude before,ArmVerticalAttitude after){}

	@Override
	public void onDetectHorizontalArmAttitudeChanged (MoffDevice moffDevice, int unixTime, float magnitude, ArmHorizontalAttitude before, ArmHorizontalAttitude after){}

    @Override
    public void onHandDirectionChanged(final MoffDevice moffDevice, final int unixTime, final float magnitude, final HandDirection before, final HandDirection after) {}

	@Override
	public void onDetectMagnitude (	MoffDevice moffDevice, int unixTime, float magnitude,
									Euler euler, ArmVerticalAttitude verticalAttitude, ArmHorizontalAttitude horizontalArmAttitude, HandDirection handDirection){
	}

    @Override
    public void onSensorUpdate (	MoffDevice moffDevice, int unixTime, Vector3 userAccel, Quaternion quaternion,
    ArmVerticalAttitude verticalAttitude, ArmHorizontalAttitude horizontalArmAttitude, HandDirection handDirection) {}
}
