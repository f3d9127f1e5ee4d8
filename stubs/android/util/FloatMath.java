package android.util;

/**
 * Stand-in for the platform class removed at API 23: pow only, in float.
 */
public class FloatMath {
    private FloatMath() {
    }

    public static float pow(float x, float y) {
        return (float) Math.pow(x, y);
    }
}
