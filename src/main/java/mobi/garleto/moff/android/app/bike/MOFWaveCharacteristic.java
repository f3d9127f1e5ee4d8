/*
 * Value holder for one wave as analyzed by MOFWaveData.analyzeCharacteristic. It keeps the
 * thresholds used, the crest and trough lengths in samples and the largest magnitude seen. For a
 * found crest it also keeps three acceleration/orientation pairs: the crest's start, its peak and
 * its end. All fields are public and mutable, and print does nothing.
 */
package mobi.garleto.moff.android.app.bike;

import java.util.List;

import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

public class MOFWaveCharacteristic {
    public float crestLevel;
    public int crestLength;
    public float troughLevel;
    public int troughLength;
    public float maxAccLength;
    public List<Vector3> crestAccels;
    public List<Quaternion> crestQuats;

    /**
     * Leaves crestAccels and crestQuats null; the seven-argument form, which analyzeCharacteristic
     * uses, always receives lists, though they may be empty.
     */
    public MOFWaveCharacteristic(float aCrestLevel, int aCrestLength, float aTroughLevel,
                                 int aTroughLength, float aMaxAccLength) {
        crestLevel = aCrestLevel;
        crestLength = aCrestLength;
        troughLevel = aTroughLevel;
        troughLength = aTroughLength;
        maxAccLength = aMaxAccLength;
    }

    public MOFWaveCharacteristic(float aCrestLevel, int aCrestLength, float aTroughLevel,
                                 int aTroughLength, float aMaxAccLength,
                                 List<Vector3> crestAccels, List<Quaternion> crestQuats) {
        this.crestLevel = aCrestLevel;
        this.crestLength = aCrestLength;
        this.troughLevel = aTroughLevel;
        this.troughLength = aTroughLength;
        this.maxAccLength = aMaxAccLength;
        this.crestAccels = crestAccels;
        this.crestQuats = crestQuats;
    }

    public void print() {
    }
}
