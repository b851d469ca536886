/*
 * Formats a millisecond count as minutes and zero-padded seconds for display.
 */
package com.cyrivel.sounds.cow;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", for example 75000 ms gives "1:15". */
    static String format(int millis) {
        // Integer division drops any part second, so 1999 ms shows as 0:01.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
