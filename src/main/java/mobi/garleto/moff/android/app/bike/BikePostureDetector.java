/*
 * Recognises bike gestures from the heading-corrected quaternion that the base class passes to
 * onUserAccelQuaternionChanged. A key twist is matched against four orientations about the x axis,
 * and an accel twist against five about the y axis, mirrored for the left hand. A move detector
 * fed through a rolling wave buffer gives a running value on every sample. Results go to three
 * abstract hooks; every base posture callback is empty here.
 */
package mobi.garleto.moff.android.app.bike;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil.ArmHorizontalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.ArmVerticalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.HandDirection;
import mobi.garleto.moff.android.common.PostureUtil.VerticalMotionEvent;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public abstract class BikePostureDetector extends PostureDetector {

    /**
     * When true, the constructor logs each sequence quaternion and each detection is logged.
     */
    private static final boolean DEBUG_FLAG = true;
    private static final String TAG = BikePostureDetector.class.getSimpleName();
    /**
     * Capacity passed to the MOFWaveData buffer that the move detector reads.
     */
    private static final int kCapacity = 36;

    private List<Quaternion> keySequence = new ArrayList<Quaternion>();
    private MOFQuatSequenceDetector keyDetector;

    private List<Quaternion> accelSequence = new ArrayList<Quaternion>();
    private MOFQuatSequenceDetector accelDetector;

    private MOFMoveDetector moveDetector;
    private MOFWaveData wave;
    /**
     * Time of the last accepted accel gesture; it spaces accel detections at least one second
     * apart.
     */
    private long lastDetectTime = -1;

    public BikePostureDetector(
            Context context,
            PostureDetector.Hand dominantHand,
            MotionDetectorCallback callback
    ) {
        super(callback, dominantHand);

        // Starting the clock here means no accel gesture is accepted during the first second.
        lastDetectTime = System.currentTimeMillis();

        //define keySequence
        keySequence = new ArrayList<Quaternion>();
        // Key sequence runs from no rotation to a quarter turn of −π/2 about the x axis.
        Quaternion keyStart = new Quaternion(new Vector3(1, 0, 0), 0);
        Quaternion keyEnd = new Quaternion(new Vector3(1, 0, 0), (float) (-Math.PI / 2));

        int sequenceLength = 4;
        for(int i = 0; i < sequenceLength; i++)
        {
            // The (float) cast applies to i before the division, so the steps are 0, 1/3, 2/3 and
            // 1, giving 0°, −30°, −60° and −90°.
            Quaternion quat = new Quaternion(keyStart.slerp(keyEnd, (float)i/3));
            keySequence.add(quat);
            if(DEBUG_FLAG) {
                Log.d(TAG, "keySequence[" + i + "] = " + keySequence.get(i));
            }
        }
        keyDetector = new MOFQuatSequenceDetector(keySequence);
        keyDetector.slack = 0.9f;

        accelSequence = new ArrayList<Quaternion>();
        Quaternion accelStart = new Quaternion(new Vector3(0, 1, 0), 0);
        Quaternion accelEnd = new Quaternion(new Vector3(0, 1, 0), (float) (Math.PI / 6));
        // The left hand starts at π and moves toward 5π/6, a half turn away and decreasing, which
        // mirrors the right hand's 0 to π/6.
        if(dominantHand == PostureDetector.Hand.Left) {
            accelStart = new Quaternion(new Vector3(0, 1, 0), (float) Math.PI);
            accelEnd = new Quaternion(new Vector3(0, 1, 0), (float) (5 * Math.PI / 6));
        }
        sequenceLength = 5;
        for(int i = 0; i < sequenceLength; i++)
        {
            // Steps of i/4 give 0°, 7.5°, 15°, 22.5° and 30° for the right hand.
            Quaternion quat = new Quaternion(accelStart.slerp(accelEnd, (float)i/4));
            accelSequence.add(quat);
            if(DEBUG_FLAG) {
                Log.d(TAG, "accelSequence[" + i + "] = " + quat);
            }
        }
        accelDetector = new MOFQuatSequenceDetector(accelSequence);
        accelDetector.slack = 0.97f;

        moveDetector = new MOFMoveDetector();
        wave = new MOFWaveData(kCapacity);
    }

    @Override
    public void onUserAccelQuaternionChanged(MoffDevice device,
                                             Vector3 userAccel,
                                             Quaternion quaternion) {

        // The float result is truncated to int, and only exactly 1 counts as a detection; 0.99
        // becomes 0.
        int tone = (int)keyDetector.detect(quaternion);
        if(tone == 1) {
            if(DEBUG_FLAG) {
                Log.d(TAG, "BIKE_KEY");
            }
            onDetectKey(tone);
        }

        tone = (int)accelDetector.detect(quaternion);
        long currTime = System.currentTimeMillis();
        long timeElapsed = currTime - lastDetectTime;
        // Only accel is throttled, key is not. Example: after an accel at 0 ms, one at 800 ms is
        // ignored and one at 1200 ms is accepted.
        if(tone == 1 && 1000 < timeElapsed) {
            if(DEBUG_FLAG) {
                Log.d(TAG, "BIKE_ACCEL");
            }
            lastDetectTime = System.currentTimeMillis();
            onDetectAccel(tone);
        }

        // The wave must be updated before the move detector reads it; onDetectRun fires on every
        // sample, whatever its value.
        wave.update(quaternion, userAccel);
        float runningTone = moveDetector.detect(wave, userAccel, quaternion);
        onDetectRun(runningTone);
    }

    /**
     * Bike gestures are detected in onUserAccelQuaternionChanged, so the bank-removed quaternion
     * is not needed.
     */
    @Override
    public void onQuaternionChanged(MoffDevice device, Quaternion quaternion) {}

    @Override
    public void onValuesChanged(MoffDevice device) {
    }

    @Override
    public void onDetectVerticalMotion(MoffDevice device, int sampleNumber, float magnitude, final VerticalMotionEvent event) {

    }

    @Override
    public void onDetectArmAttitudeChanged(MoffDevice device, int sampleNumber, float magnitude, final ArmVerticalAttitude before, final ArmVerticalAttitude after) {

    }

    @Override
    public void onDetectHorizontalArmAttitudeChanged(MoffDevice device, int sampleNumber, float magnitude, final ArmHorizontalAttitude before, final ArmHorizontalAttitude after) {

    }

    @Override
    public void onHandDirectionChanged(MoffDevice device, int sampleNumber, float magnitude, final HandDirection before, final HandDirection after) {

    }

    @Override
    public void onDetectMagnitude(MoffDevice device, int sampleNumber, float magnitude, Euler euler, final ArmVerticalAttitude armVerticalAttitude, final ArmHorizontalAttitude armHorizontalAttitude, final HandDirection handDirection) {

    }

    @Override
    public void onSensorUpdate(MoffDevice device, int sampleNumber, Vector3 userAccel, Quaternion quaternion, final ArmVerticalAttitude armVerticalAttitude, final ArmHorizontalAttitude armHorizontalAttitude, final HandDirection handDirection) {

    }

    /**
     * Called when the accel sequence matches, with tone always 1.
     */
    public abstract void onDetectAccel(int tone);
    /**
     * Called when the key sequence matches, with tone always 1.
     */
    public abstract void onDetectKey(int tone);
    /**
     * Called once per sample with the move detector's output.
     */
    public abstract void onDetectRun(float runningTone);
}
