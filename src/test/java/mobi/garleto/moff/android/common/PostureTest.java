/*
 * Drives PostureDetector through an anonymous MoffAppWithBgm subclass whose callback is a dynamic
 * proxy logging each event name with its last argument. It then checks the PostureUtil
 * calculations directly: vertical attitude bands, hand direction, quaternion-to-Euler conversion,
 * gravity, magnitude, and removal of yaw and bank. Samples enter through TestSupport.sample, whose
 * last argument the detector reports as magnitude. Thread.sleep spaces swings beyond the 350 ms
 * window between magnitude events.
 */
package mobi.garleto.moff.android.common;

import static mobi.garleto.moff.lib.MoffBandStandIn.orientation;
import static mobi.garleto.testing.TestSupport.sample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

import mobi.garleto.moff.android.app.MoffAppWithBgm;
import mobi.garleto.moff.android.app.MotionDetectorCallback;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.PostureUtil.ArmHorizontalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.ArmVerticalAttitude;
import mobi.garleto.moff.android.common.PostureUtil.HandDirection;
import mobi.garleto.testing.TestSupport;

/** Posture rules and the events PostureDetector derives from them. */
@RunWith(RobolectricTestRunner.class)
public class PostureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the proxy in callback order with one string per event, such as "DetectMagnitude
     * GroundBack".
     */
    private final List<String> events = new ArrayList<>();

    /** A detector that hands each event, with its last argument, to events. */
    private PostureDetector detector() throws Exception {
        MotionDetectorCallback recorder = (MotionDetectorCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MotionDetectorCallback.class}, (proxy, method, args) -> {
                    // onSensorUpdate is skipped, so only the named posture events are recorded.
                    if (!method.getName().equals("onSensorUpdate")) {
                        // substring(2) drops the leading "on", so onHandDirectionChanged is logged
                        // as HandDirectionChanged.
                        events.add(method.getName().substring(2) + " " + args[args.length - 1]);
                    }
                    // Each callback is answered with null, which fits methods returning void.
                    return null;
                });
        // The trailing braces create an anonymous subclass; its sub-app has no sounds and empty
        // contents, so only the detector's events matter.
        return new MoffAppWithBgm(recorder, PostureDetector.Hand.Right,
                TestSupport.app(folder.newFolder(), TestSupport.subApp("1", new String[0], "")).getSubAppList().get(0)) {
        };
    }

    @Test
    public void theDetectorReportsVerticalMotionAttitudesHandDirectionAndMagnitude() throws Exception {
        PostureDetector detector = detector();
        // A flat band gives GroundPalm. The pitch then goes to -0.5 (motion Down, BaseDown), to
        // -1.2 (Down, tip toward the ground) and back to 0 (DownUp, Base, GroundPalm).
        sample(detector, 0, 0, 0, 0);
        sample(detector, 0, -0.5f, 0, 0);
        sample(detector, 0, -1.2f, 0, 0);
        sample(detector, 0, 0, 0, 0);
        // Turning the angles to -1.4 and 3.1 during a 1.3 g swing puts the back of the hand down
        // and makes the horizontal attitude RightMiddle.
        sample(detector, -1.4f, 0, 3.1f, 1.3f);
        Thread.sleep(360);
        sample(detector, -1.4f, 0, 3.1f, 1.3f);
        sample(detector, -1.4f, 0, 3.1f, 1.3f);
        // Across all seven samples, only one magnitude event appears, tagged with the hand
        // direction current at that moment.
        assertEquals(Arrays.asList("HandDirectionChanged GroundPalm",
                "DetectVerticalMotion Down", "DetectArmAttitudeChanged BaseDown",
                "DetectArmAttitudeChanged Down", "HandDirectionChanged GroundTip",
                "DetectVerticalMotion DownUp", "DetectArmAttitudeChanged Base", "HandDirectionChanged GroundPalm",
                "HandDirectionChanged GroundBack", "DetectHorizontalArmAttitudeChanged RightMiddle",
                "DetectMagnitude GroundBack"), events);
        // getMagnitude holds the last sample's value.
        assertEquals(1.3f, detector.getMagnitude(), 1e-4f);

        // Detached, the detector goes on to a next sample with nobody to tell.
        detector.setCallback((MotionDetectorCallback) null);
        sample(detector, 0, -1.2f, 0, 0);
        // Still 11: with the callback cleared, no further event is recorded.
        assertEquals(11, events.size());
    }

    @Test
    public void aSwingBelow1Point2GOrWithin350MsOfTheLastIsNoMagnitudeEvent() throws Exception {
        PostureDetector detector = detector();
        sample(detector, 0, 0, 0, 1.5f);
        Thread.sleep(360);
        sample(detector, 0, 0, 0, 1.19f);
        sample(detector, 0, 0, 0, 1.2f);
        sample(detector, 0, 0, 0, 2f);
        // Only one of the four swings is reported as a magnitude event.
        assertEquals(Arrays.asList("HandDirectionChanged GroundPalm", "DetectMagnitude GroundPalm"), events);
    }

    @Test
    public void verticalAttitudeBandsFollowThePitch() {
        // The expected bands are 1.1 Up, 0.7 BaseUp, 0.5 and -0.2 Base, -0.5 BaseDown, -0.9 Base
        // and -1.1 Down.
        float[] pitches = {1.1f, 0.7f, 0.5f, -0.2f, -0.5f, -0.9f, -1.1f};
        ArmVerticalAttitude[] expected = {ArmVerticalAttitude.Up, ArmVerticalAttitude.BaseUp, ArmVerticalAttitude.Base,
                ArmVerticalAttitude.Base, ArmVerticalAttitude.BaseDown, ArmVerticalAttitude.Base, ArmVerticalAttitude.Down};
        for (int i = 0; i < pitches.length; i++) {
            assertEquals(expected[i], PostureUtil.calcArmVerticalAttitude(new Euler(0, pitches[i], 0)));
        }
    }

    @Test
    public void handDirectionFollowsTheFirstAxisNearGravity() {
        // Gravity along +z gives GroundPalm; equal x and z gives GroundTip, so x is checked first;
        // -y gives GroundLittle.
        assertEquals(HandDirection.GroundPalm, PostureUtil.calcHandDirection(new Vector3(0, 0, 9.81f)));
        assertEquals(HandDirection.GroundTip, PostureUtil.calcHandDirection(new Vector3(9f, 0, 9f)));
        assertEquals(HandDirection.GroundLittle, PostureUtil.calcHandDirection(new Vector3(0, -9f, 0)));
        // Neither z = 10 nor x = y = 6 comes close enough to an axis, so no direction is found.
        assertNull(PostureUtil.calcHandDirection(new Vector3(0, 0, 10f)));
        assertNull(PostureUtil.calcHandDirection(new Vector3(6f, 6f, 0)));
    }

    @Test
    public void eulerAnglesGravityAndMagnitudeComeFromTheQuaternion() {
        // orientation builds a quaternion from heading, attitude and bank, and converting it back
        // recovers the same three angles.
        Euler euler = PostureUtil.quaternionToEuler(orientation(0.4f, -0.3f, 1.2f));
        assertArrayEquals(new float[]{0.4f, -0.3f, 1.2f}, new float[]{euler.getHeading(), euler.getAttitude(), euler.getBank()}, 1e-5f);
        // At an attitude of π/2, heading and bank cannot be told apart (gimbal lock), so bank
        // comes back as 0.
        Euler locked = PostureUtil.quaternionToEuler(orientation(0, 1.5707964f, 0.5f));
        assertEquals(0f, locked.getBank(), 0f);
        assertEquals(Math.PI / 2, locked.getAttitude(), 1e-3);
        // Each angle is shown in degrees to two decimals, in heading, attitude, bank order.
        assertEquals("22.92°, -17.19°, 68.75°", euler.toDegreesString());

        // The identity quaternion, given w first, puts gravity straight along +z at 9.80665.
        Vector3 gravity = PostureUtil.getGravity(new float[]{1, 0, 0, 0}, null);
        assertArrayEquals(new float[]{0, 0, 9.80665f}, new float[]{gravity.x, gravity.y, gravity.z}, 1e-5f);
        // Magnitude is the vector's length divided by 9.80665, so an acceleration of 2 g gives 2.
        assertEquals(2f, PostureUtil.calcMagnitude(new Vector3(0, 9.80665f * 2, 0)), 1e-5f);
    }

    @Test
    public void yawAndBankRemovalKeepTheOtherAngles() {
        Quaternion noYaw = PostureUtil.removeYawRotation(orientation(0.4f, -0.3f, 1.2f), null, null, null);
        // The absolute dot product equals 1 whether the result is q or -q, both being the same
        // rotation; only heading is removed, and attitude and bank stay.
        assertEquals(1f, Math.abs(noYaw.dot(orientation(0, -0.3f, 1.2f))), 1e-5f);
        Quaternion noBank = PostureUtil.removeBankRotation(orientation(0.4f, -0.3f, 1.2f), null, null, null);
        assertEquals(1f, Math.abs(noBank.dot(orientation(0.4f, -0.3f, 0))), 1e-5f);
        // Base's quaternion has unit length.
        assertEquals(ArmHorizontalAttitude.Base.quaternion.dot(ArmHorizontalAttitude.Base.quaternion), 1f, 1e-5f);
    }
}
