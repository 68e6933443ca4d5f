package com.example.zoompage2.cache;

import android.content.Context;

import java.io.File;

/**
 * Files downloaded by url, named from the url's hash code, in the app's cache folder or in a
 * given folder.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public File getFile(String dir, String url) {
		File folder = new File(dir);
		if (!folder.exists())
			folder.mkdirs();
		return new File(folder, String.valueOf(url.hashCode()));
	}
}
