package com.dranelix.LaguRadjaOffline;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The tracks of one audio screen, the current track and the play order. The id is also the
 * assets folder of its asset tracks.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum Kind {AUTOMATIC}

    /** MANUAL is a user's next; AUTOMATIC is the advance after a track completes. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    String id;
    String name;
    String title;
    String description;
    String album;
    String artist;
    String artwork;
    String folder;
    Kind kind;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistExpander.ExpandState expandState;
    ArrayList<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices: the play order while shuffling. */
    ArrayList<Integer> shuffleOrder = new ArrayList<>();
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        album = p.album;
        artist = p.artist;
        artwork = p.artwork;
        folder = p.folder;
        kind = p.kind;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandState = p.expandState;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves no current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order and returns its index. A manual move wraps at the end.
     * An automatic advance stays on the track with ONE_TRACK, wraps with ALL_TRACKS and, with OFF,
     * returns -1 at the end and leaves the current index.
     */
    int next(AdvanceMode mode) {
        int n = size();
        if (n == 0) return -1;
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= n) {
            if (automatic && repeatMode == RepeatMode.OFF) return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; from the first (or with no current track) it
     * wraps to the last. Returns the new index, or -1 for an empty list.
     */
    int previous() {
        int n = size();
        if (n == 0) return -1;
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) position = n - 1;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Makes a new random play order. */
    void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Same id and the same track uris in the same order. */
    boolean isSameAs(Playlist other) {
        if (other == null || !Objects.equals(id, other.id) || size() != other.size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!Objects.equals(items.get(i).uri, other.items.get(i).uri)) return false;
        }
        return true;
    }

    /**
     * Logs a warning when the playlist the manager holds has a current index or a shuffle order
     * that does not fit its items. It changes nothing.
     */
    static void debugCheck() {
        Playlist p = Audio561665_PlaylistManager.getLoadedPlaylist();
        if (p == null) return;
        if (p.currentIndex != -1 && !p.isValidIndex(p.currentIndex)) {
            Log.w(TAG, "current index " + p.currentIndex + " outside " + p.size() + " tracks of " + p.id);
        }
        if (!p.hasValidShuffleOrder()) {
            Log.w(TAG, "shuffle order " + p.shuffleOrder + " does not fit " + p.size() + " tracks of " + p.id);
        }
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    private boolean hasValidShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!shuffleOrder.contains(i)) return false;
        }
        return true;
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        // A list whose tracks changed since its last shuffle gets a new order.
        if (!hasValidShuffleOrder()) shuffle();
        return true;
    }

    /** The position of a track in play order, -1 when it is not in the list. */
    private int orderPosition(int index) {
        if (!isValidIndex(index)) return -1;
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads a playlist from a JSON file in the app's files dir, and saves one there.
     */
    static class PlaylistLoader {
        enum LoadState {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read as a playlist. A cancel while it runs leaves the state CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            try {
                JSONObject json;
                InputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                    json = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    in.close();
                }
                Playlist p = fromJson(json);
                if (isCancelled()) return;
                timestamp = json.getLong("timestamp");
                playlist = p;
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist with the save time as its timestamp. */
        void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("album", p.album);
            json.put("artist", p.artist);
            json.put("artwork", p.artwork);
            json.put("folder", p.folder);
            json.put("kind", nameOf(p.kind));
            json.put("shuffleMode", nameOf(p.shuffleMode));
            json.put("repeatMode", nameOf(p.repeatMode));
            json.put("expandState", nameOf(p.expandState));
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            if (p.shuffleOrder != null) {
                for (Integer index : p.shuffleOrder) order.put(index);
            }
            json.put("shuffleOrder", order);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = readString(json, "id");
            p.name = readString(json, "name");
            p.title = readString(json, "title");
            p.description = readString(json, "description");
            p.album = readString(json, "album");
            p.artist = readString(json, "artist");
            p.artwork = readString(json, "artwork");
            p.folder = readString(json, "folder");
            String kind = readString(json, "kind");
            p.kind = kind != null ? Kind.valueOf(kind) : null;
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            String expandState = readString(json, "expandState");
            p.expandState = expandState != null ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(readString(o, "uri"), readString(o, "title"), readString(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = readString(o, "artist");
                item.album = readString(o, "album");
                item.year = readString(o, "year");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /** A missing key (put() drops null values) reads back as null. */
        private static String readString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from the track arrays of the resources. The path is the playlist's id and
     * its assets folder.
     */
    static class PlaylistExpander {
        enum ExpandState {PENDING, RUNNING, FROM_RESOURCES, DONE, CANCELLED}

        String path;
        Kind kind = Kind.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String description;
        String album;
        String artist;
        String artwork;
        /** The expand state the built playlist records; DONE when left unset. */
        ExpandState expandState;
        /** How far this expander got. */
        volatile ExpandState state = ExpandState.PENDING;
        private final String title;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        /** The playlist takes the screen's title. */
        PlaylistExpander(Context context) {
            CharSequence label = context instanceof Activity ? ((Activity) context).getTitle() : null;
            title = label != null ? label.toString() : null;
        }

        PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds one track per file; the other arrays give its title, description and type. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }
            return this;
        }

        /** Replaces the tracks with those of the arrays. */
        void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /** Returns null when cancelled. */
        Playlist build() {
            if (isCancelled()) return null;
            state = ExpandState.RUNNING;
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.title = title;
            p.description = description;
            p.album = album;
            p.artist = artist;
            p.artwork = artwork;
            p.kind = kind;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(tracks);
            p.shuffle();
            if (isCancelled()) return null;
            state = ExpandState.DONE;
            p.expandState = expandState != null ? expandState : ExpandState.DONE;
            return p;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
