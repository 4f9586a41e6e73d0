package com.dranelix.LaguRadjaOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info in the background. The tag readers hand the listener the title, album,
 * artist and year (null where unknown); a subclass reads its source in read().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String[]> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** The values read from the source. */
    abstract String[] read(Params source) throws IOException;

    /** The title, album, artist and year tags of the retriever's source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Null when the source could not be read. */
    @Override
    protected String[] doInBackground(Params... sources) {
        try {
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
