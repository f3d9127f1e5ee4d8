/*
 * Tests the four basic players (bike, guitar, loop and drum) and the bike's wave analysis under
 * Robolectric, feeding each one motion through the TestSupport helpers. Each player gets a sub-app
 * built in a fresh temporary folder whose sound files are named after their ids, so a recorded
 * name shows which sound was chosen. Sounds played through SoundPool are checked in
 * RecordingSoundPool.played, which holds file names. Sounds played through MediaPlayer are checked
 * through the shadow players that TestSupport tracks. setUp resets both records before each test.
 */
package mobi.garleto.moff.android.app;

import static mobi.garleto.testing.TestSupport.app;
import static mobi.garleto.testing.TestSupport.content;
import static mobi.garleto.testing.TestSupport.playing;
import static mobi.garleto.testing.TestSupport.sample;
import static mobi.garleto.testing.TestSupport.subApp;
import static mobi.garleto.testing.TestSupport.swing;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.SensorManager;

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
import org.traxnet.shadingzen.math.Quaternion;
import org.traxnet.shadingzen.math.Vector3;

import mobi.garleto.examples.RecordingSoundPool;
import mobi.garleto.moff.android.app.bike.MOFBasicBikePlayer;
import mobi.garleto.moff.android.app.bike.MOFWaveCharacteristic;
import mobi.garleto.moff.android.app.bike.MOFWaveData;
import mobi.garleto.moff.android.app.guitar.MOFBasicGuitarPlayer;
import mobi.garleto.moff.android.app.loop.MOFBasicLoopPlayer;
import mobi.garleto.moff.android.app.percussion.drum.MOFBasicDrumPlayer;
import mobi.garleto.testing.TestSupport;

/** The players that play a sub-app's sounds, each given motion. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class AppPlayersTest {
    /**
     * Radians per degree; the angle loops below count in degrees and convert with this.
     */
    private static final float DEGREE = (float) Math.PI / 180;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private List<ShadowMediaPlayer> players;

    @Before
    public void setUp() {
        // played is static and shared by every pool, so it is emptied before each test.
        RecordingSoundPool.played.clear();
        players = TestSupport.trackMediaPlayers();
    }

    /** A sub-app whose sounds are named by their ids, with these contents. */
    private MoffApp.SubApp subAppWith(String contents, String... ids) throws Exception {
        // For example, the ids "On" and "Idling" give the files On.mp3 and Idling.mp3 and the
        // sound entries "On=On.mp3" and "Idling=Idling.mp3".
        String[] sounds = new String[ids.length];
        String[] files = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            files[i] = ids[i] + ".mp3";
            sounds[i] = ids[i] + "=" + files[i];
        }
        // Every call gets a new folder, so sub-apps in one test never share files; the app's first
        // sub-app is returned.
        return app(folder.newFolder(), subApp("1", sounds, contents), files).getSubAppList().get(0);
    }

    @Test
    public void bikeStepsUpOnPalmDownSwingsAndTheRunSetsTheVolume() throws Exception {
        MOFBasicBikePlayer bike = new MOFBasicBikePlayer(context, PostureDetector.Hand.Right, null,
                subAppWith("", "On", "Idling", "Accel", "AccelDriving", "Start", "Driving"));
        swing(bike, 0, 0, 1.57f, 1.5f);
        swing(bike, 0, 0, 0, 1.3f);
        // The first two swings play nothing: one has a bank of 1.57 (the fourth argument), and the
        // other has a magnitude of 1.3.
        assertEquals(Collections.emptyList(), RecordingSoundPool.played);

        swing(bike, 0, 0, 0, 1.5f);
        assertEquals(Collections.singletonList("Idling.mp3"), playing(players));
        swing(bike, 0, 0, 0, 1.5f);
        assertEquals(Arrays.asList("Idling.mp3", "Driving.mp3"), playing(players));
        swing(bike, 0, 0, 0, 1.5f);
        // After three strong level swings, the pool has played On, then Start, then AccelDriving,
        // while two looping media players run.
        assertEquals(Arrays.asList("On.mp3", "Start.mp3", "AccelDriving.mp3"), RecordingSoundPool.played);

        // Six moving samples so far, each more than 200 ms apart: tone 6/32.
        swing(bike, 0, 0, 0, 0.5f);
        // 6/32 × 2 + 0.5 = 0.1875 × 2 + 0.5 = 0.875; players.get(5) is the sixth media player
        // created.
        assertEquals(6 / 32f * 2 + 0.5f, players.get(5).getLeftVolume(), 1e-6f);
        bike.destroy();
    }

    @Test
    public void bikeStartsOnTheKeyTurnAndAccelsOnTheTwist() throws Exception {
        MOFBasicBikePlayer bike = new MOFBasicBikePlayer(context, PostureDetector.Hand.Right, null,
                subAppWith("", "On", "Idling", "Accel", "AccelDriving", "Start", "Driving"));
        // Four samples at 0, −30, −60 and −90 degrees, converted to radians.
        for (int degrees = 0; degrees >= -90; degrees -= 30) {
            sample(bike, 0, 0, degrees * DEGREE, 0);
        }
        // Work the bike posts to the main looper runs here, before the pool and the media players
        // are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("On.mp3"), RecordingSoundPool.played);
        assertEquals(Collections.singletonList("Idling.mp3"), playing(players));

        // A full second of real time passes before the four samples at 7.5, 15, 22.5 and 30
        // degrees.
        Thread.sleep(1000);
        for (float degrees = 7.5f; degrees <= 30; degrees += 7.5f) {
            sample(bike, 0, degrees * DEGREE, 0, 0);
        }
        assertEquals(Arrays.asList("On.mp3", "Accel.mp3"), RecordingSoundPool.played);
    }

    @Test
    public void bikeWaveCountsTheTroughBackFromTheNewestSampleThenTheCrestBeforeIt() {
        MOFWaveData wave = new MOFWaveData(10);
        // The accel values are given in g and scaled by GRAVITY_EARTH, and they are divided back
        // below so the expected values stay in g.
        for (float g : new float[]{-1f, -2f, 1f, 1.5f}) {
            wave.update(new Quaternion(), new Vector3(0, 0, g * SensorManager.GRAVITY_EARTH));
        }
        MOFWaveCharacteristic characteristic = wave.analyzeCharacteristic(0.5f, 0.5f);
        assertEquals(2, characteristic.troughLength);
        assertEquals(2, characteristic.crestLength);
        assertEquals(2f, characteristic.maxAccLength, 1e-6f);
        List<Float> crest = new ArrayList<>();
        for (Vector3 accel : characteristic.crestAccels) {
            crest.add(accel.getZ() / SensorManager.GRAVITY_EARTH);
        }
        // The crest accels come out as −2, −2, −1 g, although the last two samples fed in were
        // positive.
        assertEquals(Arrays.asList(-2f, -2f, -1f), crest);
    }

    @Test
    public void guitarPlaysRhythmAtTheBaseAndASoloWithTheArmUp() throws Exception {
        MOFBasicGuitarPlayer guitar = new MOFBasicGuitarPlayer(context, PostureDetector.Hand.Right, null,
                subAppWith("", "1", "2", "3", "4", "5"));
        // Three swings of equal strength that differ only in their angle arguments each leave a
        // single different media player playing.
        swing(guitar, 0, 0, 0, 1.5f);
        assertEquals(Collections.singletonList("2.mp3"), playing(players));
        swing(guitar, 1.25f, 0, 0, 1.5f);
        assertEquals(Collections.singletonList("1.mp3"), playing(players));
        swing(guitar, 1.25f, 1.2f, 0, 1.5f);
        assertEquals(Collections.singletonList("3.mp3"), playing(players));
        guitar.destroy();
    }

    @Test
    public void loopPlaysDrivingAtTheRunsVolumeAndTheMatchingContentOnASwing() throws Exception {
        MOFBasicLoopPlayer loop = new MOFBasicLoopPlayer(context, PostureDetector.Hand.Right, null,
                subAppWith(content("hit", new String[]{"Magnitude=1.2"}), "Driving", "hit"));
        sample(loop, 0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Driving.mp3"), playing(players));
        swing(loop, 0, 0, 0, 1.5f);
        assertEquals(Collections.singletonList("hit.mp3"), RecordingSoundPool.played);
        // 2/32 = 0.0625 is the Driving player's left volume after one still sample and one swing.
        assertEquals(2 / 32f, players.get(0).getLeftVolume(), 1e-6f);
        loop.destroy();
    }

    @Test
    public void drumPlaysTheSoundWhoseToneMatchesTheHitPosition() throws Exception {
        MOFBasicDrumPlayer drum = new MOFBasicDrumPlayer(context, PostureDetector.Hand.Right, null,
                subAppWith(content("tom", new String[]{"Tone=1"}) + content("snare", new String[]{"Magnitude=1.2"}, new String[]{"Tone=2"}),
                        "tom", "snare"));
        // Only the two swings after the opening samples are expected to sound, with the tom first;
        // the swings differ only in their first angle argument, 0.75 and 3.
        sample(drum, 0, 0, 0, 0);
        sample(drum, 0, 0, 0, 1.5f);
        swing(drum, 0.75f, 0, 0, 1.5f);
        swing(drum, 3f, 0, 0, 1.5f);
        assertEquals(Arrays.asList("tom.mp3", "snare.mp3"), RecordingSoundPool.played);
        drum.destroy();
    }
}
