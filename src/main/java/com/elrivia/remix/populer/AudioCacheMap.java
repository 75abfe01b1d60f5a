/*
 * Each entry is a CacheItem with a cached flag, a download state, a file path and a progress
 * value. Methods that write create the entry on demand, while reads of an unknown URI return
 * defaults without adding one. setStatus also notifies statusListener outside the lock, and merge
 * deletes files that lose their entry and reports each deletion to deleteListener. load and save
 * handle the same four JSON fields, so a field added to CacheItem must be added to both.
 */
package com.elrivia.remix.populer;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by source URI. Screens' background tasks and the cache
 * services use it from several threads, so every access is synchronized. A cache file holds the
 * entries as one JSON object in the app's files folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /** Stands for "no map"; it is never given listeners or entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called on whichever thread calls setStatus, after the map's lock has been released.
     */
    public ServiceHolder.Listener statusListener;
    public DeleteListener deleteListener;

    /**
     * Keeps insertion order, so save writes entries in the order they were first added; replacing
     * a value keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock; load calls it on a map no other thread can see yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Folds other's entries into this map. An entry of other replaces this one's unless only this
     * one is cached; a cached file that loses its entry this way is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Copying other's entries under its own lock first means the two locks are never held at
        // once, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem theirs = entry.getValue();
            String dropped = null;
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                // A downloaded entry beats one that is not: if mine is cached and theirs is not,
                // mine stays.
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                // Example: mine cached at /a and theirs at /b marks /a for deletion; if theirs
                // also names /a, the file is kept.
                if (mine != null && mine.cached && mine.fileName != null && !mine.fileName.equals(theirs.fileName)) {
                    dropped = mine.fileName;
                }
                items.put(entry.getKey(), theirs);
            }
            // The file is deleted outside the lock, so file I/O never holds up other callers.
            if (dropped != null) {
                boolean deleted = new File(dropped).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), dropped, deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        // The listener runs after the lock is released, so a slow listener does not block other
        // threads.
        ServiceHolder.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI reads as NONE and no entry is added.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * For a source URI in the map, its stored path ("" if none). Anything else is taken as a
     * cached file's name or path: an absolute path as is, a name inside the cache folder.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null) {
            return item.fileName == null ? "" : item.fileName;
        }
        if (uri == null) {
            return "";
        }
        // Example: "/x/song.mp3" comes back unchanged, while "abc_song.mp3" becomes that name
        // inside getCacheFolder().
        return uri.startsWith("/") ? uri : new File(getCacheFolder(), uri).getPath();
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).fileName = path;
    }

    /** The same URI always yields the same path: its hash, then its last path segment. */
    public String generateFilePath(String uri) {
        // Example: "x/a/song.mp3?t=1" loses "?t=1", keeps "song.mp3", and gives cacheFolder/<hex
        // of the full uri's hashCode>_song.mp3. Characters outside [A-Za-z0-9._-] become "_". The
        // hash is taken before stripping, so two URIs that differ only in their query get
        // different files.
        String name = uri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public String getCacheFolder() {
        return String.valueOf(StorageUtils.cacheFolder);
    }

    /** A copy of the entry, or an empty item for an unknown URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized void setProgress(String uri, int position) {
        item(uri).progress = position;
    }

    /** Reads the named cache file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // The whole file is read into memory, because JSONObject parses from one complete string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file; the loop also stops on 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.cached = entry.optBoolean("cached");
            // A state name not in CacheState throws IllegalArgumentException, which
            // AudioCacheLoader and AudioCacheUpdater report as ERROR.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            // save leaves out a null fileName, because JSONObject.put with null removes the key;
            // the null fallback here restores it.
            item.fileName = entry.optString("fileName", null);
            item.progress = entry.optInt("progress");
        }
        return map;
    }

    /**
     * Holds the map's lock for the whole write, so the file reflects a single state of the map.
     */
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("state", item.state.name())
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any existing file of that name with one that only this app can
        // read.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
