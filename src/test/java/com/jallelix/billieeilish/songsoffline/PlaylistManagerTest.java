/*
 * Tests a playlist service that is driven by intents to save, load, expand and cancel, and that
 * answers with broadcasts. The constructor listens for the answer broadcasts and installs a
 * one-track playlist through the static setCurrentPlaylist, because that playlist is shared state
 * that tests replace. Most tests start a request through the host and wait for the first broadcast
 * that comes back. Saved files go to the app's file storage, and the status is read back from
 * shared preferences.
 */
package com.jallelix.billieeilish.songsoffline;

import static com.jallelix.billieeilish.songsoffline.Audioplayer_1605871377_8596c04f26_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Host host = new Host();

    public PlaylistManagerTest() {
        // Listening starts before any request is sent, so no answer can arrive unheard; these five
        // actions are the only ones the host gathers.
        host.listen(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "collection");
        builder.title = "Songs";
        builder.description = "All songs";
        builder.imageUrl = "http://127.0.0.1/cover.png";
        builder.storageKey = "storage";
        // withTracks takes parallel arrays of files, titles, descriptions and track types. Index 0
        // builds the track that loadsASavedPlaylist checks as "a.mp3 A first audio".
        setCurrentPlaylist(builder.withTracks(new String[] { "a.mp3" }, new String[] { "A" },
                new String[] { "first" }, new String[] { "audio" }).build());
    }

    private Intent request(String action) {
        // The intent names the manager class directly and carries no data URI.
        return new Intent(action, null, host.app, Audioplayer_1605871377_8596c04f26_PlaylistManager.class);
    }

    /** Starts the request and gives back the first broadcast that answers it. */
    private Intent result(Intent request) {
        // The list is cleared first, so entry 0 is this request's answer and not an earlier
        // broadcast.
        host.broadcasts.clear();
        host.start(request);
        host.runUntil(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    private Intent save() {
        // EXTRA_FILENAME is required: the same request without it answers ERROR_SAVING.
        return result(request(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.dat"));
    }

    @Test
    public void savesTheCurrentPlaylist() {
        assertEquals(BROADCAST_PLAYLIST_SAVED, save().getAction());
        assertTrue(host.app.getFileStreamPath("list.dat").exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(host.app));

        // A missing filename and a null current playlist each give ERROR_SAVING.
        assertEquals("ERROR_SAVING", result(request(ACTION_SAVE)).getStringExtra(EXTRA_STATUS));
        setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", save().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadsASavedPlaylist() {
        // The reference is kept before it is cleared, so the reloaded fields can be compared with
        // the saved ones.
        Playlist saved = getCurrentPlaylist();
        save();
        // Clearing the playlist proves that the one checked below came from the file.
        setCurrentPlaylist(null);
        Intent loaded = result(createLoadIntent(host.app, "list.dat"));

        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("list.dat", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("list", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        // Loading also hands the very same object to AudioService.playlist.
        assertSame(playlist, AudioService.playlist);
        assertEquals(saved.collectionId, playlist.collectionId);
        assertEquals(saved.title, playlist.title);
        assertEquals(saved.description, playlist.description);
        assertEquals(saved.imageUrl, playlist.imageUrl);
        assertEquals(saved.storageKey, playlist.storageKey);
        Playlist.Track track = playlist.tracks.get(0);
        assertEquals(1, playlist.tracks.size());
        assertEquals("a.mp3 A first audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void doesNotLoadAStaleMissingOrUnnamedFile() throws Exception {
        save();
        // Sleeping 10 ms makes the file older than the 5 ms maximum age set below, so the load
        // answers STALE.
        Thread.sleep(10);
        Intent stale = result(createLoadIntent(host.app, "list.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", result(createLoadIntent(host.app, "none.dat")).getStringExtra(EXTRA_STATUS));
        // An empty filename is an error broadcast, not PLAYLIST_NOT_LOADED.
        Intent unnamed = result(createLoadIntent(host.app, ""));
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandsWithTheAppsTracksAndSaves() {
        Playlist source = getCurrentPlaylist();
        // The test starts the request directly instead of calling result, because expanding with
        // saving answers twice, EXPANDED then SAVED. Waiting for SAVED ensures both have arrived.
        host.start(request(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audioplayer_1605871377_8596c04f26_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audioplayer_1605871377_8596c04f26_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1605871377_8596c04f26_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1605871377_8596c04f26_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "list.dat"));
        host.runUntil(() -> host.received(BROADCAST_PLAYLIST_SAVED) != null);

        assertEquals("list", host.received(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(source.title, expanded.title);
        assertEquals(source.description, expanded.description);
        assertEquals(source.imageUrl, expanded.imageUrl);
        assertEquals(source.storageKey, expanded.storageKey);
        String[] files = host.app.getResources().getStringArray(R.array.Audioplayer_1605871377_8596c04f26_files);
        String[] titles = host.app.getResources().getStringArray(R.array.Audioplayer_1605871377_8596c04f26_titles);
        String[] types = host.app.getResources().getStringArray(R.array.Audioplayer_1605871377_8596c04f26_track_types);
        // The expanded playlist takes one track per entry in the files array. The last track is
        // matched by index across the parallel resource arrays.
        assertEquals(files.length, expanded.tracks.size());
        Playlist.Track last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1] + titles[files.length - 1] + types[files.length - 1],
                last.file + last.title + last.trackType);
        // Only a non-null description is checked for the last track.
        assertNotNull(last.description);

        setCurrentPlaylist(null);
        // With no current playlist, expanding answers ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", result(request(ACTION_EXPAND)).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsARunningLoad() {
        save();
        Intent error;
        // the load waits to hand its playlist to the player while the cancel comes in
        synchronized (AudioService.class) {
            host.broadcasts.clear();
            host.start(createLoadIntent(host.app, "list.dat"));
            host.runUntil(() -> getStatus(host.app) == PlaylistStatus.FRESH);
            host.start(request(ACTION_CANCEL));
        }
        // Once the monitor is released, the load resumes and reports CANCELLED_LOADING as its
        // error.
        host.runUntil(() -> !host.broadcasts.isEmpty());
        assertEquals(BROADCAST_ERROR, host.broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void answersFromTheStoredStatus() {
        // The test writes to the same preferences file and "STATUS" key that the manager's status
        // queries read.
        SharedPreferences prefs = host.app.getSharedPreferences(
                "com.jallelix.billieeilish.songsoffline.Audioplayer_1605871377_8596c04f26.PlaylistManager", 0);
        String[] statuses = { "LOADING", "EXPANDING", "SAVING", "SAVED" };
        // There is one row per status, and its columns are isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. For example, EXPANDING answers true to all three, while SAVED
        // answers false to all three.
        boolean[][] answers = { { false, true, false }, { true, true, true }, { false, false, true }, { false, false, false } };
        for (int i = 0; i < statuses.length; i++) {
            prefs.edit().putString("STATUS", statuses[i]).commit();
            // The status string is the assertion message, so a failure names the row that broke.
            assertEquals(statuses[i], answers[i][0], isExpanding(host.app));
            assertEquals(statuses[i], answers[i][1], isLoadingOrExpanding(host.app));
            assertEquals(statuses[i], answers[i][2], isSavingOrExpanding(host.app));
        }
    }
}
