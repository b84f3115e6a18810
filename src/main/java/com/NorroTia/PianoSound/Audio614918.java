/*
 * Activity for one playlist screen that shows its tracks in a RecyclerView and looks up track info
 * on request. An expandable playlist goes through the Audio614918_PlaylistManager service: LOAD
 * reads the saved file, a NOT_LOADED broadcast triggers EXPAND, and the LOADED or EXPANDED
 * broadcast hands the list over through the manager's static getLoadedPlaylist. A track-info
 * request passes from the context menu to dialog 3, whose onPrepareDialog starts a lookup task;
 * the task's listener fills the shared info fields and opens dialog 2. Those fields, the pending
 * item and the open-dialog flag go into the instance state, so a recreated activity can show the
 * dialog again.
 */
package com.NorroTia.PianoSound;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen: playlist Audio614918 (a live stream, a local clip and an M3U entry that the
 * playlist manager expands), with Track info on each row's context menu.
 */
public class Audio614918 extends AndromoActivity implements PlaylistAdapter.ItemContextListener {

    /**
     * Dialog 2 shows track info and 3 is the progress dialog shown during a lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The same file name goes with LOAD, SAVE and EXPAND, so all three work on one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio614918_playlist.json";
    /**
     * Prefix of every extra key sent to the manager, as in EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.NorroTia.PianoSound.PlaylistManager.extra.";

    /**
     * Created with the activity on the main thread, so posted runnables run there after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Set in onCreate; only an expandable playlist is saved back in onStop.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled by showTrackInfo and the track-info listeners below, shown by dialog 2.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2, saved across recreation and reset to 0 for each new dialog.
     */
    int infoScrollY;
    /**
     * infoTitle through infoUrl are the texts of dialog 2's sections; each empty one hides its
     * section.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoShoutcast;
    String infoDescription;
    String infoUrl;
    /**
     * True while dialog 2 should be showing; OK or cancel clears it, and it is saved so a
     * recreated activity knows.
     */
    boolean infoDialogPending;
    /**
     * The item whose lookup is pending or running; dismissLoadingDialog and onDestroy clear it.
     */
    AudioItem infoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * The stream whose status page last failed; it is not asked again.
     */
    volatile String lastBadHtml;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The layout's toolbar carries the screen's title.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and toolbar, so the recycler view can be found next.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio614918_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the recycler's own size, which lets it skip relaying itself out
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A saved item means a lookup was running when the activity was destroyed.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // These keys mirror those written in onSaveInstanceState; a key change must be made in
            // both places.
            infoDialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoUrl = savedInstanceState.getString("TrackInfoUrl");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Example: a saved pending flag of false with a saved item still counts as active,
            // since a lookup was under way.
            trackInfoActive = infoDialogPending || infoItem != null;
        }

        // As on the other screens: an expandable list is loaded from its saved file (at most a day
        // old, or any age while track info is open), a plain one is built from the arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio614918_track_types,
            R.array.Audio614918_track_files);
        // When the manager is already loading or expanding, no second request is sent; the list
        // then comes through the receiver's broadcasts.
        if (!Audio614918_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                loadPlaylistFromFile(trackInfoActive ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this)
                    .loadFromResources(this, R.array.Audio614918_track_files,
                        R.array.Audio614918_track_titles,
                        R.array.Audio614918_track_descriptions,
                        R.array.Audio614918_track_types);
                // Key and id match those given in expandPlaylist, so both paths build the same
                // playlist identity.
                builder.key = "Audio614918/playlist_3";
                builder.id = getClass().getName();
                playlist = builder.build();
                // A plain list is ready at once, so it reaches the adapter here without the
                // service.
                refreshList();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is written only while set, so its absence on restore means no lookup was
        // running.
        if (infoItem != null) {
            state.putParcelable("GettingTrackInfo", infoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", infoDialogPending);
        if (infoDialogPending && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll position is read from the dialog's view; infoScrollY is
                // otherwise changed only on restore and reset.
                infoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoGenre", infoGenre);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);
        state.putString("TrackInfoUrl", infoUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check keeps a second onStart from registering a second receiver.
        if (playlistReceiver == null) {
            String prefix = Audio614918_PlaylistManager.getPrefix();
            // Action names use the same prefix that onReceive compares against.
            IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is saving or expanding.
        if (playlistExpandable && !Audio614918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Unregistered on every stop, so broadcasts sent while the screen is stopped do not reach
        // it.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its result finds no screen to fill.
        if (infoTask != null) {
            // true lets the task's thread be interrupted.
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        super.onDestroy();
    }

    /**
     * PLAYLIST_NOT_LOADED from the manager leads to a full expansion.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent(Audio614918_PlaylistManager.getPrefix() + "action.LOAD", null,
            this, Audio614918_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // maxAge is in milliseconds: DAY_IN_MILLIS from onCreate, or 0 while track info is active.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list goes to the manager through setLoadedPlaylist before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio614918_PlaylistManager.getPrefix() + "action.SAVE", null,
            this, Audio614918_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // The list is handed over by a static field, so it must be set before the service handles
        // SAVE.
        Audio614918_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager builds the list from the resource arrays, expanding the M3U entry, and saves it.
     */
    private void expandPlaylist() {
        // Built with the application context, unlike LOAD and SAVE, which use the activity.
        Intent intent = new Intent(Audio614918_PlaylistManager.getPrefix() + "action.EXPAND", null,
            getApplicationContext(), Audio614918_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio614918/playlist_3";
        builder.id = getClass().getName();
        // An empty playlist carrying only key and id, published for the manager to fill.
        Audio614918_PlaylistManager.setLoadedPlaylist(builder.build());
        // These resource ids let the manager read the same arrays that onCreate uses for a plain
        // list.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio614918_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio614918_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio614918_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio614918_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Rows have no tap action on this screen; their context menu offers track info.
     */
    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is created on the first call only; later calls swap its playlist and keep
        // the same adapter.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, null, this, playlist,
                R.layout.audio_list_row_audio614918));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * The item id is the playlist index; group 6 is track info, as on the other screens.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // A missing playlist or item leaves the menu empty.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 and the playlist index as item id let onContextItemSelected find the same
            // item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Returns true for any group-6 selection, even when the item is gone, so no other handler
        // sees it.
        if (menuItem.getGroupId() == 6 && playlist != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item != null) {
                // infoItem must be set before showDialog, because onPrepareDialog of dialog 3
                // reads it to pick the lookup.
                infoItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because the fill methods look views up in it; showDialog reuses
                // the dialog until removeDialog, so the view is inflated once per dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            infoDialogPending = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            infoDialogPending = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog wheel = new ProgressDialog(this);
                wheel.setMessage(getString(R.string.getting_track_info));
                wheel.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog builds a fresh one.
                wheel.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            dismissLoadingDialog();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return wheel;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills the views; for the progress dialog it starts the lookup that suits the
     * pending item: the status page of a live stream (unless that stream failed last time), the
     * tags of an asset, or the tags of a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the flag is set, which covers both a fresh showDialog and a dialog
            // restored after recreation.
            if (infoDialogPending && trackInfoView != null) {
                updateTrackInfoViews();
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll is applied after layout; before it, the ScrollView has
                    // no content height and would clamp the offset to 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy, so the listeners keep this item even if infoItem is cleared meanwhile.
            final AudioItem item = infoItem;
            if (item == null) {
                // Nothing to look up, for example after a cancelled lookup was recreated.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted, so the removal happens after the dialog is shown rather than
                        // during its preparation.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return;
            }
            // The listeners set every other field; the stream figures belong to the last lookup.
            infoShoutcast = "";
            if (item.type.isLiveStream()) {
                // Example: a lookup of stream X that ended with ERROR_UNREACHABLE stored X, so
                // asking again for X shows the item's own details at once.
                if (item.url.equals(lastBadHtml)) {
                    showTrackInfo(item, LoadedTrack.empty());
                } else {
                    LookupTask lookupTask = new LookupTask(new StreamStatusListener(this, item));
                    infoTask = lookupTask;
                    // The lookup gets the stream url; its listener either stores a failing url or
                    // passes the loaded track to showTrackInfo.
                    lookupTask.execute(item.url);
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new TrackTagsListener(this, item),
                    new UnableToGetInfoRunnable(this));
                infoTask = assetTask;
                try {
                    String asset = item.url;
                    // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                    // folder leaves the url as it is.
                    if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                        asset = playlist.folder + "/" + asset;
                    }
                    // openFd throws IOException, for example when the asset is missing; the catch
                    // then shows the item's title and url without tags.
                    assetTask.execute(getAssets().openFd(asset));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // The lookup never started, so task and item are cleared before falling back.
                    dismissLoadingDialog();
                    // Posted: the progress dialog is shown only after onPrepareDialog returns.
                    handler.post(new ShowTrackInfoRunnable(this, item));
                }
            } else {
                // Neither a live stream nor an asset: ItemInfoTask reads the url, with the same
                // listener and failure handling as for assets.
                ItemInfoTask itemTask = new ItemInfoTask(new TrackTagsListener(this, item),
                    new UnableToGetInfoRunnable(this));
                infoTask = itemTask;
                itemTask.execute(item.url);
            }
        }
    }

    /**
     * Shows the stream's status for the item: the title with the song below it, and the online,
     * listeners, peak, max and bitrate lines. LoadedTrack.empty() (by identity) shows the item
     * without metadata.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        // Clears task and item at once, before the posted part runs, so a save in between records
        // no pending lookup.
        dismissLoadingDialog();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after the current callback, removing dialog 3 before
                // dialog 2 appears.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (track != null && track != LoadedTrack.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    // Example: item title "Radio" and station name "Jazz FM" give "Radio", a blank
                    // line, then "Jazz FM"; an empty station name leaves just "Radio".
                    infoTitle = track.getStationName().length() > 0
                        ? item.title + lineSep + lineSep + track.getStationName() : item.title;
                    // Any non-zero status counts as online; each line is a formatted string
                    // resource filled with the track's figures.
                    infoShoutcast = getString(track.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineSep + getString(R.string.metadata_current_listeners,
                        track.currentListeners, track.uniqueListeners)
                        + lineSep + getString(R.string.metadata_peak_listeners, track.peakListeners)
                        + lineSep + getString(R.string.metadata_max_listeners, track.maxListeners)
                        + lineSep + getString(R.string.metadata_bitrate, track.bitrate);
                } else {
                    infoTitle = item.title;
                    infoShoutcast = "";
                }
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoDescription = item.description;
                infoUrl = item.url;
                // Scroll is reset and the views are filled before showDialog, and the flag set
                // just before it lets onPrepareDialog fill a cached dialog again.
                refreshTrackInfoDialog();
                updateTrackInfoViews();
                infoDialogPending = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * The lookup is over: no task to cancel and no item to look up after recreation.
     */
    void dismissLoadingDialog() {
        infoTask = null;
        infoItem = null;
    }

    /**
     * A new dialog 2 opens at the top.
     */
    void refreshTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Puts the fields into dialog 2's views once the dialog exists. A section with text shows its
     * heading, line and text; an empty one hides all three.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // A null or empty title shows the no-title text instead.
            titleView.setText(infoTitle == null || infoTitle.length() == 0
                ? getString(R.string.track_has_no_title) : infoTitle);
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        // The year section always gets an empty string, so it is always hidden on this screen.
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, "");
        showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
            infoDescription);
        showSection(R.id.url_heading, R.id.url_line, R.id.url_text, infoUrl);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    /**
     * LOADED and EXPANDED adopt the list the manager publishes through getLoadedPlaylist; a
     * freshly loaded list is saved back at once, an expanded one is saved by the manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio614918_PlaylistManager.getPrefix();
            // Calling equals on the constant side tolerates a null action.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                Playlist loaded = Audio614918_PlaylistManager.getLoadedPlaylist();
                // A null playlist from the manager leaves the current list in place.
                if (loaded != null) {
                    playlist = loaded;
                    refreshList();
                    savePlaylist();
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The saved file could not be used, so the manager builds the list afresh.
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist expanded = Audio614918_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    refreshList();
                }
            }
        }
    }

    /**
     * Hands the loaded track for the captured item back to Audio614918.
     */
    static final class StreamStatusListener implements LookupTask.TrackLoadListener {
        final Audio614918 audio;
        final AudioItem item;

        StreamStatusListener(final Audio614918 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(final LoadedTrack loadedTrack) {
            // Passes the lookup's result to showTrackInfo, which also removes dialog 3.
            this.audio.showTrackInfo(this.item, loadedTrack);
        }

        @Override
        public final void onLoadFailed(final String url, final int code) {
            // Only these two codes keep the stream url. Any other error code is dropped silently.
            if (code == LookupTask.ERROR_NOT_STATUS_PAGE || code == LookupTask.ERROR_UNREACHABLE) {
                // The next request for this url skips the lookup and shows the item directly.
                this.audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives the tags read by AssetInfoTask or ItemInfoTask for the captured item and opens
     * dialog 2 with them.
     */
    static final class TrackTagsListener implements TrackInfoListener {
        final Audio614918 audio;
        final AudioItem item;

        TrackTagsListener(final Audio614918 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Clears task and item, so neither cancelling nor recreation restarts this lookup.
            this.audio.dismissLoadingDialog();
            this.audio.infoTitle = this.item.title;
            // A null trackInfo blanks artist, album and genre, so values from an earlier item are
            // not shown.
            if (trackInfo != null) {
                this.audio.infoArtist = trackInfo.artist;
                this.audio.infoAlbum = trackInfo.album;
                this.audio.infoGenre = trackInfo.genre;
            }
            else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoGenre = "";
            }
            // Unlike showTrackInfo, which uses the item's description, this path leaves the
            // description section hidden.
            this.audio.infoDescription = "";
            this.audio.infoUrl = this.item.url;
            this.audio.updateTrackInfoViews();
            // The pending flag is set before dialog 2 is shown.
            this.audio.infoDialogPending = true;
            this.audio.refreshTrackInfoDialog();
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback used when an asset cannot be opened.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio614918 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(final Audio614918 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the info dialog with only the item's title and url. Every other info field is
            // cleared so nothing stale is left.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Clears task and item, so the finished lookup is not repeated after recreation.
            this.audio.dismissLoadingDialog();
            this.audio.refreshTrackInfoDialog();
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoDescription = "";
            this.audio.infoUrl = this.item.url;
            this.audio.updateTrackInfoViews();
            this.audio.infoDialogPending = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Failure path of both tag tasks.
     */
    static final class UnableToGetInfoRunnable implements Runnable {
        final Audio614918 audio;

        UnableToGetInfoRunnable(final Audio614918 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 first, then reports the failure with a long toast.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Dialog 2 is not opened on this path, and infoDialogPending keeps its earlier value.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
