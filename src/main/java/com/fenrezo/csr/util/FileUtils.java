/*
 * Finds the named subdirectory under the app's cache root each time getCacheDir is called,
 * creating it if it does not exist.
 */
package com.fenrezo.csr.util;

import android.content.Context;

import java.io.File;

/** 应用缓存目录下的一个子目录（图片磁盘缓存用） */
public class FileUtils {

	private Context context;
	private String dirName;

	public FileUtils(Context context, String dirName) {
		this.context = context;
		this.dirName = dirName;
	}

	/** 优先使用外部缓存目录，不可用时用内部缓存目录；目录不存在则创建 */
	public String getCacheDir() {
		// getExternalCacheDir returns null when shared storage is not available.
		File root = context.getExternalCacheDir();
		if (root == null) {
			root = context.getCacheDir();
		}
		File dir = new File(root, dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
