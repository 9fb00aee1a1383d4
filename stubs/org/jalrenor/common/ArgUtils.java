// Stand-in for the maker's org.jalrenor.common.ArgUtils: argument checks that throw with the given message.
package org.jalrenor.common;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.function.Predicate;

public final class ArgUtils {
    private ArgUtils() {
    }

    /**
     * Returns the value, or throws NullPointerException with the message when it is null.
     */
    public static <T> T requireNonNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }

    /**
     * Throws IllegalArgumentException with the message when the value fails the predicate.
     */
    public static <T> void requireSatisfies(T value, Predicate<? super T> predicate, String message) {
        Preconditions.checkArgument(predicate.test(value), message);
    }

    /**
     * Throws IllegalArgumentException with the message when the number is zero or negative.
     */
    public static void requirePositive(long number, String message) {
        Preconditions.checkArgument(number > 0, message);
    }
}
