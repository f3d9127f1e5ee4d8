/*
 * Plays a sound sequence driven by motion. Each magnitude detection moves a four-step cycle on by
 * one and plays the clip a subclass maps to the new step. Subclasses supply file paths through
 * getSoundPath and must call init once their own fields are set, because init fills the path map
 * from that method. Each sounding step has its own MediaPlayer, so a clip for one step can keep
 * sounding while the next starts. The other motion and sensor callbacks do nothing.
 */
package mobi.garleto.moff.android.app.hero;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public abstract class MOFHeroBeseSound extends PostureDetector implements MotionDetectorCallback, MediaPlayer.OnPreparedListener {

    private static final String TAG = MOFHeroBeseSound.class.getSimpleName();

    /**
     * Steps of the cycle. RESET is both the start value and the step after THREE, and it gets a
     * sound only if getSoundPath returns a path for it.
     */
    public enum State {
        RESET,
        ONE,
        TWO,
        THREE,
    }
    private State mState;

    private final Context mContext;
    /**
     * Maps each step to an absolute file path and is filled once by init. Steps with no path have
     * no entry, which onDetectMagnitude treats as silence.
     */
    private final Map<State, String> mSoundMap;
    /**
     * There is one player per sounding step, and each has this object as its prepared listener, so
     * preparing a player is what starts it.
     */
    private final MediaPlayer mMediaPlayer1;
    private final MediaPlayer mMediaPlayer2;
    private final MediaPlayer mMediaPlayer3;


    public MOFHeroBeseSound(Context context, Hand dominantHand, MotionDetectorCallback motionDetectorCallback) {
        super(motionDetectorCallback, dominantHand);

        mState = State.RESET;
        mSoundMap = new HashMap<>();

        mContext = context;
        mMediaPlayer1 = new MediaPlayer();
        mMediaPlayer1.setOnPreparedListener(this);
        mMediaPlayer2 = new MediaPlayer();
        mMediaPlayer2.setOnPreparedListener(this);
        mMediaPlayer3 = new MediaPlayer();
        mMediaPlayer3.setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * It must run after the subclass has set whatever getSoundPath reads, so subclass constructors
     * call it rather than the base constructor. Calling it again overwrites entries that have the
     * same keys.
     */
    void init() {
        for (State state : State.values()) {
            String path = getSoundPath(state);
            if (path != null) {
                mSoundMap.put(state, path);
            }
        }
    }

    abstract String getSoundPath(State state);

    @Override
    public void destroy() {
        mMediaPlayer1.release();
        mMediaPlayer2.release();
        mMediaPlayer3.release();
    }

    @Override
    public void onValuesChanged(MoffDevice moffDevice) {

    }

    @Override
    public void onQuaternionChanged(MoffDevice moffDevice, Quaternion quaternion) {

    }

    @Override
    public void onUserAccelQuaternionChanged(MoffDevice moffDevice, Vector3 userAccel, Quaternion quaternion) {

    }

    @Override
    public void onDetectVerticalMotion(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.VerticalMotionEvent verticalMotionEvent) {

    }

    @Override
    public void onDetectArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.ArmVerticalAttitude armVerticalAttitude, PostureUtil.ArmVerticalAttitude armVerticalAttitude2) {

    }

    @Override
    public void onDetectHorizontalArmAttitudeChanged(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.ArmHorizontalAttitude armHorizontalAttitude, PostureUtil.ArmHorizontalAttitude armHorizontalAttitude2) {

    }

    @Override
    public void onHandDirectionChanged(MoffDevice moffDevice, int unixTime, float magnitude, PostureUtil.HandDirection handDirection, PostureUtil.HandDirection handDirection2) {

    }

    @Override
    public void onDetectMagnitude(MoffDevice moffDevice, int unixTime, float magnitude, Euler before, PostureUtil.ArmVerticalAttitude verticalArmAttitude, PostureUtil.ArmHorizontalAttitude horizontalArmAttitude, PostureUtil.HandDirection handDirection) {
        // Advances one step and wraps around. From THREE, ordinal 3 + 1 = 4 and 4 % 4 = 0, which
        // gives RESET. The step advances even if loading the sound below fails.
        mState = State.values()[(mState.ordinal() + 1) % State.values().length];

        // No entry, as for RESET in the subclasses shown, means this detection only moves the
        // cycle on.
        String data = mSoundMap.get(mState);
        if (data != null) {
            try {
                if (mState == State.ONE) {
                    // Whatever state the last cycle left the player in, reset() returns it to
                    // idle, which setDataSource requires. stop() is only valid once a sound has
                    // been prepared, so it is called only while one plays.
                    if (mMediaPlayer1.isPlaying()) mMediaPlayer1.stop();
                    mMediaPlayer1.reset();
                    mMediaPlayer1.setDataSource(data);
                    mMediaPlayer1.prepare();
                } else if (mState == State.TWO) {
                    if (mMediaPlayer2.isPlaying()) mMediaPlayer2.stop();
                    mMediaPlayer2.reset();
                    mMediaPlayer2.setDataSource(data);
                    mMediaPlayer2.prepare();
                } else if (mState == State.THREE) {
                    if (mMediaPlayer3.isPlaying()) mMediaPlayer3.stop();
                    mMediaPlayer3.reset();
                    mMediaPlayer3.setDataSource(data);
                    mMediaPlayer3.prepare();
                }

            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    @Override
    public void onSensorUpdate(MoffDevice moffDevice, int unixTime, Vector3 userAccel, Quaternion quaternion, PostureUtil.ArmVerticalAttitude verticalArmAttitude, PostureUtil.ArmHorizontalAttitude horizontalArmAttitude, PostureUtil.HandDirection handDirection) {

    }
}
