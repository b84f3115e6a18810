package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 9)
public class StartupTasks {
    static void run() { }
}
