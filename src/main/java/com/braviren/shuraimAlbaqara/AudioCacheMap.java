/*
 * Keeps the state of each audio download in an LruCache keyed by source URI, and turns it into
 * JSON and back. The setters go through obtain, which creates an item on first use, so any setter
 * can add an entry and push the least recently used one out; entryRemoved then deletes that
 * entry's downloaded file and tells entryRemovedListener. Status changes reach statusListener only
 * when the status differs. The loader, saver and updater services call read and write, and the
 * playlist code also uses readFile and writeFile.
 */
package com.braviren.shuraimAlbaqara;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Cache items by URI; once maxSize entries are held the least recently used goes first, and the
 * file of an evicted downloaded entry is deleted. A cache file in the app's files folder holds the
 * items as a JSON array, least recently used first.
 */
public class AudioCacheMap extends LruCache<String, CacheItem> {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    public interface EntryRemovedListener {
        void onEntryRemoved(String fromUri, String toPath, boolean success);
    }

    /**
     * Both listeners are package fields that other code sets and either may be null; each is read
     * into a local before the null check and the call.
     */
    StatusListener statusListener;
    EntryRemovedListener entryRemovedListener;

    public AudioCacheMap(int maxSize, EntryRemovedListener entryRemovedListener) {
        super(maxSize);
        this.entryRemovedListener = entryRemovedListener;
    }

    /**
     * The item for the URI, made when absent; null for an empty URI, which is never held.
     */
    private CacheItem obtain(String uri) {
        if (uri == null || uri.isEmpty()) { return null; }
        CacheItem item = get(uri);
        if (item == null) {
            item = new CacheItem();
            // A put on a full map evicts the least recently used entry, which can delete that
            // entry's file through entryRemoved.
            put(uri, item);
        }
        return item;
    }

    CacheItem getItem(String uri) {
        // Never null: an absent or empty URI gets a new, unstored item with an empty file name,
        // status READY and downloaded false, so changing that item does not change the map.
        CacheItem item = uri == null || uri.isEmpty() ? null : get(uri);
        return item != null ? item : CacheItem.empty();
    }

    boolean hasItem(String uri) {
        return uri != null && !uri.isEmpty() && get(uri) != null;
    }

    boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    void setSize(String uri, int size) {
        CacheItem item = obtain(uri);
        if (item != null) { item.size = size; }
    }

    void setProgress(String uri, int progress, CacheItem.Status statusIfChanged) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.progress = progress;
            if (statusIfChanged != null) { setStatus(uri, statusIfChanged); }
        }
    }

    void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        // The listener fires only on a real change; for example, setting DOWNLOADING twice in a
        // row gives one call.
        if (item != null && item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) { listener.onStatusChanged(uri, status); }
        }
    }

    void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        if (item != null) { item.downloaded = downloaded; }
    }

    void setFileName(String uri, String fileName) {
        CacheItem item = obtain(uri);
        if (item != null) { item.fileName = fileName; }
    }

    String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * No Context is at hand here, so the audio files go into a fixed folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "shuraimAlbaqara").getAbsolutePath();
    }

    /**
     * "" while the item has no file name.
     */
    String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * The URI's last path segment, e.g. "http://host/a/001.mp3" gives "001.mp3".
     */
    String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null && !name.isEmpty() ? name : Integer.toHexString(uri.hashCode());
    }

    /**
     * Puts the entries the other map holds now into this one, keeping their order of use; they
     * replace entries of the same URI.
     */
    void merge(AudioCacheMap other) {
        // snapshot lists entries least recently used first, so putting them in that order keeps
        // their order; if the total exceeds this map's size, this map's own older entries are
        // evicted first, and their downloaded files are deleted.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue) {
        // A put that replaces an entry, or an explicit remove, arrives with evicted false and
        // keeps the file; only an entry pushed out by size loses its file, and only when it was
        // downloaded and has a file name.
        if (evicted && oldValue.downloaded && !oldValue.fileName.isEmpty()) {
            File file = new File(getDirectory(), oldValue.fileName);
            // A file that is already missing also counts as success.
            boolean success = file.delete() || !file.exists();
            EntryRemovedListener listener = entryRemovedListener;
            if (listener != null) { listener.onEntryRemoved(key, file.getAbsolutePath(), success); }
        }
    }

    void write(Context context, String fileName) throws IOException {
        JSONArray items = new JSONArray();
        try {
            // snapshot order is least recently used first, so the puts in read rebuild the same
            // order.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                items.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("progress", item.progress)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writeFile(context, fileName, items.toString());
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for one it cannot read.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        String text = readFile(context, fileName);
        // This map has no removal listener. If the file holds more items than the default size,
        // the first ones are evicted as they are put, and their downloaded files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray items = new JSONArray(text);
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = items.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Missing fields read as "", 0 or false, the same values a new CacheItem has.
                item.fileName = object.optString("fileName");
                item.size = object.optInt("size");
                item.progress = object.optInt("progress");
                // A missing status reads as READY; an unknown name makes valueOf throw
                // IllegalArgumentException, which becomes an IOException below.
                item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.READY.name()));
                item.downloaded = object.optBoolean("downloaded");
                // uri is the only required key; getString throws JSONException when it is missing.
                map.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Reads a text file of the app's files folder; a missing file throws FileNotFoundException.
     */
    static String readFile(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8, the charset writeFile encodes with.
            return bytes.toString("UTF-8");
        }
    }

    static void writeFile(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
