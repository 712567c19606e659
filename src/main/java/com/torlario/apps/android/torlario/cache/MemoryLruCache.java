package com.torlario.apps.android.torlario.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmaps kept in memory up to a byte budget; the least recently used ones go first. Safe to use
 * from several threads.
 */
public class MemoryLruCache {

	private final LruCache<String, Bitmap> cache_;

	public MemoryLruCache(int maxBytes) {
		cache_ = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap getBitmap(String key) {
		return cache_.get(key);
	}

	public void putBitmap(String key, Bitmap bitmap) {
		cache_.put(key, bitmap);
	}

	public void evictAll() {
		cache_.evictAll();
	}
}
