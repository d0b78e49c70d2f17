package com.jallelix.billieeilish.songsoffline;

/**
 * What the audio cache does for its clients.
 */
public interface AudioCacheOperations {
    /** Told each time an item's status is set. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
