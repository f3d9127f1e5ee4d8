package org.traxnet.shadingzen.math;

/**
 * Stand-in for the 3D engine's vector, which no registry serves: only the members this project
 * calls, with real math.
 */
public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setZ(float z) {
        this.z = z;
    }

    /** Scales this vector. */
    public void mulInplace(float factor) {
        set(x * factor, y * factor, z * factor);
    }

    /** Subtracts v from this vector. */
    public void subNoCopy(Vector3 v) {
        set(x - v.x, y - v.y, z - v.z);
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /** The length: the square root of the sum of squares. */
    public float lengthSqrt() {
        return (float) Math.sqrt(dot(this));
    }

    /** A new unit vector in this direction; this vector is left as it is. */
    public Vector3 normalize() {
        float length = lengthSqrt();
        return length == 0 ? new Vector3() : new Vector3(x / length, y / length, z / length);
    }
}
