/*
 * Robolectric tests that drive the audio cache through the screen's row context menu, against a
 * local HttpServer. setUp resets Host, starts the server and registers a receiver for the cache's
 * broadcasts. Each test writes a playlist, opens the screen, picks menu entries and waits for
 * downloads. It then checks the cache file, the item status, the broadcasts heard and how many
 * requests reached the server.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads into the audio cache, driven from the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The cache file that the tests read back with AudioCacheMap.readFile.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * cacheSurvivesARestart writes this file before the screen opens and expects it to be gone
     * afterwards.
     */
    private static final String LEFTOVER = "Audio561665_cache.dat";
    /**
     * 40000 zero bytes form the body of every non-slow response, so a finished download must be
     * exactly this long.
     */
    private static final byte[] BODY = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A count that stays at 1 shows that the cache answered without a new request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the last dot-separated part is kept: "...AudioCache.broadcast.SAVED" is
            // recorded as "SAVED".
            heard.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };
    private HttpServer server;
    private String base;
    private ActivityController<Audio561665> screen;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, so page.html is not an audio
            // response.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            boolean slow = path.startsWith("/slow");
            // A length of 0 makes the slow body chunked with no set length. It is 500 writes of
            // 1000 bytes 20 ms apart, about 10 s in all, while other paths send the whole body at
            // once.
            exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow track trickles in until the client goes away.
                for (int i = 0; i < (slow ? 500 : 1); i++) {
                    out.write(BODY, 0, slow ? 1000 : BODY.length);
                    out.flush();
                    if (slow)
                        Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
            }
        });
        // A cached pool keeps one slow response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // These five cache actions are the only ones the recorder hears.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"})
            filter.addAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once;
        // aDownloadedTrackPlaysFromItsCacheFileWithTheServerGone also calls this in the middle of
        // the test.
        server.stop(0);
    }

    /** Writes a fresh playlist of these tracks (a name without "http" is a shipped tone) and opens the screen. */
    private AudioCacheService open(String... uris) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String uri : uris)
            items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"").append(uri).append("\",\"title\":\"").append(uri).append("\",\"type\":\"FILE\"}");
        // The playlist is written before launch so that the screen loads it. currentIndex -1 means
        // no track is current, and the timestamp is the time of writing.
        write("Audio561665_playlist.json", "{\"id\":\"Audio561665/playlist_0\",\"folder\":\"Audio561665/playlist_0\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"shuffleOrder\":[],\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[" + items + "]}");
        screen = Host.launch(null);
        return Host.service(AudioCacheService.class);
    }

    private void write(String fileName, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(fileName, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Long-presses the row and chooses the context menu entry of that group. */
    private void choose(int row, int group) {
        // Fails the test when that row's menu has no entry in the given group.
        assertTrue(Host.choose(Host.longPress(screen.get(), row), group));
    }

    /** Taps the row, as a user starts a track. */
    private void tap(int row) {
        Host.layOut(screen.get()).getChildAt(row).performClick();
        Host.drain();
    }

    /** Lets the running downloads finish and their results arrive. */
    private void settle() throws InterruptedException {
        // Fails unless all downloads end within 10000 ms; draining afterwards lets their results
        // reach the service.
        assertTrue(Host.service(FileDownloader.class).awaitDownloads(10000));
        Host.drain();
    }

    private File cached(AudioCacheService cache, String uri) {
        return new File(cache.getFilePath(uri));
    }

    private CacheItem.Status status(AudioCacheService cache, String uri) {
        return cache.getItem(uri).status;
    }

    private void offline() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a disconnected Wi-Fi connection.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void downloadSavesTheTrackOnceAndThenAnswersFromTheCache() throws Exception {
        String uri = base + "a.mp3";
        AudioCacheService cache = open(uri, "tone_a.wav");
        choose(0, 12);
        settle();
        File file = cached(cache, uri);
        // The file sits in the cache directory under the key made for its uri.
        assertEquals(new File(cache.getCacheDirectory(), cache.getFileKey(uri)), file);
        assertEquals(BODY.length, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, status(cache, uri));
        assertTrue(cache.isSaved(uri));
        assertTrue(heard.toString(), heard.contains("DOWNLOADED") && heard.contains("SAVED"));
        assertTrue(AudioCacheMap.readFile(app, CACHE).isSaved(uri));

        // Choosing the same entry again should be answered from the cache, so hits stays at 1.
        choose(0, 12);
        settle();
        assertTrue(heard.toString(), heard.contains("ALREADY_IN_CACHE"));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsIn() throws Exception {
        String uri = base + "b.mp3";
        open("tone_a.wav", uri);
        // Row 1 is b.mp3, because the tone comes first in this playlist.
        choose(1, 11);
        settle();
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(cached(Host.service(AudioCacheService.class), uri).exists());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCacheFileWithTheServerGone() throws Exception {
        String uri = base + "a.mp3";
        String other = base + "b.mp3";
        AudioCacheService cache = open(uri, other);
        choose(0, 12);
        settle();
        server.stop(0);
        // Only the cache file can be read now.
        DataSource saved = DataSource.toDataSource(cached(cache, uri).getPath());
        // Only the cache file's path gets media info (3000 ms long); every other source gets null,
        // so it cannot be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(saved) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
        tap(0);
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);

        // b.mp3 was never cached and the server is down, so it fails and the title shows the error
        // text.
        tap(1);
        assertFalse(player.isPlaying());
        assertEquals("Unable to play " + other, ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());

        choose(0, 11);
        Host.drain();
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        AudioCacheService cache = open(uri);
        choose(0, 12);
        File file = cached(cache, uri);
        // Polls for up to about 5 s until the partial file appears, so cancelling hits a download
        // that is under way.
        for (int i = 0; i < 500 && !file.exists(); i++)
            Thread.sleep(10);
        assertTrue(file.exists());
        Host.drain();
        // Still downloading, because the slow body takes about 10 s.
        assertEquals(CacheItem.Status.DOWNLOADING, status(cache, uri));
        choose(0, 13);
        settle();
        assertEquals(CacheItem.Status.CANCELLED, status(cache, uri));
        assertFalse(file.exists());
        assertFalse(cache.isSaved(uri));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "a.mp3";
        AudioCacheService cache = open(uri);
        choose(0, 12);
        settle();
        File file = cached(cache, uri);
        assertTrue(file.exists());
        // Going offline first shows that deleting needs no network.
        offline();
        choose(0, 19);
        assertFalse(file.exists());
        assertFalse(cache.isSaved(uri));
        assertTrue(heard.toString(), heard.contains("DELETED"));
    }

    @Test
    public void badTypeAndDeadServerEndInErrorAndNoNetworkRefuses() throws Exception {
        // Binds a free port and then closes it, so a connection to that port is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/c.mp3";
        closed.close();
        String page = base + "page.html";
        String uri = base + "a.mp3";
        AudioCacheService cache = open(page, dead, uri);
        heard.clear(); // the first open of the cache file finds none and says ERROR
        choose(0, 12);
        choose(1, 12);
        settle();
        for (String failed : new String[]{page, dead}) {
            // The uri is passed as the message, so a failure names the track that broke.
            assertEquals(failed, CacheItem.Status.ERROR, status(cache, failed));
            assertFalse(cached(cache, failed).exists());
        }
        assertTrue(heard.toString(), heard.contains("ERROR"));

        offline();
        choose(2, 12);
        settle();
        assertFalse(cache.hasItem(uri));
        // Only page.html reached the server; the refused port never connects, and a.mp3 was never
        // requested offline.
        assertEquals(1, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheSurvivesARestart() throws Exception {
        String uri = base + "a.mp3";
        String old = base + "old.mp3";
        // An item with progress 7 in the leftover file should survive into the cache that is read
        // after the restart.
        write(LEFTOVER, "{\"items\":[{\"uri\":\"" + old + "\",\"status\":\"NONE\",\"complete\":false,\"fileName\":\"\",\"progress\":7}]}");
        AudioCacheService cache = open(uri, old);
        assertFalse(app.getFileStreamPath(LEFTOVER).exists());
        choose(0, 12);
        // The open cache changes while the download runs: the result goes into its own file.
        cache.openCache("other.dat", false);
        settle();
        // The finished download is not recorded in other.dat.
        assertFalse(cache.hasItem(uri));

        screen.pause().stop().destroy();
        cache.onDestroy();
        AudioCacheService.registerCache(CACHE, null);
        // The screen and service are torn down and Host is reset, so the next open reads the cache
        // from disk.
        Host.setUp();
        cache = open(uri, old);
        assertTrue(cache.isSaved(uri));
        assertEquals(7, cache.getItem(old).progress);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedLater() throws Exception {
        String uri = base + "a.mp3";
        AudioCacheService cache = open(uri);
        choose(0, 12);
        settle();
        // The saver writes the file; a change comes before its SAVED arrives. The service reads
        // the wall clock, so the change waits until it has moved on.
        cache.save(CACHE);
        // Runs the saver on the intent that save() started, here on the test thread.
        Host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        cache.setItemStatus(uri, CacheItem.Status.PAUSED);
        Host.drain();
        cache.onDestroy();
        Host.drain();
        // The file holds PAUSED, so the change made after the saver ran was written by a later
        // save.
        assertEquals(CacheItem.Status.PAUSED, AudioCacheMap.readFile(app, CACHE).getItem(uri).status);
    }

    @Test
    public void syncOnStartClearsAMissingFileAndTakesThePlayerStatus() throws Exception {
        String uri = base + "a.mp3";
        AudioCacheService cache = open(uri, "tone_a.wav");
        choose(0, 12);
        settle();
        // The cached file is removed without telling the service.
        assertTrue(cached(cache, uri).delete());
        tap(1);
        assertTrue(Host.service(AudioService.class).isPlaying());

        // The stop and restart make the screen sync the cache, which notices the missing file.
        screen.pause().stop().restart().resume();
        Host.drain();
        assertFalse(cache.isSaved(uri));
        assertEquals(CacheItem.Status.PLAYING, status(cache, "tone_a.wav"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped uri together with its ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, outFile, ok) -> deleted.add(fromUri + " " + ok));
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[]{"http://h/1", "http://h/2", "http://h/3"}) {
            // Reading 1 before 3 is added makes 2 the least recently used entry, so adding 3 drops
            // 2.
            if (uri.endsWith("3"))
                map.getItem("http://h/1");
            map.setFileKey(uri, map.generateFileKey(uri));
            // An empty file at each path lets the test check that the dropped one is deleted.
            new FileOutputStream(map.getFilePath(uri)).close();
        }
        assertEquals("[http://h/2 true]", deleted.toString());
        assertFalse(map.hasItem("http://h/2"));
        assertFalse(new File(map.getDirectory(), map.generateFileKey("http://h/2")).exists());
        assertTrue(map.hasItem("http://h/1") && new File(map.getFilePath("http://h/1")).exists());
    }
}
