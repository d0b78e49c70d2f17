package com.jallelix.billieeilish.songsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the live one: the cache registered for
 * that file, else the file itself, gets the key as downloaded and is written back. It is started as
 * a foreground service.
 *
 * The following broadcasts may be sent, with the request's extras (EXTRA_KEY, EXTRA_PATH and the
 * autoplay ones):
 *
 *   com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.SAVED
 *   com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.ERROR
 */
public class AudioCacheUpdater extends IntentService {
    /** Takes EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY, EXTRA_PATH and the autoplay extras to hand back. */
    public static final String ACTION_SET_DOWNLOADED = "com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.jallelix.billieeilish.songsoffline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.jallelix.billieeilish.songsoffline.extra.KEY";
    public static final String EXTRA_PATH = "com.jallelix.billieeilish.songsoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException ex) {
                    // the file was never saved: it starts with this download
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setCachePath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);

            broadcastIntent.setAction(BROADCAST_SAVED);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
