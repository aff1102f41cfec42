/*
 * Tracks, for each audio source key, where its cached copy lives, whether it is downloaded, its
 * download state and its progress. Entries sit in a size-bounded, access-ordered map, and an
 * overflow deletes the evicted entry's file. Every accessor that touches entries is synchronized
 * on the map, and mergeFrom also locks the other map, so the loader, saver and updater services
 * can share one instance. save and load write and read a binary file of key, path, flag and state;
 * progress is not written, so it comes back as zero.
 */
package com.LorsaNia.zongi;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Zero-capacity map: each insertion is evicted at once, so it never holds an entry, and
     * setters on it write to items that are already dropped.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told after each eviction of a downloaded item, with whether its file was deleted.
     */
    DeleteListener deleteListener;
    /**
     * When set, told of every setState call, with the key and the new state.
     */
    CacheManager.StatusListener statusListener;

    // Keyed by source URI, least recently used first.
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, sets access order, so get and put move an entry to the end and
        // the first entry is the least recently used. removeEldestEntry runs after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with maxEntries 3, the put of a fourth distinct key makes the size 4,
                // and the least recently touched entry is dropped.
                if (size() <= maxEntries) return false;
                CacheItem item = eldest.getValue();
                // Only downloaded items have a file to delete. The entry is removed either way,
                // and a failed delete shows only as the false result flag.
                if (item.downloaded) {
                    boolean result = new File(item.path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onDeleted(eldest.getKey(), item.path, result);
                }
                return true;
            }
        };
    }

    /**
     * Get-or-create: every setter goes through here, so setting any field on an unknown key adds
     * an entry with an empty path and READY state, and may evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not change access order, unlike the get used by the other lookups.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * An unknown key reads as not downloaded through getItem's detached placeholder, and no entry
     * is added.
     */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Needs no lock because it reads no map state. The name-based UUID gives the same URI the same
     * file every time. Example: a URI ending in /song.mp3 gives <dir>/<uuid>_song.mp3, and a URI
     * with no path segment gets no suffix.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(uri.getBytes())
                + (name != null ? "_" + name : "");
    }

    public String getDirectory() {
        // A Zongi folder under the external storage root; building the path does not create the
        // folder.
        return new File(Environment.getExternalStorageDirectory(), "Zongi").getPath();
    }

    /**
     * Reverse lookup by linear scan, and iterating does not reorder entries. Returns an empty
     * string when no entry has that path.
     */
    public synchronized String getFileName(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) return entry.getKey();
        }
        return "";
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * setState takes this same lock again, which is allowed because the lock is reentrant, so the
     * status listener already sees the new progress.
     */
    public synchronized void setProgressAndState(String key, int progress,
            CacheItem.CacheState state) {
        item(key).progress = progress;
        setState(key, state);
    }

    /**
     * For an unknown key this returns a fresh CacheItem that is not in the map, so writes to it
     * are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    // Takes the other map's entries that this one lacks, or holds undownloaded
    // where the other has them downloaded.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The taken entries are the same CacheItem objects in both maps, so later changes through
        // either map show in both. Each put can evict this map's eldest entry and delete its file.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // The cache file holds, for each entry: key, path, downloaded flag and state.
    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            // The count comes first so load knows how many records to read. writeUTF limits each
            // string to 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                // Stored by enum name, so renaming a CacheState constant makes older files fail to
                // load.
                out.writeUTF(item.state.name());
            }
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        // Loaded maps get no delete listener, so their evictions are not reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // Records are re-inserted in file order, which is the saved access order, so recency
            // survives a save and load. If the file has more records than the cache size, only the
            // newest are kept, and the files of evicted downloaded records are deleted.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name. A truncated file
                // throws EOFException, which is an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
        }
        return map;
    }
}
