/*
 * Process-wide disk cache that stores Serializable objects under int keys through DiskLruCache,
 * one value per entry. init must run first; until then getInstance returns null, and calling init
 * again replaces the instance. Every operation is synchronized and swallows failures: errors are
 * logged, put and remove then do nothing, and get returns null.
 */
package com.galtelio.edu.zxapp.commons;

import com.galtelio.edu.commons.serialization.ObjectSerializer;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

/**
 * 序列化对象缓存，保存在磁盘上，重启后仍然有效；版本号变化时旧缓存作废。
 */
public class ObjectCache {

    /**
     * 2 MiB cap; DiskLruCache evicts the least recently used entries once the total exceeds it.
     */
    private static final long MAX_SIZE = 2 * 1024 * 1024;

    private static ObjectCache instance;

    private DiskLruCache diskCache;

    private ObjectCache(DiskLruCache diskCache) {
        this.diskCache = diskCache;
    }

    public static void init(File dir, int version) throws IOException {
        // The value count of 1 matches stream index 0, which put and get use.
        instance = new ObjectCache(DiskLruCache.open(dir, version, 1, MAX_SIZE));
    }

    public static ObjectCache getInstance() {
        return instance;
    }

    public synchronized void put(int key, Object value) {
        try {
            // Keys are the decimal text of the int, so 42 is stored as "42".
            DiskLruCache.Editor editor = diskCache.edit(String.valueOf(key));
            OutputStream out = editor.newOutputStream(0);
            try {
                // The cast throws for a value that is not Serializable; the exception is logged
                // and the entry is not committed.
                out.write(ObjectSerializer.serialize((Serializable) value));
            } finally {
                out.close();
            }
            editor.commit();
            // Flushing after every commit writes the journal right away, rather than leaving it to
            // the cache's own timing.
            diskCache.flush();
        } catch (Exception e) {
            AppLogger.error("err", e);
        }
    }

    public synchronized Object get(int key) {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(String.valueOf(key));
            // A missing key returns null, the same as a failed read, so callers cannot tell the
            // two apart.
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            try {
                return ObjectSerializer.deserialize(IOUtils.toByteArray(in));
            } finally {
                // Runs after the bytes have been read, and closing the snapshot also closes its
                // stream.
                snapshot.close();
            }
        } catch (Exception e) {
            AppLogger.error("err", e);
            return null;
        }
    }

    public synchronized void remove(int key) {
        try {
            diskCache.remove(String.valueOf(key));
        } catch (IOException e) {
            AppLogger.error("err", e);
        }
    }
}
