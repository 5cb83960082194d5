package com.ralsator.souratalkahfyasserdosari;

/**
 * What is known of a track beyond its playlist entry: a stream server's status figures and the
 * title of the song playing.
 */
public class StreamInfo {
    /**
     * empty() returns this one shared instance, so callers must not change its fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int onlineStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
