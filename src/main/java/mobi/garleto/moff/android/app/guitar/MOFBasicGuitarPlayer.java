/*
 * Plays guitar sounds driven by arm-posture events from a motion detector. The constructor wraps
 * one MediaPlayer per sound in the sub-app's list and stores it under the sound's id.
 * onDetectMagnitude then picks among ids "1" to "5". A raised arm stops the two rhythm sounds and
 * plays a solo chosen by horizontal position. An arm at base level plays one looping rhythm and
 * posts a pause for one second later on the shared Handler, and each new event cancels and
 * re-posts that pause. EasyMediaPlayer tracks each player's state, so its helpers ignore calls on
 * null or in the wrong state.
 */
package mobi.garleto.moff.android.app.guitar;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MoffAppWithBgm;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

public class MOFBasicGuitarPlayer extends MoffAppWithBgm {
    private final static String TAG = MOFBasicGuitarPlayer.class.getSimpleName();

    /**
     * Keyed by sound id; an id whose file failed to load has no entry, so get returns null, and
     * every EasyMediaPlayer helper accepts null.
     */
    private final HashMap<String, EasyMediaPlayer> mPlayerMap = new HashMap<>();

    /**
     * Null until the arm is first raised; isPlaying(null) is false, so rhythm sounds may play
     * before any solo.
     */
    private EasyMediaPlayer mMediaPlayerSolo;
    private EasyMediaPlayer mMediaPlayer1;
    private EasyMediaPlayer mMediaPlayer2;

    /**
     * Created on the constructing thread, so the delayed pause runnables run on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();

    private final MoffApp.SubApp mSubApp;

    public MOFBasicGuitarPlayer(Context context,
                              PostureDetector.Hand dominantHand,
                              MotionDetectorCallback callback,
                              MoffApp.SubApp subApp) {
        super(callback, dominantHand, subApp);
        mSubApp = subApp;

        // If setDataSource throws IOException, the MediaPlayer is released at once and its id is
        // left out of the map.
        for (MoffApp.SubApp.Sound sound : mSubApp.getSoundList()) {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(sound.getFilePath());
                mPlayerMap.put(sound.id, new EasyMediaPlayer(mp));
            } catch (IOException e) {
                Log.e(TAG, "IOException " + sound.getFilePath(), e);
                mp.release();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cancelling the queued pauses first means neither runnable is left on the Handler once
        // the players are released.
        mHandler.removeCallbacks(mPauseGuitarSound1);
        mHandler.removeCallbacks(mPauseGuitarSound2);
        for (EasyMediaPlayer mp : mPlayerMap.values()) {
            EasyMediaPlayer.release(mp);
        }
    }

    @Override
    public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler euler, PostureUtil.ArmVerticalAttitude verticalArmAttitude, PostureUtil.ArmHorizontalAttitude horizontalArmAttitude, PostureUtil.HandDirection handDirection) {
        // Nothing happens while onGestureDetected returns true.
        if (!onGestureDetected()) {
            // Restarts the one-second pause window on every event: events at 0 ms and 700 ms give
            // a single pause at 1700 ms, not one at 1000 ms.
            mHandler.removeCallbacks(mPauseGuitarSound1);
            mHandler.removeCallbacks(mPauseGuitarSound2);

            mMediaPlayer1 = mPlayerMap.get("1");
            // Rhythm sounds loop, so they keep sounding until the scheduled pause or a stop rather
            // than ending mid-motion.
            EasyMediaPlayer.setLooping(mMediaPlayer1, true);
            mMediaPlayer2 = mPlayerMap.get("2");
            EasyMediaPlayer.setLooping(mMediaPlayer2, true);

            if (verticalArmAttitude == PostureUtil.ArmVerticalAttitude.Up) {
                // Arm raised: stop the rhythm sounds and play a solo chosen by horizontal position
                EasyMediaPlayer.stop(mMediaPlayer1);
                EasyMediaPlayer.stop(mMediaPlayer2);

                // Left selects "3", LeftMiddle selects "4", and any other value, null included,
                // selects "5".
                if (horizontalArmAttitude == PostureUtil.ArmHorizontalAttitude.Left) {
                    mMediaPlayerSolo = mPlayerMap.get("3");
                } else if (horizontalArmAttitude == PostureUtil.ArmHorizontalAttitude.LeftMiddle) {
                    mMediaPlayerSolo = mPlayerMap.get("4");
                } else {
                    mMediaPlayerSolo = mPlayerMap.get("5");
                }
                EasyMediaPlayer.play(mMediaPlayerSolo);

            } else if ((verticalArmAttitude == PostureUtil.ArmVerticalAttitude.Base) || (verticalArmAttitude == PostureUtil.ArmVerticalAttitude.BaseUp)) {
                // Rhythm is held off only while the solo is Started; when the solo finishes, its
                // completion listener moves it to Stopped, and rhythm can play again.
                if (!EasyMediaPlayer.isPlaying(mMediaPlayerSolo)) {
                    if (horizontalArmAttitude == PostureUtil.ArmHorizontalAttitude.Left || horizontalArmAttitude == PostureUtil.ArmHorizontalAttitude.LeftMiddle) {
                        EasyMediaPlayer.play(mMediaPlayer1);
                        EasyMediaPlayer.stop(mMediaPlayer2);
                        // A pause rather than a stop, so the next play resumes from the same
                        // position without preparing again.
                        mHandler.postDelayed(mPauseGuitarSound1, 1000);
                    } else {
                        EasyMediaPlayer.play(mMediaPlayer2);
                        EasyMediaPlayer.stop(mMediaPlayer1);
                        mHandler.postDelayed(mPauseGuitarSound2, 1000);
                    }
                }
            }
        }
    }

    private final Runnable mPauseGuitarSound1 = new Runnable() {
        @Override
        public void run() {
            EasyMediaPlayer.pause(mMediaPlayer1);
        }
    };

    private final Runnable mPauseGuitarSound2 = new Runnable() {
        @Override
        public void run() {
            EasyMediaPlayer.pause(mMediaPlayer2);
        }
    };

    /**
     * Mirrors the MediaPlayer lifecycle in its own State field; each static helper checks for null
     * and acts only from states where the underlying call is allowed.
     */
    private static class EasyMediaPlayer {
        enum State {
            Initialized,
            Prepared,
            Preparing,
            Started,
            Stopped,
            Paused,
            End,
        }

        private final MediaPlayer mediaPlayer;
        /**
         * Volatile because it is also written from the prepared and completion callbacks.
         */
        private volatile State state = State.Initialized;

        private EasyMediaPlayer(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            // When a non-looping sound such as a solo reaches its end, it is moved to Stopped, so
            // the next play prepares it again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop(EasyMediaPlayer.this);
                }
            });
        }

        static void setLooping(EasyMediaPlayer mp, boolean loop) {
            if (mp != null) {
                mp.mediaPlayer.setLooping(loop);
            }
        }

        static boolean isPlaying(EasyMediaPlayer mp) {
            return mp != null && mp.state == State.Started;
        }

        /**
         * Acts only from Initialized or Stopped. The state stays Preparing, where play, pause and
         * stop do nothing, until the prepared listener sets Prepared and then calls the caller's
         * listener.
         */
        static void prepare(final EasyMediaPlayer mp, final MediaPlayer.OnPreparedListener listener) throws IOException {
            if (mp != null
                    && (mp.state == State.Initialized || mp.state == State.Stopped)) {
                mp.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mp.state = State.Prepared;
                        listener.onPrepared(mediaPlayer);
                    }
                });
                mp.state = State.Preparing;
                mp.mediaPlayer.prepare();
            }
        }

        /**
         * A fresh player goes from Initialized through prepare to Preparing; when prepared it
         * becomes Prepared, and the recursive play starts it. Calls made while Preparing, Started
         * or End do nothing.
         */
        static void play(final EasyMediaPlayer mp) {
            if (mp == null) {
                return;
            } else if (mp.state == State.Prepared || mp.state == State.Paused) {
                mp.mediaPlayer.start();
                mp.state = State.Started;
            } else if (mp.state == State.Initialized || mp.state == State.Stopped) {
                // Prepare first, then start once prepared
                try {
                    prepare(mp, new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            play(mp);
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }

        static void pause(final EasyMediaPlayer mp) {
            if (mp != null && mp.state == State.Started) {
                mp.mediaPlayer.pause();
                mp.state = State.Paused;
            }
        }

        static void stop(EasyMediaPlayer mp) {
            // Stopping is skipped from Initialized, Preparing, Stopped and End, the states where
            // MediaPlayer.stop is not called.
            if (mp != null && (mp.state == State.Prepared || mp.state == State.Started || mp.state == State.Paused)) {
                mp.mediaPlayer.stop();
                mp.state = State.Stopped;
            }
        }

        static void release(EasyMediaPlayer mp) {
            if (mp != null) {
                mp.mediaPlayer.release();
                // End is matched by no branch in play, pause, stop or prepare, so those helpers do
                // nothing after release.
                mp.state = State.End;
            }
        }
    }
}
