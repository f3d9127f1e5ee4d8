/*
 * Plays ninja sound effects in response to posture callbacks from the motion sensor. The
 * constructor loads the assets listed in SOUNDS into one SoundPool and appends each returned sound
 * id to mSoundIdList in the same order, so list positions follow array positions.
 * onDetectMagnitude plays one of the first three sounds at random, and onHandDirectionChanged
 * plays the last one when the hand turns toward the ground. The other callbacks do nothing, and
 * destroy releases the pool.
 */
package mobi.garleto.moff.android.app.ninja;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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

public class MOFNinjaSoundShuriken extends PostureDetector implements MotionDetectorCallback{
	private final static String TAG = MOFNinjaSoundShuriken.class.getSimpleName();

	/**
	 * Order matters: the first three entries are the random throw sounds, and the last is the one
	 * that INDEX_RUN_SOUND points to.
	 */
	private final static String[] SOUNDS = {
		"builtin/Ninja/shuriken_101.mp3",
		"builtin/Ninja/shuriken_102.mp3",
		"builtin/Ninja/shuriken_103.mp3",
		"builtin/Ninja/run_101.mp3"
	};
    private final static String RUN_SOUND =
        "builtin/Ninja/run_101.mp3";

    /**
     * Last index of SOUNDS, which is 3 with the four entries shown.
     */
    private final static int INDEX_RUN_SOUND = SOUNDS.length - 1;

	private final Context mContext;
	
	/**
	 * Up to 8 streams can play at once on the music stream; the final 0 is the sample-rate quality
	 * argument.
	 */
	private final SoundPool mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

	/**
	 * Seeded with the current time, so each instance draws a different sequence.
	 */
	private final Random mRandom = new Random(System.currentTimeMillis());

	/**
	 * Sound ids returned by SoundPool.load, in SOUNDS order; the callbacks index into this list.
	 */
	private final List<Integer> mSoundIdList = new ArrayList<Integer>();
	
	public MOFNinjaSoundShuriken (final Context context, final Hand dominantHand, final MotionDetectorCallback callback) {
		super(callback, dominantHand);
        mContext = context;
        // Each asset is opened through the AssetManager as a file descriptor and queued with
        // priority 1; load returns an id at once while decoding continues in the background.
        for ( String sound : SOUNDS ) {
            try {
                final int soundId = mSoundPool.load(mContext.getAssets().openFd(sound), 1);
                mSoundIdList.add(soundId);
            }
            catch (IOException e) {}
        }
	}

	@Override
	public void destroy() {
        mSoundPool.release();
	}

	@Override
	public void onValuesChanged (MoffDevice moffDevice) {}

	@Override
	public void onQuaternionChanged (MoffDevice moffDevice, Quaternion quaternion){}

	@Override
	public void onUserAccelQuaternionChanged (MoffDevice moffDevice, Vector3 userAccel, Quaternion quaternion){}

	@Override
	public void onDetectVerticalMotion (MoffDevice moffDevice, int unixTime, float magnitude, VerticalMotionEvent event){}

	@Override
	public void onDetectArmAttitudeChanged (MoffDevice moffDevice, int unixTime, float magnitude, ArmVerticalAttitude before,ArmVerticalAttitude after){}

	@Override
	public void onDetectHorizontalArmAttitudeChanged (MoffDevice moffDevice, int unixTime, float magnitude, ArmHorizontalAttitude before, ArmHorizontalAttitude after){}

    @Override
    public void onHandDirectionChanged(final MoffDevice moffDevice, final int unixTime, final float magnitude, final HandDirection before, final HandDirection after) {
        // Only the new direction is checked, so any change into GroundTip or GroundWrist plays the
        // run sound, whatever the previous direction was.
        if (after == HandDirection.GroundTip || after == HandDirection.GroundWrist) {
            mSoundPool.play(mSoundIdList.get(INDEX_RUN_SOUND), 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

	@Override
	public void onDetectMagnitude (	MoffDevice moffDevice, int unixTime, float magnitude,
									Euler euler, ArmVerticalAttitude verticalAttitude, ArmHorizontalAttitude horizontalArmAttitude, HandDirection handDirection){
        // pick one of the three shuriken sounds at random
        final int value = mRandom.nextInt(3);
        // nextInt(3) yields 0, 1 or 2, so index 3, the run sound, is never chosen here.
        final int soundId = mSoundIdList.get(value);
        // Full left and right volume, priority 0, loop 0 (play once), rate 1.0 (normal speed).
        mSoundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

    @Override
    public void onSensorUpdate (	MoffDevice moffDevice, int unixTime, Vector3 userAccel, Quaternion quaternion,
    ArmVerticalAttitude verticalAttitude, ArmHorizontalAttitude horizontalArmAttitude, HandDirection handDirection) {}
}
