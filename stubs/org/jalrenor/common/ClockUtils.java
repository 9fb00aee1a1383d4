// Stand-in for the maker's org.jalrenor.common.ClockUtils: the current time from the system clock.
package org.jalrenor.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ClockUtils {
    private ClockUtils() {
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long epochMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The local date and time now, in the system time zone, formatted with a
     * {@link DateTimeFormatter} pattern such as "yyyyMMddHHmmss".
     */
    public static String getFormattedDateTimeNow(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
