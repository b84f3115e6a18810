/*
 * Shows a playlist of audio tracks in a list with transport controls. Playback runs through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio614921_PlaylistManager; the outcome comes back as local broadcasts to
 * PlaylistManagerReceiver, which installs the playlist, lines it up with the service's and
 * refreshes the list. onStart binds both services and registers the receivers; onStop may save the
 * playlist file, cancels the cache sync and undoes each binding and registration. Shuffle and
 * repeat modes live in shared preferences and are pushed into the local and service playlists
 * whenever they change.
 */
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

/**
 * Clicks on the transport buttons arrive through View.OnClickListener; row clicks and row context
 * menus arrive through the two PlaylistAdapter interfaces.
 */
public class Audio614921 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ItemContextListener {

	private static boolean debugEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set by onToolbarSwatchReady from the toolbar's title color and used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 marks the accent color as unresolved; onCreate fills it from ProductInfo once, and it is
	 * passed to ProductInfo.getProductName when share text falls back to the app's label.
	 */
	int accentColor = -1;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that
	 * is waiting for permission; the same number doubles as the runtime permission request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when no title view exists. It is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Both icon colors start from this fixed value and are replaced by applyThemeColors, which
	 * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch color; the value stays
	 * only when no toolbar theme resolves and no swatch color arrives.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
	 * choose between refreshing the controls and binding again. audioService keeps its reference
	 * after a disconnect, so most checks here test audioService for null rather than this flag.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects; download, queue and delete actions then fall back to
	 * starting AudioCacheService with an intent carrying the track's url.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Taken from bindService's return value, so a bind that the system refuses is tried again on
	 * the next onStart.
	 */
	private boolean cacheBound;
	/**
	 * Feature switches, all on here, that decide which context-menu entries are added and whether
	 * the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Phase of the blink cycle: the next tick shows the current-time label when this is true and
	 * hides it when false.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Each tick flips the current-time label between visible and invisible; stopTimeBlink
	 * ends the cycle and leaves it visible.
	 */
	private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
		@Override
		public final void run() {
			// The label is looked up lazily by setCurrentTime, so ticks before that lookup change
			// nothing.
			if (Audio614921.this.currentTimeView != null) {
				Audio614921.this.currentTimeView
				.setVisibility(Audio614921.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				// Visibility comes from the value before the flip: starting from false, the first
				// tick hides the label and sets true, the second shows it and sets false.
				Audio614921.this.timeBlinkOn = !Audio614921.this
				.timeBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted by showTrackInfoDialog and
	 * onPrepareDialog run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated for dialog 2 by onCreateDialog and kept so onSaveInstanceState can read its scroll
	 * offset and updateTrackInfoViews can fill it.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 should be on screen; showTrackInfoDialog sets it, the OK button and
	 * cancel clear it, and a restored true value makes onCreate load the playlist with a maximum
	 * age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of dialog 2's scroll view; saved only while the dialog is showing and
	 * reapplied by a runnable posted from onPrepareDialog. refreshTrackInfoDialog and
	 * showTrackInfoDialog reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text for dialog 2's sections, written by showTrackInfoDialog and kept through recreation by
	 * the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is pending. It is parcelled into the saved state, and its presence
	 * on restore makes onCreate load the playlist with a maximum age of 0. Cleared when a lookup
	 * ends, is cancelled or the activity is destroyed.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and set to null whenever a lookup ends.
	 */
	TrackInfoTask infoTask;
	/**
	 * Restored from the saved state; hasNewHtml compares live-stream urls against it. Marked
	 * volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Comes from Playlist.isExpandable over the track type and file arrays; when true the playlist
	 * is loaded or expanded by the manager service, saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a launch with no saved state that did not come from the notification; the first
	 * service connection or refreshList with a bound service consumes it, possibly starting track
	 * 0.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action captured by onCreateOptionsMenu while needsRefresh is true, so the
	 * spinner can be attached to it; null when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spin was asked for before the menu existed; onCreateOptionsMenu starts the
	 * spinner then. Saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needsRefresh;
	private Playlist playlist;
	private CacheCallback cacheLoader;
	/**
	 * Views found lazily by their setters; onStop clears seekBar and trackTitleView so they are
	 * found again after a restart, and playTrack clears trackTitleView so updatePlaybackUi
	 * rewrites the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Rotation of the default display at creation, -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played once by the
	 * service connection or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public String[] getParentClassNamesArray() {
		// Class names from the activity_000_classes array, returned to the base class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a lookup is pending; onCreate treats its presence as a
		// sign to reload the playlist with no age allowance.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
			.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// Saved under this key so that after recreation onCreateOptionsMenu starts the spinner on
		// the new refresh item.
		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the three receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio614921_activity_title);
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			// onToolbarSwatchReady later finds them by R.id.music_controls as a LinearLayout.
			musicStub.setInflatedId(View.NO_ID);
			View musicControls = musicStub.inflate();
			if (musicControls == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		// Only play and pause are kept in fields, because updatePlayPauseButtons toggles their
		// visibility; the other buttons just get this activity as click listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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
		// The layout must contain R.id.recycler, since the result is used without a null check.
		// Fixed size tells RecyclerView that adapter changes do not alter its own size.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = ProductInfo.getAccentColor(this);
		}
		// Set when a lookup was pending at save time; it forces loadPlaylistFile to be called with
		// a maximum age of 0.
		boolean reloadPlaylist = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				reloadPlaylist = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the last title before the service connects; once the title view is known,
			// updatePlaybackUi keeps it unless it equals the no_track text.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launcher start has no saved state and no fromNotification extra, so this is
		// true; a rotation restores state and a notification tap sets the extra, both giving
		// false.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding, no new request is sent here; its
		// broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio614921_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio614921_track_types, R.array.Audio614921_track_files);
			// An expandable playlist is read from its saved JSON file; the manager answers with
			// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver ask for an
			// expansion.
			if (this.playlistExpandable) {
				this.needsRefresh = true;
				// A maximum age of one day; 0 is passed when the track-info dialog was showing or a
				// lookup was pending at save time.
				loadPlaylistFile(!this.showingTrackInfo && !reloadPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A fixed playlist is built straight from the file, title, description and type
				// arrays with the same key, origin and id that expandPlaylist uses, and with the
				// stored shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio614921/playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.loadFromResources(this, R.array.Audio614921_track_files,
						R.array.Audio614921_track_titles,
						R.array.Audio614921_track_descriptions,
						R.array.Audio614921_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				this.playlist = trackBuilder.build();

				// The adapter is attached at once; no broadcast is awaited for this playlist.
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is still worked out so the
			// refresh item appears; a restored instance keeps its saved flags.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio614921_track_types, R.array.Audio614921_track_files);
				this.needsRefresh = this.playlistExpandable;
			}
			if (Audio614921_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet this only records refreshSpinning, and
				// onCreateOptionsMenu starts the spinner later.
				startRefreshAnimation();
			}
		}

		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
		// repeats this with the swatch color later.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shown, share is forced onto the toolbar with its own icon; otherwise the item is
		// removed.
		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be refreshed; a spin requested
		// earlier is started now that the item exists.
		if (this.needsRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				MenuItem shuffleMode = shuffleMenu
						.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleMode != null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				// default comes first but still matches only values without their own case; those
				// keep repeat_mode_off checked.
				switch (repeatMode) {
				default:
				break;
				case OFF:
				repeatModeId = R.id.repeat_mode_off;
				break;
				case ALL_TRACKS:
				repeatModeId = R.id.repeat_mode_all;
				break;
				case ONE_TRACK:
				repeatModeId = R.id.repeat_mode_single;
				}
				MenuItem repeatItem = repeatModeMenu.findItem(repeatModeId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		// Stop goes to the service as its stop action; the item counts as handled even when no
		// service is bound.
		if (itemId == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			result = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			applyShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			applyShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items count as handled only when a playlist exists; without one the mode is
			// left unchanged and the base class gets the item.
			if (this.playlist != null) {
				applyRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				applyRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				applyRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			result = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.refresh) {
			result = true;
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.share) {
			result = true;
			String listeningTo = "";
			// The service's track name and URI are preferred. When the service has no track, the
			// local playlist's current item is described. An empty result falls back to the app's
			// label.
			if (this.audioService == null || !this.audioService.hasTrack()) {
				if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
					listeningTo = buildNowPlayingText(this.playlist
							.getCurrentItem());
				}
			} else {
				String trackInfo = this.audioService.getCurrentTitle();
				// A title equal to the no_track string counts as no title.
				if (trackInfo != null && trackInfo.length() > 0
						&& !trackInfo.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackInfo);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (listeningTo.length() > 0) {
						listeningTo = listeningTo + " ";
					}
					listeningTo = listeningTo + currentItem.url;
				}
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, ProductInfo.getProductName(this, this.accentColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(sendIntent);
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private SharedPreferences getAppPreferences() {
		// One private file holds both PLAYLIST_MODE and REPEAT_MODE; saveListState uses the
		// activity's own getPreferences instead.
		return getSharedPreferences("com.NorroTia.PianoSound.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.PlaylistRepeatMode loadRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		// A missing key gives OFF. A stored name that is not a PlaylistRepeatMode constant makes
		// valueOf throw IllegalArgumentException. null is returned only when no preferences object
		// comes back.
		return preferences != null ? Playlist.PlaylistRepeatMode.valueOf(preferences
				.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
				: null;
	}

	private Playlist.PlaylistRepeatMode getRepeatMode() {
		// Preferences win; the playlist, then the service, then OFF serve only when loadRepeatMode
		// returns null, which happens only without a preferences object.
		Playlist.PlaylistRepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.PlaylistRepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.PlaylistShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		// Same scheme as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
		return preferences != null ? Playlist.PlaylistShuffleMode.valueOf(preferences
				.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private Playlist.PlaylistShuffleMode getShuffleMode() {
		// Same fallback order as getRepeatMode.
		Playlist.PlaylistShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: EXPANDED status triggers a new expansion, SAVED
		// a reload of a file up to one day old, and any other status nothing.
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio614921_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void expandPlaylist() {
		// Started with the application context, the EXPAND intent names the four resource arrays,
		// the JSON file and a request to save after expanding.
		Intent expand = new Intent("com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio614921_PlaylistManager.class);

		// Only key, origin, modes and id are set before the playlist is handed to the manager's
		// static setter; PLAYLIST_EXPANDED later reads the manager's current playlist back.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio614921/playlist_1";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio614921_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra(
				"com.NorroTia.PianoSound.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio614921_track_files);
		expand.putExtra(
				"com.NorroTia.PianoSound.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio614921_track_titles);
		expand.putExtra(
				"com.NorroTia.PianoSound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio614921_track_descriptions);
		expand.putExtra(
				"com.NorroTia.PianoSound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio614921_track_types);
		expand.putExtra(
				"com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME",
				"Audio614921_playlist.json");
		expand.putExtra(
				"com.NorroTia.PianoSound.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expand);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu adds every entry with the action as group and the playlist position
		// as item id.
		int groupId = item.getGroupId();
		int position = item.getItemId();
		// Item id -1 carries no position, so the base class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean playlistChanged = false;
		switch (groupId) {
		// Groups 1 to 3 set the track as ringtone, notification or alarm sound; without
		// write-settings access the request is parked and the user is sent to the system screen
		// first.
		case 1:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		// Sharing builds the same text as the share action; an empty result falls back to the
		// app's label.
		case 4:
			if (this.shareEnabled) {
				Intent sendIntent = null;
				if (this.playlist != null) {
					AudioItem shareItem = this.playlist.getItem(position);
					if (shareItem != null) {
						String shareText = buildNowPlayingText(shareItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ProductInfo.getProductName(this, this.accentColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT,
								shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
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
		// The info lookup itself is started by onPrepareDialog for dialog 3, which reads
		// trackInfoItem.
		case 6:
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(position);
				if (trackItem != null) {
					this.trackInfoItem = trackItem;
					showDialog(3);
				}
			}
			break;
		// Download and play: a PLAY intent for this position is wrapped in a PendingIntent and
		// handed to the cache service as its autoplay intent. Each PendingIntent takes its own
		// request code from RequestCodes.nextCode, so the two built here are distinct.
		case 11:
			if (this.playlist != null) {
				AudioItem downloadItem = this.playlist.getItem(position);
				if (downloadItem != null && downloadItem.isDownloadable()
						&& !downloadItem.type.isLiveStream()) {
					int playRequestCode = RequestCodes.nextCode();
					Playlist currentPlaylist = this.playlist;
					String title = downloadItem.title;
					Intent playFile = new Intent("com.NorroTia.PianoSound.audio.action.PLAY",
							null, this, AudioService.class);
					playFile.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", position);
					playFile.putExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playFile.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playFile.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_MANAGER_PREFIX",
							Audio614921_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playFile.putExtra("com.NorroTia.PianoSound.extra.TITLE", title);
					}
					// A second PendingIntent, for loading the saved JSON playlist file, travels
					// inside the play intent.
					Intent loadIntent = Audio614921_PlaylistManager.createLoadIntent(this,
							"Audio614921_playlist.json");
					playFile.putExtra("com.NorroTia.PianoSound.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent
							.getService(this, playRequestCode,
									playFile, 0);
					if (autoPlayIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						break;
					} else if (this.audioCacheService != null) {
						this.audioCacheService
						.download(
								downloadItem.url,
								false,
								true,
								autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("com.NorroTia.PianoSound.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", downloadItem.url);
						downloadIntent.putExtra("com.NorroTia.PianoSound.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.NorroTia.PianoSound.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Queue only: the same download without autoplay, only for downloadable tracks that are
		// not live streams.
		case 12:
			if (this.playlist != null) {
				AudioItem queueItem = this.playlist.getItem(position);
				if (queueItem != null && queueItem.isDownloadable()) {
					if (!queueItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							Intent queueIntent = new Intent("com.NorroTia.PianoSound.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", queueItem.url);
							queueIntent.putExtra("com.NorroTia.PianoSound.extra.AUTOPLAY", false);
							startService(queueIntent);
							break;
						} else {
							this.audioCacheService
							.queueDownload(queueItem.url);
							break;
						}
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem cancelItem = this.playlist.getItem(position);
				if (cancelItem != null) {
					this.audioCacheService.cancelDownload(cancelItem.url);
					break;
				}
			}
			break;
		// Play and resume both go through playTrack, which sends the service a play action for
		// this position.
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service plays this playlist and the position is
		// selectable; autoplay is switched off before the intent is sent.
		case 16:
			if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) &&this.playlist.isSelectable(position)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoplay(false);
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) &&this.playlist.isSelectable(position)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoplay(false);
				Intent stopIntent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Restart seeks the service to 0 when it plays this playlist; in both branches a bound
		// cache service gets the item's size reset to 0, and the list is redrawn.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(position)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoplay(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
					}
					playlistChanged = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
					playlistChanged = true;
				}
				if (playlistChanged) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete goes to a bound cache service directly, else through a DELETE intent.
		case 19:
			if (this.playlist != null) {
				AudioItem deleteItem = this.playlist.getItem(position);
				if (deleteItem != null) {
					if (this.audioCacheService == null) {
						Intent deleteIntent = new Intent("com.NorroTia.PianoSound.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.NorroTia.PianoSound.extra.FROM_URI", deleteItem.url);
						startService(deleteIntent);
						break;
					} else {
						this.audioCacheService.deleteCached(deleteItem.url);
						break;
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every listed group counts as handled even when its checks let nothing happen.
		return true;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu at all.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem menuItem = this.playlist.getItem(position);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
				// Group ids here must match the cases in onContextItemSelected: 1 to 4 sounds and
				// share, 6 info, 11 to 13 downloads, 14 to 18 playback, 19 delete.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs telephony; notification and alarm are offered on any device.
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			// Download entries for remote files not yet cached nor on their way; cancel while
			// queued or downloading; playback entries from the service's state for this track;
			// delete when cached.
			if (menuItem != null) {
				// Without a bound cache service every track counts as NONE and not cached, so
				// download entries can appear but cancel and delete cannot.
				CacheItem.CacheState cacheState = this.audioCacheService != null
						? this.audioCacheService.getItem(menuItem.url).status : CacheItem.CacheState.NONE;
				boolean downloading = cacheState == CacheItem.CacheState.QUEUED
						|| cacheState == CacheItem.CacheState.DOWNLOADING;
				boolean cached = this.audioCacheService != null && this.audioCacheService.isCached(menuItem.url);
				if (menuItem.isDownloadable() && !menuItem.type.isLiveStream() && !cached && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// current means the service plays this playlist, the position is selectable and
				// the service's current item is this row's track.
				boolean current = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isSelectable(position) && menuItem.isSameTrack(this.audioService.getCurrentItem());
				// Exactly one of pause, resume or play is added: pause while playing, resume while
				// paused, play otherwise.
				if (current && this.audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				} else if (current && this.audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				// Stop and restart appear only for the current track while it is playing or
				// paused.
				if (current && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
				}
				if (cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * The local playlist is reshuffled on SHUFFLE; switching to SEQUENTIAL only changes its mode
	 * field here.
	 */
	private void applyShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's playlist is reshuffled only when its order differs from the local one, or
		// no local playlist exists.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.isSameOrderAs(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit stores the value before returning, so the next getShuffleMode reads it.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// A toast appears only for the toolbar-button toggles; menu choices pass null.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * maxAgeMillis tells the manager how old a saved file may be; onCreate passes 0 after a
	 * recreation that restored a track-info dialog or pending lookup, and one day otherwise.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent load = new Intent(
				"com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.LOAD",
				null, this, Audio614921_PlaylistManager.class);
		load.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME",
				"Audio614921_playlist.json");
		load.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	private void savePlaylistFile() {
		Intent save = new Intent(
				"com.NorroTia.PianoSound.Audio614921.PlaylistManager.action.SAVE",
				null, this, Audio614921_PlaylistManager.class);
		save.putExtra("com.NorroTia.PianoSound.PlaylistManager.extra.FILENAME",
				"Audio614921_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// goes out.
		Audio614921_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(save);
	}

	private void playTrack(int index) {
		// The local index moves even when the service is not bound.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// The track comes from the adapter, so a position without a row plays nothing.
		AudioItem track = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
		if (track != null && this.audioService != null) {
			// startIndex is reset to 0 and autoplay turned off; the TRACK_INDEX extra names the
			// position to play.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoplay(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			playIntent.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the title view makes updatePlaybackUi write the service's current title.
			this.trackTitleView = null;
			if (this.serviceBound) {
				updatePlaybackUi();
			} else {
				// Binds with the play intent; serviceBinding keeps onStart from binding a second
				// time.
				this.serviceBinding = true;
				bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast. type must be one of the
	 * three RingtoneManager types, because getSoundTypeName throws on anything else.
	 */
	private void setTrackAsSound(int position, int type) {
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Example: on a device reporting PHONE_TYPE_NONE, a TYPE_RINGTONE request
						// gets the wifi toast, while notification and alarm requests go through.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type; its answer is a local broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.NorroTia.PianoSound.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.NorroTia.PianoSound.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra(
									"com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	private void setRingtoneWithPermission(int requestId,
			int trackPosition) {
		this.pendingRequestCode = requestId;
		// pendingPermissionTrack holds the track position; onActivityResult and
		// onRequestPermissionsResult pass it back. Both pending fields are -1 when nothing is
		// waiting.
		this.pendingPermissionTrack = trackPosition;
		int permissionCheck = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// This check is reached only after canWriteSettings has passed, either from
		// onContextItemSelected or on return from the settings screen.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Groups map to the RingtoneManager types, the only values getSoundTypeName accepts.
			switch (requestId) {
			case 1:
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The pending values are cleared once the sound request has been started.
			this.pendingRequestCode = -1;
			this.pendingPermissionTrack = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// A rationale dialog comes first; its positive button asks again with
			// pendingRequestCode, so onRequestPermissionsResult receives the same group number.
			showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							// Any outcome other than the positive button drops the pending
							// request.
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
								.requestPermissions(
										Audio614921.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Audio614921.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio614921.this.pendingRequestCode = -1;
								Audio614921.this.pendingPermissionTrack = -1;
								break;
							default:
								Audio614921.this.pendingRequestCode = -1;
								Audio614921.this.pendingPermissionTrack = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio614921.this.pendingRequestCode = -1;
							Audio614921.this.pendingPermissionTrack = -1;
						}
					});
		} else {
			// No rationale is needed, so the group number goes straight out as the request code.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. On return the parked request is retried only if access is now granted; otherwise
		// it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (!(this.pendingRequestCode == -1 || this.pendingPermissionTrack == -1)) {
					setRingtoneWithPermission(this.pendingRequestCode, this.pendingPermissionTrack);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Parks the group and position, then asks for confirmation; OK opens the system screen for
	 * this package, and onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int requestId, int trackPosition) {
		this.pendingRequestCode = requestId;
		this.pendingPermissionTrack = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri
							.parse("package:com.NorroTia.PianoSound"));
					Audio614921.this.startActivityForResult(
							permissionIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Audio614921.this.pendingRequestCode = -1;
					Audio614921.this.pendingPermissionTrack = -1;
					break;
				default:
					Audio614921.this.pendingRequestCode = -1;
					Audio614921.this.pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio614921.this.pendingRequestCode = -1;
				Audio614921.this.pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Below API level M no separate write-settings grant exists, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * True when the device reports a phone type other than TelephonyManager.PHONE_TYPE_NONE.
	 * Also true when no telephony service is returned, so ringtones are still offered then.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside touch calls the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(
				this).setMessage(prompt).setPositiveButton(android.R.string.ok,
						listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
								cancelListener).create().show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
		}
		// Example: called from onCreate before the menu exists, refreshMenuItem is null, so no
		// spinner is set and refreshSpinning becomes true for onCreateOptionsMenu to act on.
		this.refreshSpinning = this.refreshMenuItem == null;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshSpinning = false;
	}

	private void applyThemeColors(int color) {
		// -1 means no swatch color: the toolbar theme's primary color becomes the active color, if
		// a theme resolves.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(
						this, toolbarTheme));
				this.activeIconColor = color;
			}
		} else {
			this.activeIconColor = color;
		}
		// The inactive color defaults to the active one and is derived from it when a toolbar
		// theme exists.
		this.inactiveIconColor = this.activeIconColor;
		int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.
				toolbar_theme);
		if (themeId != 0) {
			this.inactiveIconColor = ThemeUtils.getDerivedColor(
					ThemeUtils.getThemeStyle(this, themeId),
					this.activeIconColor);
		}
		// The active color tints play, pause, prev, next, the title and both time labels; the
		// inactive color tints shuffle and repeat, which updateShuffleIcon and updateRepeatIcon
		// later recolor by mode.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeIconColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeIconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeIconColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio614921_activity_title);
	}

	private boolean cachedFileExists(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// service's path for it.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs off the main thread to line the cache service's entries up with network state, file
	 * presence and the player's state, returning whether anything changed so onPostExecute can
	 * redraw the list. Its activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio614921 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean updated = false;
			// Nothing is checked without a playlist or a bound cache service; the result is then
			// false.
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean wifiAvailable = NetworkUtil.isWifiAvailable();
				boolean mobileAvailable = NetworkUtil.isMobileAvailable();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// For a different playlist an empty item is the comparison target, so no row
					// counts as the current track.
					AudioItem activeTrack = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = this.activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean sameTrack = item.isSameTrack(activeTrack);
							if (this.activity.audioCacheService.isItemLoaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// A flagged entry stays flagged only while Wi-Fi is available and
								// its file exists.
								if (cacheItem.flagged) {
									if (!(wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState status = cacheItem.status;
								// Queued downloads are resubmitted while NetworkUtil reports
								// mobile data available.
								if (mobileAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(item.url);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !sameTrack)) {
									// A PLAYING or STREAMING mark on any track other than the one
									// the service plays from this playlist becomes STOPPED.
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (isSamePlaylist && sameTrack) {
								if (this.activity.audioService.isPlaying()) {
									this.activity.audioCacheService.setItemStatus(uri,
											this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the player only the flag and downloaded-status checks run; entries
					// that are neither flagged nor DOWNLOADED are skipped.
					int playlistSize = this.activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (this.activity.audioCacheService.isItemLoaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService
										.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() &&
					updated && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Handles the manager's broadcasts; registered in onStart and removed in onStop, so results
	 * arriving while stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service is bound and
				// either has no playlist or plays one the same as the current local playlist, and
				// then the service gets the new one. A service playing another screen's playlist
				// gives false and is left alone.
				boolean playbackSynced = !(Audio614921.this.audioService == null || Audio614921.this.audioService.getPlaylist() != null && !Audio614921.this.audioService.getPlaylist().isSameAs(Audio614921.this.playlist));
				// The stored modes override whatever the loaded file held.
				Playlist.PlaylistRepeatMode repeatMode = Audio614921.this.getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = Audio614921.this.getShuffleMode();
				Playlist loadedPlaylist = Audio614921_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio614921.this.playlist = loadedPlaylist;
					Audio614921.this.playlist.repeatMode = repeatMode;
					Audio614921.this.playlist.shuffleMode = shuffleMode;
					Audio614921.this.syncServicePlaylist(Audio614921.this.playlist);
					Audio614921.this.refreshList();
					Audio614921.this.updateShuffleIcon(Audio614921.this.getShuffleMode());
					Audio614921.this.updateRepeatIcon(Audio614921.this.getRepeatMode());
					// The loaded playlist is written back through the manager.
					Audio614921.this.savePlaylistFile();
					if (playbackSynced) {
						Audio614921.this.audioService.setPlaylist(Audio614921.this.playlist);
						Audio614921.this.audioService.startIndex = 0;
					}
					Audio614921.this.updatePlaybackUi();
					// A paused track restores the blinking time.
					if (Audio614921.this.audioService != null && Audio614921.this.isPlayingPlaylist() && Audio614921.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio614921.this.timeBlinker != null) {
							Audio614921.this.timeBlinker.start();
						}
					}
				}
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays.
				Audio614921.this.expandPlaylist();
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED but with no save here, since the expand intent
				// asked the manager to save, and with the spinner stopped even when no playlist
				// came back.
				boolean playbackSynced = !(Audio614921.this.audioService == null || Audio614921.this.audioService.getPlaylist() != null && !Audio614921.this.audioService.getPlaylist().isSameAs(Audio614921.this.playlist));
				Playlist.PlaylistRepeatMode repeatMode = Audio614921.this.getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = Audio614921.this.getShuffleMode();
				Playlist expandedPlaylist = Audio614921_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio614921.this.playlist = expandedPlaylist;
					Audio614921.this.playlist.repeatMode = repeatMode;
					Audio614921.this.playlist.shuffleMode = shuffleMode;
					Audio614921.this.syncServicePlaylist(Audio614921.this.playlist);
					Audio614921.this.refreshList();
					Audio614921.this.updateShuffleIcon(Audio614921.this.getShuffleMode());
					Audio614921.this.updateRepeatIcon(Audio614921.this.getRepeatMode());
					if (playbackSynced) {
						Audio614921.this.audioService.setPlaylist(Audio614921.this.playlist);
						Audio614921.this.audioService.startIndex = 0;
					}
				}
				Audio614921.this.stopRefreshAnimation();
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.NorroTia.PianoSound.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING changes anything, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						Audio614921.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.NorroTia.PianoSound.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this screen's playlist, so the
			// controls follow only their own playlist.
			if (Audio614921.this.isPlayingPlaylist()) {
				if ("com.NorroTia.PianoSound.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.NorroTia.PianoSound.extra.STATE");
					intent.getIntExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Stopped resets the bar and time, shows the play button and a steady time,
					// and blanks the title unless it already reads no_track.
					case Stopped:
						if (Audio614921.this.seekBar == null) {
							Audio614921.this.seekBar = (SeekBar) Audio614921.this.findViewById(R.id.seekbar);
						}
						if (Audio614921.this.seekBar != null) {
							Audio614921.this.seekBar.setProgress(0);
						}
						Audio614921.this.setCurrentTime("0:00");
						Audio614921.this.updatePlayPauseButtons(
								false);
						Audio614921.this.stopTimeBlink();
						if (Audio614921.this.statusText != null && !Audio614921.this.statusText.equals(
								Audio614921.this.getString(R.string.no_track))) {
							Audio614921.this.setTrackTitle("");
						}
						break;
					// Paused starts the blinking time.
					case Paused:
						Audio614921.this.updatePlayPauseButtons(
								false);
						if (Audio614921.this.timeBlinker != null) {
							Audio614921.this.timeBlinker.start();
						}
						break;
					// Preparing shows the new title and the pause button and resets the position.
					case Preparing:
						if (Audio614921.this.audioService != null) {
							Audio614921.this.setTrackTitle(Audio614921.this.audioService.getCurrentTitle());
						}
						Audio614921.this.updatePlayPauseButtons(
								true);
						Audio614921.this.stopTimeBlink();
						if (Audio614921.this.seekBar != null) {
							Audio614921.this.seekBar.setProgress(0);
						}
						Audio614921.this.setCurrentTime("0:00");
						break;
					// Playing rereads duration, position and title through updatePlaybackUi, which
					// also schedules the per-second updates.
					case Playing:
						Audio614921.this.updatePlaybackUi();
						Audio614921.this.updatePlayPauseButtons(true);
						Audio614921.this.stopTimeBlink();
						break;
					default:
						break;
					}
					// The list is redrawn after every state broadcast so the row states follow.
					RecyclerView.Adapter adapter = Audio614921.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.NorroTia.PianoSound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.NorroTia.PianoSound.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; while the service is stopped, a real title
					// already shown is replaced by an empty string.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio614921.this.getString(R.string.no_track);
					} else if (Audio614921.this.audioService != null
							&& Audio614921.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio614921.this.statusText != null
							&& !Audio614921.this.statusText.equals(Audio614921.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio614921.this.setTrackTitle(nowPlayingText);
				} else if ("com.NorroTia.PianoSound.broadcast.POSITION_CHANGED".equals(action)) {
					// Positions are ignored until the seek bar has been looked up.
					if (Audio614921.this.seekBar != null) {
						int position = intent.getIntExtra("com.NorroTia.PianoSound.extra.SEEK_POSITION", 0);
						Audio614921.this.seekBar.setProgress(position);
						Audio614921.this.setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.NorroTia.PianoSound.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.NorroTia.PianoSound.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.NorroTia.PianoSound.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio614921.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll, player state and current track are stored on every pause so refreshList
		// can scroll back.
		saveListState();
		this.retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding covers the gap between bindService and onServiceConnected, so a second
		// start does not bind twice.
		if (!(this.serviceBound || this.serviceBinding)) {
			this.serviceBinding = true;
			Intent playIntent = new Intent("com.NorroTia.PianoSound.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);
			bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			Intent cacheIntent = new Intent("com.NorroTia.PianoSound.AudioCache.action.START",
					null, this, AudioCacheService.class);
			this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so each is registered at most once at a time.
		if (this.audioServiceReceiver == null) {
			IntentFilter bf = new IntentFilter(
					"com.NorroTia.PianoSound.broadcast.STATE_CHANGED");
			bf.addAction("com.NorroTia.PianoSound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			bf.addAction("com.NorroTia.PianoSound.broadcast.POSITION_CHANGED");
			bf.addAction("com.NorroTia.PianoSound.broadcast.TRACK_CHANGED");
			bf.addAction("com.NorroTia.PianoSound.broadcast.ERROR");
			bf.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, bf);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter rf = new IntentFilter(
					"com.NorroTia.PianoSound.SetRingtoneService.RINGTONE_SET");
			rf.addAction("com.NorroTia.PianoSound.SetRingtoneService.ERROR");
			rf.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, rf);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter pf = new IntentFilter(
					"com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pf.addAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pf.addAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pf.addAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pf.addAction("com.NorroTia.PianoSound.Audio614921.PlaylistManager.broadcast.ERROR");
			pf.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, pf);
			}
		}
		// The controls are drawn now and again when the service connection completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist file is saved only when the playlist is expandable and the manager is
		// neither saving nor expanding.
		if (!(!this.playlistExpandable || Audio614921_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistFile();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// unbindService is called also while a bind is still in progress, and both flags are
		// cleared.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		// The spinner is dropped; a later expansion starts it again.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled and the service reference dropped before the base class
		// tears down.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			// SEQUENTIAL resets the plain shuffle drawable with the inactive color; SHUFFLE keeps
			// the drawable and takes the active color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveIconColor;
				break;
			case SHUFFLE:
				color = this.activeIconColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			// OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one
			// drawable; OFF is inactive, the others active. For ALL_TRACKS the SRC_IN filter set
			// after the switch replaces the primary-color filter set inside the case.
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveIconColor;
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeIconColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.activeIconColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws the bar and time from the service and reposts itself one second later while the
	 * service is playing; once playback stops the chain ends until updatePlaybackUi starts it
	 * again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio614921.this.audioService != null) {
				if (Audio614921.this.seekBar != null) {
					int position = Audio614921.this.audioService.getPosition();
					if (position != -1) {
						Audio614921.this.seekBar.setProgress(position);
						Audio614921.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio614921.this.seekBar.setProgress(position);
						Audio614921.this.setCurrentTime("0:00");
					}
					if (Audio614921.this.audioService.isPlaying()) {
						Audio614921.this.seekBar.postDelayed(Audio614921.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder, or the cast throws.
			Audio614921.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio614921.this.serviceBound = true;
			Audio614921.this.updatePlaybackUi();
			if (Audio614921.this.audioService != null && Audio614921.this.isPlayingPlaylist()
					&& Audio614921.this.audioService
					.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio614921.this.timeBlinker != null) {
					Audio614921.this.timeBlinker.start();
				}
			}
			// When the service holds a non-empty playlist the same as the local one, that instance
			// replaces the local playlist and the adapter shows it; with none or an empty one, the
			// service gets the local playlist; a different playlist is left playing.
			if (Audio614921.this.playlist != null) {
				if (Audio614921.this.audioService != null) {
					Playlist servicePlaylist = Audio614921.this.audioService.getPlaylist();
					if (servicePlaylist != null
							&& servicePlaylist.size() != 0) {
						if (Audio614921.this.playlist
								.isSameAs(servicePlaylist)) {
							Audio614921.this.playlist = servicePlaylist;
							Audio614921.this.audioService.startIndex = 0;
							Audio614921.this.audioService.setAutoplay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio614921.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio614921.this.audioService.setPlaylist(Audio614921.this.playlist);
						Audio614921.this.audioService.startIndex = 0;
						Audio614921.this.audioService.setAutoplay(false);
					}
					// A requested track wins over the fresh-launch default of track 0; both flags
					// are cleared after use.
					if (Audio614921.this.autoPlayTrack >= 0) {
						Audio614921.this.playTrack(Audio614921.this.autoPlayTrack);
						Audio614921.this.autoPlayTrack = -1;
						Audio614921.this.autoPlayPending = false;
					} else if (Audio614921.this.autoPlayPending) {
						Audio614921.this.playTrack(0);
						Audio614921.this.autoPlayPending = false;
					}
				}
			}
			Audio614921.this.updateShuffleIcon(Audio614921.this.getShuffleMode());
			Audio614921.this.updateRepeatIcon(Audio614921.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its last reference.
			Audio614921.this.serviceBound = false;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio614921.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			Audio614921.this.cacheBound = true;
			// The cache service is pointed at audio_cache.dat, then mergeAndDelete is called with
			// this screen's own cache file name; the sync task starts after both.
			Audio614921.this.audioCacheService.setCurrent("audio_cache.dat");
			Audio614921.this.audioCacheService
			.mergeAndDelete("Audio614921_cache.dat");
			Audio614921.this.cacheSyncTask = new CacheSyncTask();
			Audio614921.this.cacheSyncTask.activity = Audio614921.this;
			Audio614921.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio614921.this.cacheBound = false;
			Audio614921.this.cacheLoader = null;
		}
	};

	private boolean isPlayingPlaylist() {
		// True when the service's playlist is the same as this screen's by isSameAs; controls,
		// broadcasts and seeks use it to decide whether playback concerns this screen.
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int inactiveColor) {
		// -1 means no swatch title color, so the controls background is left unchanged; the icons
		// are recolored either way.
		if (titleColor != -1) {
			this.toolbarColor = titleColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(inactiveColor);
	}

	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1900" gives "Song (A, 1900)", with
		// the url appended when the item shows urls, all wrapped in listening_to. A track with no
		// title uses its url and skips the metadata.
		String line = "";
		if (item != null) {
			line = item.title;
			if (line == null || line.length() <= 0) {
				line = "";
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					line = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					line = line + " (";
					if (hasArtist) {
						line = line + artist;
						if (hasAlbum) {
							line = line + ", " + album;
						}
						if (hasYear) {
							line = line + ", " + year;
						}
					} else if (hasAlbum) {
						line = line + album;
						if (hasYear) {
							line = line + ", " + year;
						}
					} else if (hasYear) {
						line = line + year;
					}
					line = line + ")";
				}
				if (item.showsUrl()) {
					if (line.length() > 0) {
						line = line + " ";
					}
					line = line + item.url;
				}
			}
		}
		return getString(R.string.listening_to, line);
	}

	// Lines the loaded playlist up with the one the service is playing and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Index alignment runs only when the service's playlist does not match the current
				// local one; a service playlist that is not the same as the new one returns early
				// and is not replaced.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is used if it still points at its current item;
					// otherwise the item, then its url, is searched in the new playlist, and -1
					// from both leaves the new playlist's index unchanged.
					int targetIndex = servicePlaylist.getCurrentIndex();
					if (targetIndex == -1 || !AudioItem.isSameTrack(
							servicePlaylist.getItem(targetIndex),
							this.audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = this.audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							targetIndex = newPlaylist.indexOf(serviceAudioItem);
							if (targetIndex == -1) {
								targetIndex = newPlaylist.indexOf(serviceAudioItem.url);
							}
						} else {
							targetIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(targetIndex)) {
						newPlaylist.setCurrentIndex(targetIndex);
					}
				}
				// The new playlist takes over the service's playback state before it is handed to
				// the service.
				newPlaylist.playbackState = this.audioService
						.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Without a service playing this playlist the controls are reset: disabled bar, play
			// button, 0:00 times, no_track title, steady time, and a list redraw.
			if (this.audioService == null || !isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title is written only when the title view is not yet known or
					// the shown title is missing or no_track, so an error message shown earlier
					// stays.
					if (this.trackTitleView == null || this.statusText == null ||
							this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getCurrentTitle());
					}
					int position = this.audioService.getPosition();
					String timeStr = "0:00";
					if (position != -1) {
						this.seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
					}
					setCurrentTime(timeStr);
					int duration = this.audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter
							.format(duration) : "0:00");
							// Starts the per-second progress chain while playing.
							if (this.audioService.isPlaying()) {
								this.seekBar.postDelayed(this.progressUpdater, 1000L);
							}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Drags seek the service only while it
				// plays this playlist, but always move the time label.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser) {
						if (fromUser && Audio614921.this.audioService != null) {
							if (Audio614921.this.isPlayingPlaylist()) {
								Audio614921.this.audioService.seekTo(progress);
							}
							Audio614921.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up; afterwards it leaves the view
	 * visible.
	 */
	private void stopTimeBlink() {
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Example: updatePlayPauseButtons(true) while the service plays another playlist still
		// shows play and hides pause.
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int firstPlaylistIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstPlaylistIndex == RecyclerView.NO_POSITION) {
				firstPlaylistIndex = 0;
			}
			// getPreferences is private to this activity class, so these keys do not mix with the
			// mode file.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPlaylistIndex);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist
								.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		// Scrolls to the stored first row, or row 0 when none was stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int scrollIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track information; dialog 3 is the indeterminate progress shown during a
		// lookup.
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true).setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					Audio614921.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio614921.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling while a lookup runs stops it and removes dialog 3 so it is built
					// fresh next time.
					if (Audio614921.this.infoTask != null) {
						Audio614921.this.infoTask.cancel(true);
						Audio614921.this.infoTask = null;
						Audio614921.this.trackInfoItem = null;
						Audio614921.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// A field with text shows its heading, divider and value; an empty field hides all
			// three.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing title shows the track_has_no_title text.
					String title = (this.trackInfoTitle == null || this.trackInfoTitle
							.length() <= 0) ? getString(R.string.track_has_no_title)
									: this.trackInfoTitle;
									titleView.setText(title);
				}
				View artistLabel = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				View albumLabel = this.trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				View yearLabel = this.trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastLabel = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionLabel = this.trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null
						|| this.trackInfoDescription.length() <= 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
						return;
					}
					return;
				}
				if (descriptionLabel != null) {
					descriptionLabel.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(this.trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) this.trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting runs the scroll after the dialog has laid out its content.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0,
										Audio614921.this.trackInfoScrollY);
							}
						});
						return;
					}
					return;
				}
				return;
			}
		} else if (id == 3) {
			// Starts the lookup for trackInfoItem. Live streams are looked up only when their uri
			// differs from lastBadHtml, local tracks are read from the asset, and other tracks by
			// uri. The tasks report on the main thread.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.url)) {
						this.trackInfoItem = item;
						LookupTask lookupTask = new LookupTask(new Audio614921TrackLoadListener(this, item));
						this.infoTask = lookupTask;
						lookupTask.execute(item.url);
						return;
					}
					// A stream whose url equals lastBadHtml gets the item's own info with an empty
					// LoadedTrack.
					showTrackInfoDialog(item, LoadedTrack.empty());
					return;
				}
				this.trackInfoItem = item;
				// Tags reach dialog 2 through the listener; a file whose tags cannot be read gets
				// the toast instead.
				TrackInfoListener infoListener = new Audio614921TrackInfoListener(this, item);
				Runnable infoFailure = new Audio614921UnableToGetInfoRunnable(this);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener, infoFailure);
					this.infoTask = assetInfoTask;
					try {
						String assetPath = item.url;
						// Asset paths are relative to the playlist folder when one is set: folder
						// "songs" and url "a.mp3" open "songs/a.mp3".
						if (this.playlist != null && !(this.playlist.folder == null || "".equals(this.playlist.folder))) {
							assetPath = this.playlist.folder + "/" + assetPath;
						}
						assetInfoTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						// An asset that cannot be opened shows the item's own title and description.
						if (this.handler != null) {
							this.handler.post(new Audio614921ShowTrackInfoRunnable(this, item));
							return;
						}
						return;
					}
				}
				// Tracks that are neither live streams nor assets are read by url.
				ItemInfoTask itemInfoTask = new ItemInfoTask(infoListener, infoFailure);
				this.infoTask = itemInfoTask;
				itemInfoTask.execute(item.url);
				return;
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio614921.this.removeDialog(3);
					}
				});
				return;
			} else {
				return;
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	void showTrackInfoDialog(final AudioItem item, final LoadedTrack trackInfo) {
		// The lookup counts as over as soon as results arrive; the dialog work is posted so it
		// runs on the main thread.
		this.infoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio614921.this.removeDialog(3);
					String shoutcastText = "";
					String lineSep;
					// Only a real LoadedTrack adds the station name and listener statistics;
					// LoadedTrack.empty() keeps just the item's title. Example: title "Radio" with
					// station "Jazz" shows "Radio", a blank line, then "Jazz".
					if (!(trackInfo == null || trackInfo == LoadedTrack.empty())) {
						lineSep = System.getProperty("line.separator");
						Audio614921.this.trackInfoTitle = trackInfo.getStationName().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getStationName() : item.title;
						shoutcastText = Audio614921.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio614921.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep + Audio614921.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep + Audio614921.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep + Audio614921.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						Audio614921.this.trackInfoTitle = item.title;
					}
					Audio614921.this.trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked, so onPrepareDialog hides their sections.
					Audio614921.this.trackInfoArtist = "";
					Audio614921.this.trackInfoAlbum = "";
					Audio614921.this.trackInfoYear = "";
					Audio614921.this.trackInfoDescription = item.description;
					Audio614921.this.trackInfoScrollY = 0;
					Audio614921.this.showingTrackInfo = true;
					Audio614921.this.showDialog(2);
					Audio614921.this.hasNewHtml(item.url);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the service this playlist and the current index, 0 when there is no
				// playlist; nothing happens before the service connects.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.NorroTia.PianoSound.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.NorroTia.PianoSound.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(stopIntent);
				}
			}else if (id == R.id.prev) {
				// Prev and next go to the service while it plays this playlist; otherwise only the
				// local current index moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPrevAction(),
							null, this, this.audioService.getClass());
					startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes with a toast naming the new state.
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void refreshList() {
		if (this.recyclerView != null) {
			// The first playlist creates the adapter; later ones are swapped into it.
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio614921));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// The scroll is restored on every refresh from the stored first row.
			restoreListScroll();
			// Pending autoplay runs only with a playlist and a bound service, and only when the
			// service is preparing or paused on another playlist; otherwise it is dropped.
			// Example: a launch with AutoPlayTrack 2 while the service is neither preparing nor
			// paused clears the request without playing.
			if (!(this.playlist == null || this.audioService == null)) {
				if (this.autoPlayTrack >= 0) {
					boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
						playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				} else if (this.autoPlayPending) {
					boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	private static boolean isStorageMounted() {
		// True only for a MEDIA_MOUNTED external storage state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int soundType) {
		int nameId;
		// Throws IllegalArgumentException for any value that is not one of the three
		// RingtoneManager types.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Request codes are the context-menu groups 1–3, mapped to the RingtoneManager types.
		// grantResults is empty when the request was interrupted, so its length is checked before
		// reading index 0.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared after any result, granted or not.
		this.pendingRequestCode = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * The lookup is over: no task to cancel and no item to look up after recreation.
	 */
	void dismissLoadingDialog() {
		this.infoTask = null;
		this.trackInfoItem = null;
	}

	/**
	 * A new dialog 2 opens at the top.
	 */
	void refreshTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Puts the fields into dialog 2's views once the dialog exists; onPrepareDialog shows or hides
	 * each section.
	 */
	void updateTrackInfoViews() {
		if (this.trackInfoView != null) {
			setTrackInfoText(R.id.title_text, this.trackInfoTitle);
			setTrackInfoText(R.id.artist_text, this.trackInfoArtist);
			setTrackInfoText(R.id.album_text, this.trackInfoAlbum);
			setTrackInfoText(R.id.year_text, this.trackInfoYear);
			setTrackInfoText(R.id.shoutcast_text, this.trackInfoShoutcast);
			setTrackInfoText(R.id.description_text, this.trackInfoDescription);
		}
	}

	private void setTrackInfoText(int id, String text) {
		// Callers must ensure trackInfoView is not null; updateTrackInfoViews checks it first.
		TextView view = (TextView) this.trackInfoView.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}
}
