package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 4)
public class TimeBlinker {
    public TimeBlinker(Runnable tick) { }
    public void start() { }
    public void stop() { }
}
