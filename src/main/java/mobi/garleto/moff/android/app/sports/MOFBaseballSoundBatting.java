/*
 * Plays a batting sound for each swing reported through onValuesChanged, using the vertical arm
 * attitude and magnitude read from the inherited detector. A swing counts only while the attitude
 * is BaseDown, Base or BaseUp. Its magnitude then picks LONG_HIT, HIT or BUNT, and anything else
 * is a silent MISTAKE. The chosen type's ordinal indexes the list of sample ids loaded from assets
 * in the constructor, so SOUNDS and SwingType must stay in the same order. The remaining callbacks
 * are empty, and destroy releases the pool.
 */
package mobi.garleto.moff.android.app.sports;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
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

public class MOFBaseballSoundBatting extends PostureDetector implements MotionDetectorCallback
{
	public enum SwingType
	{
		LONG_HIT, HIT, BUNT, MISTAKE
	}

	/**
	 * Order matters: index 0 plays for LONG_HIT, 1 for HIT and 2 for BUNT, because onValuesChanged
	 * indexes the id list by SwingType ordinal.
	 */
	private static final String[] SOUNDS = new String[]{
			"builtin/Baseball/kakiiin_1.mp3",
			"builtin/Baseball/kakiiin_2.mp3",
			"builtin/Baseball/kakiiin_3.mp3"
	};
	private static final String TAG = MOFBaseballSoundBatting.class.getSimpleName();
	private final SoundPool mSoundPool;
	private final List<Integer> mSoundIdList;
	private final Context mContext;

	@SuppressWarnings("deprecation")
	public MOFBaseballSoundBatting(Context context, Hand dominantHand, MotionDetectorCallback callback)
	{
		super(callback, dominantHand);
		mContext = context;
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		mSoundIdList = new ArrayList<>();
		for (String s : SOUNDS) {
			try {
				// An asset that fails to open is logged and skipped. The id list then holds fewer
				// entries, and later sounds move to lower indexes.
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
		mSoundPool.release();
	}

	@Override
	public void onValuesChanged(MoffDevice moffDevice)
	{
		PostureUtil.ArmVerticalAttitude v = getVerticalArmVerticalAttitude();
		boolean validAttitude = false;
		// Any other vertical attitude makes the swing a MISTAKE, whatever its magnitude.
		if (v == PostureUtil.ArmVerticalAttitude.BaseDown || v == PostureUtil.ArmVerticalAttitude.Base || v == PostureUtil.ArmVerticalAttitude.BaseUp) {
			validAttitude = true;
		}
		SwingType swingType = SwingType.MISTAKE;
		float magnitude = getMagnitude();
		if (validAttitude) {
			// The thresholds are strict: magnitude 2.3 is LONG_HIT, 1.8 is HIT, exactly 1.5 is
			// BUNT, and 1.2 or less stays MISTAKE.
			if (magnitude > 2.0) {
				swingType = SwingType.LONG_HIT;
			}
			else if (magnitude > 1.5) {
				swingType = SwingType.HIT;
			}
			else if (magnitude > 1.2) {
				swingType = SwingType.BUNT;
			}
		}
		// A MISTAKE plays nothing; it has no entry in SOUNDS.
		if (swingType != SwingType.MISTAKE) {
			mSoundPool.play(mSoundIdList.get(swingType.ordinal()), 1.0f, 1.0f, 0, 0, 1.0f);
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
