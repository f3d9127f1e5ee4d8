/*
 * Tests the players of the built-in sound sets, which load their sounds from the app's assets, by
 * feeding each one swings or samples through TestSupport. SoundPool sounds are compared through
 * asset(), which names an asset the same way RecordingSoundPool does when it loads from a file
 * descriptor. The expected and played names therefore match only when the same asset offset was
 * loaded. MediaPlayer sounds are compared by file name through playing(players). Timed behaviour
 * is driven by idling the main looper for set durations, and a few tests also sleep in real time
 * between samples.
 */
package mobi.garleto.moff.android.app;

import static mobi.garleto.testing.TestSupport.playing;
import static mobi.garleto.testing.TestSupport.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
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
import mobi.garleto.moff.android.app.guitar.MOFGuitarSoundHard;
import mobi.garleto.moff.android.app.guitar.MOFGuitarSoundStandard;
import mobi.garleto.moff.android.app.guitar.MOFGuitarSoundStarsNStripes;
import mobi.garleto.moff.android.app.hero.MOFHeroSoundMode1;
import mobi.garleto.moff.android.app.hero.MOFHeroSoundMode2;
import mobi.garleto.moff.android.app.hero.MOFHeroSoundMode3;
import mobi.garleto.moff.android.app.ninja.MOFNinjaSoundShuriken;
import mobi.garleto.moff.android.app.percussion.DrumPostureDetector;
import mobi.garleto.moff.android.app.percussion.MOFBandSoundDrum;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundBongo;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundConga;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundDjembe;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundShaker;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundTaiko;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundTambourine;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundTimbales;
import mobi.garleto.moff.android.app.percussion.MOFPercussionSoundVibraSlap;
import mobi.garleto.moff.android.app.sports.MOFBaseballSoundBatting;
import mobi.garleto.moff.android.app.sports.MOFSportsSoundGolf;
import mobi.garleto.moff.android.app.sports.MOFTennisSound;
import mobi.garleto.testing.TestSupport;

/** The players of the built-in sounds, each given motion. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class BuiltinSoundsTest {
    private static final PostureDetector.Hand RIGHT = PostureDetector.Hand.Right;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private List<ShadowMediaPlayer> players;

    @Before
    public void setUp() {
        // played is a static list shared by all pools, so it is emptied before each test.
        RecordingSoundPool.played.clear();
        players = TestSupport.trackMediaPlayers();
    }

    /** The name RecordingSoundPool gives a sound loaded from this asset. */
    private String asset(String path) throws IOException {
        // The name is "asset@" plus the descriptor's start offset in the resource APK, so it is
        // the same for every open of the same asset.
        return RecordingSoundPool.assetName(context.getAssets().openFd(path));
    }

    /**
     * Keeps the first angle argument of TestSupport.swing at 0 and passes pitch, bank and
     * magnitude through.
     */
    private static void swing(PostureDetector detector, float pitch, float bank, float magnitude) throws InterruptedException {
        TestSupport.swing(detector, 0, pitch, bank, magnitude);
    }

    @Test
    public void guitarSoundsPlayWhileSwingsComeAndStopASecondAfterTheLast() throws Exception {
        // An empty sub-app, with no sounds and no contents, is shared by all three guitar players.
        MoffApp.SubApp subApp = TestSupport.app(folder.newFolder(), TestSupport.subApp("1", new String[0], "")).getSubAppList().get(0);
        List<PostureDetector> guitars = Arrays.asList(new MOFGuitarSoundStandard(context, RIGHT, null, subApp),
                new MOFGuitarSoundHard(context, RIGHT, null, subApp), new MOFGuitarSoundStarsNStripes(context, RIGHT, null, subApp));
        // Any work the constructors post to the main looper runs before the first swing.
        ShadowLooper.idleMainLooper();
        for (PostureDetector guitar : guitars) {
            swing(guitar, 0, 0, 1.5f);
        }
        // One swing per guitar leaves three media players playing, one per sound set, in the order
        // the players were built.
        assertEquals(Arrays.asList("Boy-Guitar-Standard1.mp3", "Boy-Guitar-Hard01.mp3", "america.mp3"), playing(players));
        // The data source is read by reflection from its dataSource field and cast to String.
        String source = (String) TestSupport.field(players.get(0).getDataSource(), "dataSource");
        // The file is played from the copied built-in tree under app_moffapps, the name getDir
        // gives.
        assertTrue(source.endsWith("app_moffapps/builtin/Guitar/Boy-Guitar-Standard1.mp3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time after the last swing, no media player is left playing.
        assertEquals(Collections.emptyList(), playing(players));
    }

    @Test
    public void heroModesCycleThroughThreeSoundsAndARest() throws Exception {
        List<PostureDetector> heroes = Arrays.asList(new MOFHeroSoundMode1(context, RIGHT, null),
                new MOFHeroSoundMode2(context, RIGHT, null), new MOFHeroSoundMode3(context, RIGHT, null));
        // A call the player's state does not allow fails, as it does on a device.
        for (ShadowMediaPlayer player : players) {
            // ASSERT makes the shadow throw on a call that the player's current state does not
            // allow.
            player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        }
        List<String> heard = new ArrayList<>();
        // Each of five rounds swings every mode once, records what plays as one space-joined line,
        // then lets a second pass. The expected lines step through sounds 1, 2 and 3, go silent in
        // round four, and return to sound 1 in round five.
        for (int i = 0; i < 5; i++) {
            for (PostureDetector hero : heroes) {
                swing(hero, 0, 0, 1.5f);
            }
            heard.add(String.join(" ", playing(players)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(Arrays.asList("gesture01.mp3 transformation02_1.mp3 transformation03_1.mp3",
                "gesture02.mp3 transformation02_2.mp3 transformation03_2.mp3",
                "gesture03.mp3 transformation02_3.mp3 transformation03_3.mp3", "",
                "gesture01.mp3 transformation02_1.mp3 transformation03_1.mp3"), heard);
    }

    @Test
    public void ninjaThrowsAShurikenOnASwingAndRunsWhenTheHandPointsDown() throws Exception {
        MOFNinjaSoundShuriken ninja = new MOFNinjaSoundShuriken(context, RIGHT, null);
        List<String> shuriken = Arrays.asList(asset("builtin/Ninja/shuriken_101.mp3"),
                asset("builtin/Ninja/shuriken_102.mp3"), asset("builtin/Ninja/shuriken_103.mp3"));
        // Any one of the three shuriken sounds is accepted for the throw, since the test does not
        // depend on which one is chosen.
        swing(ninja, 0, 0, 1.5f);
        assertTrue(shuriken.contains(RecordingSoundPool.played.get(0)));
        // A pitch of −1.3 with no swing strength gives the run sound as the second entry.
        swing(ninja, -1.3f, 0, 0);
        assertEquals(asset("builtin/Ninja/run_101.mp3"), RecordingSoundPool.played.get(1));
        ninja.destroy();
    }

    @Test
    public void eachPercussionSetPlaysItsSampleForTheTomPosition() throws Exception {
        List<PostureDetector> sets = Arrays.asList(new MOFBandSoundDrum(context, RIGHT, null),
                new MOFPercussionSoundBongo(context, RIGHT, null), new MOFPercussionSoundConga(context, RIGHT, null),
                new MOFPercussionSoundDjembe(context, RIGHT, null), new MOFPercussionSoundShaker(context, RIGHT, null),
                new MOFPercussionSoundTaiko(context, RIGHT, null), new MOFPercussionSoundTambourine(context, RIGHT, null),
                new MOFPercussionSoundTimbales(context, RIGHT, null), new MOFPercussionSoundVibraSlap(context, RIGHT, null));
        // One strong, still sample per set; played must list the nine sounds in the same order as
        // the sets.
        for (PostureDetector set : sets) {
            sample(set, 0, 0, 0, 1.5f);
        }
        assertEquals(Arrays.asList(asset("builtin/Band/Drum-MTom.mp3"), asset("builtin/Percussion/bongo/bongos_1.mp3"),
                asset("builtin/Percussion/conga/congas_1.mp3"), asset("builtin/Percussion/djembe/Djembe_1.mp3"),
                asset("builtin/Percussion/shacker/shacker_1.mp3"), asset("builtin/Percussion/taiko/taiko_1.mp3"),
                asset("builtin/Percussion/tambourine/tambourine_1.mp3"), asset("builtin/Percussion/timbale/timbales_1.mp3"),
                asset("builtin/Percussion/vibraslap/vibra_slap.mp3")), RecordingSoundPool.played);

        ((MOFPercussionSoundTimbales) sets.get(7)).onDrumEvent(DrumPostureDetector.Position.FloorTom);
        assertEquals(asset("builtin/Percussion/timbale/timbales_3.mp3"), RecordingSoundPool.played.get(9));
    }

    @Test
    public void drumHitsNeedAStrongMotionAPauseAndAPosition() throws Exception {
        MOFBandSoundDrum drum = new MOFBandSoundDrum(context, RIGHT, null);
        // Of these five samples, only two produce a sound, snare then mid tom. The 210 ms
        // real-time sleeps separate the samples that follow them.
        sample(drum, 0, 0, 0, 1.0f);
        sample(drum, 0.75f, 0, 0, 1.5f);
        sample(drum, 0, 0, 0, 1.5f);
        Thread.sleep(210);
        sample(drum, 3f, 0, 0, 1.5f);
        Thread.sleep(210);
        sample(drum, 0, 0, 0, 1.5f);
        assertEquals(Arrays.asList(asset("builtin/Band/Drum-SD.mp3"), asset("builtin/Band/Drum-MTom.mp3")),
                RecordingSoundPool.played);
        drum.destroy();
    }

    @Test
    public void battingPicksTheSoundByTheSwingsStrengthWithTheArmLevel() throws Exception {
        MOFBaseballSoundBatting batting = new MOFBaseballSoundBatting(context, RIGHT, null);
        // Five swings produce three sounds. The two weakest swings differ from the rest only in
        // magnitude, and the last differs only in having a pitch of 1.2.
        swing(batting, 0, 0, 1.6f);
        swing(batting, 0, 0, 2.1f);
        swing(batting, 0, 0, 1.3f);
        swing(batting, 0, 0, 1.1f);
        swing(batting, 1.2f, 0, 2.1f);
        assertEquals(Arrays.asList(asset("builtin/Baseball/kakiiin_2.mp3"), asset("builtin/Baseball/kakiiin_1.mp3"),
                asset("builtin/Baseball/kakiiin_3.mp3")), RecordingSoundPool.played);
        batting.destroy();
    }

    @Test
    public void golfPlaysTheCupTwoSecondsAfterAPuttUnlessAnotherSwingComes() throws Exception {
        MOFSportsSoundGolf golf = new MOFSportsSoundGolf(context, RIGHT, null);
        swing(golf, 0, 0, 1.6f);
        swing(golf, -0.5f, 0, 1.3f);
        // Two seconds of looper time pass after the first putt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        swing(golf, -0.5f, 0, 1.3f);
        swing(golf, -0.5f, 0, 2.1f);
        swing(golf, -0.5f, 0, 1.6f);
        // The cup sound appears only once in the list, between the two pt01 entries, so the second
        // putt, followed by more swings, gets no cup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(asset("builtin/Sports/sports_golf_pt01.mp3"), asset("builtin/Sports/sports_golf_cup01.mp3"),
                asset("builtin/Sports/sports_golf_pt01.mp3"), asset("builtin/Sports/sports_golf_d01.mp3"),
                asset("builtin/Sports/sports_golf_i01.mp3")), RecordingSoundPool.played);
        golf.destroy();
    }

    private String tennis(String file) throws IOException {
        return asset("builtin/Tennis/" + file);
    }

    @Test
    public void tennisServesThenHitsBoundsAndCheersStrongHitsInARow() throws Exception {
        MOFTennisSound tennis = new MOFTennisSound(context, RIGHT, null);
        // The serve plays through a media player, so the pool records nothing yet.
        swing(tennis, 0, 0, 1.6f);
        assertEquals(Collections.singletonList("Boy-Tennis-Serve1.mp3"), playing(players));
        assertEquals(Collections.emptyList(), RecordingSoundPool.played);
        // 300 ms of looper time pass before the next swings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        swing(tennis, 0, 0, 2.6f);
        swing(tennis, 0.8f, 0, 2.6f);
        // Two strong swings, the second with a pitch of 0.8, are followed by two seconds of looper
        // time. The pool then holds five sounds: hit, smash, cheer and two bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(tennis("Boy-Tennis-Hit1.mp3"), tennis("smash.mp3"), tennis("Boy-Tennis-Cheer1.mp3"),
                tennis("Boy-Tennis-Bound1.mp3"), tennis("Boy-Tennis-Bound1.mp3")), RecordingSoundPool.played);
        tennis.destroy();
    }

    @Test
    public void tennisCheersThreeMediumHitsAndAWeakSwingBreaksTheCombo() throws Exception {
        MOFTennisSound tennis = new MOFTennisSound(context, RIGHT, null);
        swing(tennis, 0, 0, 1.6f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The serve is cleared from the record, so the list below starts with the first hit.
        RecordingSoundPool.played.clear();
        // Six swings give six sounds in the same order. The 1.4 swing gives the lite hit, and the
        // 1.25 swing ends the list with Scene2-Gesture1.
        for (float magnitude : new float[]{1.7f, 1.7f, 1.4f, 1.7f, 1.7f, 1.25f}) {
            swing(tennis, 0, 0, magnitude);
        }
        String hit = tennis("Boy-Tennis-Hit1.mp3");
        assertEquals(Arrays.asList(hit, hit, tennis("Boy-Tennis-Hit-Lite1.mp3"), hit, hit, tennis("Scene2-Gesture1.mp3")),
                RecordingSoundPool.played);
        // Three more medium swings after the break end with a cheer.
        for (float magnitude : new float[]{1.7f, 1.7f, 1.7f}) {
            swing(tennis, 0, 0, magnitude);
        }
        assertEquals(tennis("Boy-Tennis-Cheer1.mp3"), RecordingSoundPool.played.get(RecordingSoundPool.played.size() - 1));
    }
}
