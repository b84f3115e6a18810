package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 4)
public class RequestCodes {
    static int nextCode() { return 0; }
}
