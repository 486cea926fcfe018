/*
 * Set of at most capacity non-null elements kept in order of last addition, evicting the oldest
 * when a new one would exceed the capacity.
 */
package com.mellania.android.shared.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;

public class LruSet<E> extends AbstractSet<E> {

    private final int capacity;
    private final LinkedList<E> items;

    public LruSet(int capacity) {
        this.capacity = capacity;
        this.items = new LinkedList<E>();
    }

    @Override
    public boolean add(E object) {
        if (object == null) {
            throw new NullPointerException();
        }
        boolean modified;
        // Re-adding the last element returns false; any other existing one moves to the end.
        // Example, capacity 3 with [a, b, c]: add(a) gives [b, c, a], then add(d) drops b to give
        // [c, a, d].
        if (items.isEmpty() || !items.getLast().equals(object)) {
            if (items.remove(object) || items.size() != capacity) {
                modified = true;
            } else {
                items.removeFirst();
                modified = true;
            }
            items.addLast(object);
        } else {
            modified = false;
        }
        return modified;
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
