/*
 * Turns motion-detection callbacks into motorbike engine sounds through a stopping → idling →
 * driving state machine held in status. Looping background tracks, looked up under the keys
 * "Idling" and "Driving", play through the nested EasyMediaPlayer wrapper. The wrapper mirrors the
 * MediaPlayer lifecycle in its own state field and ignores calls that the current state does not
 * allow. One-shot effects ("On", "Accel", "AccelDriving", "Start") play through a SoundPool. The
 * constructor loads every sub-app sound into both a MediaPlayer and the SoundPool, keyed by sound
 * id, and destroy releases both.
 */
package mobi.garleto.moff.android.app.bike;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

public class MOFBasicBikePlayer extends BikePostureDetector {

    private final static String TAG = MOFBasicBikePlayer.class.getSimpleName();

    /**
     * Every static helper accepts null and then does nothing, so a failed mPlayerMap lookup can be
     * passed straight in without a check.
     */
    private static class EasyMediaPlayer {
        enum State {
            Initialized,
            Prepared,
            Preparing,
            Started,
            Stopped,
            Paused,
            End
        }

        private final MediaPlayer mediaPlayer;
        /**
         * Starts at Initialized because the constructor's caller has already set the data source;
         * each helper reads it to decide whether the underlying MediaPlayer call may be made.
         */
        private volatile State state = State.Initialized;

        private EasyMediaPlayer(final MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            // When playback completes, stop moves the state to Stopped, so a later play goes
            // through prepare again instead of calling start on a finished player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop(EasyMediaPlayer.this);
                }
            });
        }

        static void setLooping(final EasyMediaPlayer mp, boolean loop) {
            if (mp != null) {
                mp.mediaPlayer.setLooping(loop);
            }
        }

        static boolean isPlaying(final EasyMediaPlayer mp) {
            if (mp != null && mp.state == State.Started) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Acts only from Initialized or Stopped; in any other state nothing happens. The listener
         * must be non-null, because onPrepared calls it unconditionally.
         */
        static void prepare(final EasyMediaPlayer mp, final MediaPlayer.OnPreparedListener listener) throws IOException {
            if (mp != null && (mp.state == State.Initialized || mp.state == State.Stopped)) {
                mp.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mp.state = State.Prepared;
                        listener.onPrepared(mediaPlayer);
                    }
                });
                // Preparing is set before prepare() so that if onPrepared runs during the call,
                // its Prepared write is not overwritten afterwards.
                mp.state = State.Preparing;
                mp.mediaPlayer.prepare();
            }
        }

        /**
         * From Prepared or Paused this starts playback at once. From Initialized or Stopped it
         * prepares first and calls play again from onPrepared, where the state is Prepared, so the
         * first branch runs. In Preparing, Started or End it does nothing.
         */
        static void play(final EasyMediaPlayer mp) {
            if (mp != null) {
                if (mp.state == State.Prepared || mp.state == State.Paused) {
                    mp.mediaPlayer.start();
                    mp.state = State.Started;
                } else if (mp.state == State.Initialized || mp.state == State.Stopped) {
                    try {
                        // Prepare first; playback starts once preparation completes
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
        }

        static void pause(final EasyMediaPlayer mp) {
            if (mp != null && mp.state == State.Started) {
                mp.mediaPlayer.pause();
                mp.state = State.Paused;
            }
        }

        /**
         * Only Prepared, Started and Paused may be stopped; Stopped is the state that lets play
         * re-prepare the player.
         */
        static void stop(final EasyMediaPlayer mp) {
            if (mp != null && (mp.state == State.Prepared || mp.state == State.Started || mp.state == State.Paused)) {
                mp.mediaPlayer.stop();
                mp.state = State.Stopped;
            }
        }

        /**
         * Releases regardless of state. End matches none of the other helpers' guards, so
         * afterwards isPlaying returns false and play, pause and stop do nothing.
         */
        static void release(final EasyMediaPlayer mp) {
            if (mp != null) {
                mp.mediaPlayer.release();
                mp.state = State.End;
            }
        }

        /**
         * Applies the same value to the left and right channels and passes it through without
         * clamping.
         */
        static void setVolume(final EasyMediaPlayer mp, float val) {
            if (mp != null) {
                mp.mediaPlayer.setVolume(val, val);
            }
        }
    }

    private EasyMediaPlayer mMediaPlayerIdling;
    private EasyMediaPlayer mMediaPlayerDriving;
    /**
     * Sound id → wrapper; holds only the sounds whose data source could be set.
     */
    private final HashMap<String, EasyMediaPlayer> mPlayerMap = new HashMap<>();
    /**
     * Up to 8 simultaneous streams on the music stream.
     */
    private final SoundPool mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    /**
     * Sound id → SoundPool sample id, used by playSound.
     */
    private final HashMap<String, Integer> mSoundMap = new HashMap<>();
    private final MoffApp.SubApp mSubApp;

    public enum BIKE_DRIVE_STATUS {
        BIKE_STOPPING,
        BIKE_IDLING,
        BIKE_DRIVING
    }

    /**
     * Starts at BIKE_STOPPING; no code in this class moves it back to stopped.
     */
    private BIKE_DRIVE_STATUS status = BIKE_DRIVE_STATUS.BIKE_STOPPING;

    public MOFBasicBikePlayer(Context context, PostureDetector.Hand dominantHand, MotionDetectorCallback callback,
                              MoffApp.SubApp sub) {
        super(context, dominantHand, callback);
        mSubApp = sub;
        // A sound whose setDataSource throws is released and left out of mPlayerMap, so a later
        // lookup yields null and the null-tolerant helpers skip it.
        for (MoffApp.SubApp.Sound sound : mSubApp.getSoundList()) {
            final MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(sound.getFilePath());
                mPlayerMap.put(sound.id, new EasyMediaPlayer(mp));
            } catch (IOException e) {
                Log.e(TAG, "IOException " + sound.getFilePath(), e);
                mp.release();
            }
        }
        // Loads every sound into the SoundPool, including any that failed in the MediaPlayer loop
        // above.
        for (MoffApp.SubApp.Sound sound : mSubApp.getSoundList()) {
            int soundId = mSoundPool.load(sound.getFilePath(), 0);
            mSoundMap.put(sound.id, soundId);
        }
    }

    /**
     * Acts only while stopped: it plays "On", starts the looping idle track and moves to idling,
     * the same steps as the BIKE_STOPPING case of onDetectMagnitude.
     */
    @Override
    public void onDetectKey(int tone) {
        switch (status) {
            case BIKE_STOPPING:
                playSound("On");
                mMediaPlayerIdling = mPlayerMap.get("Idling");
                EasyMediaPlayer.setLooping(mMediaPlayerIdling, true);
                if (!EasyMediaPlayer.isPlaying(mMediaPlayerIdling)) {
                    EasyMediaPlayer.play(mMediaPlayerIdling);
                }
                status = BIKE_DRIVE_STATUS.BIKE_IDLING;
                break;
            default:
                break;
        }
    }

    /**
     * The effect chosen depends on status; while stopped, acceleration produces no sound.
     */
    @Override
    public void onDetectAccel(int tone) {
        switch (status) {
            case BIKE_IDLING:
                playSound("Accel");
                break;
            case BIKE_DRIVING:
                playSound("AccelDriving");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetectRun(float tone) {
        switch (status) {
            case BIKE_DRIVING:
                // Both loops get volume tone × 2 + 0.5. For example, tone 0 gives 0.5 and tone
                // 0.25 gives 1.0.
                EasyMediaPlayer.setVolume(mMediaPlayerIdling, tone * 2f + 0.5f);
                EasyMediaPlayer.setVolume(mMediaPlayerDriving, tone * 2f + 0.5f);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude,
                                  Euler euler, PostureUtil.ArmVerticalAttitude verticalAttitude,
                                  PostureUtil.ArmHorizontalAttitude horizontalArmAttitude, PostureUtil.HandDirection handDirection) {
        // A swing counts only when the magnitude exceeds 1.4 with the palm toward the ground. Each
        // such swing advances one state: stopping → idling → driving. Once driving, each swing
        // replays "AccelDriving".
        if (magnitude > 1.4 && handDirection == PostureUtil.HandDirection.GroundPalm) {
            switch (status) {
                case BIKE_STOPPING:
                    playSound("On");
                    mMediaPlayerIdling = mPlayerMap.get("Idling");
                    EasyMediaPlayer.setLooping(mMediaPlayerIdling, true);
                    if (!EasyMediaPlayer.isPlaying(mMediaPlayerIdling)) {
                        EasyMediaPlayer.play(mMediaPlayerIdling);
                    }
                    status = BIKE_DRIVE_STATUS.BIKE_IDLING;
                    break;
                case BIKE_IDLING:
                    playSound("Start");
                    // The idle loop drops to half volume and keeps looping underneath the driving
                    // loop that starts next.
                    EasyMediaPlayer.setVolume(mMediaPlayerIdling, 0.5f);
                    mMediaPlayerDriving = mPlayerMap.get("Driving");
                    EasyMediaPlayer.setLooping(mMediaPlayerDriving, true);
                    if (!EasyMediaPlayer.isPlaying(mMediaPlayerDriving)) {
                        EasyMediaPlayer.play(mMediaPlayerDriving);
                    }
                    status = BIKE_DRIVE_STATUS.BIKE_DRIVING;
                    break;
                case BIKE_DRIVING:
                    playSound("AccelDriving");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * mMediaPlayerIdling and mMediaPlayerDriving point at entries of mPlayerMap, so this loop
     * leaves them in End too.
     */
    @Override
    public void destroy() {
        mSoundPool.release();
        for (EasyMediaPlayer mp : mPlayerMap.values()) {
            EasyMediaPlayer.release(mp);
        }
    }

    /**
     * Null or unknown names are ignored. Otherwise the sound plays once at full volume, priority
     * 0, at normal rate.
     */
    private void playSound(String sound) {
        if (sound != null && mSoundMap.containsKey(sound)) {
            mSoundPool.play(mSoundMap.get(sound), 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }
}
