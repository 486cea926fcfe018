/*
 * Single-method listener handed a Result holding a value or an error.
 */
package com.mellania.android.shared.util;

public interface Callback<T, V> {
    void handle(Result<T, V> result);
}
