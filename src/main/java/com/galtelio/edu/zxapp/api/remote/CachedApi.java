/*
 * Base for the remote APIs: it builds request URLs and wraps the shared in-memory cache with
 * lookup, put-with-expiry and removal. Every subclass uses the same cache, so keys must be unique
 * across APIs.
 */
package com.galtelio.edu.zxapp.api.remote;

import com.galtelio.edu.commons.cache.CacheManager;

public class CachedApi {

	/**
	 * Appends the current time as v, so the URL changes from call to call. Cache keys must
	 * therefore drop everything from the question mark onward.
	 */
	protected String buildUrl(String address) {
		return "http://test.www.school.example" + address + "?v=" + System.currentTimeMillis();
	}

	protected Object getCached(String key) {
		return CacheManager.getMemoryCache().getIfFresh(key);
	}

	// one hour
	protected void cache(String key, Object value) {
		cache(key, value, 3600000L);
	}

	protected void cache(String key, Object value, long timeout) {
		CacheManager.getMemoryCache().putWithTtl(key, value, timeout);
	}

	protected void evict(String key) {
		CacheManager.getMemoryCache().remove(key);
	}

}
