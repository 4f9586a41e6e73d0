/*
 * Checks the playlist manager's load, expand and save through the screen and through direct
 * requests, and checks Playlist's advance and compare rules. The manager's progress is recorded
 * two ways: each status it writes to its preferences is caught by a listener, and each local
 * broadcast is caught by a receiver, shortened to its last action part plus any status. Both
 * records are cleared before each launch, leave or request, so an assertion sees only that step.
 * Aging the saved file's timestamp selects a fresh load or a stale rebuild, and cancelOn makes the
 * listener cancel the manager during one chosen status.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager's load, expand and save as the screen drives them, and the rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's actions and broadcasts; without its trailing dot it also names the
     * manager's preferences.
     */
    private static final String MGR = "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.";
    private static final String EXTRA = "com.dranelix.LaguRadjaOffline.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, for aging the saved file.
     */
    private static final long HOUR = 3600000L;

    private final List<String> statuses = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<Audio561665> screen;
    /** The status during which a CANCEL reaches the manager. */
    private String cancelOn;

    // The manager writes each status to its preferences: record them, and cancel when asked.
    private final SharedPreferences.OnSharedPreferenceChangeListener onStatus = (p, key) -> {
        String status = p.getString(key, null);
        statuses.add(status);
        if (status.equals(cancelOn)) {
            // The cancel goes straight to the instance Host delivers to, not through startService,
            // so it arrives during the work that wrote this status instead of being queued behind
            // it.
            Host.service(Audio561665_PlaylistManager.class).onStartCommand(new Intent(MGR + "action.CANCEL"), 0, 2);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Dropping the prefix and "broadcast.", 10 characters, turns MGR + "broadcast.ERROR"
            // with status CANCELLED_LOADING into "ERROR:CANCELLED_LOADING".
            broadcasts.add(intent.getAction().substring(MGR.length() + 10) + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MGR.substring(0, MGR.length() - 1), Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(onStatus);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MGR + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // A test that already left has a destroyed screen; leaving again is skipped.
        if (screen != null && !screen.get().isDestroyed()) {
            leave();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        prefs.unregisterOnSharedPreferenceChangeListener(onStatus);
    }

    private Audio561665 launch() {
        statuses.clear();
        broadcasts.clear();
        screen = Host.launch(null);
        return screen.get();
    }

    private void leave() {
        statuses.clear();
        broadcasts.clear();
        // Destroying the screen is what makes the manager save, as
        // leavingSavesTheListWithItsCurrentIndex checks.
        screen.pause().stop().destroy();
        Host.drain();
    }

    private File file() {
        return app.getFileStreamPath("Audio561665_playlist.json");
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
    }

    /** Rewrites the saved file as saved hours ago, with the first track titled title. */
    private void resave(long hours, String title) throws Exception {
        JSONObject json = saved();
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        // The timestamp is set that many hours back: 23 still loads as FRESH, while 25 is STALE
        // and rebuilt.
        json.put("timestamp", System.currentTimeMillis() - hours * HOUR);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
    }

    private List<String> request(String action, String fileName) {
        statuses.clear();
        broadcasts.clear();
        Intent intent = new Intent(MGR + "action." + action, null, app, Audio561665_PlaylistManager.class);
        app.startService(intent.putExtra(EXTRA + "FILENAME", fileName));
        Host.drain();
        return broadcasts;
    }

    private static Playlist tracks(String id, String... files) {
        // The file names serve as both the uris and the titles.
        return new Playlist.PlaylistExpander(id, "T").addTracks(files, files, null, null).build();
    }

    @Test
    public void firstStartExpandsTheResourceArraysAndSaves() throws Exception {
        launch();
        // With no saved file, a load reports NOT_FOUND, the list is built from resources, and then
        // saved.
        assertEquals("[LOADING, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED]", statuses.toString());
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        JSONObject track = saved().getJSONArray("items").getJSONObject(2);
        assertEquals("tone_e.wav Tone E A short tone at 659 Hz FILE", track.getString("uri") + " " + track.getString("title")
                + " " + track.getString("description") + " " + track.getString("type"));
        assertEquals("Audio561665/playlist_0", saved().getString("folder"));
    }

    @Test
    public void aSavedListIsLoadedWithinADayAndExpandedAgainWhenOlder() throws Exception {
        launch();
        leave();
        resave(23, "Edited A");
        String shown = Host.screen(launch());
        assertEquals("[LOADING, FRESH, SAVING, SAVED]", statuses.toString());
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        // A fresh load keeps the edited title, which shows the list came from the file.
        assertTrue(shown, shown.contains("Edited A") && shown.contains("Tone C"));

        leave();
        resave(25, "Edited A");
        shown = Host.screen(launch());
        assertEquals("[LOADING, STALE, EXPANDING, EXPANDED, SAVING, SAVED]", statuses.toString());
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // A stale file is rebuilt, so the edit is gone.
        assertTrue(shown, shown.contains("Tone A") && !shown.contains("Edited A"));
    }

    @Test
    public void refreshExpandsAgainAndSavesWhileTheActionViewShows() {
        Audio561665 activity = launch();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        statuses.clear();
        broadcasts.clear();
        activity.onOptionsItemSelected(refresh);
        // The action view is expanded only while the work is pending, and collapses once drain
        // finishes it.
        assertTrue(refresh.isActionViewExpanded());
        Host.drain();
        assertEquals("[EXPANDING, EXPANDED, SAVING, SAVED]", statuses.toString());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void leavingSavesTheListWithItsCurrentIndex() throws Exception {
        Audio561665 activity = launch();
        Host.screen(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        Host.drain();
        leave();
        assertEquals("[SAVING, SAVED]", statuses.toString());
        assertEquals("[PLAYLIST_SAVED]", broadcasts.toString());
        // Row 2 was tapped before leaving, so the saved index is 2.
        assertEquals(2, saved().getInt("currentIndex"));
    }

    @Test
    public void cancelWhileLoadingOrExpandingReportsCancelled() {
        cancelOn = "LOADING";
        assertEquals("[ERROR:CANCELLED_LOADING]", request("LOAD", "Audio561665_playlist.json").toString());
        assertEquals("CANCELLED_LOADING", statuses.get(statuses.size() - 1));

        tearDown(); // the cancelled manager stopped itself; the next request gets a new one
        setUp();
        // setUp clears the loaded list, and EXPAND without one fails as badRequestsReportErrors
        // shows, so a list is set to let it reach EXPANDING.
        Audio561665_PlaylistManager.setLoadedPlaylist(tracks("Audio561665/playlist_0"));
        cancelOn = "EXPANDING";
        assertEquals("[ERROR:CANCELLED_EXPANDING]", request("EXPAND", null).toString());
        assertEquals("[EXPANDING, CANCELLED_EXPANDING]", statuses.toString());
    }

    @Test
    public void badRequestsReportErrors() {
        // An empty file name fails the load; EXPAND fails here because no list is loaded.
        assertEquals("[ERROR:ERROR_LOADING]", request("LOAD", "").toString());
        assertEquals("[LOADING, ERROR_LOADING]", statuses.toString());
        assertEquals("[ERROR:ERROR_EXPANDING]", request("EXPAND", null).toString());
        assertEquals("[EXPANDING, ERROR_EXPANDING]", statuses.toString());
    }

    @Test
    public void nextAndPreviousFollowTheListOrShuffleOrder() {
        Playlist p = tracks("id", "a", "b", "c");
        // A fresh list starts before its first track, so the first next gives 0; after 2 it wraps
        // to 0, and previous from 0 wraps to 2.
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(java.util.Arrays.asList(2, 0, 1));
        // Index 2 is first in the shuffle order [2, 0, 1], so next gives 0 then 1, then wraps to
        // 2; previous from 2 gives 1.
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.previous());
    }

    @Test
    public void automaticAdvanceFollowsRepeatModeAndListsCompare() {
        Playlist p = tracks("id", "a", "b", "c");
        p.setCurrentIndex(1);
        assertEquals(2, p.next(Playlist.AdvanceMode.AUTOMATIC));
        // With repeat OFF, an automatic advance past the end returns -1 and leaves the index at 2.
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(Playlist.AdvanceMode.AUTOMATIC));
        // ONE_TRACK repeats only automatic advances; a manual next still wraps to 0.
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));

        // Sameness ignores the list title and the track titles, but not the id or the order of the
        // files.
        assertTrue(p.isSameAs(new Playlist.PlaylistExpander("id", "X").addTracks(new String[]{"a", "b", "c"}, null, null, null).build()));
        assertFalse(p.isSameAs(tracks("id", "a", "c", "b")));
        assertFalse(p.isSameAs(tracks("other", "a", "b", "c")));
        assertFalse(p.isSameAs(null));
        // An index out of range, below 0 or at the size, gives null.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
    }
}
