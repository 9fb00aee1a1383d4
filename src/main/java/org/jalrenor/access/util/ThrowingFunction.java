/*
 * Function whose apply may throw a checked exception of type E.
 */
package org.jalrenor.access.util;

/**
 * Checked function.
 *
 */
public interface ThrowingFunction<T, V, E extends Exception> {
    V apply(T t) throws E;
}
