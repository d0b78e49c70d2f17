package com.jallelix.billieeilish.songsoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its ids, what is shown for it, and its tracks.
 */
public class Playlist {
    public final String playlistId;
    public final String collectionId;
    public String title;
    public String description;
    public String imageUrl;
    public String storageKey;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String playlistId, String collectionId) {
        this.playlistId = playlistId;
        this.collectionId = collectionId;
    }

    /** Makes the playlist that a loaded file holds. */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.playlistId, file.playlist.collectionId);
        title = file.playlist.title;
        description = file.playlist.description;
        imageUrl = file.playlist.imageUrl;
        storageKey = file.playlist.storageKey;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * Reads and writes a playlist as the app's private file of a given name. Setting the state to
     * CANCELLED from another thread stops a read or write in progress.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, MISSING, CANCELLED }

        volatile FileState state = FileState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the file; returns with nothing read once cancelled. */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled())
                return;
            state = FileState.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                timestamp = in.readLong();
                Playlist read = new Playlist(readString(in), readString(in));
                read.title = readString(in);
                read.description = readString(in);
                read.imageUrl = readString(in);
                read.storageKey = readString(in);
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled())
                        return;
                    read.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = read;
                if (!isCancelled())
                    state = FileState.DONE;
            } catch (FileNotFoundException e) {
                state = FileState.MISSING;
                throw e;
            }
        }

        /** Writes the file, stamped with the time of saving; throws once cancelled. */
        void save(Context context, String fileName) throws IOException {
            state = FileState.WRITING;
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                for (String text : new String[] { playlist.playlistId, playlist.collectionId, playlist.title,
                        playlist.description, playlist.imageUrl, playlist.storageKey })
                    writeString(out, text);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    if (isCancelled())
                        throw new IOException("Saving " + fileName + " was cancelled");
                    for (String text : new String[] { track.file, track.title, track.description, track.trackType })
                        writeString(out, text);
                }
            }
            if (!isCancelled())
                state = FileState.DONE;
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String text) throws IOException {
            out.writeBoolean(text != null);
            if (text != null)
                out.writeUTF(text);
        }
    }

    /** Builds a playlist from its fields and track arrays; cancel() stops it. */
    public static class PlaylistBuilder {
        public enum BuilderState { BUILDING, RUNNING, BUILT, CANCELLED }

        volatile BuilderState state = BuilderState.BUILDING;
        String title;
        String description;
        String imageUrl;
        String storageKey;
        private final Playlist playlist;
        private volatile boolean cancelled;

        PlaylistBuilder(String playlistId, String collectionId) {
            playlist = new Playlist(playlistId, collectionId);
        }

        /** Adds one track per file, with the texts at the same index of the other arrays. */
        PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderState.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            state = cancelled ? BuilderState.CANCELLED : BuilderState.BUILDING;
            return this;
        }

        Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.storageKey = storageKey;
            state = cancelled ? BuilderState.CANCELLED : BuilderState.BUILT;
            return playlist;
        }

        void cancel() {
            cancelled = true;
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        private static String at(String[] texts, int index) {
            return texts != null && index < texts.length ? texts[index] : null;
        }
    }
}
