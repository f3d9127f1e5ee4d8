/*
 * Keeps sliding windows of the latest orientations and linear accelerations, at most capacity
 * each, dropping the oldest first. analyzeCharacteristic scans backward from the newest sample. It
 * first measures a trough run of samples pointing roughly the same way as the newest acceleration.
 * It then skips to the first strong sample pointing the opposite way and measures that crest run.
 * update must have been called at least once before analysis.
 */
package mobi.garleto.moff.android.app.bike;

import java.util.ArrayList;
import java.util.List;

import mobi.garleto.moff.android.common.PostureUtil;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class MOFWaveData {

    /**
     * quats and accels gain and lose one entry per update, so equal indexes refer to the same
     * sample.
     */
    private int capacity;
    private List<Quaternion> quats;
    private List<Vector3> accels;

    public MOFWaveData(int aCapacity) {
        quats = new ArrayList<>();
        accels = new ArrayList<>();
        capacity = aCapacity;
    }

    public void update(final Quaternion quat, final Vector3 userAcc) {

        quats.add(quat);
        if (quats.size() > capacity) {
            // The oldest sample sits at index 0 and the newest at the end, which
            // indexOfXSamplingBefore relies on.
            quats.remove(0);
        }

        accels.add(userAcc);
        if (accels.size() > capacity) {
            accels.remove(0);
        }

    }

    public MOFWaveCharacteristic analyzeCharacteristic(final float crestLevel, final float troughLevel) {

        int cLength = 0;
        int tLength = 0;
        // With no samples this get(-1) throws IndexOutOfBoundsException.
        Vector3 lastAccel = accels.get(accels.size() - 1);

        float maxAccLength = 0f;

        List<Vector3> crestAccels = new ArrayList<>();
        List<Quaternion> crestQuats = new ArrayList<>();

        // Analysis runs only when the newest magnitude exceeds |troughLevel|; otherwise zero
        // lengths and empty lists are returned.
        if (Math.abs(troughLevel) < PostureUtil.calcMagnitude(lastAccel)) {
            int i = 1;
            // tLength starts at 1 to count the newest sample itself, but that sample's magnitude
            // is not included in maxAccLength.
            tLength = 1;
            for (; i < accels.size(); i++) {
                int tmpIndex = indexOfXSamplingBefore(i, accels.size());
                Vector3 iVector = accels.get(tmpIndex);
                if (!isInTrough(lastAccel, iVector, troughLevel)) {
                    break;
                } else {
                    tLength++;
                    if (maxAccLength < Math.abs(PostureUtil.calcMagnitude(iVector))) {
                        maxAccLength = Math.abs(PostureUtil.calcMagnitude(iVector));
                    }
                }
            }

            // i carries over from the trough loop; samples that are neither trough nor crest are
            // skipped here without being counted.
            for (; i < accels.size(); i++) {
                int tmpIndex = indexOfXSamplingBefore(i, accels.size());
                Vector3 iVector = accels.get(tmpIndex);
                if (isInCrest(lastAccel, iVector, crestLevel)) {
                    break;
                }
            }

            // If no crest sample raises maxAccLength above the trough maximum, the peak defaults
            // to the first crest sample.
            int maxIndex = i;
            for (; i < accels.size(); i++) {
                int tmpIndex = indexOfXSamplingBefore(i, accels.size());
                Vector3 iVector = accels.get(tmpIndex);
                if (!isInCrest(lastAccel, iVector, crestLevel)) {
                    break;
                } else {
                    cLength++;
                    if (maxAccLength < Math.abs(PostureUtil.calcMagnitude(iVector))) {
                        maxAccLength = Math.abs(PostureUtil.calcMagnitude(iVector));
                        maxIndex = i;
                    }
                }
            }

            // The three picks are the crest sample nearest the newest, the peak and the farthest.
            // For example, with 10 samples, a trough at x = 1–2, a gap at x = 3 and a crest at x =
            // 4–6, i ends at 7 and cLength is 3, giving indexes 5, the peak, and 3.
            if (cLength > 0) {
                int tmpIndex = indexOfXSamplingBefore((i - cLength), accels.size());
                crestAccels.add(accels.get(tmpIndex));
                crestQuats.add(quats.get(tmpIndex));
                tmpIndex = indexOfXSamplingBefore(maxIndex, accels.size());
                crestAccels.add(accels.get(tmpIndex));
                crestQuats.add(quats.get(tmpIndex));
                tmpIndex = indexOfXSamplingBefore(i - 1, accels.size());
                crestAccels.add(accels.get(tmpIndex));
                crestQuats.add(quats.get(tmpIndex));
            }

        }

        return new MOFWaveCharacteristic(crestLevel, cLength, troughLevel, tLength, maxAccLength,
                crestAccels, crestQuats);
    }

    private boolean isInTrough(final Vector3 lastAcc, final Vector3 acc, final float troughLevel) {
        // A trough sample exceeds troughLevel and has a positive dot product with the newest
        // direction, so the two are less than 90° apart.
        return (troughLevel < PostureUtil.calcMagnitude(acc) && lastAcc.normalize().dot(acc.normalize()) > 0);
    }

    private boolean isInCrest(final Vector3 lastAcc, final Vector3 acc, final float crestLevel) {
        // A crest sample exceeds crestLevel and points more than 90° away from the newest
        // direction.
        return (crestLevel < PostureUtil.calcMagnitude(acc) && lastAcc.normalize().dot(acc.normalize()) < 0);
    }

    // Index of the sample taken x samples before the newest one
    private int indexOfXSamplingBefore(int x, int numElement) {
        // With 10 samples, x = 1 maps to index 8 and x = 9 to index 0.
        int res = numElement - 1 - x;
        // Wraps by capacity only when x ≥ numElement. In analyzeCharacteristic x stays below
        // accels.size(), so res is always in range.
        if (res < 0) res += capacity;

        return res;
    }
}
