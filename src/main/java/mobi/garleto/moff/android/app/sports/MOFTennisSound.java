/*
 * Turns magnitude events into tennis sounds: a serve clip through a MediaPlayer, then hit, bound,
 * mistake and cheer samples from a SoundPool. The state starts at Ready, a stroke above 1.5 starts
 * the serve, and onCompletion moves the state to Started. Each stroke of at least 1.6 plays a
 * sample chosen by vertical arm attitude and posts the bound sound on mHandler 2000 ms later. Two
 * combo counters decide when a cheer follows. Only onDetectMagnitude reacts; the other callbacks
 * are empty, and destroy releases both players and drops pending bound sounds.
 */
package mobi.garleto.moff.android.app.sports;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class MOFTennisSound extends PostureDetector implements MotionDetectorCallback, MediaPlayer.OnCompletionListener
{
	public enum State
	{
		Ready, Started
	}

	public enum SoundType
	{
		Main("Boy-Tennis-Hit1.mp3"),
		Serve("Boy-Tennis-Serve1.mp3"),
		Hit2("Boy-Tennis-Hit2.mp3"),
		HitLite("Boy-Tennis-Hit-Lite1.mp3"),
		Smash("smash.mp3"),
		Bound("Boy-Tennis-Bound1.mp3"),
		Cheer("Boy-Tennis-Cheer1.mp3"),
		Mistake("Scene2-Gesture1.mp3");

		public final String fileName;

		SoundType(String fileName)
		{
			this.fileName = fileName;
		}
	}

	private static final String TAG = MOFTennisSound.class.getSimpleName();
	private static final long DELAY_IN_MSEC = 2000;
	/**
	 * Folder name passed to getDir, which resolves it inside the app's private storage.
	 */
	private static final String DIR_NAME_APP = "moffapps";

	private final SoundPool mSoundPool;
	private final Map<SoundType, Integer> mSoundMap;
	private final Context mContext;
	private final Handler mHandler;
	private final MediaPlayer mServePlayer;
	/**
	 * The serve sound is read from this directory on disk, while every pool sample comes from the
	 * app's assets under the same relative path.
	 */
	private final File mBaseDir;
	/**
	 * Stays Ready until the serve has finished playing once. It is written by onCompletion and
	 * read by onDetectMagnitude.
	 */
	private volatile State mState;
	/**
	 * Counts consecutive hits of at least 2.5; any weaker stroke resets it.
	 */
	private int comboCount1;
	/**
	 * Counts hits from 1.6 up to 2.5. Strong hits leave it alone, and strokes below 1.6 reset it.
	 */
	private int comboCount2;

	private final Runnable mPlayBoundSound = new Runnable()
	{
		@Override
		public void run()
		{
			mSoundPool.play(mSoundMap.get(SoundType.Bound), 1.0f, 1.0f, 0, 0, 1.0f);
		}
	};

	public MOFTennisSound(Context context, Hand dominantHand, MotionDetectorCallback callback)
	{
		super(callback, dominantHand);
		mState = State.Ready;
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		mSoundMap = new HashMap<>();
		mHandler = new Handler();
		mContext = context;
		File appDir = mContext.getDir(DIR_NAME_APP, Context.MODE_PRIVATE);
		mBaseDir = new File(appDir, "builtin/Tennis/");

		mServePlayer = new MediaPlayer();
		mServePlayer.setOnCompletionListener(this);
		try {
			mServePlayer.setDataSource(new File(mBaseDir, SoundType.Serve.fileName).getAbsolutePath());
			// prepare is synchronous, so the serve is ready to start once the constructor returns;
			// a failure is only logged.
			mServePlayer.prepare();

		}
		catch (IOException e) {
			Log.e(TAG, "IOException", e);
		}

		for (SoundType type : SoundType.values()) {
			if (type.fileName == null) {
				continue;
			}
			try {
				@SuppressWarnings("deprecation")
				int sid = mSoundPool.load(mContext.getAssets().openFd("builtin/Tennis/" + type.fileName), 1);
				mSoundMap.put(type, sid);
			}
			catch (IOException e) {
				Log.e(TAG, "IOException", e);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// No method here sets the state back to Ready, so after the first full play the serve is
		// not started again.
		mState = State.Started;
	}

	@Override
	public void destroy()
	{
		mSoundPool.release();
		mServePlayer.release();
		mHandler.removeCallbacks(mPlayBoundSound);
	}

	@Override
	public void onValuesChanged(MoffDevice moffDevice)
	{

	}

	@Override
	public void onQuaternionChanged(MoffDevice moffDevice, Quaternion quaternion)
	{

	}

	@Override
	public void onUserAccelQuaternionChanged(MoffDevice moffDevice, Vector3 userAccel, Quaternion quaternion)
	{

	}

	@Override
	public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler euler, PostureUtil.ArmVerticalAttitude armVerticalAttitude, PostureUtil.ArmHorizontalAttitude armHorizontalAttitude, PostureUtil.HandDirection handDirection)
	{
		if (magnitude > 1.5f && mState == State.Ready) {
			// play the serve sound
			mServePlayer.start();
		}

		// While the serve plays, every stroke is ignored, including the one that just started it.
		if (mServePlayer.isPlaying()) {
			return;
		}

		// A strong stroke in any other attitude plays no hit sound, but it still counts toward a
		// combo and schedules the bound sound.
		if (magnitude >= 1.6) {
			if (armVerticalAttitude == PostureUtil.ArmVerticalAttitude.Base) {
				mSoundPool.play(mSoundMap.get(SoundType.Main), 1.0f, 1.0f, 0, 0, 1.0f);
			}
			else if (armVerticalAttitude == PostureUtil.ArmVerticalAttitude.BaseUp) {
				mSoundPool.play(mSoundMap.get(SoundType.Smash), 1.0f, 1.0f, 0, 0, 1.0f);
			}
			else if (armVerticalAttitude == PostureUtil.ArmVerticalAttitude.Up) {
				mSoundPool.play(mSoundMap.get(SoundType.Hit2), 1.0f, 1.0f, 0, 0, 1.0f);
			}
			else if (armVerticalAttitude == PostureUtil.ArmVerticalAttitude.BaseDown || armVerticalAttitude == PostureUtil.ArmVerticalAttitude.Down) {
				mSoundPool.play(mSoundMap.get(SoundType.HitLite), 1.0f, 1.0f, 0, 0, 1.0f);
			}

			// Combo
			if (magnitude >= 2.5) {
				// For example, strokes of 2.7 then 2.8 bring this to 2 and trigger a cheer; a 2.0
				// stroke in between would reset it.
				comboCount1++;
			}
			else {
				comboCount1 = 0;
				comboCount2++;
			}

			// play the bound sound after a delay
			mHandler.postDelayed(mPlayBoundSound, DELAY_IN_MSEC);
		}
		else if (magnitude >= 1.3) {
			// A light hit plays HitLite and breaks both combos; no bound sound is scheduled.
			mSoundPool.play(mSoundMap.get(SoundType.HitLite), 1.0f, 1.0f, 0, 0, 1.0f);
			comboCount1 = 0;
			comboCount2 = 0;
		}
		else {
			mSoundPool.play(mSoundMap.get(SoundType.Mistake), 1.0f, 1.0f, 0, 0, 1.0f);
			comboCount1 = 0;
			comboCount2 = 0;
		}

		// check combo
		if (comboCount1 >= 2) {
			// Only one counter can grow per event, so at most one cheer plays per stroke; each
			// counter resets after its cheer.
			mSoundPool.play(mSoundMap.get(SoundType.Cheer), 1.0f, 1.0f, 0, 0, 1.0f);
			comboCount1 = 0;
		}
		if (comboCount2 >= 3) {
			mSoundPool.play(mSoundMap.get(SoundType.Cheer), 1.0f, 1.0f, 0, 0, 1.0f);
			comboCount2 = 0;
		}
	}

	@Override
	public void onDetectVerticalMotion(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.VerticalMotionEvent event)
	{

	}

	@Override
	public void onDetectArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.ArmVerticalAttitude beforeAttitude, PostureUtil.ArmVerticalAttitude nextAttitude)
	{

	}

	@Override
	public void onDetectHorizontalArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.ArmHorizontalAttitude before, PostureUtil.ArmHorizontalAttitude next)
	{

	}

	@Override
	public void onHandDirectionChanged(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.HandDirection before, PostureUtil.HandDirection next)
	{

	}

	@Override
	public void onSensorUpdate(MoffDevice moffDevice, int unixTime, Vector3 userAccel, Quaternion quaternion, PostureUtil.ArmVerticalAttitude v, PostureUtil.ArmHorizontalAttitude h, PostureUtil.HandDirection d)
	{

	}

}
