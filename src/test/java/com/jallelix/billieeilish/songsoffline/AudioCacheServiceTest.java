/*
 * Drives AudioCacheService through start and bind intents handed over by Host, with Host's local
 * HTTP server supplying the files. Each test checks the outcome through the local broadcasts Host
 * records and through the service's own query methods. Host keeps one instance per service class,
 * so `service` is the live instance that every later host.start of an AudioCacheService intent
 * reaches. A wait only sees new broadcasts when the recorded list was cleared first, because
 * Host.received returns the earliest match.
 */
package com.jallelix.billieeilish.songsoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with a suffix such as "DOWNLOAD", "DOWNLOADED" or "FROM_URI" to build the
     * full action, broadcast and extra names.
     */
    static final String ACTION = "com.jallelix.billieeilish.songsoffline.AudioCache.action.";
    static final String BROADCAST = "com.jallelix.billieeilish.songsoffline.AudioCache.broadcast.";
    static final String EXTRA = "com.jallelix.billieeilish.songsoffline.extra.";
    /**
     * Host's constructor resets LocalBroadcastManager's instance, so receivers left over from an
     * earlier test never see this test's broadcasts.
     */
    private final Host host = new Host();
    private final AudioCacheService service;

    public AudioCacheServiceTest() {
        // Registered before START is handed over, so any broadcast the service sends while
        // starting is already recorded; the progress action is the downloader's own and has no
        // AudioCache prefix.
        host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE", BROADCAST + "ERROR",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", FileDownloader.BROADCAST_PROGRESS,
                BROADCAST + "SAVED", BROADCAST + "LOADED");
        // The first host.start creates the service and calls onStartCommand; the returned instance
        // is kept for every test method.
        service = host.start(action("START"));
        // a new run of the app: no cache is registered yet
        AudioCacheService.registerCache("a.cache", null);
        AudioCacheService.registerCache("b.cache", null);
    }

    /**
     * received finds the first recorded match, so a name already in the list ends the wait at once
     * unless the list was cleared before the awaited action.
     */
    private void waitFor(String broadcast) {
        host.runUntil(() -> host.received(BROADCAST + broadcast) != null);
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class);
    }

    private void download(String url, boolean overwrite) {
        // Cleared so waits after this call match this download's broadcasts and not an earlier
        // one's.
        host.broadcasts.clear();
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite));
    }

    private void downloaded(String url) {
        download(url, false);
        waitFor("DOWNLOADED");
    }

    /** Downloads url into the cache of a.cache, which is then saved. */
    private void downloadedAndSaved(String url) {
        // Makes a.cache the current cache file, so the download below is recorded there and the
        // SAVED wait refers to it.
        service.switchCache("a.cache", false);
        downloaded(url);
        // The test never asks for a save here; SAVED follows the download on its own.
        waitFor("SAVED");
    }

    private String serveSong() throws Exception {
        // A five-byte body with no gate, so it is sent in full at once.
        return host.serve("/song.mp3", "audio/mpeg", "music".getBytes(), null);
    }

    @Test
    public void downloadsIntoTheCacheInTheForeground() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // 4 << 20 is 4194304 bytes; Host sends the first 3 MiB (3145728 bytes), then holds the
        // last 1 MiB until the gate opens, which keeps the download running while the notification
        // and foreground state are checked.
        String url = host.serve("/song.mp3", "audio/mpeg", new byte[4 << 20], gate);
        download(url, false);
        host.runUntil(() -> host.received(FileDownloader.BROADCAST_PROGRESS) != null);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification's maximum equals the full body size of 4194304 bytes.
        assertEquals(4 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Lets the server send the remaining 1048576 bytes so the download can finish.
        gate.countDown();
        host.runUntil(() -> host.received(BROADCAST + "DOWNLOADED") != null);
        CacheItem item = service.getItem(url);
        // A file fetched through DOWNLOAD ends up pinned.
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(4 << 20, new File(item.cachePath).length());
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED")) {
            assertEquals(url, host.received(BROADCAST + action).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(item.cachePath, host.received(BROADCAST + action).getStringExtra(EXTRA + "TO_PATH"));
        }
        List<String> statuses = new ArrayList<>();
        // Collects STATUS extras in arrival order, so the assertion below also checks their order.
        for (Intent broadcast : host.broadcasts)
            if (broadcast.getAction().equals(BROADCAST + "STATUS_CHANGE"))
                statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedKeyIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String url = serveSong();
        downloaded(url);
        // The second request for a cached key without overwrite is answered with ALREADY_IN_CACHE,
        // and Host's request count stays at 1.
        download(url, false);
        host.runUntil(() -> host.received(BROADCAST + "ALREADY_IN_CACHE") != null);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertTrue(service.isCached(url));
        assertEquals(1, host.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With overwrite the same key is fetched again; download cleared the list, so this wait
        // needs a new DOWNLOADED.
        download(url, true);
        host.runUntil(() -> host.received(BROADCAST + "DOWNLOADED") != null);
        assertEquals(2, host.requests.get());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = serveSong();
        downloaded(url);
        // Read before the delete, so the test can check that the file is gone and that DELETED
        // reports this path.
        String path = service.getCachePath(url);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.runUntil(() -> host.received(BROADCAST + "DELETED") != null);

        assertFalse(new File(path).exists());
        // Deleting drops the pin and leaves the key known with status READY rather than removing
        // it.
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertEquals(path, host.received(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(url));
        // deleteCache returns false both for a key whose file is already gone and for a key never
        // seen, and getItem still returns an item, with status NONE, for the unknown key.
        assertFalse(service.deleteCache(url));
        assertFalse(service.deleteCache("http://127.0.0.1/unknown.mp3"));
        assertEquals(CacheItem.Status.NONE, service.getItem("http://127.0.0.1/unknown.mp3").status);
    }

    @Test
    public void aBoundClientWorksOnTheLiveCache() throws Exception {
        // Host reuses the running instance for the bind; the assertions check that writes made
        // through the client show up in service.cache.
        AudioCacheService client = host.bind(new Intent(host.app, AudioCacheService.class));
        // "k" never had a file, so it reports downloading while its status is DOWNLOADING and is
        // never cached.
        client.setProgressAndStatus("k", 10, CacheItem.Status.DOWNLOADING);
        assertTrue(client.isDownloading("k"));
        client.setProgress("k", 20);
        client.setPinned("k", true);
        client.setStatus("k", CacheItem.Status.CANCELLED);
        CacheItem item = service.cache.getItem("k");
        assertEquals(20, item.progress);
        assertTrue(item.pinned);
        assertFalse(client.isDownloading("k"));
        assertFalse(client.isCached("k"));

        String url = serveSong();
        downloaded(url);
        assertTrue(client.isCached(url));
        // The cache path is the cache directory joined with the file name, and that name keeps the
        // URL's ".mp3" ending.
        assertEquals(new File(client.getCacheDirectory(), client.getCacheFileName(url)).getPath(), client.getCachePath(url));
        assertTrue(client.getCacheFileName(url).endsWith(".mp3"));
    }

    @Test
    public void failedAndCancelledDownloadsAreMarked() throws Exception {
        String page = host.serve("/page.mp3", "text/html", "<html/>".getBytes(), null);
        // The first URL returns an HTML page; the replace turns "/page.mp3" into "/missing.mp3",
        // which Host answers with 404. Both end in ERROR with a FILE extra.
        for (String url : Arrays.asList(page, page.replace("page", "missing"))) {
            download(url, false);
            host.runUntil(() -> host.received(BROADCAST + "ERROR") != null);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertNotNull(host.received(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        }

        CountDownLatch gate = new CountDownLatch(1);
        String url = host.serve("/big.mp3", "audio/mpeg", new byte[4 << 20], gate);
        download(url, false);
        host.runUntil(() -> host.received(FileDownloader.BROADCAST_PROGRESS) != null);
        // The cancel goes straight to FileDownloader with the URL being fetched, while the gate
        // still holds the rest of the body.
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url));
        gate.countDown();
        // The wait polls the item's status, because no AudioCache broadcast for the cancel is
        // recorded here.
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFullCacheDeletesItsLeastRecentlyUsedUnpinnedFile() throws Exception {
        File pinned = new File(service.getCacheDirectory(), "pinned.mp3");
        File old = new File(service.getCacheDirectory(), "old.mp3");
        pinned.getParentFile().mkdirs();
        for (File file : Arrays.asList(pinned, old)) {
            Files.write(file.toPath(), "music".getBytes());
            // Both files are registered under their bare names as keys, before any other entry is
            // added.
            service.cache.setCachePath(file.getName(), file.getPath());
        }
        service.setPinned("pinned.mp3", true);
        // With N as the default size, the two files plus N - 1 READY keys make N + 1 entries, one
        // more than fits, so one entry is evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++)
            service.setStatus("k" + i, CacheItem.Status.READY);
        host.runUntil(() -> host.received(BROADCAST + "DELETED") != null);

        // The pinned file is older than the "k" keys but is kept; the unpinned old.mp3 is the one
        // removed, its file deleted and its status set to NONE.
        assertEquals("old.mp3", host.received(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(old.exists());
        assertTrue(pinned.exists());
        assertEquals(CacheItem.Status.NONE, service.getItem("old.mp3").status);
    }

    @Test
    public void savesTheCacheFile() throws Exception {
        String url = serveSong();
        downloadedAndSaved(url);
        // Removes the saved file first, so the SAVED below can only come from a new write.
        assertTrue(host.app.deleteFile("a.cache"));
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE"));
        waitFor("SAVED");
        assertEquals("a.cache", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "a.cache").isCached(url));

        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so ONLY_IF_CHANGED leads to no further service
        // start.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // a change made while a save runs is still unsaved once that save is done
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE"));
        // The short pause lets the save begin before the status change below.
        Thread.sleep(2);
        service.setStatus(url, CacheItem.Status.READY);
        waitFor("SAVED");
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The change made during that save still counts as unsaved, so this time a service start
        // is requested.
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aNewServiceLoadsTheSavedCache() throws Exception {
        String url = serveSong();
        downloadedAndSaved(url);
        String path = service.getCachePath(url);
        service.onDestroy();
        // Clears the registration again, as a new run of the app would.
        AudioCacheService.registerCache("a.cache", null);

        // Built outside Host, so the new instance reads the cache only from a.cache, not from the
        // destroyed service.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        host.broadcasts.clear();
        fresh.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"), 0, 1);
        waitFor("LOADED");
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getCachePath(url));
        // The loaded entry keeps its path and its pin.
        assertTrue(fresh.getItem(url).pinned);
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.cache.setCachePath("live", "/music/live.mp3");
        // A separate map sized like the service's default cache, written to b.cache as the file to
        // merge.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCachePath("other", "/music/other.mp3");
        other.setStatus("other", CacheItem.Status.DOWNLOADED);
        other.save(host.app, "b.cache");

        // AudioCacheLoader is started directly, asked to merge b.cache into the live cache and
        // then delete the file.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, "b.cache")
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        waitFor("LOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("other").status);
        // Merging adds the loaded entries and leaves the entry already in the live cache as it
        // was.
        assertEquals("/music/live.mp3", service.getCachePath("live"));
        // The file is removed only after LOADED, so the test waits for it to disappear.
        host.runUntil(() -> !host.app.getFileStreamPath("b.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_b.cache", false));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = serveSong();
        service.switchCache("a.cache", false);
        download(url, false);
        // The switch happens while the download runs, before DOWNLOADED arrives.
        service.switchCache("b.cache", false);
        waitFor("DOWNLOADED");

        // The result is written to a.cache, the cache that was current when the download began,
        // and not to the live b.cache.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "a.cache");
        assertTrue(saved.isCached(url));
        assertTrue(saved.getItem(url).pinned);
        assertFalse(service.isCached(url));
    }

    @Test
    public void aMissingOrUnreadableCacheFileIsAnError() throws Exception {
        // No a.cache file exists at this point, so switching to it ends in ERROR.
        service.switchCache("a.cache", false);
        waitFor("ERROR");
        try (OutputStream out = host.app.openFileOutput("a.cache", 0)) {
            out.write("not a cache".getBytes());
        }
        host.broadcasts.clear();
        // LOAD_CACHE with no FILENAME extra, now over a file whose contents cannot be read, ends
        // in ERROR and sends no LOADED.
        host.start(action("LOAD_CACHE"));
        waitFor("ERROR");
        assertNull(host.received(BROADCAST + "LOADED"));
    }
}
