/*
 * Exercises MoffApp loading and MoffAppPlayer playback under Robolectric, with RecordingSoundPool
 * shadowing the sound pool so each sound file name played lands in its static played list. Apps
 * are written into a TemporaryFolder through the TestSupport helpers app, subApp and content, then
 * loaded back, and their resolved paths and parsed conditions are checked. The player tests push
 * samples through TestSupport.sample and compare played with the expected sound names in order.
 * The BGM is observed instead through the shadowed MediaPlayers that TestSupport.trackMediaPlayers
 * collects.
 */
package mobi.garleto.moff.android.app;

import static mobi.garleto.testing.TestSupport.app;
import static mobi.garleto.testing.TestSupport.content;
import static mobi.garleto.testing.TestSupport.sample;
import static mobi.garleto.testing.TestSupport.subApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import mobi.garleto.examples.RecordingSoundPool;
import mobi.garleto.moff.android.app.MoffApp.SubApp.Content.Condition;
import mobi.garleto.moff.android.common.FileUtils;
import mobi.garleto.testing.TestSupport;

/** Sound apps read from their folders, and MoffAppPlayer playing them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class MoffAppTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so folder names such as "app"
     * can repeat from test to test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // played is static on the shadow class, so without clearing it, sounds from an earlier
        // test would appear in the next test's assertions.
        RecordingSoundPool.played.clear();
    }

    @Test
    public void loadReadsTheAppItsSubAppsSoundsAndConditionsAndFindsTheirFiles() throws Exception {
        File dir = folder.newFolder("app");
        // The sub-app declares hit as hit.ogg and gone as gone.mp3, but only hit.mp3 is written to
        // the folder. The assertions below show hit is still found under another extension, while
        // gone stays unresolved.
        MoffApp app = app(dir, subApp("1", new String[]{"hit=hit.ogg", "gone=gone.mp3"},
                content("hit", new String[]{"Magnitude=1.5", "hand=3"}, new String[]{"Shake=1"})), "hit.mp3");

        assertEquals("test", app.id);
        assertEquals("TestApp", app.className);
        assertEquals("file://" + new File(dir, "icon.png").getAbsolutePath(), app.getIconFilePath());
        MoffApp.SubApp subApp = app.getSubAppList().get(0);
        assertEquals("1", subApp.id);
        assertEquals("file://" + new File(dir, "icon.png").getAbsolutePath(), subApp.getIconFilePath());
        assertEquals(new File(dir, "hit.mp3").getAbsolutePath(), subApp.getSoundList().get(0).getFilePath());
        assertNull(subApp.getSoundList().get(1).getFilePath());
        // No bgm key was written for this sub-app, so its BGM path is null rather than a missing
        // file's path.
        assertNull(subApp.getBgmFilePath());
        MoffApp.SubApp.Content content = subApp.getContentList().get(0);
        assertEquals("hit", content.sound);
        // Each string array passed to content becomes one group in conditionList. In the first
        // group, the lower-case key "hand" is still read as Type.Hand.
        List<Condition> group = content.conditionList.get(0);
        assertEquals(Arrays.asList(Condition.Type.Magnitude, Condition.Type.Hand), Arrays.asList(group.get(0).type, group.get(1).type));
        // Condition values stay strings exactly as written, so "1.5" is not turned into a number.
        assertEquals("1.5", group.get(0).value);
        // The unrecognised name Shake in the second group falls to Type.Other.
        assertEquals(Condition.Type.Other, content.conditionList.get(1).get(0).type);

        // A folder holding no app description loads as null rather than throwing.
        assertNull(MoffApp.load(folder.newFolder("empty")));
    }

    @Test
    public void appListsLoadFromAPlistAndFromTheBuiltInAssets() throws Exception {
        File dir = folder.newFolder("apps");
        new File(dir, "icon.png").createNewFile();
        File plist = new File(dir, "apps.plist");
        // Writes two app entries: a names its icon without an extension, b has no icon, and both
        // have empty subapps arrays.
        Files.write(plist.toPath(), ("<plist version=\"1.0\"><array>"
                + "<dict><key>id</key><string>a</string><key>icon</key><string>icon</string><key>subapps</key><array/></dict>"
                + "<dict><key>id</key><string>b</string><key>subapps</key><array/></dict>"
                + "</array></plist>").getBytes(StandardCharsets.UTF_8));
        List<MoffApp> apps = new ArrayList<>();
        // This load overload appends the parsed apps to the given list in plist order, resolving
        // their files against dir.
        MoffApp.load(plist, dir, apps);
        assertEquals(2, apps.size());
        // The bare name icon is found as icon.png in dir.
        assertEquals("file://" + new File(dir, "icon.png").getAbsolutePath(), apps.get(0).getIconFilePath());
        assertEquals("b", apps.get(1).id);

        Application context = RuntimeEnvironment.getApplication();
        File builtin = folder.newFolder("builtin");
        // The built-in assets are copied to disk first, and the loop below checks that every icon
        // path it gets points at a real file in that copy.
        FileUtils.copyAllFiles(context.getAssets(), "builtin", builtin);
        List<MoffApp> builtinApps = new ArrayList<>();
        MoffApp.loadBuiltIn(context.getAssets(), builtin, builtinApps);
        List<String> ids = new ArrayList<>();
        for (MoffApp app : builtinApps) {
            ids.add(app.id);
            assertTrue(new File(app.getIconFilePath().substring("file://".length())).isFile());
        }
        assertEquals(Arrays.asList("Ninja", "Baseball", "Sports", "Tennis", "Band", "Percussion", "Guitar", "Hero"), ids);
        // Index 4 is Band in the order above; the second sound of its first sub-app resolves under
        // the Band folder of the copy.
        MoffApp.SubApp drums = builtinApps.get(4).getSubAppList().get(0);
        assertEquals(new File(builtin, "Band/Drum-SD.mp3").getAbsolutePath(), drums.getSoundList().get(1).getFilePath());
    }

    /** up on an arm raised; palm on a swing with the palm down; hit on any other swing. */
    private MoffAppPlayer player() throws Exception {
        // Contents are tried in order, so palm (magnitude together with hand 3) comes before hit,
        // whose Magnitude=1.2 alone would match the same swing.
        MoffApp app = app(folder.newFolder("player"), "<dict><key>id</key><string>1</string><key>icon</key><string>icon</string>"
                        + "<key>bgm</key><string>bgm</string><key>sounds</key><array>"
                        + "<dict><key>id</key><string>up</string><key>file</key><string>up.mp3</string></dict>"
                        + "<dict><key>id</key><string>palm</string><key>file</key><string>palm.mp3</string></dict>"
                        + "<dict><key>id</key><string>hit</string><key>file</key><string>hit.mp3</string></dict>"
                        + "</array><key>contents</key><array>"
                        + content("up", new String[]{"VerticalMotion=0"}, new String[]{"Tone=1"})
                        + content("palm", new String[]{"Magnitude=1.2", "Hand=3"})
                        + content("hit", new String[]{"Tone=2"}, new String[]{"Magnitude=1.2"})
                        + "</array></dict>",
                "bgm.mp3", "up.mp3", "palm.mp3", "hit.mp3");
        return new MoffAppPlayer(RuntimeEnvironment.getApplication(), app.getSubAppList().get(0), PostureDetector.Hand.Right, null);
    }

    @Test
    public void thePlayerPlaysTheFirstContentWhoseConditionsHoldAndStartsTheBgm() throws Exception {
        // Tracking starts before the player is built, so the MediaPlayer it creates for the BGM is
        // captured.
        List<ShadowMediaPlayer> players = TestSupport.trackMediaPlayers();
        MoffAppPlayer player = player();
        // Drains the main looper so that anything the player queued there while being constructed
        // has run before samples arrive.
        ShadowLooper.idleMainLooper();
        sample(player, 0, 0, 0, 0);
        // The last sample argument is the magnitude in g; these first samples only move the second
        // angle, which the up content reacts to.
        sample(player, 0, 0.8f, 0, 0);
        assertEquals(Collections.singletonList("bgm.mp3"), TestSupport.playing(players));
        sample(player, 0, 0, 0, 0);
        // Waits past the 350 ms that must separate magnitude events, so the next swing is counted.
        Thread.sleep(360);
        // A 1.5 g swing with the band flat matches palm, the earlier content, so hit is not played
        // for it.
        sample(player, 0, 0, 0, 1.5f);
        Thread.sleep(360);
        // Turning the third angle to about π/2 takes the palm off the ground, so Hand=3 fails and
        // the swing falls through to hit.
        sample(player, 0, 0, 1.57f, 1.5f);
        assertEquals(Arrays.asList("up.mp3", "palm.mp3", "hit.mp3"), RecordingSoundPool.played);
    }

    @Test
    public void aSubAppWithoutBgmPlaysNoBgmAndAWeakMotionPlaysNothing() throws Exception {
        List<ShadowMediaPlayer> players = TestSupport.trackMediaPlayers();
        MoffApp app = app(folder.newFolder("quiet"), subApp("1", new String[]{"hit=hit.mp3"},
                content("hit", new String[]{"Magnitude=1.2"})), "hit.mp3");
        MoffAppPlayer player = new MoffAppPlayer(RuntimeEnvironment.getApplication(), app.getSubAppList().get(0), PostureDetector.Hand.Right, null);
        Thread.sleep(360);
        // 1.1 g is under the 1.2 threshold, so nothing plays; the 1.3 g swing below passes it.
        sample(player, 0, 0, 0, 1.1f);
        assertEquals(Collections.emptyList(), RecordingSoundPool.played);
        sample(player, 0, 0, 0, 1.3f);
        assertEquals(Collections.singletonList("hit.mp3"), RecordingSoundPool.played);
        // Without a bgm key, no MediaPlayer was ever created.
        assertTrue(players.isEmpty());
        player.destroy();
    }
}
