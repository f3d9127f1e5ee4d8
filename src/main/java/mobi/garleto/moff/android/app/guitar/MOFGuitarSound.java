/*
 * Base class for apps that play one guitar file per motion. The subclass supplies the file through
 * getSoundPath and must call init once its own fields are set. Each motion event starts the sound
 * if it is prepared and not already playing, then posts a stop for one second later. That stop
 * prepares the player again, and isSoundPrepared gates playback until preparation finishes.
 */
package mobi.garleto.moff.android.app.guitar;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MoffAppWithBgm;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

public abstract class MOFGuitarSound extends MoffAppWithBgm implements MotionDetectorCallback {
    private static final String TAG = MOFGuitarSound.class.getSimpleName();

    private final MediaPlayer mMediaPlayer;
    private final Handler mHandler;

    private final MediaPlayer.OnPreparedListener mSoundPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            isSoundPrepared = true;
        }
    };
    /**
     * Set by the prepared listener and cleared by the stop runnable; motions are ignored while it
     * is false.
     */
    private volatile boolean isSoundPrepared;

    public MOFGuitarSound(Context context,
                          PostureDetector.Hand dominantHand,
                          MotionDetectorCallback callback,
                          MoffApp.SubApp moffSubApp) {
        super(callback, dominantHand, moffSubApp);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mSoundPreparedListener);
        mHandler = new Handler();
    }

    /**
     * Cannot run in this constructor, because getSoundPath reads subclass fields that are still
     * unset while the superclass constructor runs.
     */
    void init() {
        try {
            mMediaPlayer.setDataSource(getSoundPath());
            mMediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "IOException " + getSoundPath(), e);
        }
    }

    @Override
    protected boolean isBgmLooping() {
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        mHandler.removeCallbacks(mStopGuitarSound);
        mMediaPlayer.release();
    }

    abstract String getSoundPath();

    @Override
    public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler euler, PostureUtil.ArmVerticalAttitude verticalAttitude, PostureUtil.ArmHorizontalAttitude horizontalArmAttitude, PostureUtil.HandDirection handDirection) {
        if (isSoundPrepared && !onGestureDetected()) {
            // Cancelling and re-posting makes playback last until one second after the latest
            // motion event.
            mHandler.removeCallbacks(mStopGuitarSound);
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
            mHandler.postDelayed(mStopGuitarSound, 1000);
        }
    }

    // Stops the sound and prepares it again for the next motion
    private final Runnable mStopGuitarSound = new Runnable() {
        @Override
        public void run() {
            mMediaPlayer.stop();
            // Cleared before preparing so it turns true again only when the prepared listener
            // fires.
            isSoundPrepared = false;
            try {
                mMediaPlayer.prepare();
            } catch (IOException ignored) {

            }
        }
    };
}
