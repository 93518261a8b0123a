/*
 * Hands out reusable pixel buffers keyed by string, so a caller asking again with the same key and
 * size gets the same int[], byte[] or Bitmap instead of a new allocation. The single instance from
 * getInstance holds three maps of soft references, which lets the garbage collector reclaim
 * buffers under memory pressure; the next request then allocates afresh. Each getter returns the
 * cached buffer only when its length or dimensions match the request, and otherwise allocates a
 * new one and replaces the entry. remove drops the key from all three maps.
 */
package com.ralvovo.dragon.media;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MediaBufferCache {
    // also used as the lock for the bitmap cache
    private static final String TAG = "l0";
    private static MediaBufferCache instance = null;

    protected HashMap<String, SoftReference<int[]>> intArrayCache;
    protected HashMap<String, SoftReference<Bitmap>> bitmapCache;
    protected HashMap<String, SoftReference<byte[]>> byteArrayCache;

    private MediaBufferCache() {
        intArrayCache = new HashMap<String, SoftReference<int[]>>();
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        byteArrayCache = new HashMap<String, SoftReference<byte[]>>();
    }

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls build only
     * one.
     */
    public static synchronized MediaBufferCache getInstance() {
        if (instance == null) {
            instance = new MediaBufferCache();
        }
        return instance;
    }

    /**
     * Returns null for a null or empty key or a non-positive size; a recycled or differently sized
     * cached bitmap is replaced by a new ARGB_8888 one.
     */
    public Bitmap getBitmap(String key, int width, int height) {
        if (key == null || key.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }

        Bitmap buffer = null;
        SoftReference<Bitmap> ref;
        synchronized (TAG) {
            ref = bitmapCache.get(key);
        }
        if (ref != null) {
            buffer = ref.get();
            // reuse the cached bitmap only if the size matches
            if (null != buffer && !buffer.isRecycled() &&
                    buffer.getWidth() == width && buffer.getHeight() == height) {
                // cache hits
                return buffer;
            }
        }

        // no cache or cache expired
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        synchronized (TAG) {
            bitmapCache.put(key, new SoftReference<Bitmap>(buffer));
        }

        return buffer;
    }

    public byte[] getByteArray(String key, int width, int height) {
        // The buffer holds one and a half bytes per pixel: 640 by 480 gives 640*480*3/2 = 460800
        // bytes.
        int bufferSize = width * height * 3 / 2;
        byte[] buffer = null;
        if (byteArrayCache.containsKey(key)) {
            buffer = byteArrayCache.get(key).get();
            // todo remove a cache if the size mis-match
            // cache hits
            if (null != buffer && buffer.length == bufferSize) {
                return buffer;
            }
        }

        // no cache or cache expired
        buffer = new byte[bufferSize];
        byteArrayCache.put(key, new SoftReference<byte[]>(buffer));

        return buffer;
    }

    /**
     * Length is width times height, one int per pixel; for example, 320 by 240 needs 76800
     * entries.
     */
    public int[] getIntArray(String key, int width, int height) {
        int[] buffer = null;
        if (intArrayCache.containsKey(key)) {
            buffer = intArrayCache.get(key).get();
            // todo remove a cache if the size mis-match
            // cache hits
            if (null != buffer && buffer.length == width * height) {
                return buffer;
            }
        }

        // no cache or cache expired
        buffer = new int[width * height];
        intArrayCache.put(key, new SoftReference<int[]>(buffer));

        return buffer;
    }

    public void remove(String key) {
        intArrayCache.remove(key);
        synchronized (TAG) {
            bitmapCache.remove(key);
        }
        byteArrayCache.remove(key);
    }
}
