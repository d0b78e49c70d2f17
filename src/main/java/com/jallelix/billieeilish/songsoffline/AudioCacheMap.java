package com.jallelix.billieeilish.songsoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of the audio cache by key (the URL they come from). It holds at most the size it is
 * given: past that, the least recently used unpinned item is dropped and its file deleted.
 * A cache file holds one map's items; the saver, the loader and the updater read and write it here.
 */
public class AudioCacheMap {
    /** Reports each file that the map deletes itself. */
    public interface ErrorListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheOperations.StatusListener statusListener;
    ErrorListener errorListener;

    private final int size;
    /** In access order, so the first item is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, ErrorListener errorListener) {
        this.size = size;
        this.errorListener = errorListener;
    }

    public synchronized boolean isDownloading(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
    }

    /** True when the key's file has been fetched and is still at its recorded path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cachePath.length() > 0 && new File(item.cachePath).exists()
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The app's folder for cached audio on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.jallelix.billieeilish.songsoffline/audio").getAbsolutePath();
    }

    /** The same path for the same key: a name made from the URL, keeping its extension. */
    public String createCachePath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getAbsolutePath();
    }

    public synchronized void setCachePath(String key, String path) {
        item(key).cachePath = path;
    }

    public synchronized String getCachePath(String key) {
        return getItem(key).cachePath;
    }

    public synchronized String getCacheFileName(String key) {
        return new File(getCachePath(key)).getName();
    }

    /** Puts the other map's items into this one. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged;
        synchronized (other) {
            merged = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : merged)
                items.put(item.key, item);
            trim(null);
        }
    }

    /** Writes the items to the app's private file of the given name. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.cachePath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
            }
        }
    }

    /** Reads the app's private file of the given name into a new map. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.cachePath = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        return map;
    }

    /** The key's item, added when there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /** Drops least recently used unpinned items, other than keep, while there are too many. */
    private void trim(String keep) {
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > size && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.pinned && !item.key.equals(keep)) {
                iterator.remove();
                File file = new File(item.cachePath);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (errorListener != null)
                        errorListener.onFileDeleted(item.key, item.cachePath, success);
                }
            }
        }
    }
}
