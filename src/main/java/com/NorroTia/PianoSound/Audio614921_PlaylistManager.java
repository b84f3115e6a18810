/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can poll progress through readStatus and
 * the helpers built on it. Results go out as local broadcasts carrying filename, playlist id or
 * status extras. A loaded or expanded playlist is kept in a static field shared with callers. A
 * CANCEL intent is caught on the main thread in onStartCommand, so it reaches the job already
 * running.
 */
package com.NorroTia.PianoSound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614921_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
	 * set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Storage job of the latest load or save, kept so that a cancel or onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a service instance, which IntentService stops once its queue
	 * is empty; EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Builder of the running expansion, kept so a cancel can reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	public Audio614921_PlaylistManager() {
		super("Audio614921_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file loaded, the load was not cancelled and the file is
	 * young enough; otherwise it returns null and the status says why. A cancelled load leaves the
	 * status as the caller set it. A maxAgeMillis of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// Time is taken before the load, so the time spent reading does not count towards
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {// neither cancelled nor failed
					long age = currentTimeMillis - storage.timestamp;
					// Example: with maxAgeMillis 86,400,000 (24 hours), a file stamped 25 hours
					// ago gives an age of 90,000,000 and is STALE; a negative age, from a
					// timestamp in the future, is treated as stale as well.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {// file is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or an empty filename fails at once with ERROR_SAVING and an error broadcast.
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast; an IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field, but onDestroy leaves it running while the status is SAVING, so the
		// write can finish.
		storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.store(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field copy goes into broadcasts; the preference is what readStatus sees from other
	 * components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences("com.NorroTia.PianoSound.Audio614921.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is readable as soon as setStatus
				// returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be a
	 * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus psStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.NorroTia.PianoSound.Audio614921.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				String sStatus = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				psStatus = PlaylistStatus.valueOf(sStatus);
			}
		}
		return psStatus;
	}
	
	/**
	 * A max age of 0 accepts the stored file however old; without this extra, onHandleIntent would
	 * apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context host, String filename) {
		Intent i = new Intent("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.LOAD", null, host, Audio614921_PlaylistManager.class);
		i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);// don't check the age
		return i;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Carries the current status so receivers can tell which operation failed and why; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	public static String getActionPrefix() {
		return "com.NorroTia.PianoSound.Audio614921.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus even from
	 * another component or an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running expansion is always asked to cancel, but the storage job is spared while
		// saving.
		if (status != PlaylistStatus.SAVING) {// don't disrupt a playlist being saved
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME");
				// The 24-hour default is 86,400,000 ms and applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.NorroTia.PianoSound.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000// default is 24 hours
				);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrived during the load drops the result even when a playlist
					// was read; the status then becomes CANCELLED_LOADING.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.EXPAND".equals(action)) {
				// Needs a playlist already in currentPlaylist, from an earlier LOAD or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for an id of 0.
					int filesResId = intent.getIntExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.NorroTia.PianoSound.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.NorroTia.PianoSound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.NorroTia.PianoSound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME");
					boolean saveResult = false;
					// Saving is requested only with a non-empty filename; savePlaylist still
					// rejects a null one with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveResult = intent.getBooleanExtra("com.NorroTia.PianoSound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before building, so a CANCEL can stop
								// addTracks or build while they run.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.imageName = playlist.imageName;
									expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// A cancel that reached the builder during the build drops its result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;	
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// currentPlaylist is replaced below, so a later SAVE writes the expanded
						// version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the status became EXPANDED, so on this path the final status
						// is SAVED or ERROR_SAVING.
						if (saveResult) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME"));
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.CANCEL".equals(action)) {// ignore
			}
		}
	}
}
