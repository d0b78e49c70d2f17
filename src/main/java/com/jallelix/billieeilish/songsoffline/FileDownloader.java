package com.jallelix.billieeilish.songsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file from the given URL to the specified destination file.
 *
 * The following broadcasts may be sent:
 *
 *   com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.CANCELLED
 *   com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADED
 *   com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADING (indicates it is starting downloading)
 *   com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.ERROR
 *   com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.PROGRESS
 */
public class FileDownloader extends IntentService {
    /**
     * These are written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, so writes must be visible across threads.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    // listener of the running download; flagging it cancelled stops the transfer.
    DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are raised before super.onDestroy so a download still running on the worker
        // thread sees the stop request.
        this.cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // we handle ACTION_CANCEL here so that we don't have to wait for the job queue
        // to get to it to stop what we're doing.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // && binds tighter than ||, so a null URI cancels even when the timestamp check
                // failed, and an empty URI never matches.
                boolean match = true;

                // if a timestamp is specified in both the request and the new intent, a
                // cancellation older than the current task is ignored.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side skips the check. For example, a cancel stamped
                // 100 against a running 200 is ignored, while 300 against 200 goes ahead.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    match = false;

                // without a URI any running download is cancelled.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && match) {
                    // if this matches, then tell it to cancel.
                    this.cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // This reports this.fromUri, the running request's URI, not the one in the
                    // cancel intent; it is null if nothing has started yet.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still handed on to the queue, where onHandleIntent skips it, so the
        // service stops as usual once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles a download request queued with <code>context.startService(intent);</code>
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was handled in onStartCommand and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // The URI and timestamp are kept in fields so a cancel arriving on the main thread can be
        // compared against the running request.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // fromUri here is the field just set, so the error carries null when the URI was missing.
        if (this.fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation takes priority, so a file returned after a cancel is reported as
            // CANCELLED, not DOWNLOADED.
            if (this.cancelled) {
                sendCancelled(fromUri, intent);
            } else if (toFile != null) {
                sendDownloaded(this.fromUri, toFile, intent);
            }
        }
    }

    /**
     * Downloads the file pointed to by <code>fromUri</code> and saves it as <code>toFile</code>.
     *
     * @param fromUri The URI to download from.
     * @param toPath The file path to save the URL to.  Can potentially be a directory if it exists.
     * @param acceptHeader Accept header to send with the request.
     * @param unacceptableMimeTypes Mime types to reject.
     * @param overwrite If true and there's an existing file, it will be overwritten.  Otherwise if the specified to path exists it returns that file.
     * @param originalIntent The intent that caused this request.
     * @return If successful, returns a File; otherwise null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File toFile = null;

        // make sure our parameters are valid
        if (fromUri != null && toPath != null) {

            File toFileOrDir = new File(toPath);
            // An IllegalArgumentException thrown below is not caught in this class.
            if (toFileOrDir.isDirectory()) {

                // this is a directory, so a filename is guessed from the URL
                String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                toFileOrDir = new File(toFileOrDir, guessedFileName);
            }

            // if we're not in overwrite mode and the file exists, return it
            if (!overwrite && toFileOrDir.exists()) {
                toFile = toFileOrDir;
            } else {

                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    // keep wifi awake during the download; a failed acquire is ignored.
                    if (wifiLock != null) {
                        // Because the lock is not reference counted, the single release in finally
                        // frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // toFile is set before the fetch and is returned unless an IOException resets
                    // it.
                    toFile = toFileOrDir;

                    sendDownloading(fromUri, toFile, originalIntent);

                    // kicks off the download, reporting progress through the listener.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    // Returning null stops onHandleIntent from sending DOWNLOADED.
                    toFile = null;
                    sendError(fromUri, ex.getMessage(), originalIntent);
                }
                finally {
                    // The lock is released only when held, since acquire may have failed above.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }

        return toFile;
    }

    /**
     * Used to get notified of progress updates.
     */
    final class DownloadProgressListener implements FileFetcher.DownloadCallback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        // when set, progress is no longer reported and the download is told to stop. It is set on
        // the main thread and read on the worker thread.
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Returns the chunk size: 5% of the total bytes, but at least 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            // Example: 100 MiB (104857600 bytes) gives 5242880, i.e. 5 MiB; 10 MiB gives 524288,
            // so 2 MiB is used; an unknown total of 0 gives 2 MiB. The double-to-int cast
            // saturates at Integer.MAX_VALUE for very large totals.
            return Math.max((int)(this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // Once cancelled, no further PROGRESS broadcasts are sent; the return value alone
            // carries the stop request.
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);

            return cancelled;
        }

    }

    private void sendCancelled(String fromUri, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request extras, if any, are copied first so the explicit extras written below replace
        // any same-named keys. Every send method follows this order.
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloading(String fromUri, File toFile, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String fromUri, File toFile, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgress(String fromUri, long completed, long total, Intent originalIntent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, completed);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Intents to request a cancellation for an existing file download request.
     * 
     * The following extra selects the download; without it any download is cancelled:<br/>
     *   {@link #EXTRA_FROM_URI}
     * 
     * A cancellation whose {@link #EXTRA_TIMESTAMP} is older than the running request's is ignored.
     */
    public static final String ACTION_CANCEL = "com.jallelix.billieeilish.songsoffline.FileDownloader.action.CANCEL";
    /**
     * Carries EXTRA_FROM_URI of the download that was running, which may be null when sent from
     * onStartCommand.
     */
    public static final String BROADCAST_CANCELLED = "com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.CANCELLED";

    /**
     * Sent when a download has finished.
     * 
     * The following may be present in the broadcast:<br/>
     *   {@link #EXTRA_FROM_URI}<br/>
     *   {@link #EXTRA_TO_PATH}<br/>
     */
    public static final String BROADCAST_DOWNLOADED = "com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Sent before the fetch begins, with EXTRA_FROM_URI and EXTRA_TO_PATH set to the resolved
     * target file.
     */
    public static final String BROADCAST_DOWNLOADING = "com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Carries EXTRA_ERROR_MESSAGE, which can be null because an IOException message may be null.
     */
    public static final String BROADCAST_ERROR = "com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.ERROR";

    /**
     * Carries EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES; the total is 0 until setTotalBytes is
     * called.
     */
    public static final String BROADCAST_PROGRESS = "com.jallelix.billieeilish.songsoffline.FileDownloader.broadcast.PROGRESS";

    /** A long timestamp used for cancellation comparisons */
    public static final String EXTRA_TIMESTAMP = "com.jallelix.billieeilish.songsoffline.extra.TIMESTAMP";

    /** The URI to download from */
    public static final String EXTRA_FROM_URI = "com.jallelix.billieeilish.songsoffline.extra.FROM_URI";

    /** The file name to save the content as; if a directory is specified it will attempt to determine the filename. */
    public static final String EXTRA_TO_PATH = "com.jallelix.billieeilish.songsoffline.extra.TO_PATH";

    /** If given, overrides the value sent as the Accept header. */
    public static final String EXTRA_ACCEPT_HEADER = "com.jallelix.billieeilish.songsoffline.extra.ACCEPT_HEADER";

    /** A boolean - if true (the default) then an attempt will be made to overwrite the file if present. */
    public static final String EXTRA_OVERWRITE = "com.jallelix.billieeilish.songsoffline.extra.OVERWRITE";

    /** A list of Strings holding any unacceptable mime types */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jallelix.billieeilish.songsoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /** Sent with {@link #BROADCAST_ERROR} to indicate the error message if known */
    public static final String EXTRA_ERROR_MESSAGE = "com.jallelix.billieeilish.songsoffline.extra.ERROR_MESSAGE";

    /** Sent with {@link #BROADCAST_PROGRESS} to indicate how much has been downloaded */
    public static final String EXTRA_PROGRESS_BYTES = "com.jallelix.billieeilish.songsoffline.extra.PROGRESS_BYTES";

    /** Sent with {@link #BROADCAST_PROGRESS} to indicate the total number of bytes */
    public static final String EXTRA_TOTAL_BYTES = "com.jallelix.billieeilish.songsoffline.extra.TOTAL_BYTES";

}
