package com.NorroTia.PianoSound;

// SKELETON: to be written (issue 10)
public class Audio614918 extends AndromoActivity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDescription;
    String infoUrl;
    boolean infoDialogPending;
    static void access$3300(Audio614918 a, AudioItem item, LoadedTrack t) { }
    static void access$5100(Audio614918 a) { }
    static void access$5300(Audio614918 a) { }
    static void access$5500(Audio614918 a) { }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
}
