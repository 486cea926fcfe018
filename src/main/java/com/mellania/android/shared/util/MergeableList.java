package com.mellania.android.shared.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A mergeable list of objects that are self-filtering.
 *
 * @param <T> Type of objects in the list
 */
public class MergeableList<T extends Predicate<T> & Comparable<T>> extends ArrayList<T> {

    public MergeableList() {
        super();
    }

    public MergeableList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Merges this list in place with another based on the rules of the objects T.
     *
     * @param update Source of updates for this list.
     * @return {@code true} if any objects were filtered or modified in this list;
     *      {@code false} otherwise.
     */
    public boolean merge(Collection<T> update) {
        // Remove any existing items that are not part of the update; the rest are kept as-is.
        boolean modified = retainAll(update);

        // Resize to max update guaranteed
        ensureCapacity(update.size());

        // Insert mergeable stuff
        for (T obj : update) {

            // indexOf uses equals, so a match may be a distinct object that test() is run against
            // obj.
            int targetIndex = indexOf(obj);
            if (targetIndex >= 0) {
                // Item exists in the list
                T target = get(targetIndex);
                // The same instance has nothing to merge.
                if (target != obj) {
                    // target is a different object than 'obj', so test it against 'obj'
                    if (target.test(obj)) {
                        modified = true;
                    }
                }
            } else {
                // Item does not exist in the list
                modified = true;
                add(obj);
            }
        }
        // Sorting only on change leaves an unchanged list in its current order. Appended items are
        // placed by compareTo.
        if (modified) {
            Collections.sort(this);
        }
        return modified;
    }

}
