/*
 * Checks how ZipExtractor.unzip handles directory entries, entries escaping the target, files that
 * already exist and oversized entries, for both seekable and streamed zips. It also covers
 * FileUtils copying the built-in asset tree to disk and deleting it, and FindUtils.findFile's
 * fallbacks across extensions and to the parent folder. Zips are written with Commons Compress
 * into a TemporaryFolder, and assets come from the Robolectric application's AssetManager.
 */
package mobi.garleto.moff.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unpacking app packages, copying the assets out, and finding files. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one complete entry; each entry is closed before the next one is put.
     */
    private static void put(ZipArchiveOutputStream zip, String name, byte[] data) throws IOException {
        zip.putArchiveEntry(new ZipArchiveEntry(name));
        zip.write(data);
        zip.closeArchiveEntry();
    }

    @Test
    public void unzipSkipsEntriesOutsideTheFolderExistingFilesAndOversizedEntries() throws IOException {
        File zipFile = folder.newFile("app.zip");
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(zipFile)) {
            // A name ending in / is a directory entry, which unzip recreates as a folder.
            zip.putArchiveEntry(new ZipArchiveEntry("app/sounds/"));
            zip.closeArchiveEntry();
            put(zip, "app/MoffAppInfo.plist", "plist".getBytes(StandardCharsets.UTF_8));
            // This name climbs out of the target folder; the assertion below shows nothing is
            // written beside out.
            put(zip, "../outside.txt", new byte[]{1});
            put(zip, "app/kept.txt", "new".getBytes(StandardCharsets.UTF_8));
            // One byte over 10 MiB, a size the assertions show is refused.
            put(zip, "app/big.mp3", new byte[10 * 1024 * 1024 + 1]);
        }
        File out = folder.newFolder("out");
        new File(out, "app").mkdir();
        // A file already at an entry's path keeps its old content instead of being overwritten.
        Files.write(new File(out, "app/kept.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // unzip returns the folder it extracted into.
        assertEquals(out, ZipExtractor.unzip(zipFile, out));
        assertTrue(new File(out, "app/sounds").isDirectory());
        assertEquals("plist", new String(Files.readAllBytes(new File(out, "app/MoffAppInfo.plist").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
        assertEquals("old", new String(Files.readAllBytes(new File(out, "app/kept.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(out, "app/big.mp3").exists());

        // Written to a stream, an entry declares its size (-1 until then) only after its data.
        File streamed = folder.newFile("streamed.zip");
        // Written to a stream, this oversized entry carries no size ahead of its data; it is still
        // refused, while the small entry after it is extracted.
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(Files.newOutputStream(streamed.toPath()))) {
            put(zip, "app/streamed.mp3", new byte[10 * 1024 * 1024 + 1]);
            put(zip, "app/small.mp3", new byte[]{1});
        }
        ZipExtractor.unzip(streamed, out);
        assertFalse(new File(out, "app/streamed.mp3").exists());
        assertTrue(new File(out, "app/small.mp3").isFile());
    }

    @Test
    public void assetsAreCopiedOutAsATreeAndDeletedAgain() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        File builtin = folder.newFolder("builtin");
        // Copies the whole builtin asset tree into builtin, keeping its subfolders byte for byte.
        FileUtils.copyAllFiles(assets, "builtin", builtin);
        try (InputStream in = assets.open("builtin/Percussion/bongo/bongos_1.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(builtin, "Percussion/bongo/bongos_1.mp3").toPath()));
        }
        assertTrue(new File(builtin, "MOFBuiltinApps.plist").isFile());

        File out = folder.newFolder("one");
        // copyFile keeps the full asset path beneath out, not just the file name.
        FileUtils.copyFile(assets, "builtin/Hero/gesture02.mp3", out);
        assertTrue(new File(out, "builtin/Hero/gesture02.mp3").isFile());

        FileUtils.delete(builtin);
        assertFalse(builtin.exists());
        // Deleting a folder that is already gone throws nothing.
        FileUtils.delete(builtin);
    }

    @Test
    public void findFileTriesEachExtensionInTheFolderThenItsParent() throws IOException {
        File app = folder.newFolder("app");
        File sub = new File(app, "sub");
        sub.mkdir();
        new File(app, "hit.ogg").createNewFile();
        new File(sub, "hit.aac").createNewFile();
        String[] extensions = {".mp3", ".ogg", ".aac"};
        // hit.wav is absent, so the extensions are tried in sub; only hit.aac exists there.
        assertEquals(new File(sub, "hit.aac"), FindUtils.findFile("hit.wav", sub, extensions));
        new File(sub, "hit.ogg").createNewFile();
        // Once hit.ogg exists it wins over hit.aac because .ogg comes earlier in the list, and a
        // name with no extension is searched the same way.
        assertEquals(new File(sub, "hit.ogg"), FindUtils.findFile("hit", sub, extensions));
        // A folder that does not exist falls back to its parent, app, where hit.ogg is found.
        assertEquals(new File(app, "hit.ogg"), FindUtils.findFile("hit.mp3", new File(app, "missing"), extensions));
        // No candidate in sub or its parent gives null.
        assertNull(FindUtils.findFile("miss", sub, extensions));
    }
}
