/*
 * Looks for a file that shares a base name with a given file but has one of several extensions,
 * searching the given directory and then, by default, its parent.
 */
package mobi.garleto.moff.android.common;

import java.io.File;

public class FindUtils {

	private static final String TAG
			= FindUtils.class.getSimpleName();
	
	public static File findFile(String baseName, File baseDir, String[] extensions) {
		return findFile(baseName, baseDir, extensions, true);
	}
	
	/**
	 * The last extension is stripped and the extensions are tried in array order, so "model.obj"
	 * with {".mtl", ".png"} tries model.mtl, then model.png, then both in the parent directory.
	 * Passing false for the parent step stops the search after one level.
	 */
	public static File findFile(String baseName, File baseDir, String[] extensions, boolean dir) {
		int i = baseName.lastIndexOf('.');
		if (0 <= i) {
			baseName = baseName.substring(0, i);
		}
		for (String extension : extensions) {
			File file = new File(baseDir, baseName + extension);
			if (file.exists()) {
				return file;
			}
		}
		if (dir) {
			return findFile(baseName, baseDir.getParentFile(),  extensions, false);
		} else {
			return null;
		}
	}
	
}
