/*
 * Shaker set with only two samples in builtin/Percussion/shacker/, one for Tom and one for
 * SnareDrum. The other six positions fall to default and return null, so hits there play nothing.
 */
package mobi.garleto.moff.android.app.percussion;

import android.content.Context;

import mobi.garleto.moff.android.app.MotionDetectorCallback;

public class MOFPercussionSoundShaker extends AbsBuiltinPercussion {
    private final static String TAG = MOFPercussionSoundShaker.class.getSimpleName();

    public MOFPercussionSoundShaker ( final Context context, final Hand dominantHand, final MotionDetectorCallback callback ) {
        super(context, dominantHand, callback);        
    }

    @Override
    protected String getSoundDirectory () {
        // The directory name is used exactly as written and joined with each file name, so it must
        // match the asset folder.
        return "builtin/Percussion/shacker/";
    }

    @Override
    protected String getSoundFileName (final Position position) {
        switch(position){
        case Tom:
            return "shacker_1.mp3";
        case SnareDrum:
            return "shacker_2.mp3";
        // Every position other than Tom and SnareDrum is left unloaded and only logs when hit.
        default:
            return null;
        }
    }
}
