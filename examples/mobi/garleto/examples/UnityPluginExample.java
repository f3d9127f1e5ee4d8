package mobi.garleto.examples;

import static mobi.garleto.moff.lib.MoffBandStandIn.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.garleto.moff.lib.MoffBandStandIn;
import mobi.garleto.moffunityplugin.MoffLib;

/**
 * Does Unity's part, and no more: calls the plug-in in Unity's order against two bands and one
 * other device (stand-ins), letting time pass between calls. Every UnitySendMessage is printed.
 * Run it with: mvn -q test -Dtest=UnityPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    @Test
    public void run() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MoffBandStandIn near = MoffBandStandIn.inRange("00:11:22:33:44:01", "Moff", -48);
        MoffBandStandIn far = MoffBandStandIn.inRange("00:11:22:33:44:02", "Moff", -71);
        MoffBandStandIn.inRange("00:11:22:33:44:03", "Speaker", -60);

        MoffLib moffLib = MoffLib.getInstance();
        moffLib.init();
        moffLib.start();
        System.out.println("isBluetoothPoweredOn " + moffLib.isBluetoothPoweredOn());
        moffLib.scan("scan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        moffLib.startConnectDevices("connect");
        settle();
        // The weakest band is connected first; its first notification after setup reports it
        // connected, and the next band is connected.
        far.sendBatteryLevel(80);
        settle();
        near.sendBatteryLevel(90);
        settle();

        String both = near.device.getAddress() + "," + far.device.getAddress();
        moffLib.setMotionDetectors(both, "left,right");
        moffLib.setInitialHeadingOffset(near.device.getAddress());
        near.playMovement();
        near.sendBatteryLevel(89);
        near.pressButton();
        near.pressButton();

        far.dropLink();
        moffLib.disconnect();
        settle();
        moffLib.stop();
        System.out.println("scans running " + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        System.out.println("LED after disconnect " + near.ledColor() + ", GATT closed " + near.isClosed());
    }
}
