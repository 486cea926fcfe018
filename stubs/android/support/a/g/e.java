// Stand-in for the support library's LongSparseArray (obfuscated name e).
package android.support.a.g;

import android.util.LongSparseArray;

public class e<E> {
	private final LongSparseArray<E> array;

	public e() {
		array = new LongSparseArray<E>();
	}

	public e(int capacity) {
		array = new LongSparseArray<E>(capacity);
	}

	public E a(long key) {
		return array.get(key);
	}

	public E a(long key, E valueIfMissing) {
		return array.get(key, valueIfMissing);
	}

	public long a(int index) {
		return array.keyAt(index);
	}

	public int b() {
		return array.size();
	}

	public E b(int index) {
		return array.valueAt(index);
	}

	public void b(long key, E value) {
		array.append(key, value);
	}

	public void c(long key, E value) {
		array.put(key, value);
	}

	public void c(long key) {
		array.remove(key);
	}
}
