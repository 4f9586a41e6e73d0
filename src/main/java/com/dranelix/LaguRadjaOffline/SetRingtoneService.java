/*
 * Runs one intent at a time on IntentService's worker thread. onHandleIntent reads the track,
 * asset folder and type extras and builds the MediaStore row. It copies the bytes through open()
 * and copy(), then points the system default of that type at the new row. Each non-null intent
 * ends in exactly one local broadcast, whose action is PREFIX plus the result.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * as in RingtoneManager): copies it to the matching folder of external storage (through MediaStore
 * from Android 10 on), adds it to MediaStore, sets it, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix followed by a short name.
     */
    private static final String PREFIX = "com.dranelix.LaguRadjaOffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing, type is 1, so the ringtone folder and the IS_RINGTONE flag
        // are used.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Becomes RINGTONE_SET only after setActualDefaultRingtoneUri returns; any throw before
        // that leaves ERROR.
        String result = "ERROR";
        try {
            // Type 2 gives the notifications folder and 4 the alarms folder; 1 and any other value
            // give the ringtones folder.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            final String segment = Uri.parse(item.uri).getLastPathSegment();
            final String name = segment != null ? segment : "track";
            final ContentValues values = new ContentValues();
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // The MIME type is guessed from the name's extension alone.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For types 1, 2 and 4 exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the folder and the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // For example, type 4 gives a path of the alarms folder name plus "/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row is inserted before the bytes exist, and the copy is written into that
                // row's own URI.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder is made if missing; the copy below throws if it still cannot be
                // written.
                dir.mkdirs();
                final File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // Before Android 10 the row refers to the already written file by its absolute
                // path, so the insert comes after the copy.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers need CATEGORY_DEFAULT in their filters to match this intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track: an asset (folder/uri) or a remote URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A remote item is fetched from its URL. Otherwise the asset is folder/uri: folder "p" and
        // uri "tone.wav" give "p/tone.wav". A null or empty folder uses the uri alone.
        return item.isRemote() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }

    /** Copies the track and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The copy is streamed in 8 KB chunks, so memory use does not depend on the track's
            // size.
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed on success and on failure, so no caller has to close them.
            in.close();
            out.close();
        }
    }
}
