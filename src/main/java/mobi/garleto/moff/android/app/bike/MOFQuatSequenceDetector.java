/*
 * Recognizes a sequence of poses, one orientation per call. Each call removes yaw from the
 * incoming orientation and from the current and next quaternions of the list, then compares it
 * with both. It advances when the next pose matches better and returns 1 when the last pose is
 * reached, otherwise 0. If neither pose matches within slack, progress restarts.
 */
package mobi.garleto.moff.android.app.bike;

import android.util.Log;

import java.util.List;

import mobi.garleto.moff.android.common.PostureUtil;

import org.traxnet.shadingzen.math.Quaternion;

public class MOFQuatSequenceDetector {
    private final static String TAG = MOFQuatSequenceDetector.class.getSimpleName();

    /**
     * Threshold on the absolute quaternion dot product; the absolute value makes q and -q, which
     * describe the same rotation, count as equal.
     */
    public float slack = 0.96f;
    private List<Quaternion> quatSequence;
    private int index;
    private long lastDetectTime = -1;

    public MOFQuatSequenceDetector(List<Quaternion> seq) {
        this.quatSequence = seq;
        resetIndex();
        this.lastDetectTime = System.currentTimeMillis();
    }

    public float detect(final Quaternion aQuat) {
        float tone = 0f;
        Quaternion quat = PostureUtil.removeYawRotation(aQuat, null, null, null);
        // Reads index and index + 1, so the list needs at least three entries. Index restarts at
        // 1, so entry 0 is never compared.
        Quaternion curQuat = quatSequence.get(index);
        curQuat = PostureUtil.removeYawRotation(curQuat, null, null, null);
        Quaternion nextQuat = quatSequence.get(index + 1);
        nextQuat = PostureUtil.removeYawRotation(nextQuat, null, null, null);

        float curDot = Math.abs(curQuat.dot(quat));
        float nextDot = Math.abs(nextQuat.dot(quat));
        if (slack < Math.max(curDot, nextDot)) {
            if (curDot < nextDot) {
                index++;
                Log.d(TAG, "Index" + index);
            }
            // For example, with three entries, index 1 advances to 2, 2 ≥ 2 completes the match,
            // and the index resets to 1.
            if (quatSequence.size() - 1 <= index) {
                tone = 1f;
                lastDetectTime = System.currentTimeMillis();
                resetIndex();
                Log.d(TAG, "All sequence matched");
            }
        } else {
            resetIndex();
        }

        return tone;
    }

    private void resetIndex() {
        index = 1;
    }
}
