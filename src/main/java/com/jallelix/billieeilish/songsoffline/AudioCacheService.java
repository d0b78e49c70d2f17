/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates separate services
 * that download files and that save, load and update cache files. All of this coordination goes
 * through local broadcasts. Requests arrive as start commands or through the bound interface.
 * downloadFile queues a file, starts FileDownloader and raises a foreground notification, and
 * FileDownloaderReceiver turns the downloader's replies into cache status changes that are
 * broadcast again. A counter of active downloads and a set of pending keys decide when the last
 * download has ended; at that point unsaved changes are saved and the foreground state is dropped.
 * Saves and loads are each tracked by one in-flight filename, and a static registry shares maps
 * between file names.
 */
package com.jallelix.billieeilish.songsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service: onStartCommand dispatches on intent actions, and
 * onBind hands clients a ServiceBinder over this instance so they can call the public cache
 * methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheOperations
{
	/**
	 * Name of the private SharedPreferences file in which markNotFound records cache files that
	 * were reported missing.
	 */
	private static final String PREF_FILE = "AudioCacheService";
	/**
	 * Prefix of those preference keys. markNotFound appends an underscore and the filename, so a
	 * file named a.cache is recorded under the key notfound_a.cache.
	 */
	private static final String PREF_NOTFOUND = "notfound";

    /**
     * Local broadcast manager set in onCreate. It registers the four receivers and sends every
     * broadcast this class makes, so it must be set before any notify method or status change
     * runs.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Cache file the in-memory map belongs to; empty until switchCache sets it. It is the default
     * filename for SAVE_CACHE and LOAD_CACHE, and it is stamped into downloader intents so that
     * replies can be matched against it.
     */
    String currentFilename = "";
    /**
     * Filename of a load waiting for the running save to end. The saver receiver starts it after
     * SAVED, CANCELLED or ERROR for the saving file, and startLoader or a LOADED broadcast for the
     * same name clears it.
     */
    private String queuedFilename = "";

    /**
     * Turns delete results reported by the cache map into DELETED or ERROR broadcasts. It is given
     * to the initial map, to maps created in onCreate and switchCache, and to any registered map
     * that becomes current.
     */
    private AudioCacheMap.ErrorListener cacheErrorListener = new AudioCacheMap.ErrorListener() {
        @Override
        public void onFileDeleted(
                final String fromUri, String toPath, boolean success) {
            if (success)
            {
                notifyDeleted(fromUri, toPath);
            }
            else
            {
                // The message embeds the path that could not be removed, while the FILE extra
                // carries the key.
                notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

	/**
	 * Downloads counted against the foreground notification. startForegroundNotification
	 * increments it, and the end of a counted download, cancel or error decrements it; on reaching
	 * zero it is clamped, unsaved changes are saved and the foreground state ends.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime and lastSavedTime are wall-clock millis. The cache has unsaved changes only
	 * while the last change is newer than the start of the last confirmed save, which
	 * savingStartTime holds while the save runs.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the file in flight, and then to savingStartTime
	 * rather than to the current time. Example: a save starts at 1000, a status changes at 1500
	 * and SAVED arrives at 2000; lastSavedTime becomes 1000, and because 1500 > 1000 the change
	 * still counts as unsaved.
	 */
	private long lastSavedTime;
	private long savingStartTime;

	/**
	 * Initial map created with defaultCacheSize(). onCreate attaches the status listener,
	 * switchCache or a merging load can replace the map, and onDestroy sets it to null.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),cacheErrorListener);
	/**
	 * Optional listener that receives each status change after the broadcast has been sent; while
	 * it is null, only the broadcast goes out.
	 */
	private AudioCacheOperations.StatusListener statusListener;

    /**
     * Listener attached to the current map. Each status change stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true, and then broadcasts STATUS_CHANGE carrying the status
     * name and the key.
     */
    private AudioCacheOperations.StatusListener cacheStatusListener = new AudioCacheOperations.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            // Without this stamp, neither saveIfChanged nor an ONLY_IF_CHANGED save would notice
            // that the map now differs from its file.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction(
                "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.STATUS_CHANGE"
            );
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(
                "com.jallelix.billieeilish.songsoffline.extra.STATUS",
                status.name()
            );
            statusIntent.putExtra(
                "com.jallelix.billieeilish.songsoffline.extra.FILE",
                key
            );
            broadcaster.sendBroadcast(statusIntent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key,status);
            }
        }
    };

	/**
	 * Filename handed to the saver that has not yet been answered; empty when no save is running.
	 * startSaver skips a second save to the same name, and saver broadcasts naming other files are
	 * ignored.
	 */
	private String savingFilename;
	/**
	 * Filename handed to the loader. startLoader skips repeat requests for it, and the loader's
	 * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when they name this file.
	 */
	private String loadingFilename;
	private NotificationManager notificationManager;
	/**
	 * Built once and then reused, so progress updates keep changing one notification instead of
	 * creating new ones.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * These four receivers are registered on the local broadcaster in onCreate and unregistered in
	 * onDestroy; a null field means the receiver is not registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Keys of downloads that were started here or seen starting and whose end has not yet been
	 * seen. The field is null rather than empty when there are none, which is why every use checks
	 * for null first.
	 */
	private Set<String> pendingUrls;

    /**
     * Turns FileDownloader broadcasts into cache status changes. A broadcast is acted on when it
     * names the current cache file or when its key is marked as downloading in the current map. A
     * DOWNLOADED broadcast that names another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra(
                "com.jallelix.billieeilish.songsoffline.extra.AUDIO_CACHE_FILENAME"
            );

            // Downloads started for the current cache file are always handled here.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            // Marks the key as downloading and adds it to the pending set so its end broadcast is
            // counted, then broadcasts the cache's own DOWNLOADING with the source and target.
            if ("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADING".
                equals(action)) {

                final String fromUri = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
                );

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloading(fromUri))) {
                    final String toPath = intent.getStringExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.TO_PATH"
                    );

                    cache.setStatus(
                        fromUri,
                        CacheItem.Status.DOWNLOADING
                    );
                    // Makes a download that was started elsewhere count too. Because pendingUrls
                    // is a set, a key that downloadFile already added is not added twice.
                    markPending(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                        "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.DOWNLOADING"
                    );
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.FROM_URI",
                        fromUri
                    );
                    downloadingIntent.putExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.TO_PATH",
                        toPath
                    );
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // Finished download. Pins the entry and marks it DOWNLOADED, runs autoplay when it was
            // asked for, settles the counter, and for downloads of another cache file hands the
            // result to AudioCacheUpdater.
            if ("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADED".
                equals(action)) {

                final String fromUri = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
                );

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isDownloading(fromUri)) {
                        final String toPath = intent.getStringExtra(
                            "com.jallelix.billieeilish.songsoffline.extra.TO_PATH"
                        );

                        // The entry is pinned as well as marked DOWNLOADED; deleteCache later
                        // unpins it.
                        cache.setPinned(
                            fromUri,
                            true
                        );

                        cache.setStatus(
                            fromUri,
                            CacheItem.Status.DOWNLOADED
                        );

                        // When the download was requested with autoplay, the caller's
                        // PendingIntent is fired now. A PendingIntent that has been cancelled is
                        // ignored.
                        boolean autoplay = intent.getBooleanExtra(
                            "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY",
                            false
                        );
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Whether the download was counted is decided before the key leaves the
                        // pending set, because isPending is false after removal. Example: pending
                        // holds {u}, activeDownloads is 1 and the file is not current; counted is
                        // true, pendingUrls becomes null, the count drops to 0, and a save and
                        // stopForeground follow.
                        boolean counted = isCurrent || isPending(fromUri);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        // DOWNLOADED is broadcast even when the download was not counted, so
                        // listeners also learn of downloads this service did not start.
                        notifyDownloaded(fromUri, toPath);

                        if (counted)
                        {
                            activeDownloads--;
                            // Clamping keeps the count from going negative when more end
                            // broadcasts arrive than starts were counted.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // The save is started before the service leaves the foreground
                                // state, once no counted downloads remain.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrent)
                    {
                        // The download belongs to another cache file, so let the
                        // AudioCacheUpdater record it there.
                        final String toPath = intent.getStringExtra(
                            "com.jallelix.billieeilish.songsoffline.extra.TO_PATH"
                        );

                        // All three strings must be non-empty. Without a file, key and path the
                        // updater would have nothing to record, so in that case nothing is sent.
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent =
                                new Intent("com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Pass the downloader's extras on, including the autoplay ones.
                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // These values are set after the extras are copied, so they override
                            // any copied extras with the same names.
                            updaterIntent.putExtra("com.jallelix.billieeilish.songsoffline.extra.AUDIO_CACHE_FILENAME",
                                cacheFilename);
                            updaterIntent.putExtra("com.jallelix.billieeilish.songsoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.jallelix.billieeilish.songsoffline.extra.PATH", toPath);

                            // ContextCompat starts it as a foreground service on Android O and
                            // later and as a plain service before that.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent
                            );
                        }
                    }
                }
            }

            // Progress only updates the shared download notification. It does not touch the map,
            // the counter or the pending set.
            if ("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.PROGRESS".
                equals(action)) {
                final String fromUri = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
                );
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloading(fromUri))) {
                    long bytesTransferred =
                        intent.getLongExtra(
                            "com.jallelix.billieeilish.songsoffline.extra.PROGRESS_BYTES", 0
                        );
                    long totalBytes =
                        intent.getLongExtra(
                            "com.jallelix.billieeilish.songsoffline.extra.TOTAL_BYTES", 0
                        );
                    // Example: /data/cache/song.mp3 gives song.mp3. A backslash is looked for only
                    // when the path contains no slash, and a path with neither is shown whole.
                    String filename = "";
                    String toPath = intent.getStringExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.TO_PATH"
                    );
                    if (toPath != null) {
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            filename = toPath.substring(slashPos + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    // Reuses the lazily built builder, so the title, icon and flags set there stay
                    // in place and only the text and progress bar change.
                    NotificationCompat.Builder n = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) bytesTransferred, false);
                    Notification notification = n.build();
                    // Posted under the id used by startForeground, so it updates the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the entry CANCELLED. The counter and the pending set change only when this
            // download was counted.
            if ("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.CANCELLED".
                equals(action)) {
                final String fromUri = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
                );
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloading(fromUri))) {
                    cache.setStatus(
                        fromUri,
                        CacheItem.Status.CANCELLED
                    );

                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the entry ERROR and reports it. As with the other end broadcasts, the counter
            // and the pending set change only for a counted download.
            if ("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.ERROR".
                equals(action)) {
                final String fromUri = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
                );
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloading(fromUri)))
                {
                    cache.setStatus(
                        fromUri,
                        CacheItem.Status.ERROR
                    );

                    String errorMessage = intent.getStringExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.ERROR_MESSAGE"
                    );
                    // A downloader message is sent in the ERROR_MESSAGE extra of the ERROR
                    // broadcast, with the key in FILE. Without one, a generic error with an empty
                    // FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        notifyErrorFor(fromUri, errorMessage);
                    }
                    else
                    {
                        notifyError();
                    }

                    // Same bookkeeping as for DOWNLOADED and CANCELLED, so an error also frees the
                    // foreground state once it was the last counted download.
                    if (isCurrent || isPending(fromUri))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
    					    stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the tracked save when SAVED, CANCELLED or ERROR names savingFilename, then starts any
     * queued load. Broadcasts naming other files are ignored, so a save to another file that
     * finishes late does not end the current one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only SAVED moves lastSavedTime forward. CANCELLED and ERROR leave it
                    // unchanged, so the changes remain unsaved and a later saveIfChanged writes
                    // them again.
                    lastSavedTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                        "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.SAVED"
                    );
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.FILENAME",
                        filename
                    );
                    broadcaster.sendBroadcast(savedIntent);

                    // Cleared before the queued load starts, so a new save to the same name is no
                    // longer blocked.
                    savingFilename = "";

                    // The queued load waits until the save has ended, whatever the outcome, and
                    // starts in all three branches.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename))
                {
                    notifyCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );
                if (filename != null && filename.equals(savingFilename))
                {
                    notifyError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE load folds the current map into the loaded one
     * and discards the loaded file. A plain load of the current file, or any plain load while no
     * file is current, makes the loaded file current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );

                if (filename != null && filename.length() > 0)
                {
                    // Defaults to false, so a loader broadcast without this extra takes the plain
                    // path below.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.jallelix.billieeilish.songsoffline.extra.MERGE_AND_DELETE", false
                    );
                    if (mergeAndDelete)
                    {
                        // Set once the loaded cache has been merged and its file disposed of.
                        boolean merged = false;
                        // A file is never merged into itself, since merging the current file would
                        // mean deleting it.
                        if (filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // Only a map already registered under the loaded filename can be
                            // merged. Without one, nothing changes and no LOADED is sent.
                            AudioCacheMap newCache = getRegisteredCache(filename);
                            if (newCache != null)
                            {
                                // Merge the current cache into the loaded one and use it.
                                newCache.errorListener = cacheErrorListener;
                                newCache.statusListener = cacheStatusListener;
                                if (newCache != cache && cache != null)
                                {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                // The merged map is registered under the current filename, so
                                // later saves and lookups under that name find it. An empty
                                // current filename is ignored by registerCache.
                                registerCache(currentFilename, cache);

                                // Now the loaded file can be deleted.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs through FileDeleteTask, and its
                                // result is not used.
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask deleter = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback()
                                        {
                                            @Override
                                            public void onDeleteFinished(boolean success)
                                            {
                                                // Nothing to do once the file is gone.
                                            }
                                        }
                                    );
                                    deleter.execute(path);
                                }
                                // The file is recorded as not found without waiting for the
                                // delete. Its name also leaves the registry, so a later
                                // switchCache to it creates a fresh map instead of reusing the
                                // merged one.
                                markNotFound(AudioCacheService.this,filename);

                                if (filename.length() > 0 && caches != null)
                                {
                                    caches.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged)
                        {
                            // Merging changed the current map, so the change time is bumped and
                            // the next saveIfChanged writes the map.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename) || currentFilename.length() == 0)
                    {
                        // Switch to the loaded cache, merging the current entries into it.
                        switchCache(filename,true);

                        // switchCache with merge set has made filename current, so a queued load
                        // of the same name would only repeat that and is dropped.
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        // Mark the cache as changed.
                        lastChangeTime = System.currentTimeMillis();
                        // LOADED is broadcast after the switch, so listeners that query the
                        // service already see the new map.
                        notifyLoaded(filename);

                        // loadingFilename is cleared only for the current file, which a load made
                        // while no file was current has just become. Any other LOADED broadcast
                        // leaves it set.
                        loadingFilename = "";
                    }
                }
            }

            // Only the load this service is tracking is reported; a cancellation that names
            // another file is ignored.
            if ("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );
                if (filename != null && filename.equals(loadingFilename))
                {
                    notifyCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.MERGE_AND_DELETE", false
                );
                // For a merge-and-delete load, a missing file is only recorded in the preferences.
                // No error is broadcast and loadingFilename stays as it is.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this,filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    notifyError();

                    loadingFilename = "";
                }
            }

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.jallelix.billieeilish.songsoffline.extra.MERGE_AND_DELETE", false
                );
                // Errors in merge-and-delete loads are not reported, and errors for untracked
                // files are ignored.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    notifyError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that were forwarded to AudioCacheUpdater because they belonged to another
     * cache file. SAVED may fire autoplay and broadcasts DOWNLOADED. For a pending key, SAVED,
     * CANCELLED and ERROR also settle the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.jallelix.billieeilish.songsoffline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.jallelix.billieeilish.songsoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY",
                        false);
                    // Fires the autoplay PendingIntent when the updater's broadcast carries one; a
                    // PendingIntent that has been cancelled is ignored.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending key also ends a
                    // counted download.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        notifyDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        notifyDownloaded(key, path);
                    }
                }
            }

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.jallelix.billieeilish.songsoffline.extra.KEY");
                // A key that is not pending was never counted, so there is nothing to settle.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.jallelix.billieeilish.songsoffline.extra.KEY");
                // Same bookkeeping as CANCELLED: errors for keys that are not pending are ignored.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sets up the broadcaster, the notification channel, the map's status listener and the four
     * local receivers. The null checks on the receiver fields keep a receiver from being
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE
        );

        // Download notifications need no sound, light, vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one passed to NotificationCompat.Builder in
            // getNotificationBuilder, or posts on Android O and later have no channel.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(
                    R.string.audio_manager_notification_channel
                ),
                NotificationManager.IMPORTANCE_LOW
            );

            // A secret visibility hides the notification from the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a fresh one so the listener below
        // is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(),cacheErrorListener);
        }
        // Attaching the listener is what makes status changes send broadcasts and update
        // lastChangeTime.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // An intent filter matches only when it lists every category of the intent, so
            // CATEGORY_DEFAULT has to be listed for broadcasts that carry it.
            IntentFilter filter = new IntentFilter(
                "com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(
                    downloaderReceiver,
                    filter
                );
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.SAVED"
            );
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(
                    saverReceiver,
                    filter
                );

                // The receiver has only just been registered, so no save can be tracked yet.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.LOADED"
            );
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(
                    loaderReceiver,
                    filter
                );

                // Likewise, no load is tracked until startLoader runs.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.SAVED"
            );
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jallelix.billieeilish.songsoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(
                    updaterReceiver,
                    filter
                );
            }
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the current filename
     * when none is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only while hasUnsavedChanges
     * is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.jallelix.billieeilish.songsoffline.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.jallelix.billieeilish.songsoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
            );
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            boolean ifChanged = intent.getBooleanExtra(
                "com.jallelix.billieeilish.songsoffline.extra.ONLY_IF_CHANGED",
                false
            );
            // Example: with ifChanged false the save always runs; with ifChanged true,
            // lastChangeTime 500 and lastSavedTime 700, it is skipped.
            if (!ifChanged || hasUnsavedChanges())
            {
                // A filename that is still null or empty after the fallback is ignored by
                // startSaver.
                save(filename);
            }
        } else if (action.equals("com.jallelix.billieeilish.songsoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                "com.jallelix.billieeilish.songsoffline.extra.FILENAME"
            );
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }
            // startLoader likewise ignores an empty name, and also a name that is already loading.
            startLoader(filename);
        } else if (action.equals("com.jallelix.billieeilish.songsoffline.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.jallelix.billieeilish.songsoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
            );
            boolean overwrite = intent.getBooleanExtra(
                "com.jallelix.billieeilish.songsoffline.extra.OVERWRITE",
                false
            );
            boolean autoplay = intent.getBooleanExtra(
                "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY",
                false
            );
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY_INTENT"
            );
            // The autoplay PendingIntent may be absent; downloadFile then leaves it out of the
            // downloader intent.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jallelix.billieeilish.songsoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                "com.jallelix.billieeilish.songsoffline.extra.FROM_URI"
            );
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver these commands again.
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first so no late broadcast reaches the map, then starts a save of
     * unsaved changes and detaches the listeners.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so this save starts even if an earlier save to the
        // same file is still running. Its reply is no longer received here.
        saveIfChanged();

        if (cache != null)
        {
            // The map can stay reachable through the static registry after the service is gone, so
            // the listeners that point back at this service are removed.
            cache.statusListener = null;
            cache.errorListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder over this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Builds the ongoing download notification once. It alerts only the first time and shows no
     * timestamp, and afterwards callers change only its text and progress. Because the builder is
     * shared, text set by one caller stays until another caller changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
                )
                .setContentTitle(
                    getString(R.string.status_downloading)
                )
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download and moves the service into the foreground under the id that
     * progress updates also use. Repeated calls only update that notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;

        startForeground(
            R.id.audio_download_notification,
            notification
        );
    }

	/**
	 * Saves to currentFilename only when the map has changed since the start of the last confirmed
	 * save. With no current file, startSaver does nothing.
	 */
	private void saveIfChanged() {
	    if (hasUnsavedChanges())
        {
            startSaver(currentFilename,cache);
        }
    }

    /**
     * Saves to the given name whether or not anything has changed.
     */
    final void save(String filename) {
            startSaver(filename, cache);
    }

	/**
	 * Ignores empty names, a null map, and a save already in flight to the same filename.
	 * Otherwise it registers the map under that name, records the start time that SAVED later
	 * copies into lastSavedTime, and starts AudioCacheSaver.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // Register this cache for the file it is going to be saved to.
                registerCache(filename, cache);

                saverIntent.putExtra("com.jallelix.billieeilish.songsoffline.extra.FILENAME", filename);
                // Both fields are set before the service starts, so even a very quick SAVED reply
                // already matches.
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or that same file is already
     * loading; a load of a different file replaces the tracked name.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.jallelix.billieeilish.songsoffline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);

                // A load that has started also satisfies a queued request for the same file.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    static int defaultCacheSize()
    {
        // Size passed to every AudioCacheMap this class creates.
        return 1024;
    }

    // Records in the preferences that the given cache file was not found.
	private static void markNotFound(
        Context context,
        String filename
    ) {
        // The flag is written asynchronously through apply and set to true; nothing in this class
        // clears it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE,
                MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(PREF_NOTFOUND + "_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    // Caches by the file name they are stored in.
    private static Map<String, AudioCacheMap> caches;

    /**
     * Maps a filename to a map in the static, process-wide registry. A null map removes the entry
     * and an empty name is ignored. The null checks also keep nulls away from the
     * ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                }
                else
                {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches != null)
            {
                return caches.get(filename);
            }
        }
        return null;
    }

	/**
	 * Makes the named file's map current. A registered map is reused and, when merge is true,
	 * absorbs the current map's entries. Otherwise a new map is created, registered and handed to
	 * a loader for that file. currentFilename changes in both cases.
	 */
	final void switchCache(String filename, boolean merge)
    {
            AudioCacheMap newCache = getRegisteredCache(filename);
            if (newCache == null) {
                // No cache is registered for this file yet,
                // so create one and load its data.
                cache = new AudioCacheMap(defaultCacheSize(),cacheErrorListener);
                // The new map is registered before the loader starts, so a lookup by this name
                // finds it while the load runs.
                cache.statusListener = cacheStatusListener;
                registerCache(filename, cache);
                startLoader(filename);
            }
            else
            {
                // The cache is already registered, so use it,
                // merging the current one into it if asked to.
                newCache.errorListener = cacheErrorListener;
                newCache.statusListener = cacheStatusListener;
                // The identity check keeps a map from being merged into itself.
                if (merge && cache != null && newCache != cache)
                {
                    newCache.mergeFrom(cache);
                }
                cache = newCache;
            }
            currentFilename = filename;
    }

	/**
	 * Example: a last change at 1500 and a confirmed save that started at 1000 give true; equal
	 * times give false.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSavedTime;
	}

    /**
     * Creates the set on first use; the receivers set it back to null once it becomes empty.
     */
    private void markPending (final String key) {
        if (pendingUrls == null)
        {
            pendingUrls =
                new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Null-safe: a null key or an absent set gives false.
     */
    final boolean isPending (final String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean download(String fromUri)
	{
		return downloadFile(fromUri,false,false,null);
	}

	/**
	 * Returns true when the key is already pending, is already cached on disk, or a download was
	 * started. It returns false for a missing map or key, or when the network check fails. A
	 * download that starts is marked QUEUED, given a cache path and handed to FileDownloader.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite,
		boolean autoplay, final PendingIntent autoplayIntent)
	{
		//	Already being downloaded
        if (isPending(fromUri))
        {
            return true;
        }


		// A null key is caught here, because isPending returns false for null.
		if (	cache == null ||
			    fromUri == null || fromUri.length() == 0
		){
			return false;
		}

		//	Already cached: report it instead of downloading again
		if ( !overwrite && cache.isCached(fromUri)) {
            // An entry marked as cached whose file has gone falls through and is downloaded again.
            String targetPath = cache.getCachePath(fromUri);
            File targetFile = new File(targetPath);
            if (targetFile.exists())
            {
                cache.setStatus(fromUri,CacheItem.Status.READY);
                notifyAlreadyInCache(fromUri,targetPath);
                return true;
            }
		}

		//	Otherwise, the file must be downloaded
		if (!NetworkAvailability.isAvailable()) {
			return false;
		}

		// QUEUED goes out through the status listener, which also stamps lastChangeTime.
		cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        //	Create the cache directory before the download starts
        final String cacheDir = cache.getDirectory();
		File folder = new File(cacheDir);
		if (folder != null && !folder.exists())
		{
			folder.mkdirs();
		}

        // The path is created and stored in the map first, and then read back for the downloader
        // intent.
        final String path = cache.createCachePath(fromUri);
        cache.setCachePath(fromUri,path);

		Intent downloaderIntent = new Intent(
            this,
            FileDownloader.class
        );
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FROM_URI",
            fromUri
        );
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.TO_PATH",
            cache.getCachePath(fromUri)
        );
        // Asks the server for any audio type.
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.ACCEPT_HEADER",
            "audio/*"
        );
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY",
            autoplay
        );
        // Lets the downloader's replies name this cache file, which FileDownloaderReceiver
        // compares with currentFilename to decide whether the reply is current.
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.AUDIO_CACHE_FILENAME",
            currentFilename
        );
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.TIMESTAMP",
            System.currentTimeMillis()
        );
        if (autoplayIntent != null)
        {
            downloaderIntent.putExtra(
                "com.jallelix.billieeilish.songsoffline.extra.AUTOPLAY_INTENT",
                autoplayIntent
            );
        }
        downloaderIntent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.OVERWRITE",
            overwrite
        );
        // Responses of type text/html are listed as unacceptable to the downloader.
        ArrayList<String> restrictions = new ArrayList<>();
        restrictions.add("text/html");
        downloaderIntent.putStringArrayListExtra(
            "com.jallelix.billieeilish.songsoffline.extra.UNACCEPTABLE_MIME_TYPES",
            restrictions
        );
    	startService(downloaderIntent);
        // The foreground notification starts once the download has really started, so that
        // early returns leave activeDownloads alone.
        startForegroundNotification(
            getNotificationBuilder()
                .setContentText("")
                .build()
        );
		// The key is marked pending in the same call that raised the counter, so its end broadcast
		// decrements the counter once.
		markPending(fromUri);
		return true;
	}

	/**
	 * Returns true when the key is cached and the other checks pass, even though a delete finishes
	 * later on FileDeleteTask. The callback then unpins the entry, resets it to READY and
	 * broadcasts DELETED, or broadcasts ERROR with the path. An entry whose file is already
	 * missing is unpinned and reset immediately.
	 */
	public final boolean deleteCache(final String fromUri)
	{
		if (cache != null &&
            fromUri != null &&
			fromUri.length() > 0 &&
            NetworkAvailability.isAvailable() &&
            cache.isCached(fromUri))
        {
            final String path = cache.getCachePath(fromUri);
            if (path != null && path.length() > 0)
            {
                File f = new File(path);
                if (f.exists())
                {
                    FileDeleteTask deleter =
                        new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onDeleteFinished(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setPinned(fromUri, false);
                                        cache.setStatus(fromUri,
                                            CacheItem.Status.READY);
                                        notifyDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        notifyErrorFor(
                                            fromUri,
                                            getString(
                                                R.string.unable_to_delete_file,
                                                path
                                            )
                                        );
                                    }
                                }
                            }
                        );

                    deleter.execute(path);
                }
                else
                {
                    // No file remains, so the entry is only unpinned and reset, and no DELETED
                    // broadcast is sent.
                    cache.setPinned(fromUri, false);
                    cache.setStatus(fromUri,
                        CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Broadcasts a finished download with its source key and target path.
     */
    final void notifyDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.DOWNLOADED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FROM_URI",
            fromUri
        );
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.TO_PATH",
            toPath
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already on disk.
     */
    private void notifyAlreadyInCache(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.ALREADY_IN_CACHE"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FROM_URI",
            fromUri
        );
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.TO_PATH",
            toPath
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces that the named cache file has been loaded or merged in.
     */
    final void notifyLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.LOADED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallelix.billieeilish.songsoffline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so the FILENAME extra alone identifies the
     * file.
     */
    final void notifyCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.CANCELLED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FILENAME",
            filename
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Also sent when the map reports a successful delete through cacheErrorListener.
     */
    final void notifyDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.DELETED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FROM_URI",
            fromUri
        );
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.TO_PATH",
            toPath
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Also used for saver and loader failures, where no key applies.
     */
    final void notifyError()
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FILE",
            ""
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * FILE carries the key rather than a path; the message comes from the downloader or from a
     * failed delete.
     */
    final void notifyErrorFor(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(
            "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.ERROR_MESSAGE",
            errorMessage
        );
        intent.putExtra(
            "com.jallelix.billieeilish.songsoffline.extra.FILE",
            fromUri
        );
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns an empty string when the map is null, which in this class happens only after
     * onDestroy.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() once the map is gone.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * False when there is no map, so a late query after onDestroy reports nothing in progress.
     */
    public final boolean isDownloading(String key)
    {
        if (cache != null)
        {
            return cache.isDownloading(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (cache != null)
        {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Like the other setters, it forwards to the current map and does nothing once the map is
     * gone.
     */
    public final void setPinned(String key, boolean pinned)
    {
        if (cache != null)
        {
            cache.setPinned(key,pinned);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key,progress);
        }
    }

    /**
     * A status set here goes through cacheStatusListener, so it is broadcast and marks the map as
     * changed.
     */
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(key,status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setProgressAndStatus(key,progress,status);
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(String key)
    {
        if (cache != null)
        {
            return cache.getCachePath(key);
        }
        return "";
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheFileName(String key)
    {
        if (cache != null)
        {
            return cache.getCacheFileName(key);
        }
        return "";
    }
}
