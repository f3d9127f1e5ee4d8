/*
 * Plays drum samples chosen by a sub-app's configuration whenever the inherited posture detection
 * reports a hit at a drum position. The constructor loads every sound of the sub-app into a
 * SoundPool and maps each sound id to its pool sample id. onDrumEvent turns the position into a
 * tone string, finds the content whose Tone condition names that tone, and plays that content's
 * sound. destroy releases the pool.
 */
package mobi.garleto.moff.android.app.percussion.drum;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.app.percussion.DrumPostureDetector;

public class MOFBasicDrumPlayer extends DrumPostureDetector
{
	private static final String TAG = MOFBasicDrumPlayer.class.getSimpleName();

	private final SoundPool mSoundPool;
	private final HashMap<String, Integer> mSoundMap;
	private final MoffApp.SubApp mSubApp;

	public MOFBasicDrumPlayer(Context context, PostureDetector.Hand dominantHand, MotionDetectorCallback callback, MoffApp.SubApp subApp)
	{
		super(context, dominantHand, callback);
		// Up to 8 samples can sound at once, on the music stream.
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		mSoundMap = new HashMap<>();
		mSubApp = subApp;
		for (MoffApp.SubApp.Sound sound : mSubApp.getSoundList()) {
			// SoundPool loads asynchronously, so a hit that arrives before this sample has
			// finished loading may play nothing.
			int sid = mSoundPool.load(sound.getFilePath(), 0);
			// If two sounds share an id, the later one's sample replaces the earlier one in the
			// map.
			mSoundMap.put(sound.id, sid);
		}
	}

	@Override
	protected String getSoundDirectory()
	{
		return null;
	}

	@Override
	protected String getSoundFileName(Position position)
	{
		return null;
	}

	/**
	 * Returns the sound of the first content, in list order, that has any Tone condition equal to
	 * the tone, or null when none matches.
	 */
	private static String getSoundId(String tone, List<MoffApp.SubApp.Content> contentList)
	{
		for (MoffApp.SubApp.Content content : contentList) {
			for (List<MoffApp.SubApp.Content.Condition> conditionList : content.conditionList) {
				for (MoffApp.SubApp.Content.Condition condition : conditionList) {
					if (condition.type == MoffApp.SubApp.Content.Condition.Type.Tone && tone.equals(condition.value)) {
						return content.sound;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onDrumEvent(Position position)
	{
		String tone = convertPositionToTone(position);
		String soundId = getSoundId(tone, mSubApp.contentList);
		// A null or unknown sound id fails this check and only logs.
		if (mSoundMap.containsKey(soundId)) {
			mSoundPool.play(mSoundMap.get(soundId), 1.0f, 1.0f, 0, 0, 1.0f);
		}
		else {
			Log.d(TAG, "sound not found.");
		}
	}

	private String convertPositionToTone(Position position)
	{
		// Positions without a case below map to "0".
		String tone = "0";
		switch(position) {
			case Tom:
				tone = "1";
				break;
			case SnareDrum:
				tone = "2";
				break;
			case FloorTom:
				tone = "3";
				break;
			case ClushLeft:
				tone = "4";
				break;
			case ClushRight:
				tone = "5";
				break;
			case Hiat:
				tone = "6";
				break;
			case Ride:
				tone = "7";
				break;
			case HTom:
				tone = "8";
				break;
		}
		return tone;
	}

	@Override
	public void destroy()
	{
		mSoundPool.release();
	}
}
