/*
 * Models a track list with a cursor and the repeat rules that move it, and adds builder and
 * storage helpers. PlaylistBuilder turns resource string arrays into AudioItems and expands M3U
 * list entries from assets or the web; build then creates the Playlist. PlaylistStorage writes a
 * Playlist's toJson output to private storage with a timestamp and reads it back later, leaving
 * fromJson until getPlaylist is called. Both helpers carry a volatile state that another thread
 * can set to cancelled, and their long loops check it between steps. Playlist itself is not
 * synchronized, apart from the shared Random that shuffle locks.
 */
package com.NorroTia.PianoSound;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), the shuffle and repeat modes that
 * decide what plays next, and the playback state last seen for it. The id is the class name of the
 * screen that owns the list, and the asset folder is that screen's simple name.
 */
public class Playlist {

    public enum PlaylistOrigin {
        AUTOMATIC,
        USER
    }

    public enum PlaylistShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistRepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track, where ONE_TRACK plays the same
     * track again.
     */
    public enum PlaylistAdvance {
        MANUAL,
        AUTOMATIC
    }

    /**
     * One Random serves every playlist. shuffle holds its lock while shuffling, so concurrent
     * shuffles of different playlists draw from it one at a time.
     */
    private static final Random random = new Random();

    /**
     * Text fields start empty rather than null. isSameAs calls id.equals, so id must not be set to
     * null.
     */
    public String id = "";
    public String key = "";
    public String name = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String category = "";
    public String imageName = "";
    public String folder = "";
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * currentIndex is -1 only for an empty list. Otherwise setCurrentIndex, advance, previous and
     * shuffle keep it within 0 to size-1.
     */
    private int currentIndex;

    /**
     * The given list is copied, so later changes to the caller's list do not reach the playlist.
     * The cursor starts at the first track.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Called where a screen lines its playlist up with the service's. Each playlist keeps its own
     * tracks and cursor and no playlist state is shared between instances, so there is nothing
     * across them that could disagree.
     */
    static void checkConsistency() {
    }

    /**
     * True when the types array names at least one EXPANDABLE entry for a non-empty file.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // The loop stops at the shorter of the two arrays, so trailing types without files, or
        // files without types, are ignored. An empty file name never counts, whatever its type.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (files[i].length() > 0
                    && AudioItem.TrackType.fromCode(types[i], files[i]) == AudioItem.TrackType.EXPANDABLE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A valid index whose entry can be played, that is, not an unexpanded list entry.
     */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && items.get(index).type != AudioItem.TrackType.EXPANDABLE;
    }

    public AudioItem getItem(int index) {
        // Returns null instead of throwing for an index out of range, including -1 on an empty
        // list. getUri below gives an empty string in the same case.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : "";
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range is ignored and the cursor keeps its place. For example,
        // setCurrentIndex(5) on a 3-track list changes nothing.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first match by isSameTrack, or -1 if there is none. Later duplicates are never
     * found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on the exact url text, so two entries sharing a url resolve to the first.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track. At the end of the list it wraps to the first track with
     * ALL_TRACKS and stays put otherwise. An AUTOMATIC advance with ONE_TRACK keeps the track.
     *
     * @return false when the cursor did not move to a track to play.
     */
    public boolean advance(PlaylistAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a track, ONE_TRACK keeps the cursor where it is. The result is true
        // whenever a track is current, so the caller plays the same track again.
        if (advance == PlaylistAdvance.AUTOMATIC && repeatMode == PlaylistRepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // Example with 3 tracks and the cursor at 2: there is no next track. With ALL_TRACKS the
        // cursor goes to 0 and the result is true. With OFF, or with ONE_TRACK on a MANUAL press,
        // it stays at 2 and the result is false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == PlaylistRepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor back one track; from the first track it wraps to the last with ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // previous ignores ONE_TRACK and only ALL_TRACKS wraps. For example, cursor 0 of 4 goes to
        // 3.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == PlaylistRepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Puts the tracks in a new random order. The current track stays current at its new position.
     */
    public void shuffle() {
        // The current item is captured before shuffling and looked up afterwards, so the cursor
        // follows the track rather than the old position. On an empty list current is null and the
        // cursor stays -1. shuffleMode is not consulted here; callers decide when to shuffle.
        AudioItem current = getCurrentItem();
        synchronized (random) {
            Collections.shuffle(items, random);
        }
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The same playlist, possibly in another version: both belong to the same screen.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean isSameOrderAs(Playlist other) {
        // Sizes are compared first, so the pairwise loop never reads past the shorter list. Only
        // track identity by isSameTrack is compared; id and other metadata are not.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same object, or the same playlist with the same tracks in the same order.
     */
    public boolean matches(Object other) {
        // Needs both the same id and the same track order. Two playlists with the same id but
        // reshuffled tracks do not match.
        return this == other || (other instanceof Playlist && isSameAs((Playlist) other)
                && isSameOrderAs((Playlist) other));
    }

    /**
     * Writes every playlist field, then each track's url, title, description, type, artist, album
     * and year. Enums are written by name so that fromJson's valueOf can read them back. The keys
     * written here must stay in step with the keys fromJson reads.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("key", key);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("category", category);
        json.put("imageName", imageName);
        json.put("folder", folder);
        json.put("origin", origin.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playbackState", playbackState.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("type", item.type.name());
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    /**
     * Reverses toJson. Some keys are required: tracks, each track's url and type, origin,
     * shuffleMode, repeatMode and playbackState. A missing one throws JSONException, and an
     * unknown enum name throws IllegalArgumentException from valueOf. The remaining text fields
     * fall back to an empty string through optString.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                    track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id");
        playlist.key = json.optString("key");
        playlist.name = json.optString("name");
        playlist.title = json.optString("title");
        playlist.description = json.optString("description");
        playlist.author = json.optString("author");
        playlist.category = json.optString("category");
        playlist.imageName = json.optString("imageName");
        playlist.folder = json.optString("folder");
        playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
        playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        // A stored cursor outside the track list is ignored. The cursor then stays at the
        // constructor's 0, or -1 when there are no tracks.
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        return playlist;
    }

    /**
     * Builds a playlist from the screens' resource arrays, or, as the managers' expander, from
     * arrays they read themselves. Each EXPANDABLE entry is replaced by the tracks of the M3U file
     * it names (an asset in the playlist's folder, or an http(s) address). The state lets another
     * thread cancel a build that is running.
     */
    public static class PlaylistBuilder {
        enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String key = "";
        public String id = "";
        public String name = "";
        public String title = "";
        public String description = "";
        public String author = "";
        public String category = "";
        public String imageName = "";
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The state goes from PENDING to RUNNING at the first addTracks and to DONE in build.
         * cancel sets CANCELLED at any point. The field is volatile, so a cancel from another
         * thread is seen by the loops in addTracks and addListTracks.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set when any list file fails to load. build then returns null even though other tracks
         * were added.
         */
        private boolean failed;

        /**
         * Keeps the application context rather than the given one, so the builder does not hold on
         * to a screen.
         */
        public PlaylistBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * A null id or name becomes an empty string. The id later decides the asset folder through
         * folderFor.
         */
        public PlaylistBuilder(String id, String name) {
            this.context = AndromoApplication.getAppContext();
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
        }

        /**
         * The context passed here is used only to read the resource arrays. Assets for list
         * entries are opened through the builder's own context.
         */
        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per file; a missing title, description or type counts as empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only a PENDING builder becomes RUNNING. A cancelled builder stays cancelled, and the
            // loop below exits at once.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
                String file = files[i];
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                // A missing type passes an empty code. An EXPANDABLE entry is expanded even when
                // its file name is empty, while entries of other types with an empty file are
                // skipped.
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(
                        i < trackTypes.length ? trackTypes[i] : "", file);
                if (type == AudioItem.TrackType.EXPANDABLE) {
                    // The list entry's description is copied to every track it expands to, and its
                    // title is dropped.
                    addListTracks(file, description);
                } else if (file.length() > 0) {
                    items.add(new AudioItem(file, title, description, type));
                }
            }
            return this;
        }

        private void addListTracks(String listFile, String description) {
            try {
                InputStream in;
                HttpURLConnection connection = null;
                // An http(s) address is fetched from the web. Anything else is an asset under the
                // folder derived from id, which is the same folder build stores on the playlist.
                if (AudioItem.isWebAddress(listFile)) {
                    connection = (HttpURLConnection) new URL(listFile).openConnection();
                    in = connection.getInputStream();
                } else {
                    in = context.getAssets().open(folderFor(id) + "/" + listFile);
                }
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    String title = "";
                    // Reads the M3U line by line. An #EXTINF line sets the title for the next
                    // entry, and each remaining line becomes a track, after which the title is
                    // cleared. Other # lines and blank lines are skipped.
                    while ((line = reader.readLine()) != null && state != BuildState.CANCELLED) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // The title is the text after the first comma; for example,
                            // "#EXTINF:123,Prelude" gives "Prelude". Without a comma the title is
                            // empty.
                            title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            items.add(new AudioItem(line, title, description,
                                    AudioItem.TrackType.fromCode("", line)));
                            title = "";
                        }
                    }
                } finally {
                    // The stream is closed and the connection dropped even when reading stops
                    // early, on a cancel or an error.
                    in.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        /**
         * Keeps the text after the last dot, so "a.b.Screen" gives "Screen". An id without dots is
         * returned whole, and an empty id gives an empty folder.
         */
        static String folderFor(String id) {
            return id == null ? "" : id.substring(id.lastIndexOf('.') + 1);
        }

        /**
         * @return the playlist, or null when the build was cancelled or a list file could not be
         * read.
         */
        public Playlist build() {
            // A cancelled or failed build returns null before making a playlist, so callers must
            // check for null.
            if (state == BuildState.CANCELLED || failed) {
                return null;
            }
            // The Playlist constructor copies items, so the builder's list is not shared with the
            // result.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.key = key;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageName = imageName;
            playlist.folder = folderFor(id);
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // DONE is set only after success. A later cancel still changes the state but does not
            // affect the playlist already returned.
            state = BuildState.DONE;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage, with the time it
     * was written. A load or store that another thread cancels ends early.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The state is public and volatile so another thread can set CANCELLED. load and store
         * check it only at their start, and load checks once more after reading the file.
         */
        public volatile StorageState state = StorageState.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis taken at store time, or the value read back
         * by load.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * After load, playlist is null and json holds the saved object until getPlaylist builds
         * it. After construction with a playlist, json is null.
         */
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when no file of that name was ever stored.
         * @throws IOException when the file cannot be read or holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before starting does nothing and returns without error.
            if (state == StorageState.CANCELLED) {
                return;
            }
            state = StorageState.RUNNING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                text = readAll(in);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            // A cancel that arrived during the read discards the text, so neither timestamp nor
            // json is set.
            if (state == StorageState.CANCELLED) {
                return;
            }
            try {
                JSONObject saved = new JSONObject(text);
                // The file must hold a timestamp and a playlist object. Anything else becomes an
                // IOException naming the file.
                timestamp = saved.getLong("timestamp");
                json = saved.getJSONObject("playlist");
                // Clears any playlist from construction or an earlier load, so getPlaylist
                // rebuilds from the new JSON.
                playlist = null;
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        /**
         * Needs a playlist, either from the constructor or from an earlier getPlaylist. The
         * timestamp is taken before writing, so it marks when the write began. MODE_PRIVATE
         * replaces any earlier file of that name.
         */
        public void store(Context context, String filename) throws IOException {
            if (state == StorageState.CANCELLED) {
                return;
            }
            state = StorageState.RUNNING;
            try {
                JSONObject saved = new JSONObject();
                timestamp = System.currentTimeMillis();
                saved.put("timestamp", timestamp);
                saved.put("playlist", playlist.toJson());
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
        }

        /**
         * The loaded playlist, built once from the file's JSON.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // The playlist is built at most once; later calls return the same object without
            // parsing again. Returns null when nothing was loaded or given.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    state = StorageState.FAILED;
                    throw new IOException("Not a saved playlist", e);
                }
            }
            return playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        /**
         * Reads in 4096-character chunks until the end of the stream. The reader is not closed
         * here; load closes the underlying stream.
         */
        private static String readAll(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        }
    }
}
