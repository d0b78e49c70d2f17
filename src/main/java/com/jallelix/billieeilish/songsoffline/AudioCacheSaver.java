package com.jallelix.billieeilish.songsoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered for a file name (AudioCacheService.registerCache) to the app's
 * private file of that name. It is started as a foreground service.
 *
 * The following broadcasts may be sent, with EXTRA_FILENAME:
 *
 *   com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.SAVED
 *   com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.ERROR
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.jallelix.billieeilish.songsoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Puts a service started with startForegroundService into the foreground on the audio cache's channel. */
    static void showForegroundNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
