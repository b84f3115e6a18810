/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the extras and hands
 * them to setSound, which picks the public folder from the type and fills the MediaStore values.
 * It then takes one of two paths by SDK level before setting the default. copy moves the bytes on
 * both paths and closes the destination it is given. Any failure, whether a false result or an
 * exception, ends in the ERROR broadcast, so each non-null intent sends exactly one broadcast.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The screens
 * start it with the track (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER) and a
 * RingtoneManager type (RINGTONE_TYPE). The track's audio, an asset at folder/url or a remote file
 * at url, is copied into the public Ringtones, Notifications or Alarms folder, added to MediaStore
 * with the matching flag and set as the default of that type. The outcome goes out as the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    private static final String EXTRA_AUDIO_ITEM = "com.NorroTia.PianoSound.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.NorroTia.PianoSound.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.NorroTia.PianoSound.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing item skips setSound and reports ERROR. A missing type becomes -1, which
        // setSound rejects.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        boolean done = false;
        try {
            done = item != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not set the sound", e);
        }
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers' filters must include CATEGORY_DEFAULT to match, since every category on an
        // intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any other type returns false before anything is written, including the -1 from a missing
        // extra.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The file name is the last path segment of url, so "songs/prelude.mp3" gives
        // "prelude.mp3". An empty url gives no name and the request fails.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        // An empty track title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        // guessContentTypeFromName goes by the extension. When it knows none, MIME_TYPE is left
        // out.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, matching the folder chosen above. IS_MUSIC is
        // set to false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, MediaStore creates the file in the public folder named by the relative
            // path, and the audio is written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // insert returns null when MediaStore refuses the entry, which ends the request with
            // ERROR.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try {
                // The output stream writes into the new entry's file, and copy closes it.
                copy(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // No empty entry is left for a copy that failed.
                resolver.delete(uri, null, null);
                // The exception is rethrown so onHandleIntent reports ERROR.
                throw e;
            }
        } else {
            // Before Q the file is written directly in the public folder, which needs storage
            // permission. It is then registered through DATA and SIZE.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            // A file of the same name in that folder is overwritten.
            File file = new File(dir, name);
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // SIZE is read after copy returns, so it is the full copied length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
        }
        // The default for that type now points at the new MediaStore entry. This needs permission
        // to write system settings, and a refusal reaches onHandleIntent as an exception.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies the track's audio to out and closes both: the asset folder/url for a local track,
     * else the remote file at url.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // isAsset decides the source. With a null or empty folder, the url is opened as an
            // asset path by itself.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                in = connection.getInputStream();
            }
            // Copies in 8 KB chunks until the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is always closed, even when opening the source failed, since copy owns the
            // stream it was given.
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
