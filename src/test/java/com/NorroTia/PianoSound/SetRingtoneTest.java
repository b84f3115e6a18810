/*
 * Robolectric tests cover making a playlist track the device ringtone, notification sound or alarm
 * from a row's context menu on Audio614921 and Audio614922. setUp makes AudioService bindable,
 * mounts external storage and records in results the suffix of every RINGTONE_SET or ERROR local
 * broadcast. Each test opens a screen and picks an entry through select, where the group chooses
 * the type and the position chooses the track. It then delivers the started services and checks
 * either the stored MediaStore default and its bytes in assertDefault, or a toast together with no
 * started service. The permission test walks the WRITE_SETTINGS and storage steps by calling
 * onActivityResult and onRequestPermissionsResult directly.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * This is the action prefix of the service's broadcasts; results keeps only the part that
     * follows it.
     */
    private static final String SERVICE = "com.NorroTia.PianoSound.SetRingtoneService.";
    /**
     * The array is indexed by menu group minus one: group 1 is ringtone, 2 is notification and 3
     * is alarm.
     */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AppHost host = new AppHost();
    /**
     * The receiver in setUp fills this list in arrival order, so tests can compare whole
     * sequences.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host.bindable(AudioService.class, "com.NorroTia.PianoSound.audio.action.START",
                "com.NorroTia.PianoSound.audio.action.PLAY");
        // Storage is mounted by default; liveStreamRemoteFileMissingFileAndNoStorage switches to
        // MEDIA_REMOVED only for its last step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent that carries a category matches only a filter that lists it, so this lets
        // broadcasts sent with CATEGORY_DEFAULT reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring strips SERVICE, so an action of SERVICE plus "ERROR" is recorded as
                // "ERROR".
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @Test
    public void eachMenuEntryMakesTheTrackTheDefaultOfItsType() throws Exception {
        // Storage is granted up front, so a selection goes straight to starting the service.
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends Activity> screen : new Class[] { Audio614921.class, Audio614922.class }) {
            Activity activity = open(screen);
            // The screen's private playlist is read, so the expected name and bytes come from the
            // same track that row 0 shows.
            Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
            AudioItem item = playlist.getItem(0);
            // The expected bytes are read from the asset at folder/url, which is the file the
            // service has to copy.
            byte[] audio = ByteStreams.toByteArray(host.app.getAssets().open(playlist.folder + "/" + item.url));
            // Groups 1 to 3 in turn make the same track 0 the ringtone, the notification sound and
            // the alarm.
            for (int group = 1; group <= 3; group++) {
                select(activity, group, 0);
                // Exactly one started-service intent is expected for each selection.
                assertEquals(1, host.deliverStartedServices());
                assertDefault(TYPES[group - 1], item.url, audio);
            }
        }
        // Two screens times three types gives 6 RINGTONE_SET broadcasts; ERROR entries are not
        // counted here.
        assertEquals(6, results.stream().filter("RINGTONE_SET"::equals).count());
    }

    @Test
    public void liveStreamRemoteFileMissingFileAndNoStorage() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Only a byte-for-byte copy is checked, so eight fixed bytes are enough.
        byte[] audio = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };
        Files.write(new File(folder.getRoot(), "chords.wav").toPath(), audio);
        // The stub server serves the temp folder; chords.wav is written there but gone.wav never
        // is, so fetching it fails.
        StubHttpServer server = StubHttpServer.start(folder.getRoot());
        try {
            Activity activity = open(Audio614922.class);
            // The playlist is replaced with three tracks of kinds stream, remote and remote, and
            // an empty descriptions array.
            Audio614922_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app)
                    .addTracks(new String[] { server.url("/radio"), server.url("/chords.wav"), server.url("/gone.wav") },
                            new String[] { "Radio", "Chords", "Gone" }, new String[0],
                            new String[] { "stream", "remote", "remote" })
                    .build());
            // The broadcast makes the screen pick up the playlist that was just set.
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                    "com.NorroTia.PianoSound.Audio614922.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            host.deliverStartedServices();

            // Choosing the alarm for the live stream is refused at once, with a toast naming the
            // alarm sound type and no service started.
            select(activity, 3, 0);
            assertEquals(host.app.getString(R.string.unable_to_set_live_stream,
                    host.app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            assertEquals(0, host.deliverStartedServices());

            // Choosing the alarm for the remote file stores the file's exact bytes as the alarm
            // default.
            select(activity, 3, 1);
            host.deliverStartedServices();
            assertDefault(RingtoneManager.TYPE_ALARM, "chords.wav", audio);

            // Choosing the ringtone for the missing remote file adds ERROR after the earlier
            // RINGTONE_SET and leaves the ringtone default unset.
            select(activity, 1, 2);
            host.deliverStartedServices();
            assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

            // With storage removed, the selection stops before any service start, and the toast
            // names the notification sound type.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(activity, 2, 1);
            assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage,
                    host.app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            assertEquals(0, host.deliverStartedServices());
        } finally {
            server.stop();
        }
    }

    /**
     * Without WRITE_SETTINGS the settings screen opens for result 50; its return goes on to the
     * storage request, whose refusal sets nothing and drops the pending request.
     */
    @Test
    public void permissionStepsAndRefusal() {
        for (Class<? extends Activity> screen : new Class[] { Audio614921.class, Audio614922.class }) {
            Activity activity = open(screen);
            ShadowActivity shadow = shadowOf(activity);
            // With canWrite false, the screen first asks for WRITE_SETTINGS through a dialog whose
            // positive button opens the system settings screen.
            setCanWrite(false);
            select(activity, 2, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Queued main-thread work is run so the activity started by the click is recorded
            // before it is read.
            host.idleMain();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(50, settings.requestCode);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The package: URI points the settings screen at this app's own entry.
            assertEquals(Uri.parse("package:com.NorroTia.PianoSound"), settings.intent.getData());

            // Write access is now allowed, so coming back with request 50 moves on to the storage
            // request, which uses code 2.
            setCanWrite(true);
            returnFromSettings(activity);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);

            // Denying storage must drop the pending selection, which the next steps confirm.
            activity.onRequestPermissionsResult(2, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_DENIED });
            // The request was dropped: coming back from the settings screen again starts nothing.
            shadowOf(host.app).grantPermissions(STORAGE);
            returnFromSettings(activity);
            assertEquals(0, host.deliverStartedServices());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            // Storage is denied again so the next screen in the loop starts from the same state.
            shadowOf(host.app).denyPermissions(STORAGE);
        }
        // Neither screen's refused flow may send a broadcast.
        assertEquals(0, results.size());
    }

    private Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.deliverStartedServices();
        return activity;
    }

    /**
     * The item id carries the track position and the group carries the type, as the screens read
     * them in onContextItemSelected.
     */
    private static void select(Activity activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static void returnFromSettings(Activity activity) {
        // onActivityResult is protected on Activity, so it is called by reflection with request
        // code 50, RESULT_OK and no data.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 50),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
    }

    private void setCanWrite(boolean canWrite) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // The app-op mode for this uid and package decides whether the screen sees write-settings
        // access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The default of the type is a MediaStore entry, flagged for that type, in the type's public
     * folder, named after the track and holding its audio.
     */
    private void assertDefault(int type, String name, byte[] expected) throws Exception {
        // The URI the platform reports as the default for this type is then queried as a
        // MediaStore row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            // The RingtoneManager types are 1, 2 and 4, so type - 1 maps ringtone to 0 and
            // notification to 1, while alarm needs its own case to get 2.
            int index = type == RingtoneManager.TYPE_ALARM ? 2 : type - 1;
            for (int i = 0; i < 3; i++) {
                // Only the flag for this type may be 1; the other two must be 0.
                assertEquals(i == index ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[i])));
            }
            assertEquals(folders[index], row.getString(row.getColumnIndexOrThrow("relative_path")));
            assertEquals(name, row.getString(row.getColumnIndexOrThrow("_display_name")));
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(expected, ByteStreams.toByteArray(in));
        }
    }
}
