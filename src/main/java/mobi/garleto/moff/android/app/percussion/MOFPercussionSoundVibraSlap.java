/*
 * Vibraslap instrument with a single sample in builtin/Percussion/vibraslap/, bound to the Tom
 * position. Every other position returns null, so only orientations matching Tom make a sound.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;

import mobi.garleto.moff.android.app.MotionDetectorCallback;

public class MOFPercussionSoundVibraSlap extends AbsBuiltinPercussion {
    private final static String TAG = MOFPercussionSoundVibraSlap.class.getSimpleName();

    public MOFPercussionSoundVibraSlap ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
        super(context, dominantHand, callback);        
    }

    @Override
    protected String getSoundDirectory () {
        // Trailing slash is needed because the base class concatenates it with the file name.
        return "builtin/Percussion/vibraslap/";
    }

    @Override
    protected String getSoundFileName (final Position position) {
        switch(position) {
        case Tom:
            return "vibra_slap.mp3";
        // All seven remaining positions land here, and their hits are only logged.
        default:
            return null;
        }
    }
}
