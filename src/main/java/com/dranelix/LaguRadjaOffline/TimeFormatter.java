/*
 * Formats a millisecond count as minutes and two-digit seconds, dropping any part of a second.
 */
package com.dranelix.LaguRadjaOffline;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    // Example: 75500 ms gives "1:15".
    static String format(final int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
