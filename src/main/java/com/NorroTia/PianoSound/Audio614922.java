package com.NorroTia.PianoSound;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio614922 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener {

    /**
     * Ids for the activity's managed dialogs: 2 is the track info dialog and 3 the progress wheel
     * shown while the info is being fetched; onCreateDialog and onPrepareDialog both switch on
     * these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Set in onToolbarSwatchReady from a non-white toolbar colour and used as the background of
     * the controls strip.
     */
    private int toolbarColor;

    /**
     * Used to register the three receivers in onStart and to remove them again in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in playerConnection and set back to null in onDestroy; it stays null
     * until the bind completes, so code here checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Taken from the binder in cacheConnection; while it is null, the context actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * True once bindService accepted the cache bind, so onStart binds only once and onStop unbinds
     * only a bind that exists.
     */
    private boolean cacheBound;
    private CacheCallback cacheInfo;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Non-null exactly while registered; onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's broadcasts; like the other receivers it is non-null only
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView; null until onCreate builds it or a manager broadcast
     * delivers it, and replaced by the service's own instance when both hold the same list.
     */
    private Playlist playlist;
    /**
     * Views found lazily by the setters below; titleView and seekBar are set back to null to force
     * a fresh lookup.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog for the info dialog and filled by onPrepareDialog and
     * updateTrackInfoViews.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the track info dialog, kept in fields so onSaveInstanceState can
     * store them and onCreate can restore them after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending; it is saved as a parcelable so a recreated activity
     * still knows a lookup was under way.
     */
    AudioItem pendingItem; // used with track info
    /**
     * The running lookup task; it is cancelled when the wheel dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose url equals this value skips the lookup; the value is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Set true when a configuration change retains this instance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the resource arrays describe a list the playlist manager must expand; it chooses
     * between file loading and direct building, and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; refreshList or the
     * service connection then plays track 0 and clears it.
     */
    private boolean autoPlayFirst;

    /**
     * White means the colour is not set yet, so onCreate replaces it with the accent colour.
     */
    int themeColor = Color.WHITE;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the options menu keeps the refresh item; showRefreshProgress puts a
     * spinner action view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the refresh item existed, so onCreateOptionsMenu
     * shows it as soon as the item is created; also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean refreshNeeded;

    /**
     * A sound request waiting on a permission answer: the type is 1 ringtone, 2 notification or 3
     * alarm, and the track is the playlist index; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted; the request code doubles as the sound type (1, 2 or 3) and comes back to
     * onRequestPermissionsResult. The pending fields are stored first because the rationale and
     * system paths finish in other callbacks that read them.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {

        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // When the user declined before, a confirmation dialog explains the request, and only
            // its OK button goes on to ask the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The one listener serves both buttons: OK asks for the permission
                            // with the stored type as request code; cancel or any other button
                            // drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio614922.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });

            } else {
                // No explanation needed, so the system is asked at once; the answer arrives in
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

        } else {

            // Permission already held: act at once. A code outside 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request was handled here, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

        }

    }

    /**
     * Finishes a sound request for codes 1 to 3 with the track index stored before asking; a
     * denial does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Cleared whatever the outcome, also after a code this class does not own.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; onCreate uses 0 while the track info dialog is active and one day otherwise.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that report the
     * outcome.
     */
    private void loadPlaylistFromFile(long maxAge) {

        Intent intent = new Intent(
            "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.LOAD", null, this,
            Audio614922_PlaylistManager.class);
        intent.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME",
            "Audio614922_playlist.json");
        intent.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);

    }

    /**
     * Asks the manager to write the current list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.SAVE", null, this,
            Audio614922_PlaylistManager.class);
        intent.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME",
            "Audio614922_playlist.json");
        // The list travels through the manager's static setter rather than the intent, so it is
        // set before the service starts.
        Audio614922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called with a lookup's result: clears the lookup state, then posts to the handler to remove
     * the wheel dialog, fill the info fields from the item and the track, and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack track) {

        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A real result, neither null nor the shared empty track, adds the station
                    // name below the title after a blank line, plus status, listener counts and
                    // bitrate; for example title "Etude" and station "Radio" give "Etude", an
                    // empty line and "Radio". Otherwise only the item's title shows.
                    if (track != null && track != LoadedTrack.empty()) {

                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = track.getStationName().length() > 0
                            ? item.title + lineSep + lineSep + track.getStationName() : item.title;

                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = getString(track.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSep + getString(R.string.metadata_current_listeners,
                            track.currentListeners, track.uniqueListeners)
                            + lineSep + getString(R.string.metadata_peak_listeners,
                            track.peakListeners)
                            + lineSep + getString(R.string.metadata_max_listeners,
                            track.maxListeners)
                            + lineSep + getString(R.string.metadata_bitrate,
                            track.bitrate);

                    } else {
                        trackInfoTitle = item.title; // Note: no station name
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog only fills the views while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True while the info dialog is up; its OK button and cancel clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text given to setTrackTitle; it is saved across recreation, and the receivers
     * compare it with the no-track text to decide whether a real title is showing.
     */
    private String statusText;

    /**
     * One toast reused by showToast, so quick mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyThemeColors replaces these starting values in onCreate and
     * again in onToolbarSwatchReady.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBindRequested keeps onStart from binding twice while a bind is pending, and
     * serviceBound turns true in onServiceConnected; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context menu's sound entries; onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * True puts share on the toolbar as an always-shown icon; false removes it from the options
     * menu.
     */
    private boolean shareAsAction = true;

    /**
     * Toggled by each run of the blinker so the current time flashes while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler created with the activity; dialog changes are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it takes
     * priority over autoPlayFirst and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year follow
     * in brackets, separated by commas, and the url follows when showsUrl is true; without a title
     * the url alone is used. For example title "Etude", artist "Ann" and year "1990" give "Etude
     * (Ann, 1990)".
     */
    private String buildNowPlayingText(AudioItem item) {

        String s = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are joined, in the order artist, album, year, with ", "
                // between them.
                if (hasArtist || hasAlbum || hasYear) {

                    String other = title + " (";

                    if (hasArtist) {

                        other += artist;

                        if (hasAlbum) {
                            other += ", " + album;
                        }

                        if (hasYear) {
                            other += ", " + year;
                        }

                    } else if (hasAlbum) {

                        other += album;

                        if (hasYear) {
                            other += ", " + year;
                        }

                    } else {
                        other += year;
                    }

                    title = other + ")";

                }

                // The url goes after the title, separated by one space.
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " " + item.url;
                    } else {
                        title = item.url;
                    }

                }

                s = title;

            } else {

                // No title: the url is used, and with no url the text stays empty.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    s = item.url;
                }

            }

        }

        // The text, even when empty, is placed into the listening_to format string.
        return getString(R.string.listening_to, s);

    }

    /**
     * Both buttons share one listener that tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Plays the track at trackIndex: marks it current in the playlist, hands the playlist to the
     * service and starts the service's play action with the index. The item comes from the
     * adapter, and with no adapter, item or service only the playlist's index moves.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Reset on each play request, as in the other play paths in this class.
            audioService.startIndex = 0;

            audioService.setAutoplay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // With titleView null, updateSeekBar looks the view up again and takes the title from
            // the service.
            titleView = null;
            // Not bound yet: bind with the same intent, and onServiceConnected refreshes the
            // controls; already bound: refresh the seek bar now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        }

    }

    /**
     * Row taps from PlaylistAdapter start that row's track.
     */
    @Override
    public void onItemClick(final int index) {

        // A negative index means no row, so nothing happens.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Group ids encode the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and
     * the cache and playback entries 11 to 19 handled in onContextItemSelected. The item id is the
     * playlist index, so the menu is empty for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int index) {

        Playlist list = playlist;
        if (list != null) {

            int listIndex = index;

            if (list.isValidIndex(listIndex)) {
                AudioItem item = list.getItem(listIndex);

                // The info entry needs an item; without one, a generic header is used.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, listIndex, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony on the device.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, listIndex, 0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, listIndex, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, listIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, listIndex, 0,
                        R.string.audio_context_menu_share);
                }

                // Download entries for remote files not yet cached nor on their way; cancel while
                // queued or downloading; playback entries from the service's state for this track;
                // delete when cached.
                if (item != null) {
                    // With no cache service bound, each track counts as state NONE and not cached,
                    // so the download entries can still appear.
                    CacheItem.CacheState cacheState = audioCacheService != null
                        ? audioCacheService.getItem(item.url).status : CacheItem.CacheState.NONE;
                    boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING;
                    boolean cached = audioCacheService != null && audioCacheService.isCached(item.url);
                    if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
                        menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // current holds only when this list is the service's list, the row can be
                    // selected and the row's item is the service's current track; pause or resume
                    // replace play only on that row.
                    boolean current = audioService != null && list.isSameAs(audioService.getPlaylist())
                        && list.isSelectable(listIndex) && item.isSameTrack(audioService.getCurrentItem());
                    if (current && audioService.isPlaying()) {
                        menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                    } else if (current && audioService.isPaused()) {
                        menu.add(15, listIndex, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
                    }
                    // Stop and restart appear only for the current track while it is playing or
                    // paused.
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_restart);
                    }
                    // Delete is offered for any cached track, whatever its playback state.
                    if (cached) {
                        menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }

        }

    }

    /**
     * Hands the item to SetRingtoneService with the playlist folder and the sound type; live
     * streams, a ringtone on a device without telephony, unmounted storage, no playlist or a bad
     * index end in a toast instead.
     */
    private void setRingtone(int listIndex, final int ringtoneType) {

        // External storage must be mounted for every sound type.
        if (isExternalStorageMounted()) {

            Playlist list = playlist;

            if (list != null) {
                // An out-of-range index becomes null here rather than reaching getItem.
                final AudioItem item = list.isValidIndex(listIndex) ? list.getItem(listIndex)
                    : null;
                if (item != null) {

                    // A live stream cannot become a sound; the toast names the requested type
                    // through getTypeLabel.
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    } else {

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                            "com.NorroTia.PianoSound.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                            "com.NorroTia.PianoSound.SetRingtoneService.AUDIO_FOLDER",
                            list.folder);
                        serviceIntent.putExtra(
                            "com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(serviceIntent);

                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();

                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Handles the control strip by view id. Play, pause and stop go to the service as intents;
     * prev and next go through the service only while it holds this list and otherwise just move
     * the list's current index; shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            final int vid = v.getId();

            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist); // sync
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                    // With no playlist, track 0 is requested.
                    intent.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex()); // sync
                    intent.putExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (vid == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }

            } else if (vid == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }

            } else if (vid == R.id.prev) {

                // The service holds another list or none, so only this list's current index moves
                // and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                }

            } else if (vid == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                }

            } else if (vid == R.id.indicator_shuffle) {

                // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if (vid == R.id.indicator_repeat) {

                Playlist.PlaylistRepeatMode mode = getRepeatMode();

                // Repeat steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }

        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then gets the
     * playlist from one of three sources. Playback itself waits for the service bind in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio614922_activity_title);

        // The controls are inflated into the stub; NO_ID lets the inflated layout keep the id from
        // its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to this activity's onClick; buttons missing from the layout
        // are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size: row changes do not resize the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // White stands for an unset theme colour, so the product's accent colour is taken.
        if (themeColor == Color.WHITE) {
            themeColor = ProductInfo.getAccentColor(this);
        }

        // true while the track info dialog is shown or being prepared
        boolean trackInfoActive;
        // Restores the info dialog texts, the status title and the refresh flags; a saved pending
        // lookup item counts as an active dialog even when the info dialog was not showing.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The lookup item comes back here, so a lookup interrupted by recreation is still
            // known.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title text is restored only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // AutoPlayTrack asks for one track to start, and fromNotification turns off playing track
        // 0.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Track 0 plays automatically only on a first launch: not after recreation and not when
        // opened from a notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // The playlist comes from one of three sources. Unless the manager is loading or expanding,
        // an expandable list is loaded from the saved file and any other list is built directly
        // from the resource arrays. While the manager is at work, its broadcast brings the list.
        if (!Audio614922_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio614922_track_types,
                R.array.Audio614922_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the options menu.
                refreshNeeded = true;
                // The max age is one day. It drops to 0 when the track info dialog is open or a
                // lookup was in progress before recreation.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoActive
                    ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain list is built at once from the four resource arrays, with the saved
                // shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio614922/playlist_2";
                Playlist.PlaylistBuilder loaded = builder.loadFromResources(this,
                    R.array.Audio614922_track_files,
                    R.array.Audio614922_track_titles,
                    R.array.Audio614922_track_descriptions,
                    R.array.Audio614922_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The class name serves as the list id, the same id that expandPlaylist uses.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is busy: restored flags are kept, but a fresh start works out
            // expandability now; the spinner shows while the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio614922_track_types, R.array.Audio614922_track_files);
            }
            if (Audio614922_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Share becomes an always-shown icon or is removed. Refresh stays only for expandable lists,
     * and a spinner asked for before the menu existed is shown now that the item can carry it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without refreshNeeded the item is removed and refreshMenuItem stays null, so
        // showRefreshProgress then only records the request.
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {

                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                item = shuffleMenu.findItem(
                    shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }

            }

        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {

                Playlist.PlaylistRepeatMode mode = getRepeatMode();

                // repeat_mode_off is also the fallback for a mode outside the three cases.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches context menu picks by group id, the item id carrying the playlist index set in
     * onCreateContextMenu. An id of -1 or an unknown group goes to the superclass; handled groups
     * return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Ringtone, notification and alarm first need the write-settings permission, then the
            // storage permission; the code 1 to 3 is carried through both steps.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        // showDialog for the wheel calls onPrepareDialog, which starts the lookup
                        // for pendingItem.
                        pendingItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 4: {
                // share
                if (shareEnabled) {

                    Intent sendIntent = null;

                    if (playlist != null) {

                        AudioItem selected = playlist.getItem(index);

                        if (selected != null) {

                            String s = buildNowPlayingText(selected);

                            // Empty share text falls back to the product name.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                    ProductInfo.getProductName(this, themeColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }

                }
                break;
            }

            // Play and resume both go through playTrack, which starts the track from its play
            // intent.
            case 14:
            case 15:
                // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when this list is the service's list and the row can be selected.
            case 16:
                // pause
                if ((audioService != null)
                    && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isSelectable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if ((audioService != null)
                    && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isSelectable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // Restart seeks the service to 0 when this list is the service's list and the row can
            // be selected, and resets that uri's cached size to 0 when the cache service is bound;
            // without a match, only the size reset happens. Rows redraw only when something
            // changed.
            case 18:
                // restart
                if (audioService != null && playlist != null) {

                    boolean modified = false;

                    boolean playing = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isSelectable(index);

                    if (playing) {

                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        audioService.seekTo(0);

                        modified = true;

                        // The cached size is reset as well, so the row redraws without the old
                        // size.
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        modified = true;
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                break;

            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.url);
                    }
                }
                break;
            }

            // Queues a download of a downloadable, non-live item: through the bound cache service,
            // or by starting it with a DOWNLOAD intent carrying the url and autoplay false when it
            // is not bound.
            case 12: {
                // queue download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {

                        Intent downloadIntent = null;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent(
                                "com.NorroTia.PianoSound.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI",
                                selected.url);
                            downloadIntent.putExtra("com.NorroTia.PianoSound.extra.AUTOPLAY",
                                false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selected.url);
                        }

                    }
                }
                break;
            }

            // Download and play: builds a PLAY intent for AudioService with the track index, list
            // id, manager prefix, title and a pending intent that reloads the saved playlist,
            // wraps it in a PendingIntent and passes it with autoplay true to the cache service,
            // bound or started by intent.
            case 11: {
                // download and play
                if (playlist != null) {

                    boolean autoplay = true;

                    int trackIndex = index;

                    AudioItem selected = playlist.getItem(trackIndex);

                    if (selected != null && selected.isDownloadable()
                        && !selected.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes, so
                        // separate requests do not share one PendingIntent.
                        int requestCode = RequestCodes.nextCode();

                        Playlist list = playlist;

                        String title = selected.title;

                        final Intent playIntent = new Intent(
                            "com.NorroTia.PianoSound.audio.action.PLAY", null, this,
                            AudioService.class);

                        playIntent.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX",
                            trackIndex);
                        playIntent.putExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_ID",
                                list.id);
                        }

                        playIntent.putExtra(
                            "com.NorroTia.PianoSound.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio614922_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.NorroTia.PianoSound.extra.TITLE", title);
                        }

                        // The load intent lets playback reload this screen's saved playlist file
                        // without the activity.
                        Intent loadIntent = Audio614922_PlaylistManager
                            .createLoadIntent(this, "Audio614922_playlist.json");

                        playIntent.putExtra(
                            "com.NorroTia.PianoSound.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.nextCode(),
                                loadIntent, 0));

                        PendingIntent playPending =
                            PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With no PendingIntent, nothing is downloaded and a toast reports it.
                        if (playPending != null) {

                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false,
                                    autoplay, playPending);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.NorroTia.PianoSound.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.NorroTia.PianoSound.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra(
                                    "com.NorroTia.PianoSound.extra.AUTOPLAY", autoplay);
                                downloadIntent.putExtra(
                                    "com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT",
                                    playPending);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }

                    }

                }
                break;
            }

            // Deletes the cached file through the bound service, or by starting it with a DELETE
            // intent for the url.
            case 19: {
                // delete cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {

                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                "com.NorroTia.PianoSound.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI",
                                selected.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(selected.url);
                        }

                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    /**
     * Repeat choices count as handled only when a playlist exists; shuffle choices apply but stay
     * unhandled, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            // The current-track entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;

            // Refresh saves the scroll position first, then asks the manager to expand the list
            // again.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share prefers the service's current title and url; with no track in the service, the
            // list's current item is used, and the product name is the last fallback.
            case R.id.share: {

                String what = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no-track text is not shared.
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (what.length() > 0) {
                            what += " ";
                        }
                        what += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the list has a current index.
                    what = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to share: the product name is used instead.
                if (what.length() == 0) {
                    what = getString(R.string.listening_to,
                        ProductInfo.getProductName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            default:
                break;

        }

        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
     * or hides each section by whether its text is non-empty; for the wheel it starts the lookup
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Artist, album, year, stream stats and description each have a heading, a divider
            // line and a text; all three are hidden together when the text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (title != null && title.length() > 0) {
                        tv.setText(title);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // A live stream gets a stream lookup unless its url matches lastBadHtml, in which case
            // the info dialog opens at once with the empty track, so only the item's title and
            // description show.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    // The item is stored again for cancel and for the listener's callback.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        LookupTask lookupTask =
                            new LookupTask(new Audio614922TrackLoadListener(this, item));
                        infoTask = lookupTask;
                        lookupTask.execute(item.url);
                    } else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }

                } else {

                    // save for onCancel and callback
                    pendingItem = item;
                    // Tags reach dialog 2 through the listener; a file whose tags cannot be read
                    // gets the toast instead.
                    TrackInfoListener infoListener = new Audio614922TrackInfoListener(this, item);
                    Runnable infoFailure = new Audio614922UnableToGetInfoRunnable(this);

                    // Bundled assets are read through a file descriptor; any other url goes to
                    // ItemInfoTask.
                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(infoListener, infoFailure);
                        infoTask = assetTask;
                        try {
                            // An asset path gets the playlist folder as a prefix. For example,
                            // folder "music" and url "a.mp3" give "music/a.mp3"; with no playlist
                            // yet, or a null or empty folder, the url is used alone.
                            String asset = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            assetTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // The fallback (removeDialog, then the item's own title and
                            // description) is posted rather than run inline: onPrepareDialog runs
                            // inside showDialog before the dialog is shown, so the removal must
                            // wait until that show has happened.
                            if (handler != null) {
                                handler.post(new Audio614922ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        ItemInfoTask itemTask = new ItemInfoTask(infoListener, infoFailure);
                        infoTask = itemTask;
                        itemTask.execute(item.url);
                    }

                }
            } else {
                // Nothing to look up: the wheel is removed, posted so the removal follows the show
                // under way.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

            }
        }
    }

    /**
     * Builds the two managed dialogs; later shows reuse them and refill them through
     * onPrepareDialog until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not saved as
                // showing.
                dialog =
                    new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog wheel = new ProgressDialog(this);
                dialog = wheel;
                wheel.setMessage(getString(R.string.getting_track_info));
                wheel.setIndeterminate(true);
                // Cancelling the wheel stops the running lookup, forgets the item and drops the
                // dialog; with no task, the cancel only dismisses it.
                wheel.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist on a background thread and brings the cache service's per-track records
     * in line with the files and with the playback service, returning whether anything changed so
     * onPostExecute redraws the rows. owner must be set before execute, and the task reads its
     * playlist and services directly while the main thread may change them.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio614922 owner;

        // runs on background thread
        private boolean isFileCached(String fileName) {
            // A record counts as cached only with a non-empty file name whose file exists at the
            // path the cache service gives.
            return owner.audioCacheService != null
                && (fileName != null && fileName.length() > 0)
                && new File(owner.audioCacheService.getFilePath(fileName)).exists();
        }

        // runs on background thread
        @Override
        protected Object doInBackground(Object[] objects) {

            boolean modified = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                // wifiOnly holds NetworkUtil.isWifiAvailable() and connected holds
                // isMobileAvailable(); below, a file counts as cached only when wifiOnly is true,
                // and queued items are queued again only when connected is true.
                final boolean wifiOnly = NetworkUtil.isWifiAvailable();
                final boolean connected = NetworkUtil.isMobileAvailable();

                // With the playback service bound, the loop also reconciles playing states;
                // otherwise only the cache flags are checked.
                if (owner.audioService != null) {

                    final boolean current = owner.playlist
                        .isSameAs(owner.audioService.getPlaylist());

                    // When the service holds another list, current is false, so no row takes the
                    // playing state below.
                    AudioItem currentItem =
                        current ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();

                    int i = 0;
                    while (i < count && !isCancelled()) {

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String s = item.url;

                            final boolean isCurrent = item.isSameTrack(currentItem);

                            // Only records the cache service has loaded are checked. A flagged
                            // record whose file is not cached loses the flag; a DOWNLOADED record
                            // is flagged when its file is cached and reset to NONE when it is not.
                            if (owner.audioCacheService.isItemLoaded(s)) {
                                final CacheItem ch = owner.audioCacheService.getItem(s);
                                if (ch.flagged) {
                                    final boolean cached = wifiOnly && isFileCached(ch.fileName);
                                    if (!cached) {
                                        owner.audioCacheService.setItemFlag(s, false);
                                        modified = true;
                                    }
                                } else if (ch.status == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = wifiOnly && isFileCached(ch.fileName);
                                    if (cached) {
                                        owner.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(s,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                final CacheItem.CacheState status = ch.status;

                                // A QUEUED record is queued again when connected, for downloadable
                                // non-live items; a record still marked PLAYING or STREAMING that
                                // is not the service's current track becomes STOPPED.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                    if (!current || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(s,
                                            CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }

                            }

                            // The service's current track becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not the cache had a
                            // record loaded for it.
                            if (current && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(s,
                                        owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(s,
                                        CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }

                        }
                        ++i;
                    }

                } else {

                    // Without the playback service, only the flag and DOWNLOADED checks run.
                    final int count = owner.playlist.size();

                    int i = 0;
                    while (i < count && !isCancelled()) {

                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String s = item.url;

                            if (owner.audioCacheService.isItemLoaded(s)) {

                                final CacheItem ch = owner.audioCacheService.getItem(s);

                                if (ch.flagged) {
                                    final boolean cached = wifiOnly && isFileCached(ch.fileName);
                                    if (!cached) {
                                        owner.audioCacheService.setItemFlag(s, false);
                                        modified = true;
                                    }
                                } else if (ch.status == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = wifiOnly && isFileCached(ch.fileName);
                                    if (cached) {
                                        owner.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(s,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }

                        }
                        ++i;
                    }

                }

            }

            return modified;
        }

        // runs on main thread
        @Override
        protected void onPostExecute(Object o) {
            // Rows redraw only when something changed and the task was not cancelled.
            Boolean modified = (Boolean)o;
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // runs on main thread
        @Override
        protected void onCancelled() {

        }

    }

    /**
     * LOADED and EXPANDED swap in the manager's current playlist, keep the user's repeat and
     * shuffle modes, sync it with the service and redraw; NOT_LOADED starts an expansion; an
     * ERROR_EXPANDING status hides the spinner. SAVED is in the filter but matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {

                // Worked out before the list is replaced: the service follows the new list only
                // when it had no list or held the old one.
                boolean playbackSynced = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio614922_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {

                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the new list's current index to the track the service is playing and
                    // gives it the service's state.
                    syncPlaylist(Audio614922.this, playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back at once; an expanded one is not saved here,
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING in its request.
                    savePlaylist();

                    if (playbackSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // The time blink starts again when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }

            } else if ("com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {

                // No usable saved file, so the list is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {

                boolean playbackSynced = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio614922_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {

                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Audio614922.this, playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playbackSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The spinner stops whether or not a list arrived.
                hideRefreshProgress();

            } else if ("com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.NorroTia.PianoSound.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Updates the controls from the playback service's broadcasts, but only while the service
     * holds this list; TRACK_CHANGED is in the filter yet matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another list are ignored.
            if (!isPlayingThisPlaylist()) return;

            if ("com.NorroTia.PianoSound.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.NorroTia.PianoSound.extra.STATE");
                intent.getIntExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant. Preparing shows the
                // service's title and resets the position to 0:00; Paused starts the blink;
                // Stopped resets the position and clears a real title.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Play shows again and the current time starts flashing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title other than the no-track text is cleared on stop, and the
                        // no-track text stays.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.NorroTia.PianoSound.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra moves the seek bar and is shown in the current-time label
                // through TimeFormatter.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                        "com.NorroTia.PianoSound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("com.NorroTia.PianoSound.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                // Empty text shows the no-track text; while stopped, a real title already shown
                // makes the new title empty instead.
                String title = intent.getStringExtra(
                    "com.NorroTia.PianoSound.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.NorroTia.PianoSound.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.NorroTia.PianoSound.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }

        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only while external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the indicator, stores
     * the mode name under PLAYLIST_MODE and shows the toast if one is given.
     */
    private void setPlaylistMode(Playlist.PlaylistShuffleMode mode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist saved = audioService != null ? audioService.getPlaylist() : null;
        if (saved != null) {
            saved.shuffleMode = mode;
            // The service's list is shuffled again only when isSameOrderAs reports an order
            // different from this list, or when there is no local list.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
                && (playlist == null || !saved.isSameOrderAs(playlist))) {
                saved.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode reads it back through valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Applies a repeat mode to the service and the list, updates the indicator, stores the mode
     * name under REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toast) {

        if (audioService != null) {
            // The service gets the mode even when it holds another list.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();

            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Empty text shows nothing; the one toast is created on first use with empty text and reused
     * after that.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            // Created once with empty text; each call sets the new text and shows it again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Gives newList to the service while keeping the track that is playing. When the service's
     * list differs from the activity's list and from newList, nothing changes. Otherwise newList's
     * index moves to the service's current item, matched first by item and then by url; for
     * example an item at index 4 of the service's list that sits at index 7 of newList makes 7
     * current.
     */
    private void syncPlaylist(final Audio614922 activity, Playlist newList) {

        if (activity.audioService == null || newList == null) return;

        Playlist serviceList = activity.audioService.getPlaylist();
        if (serviceList != null) {

            Playlist.checkConsistency();

            // The activity's playlist is already newList when the receiver calls this.
            if (!serviceList.matches(activity.playlist)) {

                // ensure don't stop current track
                if (!serviceList.isSameAs(newList)) {
                    return; // stay with current
                }

                // realign to the currently playing item
                int i = serviceList.getCurrentIndex();
                // The service list's own index is kept when it still points at the service's
                // current item; otherwise the item is searched for in newList.
                if (i == -1 || !AudioItem.isSameTrack(serviceList.getItem(i),
                    activity.audioService.getCurrentItem())) {
                    AudioItem item = activity.audioService.getCurrentItem();
                    if (item != null) {
                        i = newList.indexOf(item);
                        if (i == -1) { // backup plan
                            i = newList.indexOf(item.url);
                        }
                    } else {
                        i = -1;
                    }
                }
                // A result of -1 leaves newList's current index as it was.
                if (newList.isValidIndex(i)) {
                    newList.setCurrentIndex(i);
                }

            }

            // set playback state
            newList.playbackState = activity.audioService.getPlaybackState();

        }

        // Also reached when the service had no list, so newList becomes its list.
        activity.audioService.setPlaylist(newList);
        activity.audioService.startIndex = 0;

    }

    /**
     * SEQUENTIAL resets the icon and tints it activeColor; SHUFFLE keeps the icon and tints it
     * normalColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {

        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {

            int color;

            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Returns SEQUENTIAL when nothing is saved; it returns null only when no preferences object is
     * returned, which lets getShuffleMode fall back.
     */
    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        Playlist.PlaylistShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        Playlist.PlaylistRepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                Playlist.PlaylistRepeatMode.OFF.name());
            mode = Playlist.PlaylistRepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Below API 23 there is no runtime check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.System.canWrite(this);
    }

    /**
     * Explains the need, then opens the system's write-settings screen for this package with
     * request code 50; onActivityResult continues with the stored request when the user returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open for this app.
                            intent.setData(Uri.parse("package:com.NorroTia.PianoSound"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });

    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is stored,
     * the storage step follows; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50: // write settings screen

                if (canWriteSettings()) {
                    // Both pending values must be set; a cancelled request has them at -1.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionAndSet(pendingPermissionType,
                            pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Label used in toasts; any type but ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {

        int r;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(r);
    }

    /**
     * White means no colour given: normalColor then comes from the toolbar theme's primary colour
     * when the theme resolves, and keeps its old value otherwise. Play, pause, prev, next and the
     * time labels take normalColor; the shuffle and repeat indicators take activeColor.
     */
    private void applyThemeColors(int primaryColor) {

        if (primaryColor == Color.WHITE) {
            int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes));
            }
        } else {
            normalColor = primaryColor;
        }

        // activeColor is derived from normalColor under the toolbar theme, or equals normalColor
        // when no theme resolves.
        activeColor = normalColor;
        int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            activeColor = ThemeUtils.getDerivedColor(ThemeUtils.getThemeStyle(this,
                themeRes), normalColor);
        }

        // play button
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // current song title label
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        // current song time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        // prev button
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // next button
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

    }

    /**
     * A non-white toolbar colour becomes the controls' background; the hairline colour always goes
     * to applyThemeColors, where white again means theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int colorForToolbar, int colorForHairline) {

        if (colorForToolbar != Color.WHITE) {

            toolbarColor = colorForToolbar;

            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColors(colorForHairline);

    }

    /**
     * Seeds the manager with a list built from a bare builder carrying this screen's key, id and
     * modes, then starts EXPAND with the resource array ids and the file name and asks for a save
     * afterwards; the spinner shows until the EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent(
            "com.NorroTia.PianoSound.Audio614922.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio614922_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio614922/playlist_2";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.id = getClass().getName();

        // The manager reads the seed list through its static setter, so it is set before the
        // service starts.
        Audio614922_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio614922_track_files);
        serviceIntent.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio614922_track_titles);
        serviceIntent.putExtra(
            "com.NorroTia.PianoSound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio614922_track_descriptions);
        serviceIntent.putExtra(
            "com.NorroTia.PianoSound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio614922_track_types);
        serviceIntent.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME",
            "Audio614922_playlist.json");
        serviceIntent.putExtra(
            "com.NorroTia.PianoSound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and swaps in the list on later calls, restores the
     * scroll position, then may start playback: the requested track or track 0, but only while the
     * service is preparing or is paused on another list.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio614922));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }

        restoreListPosition();

        // start first track if not already playing or paused elsewhere
        if (playlist != null && audioService != null) {

            // The requested track takes priority over playing track 0.
            if (autoPlayTrack >= 0) {

                boolean current = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !current)) {
                    playTrack(autoPlayTrack);
                }

                // The requested index is used once, even when nothing was played.
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {

                boolean current = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !current)) {
                    playTrack(0);
                }

            } else {
                // no action performed
                return;
            }

            // Cleared after either attempt, so track 0 is tried at most once here.
            autoPlayFirst = false;

        }

    }

    /**
     * File holding the shuffle and repeat modes; the list position uses the activity's own
     * preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.NorroTia.PianoSound.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the list's mode, then the service's, then OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {

        Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {

        Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Stores the first fully visible row together with the list's playback state name and current
     * index.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // No fully visible row stores 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True when the service holds this list by isSameAs; it says nothing about whether audio is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playVisible is true and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean playVisible) {

        boolean playing = playVisible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Asks the shared checker, with the "material" argument, whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names read from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, coming back reloads by the manager's last status: EXPANDED expands
     * again, SAVED reloads the file with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus status = Audio614922_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }

        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back: the lookup item, the info dialog texts and scroll, the
     * refresh flags and the status title.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start and the cache service, registers the three local
     * receivers and syncs the seek bar; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind still pending from playTrack is not repeated.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            final Intent intent = new Intent("com.NorroTia.PianoSound.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        if (!cacheBound) {
            // bindService returns whether the bind was accepted, and that result becomes
            // cacheBound.
            cacheBound = bindService(new Intent("com.NorroTia.PianoSound.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.NorroTia.PianoSound.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.NorroTia.PianoSound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.NorroTia.PianoSound.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.NorroTia.PianoSound.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.NorroTia.PianoSound.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.NorroTia.PianoSound.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // PLAYLIST_SAVED is in this filter but the receiver has no branch for it.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }


    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds both services, removes the receivers and drops cached views so they are
     * found again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap that
        // work.
        if (playlistExpandable && !Audio614922_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still under way, since bindService was already called for
        // it.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are found again by the next setTrackTitle or updateSeekBar.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and drops the service reference before the activity goes.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * On connect, the binder's serviceReference gives the service. If the service has no list, or
     * an empty one, it gets this list; if it holds the same list, its instance replaces the local
     * one. Then the requested track or track 0 plays once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                // A service with no list or an empty one takes this screen's list, with autoplay
                // off.
                if (serviceList == null || serviceList.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                } else if (playlist.isSameAs(serviceList)) {

                    // Adopting the service's instance makes the activity, the adapter and the
                    // service work on one object.
                    playlist = serviceList;

                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }

                }

                // start requested or first track
                if (autoPlayTrack >= 0) {

                    // Unlike refreshList, this path plays whatever state the service is in.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                    autoPlayFirst = false;

                } else if (autoPlayFirst) {

                    playTrack(0);

                    autoPlayFirst = false;

                }

            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect, sets audio_cache.dat as the current cache file, calls mergeAndDelete with this
     * screen's own cache file name, then starts PlaylistCacheTask on the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The current file is set before the merge and before the task reads records.
            audioCacheService.setCurrent("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio614922_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio614922.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }

    };

    /**
     * Each run flips the current-time label between visible and invisible; it is started when
     * playback pauses, and stopBlinking stops it and leaves the label visible.
     */
    private TimeBlinker blinker = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service's position and posts itself again
     * one second later while the service is playing; a position of -1 shows 0:00 on the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next update runs in 1000 milliseconds, on the seek bar's thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Syncs the control strip with the service. While the service holds this list, the bar is
     * enabled, its max is the duration, position and times come from the service, a missing title
     * is filled and user drags seek; otherwise everything resets to 0:00 and the no-track title.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The service's title is taken when the title view was dropped, no title was
                    // set yet, or the no-track text is showing.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int seekPos = audioService.getPosition();

                    String s;

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        s = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    // A duration of -1 shows 0:00 as the total.
                    duration = audioService.getDuration();
                    s = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags count; the service seeks only while it holds this list,
                        // but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignore this
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignore this
                    }

                });

                // The buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The label is found on first use and reused after that.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText changes even when the view is missing, so the saved title stays correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until the current-time label has been found.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {

            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted activeColor and the other modes normalColor with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {

        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {

            int color;

            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = (ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(color);
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Puts a spinner action view on the refresh item; without the item, progressWhenReady records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {

        boolean ready = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            ready = false;
        }

        progressWhenReady = ready;
    }

    /**
     * Removes the spinner and drops any recorded request.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * The lookup is over: no task to cancel and no item to look up after recreation.
     */
    void dismissLoadingDialog() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog opens at the top.
     */
    void refreshTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the fields into the info dialog's views once the dialog exists; onPrepareDialog shows
     * or hides each section.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            setTrackInfoText(R.id.title_text, trackInfoTitle);
            setTrackInfoText(R.id.artist_text, trackInfoArtist);
            setTrackInfoText(R.id.album_text, trackInfoAlbum);
            setTrackInfoText(R.id.year_text, trackInfoYear);
            setTrackInfoText(R.id.shoutcast_text, trackInfoShoutcast);
            setTrackInfoText(R.id.description_text, trackInfoDescription);
        }
    }

    /**
     * Only called while trackInfoView is non-null; a missing text view is skipped.
     */
    private void setTrackInfoText(int id, String text) {
        TextView view = (TextView) trackInfoView.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
