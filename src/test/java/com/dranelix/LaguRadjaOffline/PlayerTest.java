/*
 * Drives the player screen and the AudioService it controls as a user would: by tapping rows,
 * buttons, menus and the seek bar, then letting Host deliver service intents and broadcasts before
 * checking the service and the views. Each action helper ends with Host.drain, so by the time an
 * assertion runs, every intent that action started has been handled. The clock moves only through
 * later, which is how playback progress, blinking and track ends come about. The list has three
 * rows, Tone A, Tone C and Tone E. Host gives every track a 3000 ms duration.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.dranelix.LaguRadjaOffline.AudioService.State.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Audio561665 a;
    /**
     * The one AudioService instance Host keeps, which also answers the screen's binds, so the test
     * reads the service the screen drives.
     */
    private AudioService s;

    @Before
    public void setUp() {
        // Host.setUp clears the map of services, so it must run before Host.service; in the other
        // order s would not be the instance the binds answer with.
        Host.setUp();
        s = Host.service(AudioService.class);
    }

    private void open(Intent intent) {
        a = Host.launch(intent).get();
    }

    private View row(int i) {
        // Host.screen lays the recycler out first, so its rows exist as child views before one is
        // taken.
        Host.screen(a);
        return ((android.view.ViewGroup) a.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void tapRow(int i) {
        row(i).performClick();
        Host.drain();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.drain();
    }

    private void later(long ms) {
        // Moving the main looper's clock lets playback progress and delayed work run; drain then
        // delivers any intents that work started.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Host.drain();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar bar() {
        return a.findViewById(R.id.seekbar);
    }

    /** The item of the options menu as the screen builds and prepares it. */
    private MenuItem option(int id) {
        // The PopupMenu only supplies an empty Menu for the screen to fill; preparing after
        // creating makes checked states follow the current modes.
        Menu menu = new PopupMenu(a, row(0)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void choose(int id) {
        a.onOptionsItemSelected(option(id));
        Host.drain();
    }

    /** Long-presses a row and picks the context menu entry of that group; false when it is not offered. */
    private boolean context(int i, int group) {
        AlertDialog dialog = Host.longPress(a, i);
        if (!Host.choose(dialog, group)) {
            // An entry that is not offered leaves the menu open, so it is dismissed here.
            dialog.dismiss();
            return false;
        }
        return true;
    }

    private String shared() {
        // Taking the next started activity consumes it, so each call reads the newest share.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tapOnRowPlaysThatTrackAndTheControlsFollow() {
        open(null);
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dranelix.LaguRadjaOffline.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.STATE"));
            }
        }, filter);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Row 1 is Tone C; draining idles the looper, so both state broadcasts arrive before the
        // check.
        tapRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Tone C", s.getCurrentItem().title);
        // The screen text ends with the last two rows, the current one marked ▶, then the status
        // line.
        assertTrue(Host.screen(a), Host.screen(a).endsWith("▶ Tone C\n  Tone E\nTone C"));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // 3000 is the duration Host gives every track; in m:ss that is "0:03".
        assertEquals(3000, bar().getMax());
        assertEquals("0:03", text(R.id.time_total));
        later(1000);
        // Progress is in milliseconds, checked to within 99 of the 1000 ms the clock moved.
        assertEquals(1000, bar().getProgress(), 99);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void buttonsAndStopDriveTheServiceWhileItPlaysThisList() {
        open(null);
        tapRow(0);
        later(1000);
        click(R.id.pause);
        int at = s.getPosition();
        assertEquals(Paused, s.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current time blinks: it is hidden 500 ms in and shown again 500 ms
        // later, still "0:01".
        later(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        later(500);
        assertTrue(shown(R.id.time_current));
        assertEquals("0:01", text(R.id.time_current));

        assertEquals(at, s.getPosition());
        click(R.id.play);
        assertEquals(Playing, s.getState());
        assertEquals(at, s.getPosition(), 99);
        assertTrue(shown(R.id.pause));

        // From Tone A, next moves to Tone C and prev back to Tone A, and playback carries on.
        click(R.id.next);
        assertEquals("Tone C", s.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", s.getCurrentItem().title);
        assertEquals(Playing, s.getState());
        later(1000);
        assertEquals(1000, bar().getProgress(), 99);

        choose(R.id.stop);
        assertEquals(Stopped, s.getState());
        assertEquals(0, bar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void whileTheServicePlaysAnotherListPreviousAndNextMoveTheCursorAndPlayTakesItOver() {
        open(null);
        // The service now holds another list, so the screen's buttons can only move its own
        // cursor.
        Playlist other = new Playlist.PlaylistExpander("other", "Other")
                .addTracks(new String[]{"x.wav"}, null, null, null).build();
        s.setPlaylist(other);
        // The cursor starts before the first row: two nexts give 0 then 1, Tone C; two prevs give
        // 0 and then wrap to 2, Tone E.
        click(R.id.next);
        click(R.id.next);
        assertTrue(Host.screen(a), Host.screen(a).contains("▶ Tone C"));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(Host.screen(a), Host.screen(a).contains("▶ Tone E"));
        assertSame(other, s.getPlaylist());
        assertEquals(Stopped, s.getState());
        // Moving the cursor starts nothing in the service.
        assertNull(shadowOf(a.getApplication()).peekNextStartedService());
        click(R.id.play);
        assertEquals(Playing, s.getState());
        assertEquals("Tone E", s.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void aPlayRequestForThisListWhenItsFileIsGoneWaitsForTheListToBeBuiltAgain() {
        open(null);
        s.setPlaylist(new Playlist.PlaylistExpander("other", "Other").addTracks(new String[]{"x.wav"}, null, null, null).build());
        // The delete succeeding shows that the first start saved the file.
        assertTrue(a.getFileStreamPath("Audio561665_playlist.json").delete());
        Intent load = Audio561665_PlaylistManager.newLoadIntent(a, "Audio561665_playlist.json");
        // The request for track 1 carries a PendingIntent to the manager's load; with the file
        // gone, the list has to be built again before Tone C can play.
        a.startService(new Intent(s.getPlayAction(), null, a, AudioService.class)
                .putExtra("com.dranelix.LaguRadjaOffline.extra.TRACK_INDEX", 1)
                .putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYLIST_ID", "Audio561665/playlist_0")
                .putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 1, load, 0)));
        Host.drain();
        assertEquals(Playing, s.getState());
        assertEquals("Tone C", s.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        tapRow(0);
        SeekBar bar = bar();
        int left = bar.getPaddingLeft();
        // The bar's track is made exactly 1000 px wide between its paddings, against a max of 3000
        // ms.
        bar.layout(0, 0, left + 1000 + bar.getPaddingRight(), 40);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + 300, 20, 0));
        // Release at 500 of 1000 px maps to 1500 of 3000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + 500, 20, 0));
        Host.drain();
        assertEquals(1500, s.getPosition(), 99);
        assertEquals(1500, bar.getProgress(), 99);
        // 1500 ms shows as "0:01", whole seconds only.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        open(null);
        android.content.SharedPreferences prefs = a.getSharedPreferences("com.dranelix.LaguRadjaOffline.AudioActivity", 0);
        // Starting from OFF, each tap of the repeat indicator moves to the next mode in this
        // cycle, and the mode's name is stored under REPEAT_MODE.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, s.getRepeatMode());
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        }
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        // The option reads as checked because option() prepares the menu, which sets checked
        // states from the current mode.
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        choose(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        choose(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void aFinishedTrackAdvancesByTheRepeatMode() {
        open(null);
        tapRow(2);
        // 3100 ms passes the end of the 3000 ms last track; with repeat OFF playback stops and the
        // time resets.
        later(3100);
        assertEquals(Stopped, s.getState());
        assertEquals("0:00", text(R.id.time_current));

        tapRow(2);
        // One tap sets ONE_TRACK, so Tone E plays again; a second tap sets ALL_TRACKS, so the end
        // wraps to Tone A.
        click(R.id.indicator_repeat);
        later(3100);
        assertEquals(Playing, s.getState());
        assertEquals("Tone E", s.getCurrentItem().title);

        click(R.id.indicator_repeat);
        later(3100);
        assertEquals("Tone A", s.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsTheCurrentTrack() {
        open(null);
        // The context menu groups used here are 14 play, 16 pause, 18 rewind and 17 stop, as the
        // assertions show.
        assertTrue(context(1, 14));
        assertEquals(Playing, s.getState());
        assertEquals("Tone C", s.getCurrentItem().title);
        // Pause is not offered on row 0 while Tone C, row 1, plays.
        assertFalse(context(0, 16));
        later(1000);
        assertTrue(context(1, 16));
        assertEquals(Paused, s.getState());
        int at = s.getPosition();
        assertTrue(context(1, 14));
        assertEquals(Playing, s.getState());
        assertEquals(at, s.getPosition(), 99);
        assertTrue(context(1, 18));
        assertEquals(0, s.getPosition(), 99);
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(context(1, 17));
        assertEquals(Stopped, s.getState());
    }

    @Test
    public void shareSendsATextNamingTheTrack() {
        open(null);
        choose(R.id.share);
        // Before any track is current, the text names no track.
        assertEquals("Listening to Lagu Radja", shared());
        tapRow(1);
        choose(R.id.share);
        assertEquals("Listening to Tone C", shared());
        // Group 4 shares the long-pressed row's track even though Tone C is the one playing.
        assertTrue(context(2, 4));
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnOpening() {
        // The AutoPlayTrack extra is a row index; 2 is Tone E.
        open(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals(Playing, s.getState());
        assertEquals("Tone E", s.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void aTrackThatFailsToLoadShowsTheErrorMessage() {
        open(null);
        // A null media info makes the player fail at once, leaving the service Stopped and an
        // error line in the status.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        tapRow(0);
        assertEquals(Stopped, s.getState());
        assertEquals("Unable to play Tone A", text(R.id.track_title));

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // The error is scheduled 500 ms into playback, so later(600) passes it.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(1);
        assertEquals("Tone C", text(R.id.track_title));
        later(600);
        assertEquals(Stopped, s.getState());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
