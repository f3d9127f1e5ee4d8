/*
 * Band drum kit that maps seven of the eight positions to samples under builtin/Band/. ClushLeft
 * and ClushRight share the crash file, and HTom falls to default, so it has no sound and only logs
 * when hit.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;

import mobi.garleto.moff.android.app.MotionDetectorCallback;

public class MOFBandSoundDrum extends AbsBuiltinPercussion {
    private final static String TAG = MOFBandSoundDrum.class.getSimpleName();

    public MOFBandSoundDrum ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
        super(context, dominantHand, callback);        
    }

    @Override
    protected String getSoundDirectory () {
        // Ends with a slash because AbsBuiltinPercussion joins it directly with the file name.
        return "builtin/Band/";
    }

    @Override
    protected String getSoundFileName (final Position position) {
        switch(position) {
        case Tom:
            return "Drum-MTom.mp3";
        case SnareDrum:
            return "Drum-SD.mp3";
        case FloorTom:
            return "Drum-FTom.mp3";
        case ClushLeft:
            return "Drum-CCym.mp3";
        case ClushRight:
            // Same file as ClushLeft; AbsBuiltinPercussion calls load once per position, so the
            // sample is loaded under two separate ids.
            return "Drum-CCym.mp3";
        case Hiat:
            return "Drum-HH.mp3";
        case Ride:
            return "Drum-Ride.mp3";
        // Null tells AbsBuiltinPercussion to skip this position, so a hit on it plays nothing.
        default:
            return null;
        }
    }
}
