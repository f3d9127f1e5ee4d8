/*
 * Plays a sub app's sound effects in answer to motion events. For each event it walks the contents
 * in list order, and the first content with a fully matching condition group names the sound to
 * play. Sounds are loaded into a SoundPool by id when the sub app is set. Each successful play
 * also asks the parent class to start the background music. There are two match routines:
 * vertical-motion events test the event value, while magnitude events test the detector's current
 * posture.
 */
package mobi.garleto.moff.android.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.garleto.moff.android.app.MoffApp.SubApp.Content;
import mobi.garleto.moff.android.app.MoffApp.SubApp.Content.Condition;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

public class MoffAppPlayer extends MoffAppWithBgm {

	/** ログ用 */
	private final static String TAG = MoffAppPlayer.class.getSimpleName();

	/** コンテキスト */
	private final Context mContext;

	/**
	 * Maps a sound id from the plist to the id that SoundPool returned for it; playSound only
	 * plays ids present here.
	 */
	private final Map<String, Integer> mSoundMap = new HashMap<String, Integer>();

	/**
	 * Up to 8 streams play at once on the music stream; the last argument is the sample-rate
	 * quality.
	 */
	private final SoundPool mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

	private MoffApp.SubApp mSubApp;

	public MoffAppPlayer(Context context, MoffApp.SubApp subApp,
			PostureDetector.Hand dominantHand, MotionDetectorCallback callback) {
		super(callback, dominantHand, subApp);

		mContext = context;
		mSubApp = subApp;

		// Sound paths must already be set by SubApp.validate, since setSubApp loads each one by
		// path.
		setSubApp(mSubApp);
	}

	@Override
	public void destroy() {
		super.destroy();
		// The pool is released after the parent's cleanup; after that it cannot load or play.
		mSoundPool.release();
	}

	/**
	 * Compares the condition's integer value with the ordinal of the detector's current hand
	 * direction or arm attitude. For Magnitude it tests detector magnitude >= value, so value
	 * "1.5" matches 2.0 but not 1.2. VerticalMotion, Tone and Other never match here.
	 */
	private boolean isMatch(Condition condition,
			PostureDetector detector) {
		boolean result = false;
		switch (condition.type) {
		case Hand: {
			final int ordinal = detector.getHandDirection().ordinal();
			final int value = Integer.parseInt(condition.value);
			result = (ordinal == value);
		}
			break;

		case Vertical: {
			PostureUtil.ArmVerticalAttitude verticalAttitude = detector.getVerticalArmVerticalAttitude();
			final int ordinal = verticalAttitude.ordinal();
			final int value = Integer.parseInt(condition.value);
			result = (ordinal == value);
		}
			break;

		case Horizontal:
	    	final int ordinal = detector.getHorizontalArmAttitude().ordinal();
	    	final int value = Integer.parseInt(condition.value);
	    	result = (ordinal == value);
	        break;
		case Magnitude: {
	        float magnitude = detector.getMagnitude();
	        result = (magnitude >= Float.parseFloat(condition.value));
		}
	        break;

	    default:
			break;
	    }

		return result;
	}

	/**
	 * Used for vertical-motion events. Only Magnitude and VerticalMotion conditions can match, so
	 * a group that holds a posture condition never fires here. VerticalMotion compares the event's
	 * value with the parsed int.
	 */
	private boolean isMatch(Condition condition, PostureUtil.VerticalMotionEvent event,
			PostureDetector detector) {
		boolean result = false;
		switch (condition.type) {
		case Magnitude: {
	        float magnitude = detector.getMagnitude();
	        result = (magnitude >= Float.parseFloat(condition.value));
		}
			break;

		case VerticalMotion: {
			result = (event.value == Integer.parseInt(condition.value));
		}
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Loads every sound into the same pool. Calling this again adds more samples and replaces map
	 * entries that share an id. SoundPool loads asynchronously, so a play right after this may
	 * find a sample not yet ready.
	 */
	public void setSubApp(MoffApp.SubApp subApp) {
		mSubApp = subApp;

		{
			for (MoffApp.SubApp.Sound sound: mSubApp.getSoundList()) {
				final int soundId = mSoundPool.load(sound.getFilePath(), 0);
				mSoundMap.put(sound.id, soundId);
			}
		}
	}

	private void showLogContents() {
	}

	@Override
	public void onDetectVerticalMotion(MoffDevice device, int time,
			float magnitude, PostureUtil.VerticalMotionEvent event) {
		Log.d(TAG, "onDetectVerticalMotion");
	    String sound = null;
		// This check stops the walk after the first matching content, so earlier contents win over
		// later ones.
		for (Content content : mSubApp.getContentList()) {
		    if (sound != null) {
		        break;
		    }
			for (List<Condition> conditionList : content.conditionList) {
				boolean isMatch = true;
				for (Condition condition : conditionList) {
					if (!isMatch(condition, event, this)) {
						isMatch = false;
						break;
					}
				}
				if (isMatch) {
			        sound = content.sound;
			        break;
				}
			}
		}
		playSound(sound);
		
	}

	/**
	 * The posture arguments are not used; the conditions read the same values through this
	 * detector's getters.
	 */
	@Override
	public void onDetectMagnitude(MoffDevice device, int time,
			float magnitude, Euler euler,
			PostureUtil.ArmVerticalAttitude verticalAttitude,
			PostureUtil.ArmHorizontalAttitude horizontalArmAttitude,
			PostureUtil.HandDirection handDirection) {
	    String sound = null;
		for (Content content : mSubApp.getContentList()) {
		    if (sound != null) {
		        break;
		    }
			for (List<Condition> conditionList : content.conditionList) {
				boolean isMatch = true;
				for (Condition condition : conditionList) {
					if (!isMatch(condition, this)) {
						isMatch = false;
						break;
					}
				}
				if (isMatch) {
				    sound = content.sound;
		            break;
				}
			}
		}
		playSound(sound);
	}
	
	
	
	/**
	 * A null or unknown sound id does nothing, so the BGM only starts on a gesture that has a
	 * sound. Play uses full volume on both sides, priority 0, no loop and normal rate.
	 */
	private void playSound(String sound) {
        if(sound != null && mSoundMap.containsKey(sound)) {
            onGestureDetected();
            mSoundPool.play(mSoundMap.get(sound), 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }
}
