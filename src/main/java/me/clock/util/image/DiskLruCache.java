package me.clock.util.image;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import me.clock.util.DTMD5;

/**
 * A folder of downloaded files, one file per key, named by the key's MD5. The files on disk are
 * the cache, so a cache opened again sees every earlier download. When the folder grows past its
 * size, the least recently used files are deleted as the cache is opened.
 */
public class DiskLruCache {
	private final File mCacheDir;

	private DiskLruCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/**
	 * Never returns null. A folder that cannot be created makes every download fail instead.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		final File[] files = cacheDir.listFiles();
		if (files != null) {
			// Use times read once: other downloads may touch files while this sorts.
			final Map<File, Long> used = new HashMap<File, Long>();
			long size = 0;
			for (File f : files) {
				size += f.length();
				used.put(f, f.lastModified());
			}
			if (size > maxByteSize) {
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return used.get(a).compareTo(used.get(b));
					}
				});
				for (int i = 0; i < files.length && size > maxByteSize; i++) {
					size -= files[i].length();
					files[i].delete();
				}
			}
		}
		return new DiskLruCache(cacheDir);
	}

	public String createFilePath(String key) {
		return new File(mCacheDir, DTMD5.md5(key)).getPath();
	}

	/**
	 * True when the file for key is on disk. A hit counts as a use for the size limit.
	 */
	public boolean containsKey(String key) {
		final File file = new File(createFilePath(key));
		if (!file.exists()) {
			return false;
		}
		file.setLastModified(System.currentTimeMillis());
		return true;
	}
}
