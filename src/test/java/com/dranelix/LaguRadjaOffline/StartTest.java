package com.dranelix.LaguRadjaOffline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void startShowsTheShippedTracks() {
        ActivityController<Audio561665> first = Host.launch(null);
        String screen = Host.screen(first.get());
        System.out.println(screen);
        assertTrue(screen, screen.contains("Tone A") && screen.contains("Tone C") && screen.contains("Tone E"));
        assertTrue(first.get().getFileStreamPath("Audio561665_playlist.json").exists());
        first.pause().stop().destroy();
        Host.drain();

        ActivityController<Audio561665> second = Host.launch(null);
        assertEquals(PlaylistStatus.FRESH.name(), "FRESH");
        assertEquals(screen, Host.screen(second.get()));
    }
}
