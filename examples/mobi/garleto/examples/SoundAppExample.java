package mobi.garleto.examples;

import static mobi.garleto.moff.lib.MoffBandStandIn.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.app.MoffAppPlayer;
import mobi.garleto.moff.android.app.PostureDetector;
import mobi.garleto.moff.android.common.FileUtils;
import mobi.garleto.moff.android.filter.GravityFilter;
import mobi.garleto.moff.android.filter.LowPassFilter;
import mobi.garleto.moff.lib.ConnectionListener;
import mobi.garleto.moff.lib.MoffBandStandIn;
import mobi.garleto.moff.lib.MoffDevice;
import mobi.garleto.moff.lib.MoffManager;
import mobi.garleto.server.api.log.LogWriter;

/**
 * The libraries as an app uses them, with a band stand-in: copies the built-in apps out of the
 * assets, loads them, scans and connects with the SDK, sets the LED, logs the raw data and plays
 * the drums sub-app from the band's movements. Run it with: mvn -q test -Dtest=SoundAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class SoundAppExample {

    @Test
    public void run() throws IOException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Media files are the host's part: give each one a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));

        // getDir prefixes "app_" to the name, so the files land under app_moffapps/builtin, the
        // path BuiltinSoundsTest checks its guitar data source against.
        File builtinDir = new File(app.getDir("moffapps", Context.MODE_PRIVATE), "builtin");
        builtinDir.mkdirs();
        FileUtils.copyAllFiles(app.getAssets(), "builtin", builtinDir);
        List<MoffApp> apps = new ArrayList<>();
        MoffApp.loadBuiltIn(app.getAssets(), builtinDir, apps);
        for (MoffApp moffApp : apps) {
            System.out.println("app " + moffApp.id + " (" + moffApp.en + ", " + moffApp.className + "): "
                    + moffApp.getSubAppList().size() + " sub-app, icon " + moffApp.getIconFilePath());
        }
        // apps.get(4) needs at least five built-in apps; with fewer, this throws
        // IndexOutOfBoundsException.
        final MoffApp.SubApp drums = apps.get(4).getSubAppList().get(0);
        final MoffAppPlayer player = new MoffAppPlayer(app, drums, PostureDetector.Hand.Right, null);
        // The writer is created inside the listener, and a captured local must be effectively
        // final, so this final list holds it for the code after connection.
        final List<LogWriter> logs = new ArrayList<>();

        // MoffBandStandIn.inRange requires Bluetooth to be on, and its scan result must be added
        // before the scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MoffBandStandIn band = MoffBandStandIn.inRange("00:11:22:33:44:01", "Moff", -52);
        MoffManager.init(app);
        MoffManager manager = MoffManager.getInstance();
        manager.onStart(new ConnectionListener() {
            @Override
            public void onConnected(MoffDevice moff) {
                System.out.println("connected " + moff.getAddress() + ", serial number " + moff.getSerialNumber());
                moff.setLedColor(MoffDevice.LED.BLUE);
                logs.add(new LogWriter(app.getFilesDir(), moff, drums));
                // logs.get(0) is the writer just added; only one band is in range, so only one
                // writer is ever added.
                moff.setRawEventListener(logs.get(0));
                moff.setSensorListener(new LowPassFilter(new GravityFilter(player), 0.1f));
            }

            @Override
            public void onDisconnected(MoffDevice moff) {
                System.out.println("disconnected " + moff.getAddress());
            }
        });
        manager.startScanMoffDevice();
        // The scan is stopped at once; its result list is exactly what startConnectToDevices
        // receives.
        List<String> found = manager.stopScanMoffDevice();
        System.out.println("found " + found);
        manager.startConnectToDevices(found);
        // settle idles the main looper until it has stayed idle for ten checks, letting the posted
        // connection and the queued GATT setup run.
        settle();
        band.sendBatteryLevel(77);
        settle();
        // ledColor prints -1 if the LED characteristic was never written.
        System.out.println("LED colour written " + band.ledColor());

        // Each pose sends an accel/gyro notification and then a quaternion notification; the
        // sequence includes a 400 ms real-time sleep.
        band.playMovement();
        // The writer is closed before its two files are read back through GZIPInputStream.
        logs.get(0).closeLogFiles();
        for (File log : new File[]{logs.get(0).getAccelGyroLogFile(), logs.get(0).getQuaternionLogFile()}) {
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(log))) {
                // readAllBytes counts the decompressed bytes, not the size of the file on disk.
                System.out.println("log " + log.getName() + ": " + in.readAllBytes().length + " bytes of records");
            }
        }
        // onStop is followed by settle so the disconnect work runs before the player is destroyed.
        manager.onStop();
        settle();
        player.destroy();
    }
}
