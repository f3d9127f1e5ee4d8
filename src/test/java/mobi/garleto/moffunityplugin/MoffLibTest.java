/*
 * Drives MoffLib through the calls Unity makes (init, start, scan, connect, detector setup,
 * disconnect) against Robolectric's Bluetooth shadows and the band objects placed in range, and
 * checks the messages collected in UnityPlayer.sentMessages. setUp clears the shared singletons
 * and the message list, so each test starts from a fresh MoffLib. The helpers chain calls in the
 * order the library needs: start a scan, let 2 s pass on the main looper so the scan ends,
 * connect, then make each band notify so it is reported as connected. fields and column split the
 * comma-joined message text so an assertion can pick a value by its position.
 */
package mobi.garleto.moffunityplugin;

import static mobi.garleto.moff.lib.MoffBandStandIn.orientation;
import static mobi.garleto.moff.lib.MoffBandStandIn.settle;
import static mobi.garleto.testing.TestSupport.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.lib.MoffBandStandIn;
import mobi.garleto.moff.lib.MoffManager;
import mobi.garleto.testing.TestSupport;
import moff.mobi.moffunityplugin.Hoge;

/** The Unity plug-in, called as Unity calls it, against band stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MoffLibTest {
    /**
     * NEAR is in range at -40 and FAR at -75; signal strength decides the order, weakest first, so
     * FAR is listed, set up and reported before NEAR.
     */
    private static final String NEAR = "00:11:22:33:44:01";
    private static final String FAR = "00:11:22:33:44:02";

    private Activity activity;
    private MoffBandStandIn near;
    private MoffBandStandIn far;
    private MoffLib moffLib;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Must run before getInstance below; otherwise the MoffLib and MoffManager of an earlier
        // test, with its found devices, would carry over.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init, because the permission requests checked later are read from this
        // activity's shadow.
        UnityPlayer.currentActivity = activity;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        near = MoffBandStandIn.inRange(NEAR, "Moff", -40);
        far = MoffBandStandIn.inRange(FAR, "Moff", -75);
        // A device in range that is not named "Moff", so scans see something the list must leave
        // out.
        MoffBandStandIn.inRange("00:11:22:33:44:03", "Speaker", -60);
        moffLib = MoffLib.getInstance();
    }

    /**
     * Tests use the scanner's registered callbacks to tell whether a scan is still running: none
     * left means it has stopped.
     */
    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Advances the main looper's clock and runs the delayed tasks that fall due, such as the end
     * of a 2 s scan.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Unity's first calls, then a scan of 2 s. */
    private void scanned() {
        moffLib.init();
        moffLib.start();
        moffLib.scan("");
        pass(2);
    }

    private void scanAndConnectBoth() throws InterruptedException {
        scanned();
        moffLib.startConnectDevices("");
        settle();
        reportBoth();
    }

    /** The weakest band is connected first; each reports itself set up with its first notification. */
    private void reportBoth() throws InterruptedException {
        // FAR goes first because it was connected first, and NEAR is only connected after FAR
        // reports; a notification from NEAR any earlier would find it not yet set up.
        far.sendBatteryLevel(50);
        settle();
        near.sendBatteryLevel(50);
        settle();
    }

    /** The fields of each message to this method, split at the commas. */
    private static List<List<String>> fields(String method) {
        // Field order is kept, and a message with no comma becomes a one-item list; for example
        // "a,b,0.5" gives [a, b, 0.5].
        List<List<String>> result = new ArrayList<>();
        for (String message : messages(method)) {
            result.add(Arrays.asList(message.split(",")));
        }
        return result;
    }

    @Test
    public void initReadiesTheManagerAndAsksForEachMissingPermission() throws ReflectiveOperationException {
        // Permissions are asked for one at a time: with none granted, only RECORD_AUDIO is
        // requested; once it is granted, the next init asks for ACCESS_COARSE_LOCATION.
        moffLib.init();
        MoffManager.getInstance();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        moffLib.init(activity.getApplicationContext());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The integer picks the dominant hand (0 gives Left, 1 gives Right), read by reflection
        // from the posture detector's field.
        moffLib.init(activity.getApplicationContext(), 0);
        assertEquals(PostureDetector.Hand.Left, TestSupport.field(TestSupport.field(moffLib, "postureDetector"), "mDominantHand"));
        moffLib.init(activity.getApplicationContext(), 1);
        assertEquals(PostureDetector.Hand.Right, TestSupport.field(TestSupport.field(moffLib, "postureDetector"), "mDominantHand"));
    }

    @Test
    public void isBluetoothPoweredOnFollowsTheAdapter() {
        assertTrue(moffLib.isBluetoothPoweredOn());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(moffLib.isBluetoothPoweredOn());
    }

    @Test
    public void scanListsTheMoffBandsOnceEachWeakestFirstAndStops() {
        String alsoFar = "00:11:22:33:44:04";
        MoffBandStandIn.inRange(alsoFar, "Moff", -75);
        moffLib.init();
        moffLib.start();
        moffLib.scan("");
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        // A sighting of NEAR delivered by hand while the scan runs sends no list yet, and in the
        // final list NEAR still appears once and last, so this -90 does not move it ahead.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(near.device, null, -90, 0));
        assertEquals(Collections.emptyList(), messages("deviceListCallBack"));

        pass(2);
        // After 2 s the scan ends by itself, leaving no callbacks, and sends one list: the two -75
        // bands, then NEAR at -40, with the "Speaker" device left out.
        assertEquals(Collections.singletonList("[" + FAR + ", " + alsoFar + ", " + NEAR + "]"), messages("deviceListCallBack"));
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void startConnectDevicesSetsEachBandUpInOrderAndReportsItOnceReady() throws InterruptedException {
        scanned();
        moffLib.startConnectDevices("");
        settle();
        // Setting up a band takes ten steps in this order: the LED write, four notifications
        // enabled, then five reads of device information.
        assertEquals(Arrays.asList("write ControlLed 0", "enable AccelGyroData", "enable QuaternionData",
                "enable BatteryLevel", "enable ButtonCtrl", "read SerialNumber", "read ModelNumber",
                "read ManufacturerName", "read FirmwareRevision", "read HardwareRevision"), far.received);
        // Set up but not yet reported: the first notification after setup does that, and the next
        // band is only connected then.
        assertEquals(Collections.emptyList(), messages("onConnectedCallBack"));
        assertEquals(Collections.emptyList(), near.received);

        far.sendBatteryLevel(50);
        settle();
        assertEquals(Collections.singletonList(FAR), messages("onConnectedCallBack"));
        // NEAR's ten setup steps begin only once FAR has been reported.
        assertEquals(10, near.received.size());
        near.sendBatteryLevel(50);
        settle();
        assertEquals(Arrays.asList(FAR, NEAR), messages("onConnectedCallBack"));
    }

    @Test
    public void startConnectDeviceConnectsOnlyTheListedBands() throws InterruptedException {
        scanned();
        // Only the listed address is connected; FAR receives nothing.
        moffLib.startConnectDevice(NEAR);
        settle();
        near.sendBatteryLevel(50);
        settle();
        assertEquals(Collections.singletonList(NEAR), messages("onConnectedCallBack"));
        assertEquals(Collections.emptyList(), far.received);
    }

    @Test
    public void tryToConnectMoffScansAgainAndConnectsTheTargetsOnceTheScanFindsBands() throws InterruptedException {
        moffLib.init();
        moffLib.start();
        // Targets are comma-joined. With no scan done yet, nothing connects at once and no scan
        // starts; 2 s later a scan begins, it ends 2 s after that, and then both targets are
        // connected, FAR first.
        moffLib.tryToConnectMoff(NEAR + "," + FAR);
        settle();
        assertEquals(Collections.emptyList(), near.received);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        pass(2);
        assertEquals(1, scanner().getScanCallbacks().size());
        pass(2);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        settle();
        reportBoth();
        assertEquals(Arrays.asList(FAR, NEAR), messages("onConnectedCallBack"));
    }

    @Test
    public void sensorMessagesCarryTheDecodedValues() throws InterruptedException {
        scanAndConnectBoth();
        // A pitch of 0.5 rad gives an accel x at field 2 of about -sin 0.5 = -0.479 and a z at
        // field 4 of about cos 0.5 = 0.878. The quaternion carries the half angle, sin 0.25 at
        // field 3 and cos 0.25 at field 5. The combined message repeats the accel values at fields
        // 2 to 4 and the six quaternion fields at 5 to 10.
        near.pose(orientation(0, 0.5f, 0), 0);

        List<String> accel = fields("onAccelCallBack").get(0);
        assertEquals(NEAR, accel.get(0));
        assertEquals(-Math.sin(0.5), Float.parseFloat(accel.get(2)), 1e-3);
        assertEquals(Math.cos(0.5), Float.parseFloat(accel.get(4)), 1e-3);
        List<String> quaternion = fields("onQuaternionCallBack").get(0);
        assertEquals(Math.sin(0.25), Float.parseFloat(quaternion.get(3)), 1e-6);
        assertEquals(Math.cos(0.25), Float.parseFloat(quaternion.get(5)), 1e-6);
        List<String> both = fields("onAccelQuaternionCallBack").get(0);
        assertEquals(accel.subList(2, 5), both.subList(2, 5));
        assertEquals(quaternion, both.subList(5, 11));

        // Two bands at rest, their samples interleaved: each quaternion goes with its own band's accel.
        near.sendAccelGyro(new float[]{0, 0, 1}, new float[]{0, 0, 0});
        // The samples arrive as NEAR accel, FAR accel, NEAR quaternion, FAR quaternion. Combined
        // messages 1 and 2 pair each quaternion with its own band's accel: NEAR's z of 1 at field
        // 4, and FAR's y of 1 at field 3. Bands at rest give no magnitude event.
        far.sendAccelGyro(new float[]{0, 1, 0}, new float[]{0, 0, 0});
        near.sendQuaternion(orientation(0, 0, 0));
        far.sendQuaternion(orientation(0, 0, (float) -Math.PI / 2));
        List<List<String>> paired = fields("onAccelQuaternionCallBack");
        assertEquals(NEAR, paired.get(1).get(0));
        assertEquals(1, Float.parseFloat(paired.get(1).get(4)), 1e-3);
        assertEquals(FAR, paired.get(2).get(0));
        assertEquals(1, Float.parseFloat(paired.get(2).get(3)), 1e-3);
        assertEquals(Collections.emptyList(), messages("onDetectMagnitudeCallBack"));
    }

    @Test
    public void aMovementGivesEachPostureEvent() throws InterruptedException {
        scanAndConnectBoth();
        // Each event type carries its value at its own field: 3 for vertical motion, 4 for the
        // arm, hand and horizontal events. The magnitude event carries its value at field 2, here
        // about 1.5.
        near.playMovement();

        assertEquals(Arrays.asList("Up", "UpDown"), column(fields("onDetectVerticalMotionCallBack"), 3));
        assertEquals(Arrays.asList("BaseUp", "Up", "Base"), column(fields("onDetectArmAttitudeChangedCallbBack"), 4));
        assertEquals(Arrays.asList("GroundPalm", "GroundWrist", "GroundPalm", "GroundThumb"),
                column(fields("onHandDirectionChangedCallBack"), 4));
        assertEquals(Collections.singletonList("LeftMiddle"), column(fields("onDetectHorizontalArmAttitudeChangedCallBack"), 4));
        List<List<String>> magnitude = fields("onDetectMagnitudeCallBack");
        assertEquals(1, magnitude.size());
        assertEquals(1.5f, Float.parseFloat(magnitude.get(0).get(2)), 0.01f);
        assertEquals(7, messages("onSensorUpdateCallBack").size());
    }

    /**
     * A row shorter than index + 1 throws, which fails the test instead of skipping the row.
     */
    private static List<String> column(List<List<String>> rows, int index) {
        List<String> result = new ArrayList<>();
        for (List<String> row : rows) {
            result.add(row.get(index));
        }
        return result;
    }

    @Test
    public void eachBandGetsItsOwnDetectorOnlyWhenBothListsMatch() throws InterruptedException {
        scanAndConnectBoth();
        // With two addresses but one hand, the two poses produce 1 arm message. With matching
        // lists, each band gets its own detector, and the same poses add 2 more, for 3.
        moffLib.setMotionDetectors(NEAR + "," + FAR, "left");
        near.pose(orientation(0, 0.8f, 0), 0);
        far.pose(orientation(0, 0.8f, 0), 0);
        assertEquals(1, messages("onDetectArmAttitudeChangedCallbBack").size());

        moffLib.setMotionDetectors(NEAR + "," + FAR, "left,right");
        near.pose(orientation(0, 0.8f, 0), 0);
        far.pose(orientation(0, 0.8f, 0), 0);
        assertEquals(3, messages("onDetectArmAttitudeChangedCallbBack").size());
    }

    @Test
    public void setInitialHeadingOffsetMakesTheBandsHeadingTheBase() throws InterruptedException {
        scanAndConnectBoth();
        moffLib.setMotionDetectors(NEAR, "right");
        // Turning to heading 1.0 rad reads as LeftMiddle. After setInitialHeadingOffset takes
        // NEAR's current heading as the base, the same pose reads as Base.
        near.pose(orientation(0, 0, 0), 0);
        near.pose(orientation(1.0f, 0, 0), 0);
        moffLib.setInitialHeadingOffset(NEAR);
        near.pose(orientation(1.0f, 0, 0), 0);
        assertEquals(Arrays.asList("LeftMiddle", "Base"), column(fields("onDetectHorizontalArmAttitudeChangedCallBack"), 4));
    }

    @Test
    public void batteryAndToggledButtonReachUnity() throws InterruptedException {
        scanAndConnectBoth();
        // Clears the messages sent while connecting, including reportBoth's battery level of 50,
        // so index 0 holds the 42.
        UnityPlayer.sentMessages.clear();
        near.sendBatteryLevel(42);
        // The button is reported as a toggle, each with the address: the first press gives true,
        // the second false.
        near.pressButton();
        near.pressButton();
        List<String> battery = fields("onBatteryLevelChangedCallBack").get(0);
        assertEquals(NEAR, battery.get(0));
        assertEquals("42", battery.get(2));
        assertEquals(Arrays.asList(NEAR + ",true", NEAR + ",false"), messages("onControlButtonPressedCallBack"));
    }

    @Test
    public void aDroppedBandIsReportedAndLosesItsDetector() throws InterruptedException, ReflectiveOperationException {
        scanAndConnectBoth();
        moffLib.setMotionDetectors(NEAR + "," + FAR, "left,right");
        // Only FAR's link drops; NEAR keeps its entry in mMotionDetectorMap.
        far.dropLink();
        assertEquals(Collections.singletonList(FAR), messages("onDisconnectedCallBack"));
        assertEquals(Collections.singleton(NEAR), ((Map<?, ?>) TestSupport.field(moffLib, "mMotionDetectorMap")).keySet());
    }

    @Test
    public void disconnectAndStopTurnEachLedOffThenCloseItsGattAndStopScanning() throws InterruptedException {
        scanAndConnectBoth();
        // Starts a scan so the test can show that disconnect stops it too. Each band's last
        // received step must be the LED write of 0, made before its GATT is closed.
        moffLib.scan("");
        moffLib.disconnect();
        settle();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        for (MoffBandStandIn band : Arrays.asList(near, far)) {
            assertEquals("write ControlLed 0", band.received.get(band.received.size() - 1));
            assertTrue(band.isClosed());
        }
        // stop follows disconnect, the order Unity calls them in; nothing is asserted about it.
        moffLib.stop();
    }

    @Test
    public void hogeLogsAnswersAndCallsUnityBack() {
        Hoge hoge = new Hoge();
        // FuncA logs its argument under the tag "Unity Native", FuncB returns it prefixed with
        // "Back ", and FuncC sends it to the named object's onCallBack through UnitySendMessage.
        hoge.FuncA("x");
        assertEquals("x", ShadowLog.getLogsForTag("Unity Native").get(0).msg);
        assertEquals("Back x", hoge.FuncB("x"));
        hoge.FuncC("Cube", "y");
        assertArrayEquals(new String[]{"Cube", "onCallBack", "y"}, UnityPlayer.sentMessages.get(0));
    }
}
