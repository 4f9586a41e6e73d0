/*
 * Records a finished download in a cache file off the main thread. For SET_DOWNLOADED,
 * onHandleIntent uses the registered map, or else the map in the file, or else an empty map. It
 * then updates the item for KEY and writes the whole map back. The outcome goes out as a local
 * broadcast, and only SAVED also carries the path and the autoplay extras a receiver needs to
 * start playing the new file.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded and saved, with its file at PATH, in the cache file
 * AUDIO_CACHE_FILENAME (the registered map of that name when there is one) and saves the file.
 * It broadcasts SAVED, CANCELLED or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Prefix of every extra read and written here.
     */
    private static final String EXTRA = "com.dranelix.LaguRadjaOffline.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs for any action, and the stopForeground at the end also runs for an unknown action.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newNotification(this));

        if ("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String cacheFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            String result = "ERROR";

            if (cancelled) {
                result = "CANCELLED";
            } else if (cacheFileName != null && cacheFileName.length() > 0 && key != null && path != null) {
                try {
                    AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
                    if (map == null) {
                        try {
                            map = AudioCacheMap.readFile(this, cacheFileName);
                        } catch (FileNotFoundException e) {
                            // A cache file not written yet gives a fresh empty map, so the first
                            // download creates the file. Other read failures reach the outer catch
                            // as ERROR.
                            map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                        }
                    }

                    // The key and saved flag are set before the status, so a status listener told
                    // of DOWNLOADED finds the item already complete.
                    map.setFileKey(key, AudioCacheService.getFileNameFromPath(path));
                    map.setSaved(key, true);
                    map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                    // Written under the same name it was looked up by, so a registered map and its
                    // file agree afterwards.
                    map.writeFile(this, cacheFileName);
                    result = "SAVED";
                } catch (IOException e) {
                }
            }

            Intent broadcast = new Intent("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA + "KEY", key);

            // On ERROR or CANCELLED the receiver gets the key alone. AUTOPLAY defaults to false
            // when the starting intent lacks it.
            if ("SAVED".equals(result)) {
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                broadcast.putExtra(EXTRA + "PATH", path);
                broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }

        stopForeground(true);
    }
}
