package mobi.garleto.moff.lib.common;

public class AxisSensors {
    /**
     * Positive values are divided by rawMax - 1 and the rest by rawMax, so 2 with unitMax 10
     * and rawMax 5 gives 5.0.
     */
    public static float offsetUnit(float value, float unitMax, float rawMax) {
        return value > 0 ? value * unitMax / (rawMax - 1) : value * unitMax / rawMax;
    }
}
