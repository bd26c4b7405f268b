package com.velvino.lguklaprojectoffln;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks of one cache file, by key (the track's uri), in least recently used order.
 * Past maxSize entries the least recently used one is dropped and its file deleted; the outcome
 * goes to the DeleteResultListener. State changes go to the StatusListener.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Placeholder for "no map": the service replaces it before it attaches listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Directory of the downloaded files; AudioCacheService sets it from its context. */
    static String directory = "";

    public DeleteResultListener deleteListener;
    public CacheRequest.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            final String path = new File(getDirectory(), item.fileName).getPath();
            if (new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getDirectory() {
        return directory;
    }

    /** The stable key a uri's file is named after. */
    public String getCacheKey(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The cache key plus the extension of the uri's last path segment, if it has one. */
    public String createFileName(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return getCacheKey(uri) + ((dot >= 0) ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "");
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).complete;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized void setComplete(String key, boolean complete) {
        obtain(key).complete = complete;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** Takes over every entry of other; where both hold a key, other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /** Entries in least recently used order, so a map read back keeps that order. */
    synchronized void write(OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.complete);
            }
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.complete = in.readBoolean();
            }
        }
        return map;
    }
}
