/*
 * Turns drum positions detected by DrumPostureDetector into sample playback. At construction, each
 * Position for which the subclass gives a file name is loaded from assets into a shared SoundPool,
 * and its id is stored in mSoundMap. onDrumEvent looks the position up and plays it, or logs when
 * nothing was loaded for it. Subclasses only supply the directory and the file names.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.garleto.moff.android.app.MotionDetectorCallback;

public abstract class AbsBuiltinPercussion extends DrumPostureDetector {
    private final static String TAG = AbsBuiltinPercussion.class.getSimpleName();
        
    private final SoundPool mSoundPool;
    /**
     * Holds only the positions whose sample was found and queued, so absent keys mean silence.
     */
    private final Map<Position, Integer> mSoundMap;

    public AbsBuiltinPercussion ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
        super(context, dominantHand, callback);

        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        mSoundMap = new HashMap<Position, Integer>();

        for( final Position pos : Position.values() ) {
            final String fileName = getSoundFileName(pos);
            // A null file name leaves the position out of the map, so later hits on it only log.
            if ( fileName == null ) continue;
            try {
                final String filePath;
                // A null directory makes the file name the full asset path; otherwise the two are
                // joined directly, e.g. "builtin/Band/" + "Drum-SD.mp3", so directories end with a
                // slash.
                if ( getSoundDirectory() == null ) filePath = fileName;
                else filePath = getSoundDirectory() + fileName;
                final AssetFileDescriptor afd = context.getAssets().openFd(filePath);
                final int soundId = mSoundPool.load(afd, 0);
                mSoundMap.put(pos, soundId);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }            
    }
    @Override
    public void onDrumEvent ( final Position position ) {
        if ( mSoundMap.containsKey(position) ) {
            // Plays once at full volume and normal rate, with priority 0 and no loop.
            mSoundPool.play(mSoundMap.get(position), 1.0f, 1.0f, 0, 0, 1.0f);
        }
        else {
            Log.d(TAG, "sound not found.");
        }
    }
    @Override
    public void destroy () {
        mSoundPool.release();
    }
}
