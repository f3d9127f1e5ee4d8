/*
 * Plays golf swing sounds from asset samples and follows a putt with a delayed cup sound.
 * onValuesChanged accepts a swing only while the inherited vertical arm attitude is BaseDown or
 * Down. It sorts the swing by magnitude into Driver, Iron or Patter, stores the time, and plays
 * the sample at that type's ordinal. A Patter posts mPlayCupSound on mHandler 2000 ms later, any
 * other accepted swing cancels pending cup sounds, and a Mistake changes nothing. The remaining
 * callbacks are empty.
 */
package mobi.garleto.moff.android.app.sports;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class MOFSportsSoundGolf extends PostureDetector implements MotionDetectorCallback
{
	/**
	 * The order must match the SwingType ordinals: Patter 0, Driver 1, Iron 2, Cup 3. Mistake has
	 * no sample.
	 */
	private static final String[] SOUNDS = new String[]{
			"builtin/Sports/sports_golf_pt01.mp3",
			"builtin/Sports/sports_golf_d01.mp3",
			"builtin/Sports/sports_golf_i01.mp3",
			"builtin/Sports/sports_golf_cup01.mp3"
	};
	private static final String TAG = MOFSportsSoundGolf.class.getSimpleName();
	/**
	 * Wait in milliseconds between a putt and its cup sound.
	 */
	private static final long DELAY_IN_MSEC = 2000;

	public enum SwingType
	{
		Patter, Driver, Iron, Cup, Mistake
	}

	private final SoundPool mSoundPool;
	/**
	 * Posted on mHandler, so it runs on that handler's thread. It plays the sample at the Cup
	 * ordinal, index 3.
	 */
	private final Runnable mPlayCupSound = new Runnable()
	{
		@Override
		public void run()
		{
			mSoundPool.play(mSoundIdList.get(SwingType.Cup.ordinal()), 1.0f, 1.0f, 0, 0, 1.0f);
		}
	};
	private final List<Integer> mSoundIdList;
	private final Context mContext;
	/**
	 * Holds -1 until the first accepted swing, then the wall-clock time in milliseconds of the
	 * latest one.
	 */
	private long mLastMotionDetectedTime = -1;
	private final Handler mHandler;

	@SuppressWarnings("deprecation")
	public MOFSportsSoundGolf(Context context, Hand dominantHand, MotionDetectorCallback callback)
	{
		super(callback, dominantHand);
		mContext = context;
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		mSoundIdList = new ArrayList<>();
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread that has one, such as the main thread.
		mHandler = new Handler();

		for (String s : SOUNDS) {
			try {
				int sid = mSoundPool.load(mContext.getAssets().openFd(s), 1);
				mSoundIdList.add(sid);
			}
			catch (IOException e) {
				Log.e(TAG, "IOException", e);
			}
		}
	}

	@Override
	public void destroy()
	{
		// Pending cup sounds are removed first, so none fires against a released pool.
		mHandler.removeCallbacks(mPlayCupSound);
		mSoundPool.release();
	}

	@Override
	public void onValuesChanged(MoffDevice moffDevice)
	{
		PostureUtil.ArmVerticalAttitude v = getVerticalArmVerticalAttitude();
		boolean validAttitude = false;
		if (v == PostureUtil.ArmVerticalAttitude.BaseDown || v == PostureUtil.ArmVerticalAttitude.Down) {
			validAttitude = true;
		}

		SwingType swingType = SwingType.Mistake;
		if (validAttitude) {
			float magnitude = getMagnitude();
			if (validAttitude) {
				// The thresholds are strict: 2.4 is Driver, 1.7 is Iron, 1.3 is Patter, and 1.2 or
				// less stays Mistake.
				if (magnitude > 2.0) {
					swingType = SwingType.Driver;
				}
				else if (magnitude > 1.5) {
					swingType = SwingType.Iron;
				}
				else if (magnitude > 1.2) {
					swingType = SwingType.Patter;
				}
				if (swingType != SwingType.Mistake) {
					mLastMotionDetectedTime = System.currentTimeMillis();
				}
			}
		}
		if (swingType != SwingType.Mistake) {
			mSoundPool.play(mSoundIdList.get(swingType.ordinal()), 1.0f, 1.0f, 0, 0, 1.0f);
		}

		// a putt is followed by the cup sound unless another swing comes first
		if (swingType == SwingType.Patter) {
			// postDelayed queues a new run each time, so two putts within 2000 ms give two cup
			// sounds. A later Driver or Iron removes all pending ones.
			mHandler.postDelayed(mPlayCupSound, DELAY_IN_MSEC);
		}
		else if (swingType != SwingType.Mistake) {
			mHandler.removeCallbacks(mPlayCupSound);
		}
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
