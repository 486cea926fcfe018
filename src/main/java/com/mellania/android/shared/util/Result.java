/*
 * Immutable carrier for one outcome, either a value or an error with its recorded stack trace,
 * plus a caller-chosen tag.
 */
package com.mellania.android.shared.util;

import java.util.Collections;
import java.util.List;

public class Result<T, V> {
    private final T value;
    private final Throwable error;
    private final List<StackTraceElement> stackTrace;
    private final V tag;

    public Result(T value, V tag) {
        // A success gets an empty trace list and a null error.
        this(value, null, Collections.<StackTraceElement>emptyList(), tag);
    }

    private Result(T value, Throwable error, List<StackTraceElement> stackTrace, V tag) {
        this.value = value;
        this.error = error;
        this.stackTrace = stackTrace;
        this.tag = tag;
    }

    public Result(Throwable error, List<StackTraceElement> stackTrace, V tag) {
        this(null, error, stackTrace, tag);
    }

    /**
     * Only the error decides success, so a success may carry a null value.
     */
    public boolean hasError() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    public List<StackTraceElement> getStackTrace() {
        return stackTrace;
    }

    public T getValue() {
        return value;
    }

    public V getTag() {
        return tag;
    }
}
