package mobi.garleto.moff.android.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.IOUtils;

/**
 * Extracts an archive into a directory while guarding entry paths, overwrites and size.
 */
public class ZipExtractor {

	private static final String TAG
	= ZipExtractor.class.getSimpleName();

	/**
	 * This is 10 MiB, 10,485,760 bytes, per entry. It is compared with the size each entry
	 * declares and with the bytes it holds.
	 */
	private static final long MAX_FILE_SIZE = 10*1024*1024;
	
	private ZipExtractor() {
	}

	/**
	 * Always returns outDir, even after failure. Errors are only logged. The stream is buffered
	 * because format detection from content needs mark/reset.
	 */
	public static File unzip(File zip, File outDir) {
		ArchiveInputStream is = null;
		OutputStream os = null;
		try {
			is = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(new FileInputStream(zip)));
			ArchiveEntry entry;
			// Entries outside outDir are skipped. Existing files are never overwritten. A
			// directory entry colliding with an existing file stops the whole extraction.
			while (null != (entry = is.getNextEntry())) {
				if (entry.isDirectory()) {
					File dir = new File(outDir, entry.getName());
					if (!isInside(outDir, dir)) {
						Log.e(TAG, "entry " + entry.getName() + " is outside of the destination.");
						continue;
					}
					if (!dir.exists()) {
						dir.mkdirs();
					} else if (dir.exists() && !dir.isDirectory()) {
						Log.e(TAG, "entry " + entry.getName() + " already exist but not directory.");
						break;
					}
				} else {
					File out = new File(outDir, entry.getName());
					if (!isInside(outDir, out)) {
						Log.e(TAG, "entry " + entry.getName() + " is outside of the destination.");
						continue;
					}
					if (out.exists()) {
						Log.e(TAG, "entry " + entry.getName() + " already exist.");
						continue;
					}
					if (!out.getParentFile().exists()) {
						out.getParentFile().mkdirs();
					}
					if (entry.getSize() > MAX_FILE_SIZE) {
						Log.e(TAG, "entry " + entry.getName() + " size is too large. " + entry.getSize());
						continue;
					}
					os = new FileOutputStream(out);
					// Copies only the current entry, because the archive stream ends reads at the
					// entry boundary, and at most one byte past the limit, as a declared size may
					// be unknown (-1) or short.
					long size = IOUtils.copyLarge(is, os, 0, MAX_FILE_SIZE + 1);
					os.flush();
					IOUtils.closeQuietly(os);
					if (size > MAX_FILE_SIZE) {
						Log.e(TAG, "entry " + entry.getName() + " size is too large. " + size);
						out.delete();
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} catch (ArchiveException e) {
			Log.e(TAG, "ArchiveException", e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		return outDir;
	}

	// Rejects entries whose names (e.g. "../") resolve outside the destination directory.
	private static boolean isInside(File dir, File file) throws IOException {
		// The trailing separator keeps "/out" from matching "/outside". Canonical paths resolve
		// ".." and links before comparing. The directory itself passes.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return (file.getCanonicalPath() + File.separator).startsWith(dirPath);
	}
}
