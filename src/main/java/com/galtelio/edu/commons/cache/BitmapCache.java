package com.galtelio.edu.commons.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.c.e;
import android.util.Log;

import com.android.volley.toolbox.h;
import com.galtelio.edu.commons.digest.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapCache implements h.b_2 {

	private static e<String, Bitmap> memoryCache;
	private static com.a.a.a_2 diskCache;
	private String logTag = "zxapp_commons";

	public BitmapCache(File cacheDir, final int cacheSize) {
		// maxMemory is in bytes, so a 256 MB heap gives a 32 MB memory budget.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
		// The memory cache is static and built only by the first instance, while diskCache is
		// replaced every time a BitmapCache is constructed.
		if (memoryCache == null)
			memoryCache = new e<String, Bitmap>(maxMemory) {

				@Override
				protected int b(String key, Bitmap value) {
					return sizeOfBitmap(key, value);
				}
				protected int sizeOfBitmap(String key, Bitmap bitmap) {
					// The size is counted in bytes, matching the byte budget above.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		try {
			diskCache = com.a.a.a_2.a(cacheDir, cacheSize, 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Bitmap a(String url) {
		Bitmap bitmap = null;
		if (memoryCache.a(url) != null) {
			Log.i(logTag, "从LruCahce获取");
			bitmap = memoryCache.a(url);
		} else {
			// On disk, entries are keyed by the 32-character hex MD5 of the URL; in memory, they
			// are keyed by the URL itself.
			String key = Md5Utils.md5(url);
			try {
				if(diskCache.a(key) != null) {
					com.a.a.a_2.c_2 snapShot = diskCache.a(key);
					if (snapShot != null) {
						InputStream is = snapShot.a(0);
						bitmap = BitmapFactory.decodeStream(is);
						// A bitmap read from disk is copied into memory so the next lookup skips
						// the disk.
						memoryCache.a(url, bitmap);
						Log.i(logTag, "从DiskLruCahce获取");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return bitmap;
	}

	@Override
	public void a(String url, Bitmap bitmap) {
		memoryCache.a(url, bitmap);
		String key = Md5Utils.md5(url);
		try {
			// A key that is already on disk is never rewritten.
			if (diskCache.a(key) == null) {
				com.a.a.a_2.a_3 editor = diskCache.b(key);
				if (editor != null) {
					OutputStream outputStream = editor.a(0);
					// Bitmaps are stored as JPEG at quality 100, so any transparency is lost.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
						editor.a();
					} else {
						editor.b();
					}
				}
				diskCache.a();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
