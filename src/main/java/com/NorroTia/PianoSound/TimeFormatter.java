/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.NorroTia.PianoSound;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss". An unknown (negative) time shows
 * as "0:00".
 */
public class TimeFormatter {
    public static String format(int milliseconds) {
        if (milliseconds < 0) {
            return "0:00";
        }
        // Truncates, so 125999 ms is 125 s and shows as "2:05"; minutes are not capped, so 3600000
        // gives "60:00".
        int seconds = milliseconds / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
