/*
 * Walks the launcher screen through two starts. The first start has no saved list, so services
 * build it from resources and save it when the screen is destroyed; the second start, with the
 * in-memory copy cleared, must load that saved list once, announced by exactly one PLAYLIST_LOADED
 * broadcast, and show the same titles.
 */
package com.NorroTia.PianoSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio614918Test {

    @Test
    public void opensFromTheLauncherWithItsTracksAndReopensWithItsList() {
        AppHost host = new AppHost();
        // Resolving MAIN with LAUNCHER through the package manager checks that the manifest really
        // makes this screen the launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        Intent entry = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(Audio614918.class.getName())) {
                // The intent names the resolved activity, so the screen starts as the launcher
                // would start it.
                entry = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            }
        }

        // First start: no saved list, so the manager expands the arrays (the M3U entry gives its
        // track) and saves the result.
        ActivityController<Audio614918> first = Robolectric.buildActivity(Audio614918.class, entry).setup();
        assertEquals(host.app.getString(R.string.Audio614918_activity_title), first.get().getTitle().toString());
        // Runs the services the start launched, which build the list.
        host.deliverStartedServices();
        List<String> expected = new ArrayList<>();
        expected.add("Piano Radio Live");
        expected.add("Station Intro");
        expected.add("Station Interlude");
        assertEquals(expected, titles(first.get()));
        // The first row comes from the M3U entry and is a live stream.
        assertTrue(((AudioItem) adapter(first.get()).getItem(0)).type.isLiveStream());
        first.pause().stop().destroy();
        // Lets the work started by the stop and destroy, the saving of the list, run before the
        // second start.
        host.deliverStartedServices();

        // Reopened: the saved list is loaded, not built again.
        final List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio614918_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        // The filter's category is DEFAULT, added as the other tests' filters add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getAction());
            }
        }, filter);
        // Clears the manager's in-memory list, so the second start can only show the list it reads
        // back from storage.
        Audio614918_PlaylistManager.setLoadedPlaylist(null);
        ActivityController<Audio614918> second = Robolectric.buildActivity(Audio614918.class, entry).setup();
        host.deliverStartedServices();
        assertEquals(expected, titles(second.get()));
        // Exactly one load broadcast: the saved list was read once and not built again.
        assertEquals(1, loaded.size());
    }

    /**
     * The recycler's adapter cast to PlaylistAdapter to read its AudioItem rows.
     */
    private static PlaylistAdapter adapter(Audio614918 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static List<String> titles(Audio614918 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            // Titles in row order, so the comparison also checks the ordering.
            titles.add(((AudioItem) adapter(screen).getItem(i)).title);
        }
        return titles;
    }
}
