package com.dranelix.LaguRadjaOffline;

/**
 * What a Shoutcast server tells about its stream.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;

    public StreamMetadata() {
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * One shared object that stands for no metadata; callers compare against it by identity.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }
}
