package com.dranelix.LaguRadjaOffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track URI. Past its capacity the least recently used item
 * is dropped, its file deleted and deleteListener told. The methods are synchronized because the
 * cache sync task and the cache services read and write the map off the main thread.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheStatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public interface DeleteListener {
        void onDeleted(String fromUri, String outFile, boolean deleted);
    }

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String fromUri, CacheItem item) {
        if (item.fileName.length() > 0) {
            String outFile = getDirectory() + "/" + item.fileName;
            File file = new File(outFile);

            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(fromUri, outFile, deleted);
            }
        }
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }

        return item;
    }

    private void tell(String fromUri, CacheItem.Status status) {
        AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The item itself, so later changes show through it; CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    void setItemStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        tell(fromUri, status);
    }

    void setItemStatusWithProgress(String fromUri, int value, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.progress = value;
            item.status = status;
        }
        tell(fromUri, status);
    }

    /**
     * Only items already in the cache keep a progress.
     */
    synchronized void updateProgress(String fromUri, int value) {
        CacheItem item = items.get(fromUri);
        if (item != null)
            item.progress = value;
    }

    synchronized void setSaved(String fromUri, boolean saved) {
        obtain(fromUri).complete = saved;
    }

    synchronized boolean isSaved(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.dranelix.LaguRadjaOffline/cache/audio";
    }

    /**
     * The hex MD5 of the URI. A key holds no slash, which is how getFilePath tells it from a URI.
     */
    String generateFileKey(String fromUri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            for (byte b : digest)
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void setFileKey(String fromUri, String fileKey) {
        obtain(fromUri).fileName = fileKey;
    }

    synchronized String getFileKey(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    /**
     * Takes a URI or a file key, and gives the same path for both: the item's key when the URI has
     * one, the key itself, or else the key generateFileKey gives.
     */
    synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        String fileKey;

        if (item != null && item.fileName.length() > 0)
            fileKey = item.fileName;
        else if (fromUri.indexOf('/') < 0)
            fileKey = fromUri;
        else
            fileKey = generateFileKey(fromUri);

        return getDirectory() + "/" + fileKey;
    }

    /**
     * The other map's items are newer and replace these, except that a saved item is not replaced
     * by an unsaved one.
     */
    void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || !item.complete || entry.getValue().complete)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads a map written by writeFile from the app's files dir. A missing file throws
     * FileNotFoundException. The map has no listeners.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(fileName);

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);

            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.complete = entry.getBoolean("complete");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }

        return map;
    }

    /**
     * Writes the items, least recently used first, to the app's files dir as JSON.
     */
    void writeFile(Context context, String fileName) throws IOException {
        String text;

        synchronized (this) {
            try {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                            .put("complete", item.complete).put("fileName", item.fileName).put("progress", item.progress));
                }
                text = new JSONObject().put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
