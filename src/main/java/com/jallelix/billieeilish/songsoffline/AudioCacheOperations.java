package com.jallelix.billieeilish.songsoffline;

/**
 * The audio cache's side towards its clients, who hear of status changes through StatusListener.
 */
public interface AudioCacheOperations {
    /** Told each time an item's status is set. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
