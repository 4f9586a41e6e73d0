/*
 * Runs a background service that keeps one open audio cache map, which links source URIs to
 * downloaded files, and hands the slow work to separate services: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Their results come back as local broadcasts to four
 * inner receivers, which update item status, the pending-download set and a foreground counter,
 * and then re-announce the results under this service's own AudioCache actions. A static registry
 * keyed by cache file name lets a map be found by name, and the service uses it when saving,
 * loading and merging. Callers must let onCreate run before anything else, because it creates the
 * broadcast manager and registers the receivers. Downloads raise the foreground counter, and the
 * service leaves the foreground and saves unsaved changes only when that counter returns to zero.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

/**
 * Cacha i preuzima audio datoteke.
 */
public class AudioCacheService extends Service implements AudioCacheController {
        /**
         * Name of the cache file now open. Downloader broadcasts carry a cache name, and each one
         * is compared with this to decide whether the event belongs to the open cache. It stays
         * empty until openCache runs.
         */
        String currentFileName = "";
        /**
         * Assigned in onCreate. Every broadcast sent and every receiver registered goes through
         * it, so any broadcast helper called before onCreate would hit a null reference.
         */
        android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Target of every item query and status change. openCache and mergeCache replace it, and
     * onDestroy sets it to null, after which the public getters return their empty defaults.
     */
    AudioCacheMap currentCache;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save now running. startSaving refuses to start a second save with this same
     * name. The saver receiver acts only on results whose name matches, and then clears it to
     * empty.
     */
    private String saveFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load now running. load ignores a repeat request with this same name, and the
     * loader receiver clears it when a matching result arrives.
     */
    private String loadFileName;
    /**
     * When this is non-empty, the saver receiver starts a load of this name after the running save
     * ends in any way. load clears it when it starts that same name.
     */
    private String queuedLoadFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * This is only updated when a SAVED result arrives for the pending save name, to the time that
     * save started, so changes made while it ran still count. A cancelled or failed save leaves the
     * cache counted as changed.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts. It is later copied into lastSaveTime if that save succeeds.
     */
    private long saveStartTime;
    /**
     * Refreshed by every item status change and every applied load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastUseTime;
    /**
     * Number of started downloads keeping the service in the foreground. showForeground raises it
     * and decrementForeground lowers it, never below zero.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Shared by every instance in the process and keyed by cache file name. It is created lazily
     * as a ConcurrentHashMap on the first registerCache, so getCache returns null until then.
     */
    static private java.util.Map<String, AudioCacheMap> cacheRegistry;
    private AudioCacheStatusListener externalListener;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. The set is dropped to null
     * whenever it empties, and isPendingDownload treats null as empty.
     */
    private java.util.Set<String> pendingDownloads;
    /**
     * Installed on every cache map the service makes current. Each status change marks the cache
     * as used, broadcasts STATUS_CHANGE with the status enum name and the URI, and then forwards
     * the change to externalListener if one is set.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        public final void onStatusChanged(final String fromUri, final CacheItem.Status status) {
            // Refreshing the use time here is what makes hasUnsavedChanges true, so any status
            // change leads to a save when the foreground ends or the service is destroyed.
            updateLastUseTime();
            Intent broadcast = new Intent();
            broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.STATUS", status.name());
            broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcast);

            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Receives delete results from the cache map itself. A success becomes a DELETED broadcast,
     * and a failure becomes an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String outFile, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, outFile);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, outFile));
        }
    };

    /**
     * Size handed to every AudioCacheMap this service creates, both in openCache and in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the counter and posts the notification again under one fixed id. Each
     * started download therefore needs exactly one matching decrementForeground, sent when it
     * finishes, is cancelled or fails.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void updateLastUseTime() {
        lastUseTime = System.currentTimeMillis();
    }

    /**
     * Used when a download finishes for a cache other than the open one. It starts
     * AudioCacheUpdater with SET_DOWNLOADED so that the other cache records the item, and its
     * results come back to AudioCacheUpdaterReceiver. Nothing happens if the cache name, URI or
     * path is null or empty.
     */
    private void startUpdater(String cacheFileName, String fromUri, String outFile, Intent downloaderIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && outFile != null && !outFile.isEmpty()) {
            Intent updaterIntent = new Intent("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            // The downloader's extras are copied first so that AUTOPLAY and AUTOPLAY_INTENT reach
            // the updater. The three puts below run afterwards, so they win over any same-named
            // keys in the copy.
            if (downloaderIntent != null) {
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }

            updaterIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.KEY", fromUri);
            updaterIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.PATH", outFile);

            android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null map removes the entry for that name. A null or empty name is ignored entirely.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {

            if (cacheRegistry == null) {
                cacheRegistry = new java.util.concurrent.ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(cacheFileName, cacheMap);
                } else {
                    cacheRegistry.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name. It returns false
     * for an empty name or a name that was never marked.
     */
    static boolean isMarkedNotFound(Context context, String cacheFileName) {
        if (cacheFileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (sharedPrefs != null)
                return sharedPrefs.getBoolean("notfound_" + cacheFileName, false);
        }

        return false;
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, so it can be reached
     * through getCache by that name. A save with a different name replaces saveFileName, so only
     * the latest save's result is acted on.
     */
    private void startSaving(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null && !cacheFileName.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheFileName, cacheMap);
            intent.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", cacheFileName);
            saveFileName = cacheFileName;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(cacheFileName);

        return null;
    }

    /**
     * Sets the flag that isMarkedNotFound reads. apply writes to storage asynchronously, but the
     * in-memory preferences change at once.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles a cache loaded with MERGE_AND_DELETE. The map registered under fileName absorbs the
     * current map and becomes current under currentFileName. Its source file is then deleted,
     * marked not found and removed from the registry, so it is merged only once. Returns false
     * when the name is empty, matches the open cache, or has no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap nextCache = getCache(fileName);

            if (nextCache != null) {
                nextCache.deleteListener = deleteListener;
                nextCache.statusListener = statusListener;

                // The merge must run before currentCache is replaced, or the open cache's items
                // would be lost.
                if (nextCache != currentCache && currentCache != null)
                    nextCache.mergeFrom(currentCache);

                currentCache = nextCache;
                // The merged map is registered under the open cache's name, not the loaded file's
                // name, so the next save of currentFileName writes the merged contents.
                registerCache(currentFileName, currentCache);

                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    // The delete result is ignored. The file is marked not found below whether or
                    // not the delete succeeds.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        public final void onResult(boolean deleted) {
                        }
                    }).execute(cachePath);
                }
                markNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
                    cacheRegistry.remove(fileName);

                return true;
            }
        }

        return false;
    }

    /**
     * Called when the foreground counter reaches zero and from onDestroy. It saves to
     * currentFileName only when something changed since the last successful save.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }

    }

    /**
     * Announces a finished download with its source URI and local path. The updater receiver and
     * the downloader receiver both call this.
     */
    final void broadcastDownloaded(String fromUri, String outFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH", outFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by download when a saved item's file already exists, so listeners get the path without
     * a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String outFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH", outFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Announces a removed file. It is called from the delete callback and from deleteListener.
     */
    final void broadcastDeleted(String fromUri, String outFile) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH", outFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage
     * below, which carries both.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Called only from the saver receiver on a matching SAVED result.
     */
    private void updateLastSaveTime() {
        lastSaveTime = saveStartTime;
    }

    /**
     * Example: a save starts at 1000, an item changes at 1500, and SAVED then sets lastSaveTime to
     * 1000, so 1500 > 1000 still reports unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastUseTime > lastSaveTime;
    }

    /**
     * Built once and reused for both the foreground notification and progress updates. Text and
     * progress set on it stay in place until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Dropping the empty set to null keeps isPendingDownload and addPendingDownload consistent
     * with the lazy creation.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Clamping to zero keeps extra calls from pushing the counter negative. Such extra calls
     * happen when events for the open cache lower the counter without a matching showForeground.
     * At zero it saves any unsaved changes, then leaves the foreground and removes the
     * notification.
     */
    private void decrementForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/'. It falls back to the last '\' only when there is no
     * '/'. Examples: "/music/a/song.mp3" gives "song.mp3", "dir\\x.mp3" gives "x.mp3", "x.mp3" is
     * returned unchanged, and null gives "".
     */
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }

        int lastSlashIndex = path.lastIndexOf('/');

        if (lastSlashIndex < 0)
            lastSlashIndex = path.lastIndexOf('\\');

        if (lastSlashIndex >= 0)
            path = path.substring(lastSlashIndex + 1);

        return path;
    }

    /**
     * The set is created on first use. A URI that is already present is not added twice, so
     * repeated adds are harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * If no map is registered under the name, a new empty map is registered and a load is started
     * to fill it. Otherwise the registered map is reused and, when asked, absorbs the current map.
     * currentFileName is set in both cases, and the loader receiver relies on it to accept the
     * load result.
     */
    final void openCache(String cacheFileName, boolean shouldMerge) {
        AudioCacheMap openedCache = getCache(cacheFileName);

        if (openedCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;

            registerCache(cacheFileName, currentCache);
            load(cacheFileName);
        } else {
            openedCache.deleteListener = deleteListener;
            openedCache.statusListener = statusListener;

            // Merging is skipped when the registered map already is the current one, because
            // merging a map into itself has nothing to add.
            if (shouldMerge && currentCache != null && openedCache != currentCache)
                openedCache.mergeFrom(currentCache);

            currentCache = openedCache;
        }

        currentFileName = cacheFileName;
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Always saves the open map, whatever name is given, so a different name writes the current
     * contents to that file.
     */
    final void save(String cacheFileName) {
        startSaving(cacheFileName, currentCache);
    }

    /**
     * This and the three setters below forward to the open map and do nothing when no cache is
     * open.
     */
    public final void updateProgress(String fromUri, int value) {
        if (currentCache != null)
            currentCache.updateProgress(fromUri, value);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemStatus(fromUri, status);
    }

    public final void setItemStatusWithProgress(String fromUri, int value, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setItemStatusWithProgress(fromUri, value, status);
    }

    /**
     * The flag is the cache's saved marker, the same one download and delete check through
     * isSaved.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null)
            currentCache.setSaved(fromUri, flag);
    }

    /**
     * Starts or reuses a download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the item is already pending, already on disk, or a download was started.
     * Returns false when there is no open cache, the URI is null or empty, or there is no network.
     * The foreground counter is raised only for a download that is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before every other, so a repeated request for a URI in progress neither
        // starts a second download nor raises the counter.
        if (isPendingDownload(fromUri))
            return true;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the on-disk check is skipped. An item marked saved whose file is
            // gone also falls through to a fresh download.
            if (!overwrite && currentCache.isSaved(fromUri)) {
                String filePath = currentCache.getFilePath(fromUri);

                if ((new File(filePath)).exists()) {
                    currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    // The file is already there, so autoplay fires at once. A cancelled
                    // PendingIntent is ignored.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    return true;
                }
            }

            // Without a network the method returns false and leaves the item's status unchanged.
            if (NetworkChecker.isAvailable()) {
                // The counter is raised before the download starts, so the result broadcast's
                // decrement always has a matching increment. QUEUED then reaches listeners through
                // statusListener.
                showForeground(getNotificationBuilder().setContentText("").build());
                currentCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is not checked. An existing directory is fine.
                new File(currentCache.getDirectory()).mkdirs();
                // A new file key is stored before getFilePath is read below for TO_PATH.
                String fileKey = currentCache.generateFileKey(fromUri);
                currentCache.setFileKey(fromUri, fileKey);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY", autoplay);
                // The downloader sends this name back with every result, and
                // FileDownloaderReceiver uses it to tell the open cache's events from those of an
                // older cache.
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.OVERWRITE", false);
                java.util.ArrayList<String> mimeTypes = new java.util.ArrayList<>();
                // Passed to FileDownloader as the list of unacceptable content types for this
                // download.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dranelix.LaguRadjaOffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The URI is also added when DOWNLOADING arrives. Because the set keeps one copy
                // of each URI, the second add has no effect.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any item marked saved in an open cache, even when it has no path. Returns
     * false otherwise. An existing file is deleted in the background, and the item is reset only
     * if that succeeds. A missing file resets the item at once without a DELETED broadcast.
     */
    public final boolean delete(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && currentCache.isSaved(fromUri)) {
            final String filePath = currentCache.getFilePath(fromUri);

            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                currentCache.setSaved(fromUri, false);
                                currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentCache.setSaved(fromUri, false);
                    currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * This getter and the ones below read from the open map and return "", false or
     * CacheItem.empty() when no cache is open.
     */
    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }

        return "";
    }

    public final String getFileKey(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileKey(fromUri);
        }

        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    public final boolean hasItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }

        return false;
    }

    public final boolean isSaved(String fromUri) {
        if (currentCache != null) {
            return currentCache.isSaved(fromUri);
        }

        return false;
    }

    /**
     * A repeat request for the name already loading is ignored. Results arrive at
     * AudioCacheLoaderReceiver, which clears loadFileName.
     */
    final void load(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", cacheFileName);
            loadFileName = cacheFileName;
            startService(intent);

            if (cacheFileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is created first because every registration below uses it. Each
     * receiver is registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. Older versions use the builder
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like null and replaced by a new map of the default size.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset together with the registration, so no save seems to be running when the
                // receiver starts listening.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered before saveCurrent, so the result of that final save no
     * longer reaches this service. The listeners are then detached so that a map still held in the
     * static registry stops calling back into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A missing FILENAME falls back to the open cache's name. START only makes sure the service is
     * running. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.dranelix.LaguRadjaOffline.AudioCache.action.START")) {
            if (action.equals("com.dranelix.LaguRadjaOffline.AudioCache.action.SAVE_CACHE")) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    cacheFileName = currentFileName;

                // With ONLY_IF_CHANGED set, a request that comes when nothing changed since the
                // last successful save starts no save.
                if (!intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    save(cacheFileName);
            } else if (action.equals("com.dranelix.LaguRadjaOffline.AudioCache.action.LOAD_CACHE")) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    cacheFileName = currentFileName;

                load(cacheFileName);
            } else if (action.equals("com.dranelix.LaguRadjaOffline.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.dranelix.LaguRadjaOffline.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY_INTENT");
                // The DOWNLOAD action goes through download with the flags taken from the intent's
                // extras, and its boolean result is dropped.
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.dranelix.LaguRadjaOffline.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");
                delete(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Handles the results of startUpdater for downloads that belong to a cache other than the open
     * one. SAVED fires autoplay and always broadcasts DOWNLOADED. All three results lower the
     * foreground counter only for a URI still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.KEY");

                if (from != null && from.length() > 0) {
                    String outFile = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.PATH");
                    boolean isAutoplay = intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY", false);

                    if (isAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // The pending check comes first. Removing the URI before the decrement keeps
                    // the counter and the pending set in step.
                    if (isPendingDownload(from)) {
                        removePendingDownload(from);
                        broadcastDownloaded(from, outFile);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(from, outFile);
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.KEY");

                if (from != null && from.length() > 0) {
                    if (!isPendingDownload(from)) {
                        return;
                    }

                    removePendingDownload(from);
                    decrementForeground();
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.KEY");

                if (from != null && from.length() > 0) {
                    if (!isPendingDownload(from)) {
                        return;
                    }

                    removePendingDownload(from);
                    decrementForeground();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. An event is applied when it names the open cache, or when
     * the open map already holds the URI, for example after a cache switch or merge.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");

                // A download started elsewhere is still added to the pending set here, so its
                // later result lowers the counter.
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key))) {
                    String outFile = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH");
                    currentCache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", key);
                    broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH", outFile);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(key)) {
                        String outFile = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH");

                        // The item is marked saved before the status changes, so listeners
                        // reacting to DOWNLOADED find the file marked saved.
                        currentCache.setSaved(key, true);
                        currentCache.setItemStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean isAutoplay = intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY", false);

                        if (isAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // For the open cache the counter is always lowered. For any other cache it
                        // is lowered only if this service had the URI pending. The pending state
                        // is read before the removal on the next line erases it.
                        boolean wasPending = isCurrentCache || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, outFile);
                        if (wasPending)
                            decrementForeground();
                    }

                    // A download for another cache is passed to AudioCacheUpdater even when the
                    // open map has already recorded it, so that the other cache file gets it too.
                    if (!isCurrentCache) {
                        String outFile = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH");
                        startUpdater(cacheFileName, key, outFile, intent);
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");

                // Progress is shown by reposting the notification under the foreground
                // notification's id, which replaces its text with the file name and its bar with
                // bytes done out of the total.
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key))) {
                    long progress = intent.getLongExtra("com.dranelix.LaguRadjaOffline.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.dranelix.LaguRadjaOffline.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.TO_PATH");
                    String filename = filePath != null ? getFileNameFromPath(filePath) : "";
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) size, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key))) {
                    // Cancellation is announced only through the STATUS_CHANGE that statusListener
                    // sends. No separate cancelled broadcast is sent here.
                    currentCache.setItemStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrentCache || isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.hasItem(key))) {
                    // An ERROR broadcast carries the downloader's message when there is one, and
                    // otherwise has no message and an empty FILE extra.
                    currentCache.setItemStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(key, error);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentCache || isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Only results whose name matches saveFileName count, so results from a replaced save are
     * ignored. Every matching outcome clears saveFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(saveFileName)) {
                    updateLastSaveTime();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dranelix.LaguRadjaOffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(broadcast);
                    saveFileName = "";

                    // The queued load starts only after the save ends, so the load never runs
                    // alongside a save.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        load(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(saveFileName)) {
                    broadcastCancelled(cacheFileName);
                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        load(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                    {
                        load(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result with MERGE_AND_DELETE merges the file into the open cache. Without that flag
     * it is applied only when it names the open cache, and loadFileName is cleared either way.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(cacheFileName))
                        {
                            updateLastUseTime();
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        if (cacheFileName.equals(currentFileName)) {
                            // openCache finds the map registered for this name and merges the map
                            // that was current before into it.
                            openCache(cacheFileName, true);

                            if (cacheFileName.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }

                            updateLastUseTime();
                            broadcastLoaded(cacheFileName);
                        }
                        loadFileName = "";
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(loadFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadFileName = "";
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                // When merging, a missing file is only flagged through markNotFound, and no error
                // is broadcast. Otherwise an error is broadcast only for the load now running.
                if (intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.dranelix.LaguRadjaOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME");

                // Errors from merge loads are ignored. Other errors are reported only when they
                // match the load now running.
                if (!intent.getBooleanExtra("com.dranelix.LaguRadjaOffline.extra.MERGE_AND_DELETE", false) && cacheFileName != null && cacheFileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }
}
