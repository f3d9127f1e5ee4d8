package org.traxnet.shadingzen.math;

/**
 * Stand-in for the 3D engine's quaternion, which no registry serves: only the members this project
 * calls, with real math. x, y, z are the vector part and w the scalar; the identity is (0, 0, 0, 1).
 */
public class Quaternion {
    public float x, y, z;
    public float w = 1f;

    public Quaternion() {
    }

    public Quaternion(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public Quaternion(Quaternion q) {
        set(q.x, q.y, q.z, q.w);
    }

    public Quaternion(Vector3 axis, float angle) {
        setRotation(axis, angle);
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** A rotation of angle radians about the unit vector axis. */
    public void setRotation(Vector3 axis, float angle) {
        float sin = (float) Math.sin(angle / 2);
        set(axis.x * sin, axis.y * sin, axis.z * sin, (float) Math.cos(angle / 2));
    }

    /** this = this * q (Hamilton product): q's rotation is applied first, then this one. */
    public void mulInplace(Quaternion q) {
        set(w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w,
                w * q.w - x * q.x - y * q.y - z * q.z);
    }

    public float dot(Quaternion q) {
        return x * q.x + y * q.y + z * q.z + w * q.w;
    }

    public boolean isNormalized() {
        return Math.abs(dot(this) - 1f) < 1e-6f;
    }

    /** Scales this quaternion to unit length. */
    public void normalize() {
        float length = (float) Math.sqrt(dot(this));
        if (length > 0) {
            set(x / length, y / length, z / length, w / length);
        }
    }

    /** A new quaternion t of the way from this one to q along the shortest arc. */
    public Quaternion slerp(Quaternion q, float t) {
        float cos = dot(q);
        float sign = cos < 0 ? -1f : 1f;
        cos *= sign;
        float from = 1 - t, to = t;
        if (cos < 0.9999f) {
            double angle = Math.acos(cos);
            double sin = Math.sin(angle);
            from = (float) (Math.sin(from * angle) / sin);
            to = (float) (Math.sin(to * angle) / sin);
        }
        to *= sign;
        Quaternion result = new Quaternion(from * x + to * q.x, from * y + to * q.y,
                from * z + to * q.z, from * w + to * q.w);
        result.normalize();
        return result;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + "," + w;
    }
}
