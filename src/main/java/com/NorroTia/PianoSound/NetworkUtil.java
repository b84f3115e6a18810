package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 8)
public class NetworkUtil {
    static boolean isWifiAvailable() { return false; }
    static boolean isMobileAvailable() { return false; }
    static boolean isNetworkAvailable() { return false; }
}
