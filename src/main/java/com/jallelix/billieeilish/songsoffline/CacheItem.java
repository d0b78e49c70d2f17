package com.jallelix.billieeilish.songsoffline;

/**
 * One file of the audio cache: the URL it comes from (its key), where it is stored, and its state.
 */
public class CacheItem {
    public enum Status {
        /** The item holds nothing. */
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public final String key;
    public String cachePath = "";
    public Status status = Status.NONE;
    public int progress;
    /** A pinned item is kept when the cache drops items to stay within its size. */
    public boolean pinned;

    CacheItem(String key) {
        this.key = key;
    }

    /** Returns an item that holds nothing. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
