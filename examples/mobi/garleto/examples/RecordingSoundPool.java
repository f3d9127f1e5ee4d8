package mobi.garleto.examples;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric's SoundPool shadow, naming each sound it loads and printing each one played. A sound
 * loaded from a path is named by its file name; one loaded from an asset by "asset@" and its offset
 * in the resource APK (see {@link #assetName}). Used with @Config(shadows = RecordingSoundPool.class).
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
    /** Names of the sounds played, oldest first, from every pool. */
    public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

    private final Map<Integer, String> names = new HashMap<>();

    public static String assetName(AssetFileDescriptor afd) {
        return "asset@" + afd.getStartOffset();
    }

    @Implementation
    @Override
    protected int load(String path, int priority) {
        int soundId = super.load(path, priority);
        names.put(soundId, new File(path).getName());
        return soundId;
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        int soundId = super.load(assetName(afd), priority);
        names.put(soundId, assetName(afd));
        return soundId;
    }

    @Implementation
    @Override
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
        played.add(names.get(soundId));
        System.out.println("sound played " + names.get(soundId));
        return super._play(soundId, left, right, priority, loop, rate, playerId);
    }
}
