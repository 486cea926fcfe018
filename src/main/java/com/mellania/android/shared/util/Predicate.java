package com.mellania.android.shared.util;

/**
 * Represents a predicate (boolean-valued function) of one argument.
 *
 * @param <T> The type of the input to the predicate.
 */
public interface Predicate<T> {
    /**
     * Evaluates this predicate on the given argument.
     *
     * @param t The input argument.
     * @return {@code true} if as a result of this predicate the argument meets its criteria;
     *      {@code false} otherwise.
     */
    boolean test(T t);
}
