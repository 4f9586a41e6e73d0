/*
 * Loads a saved cache map on an IntentService worker thread, one intent at a time. onHandleIntent
 * reads the named file through AudioCacheMap.readFile, gives the map to
 * AudioCacheService.registerCache and reports the outcome as a local broadcast whose action ends
 * in the result word. The cancelled flag is set by onDestroy, so a map read after destruction is
 * not registered.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map under that name with
 * AudioCacheService and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");
        String result;

        // An absent or empty name cannot be opened, so it is reported as ERROR without touching
        // the files dir.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFile(this, fileName);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                // This catch comes before IOException, its parent, so a missing file is told apart
                // from a read or JSON failure, which readFile wraps in IOException.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", fileName);
        // The flag is passed on unchanged (false when absent) for the receiver to act on; this
        // service does nothing with it.
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
