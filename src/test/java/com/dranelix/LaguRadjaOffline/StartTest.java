/*
 * Checks that a first launch lists the shipped tracks under the app's header line with "No track"
 * below them. It also checks that a long press on a row opens a menu titled with that track, and
 * that the playback options are visible. It then checks that a second launch shows whatever the
 * saved playlist file holds, which is proved by editing that file between the two launches.
 */
package com.dranelix.LaguRadjaOffline;

import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void startShowsTheShippedTracksThenTheSavedList() throws Exception {
        ActivityController<Audio561665> first = Host.launch(null);
        String screen = Host.screen(first.get());
        System.out.println(screen);
        assertEquals("Lagu Radja\n  Tone A\n  Tone C\n  Tone E\nNo track", screen);

        // Row indexes count from the first track, so row 1 is "Tone C", the second entry in the
        // expected screen.
        assertEquals("Tone C", shadowOf(Host.longPress(first.get(), 1)).getTitle().toString());
        Menu options = shadowOf(first.get()).getOptionsMenu();
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
            assertTrue(options.findItem(id).isVisible());
        }
        // The screen is torn down and the queued work drained before the file is read, so the
        // playlist written on that shutdown is the one found on disk.
        first.pause().stop().destroy();
        Host.drain();

        // The second start shows the list from the saved file.
        File saved = first.get().getFileStreamPath("Audio561665_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The renamed title cannot come from the shipped tracks, so seeing it on the second screen
        // shows that the list was read from this file.
        Files.write(saved.toPath(), json.replace("Tone E", "Tone E, saved").getBytes(StandardCharsets.UTF_8));
        ActivityController<Audio561665> second = Host.launch(null);
        assertEquals(screen.replace("Tone E", "Tone E, saved"), Host.screen(second.get()));
    }
}
