package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 4)
public class TimeFormatter {
    public static String format(int milliseconds) { return "0:00"; }
}
