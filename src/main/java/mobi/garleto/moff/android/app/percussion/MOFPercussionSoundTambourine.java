/*
 * Tambourine set that gives the first four positions samples in builtin/Percussion/tambourine/.
 * ClushRight, Hiat, Ride and HTom fall to default and return null, so hits there play nothing and
 * only log.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;

import mobi.garleto.moff.android.app.MotionDetectorCallback;

public class MOFPercussionSoundTambourine extends AbsBuiltinPercussion {
    private final static String TAG = MOFPercussionSoundTambourine.class.getSimpleName();

    public MOFPercussionSoundTambourine ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
        super(context, dominantHand, callback);        
    }

    @Override
    protected String getSoundDirectory () {
        // Trailing slash is needed because the base class concatenates it with each file name.
        return "builtin/Percussion/tambourine/";
    }

    @Override
    protected String getSoundFileName (final Position position) {
        switch(position) {
        case Tom:
            return "tambourine_1.mp3";
        case SnareDrum:
            return "tambourine_2.mp3";
        case FloorTom:
            return "tambourine_3.mp3";
        case ClushLeft:
            return "tambourine_4.mp3";
        // Positions returning null are never loaded, so their hits only produce a log line.
        default:
            return null;
        }
    }
}
