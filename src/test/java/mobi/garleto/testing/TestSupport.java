package mobi.garleto.testing;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

import mobi.garleto.moff.android.common.PostureUtil;
import mobi.garleto.moff.android.filter.GravityFilter;
import mobi.garleto.moff.lib.MoffBandStandIn;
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
