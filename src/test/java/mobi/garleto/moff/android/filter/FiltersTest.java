/*
 * Feeds hand-made samples to LowPassFilter, GravityFilter and LeftHandedFilter and checks what
 * each passes on. GravityFilter and LeftHandedFilter report to a shared recorder that flattens
 * each callback into one ten-value row in out. LowPassFilter reports to a MoffSensorListener that
 * collects accel rows and quaternion arrays.
 */
package mobi.garleto.moff.android.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

import mobi.garleto.moff.lib.MoffDevice;

/** The sensor filters, fed samples. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    /**
     * One row per callback, in arrival order.
     */
    private final List<float[]> out = new ArrayList<>();

    /** What GravityFilter hands on: user accel, gravity and the quaternion x, y, z, w, in one row. */
    private final GravityFilter.Listener recorder = (moff, time, userAccel, gravity, q) -> out.add(new float[]{
            userAccel.x, userAccel.y, userAccel.z, gravity.x, gravity.y, gravity.z, q.x, q.y, q.z, q.w});

    @Test
    public void lowPassKeepsAlphaOfThePreviousAccelAndPassesTheRestOn() {
        final List<float[]> accels = new ArrayList<>();
        final List<float[]> quaternions = new ArrayList<>();
        MoffDevice.MoffSensorListener sink = new MoffDevice.MoffSensorListener() {
            @Override
            public void onGyroAccelValueChanged(MoffDevice device, int unixTime, float[] accel, float[] gyro) {
                // Keeps the first gyro value beside the filtered accel, which shows gyro passing
                // through unchanged.
                accels.add(new float[]{accel[0], accel[1], accel[2], gyro[0]});
            }

            @Override
            public void onQuaternionValueChanged(MoffDevice device, int unixTime, float[] wxyz) {
                quaternions.add(wxyz);
            }
        };
        LowPassFilter filter = new LowPassFilter(sink);
        filter.onGyroAccelValueChanged(null, 0, new float[]{1, 0, 0}, new float[]{5, 0, 0});
        // With the default alpha of 0.9, the first sample passes as it is, and the second becomes
        // 0.9·(1,0,0) + 0.1·(0,1,0) = (0.9, 0.1, 0).
        filter.onGyroAccelValueChanged(null, 0, new float[]{0, 1, 0}, new float[]{6, 0, 0});
        float[] wxyz = {1, 0, 0, 0};
        filter.onQuaternionValueChanged(null, 0, wxyz);
        assertArrayEquals(new float[]{1, 0, 0, 5}, accels.get(0), 0f);
        assertArrayEquals(new float[]{0.9f, 0.1f, 0, 6}, accels.get(1), 1e-6f);
        // assertEquals on arrays compares identity, so the same quaternion array is handed on.
        assertEquals(wxyz, quaternions.get(0));

        LowPassFilter light = new LowPassFilter(sink, 0.25f);
        light.onGyroAccelValueChanged(null, 0, new float[]{0, 0, 0}, new float[3]);
        // With alpha 0.25: 0.25·0 + 0.75·4 = 3, and this second sample is row 3 of accels.
        light.onGyroAccelValueChanged(null, 0, new float[]{4, 0, 0}, new float[3]);
        assertEquals(3f, accels.get(3)[0], 1e-6f);
    }

    @Test
    public void gravityFilterSplitsGravityFromTheUsersAcceleration() {
        GravityFilter filter = new GravityFilter(recorder);
        filter.onQuaternionValueChanged(null, 0, new float[]{1, 0, 0, 0});
        // A quaternion arriving before any accel sample produces no output.
        assertEquals(0, out.size());

        filter.onGyroAccelValueChanged(null, 0, new float[]{0.5f, 0, 1}, new float[3]);
        filter.onQuaternionValueChanged(null, 0, new float[]{1, 0, 0, 0});
        // Accel in g is scaled by 9.80665. The identity orientation gives gravity (0, 0, 9.80665),
        // and subtracting it from (0.5, 0, 1) g leaves a user accel of (0.5·9.80665, 0, 0).
        assertArrayEquals(new float[]{0.5f * 9.80665f, 0, 0, 0, 0, 9.80665f, 0, 0, 0, 1}, out.get(0), 1e-4f);
    }

    @Test
    public void leftHandedFilterMirrorsYAndTurnsTheQuaternionHalfAboutX() {
        LeftHandedFilter filter = new LeftHandedFilter(recorder);
        filter.onValuesChanged(null, 0, new Vector3(1, 2, 3), new Vector3(0, 4, 5), new Quaternion());
        // y of both accel and gravity is negated, and the default Quaternion comes out with x = 1
        // and w = 0, a 180° turn about x.
        assertArrayEquals(new float[]{1, -2, 3, 0, -4, 5, 1, 0, 0, 0}, out.get(0), 1e-6f);
    }
}
