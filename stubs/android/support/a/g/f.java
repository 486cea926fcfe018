// Stand-in for the support library's LruCache (obfuscated name f).
package android.support.a.g;

import android.util.LruCache;

import java.util.Map;

public class f<K, V> {
	private final LruCache<K, V> cache;

	public f(int maxSize) {
		cache = new LruCache<K, V>(maxSize);
	}

	public V a(K key) {
		return cache.get(key);
	}

	public V a(K key, V value) {
		return cache.put(key, value);
	}

	/** Entries ordered from least to most recently used. */
	public Map<K, V> a() {
		return cache.snapshot();
	}
}
