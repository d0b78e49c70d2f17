package com.jallelix.billieeilish.songsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file of the given name into a new AudioCacheMap and registers it
 * under that name (AudioCacheService.registerCache).
 *
 * The following broadcasts may be sent, with EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE as asked:
 *
 *   com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.LOADED
 *   com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND
 *   com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.ERROR
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.jallelix.billieeilish.songsoffline.extra.FILENAME";
    /** A boolean: the loaded cache is to be merged into the live one and its file deleted. */
    public static final String EXTRA_MERGE_AND_DELETE = "com.jallelix.billieeilish.songsoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException ex) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
