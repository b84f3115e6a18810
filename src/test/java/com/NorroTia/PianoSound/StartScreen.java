/*
 * Launches one screen the way the launcher would and reports what it shows; the screen name comes
 * from the screen system property and defaults to Audio614921. Before launch, each .wav asset in
 * that screen's folder is registered with ShadowMediaPlayer, with a duration computed from its
 * header, so the player knows its length. The activity is found among the package's MAIN/LAUNCHER
 * activities by its name suffix, then built with the launch intent and given its started services.
 * The title, rows, controls and stored modes are printed, and the decor view is drawn into a PNG
 * under target.
 */
package com.NorroTia.PianoSound;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * The start example (see README): launches one screen as Android does, the application class
 * from the manifest first, then the launcher activity of that name, with AppHost doing the
 * system's part; prints what the screen shows and writes target/&lt;screen&gt;.png.
 * Run: mvn -B -ntp -q test -Dtest=StartScreen -Dscreen=Audio614922
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the default screen is used.
        String screen = System.getProperty("screen", "Audio614921");
        AppHost host = new AppHost();
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        // The media details a device's player would read from the screen's audio files.
        for (String name : host.app.getAssets().list(screen)) {
            if (name.endsWith(".wav")) {
                // openFd gives the descriptor the player will be handed; the same asset is opened
                // again as a stream so javax.sound can parse its header.
                AssetFileDescriptor file = host.app.getAssets().openFd(screen + "/" + name);
                AudioFileFormat format = AudioSystem.getAudioFileFormat(
                        new BufferedInputStream(host.app.getAssets().open(screen + "/" + name)));
                // The duration in ms is frames * 1000 / frame rate; for example, 88200 frames at
                // 44100 frames/s gives 2000 ms. The 1000L keeps the product in long arithmetic.
                int millis = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
                // The duration is keyed by the same data source the player will open, and the
                // preparation delay is 0.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(millis, 0));
                // The key was built before this, so the descriptor can be closed now.
                file.close();
            }
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        String activityName = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            // Matching on a dot plus the name keeps, for example, XAudio614921 from matching
            // Audio614921; if several activities match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                activityName = info.activityInfo.name;
            }
        }
        if (activityName == null) {
            // An unknown screen name fails at once instead of launching the wrong activity.
            throw new IllegalArgumentException("No launcher screen named " + screen);
        }
        // The launch intent gets the component, so the activity receives the same intent Android
        // would deliver.
        launch.setClassName(host.app, activityName);
        Class<? extends Activity> activityClass = Class.forName(activityName).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        host.deliverStartedServices();

        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The adapter is checked on every pass, so a screen with no adapter prints no rows.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            AudioItem item = (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(i);
            out.append("  ").append(i + 1).append(". ").append(item.title).append(" - ")
                    .append(item.description).append('\n');
        }
        // Screens built without the controls layout have no track_title view.
        if (activity.findViewById(R.id.track_title) == null) {
            out.append("Controls: none on this screen\n");
        } else {
            out.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n');
            out.append("Time: ").append(text(activity, R.id.time_current)).append(" / ")
                    .append(text(activity, R.id.time_total)).append('\n');
            // The modes are read from stored preferences and fall back to the SEQUENTIAL and OFF
            // names when nothing is stored.
            out.append("Buttons: ").append(visible(activity, R.id.play) ? "play" : "pause").append(", shuffle ")
                    .append(host.app.getSharedPreferences("com.NorroTia.PianoSound.AudioActivity", 0)
                            .getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
                    .append(", repeat ")
                    .append(host.app.getSharedPreferences("com.NorroTia.PianoSound.AudioActivity", 0)
                            .getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
                    .append('\n');
        }

        View root = activity.getWindow().getDecorView();
        // setup has already measured and laid out the decor view, so its size is the window's;
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        FileOutputStream stream = new FileOutputStream(png);
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        out.append("Picture: ").append(png.getAbsolutePath()).append('\n');
        System.out.print(out);
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
