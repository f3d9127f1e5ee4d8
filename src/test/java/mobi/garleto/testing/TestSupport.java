package mobi.garleto.testing;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

import mobi.garleto.moff.android.app.MoffApp;
import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.android.filter.GravityFilter;
import mobi.garleto.moff.lib.ConnectionListener;
import mobi.garleto.moff.lib.MoffBandStandIn;
import mobi.garleto.moff.lib.MoffDevice;
import mobi.garleto.moff.lib.MoffManager;
import mobi.garleto.moffunityplugin.MoffLib;

/** What several tests share. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Forgets the process-wide MoffManager and MoffLib, which Robolectric keeps from one test to the next. */
    public static void resetSingletons() throws ReflectiveOperationException {
        setStatic(MoffManager.class, "sInstance", null);
        setStatic(MoffLib.class, "instance", null);
        setStatic(MoffLib.class, "foundDeviceList", null);
        UnityPlayer.sentMessages.clear();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A private field's value, declared by the owner's class or one of its superclasses. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Scans with the SDK, connects the band and returns its device once it is set up and reported. */
    public static MoffDevice connect(MoffBandStandIn band) throws Exception {
        resetSingletons();
        final List<MoffDevice> connected = new ArrayList<>();
        MoffManager.init(RuntimeEnvironment.getApplication());
        MoffManager.getInstance().onStart(new ConnectionListener() {
            @Override
            public void onConnected(MoffDevice moff) {
                connected.add(moff);
            }

            @Override
            public void onDisconnected(MoffDevice moff) {
            }
        });
        MoffManager.getInstance().startScanMoffDevice();
        MoffManager.getInstance().startConnectToDevices(MoffManager.getInstance().stopScanMoffDevice());
        MoffBandStandIn.settle();
        band.sendBatteryLevel(50);
        MoffBandStandIn.settle();
        return connected.get(0);
    }

    /**
     * Writes an app folder: MoffAppInfo.plist with these sub-app dicts, an icon, and an empty file
     * for each name given.
     */
    public static MoffApp app(File dir, String subApps, String... files) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, MoffApp.MANIFEST_NAME).toPath(), ("<plist version=\"1.0\"><dict>"
                + "<key>id</key><string>test</string><key>icon</key><string>icon</string>"
                + "<key>class</key><string>TestApp</string><key>subapps</key><array>" + subApps
                + "</array></dict></plist>").getBytes(StandardCharsets.UTF_8));
        new File(dir, "icon.png").createNewFile();
        for (String file : files) {
            new File(dir, file).createNewFile();
        }
        return MoffApp.load(dir);
    }

    /** A sub-app dict: its sounds as id=file pairs, then its contents as plist text. */
    public static String subApp(String id, String[] sounds, String contents) {
        StringBuilder xml = new StringBuilder("<dict><key>id</key><string>" + id
                + "</string><key>icon</key><string>icon</string><key>sounds</key><array>");
        for (String sound : sounds) {
            String[] idAndFile = sound.split("=");
            xml.append("<dict><key>id</key><string>").append(idAndFile[0]).append("</string><key>file</key><string>")
                    .append(idAndFile[1]).append("</string></dict>");
        }
        return xml.append("</array><key>contents</key><array>").append(contents).append("</array></dict>").toString();
    }

    /** A content dict playing sound when any group holds; each group is type=value conditions. */
    public static String content(String sound, String[]... groups) {
        StringBuilder xml = new StringBuilder("<dict><key>sound</key><string>" + sound + "</string><key>conditions</key><array>");
        for (String[] group : groups) {
            xml.append("<array>");
            for (String condition : group) {
                String[] typeAndValue = condition.split("=");
                xml.append("<dict><key>type</key><string>").append(typeAndValue[0]).append("</string><key>value</key><string>")
                        .append(typeAndValue[1]).append("</string></dict>");
            }
            xml.append("</array>");
        }
        return xml.append("</array></dict>").toString();
    }

    /** The messages sent to Unity through this method, oldest first. */
    public static List<String> messages(String method) {
        List<String> result = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] message : UnityPlayer.sentMessages) {
                if (message[1].equals(method)) {
                    result.add(message[2]);
                }
            }
        }
        return result;
    }

    /**
     * One sample as GravityFilter hands it on: the band at this heading, pitch and bank (radians),
     * with magnitudeG of the user's own acceleration along its X axis.
     */
    public static void sample(GravityFilter.Listener listener, float heading, float pitch, float bank, float magnitudeG) {
        Quaternion q = MoffBandStandIn.orientation(heading, pitch, bank);
        Vector3 gravity = PostureUtil.getGravity(new float[]{q.w, q.x, q.y, q.z}, null);
        listener.onValuesChanged(null, 0, new Vector3(magnitudeG * 9.80665f, 0, 0), gravity, q);
    }

    /** A sample after more than 350 ms of real time, so it may be a swing, then the main looper's work. */
    public static void swing(GravityFilter.Listener listener, float heading, float pitch, float bank, float magnitudeG)
            throws InterruptedException {
        Thread.sleep(360);
        sample(listener, heading, pitch, bank, magnitudeG);
        ShadowLooper.idleMainLooper();
    }

    /** Every MediaPlayer made from now on, each media file 200 ms long. */
    public static List<ShadowMediaPlayer> trackMediaPlayers() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The file names of the players now playing. */
    public static List<String> playing(List<ShadowMediaPlayer> players) throws ReflectiveOperationException {
        List<String> result = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                String source = (String) field(player.getDataSource(), "dataSource");
                result.add(source.substring(source.lastIndexOf('/') + 1));
            }
        }
        return result;
    }
}
