/*
 * Copies bundled assets to the file system, either a whole asset directory tree or one asset path,
 * and deletes a file or directory tree recursively. No method throws: each I/O failure is logged
 * under TAG and the method returns, which can leave a copy partly done.
 */
package mobi.garleto.moff.android.common;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	private static final String TAG
			= FileUtils.class.getSimpleName();
	
	private FileUtils() {
	}
	
	/**
	 * Streams are declared outside the loop so that the finally block closes whichever pair was
	 * opened last if an IOException ends the walk early.
	 */
	public static void copyAllFiles (AssetManager am, String sourceDir, File destDir) {
		InputStream is = null;
		OutputStream os = null;
		
		try {
		String[] files = am.list(sourceDir);
			
		for (String file : files) {
			File saveFile = new File(destDir, file);
			
			String child = sourceDir + File.separator + file;
			String[] children = am.list(child);
			// An asset counts as a directory only when listing it returns children, so an entry
			// with no children is opened and copied as a file.
			if (0 < children.length) {
				saveFile.mkdirs();
				copyAllFiles(am, child, saveFile);
				continue;
			}

			try{
				is = am.open(sourceDir + File.separator + file);
				if (!saveFile.exists()) {
					saveFile.createNewFile();
				}
				os = new FileOutputStream(saveFile);
				IOUtils.copy(is, os);
				os.flush();
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException", e);
				IOUtils.closeQuietly(is);
			}
		}
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} finally {
			if (null != is) {
				IOUtils.closeQuietly(is);
			}
			if (null != os) {
				IOUtils.closeQuietly(os);
			}
		}
	}
	
	public static void copyFile(AssetManager in, String path, File out) {
        InputStream is = null;
        OutputStream os = null;
        try {
        	is = in.open(path);
        	
        	// The asset path is kept as a relative path under out, so "models/a.obj" copied into
        	// /data/x becomes /data/x/models/a.obj, and missing parent directories are created
        	// first.
        	File saveFile = new File(out, path);
			if (!saveFile.exists()) {
				if (!saveFile.getParentFile().exists()) {
					saveFile.getParentFile().mkdirs();
				}
				saveFile.createNewFile();
			}        	
        	os = new FileOutputStream(saveFile);
        	IOUtils.copy(is, os);
        	os.flush();
        } catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException", e);
        } catch (IOException e) {
				Log.e(TAG, "IOException", e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
    }	
	
	public static void delete(File parent) {
		if (parent.isFile()) {
			parent.delete();
		} else {
			// list() is null for a path that does not exist or cannot be listed.
			String[] files = parent.list();
			for (String fileName : files != null ? files : new String[0]) {
				File file = new File(parent, fileName);
				if (file.isDirectory()) {
					delete(file);
				} else {
					file.delete();
				}
			}
			// Children are removed before the directory itself, because File.delete on a directory
			// succeeds only once it is empty.
			parent.delete();
		}
	}	
	
}
