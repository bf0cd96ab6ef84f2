/*
 * Keeps the audio cache's table from download URI to CacheItem as a bounded least-recently-used
 * map, where evicting an entry whose file is complete also deletes that file in the background.
 * The setters create missing entries through entry(), and lookups through get count as use, moving
 * an entry to the most recent end. save writes the entries as a JSON array in that usage order and
 * load puts them back in the same order, so recency survives a round trip.
 */
package com.ralsania;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Download URI -> CacheItem, holding at most capacity entries. Past the capacity the least
 * recently used entry goes and its file is deleted. Methods are synchronized because the saver
 * and updater services read and write maps on their worker threads.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String filepath, String filename, boolean success);
    }

    /**
     * With capacity 0, a newly put entry is at once its own eldest and is removed, since size 1
     * exceeds 0, so EMPTY stays empty and setters on it only change a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Folder of the cached files, set by AudioplayerApplication when the process starts.
     */
    static File directory;

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insertion of a new key; with capacity 3, the fourth put makes size
            // 4, so the least recently used entry is dropped and removed.
            if (size() <= capacity) {
                return false;
            }
            drop(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void drop(final String key, CacheItem item) {
        // Only an entry whose file is complete has a file to remove; the delete runs as an
        // AsyncTask, and the listener, read when the result arrives, gets the entry's key, the
        // file's path and whether the delete succeeded.
        if (item.available) {
            final String path = new File(directory, item.fileName).getPath();
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and then added under this one's, so
        // the two locks are never held together; the added CacheItem objects are shared with the
        // other map, and each insertion can evict entries past the capacity.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    String getDirectory() {
        return directory.getPath();
    }

    String getFilePath(String key) {
        return new File(directory, getFileName(key)).getPath();
    }

    /**
     * The name the entry was given, else the last segment of the URI.
     */
    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        // A key whose path ends in /music/song.mp3 yields song.mp3; a null key or one with no path
        // segment yields the empty string, and getFilePath then names the directory itself.
        String name = key == null ? null : Uri.parse(key).getLastPathSegment();
        return name == null ? "" : name;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh READY item that is not stored, so changes made to it never
        // reach the map.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Creates the entry when it is missing, then tells the status listener.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // The listener is read once and called after the lock is released, on the caller's thread.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setStatus(String path, int mimeType, CacheItem.Status status) {
        // The mime type and the status are set in two locked steps, so the listener already sees
        // the new mime type when it is told of the status.
        synchronized (this) {
            entry(path).mimeType = mimeType;
        }
        setStatus(path, status);
    }

    synchronized void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    synchronized void setTempPath(String key, String tempPath) {
        entry(key).tempPath = tempPath;
    }

    /**
     * Callers hold the lock; a new entry takes its file name from getFileName, and its put can
     * evict the least recently used entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the entries, least recently used first, so that load keeps their order.
     */
    void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // An access-ordered map iterates from least to most recently used; the JSON is built
            // under the lock but written after it, and JSONException is turned into IOException so
            // callers handle one failure type.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("available", item.available)
                        .put("fileName", item.fileName)
                        .put("tempPath", item.tempPath)
                        .put("progress", item.progress)
                        .put("mimeType", item.mimeType));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Throws FileNotFoundException when there is no file, and IOException when it can't be read.
     */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            new DataInputStream(in).readFully(data);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.available = object.getBoolean("available");
                item.fileName = object.getString("fileName");
                item.tempPath = object.getString("tempPath");
                item.progress = object.getInt("progress");
                item.mimeType = object.getInt("mimeType");
                // Entries go in file order, so the last one saved ends up most recent; loading
                // five entries at capacity 3 drops the first two, deleting their files if
                // available, and with no delete listener nothing reports it.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
