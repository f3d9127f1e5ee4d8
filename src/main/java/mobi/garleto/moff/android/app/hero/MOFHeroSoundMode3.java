/*
 * Gives the base sound cycle the third set of transformation clips, one file per step ONE, TWO and
 * THREE, found under the app-private directory. No sound is mapped for RESET.
 */
package mobi.garleto.moff.android.app.hero;

import android.content.Context;

import java.io.File;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;

public class MOFHeroSoundMode3 extends MOFHeroBeseSound {

    private static final String TAG = MOFHeroSoundMode3.class.getSimpleName();
    /**
     * getDir turns this name into the app's private directory and creates the directory when
     * needed.
     */
    private static final String DIR_NAME_APP = "moffapps";

    private final File mBaseDir;

    public MOFHeroSoundMode3(Context context, PostureDetector.Hand dominantHand, MotionDetectorCallback motionDetectorCallback) {
        super(context, dominantHand, motionDetectorCallback);

        File root = context.getDir(DIR_NAME_APP, Context.MODE_PRIVATE);
        mBaseDir = new File(root, "builtin/Hero/");

        // mBaseDir has to be set before this call, since init fills the sound map by calling
        // getSoundPath, which reads mBaseDir.
        init();
    }

    @Override
    String getSoundPath(State state) {
        // RESET falls to the default branch and keeps null, so it has no entry in the base class's
        // map.
        String data = null;
        switch (state) {
            case ONE:
                data = new File(mBaseDir, "transformation03_1.mp3").getAbsolutePath();
                break;
                case TWO:
                    data = new File(mBaseDir, "transformation03_2.mp3").getAbsolutePath();
                    break;
                    case THREE:
                        data = new File(mBaseDir, "transformation03_3.mp3").getAbsolutePath();
                        break;
            default:
                break;
        }
        return data;
    }
}
