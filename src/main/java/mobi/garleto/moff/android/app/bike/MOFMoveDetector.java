/*
 * Produces a 0–1 movement level from linear acceleration using a bounded counter. At most once per
 * 200 ms, the counter steps up if the acceleration magnitude exceeds 0.2 and steps down otherwise,
 * clamped to 0–32, and the result is count / 32.
 */
package mobi.garleto.moff.android.app.bike;

import mobi.garleto.moff.android.common.PostureUtil;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class MOFMoveDetector {
    private final static String TAG = MOFMoveDetector.class.getSimpleName();

    private final static int maxCount = 32;
    private long lastDetectTime = -1;
    private int count = 0;
    private final static long GESTURE_INTERVAL_MSEC = 200;
    private final static float MAGNITUDE_THRESHOLD = 0.2f;

    public MOFMoveDetector() {
        this.lastDetectTime = System.currentTimeMillis();
    }

    public float detect(MOFWaveData wave, final Vector3 userAcc, final Quaternion quat) {
        final long curTime = System.currentTimeMillis();
        // Calls within 200 ms of the last step return the level unchanged. The timer starts in the
        // constructor, so no call in the first 200 ms changes the count.
        if (curTime - lastDetectTime > GESTURE_INTERVAL_MSEC) {
            if (MAGNITUDE_THRESHOLD < PostureUtil.calcMagnitude(userAcc)) {
                count++;
                if (maxCount < count) {
                    count = maxCount;
                }
            } else {
                count--;
                if (count < 0) {
                    count = 0;
                }
            }
            lastDetectTime = System.currentTimeMillis();
        }
        // For example, count 8 returns 0.25; reaching 1.0 from zero takes 32 steps, or at least
        // about 6.4 s.
        return (float) count / maxCount;
    }
}
