/*
 * Two-level image cache for Volley's ImageLoader. A lookup tries an in-memory LRU of bitmaps
 * first, then a disk LRU keyed by the MD5 hex of the URL, and copies any disk hit into memory. A
 * store always goes to memory, and is written to disk as a JPEG at quality 100 only when that key
 * is not on disk yet. Both caches are static, so all instances share them. The first constructor
 * call builds the memory cache; every construction reopens the disk cache and replaces the shared
 * one.
 */
package com.galtelio.edu.commons.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.galtelio.edu.commons.digest.Md5Utils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapCache implements ImageLoader.ImageCache {

	private static LruCache<String, Bitmap> memoryCache;
	private static DiskLruCache diskCache;
	private String logTag = "zxapp_commons";

	public BitmapCache(File cacheDir, final int cacheSize) {
		// The memory budget is one eighth of the heap limit in bytes, so a 64 MB limit gives 8 MB;
		// sizeOf below counts each bitmap in bytes too.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
		if (memoryCache == null)
			memoryCache = new LruCache<String, Bitmap>(maxMemory) {

				@Override
				protected int sizeOf(String key, Bitmap value) {
					return sizeOfBitmap(key, value);
				}
				protected int sizeOfBitmap(String key, Bitmap bitmap) {
					// Row bytes times rows: a bitmap with 400 bytes per row and 100 rows counts as
					// 40000 bytes against the budget.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		try {
			// cacheSize is passed as DiskLruCache's app version, with one value per entry and a 10
			// MB limit. If open throws, diskCache keeps its earlier value: null on first use, or
			// the cache opened by an earlier instance.
			diskCache = DiskLruCache.open(cacheDir, cacheSize, 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		if (memoryCache.get(url) != null) {
			Log.i(logTag, "从LruCahce获取");
			bitmap = memoryCache.get(url);
		} else {
			// The disk key is the 32-character lowercase MD5 hex of the URL, which fits
			// DiskLruCache's key pattern where a raw URL would not.
			String key = Md5Utils.md5(url);
			try {
				// diskCache is null when it could not be opened.
				if (diskCache != null) {
					DiskLruCache.Snapshot snapShot = diskCache.get(key);
					if (snapShot != null) {
						InputStream is = snapShot.getInputStream(0);
						bitmap = BitmapFactory.decodeStream(is);
						snapShot.close();
						// A bitmap read from disk is copied into memory so the next lookup skips
						// the disk; data that does not decode is a miss.
						if (bitmap != null)
							memoryCache.put(url, bitmap);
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
	public void putBitmap(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
		String key = Md5Utils.md5(url);
		try {
			// A key that is already on disk is never rewritten; without a disk cache only memory
			// keeps the bitmap.
			DiskLruCache.Snapshot onDisk = diskCache == null ? null : diskCache.get(key);
			if (onDisk != null)
				onDisk.close();
			if (diskCache != null && onDisk == null) {
				// edit returns null while another edit of the same key is open, and then nothing
				// is written.
				DiskLruCache.Editor editor = diskCache.edit(key);
				if (editor != null) {
					OutputStream outputStream = editor.newOutputStream(0);
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
						editor.commit();
					} else {
						editor.abort();
					}
				}
				// Flushing writes the journal, so a committed entry is still listed after the
				// process ends.
				diskCache.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
