/*
 * Plays a sub-app's sounds in response to motion. Speed reports drive a looping, volume-scaled
 * clip with the id Driving. Each magnitude detection picks one short sound by testing the
 * sub-app's content rules against the detector's current posture. Each sound file is opened twice
 * at construction: once as a MediaPlayer wrapped in EasyMediaPlayer for the looping playback, and
 * once in a SoundPool for one-shot plays, both keyed by sound id. EasyMediaPlayer keeps its own
 * record of each player's state and issues a player call only where that record allows it. destroy
 * releases both.
 */
package mobi.garleto.moff.android.app.loop;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.app.bike.BikePostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

public class MOFBasicLoopPlayer extends BikePostureDetector {

    private static final String TAG = MOFBasicLoopPlayer.class.getSimpleName();

    private final MoffApp.SubApp mSubApp;
    /**
     * Maps sound id to wrapped player. Ids whose file could not be set as a data source are
     * absent.
     */
    private final HashMap<String, EasyMediaPlayer> mPlayerMap = new HashMap<>();

    private EasyMediaPlayer mMediaPlayerDriving;

    private final SoundPool mSoundPool;
    /**
     * Maps sound id to the SoundPool sample id returned by load.
     */
    private final HashMap<String, Integer> mSoundMap;


    public MOFBasicLoopPlayer(Context context, Hand dominantHand, MotionDetectorCallback callback, MoffApp.SubApp subapp) {
        super(context, dominantHand, callback);

        // Allows at most 8 simultaneous streams on the music stream. The last argument is the
        // sample-rate converter quality.
        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        mSoundMap = new HashMap<>();
        mSubApp = subapp;

        for (MoffApp.SubApp.Sound sound : mSubApp.getSoundList()) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(sound.getFilePath());
                EasyMediaPlayer easyMediaPlayer = new EasyMediaPlayer(mediaPlayer);
                mPlayerMap.put(sound.id, easyMediaPlayer);
            } catch (IOException e) {
                Log.e(TAG, "IOException " + sound.getFilePath(), e);
                mediaPlayer.release();
            }
        }

        for (MoffApp.SubApp.Sound sound : mSubApp.getSoundList()) {
            // Every sound is loaded here whether or not its player above was created. A repeated
            // id keeps the later sample id.
            int soundId = mSoundPool.load(sound.getFilePath(), 0);
            mSoundMap.put(sound.id, soundId);
        }
    }

    @Override
    public void destroy() {
        mSoundPool.release();
        // Each player is released and marked End.
        for (EasyMediaPlayer easyMediaPlayer : mPlayerMap.values()) {
            EasyMediaPlayer.release(easyMediaPlayer);
        }
    }

    @Override
    public void onDetectKey(int i) {

    }

    @Override
    public void onDetectAccel(int i) {

    }

    @Override
    public void onDetectRun(float speed) {
        // If there is no Driving sound, this is null and each call below does nothing.
        mMediaPlayerDriving = mPlayerMap.get("Driving");
        // Volume is twice the reported speed: for example, speed 0.3 gives 0.6 on both channels.
        // It is set on every report, so the level follows the speed.
        EasyMediaPlayer.setVolume(mMediaPlayerDriving, 2.0f * speed);
        EasyMediaPlayer.setLooping(mMediaPlayerDriving, true);
        // Starting only when the player is not already Started avoids restarting the loop on every
        // report. From Initialized or Stopped, play prepares the player first.
        if (!EasyMediaPlayer.isPlaying(mMediaPlayerDriving)) {
            EasyMediaPlayer.play(mMediaPlayerDriving);
        }
    }

    @Override
    public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler before, PostureUtil.ArmVerticalAttitude verticalArmAttitude, PostureUtil.ArmHorizontalAttitude horizontalArmAttitude, PostureUtil.HandDirection handDirection) {
        String soundId = null;
        // Contents are tried in list order and the first one whose rules match wins. The break at
        // the top ends the scan once a sound has been chosen.
        for (MoffApp.SubApp.Content content : mSubApp.getContentList()) {
            if (soundId != null) break;

            // Each inner list is a group whose conditions must all hold, and any one matching
            // group selects the content, so a rule is an OR of ANDs. An empty group matches. For
            // groups [[Hand=1, Magnitude=0.5], [Vertical=0]], a hand direction with ordinal 1 and
            // a magnitude of 0.7 match the first group.
            List<List<MoffApp.SubApp.Content.Condition>> conditionList = content.conditionList;
            List<MoffApp.SubApp.Content.Condition> conditions;

            for (int i = 0; i < conditionList.size(); i++) {
                boolean isMatch = true;
                conditions = conditionList.get(i);
                for (MoffApp.SubApp.Content.Condition condition : conditions){
                   if (!isMatch(condition, this)) {
                       isMatch = false;
                       break;
                   }
                }

                if (!isMatch) {
                    continue;
                } else {
                    soundId = content.sound;
                    break;
                }
            }
        }

        // With no matching content, soundId stays null and nothing plays.
        playSound(soundId);
    }

    private void playSound(String soundId) {
        if (soundId != null && mSoundMap.containsKey(soundId)) {
            // Plays at full left and right volume with priority 0, loop 0 for a single play, and
            // rate 1 for normal speed.
            mSoundPool.play(mSoundMap.get(soundId), 1, 1, 0, 0, 1f);
        }
    }


    /**
     * Enum conditions compare the ordinal of the detector's current value with the integer in the
     * condition, so the value "2" means the third constant. Magnitude holds when the current
     * magnitude is at least the value, so 0.8 passes a threshold of 0.5. A non-numeric value makes
     * parseInt or parseFloat throw NumberFormatException, which is not caught here. Types without
     * a case never match.
     */
    private boolean isMatch(MoffApp.SubApp.Content.Condition condition, PostureDetector postureDetector) {
        boolean r = true;
        switch (condition.type) {
            case Hand:
                if (postureDetector.getHandDirection().ordinal() != Integer.parseInt(condition.value)) {
                    r = false;
                }
                break;
            case Vertical:
                if (postureDetector.getVerticalArmVerticalAttitude().ordinal() != Integer.parseInt(condition.value)) {
                    r = false;
                }
                break;
            case Horizontal:
                if (postureDetector.getHorizontalArmAttitude().ordinal() != Integer.parseInt(condition.value)) {
                    r = false;
                }
                break;
            case Magnitude:
                if (postureDetector.getMagnitude() < Float.parseFloat(condition.value)) {
                    r = false;
                }
                break;
            default:
                r = false;
                break;
        }
        return r;
    }

    /**
     * Wraps a MediaPlayer together with a record of its lifecycle state. Every operation is static
     * and treats null as a no-op, so a sound missing from the map needs no checks where these
     * methods are called.
     */
    private static class EasyMediaPlayer {
        private final MediaPlayer mediaPlayer;
        /**
         * Declared volatile so that writes made from player callbacks are visible to whichever
         * thread reads the state next.
         */
        private volatile State state;

        enum State {
            Initialized, Prepared, Preparing, Started, Stopped, Paused, End
        }

        private EasyMediaPlayer(MediaPlayer mediaPlayer) {
            state = State.Initialized;
            this.mediaPlayer = mediaPlayer;
            // On completion the wrapper moves to Stopped, so the next play prepares the player
            // again before starting it.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    EasyMediaPlayer.stop(EasyMediaPlayer.this);
                }
            });
        }
        static void setLooping(final EasyMediaPlayer mp, boolean looping) {
            if (mp != null) {
                mp.mediaPlayer.setLooping(looping);
            }
        }

        static boolean isPlaying(EasyMediaPlayer mp) {
            return mp != null && mp.state == State.Started;
        }

        static void prepare(final EasyMediaPlayer mp, final MediaPlayer.OnPreparedListener listener) throws IOException {
            // Only Initialized and Stopped accept prepare. In any other state the call does
            // nothing and the listener is never called.
            if (mp != null && (mp.state == State.Initialized || mp.state == State.Stopped)) {
                mp.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mp.state = State.Prepared;
                        listener.onPrepared(mediaPlayer);
                    }
                });
                // The state is set to Preparing before the blocking prepare, so a play call that
                // sees this state takes neither branch.
                mp.state = State.Preparing;
                mp.mediaPlayer.prepare();
            }
        }

        static void play(final EasyMediaPlayer mp) {
            if (mp != null) {
                // The second entry into play, made from the prepared callback, finds Prepared here
                // and starts the player.
                if (mp.state == State.Prepared || mp.state == State.Paused) {
                    mp.mediaPlayer.start();
                    mp.state = State.Started;
                } else if (mp.state == State.Initialized || mp.state == State.Stopped) {
                    try {
                        EasyMediaPlayer.prepare(mp, new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                EasyMediaPlayer.play(mp);
                            }
                        });
                    } catch (IOException e) {
                        Log.e(TAG, "IOException", e);
                    }
                }
            }
        }

        static void pause(EasyMediaPlayer mp) {
            if (mp != null && mp.state == State.Started) {
                mp.mediaPlayer.pause();
                mp.state = State.Paused;
            }
        }

        static void stop(EasyMediaPlayer mp) {
            // stop is issued only from states where the record shows prepared media, and it leaves
            // the wrapper in Stopped, a state that prepare accepts.
            if (mp != null && (mp.state == State.Prepared || mp.state == State.Started || mp.state == State.Paused)) {
                mp.mediaPlayer.stop();
                mp.state = State.Stopped;
            }
        }

        static void release(EasyMediaPlayer mp) {
            if (mp != null) {
                mp.mediaPlayer.release();
                // End matches none of the state checks in prepare, play, pause or stop, so those
                // calls do nothing afterwards.
                mp.state = State.End;
            }
        }

        static void setVolume(EasyMediaPlayer mp, float volume) {
            if (mp != null) {
                mp.mediaPlayer.setVolume(volume, volume);
            }
        }
    }
}
