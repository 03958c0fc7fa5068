package com.dorvarel.lagu_nazia_marwiana.offline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the URL the file came from), in order of use. It holds at most
 * capacity items: past that, the least recently used one is dropped, its file deleted and
 * deleteListener told the outcome. The service thread and the saver's worker share a map, so
 * every access is synchronized.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Appended to an item's file path for the file that a download in progress writes. */
    static final String TEMP_SUFFIX = ".part";

    private static String cacheDirectory = "";

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity)
                return false;
            String path = eldest.getValue().path;
            if (path.length() > 0) {
                File file = new File(path);
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    /** Returns the key's item, created READY when the key is new. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    boolean isInCache(String key) {
        return getItem(key).downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /** A file in the cache folder whose name is the key with every unsafe character as '_'. */
    String createFilePath(String key) {
        return new File(cacheDirectory, key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /** Puts the other map's items into this one; an item of the other map wins over its twin here. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * The file form: the item count, then per item, least recently used first, its key, path,
     * downloaded flag, state name and progress.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        try {
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = item(data.readUTF());
                item.path = data.readUTF();
                item.downloaded = data.readBoolean();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.progress = data.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
