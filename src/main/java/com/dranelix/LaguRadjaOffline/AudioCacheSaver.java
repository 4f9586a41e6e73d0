/*
 * Saves a registered cache map to disk on an IntentService worker thread. onHandleIntent enters
 * the foreground first, looks up the map by file name in AudioCacheService, writes it with
 * AudioCacheMap.writeFile and sends a local broadcast naming the result and the file.
 * AudioCacheUpdater shows the same notification through newNotification.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file and broadcasts SAVED, CANCELLED or
 * ERROR. It is started as a foreground service, so each start shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * volatile because onDestroy sets it on another thread; it is checked once, before the write.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification for startForeground, on the channel AudioCacheService creates.
     */
    static Notification newNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before anything else, so the notification is up for the whole write.
        startForeground(R.id.audio_cache_saver_notification, newNotification(this));
        String fileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays when no map is registered under the name or the write throws.
        String result = "ERROR";

        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
            }
        }

        Intent broadcast = new Intent("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the notification once the broadcast is out; the next intent posts it again.
        stopForeground(true);
    }
}
