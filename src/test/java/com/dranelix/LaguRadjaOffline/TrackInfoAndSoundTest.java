/*
 * Exercises the track context menu of Audio561665 against a local HTTP server that serves a stream
 * status page and a remote file body. Each test writes a saved playlist of three rows (asset
 * track, remote file, live stream), launches the activity, then long-presses rows and picks menu
 * entries by their text. Track info is checked through the flattened text of the showing dialog.
 * Sound setting is checked through local broadcasts, content resolver inserts, the bytes written,
 * the default sound URIs and toasts. Setting a sound first needs system-settings access and then
 * storage permission, and some tests swap the async executor to hold back or run background work.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndSoundTest {
    /**
     * The storage permission that must be granted before a sound can be saved; tests grant it,
     * deny it, or wait for the activity to request it.
     */
    private static final String PERM = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Asset path of the first playlist row: the playlist folder plus that item's uri "tone_a.wav".
     */
    private static final String TONE = "Audio561665/playlist_0/tone_a.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Served at /7.html. Going by the expected dialog text, 5 is the listeners, 9 the peak, 100
     * the max, 4 the unique listeners, 128 the bitrate in kbps, and "Live Song" the song shown
     * under the stream title.
     */
    private String page = "<html><body>5,1,9,100,4,128,Live Song</body></html>";
    private ActivityController<Audio561665> screen;
    private Audio561665 activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only /7.html gets the status page; every other path, including /remote.wav, gets
            // "RIFF remote", which the ringtone test expects as the copied body of the remote
            // track.
            String text = ex.getRequestURI().getPath().equals("/7.html") ? page : "RIFF remote";
            byte[] body = text != null ? text.getBytes() : null;
            // A null page makes a 404, and length -1 tells HttpServer that no body follows; the
            // empty write below then only closes the stream.
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body != null ? body : new byte[0]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** An asset track, a remote file and a live stream in a fresh saved playlist. */
    private void launch() throws Exception {
        // The items' order fixes the row indexes the tests press: 0 is the asset track, 1 the
        // remote file and 2 the live stream. currentIndex -1 starts with no track selected.
        String json = "{id:'Audio561665/playlist_0',folder:'Audio561665/playlist_0',shuffleMode:SEQUENTIAL,repeatMode:OFF,"
                + "currentIndex:-1,shuffleOrder:[],timestamp:" + System.currentTimeMillis() + ",items:["
                + "{uri:'tone_a.wav',title:'Tone A',description:'A short tone',type:FILE},"
                + "{uri:'" + base + "/remote.wav',title:'Remote',type:FILE},"
                + "{uri:'" + base + "/live',title:'Live',type:STREAM}]}";
        // Mode 0 is private mode, which replaces any playlist left by an earlier launch in the
        // same test.
        try (FileOutputStream out = app.openFileOutput("Audio561665_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
        screen = Host.launch(null);
        activity = screen.get();
    }

    /** Long presses a row: the context menu's list. */
    private ListView open(int row) {
        // The long press yields the context menu dialog, whose list rows are the menu entries as
        // text.
        return Host.longPress(activity, row).getListView();
    }

    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return entries;
    }

    /**
     * Looks an entry up by its text, so a missing entry fails with its own name as the message.
     * Draining afterwards lets the work the click queued finish before anything is asserted.
     */
    private static void pick(ListView list, String entry) {
        int i = entries(list).indexOf(entry);
        assertTrue(entry, i >= 0);
        list.performItemClick(null, i, i);
        Host.drain();
    }

    private void menu(int row, String entry) {
        pick(open(row), entry);
    }

    /** The visible texts of the showing dialog, "|" between them. */
    private static String shown() {
        // Fails unless the newest dialog is still showing, so a dialog that has already been
        // dismissed is never read by mistake.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // texts() puts "|" before every text, so the leading bar is trimmed, e.g. "|Track
        // info|Tone A|OK" becomes "Track info|Tone A|OK".
        return texts(dialog.getWindow().getDecorView()).replaceAll("^\\||\\|$", "");
    }

    /**
     * Walks the view tree depth first. A hidden view hides its whole subtree, empty TextViews add
     * nothing, and buttons are TextViews, so labels such as OK and Cancel appear in order.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? "|" + ((TextView) view).getText() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static void ok() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.drain();
    }

    private Uri sound(int type) {
        // Reads the system default for that sound type; null means no default has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void assetTrackInfoShowsTheFileTagsAfterTheProgressDialog() throws Exception {
        // Every file descriptor opened for metadata is keyed as "asset@" plus its start offset.
        // The tag key below is built the same way from the asset's real offset, so the tags attach
        // to exactly this track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tone;
        try (AssetFileDescriptor fd = app.getAssets().openFd(TONE)) {
            tone = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2001");
        launch();
        menu(0, "Track info");
        // Index 0 is the context menu; the second dialog shown is the progress dialog, which has
        // already closed because the fetch ran to its end while draining.
        Dialog progress = ShadowDialog.getShownDialogs().get(1);
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertTrue(shadowOf((ProgressDialog) progress).getMessage().toString().startsWith("Getting track info"));
        // No title tag: the item's title; no album and no stream section.
        assertEquals("Track info|Tone A|Artist|Ann|Year|2001|Description|A short tone|OK", shown());

        // A restart while the fetch runs starts it again, before the list is loaded again.
        ok();
        // An executor that drops tasks holds the info fetch unfinished. Inline running is then
        // restored, so the fetch restarted after recreate completes straight away.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        menu(0, "Track info");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.recreate();
        // As Android makes, prepares and shows a managed dialog again on restore.
        screen.get().showDialog(3);
        Host.drain();
        // The same text after the restart proves that the fetch was run again rather than lost
        // with the old activity.
        assertEquals("Track info|Tone A|Artist|Ann|Year|2001|Description|A short tone|OK", shown());
    }

    @Test
    public void remoteAndStreamTrackInfo() throws Exception {
        // Tags are keyed by the remote URL. Its title tag replaces the row title "Remote", and
        // with only an album tag the dialog shows just an Album section.
        ShadowMediaMetadataRetriever.addMetadata(base + "/remote.wav", METADATA_KEY_TITLE, "Remote Tag");
        ShadowMediaMetadataRetriever.addMetadata(base + "/remote.wav", METADATA_KEY_ALBUM, "Disc");
        launch();
        menu(1, "Track info");
        assertEquals("Track info|Remote Tag|Album|Disc|OK", shown());
        ok();
        menu(2, "Track info");
        // A stream's heading joins the row title and the song from the status page with a blank
        // line, and the Stream section lists the page's figures.
        assertEquals("Track info|Live\n\nLive Song|Stream|Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9"
                + "\nMax listeners: 100\nBitrate: 128 kbps|OK", shown());
        ok();
        // With no page the status request gets a 404, and the dialog falls back to the row title
        // alone with no Stream section.
        page = null;
        menu(2, "Track info");
        assertEquals("Track info|Live|OK", shown());
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        shadowOf(app).grantPermissions(PERM);
        List<String> broadcasts = new ArrayList<>();
        // The receiver keeps only the part of each action after its last dot, e.g. "RINGTONE_SET"
        // or "ERROR", so success and failure can be compared by name.
        IntentFilter filter = new IntentFilter("com.dranelix.LaguRadjaOffline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dranelix.LaguRadjaOffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // Slot 0 is unused so that copies[i] matches content id i. As the loop asserts, the three
        // inserts are expected to get ids 1, 2 and 3 in the order the menu entries are picked.
        ByteArrayOutputStream[] copies = new ByteArrayOutputStream[4];
        for (int i = 1; i <= 3; i++) {
            shadowOf(app.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + i), copies[i] = new ByteArrayOutputStream());
        }
        launch();
        menu(0, "Set as ringtone");
        menu(1, "Set as notification sound");
        // Row 0 is set twice, as ringtone and as alarm, so the same asset bytes are expected in
        // both the first and the third copy.
        menu(0, "Set as alarm sound");
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
        byte[] tone = new byte[100000];
        try (InputStream in = app.getAssets().open(TONE)) {
            // The asset is read once into a large buffer and trimmed to the number of bytes read.
            tone = Arrays.copyOf(tone, in.read(tone));
        }
        byte[][] bodies = {tone, "RIFF remote".getBytes(), tone};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        for (int i = 0; i < 3; i++) {
            // Insert statements are listed in call order, so index i pairs with the i-th sound
            // picked.
            ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(i).getContentValues();
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(values.getAsBoolean(flags[i]));
            assertArrayEquals(bodies[i], copies[i + 1].toByteArray());
            // The default URI for each type must point at the row that type inserted, e.g. the
            // notification at id 2.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1), String.valueOf(sound(types[i])));
        }
    }

    @Test
    public void refusesStreamsMissingStorageAndRingtoneWithoutPhone() throws Exception {
        shadowOf(app).grantPermissions(PERM);
        launch();
        // Row 2 is the live stream.
        menu(2, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", toast());
        // Read-only storage counts as no external storage for saving the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        menu(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListView menu = open(0);
        // The phone type is changed after the menu has opened, so the check made when the entry is
        // picked is what refuses it; the next menu then leaves the entry out.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, "Set as ringtone");
        assertEquals("This device has no phone, so no ringtone can be set", toast());
        assertFalse(entries(open(0)).contains("Set as ringtone"));
        // None of the three refusals stored a default sound.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void writeSettingsAccessAndStoragePermissionComeFirst() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denying write-settings access makes picking a sound show the prompt to open the settings
        // screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        ShadowActivity screen = shadowOf(activity);
        // Back from the settings screen with access: the storage prompt, then the alarm is set.
        menu(0, "Set as alarm sound");
        assertEquals("Permission to change system settings is needed to set the sound. Open the settings?"
                + "|Cancel|OK", shown());
        ok();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Even on a canceled result, the returned access is checked again, and because access is
        // now allowed the storage permission is requested next.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.drain();
        assertEquals(PERM, screen.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(PERM);
        // Grant result 0 is PERMISSION_GRANTED, which lets the pending alarm request go ahead.
        activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode, new String[]{PERM}, new int[]{0});
        Host.drain();
        assertTrue(sound(RingtoneManager.TYPE_ALARM) != null);
        // Back without access: the request is dropped; a later return with access does not resume it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(0, "Set as notification sound");
        ok();
        settings = screen.getNextStartedActivityForResult();
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The first return without access dropped the request, so a second return with access must
        // set nothing.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.drain();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        // A refused storage permission drops the request.
        shadowOf(app).denyPermissions(PERM);
        menu(0, "Set as notification sound");
        // Grant result -1 is PERMISSION_DENIED, which drops the pending notification request.
        activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode, new String[]{PERM}, new int[]{-1});
        Host.drain();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
