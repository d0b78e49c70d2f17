/*
 * Sends requests to FileDownloader through Host and checks the broadcasts it sends for each step,
 * the files it leaves in the app's files directory, and how many HTTP requests Host answered.
 * Cancels are tested against large gated downloads that Host holds part way through, so the
 * download is still running when the cancel arrives. Host delivers each intent to the single
 * running FileDownloader instance.
 */
package com.jallelix.billieeilish.songsoffline;

import static com.jallelix.billieeilish.songsoffline.FileDownloader.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Host host = new Host();
    private final File dir = host.app.getFilesDir();

    public FileDownloaderTest() {
        // Registers for all five downloader broadcasts: start, progress and the three possible
        // endings.
        host.listen(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);
    }

    private Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        return intent.putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath);
    }

    private long count(String action) {
        // Counts matching broadcasts, for checks that expect the same action more than once.
        return host.broadcasts.stream().filter(broadcast -> broadcast.getAction().equals(action)).count();
    }

    private Intent finished() {
        // Waits for any of the three endings and returns the last broadcast recorded, which is
        // taken to be that ending.
        host.runUntil(() -> host.received(BROADCAST_DOWNLOADED) != null || host.received(BROADCAST_ERROR) != null
                || host.received(BROADCAST_CANCELLED) != null);
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    @Test
    public void downloadsToAFileReportingEachStep() throws Exception {
        String url = host.serve("/song.mp3", "audio/mpeg", "music".getBytes(), null);
        File to = new File(dir, "song.mp3");
        // "tag" is not one of the downloader's own extras; the loop below checks that every
        // broadcast carries it back.
        host.start(request(url, to.getPath()).putExtra("tag", "mine"));

        Intent done = finished();
        assertEquals(BROADCAST_DOWNLOADED, done.getAction());
        assertEquals(url, done.getStringExtra(EXTRA_FROM_URI));
        // The reported path is absolute even when the request gave a relative one.
        assertEquals(to.getAbsolutePath(), done.getStringExtra(EXTRA_TO_PATH));
        assertEquals(to.getAbsolutePath(), host.received(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
        Intent progress = host.received(BROADCAST_PROGRESS);
        // The body "music" is 5 bytes, so the progress and the total both read 5.
        assertEquals(5, progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        for (Intent broadcast : host.broadcasts)
            assertEquals("mine", broadcast.getStringExtra("tag"));
        assertEquals("music", new String(Files.readAllBytes(to.toPath())));
    }

    @Test
    public void namesTheFileFromTheUrlInADirectory() throws Exception {
        String url = host.serve("/track.mp3", "audio/mpeg", "music".getBytes(), null);
        // The target is a directory, so the file is named from the URL's last segment, track.mp3.
        host.start(request(url, dir.getPath()));

        assertEquals(new File(dir, "track.mp3").getAbsolutePath(), finished().getStringExtra(EXTRA_TO_PATH));
        assertTrue(new File(dir, "track.mp3").exists());
    }

    @Test
    public void overwritesOnlyWhenAsked() throws Exception {
        String url = host.serve("/song.mp3", "audio/mpeg", "new".getBytes(), null);
        File to = new File(dir, "song.mp3");
        Files.write(to.toPath(), "old".getBytes());

        host.start(request(url, to.getPath()).putExtra(EXTRA_OVERWRITE, false));
        // An existing file without overwrite is reported as DOWNLOADED with no HTTP request at all
        // and keeps its old contents.
        assertEquals(BROADCAST_DOWNLOADED, finished().getAction());
        assertEquals(0, host.requests.get());
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));

        host.broadcasts.clear();
        host.start(request(url, to.getPath()).putExtra(EXTRA_OVERWRITE, true));
        assertEquals(BROADCAST_DOWNLOADED, finished().getAction());
        assertEquals("new", new String(Files.readAllBytes(to.toPath())));
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() throws Exception {
        String invalid = host.app.getString(R.string.error_invalid_parameters);
        // A missing source URI and a missing target path both fail with the
        // error_invalid_parameters message.
        host.start(request(null, new File(dir, "a").getPath()));
        assertEquals(invalid, finished().getStringExtra(EXTRA_ERROR_MESSAGE));
        host.broadcasts.clear();
        host.start(request("http://127.0.0.1/a", null));
        assertEquals(invalid, finished().getStringExtra(EXTRA_ERROR_MESSAGE));

        String page = host.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes(), null);
        for (String url : Arrays.asList(page, page.replace("/page", "/missing"))) {
            host.broadcasts.clear();
            File to = new File(dir, "song.mp3");
            // The served type carries a charset parameter, yet listing "text/html" is enough to
            // reject it; the missing URL fails with 404 instead.
            host.start(request(url, to.getPath()).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                    new ArrayList<>(Arrays.asList("text/html"))));
            Intent error = finished();
            assertEquals(BROADCAST_ERROR, error.getAction());
            assertNotNull(error.getStringExtra(EXTRA_ERROR_MESSAGE));
            // A failed download leaves no file starting with "song" behind.
            assertArrayEquals(new String[0], dir.list((d, name) -> name.startsWith("song")));
        }
    }

    private String startGated(String path, CountDownLatch gate) throws Exception {
        host.broadcasts.clear();
        // 6 << 20 is 6291456 bytes; Host sends 3 MiB and then holds the rest until the gate opens,
        // so the download is still running.
        String url = host.serve(path, "audio/mpeg", new byte[6 << 20], gate);
        // Timestamp 200 is compared with the timestamp on later cancels.
        host.start(request(url, new File(dir, "big.mp3").getPath()).putExtra(EXTRA_TIMESTAMP, 200L));
        host.runUntil(() -> host.received(BROADCAST_PROGRESS) != null);
        return url;
    }

    private Intent cancel(String path) {
        return new Intent(ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, host.received(BROADCAST_PROGRESS).getStringExtra(EXTRA_FROM_URI).replace("/big", path));
    }

    @Test
    public void ignoresACancelForAnotherUriOrAnOlderOne() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String url = startGated("/big", gate);
        // A cancel for a different URI and one whose timestamp of 100 is older than the request's
        // 200 both leave the download running.
        host.start(cancel("/other"));
        host.start(cancel("/big").putExtra(EXTRA_TIMESTAMP, 100L));
        gate.countDown();
        // a request queued behind the cancels is answered once they have been handled
        host.start(request(url, new File(dir, "big.mp3").getPath()).putExtra(EXTRA_OVERWRITE, false));
        // One DOWNLOADED for the gated download and one for the queued request, which finds
        // big.mp3 already in place.
        host.runUntil(() -> count(BROADCAST_DOWNLOADED) == 2);
        assertNull(host.received(BROADCAST_CANCELLED));
        assertNull(host.received(BROADCAST_ERROR));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        startGated("/big", gate);
        // a cancel without extras stops any running download
        host.start(new Intent(ACTION_CANCEL, null, host.app, FileDownloader.class));
        gate.countDown();
        host.runUntil(() -> count(BROADCAST_CANCELLED) == 2);
        assertNull(host.received(BROADCAST_DOWNLOADED));
        // The cancelled download leaves no big.mp3 behind.
        assertArrayEquals(new String[0], dir.list((d, name) -> name.startsWith("big")));
    }
}
