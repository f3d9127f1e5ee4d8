/*
 * Conga set that gives the first four positions samples in builtin/Percussion/conga/. ClushRight,
 * Hiat, Ride and HTom fall to default and return null, so hits there play nothing and only log.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;

import mobi.garleto.moff.android.app.MotionDetectorCallback;

public class MOFPercussionSoundConga extends AbsBuiltinPercussion {
    private final static String TAG = MOFPercussionSoundConga.class.getSimpleName();

    public MOFPercussionSoundConga ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
        super(context, dominantHand, callback);        
    }

    @Override
    protected String getSoundDirectory () {
        // Trailing slash is needed because the base class concatenates it with each file name.
        return "builtin/Percussion/conga/";
    }

    @Override
    protected String getSoundFileName (final Position position) {
        switch(position) {
        case Tom:
            return "congas_1.mp3";
        case SnareDrum:
            return "congas_2.mp3";
        case FloorTom:
            return "congas_3.mp3";
        case ClushLeft:
            return "congas_4.mp3";
        // Positions returning null are never loaded, so their hits only produce a log line.
        default:
            return null;
        }
    }
}
