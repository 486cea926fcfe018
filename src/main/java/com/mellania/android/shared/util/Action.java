package com.mellania.android.shared.util;

/**
 * Represents an operation that accepts no input and return no result.
 */
public interface Action {
    /**
     * Performs this operation.
     */
    void execute();
}
