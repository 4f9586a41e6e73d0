package com.dranelix.LaguRadjaOffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page /7.html, whose body is one line: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title (the title
 * may hold commas). Hands on StreamMetadata.empty() when that fails.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onShoutcastInfo(StreamMetadata metadata);
    }

    private final Listener shoutcastListener;

    public ShoutcastInfoTask(Listener listener) {
        super(null);
        this.shoutcastListener = listener;
    }

    /** The seven fields of the status line. */
    @Override
    String[] read(String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Without a browser agent the server sends the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        final StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            // The page is short; the cap keeps a stream sent in its place from being read on.
            final char[] buffer = new char[1024];
            int n;
            while (page.length() < 8192 && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        final String html = page.toString();
        final int start = html.toLowerCase().indexOf("<body>");
        final int end = html.toLowerCase().indexOf("</body>");
        if (start == -1 || end < start) {
            throw new IOException("No status line");
        }
        final String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Bad status line");
        }
        return fields;
    }

    @Override
    protected void onPostExecute(String[] fields) {
        StreamMetadata metadata = StreamMetadata.empty();
        if (fields != null) {
            try {
                final StreamMetadata read = new StreamMetadata();
                read.currentListeners = Integer.parseInt(fields[0].trim());
                read.streamStatus = Integer.parseInt(fields[1].trim());
                read.peakListeners = Integer.parseInt(fields[2].trim());
                read.maxListeners = Integer.parseInt(fields[3].trim());
                read.uniqueListeners = Integer.parseInt(fields[4].trim());
                read.bitrate = Integer.parseInt(fields[5].trim());
                read.songTitle = fields[6];
                metadata = read;
            } catch (NumberFormatException ignored) {
            }
        }
        shoutcastListener.onShoutcastInfo(metadata);
    }
}
