/*
 * Adds optional background music to the posture detector. When the sub app has a BGM path, a
 * MediaPlayer is prepared in the constructor, and it starts on the first gesture reported after
 * preparation. The event methods here are empty, so subclasses override only the events they
 * handle, and destroy stops and releases the player.
 */
package mobi.garleto.moff.android.app;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import mobi.garleto.moff.android.common.Euler;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.lib.MoffDevice;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public abstract class MoffAppWithBgm extends PostureDetector {
	/** log tag */
	private static final String TAG = MoffAppWithBgm.class.getSimpleName();
	
	/**
	 * Null when the sub app has no BGM.
	 */
	private final MediaPlayer mBgmPlayer;
	
	/**
	 * Only the prepared listener sets this; volatile so that its write is seen by the gesture
	 * handler. It stays false when there is no player or prepare failed.
	 */
	private volatile boolean mIsPrepare;
	
	private final MediaPlayer.OnPreparedListener mBgmPreparedListener
		= new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mIsPrepare = true;
			}
		};

	public MoffAppWithBgm(MotionDetectorCallback callback, PostureDetector.Hand dominantHand, MoffApp.SubApp moffSubApp) {
		super(callback, dominantHand);
		
		 if (moffSubApp.getBgmFilePath() != null) {
             mBgmPlayer = new MediaPlayer();
             mBgmPlayer.setOnPreparedListener(mBgmPreparedListener);
             try {
                 mBgmPlayer.setDataSource(moffSubApp.getBgmFilePath());
                 // isBgmLooping is called during construction, so an override runs before the
                 // subclass's own fields are set.
                 mBgmPlayer.setLooping(isBgmLooping());
                 // prepare() blocks. An IOException is logged and leaves the player unprepared, so
                 // the music never starts.
                 mBgmPlayer.prepare();
             } catch (IOException e) {
                 Log.e(TAG, "IOException", e);
             }
         } else {
             mBgmPlayer = null;
         }
	}
	
	protected boolean isBgmLooping() {
		return true;
	}
	
	@Override
	public void destroy() {
		if (mBgmPlayer != null) {
			mBgmPlayer.stop();
			mBgmPlayer.release();
		}
	}
	
	/**
	 * Returns true only when this call started the music. mIsPrepare is false whenever the player
	 * is null, so the short circuit keeps isPlaying from running on null, and music that is
	 * already playing is left alone.
	 */
	protected boolean onGestureDetected() {
        boolean isPlayBgm = false;
        if (mIsPrepare && !mBgmPlayer.isPlaying()) {
            mBgmPlayer.start();
            isPlayBgm = true;
        }
        return isPlayBgm;
    }

	

	@Override
	public void onValuesChanged(MoffDevice device) {
		
	}

	@Override
	public void onQuaternionChanged(MoffDevice device, Quaternion q) {
	}

	@Override
	public void onUserAccelQuaternionChanged(MoffDevice device,
			Vector3 userAccel, Quaternion q) {
	}

	@Override
	public void onDetectVerticalMotion(MoffDevice device,
			int time, float magnitude, PostureUtil.VerticalMotionEvent event) {
	}

	@Override
	public void onDetectMagnitude(MoffDevice device,
			int time, float magnitude, Euler euler,
			PostureUtil.ArmVerticalAttitude verticalArmAttitude,
			PostureUtil.ArmHorizontalAttitude horizontalArmAttitude,
			PostureUtil.HandDirection normalizedDirection) {
		
	}

	@Override
	public void onDetectArmAttitudeChanged(MoffDevice device,
			int time, float magnitude, PostureUtil.ArmVerticalAttitude beforeArmAttitude,
			PostureUtil.ArmVerticalAttitude afterArmAttitude) {
		
	}

	@Override
	public void onDetectHorizontalArmAttitudeChanged(MoffDevice device,
			int time, float magnitude, PostureUtil.ArmHorizontalAttitude beforeHorizontalArmAttitude,
			PostureUtil.ArmHorizontalAttitude afterHorizontalArmAttitude) {
		
	}

	@Override
	public void onHandDirectionChanged(MoffDevice device,
			int time, float magnitude, PostureUtil.HandDirection beforeDirection,
			PostureUtil.HandDirection afterDirection) {
		
	}

	@Override
	public void onSensorUpdate(MoffDevice device, int time,
			Vector3 userAccel, Quaternion q,
			PostureUtil.ArmVerticalAttitude verticalArmAttitude,
			PostureUtil.ArmHorizontalAttitude horizontalArmAttitude,
			PostureUtil.HandDirection handDirection) {
		
	}

	
	
}
