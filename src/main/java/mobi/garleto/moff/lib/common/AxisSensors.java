package mobi.garleto.moff.lib.common;

public class AxisSensors {
    /**
     * Positive values are divided by successVal - 1 and the rest by successVal, so 2 with unit 10
     * and successVal 5 gives 5.0.
     */
    public static float offsetUnit(float value, float successUnit, float successVal) {
        return value > 0 ? value * successUnit / (successVal - 1) : value * successUnit / successVal;
    }
}
