package org.jalrenor.access.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The first constant whose value, read with valueGetter, equals the given value. Throws
     * IllegalArgumentException when none does.
     */
    public static <E extends Enum<E>, V> E fromValue(E[] values, V value, Function<E, V> valueGetter) {
        // A linear scan: with duplicate values the earlier constant wins, and a null value matches
        // a constant whose getter returns null.
        return Arrays.stream(values)
                .filter(e -> Objects.equals(valueGetter.apply(e), value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No enum constant with value '" + value + "'"));
    }
}
