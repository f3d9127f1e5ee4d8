/*
 * Supplies the "america.mp3" file from the builtin/Guitar folder of the app-private moffapps
 * directory to MOFGuitarSound, whose init then loads and prepares it.
 */
package mobi.garleto.moff.android.app.guitar;

import android.content.Context;

import java.io.File;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;

public class MOFGuitarSoundStarsNStripes extends MOFGuitarSound {
    private static final String DIR_NAME_APP = "moffapps";
    private final File mBaseDir;

    public MOFGuitarSoundStarsNStripes(Context context,
                                       PostureDetector.Hand dominantHand,
                                       MotionDetectorCallback callback,
                                       MoffApp.SubApp moffSubApp) {
        super(context, dominantHand, callback, moffSubApp);
        // Context.getDir creates this directory if it does not exist yet.
        File appDir = context.getDir(DIR_NAME_APP, Context.MODE_PRIVATE);
        mBaseDir = new File(appDir, "builtin/Guitar/");
        // Called last because getSoundPath needs mBaseDir, which the superclass constructor cannot
        // see set.
        init();
    }

    @Override
    String getSoundPath() {
        return new File(mBaseDir,"america.mp3").getAbsolutePath();
    }
}
