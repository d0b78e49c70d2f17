/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file, rejects it when it
 * is older than the allowed age, and on success stores it in the static current playlist. An
 * expand rebuilds that current playlist with tracks from four string-array resources and may then
 * save it, while a save writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static status
 * queries can report the last operation from any context. A cancel request is handled in
 * onStartCommand on the main thread, so it reaches the file loader and playlist builder of the
 * running job instead of waiting in the queue.
 */
package com.jallelix.billieeilish.songsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605871377_8596c04f26_PlaylistManager extends IntentService {
    // Action prefixes
    private static final String ACTION_PREFIX                   = "com.jallelix.billieeilish.songsoffline.Audioplayer_1605871377_8596c04f26.PlaylistManager.";
    private static final String BROADCAST_PREFIX                = ACTION_PREFIX + "broadcast.";

    // Actions
    public static final String ACTION_LOAD                      = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND                    = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE         	            = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL         	        = ACTION_PREFIX + "action.CANCEL";

    // Broadcast action types
    public static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Extra types
    public static final String EXTRA_FILENAME           = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS             = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID        = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.PLAYLIST_ID";
    // Intent related extra types
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID           = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.jallelix.billieeilish.songsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Preferences file holding the manager status */
    private static final String PREFS_NAME                  = "com.jallelix.billieeilish.songsoffline.Audioplayer_1605871377_8596c04f26.PlaylistManager";
    /** Saved status reference */
    private static final String KEY_STATUS                  = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors. It is set after a
     * successful load or expand and read as the source for expand and save, and being static it
     * keeps its value between requests for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status of this instance. The error and not-loaded broadcasts copy its name, and
     * onDestroy reads it to leave a write during saving unflagged.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because a cancel request writes it on the main thread while the worker thread reads
     * it.
     */
    private volatile boolean cancelled;
    /**
     * The file reader or writer of the running job, kept in a field so a cancel request or
     * onDestroy can flag it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * The builder of a running expand, kept so onStartCommand or onDestroy can cancel it while
     * build is still working on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1605871377_8596c04f26_PlaylistManager() {
        super("Audioplayer_1605871377_8596c04f26_PlaylistManager");
        // Starts as UNKNOWN without touching preferences; the persisted value changes only through
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being read or written is flagged CANCELLED unless the status is SAVING, so
        // destroying the service does not flag a save in progress.
        if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.state == Playlist.PlaylistFile.FileState.READING || fileLoader.state == Playlist.PlaylistFile.FileState.WRITING)) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Only a builder that is still BUILDING or RUNNING is cancelled; a finished one is left as
        // it is.
        if(playlistBuilder != null && (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING || playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // IntentService runs onStartCommand on the main thread before queueing the intent, so
            // a cancel takes effect here while an earlier request may still be running in
            // onHandleIntent.
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which runs the cancellation checks
                // again.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before validation, so a missing file name moves it
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default allowed age is one day, which is 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Check that all the information is provided
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading, so a fully read playlist is still
                // discarded if a cancel arrived meanwhile, and currentPlaylist keeps its old
                // value.
                if(cancelled || fileLoader != null && fileLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result comes from STALE, NOT_FOUND, ERROR_LOADING or a MISSING file; in
                // the MISSING case the status extra still says LOADING.
                if (playlist == null) {
                    Intent intentError = new Intent();
                    intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentError.addCategory(Intent.CATEGORY_DEFAULT);
                    intentError.putExtra(EXTRA_STATUS, status.name());
                    intentError.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intentError);
                }
                else {
                    Intent intentSuccess = new Intent();
                    intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist becomes current before the broadcast, so receivers that
                    // call getCurrentPlaylist see it.
                    currentPlaylist = playlist;
                    intentSuccess.putExtra(EXTRA_FILENAME, fileName);
                    intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(intentSuccess);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so later changes to it do not affect this
                // expand.
                final Playlist srcPlaylist = currentPlaylist;
                Playlist playlist = null;
                if(srcPlaylist != null) {
                    final String playlistId = srcPlaylist.playlistId;
                    // Retrieve info from the intent
                    int filesResId =                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =               intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =         intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =           intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =               intent.getStringExtra(EXTRA_FILENAME);
                    // Because "".equals(null) is false, a null file name passes this test.
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after the expanded
                    // broadcast.
                    boolean saveAfterExpanding =    !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check comes before any resource is read, so a cancelled service skips
                    // the build.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.playlistId);
                        return;
                    }
                    else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it from the main thread while build runs.
                            playlistBuilder = new Playlist.PlaylistBuilder(srcPlaylist.playlistId, srcPlaylist.collectionId);
                            if (playlistBuilder != null) {
                                // The four arrays come from resource ids given by the intent; each
                                // extra reads as 0 when it is absent.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder takes the source playlist's ids, title, description,
                                // image and storage key. The expanded playlist therefore keeps its
                                // identity, and only its tracks come from the resources.
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.title = srcPlaylist.title;
                                builder.description = srcPlaylist.description;
                                builder.imageUrl = srcPlaylist.imageUrl;
                                builder.storageKey = srcPlaylist.storageKey;
                                playlist = builder
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build reports CANCELLED_EXPANDING even when build
                    // returned a playlist.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the source playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(srcPlaylist);

                        Intent intentSuccess = new Intent();
                        intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(intentSuccess);

                        // The save runs on the same worker thread after the expanded broadcast,
                        // moving the status on from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Retrieve info from the intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at this moment; when there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A fresh loader is made for each load and stored in the field before reading, so a cancel
        // request can reach it.
        fileLoader = new Playlist.PlaylistFile();
        if(fileLoader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A cancelled or MISSING loader yields null and leaves the status at LOADING.
                if(!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFile.FileState.MISSING) {
                    long age = currentTimeMillis - fileLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a file 90,000,000 ms old, age exceeds
                    // maxAge and the status becomes STALE with no playlist. A timestamp ahead of
                    // the clock gives a negative age and is also STALE, while maxAge 0 skips both
                    // tests.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts it as loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
               // This catch must stay before the IOException one, because FileNotFoundException is
               // its subclass and would otherwise never be reached. It reports NOT_FOUND apart
               // from other read failures.
               setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the write and falls through to the
        // error path below.
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer; onDestroy leaves it unflagged while the status
            // is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Success returns early, so the error status and broadcast below run only for bad
                // arguments or an IOException.
                broadcastSaved(fileName);
                // Succeeded
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Persists the state that changes within the PlaylistManager.
     *
     * @param _status New status
     */
    private void setStatus(PlaylistStatus _status) {

        status = _status;
        // Each status change is written to preferences at once, so other components can read it
        // through getStatus.
        saveStatus(KEY_STATUS, status);

    }

    /**
     * Saves a single state value to the preferences.
     *
     * @param key Preferences key
     * @param status State to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the job's next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Obtains the last known PlaylistManager operation status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Return the internal value
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if the last known status is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the last known status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the last known status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a Load action {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605871377_8596c04f26_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the load accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Notifies that the playlist has been successfully saved to file. The file name is given.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that an error has occurred. The file name and/or playlist id may be given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel from a failure, since both use
        // BROADCAST_ERROR.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Local broadcasts reach only receivers registered with LocalBroadcastManager inside this
        // app's process.
        broadcastManager.sendBroadcast(intent);
    }
}
