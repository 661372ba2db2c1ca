/*
 * Keeps one process-wide in-memory cache of decoded bitmaps keyed by URL, and fills ImageViews
 * from it or from the network. loadImage tags the view with its URL and shows a live cached bitmap
 * at once. On a miss it downloads and decodes on the shared ExecutorUtils pool, stores the result
 * through putBitmap, and posts it back to the view's thread. The view is only updated if its tag
 * still matches. pendingImageViews is shared state that loadImage fills and clearCache empties
 * together with the cache.
 */
package com.renvozo.library.openaccount.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class BitmapCache {

    /**
     * volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see the reference before the constructor has finished.
     */
    private static volatile BitmapCache instance;
    private LruCache<String, Bitmap> memoryCache;

    /**
     * Each URL with a download started maps to a weak reference of the view that asked for it, so
     * the map does not keep views alive. A second request for the same URL replaces the entry.
     */
    HashMap<String, WeakReference<ImageView>> pendingImageViews = new HashMap<>();

    private BitmapCache() {

        if (memoryCache == null) {
            // Heap size in KiB: for a 256 MiB heap, 268435456 / 1024 = 262144, giving a cacheSize
            // of 32768 KiB.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // The capacity is an eighth of the maximum heap in KiB, the unit of sizeOf below.
            int cacheSize = maxMemory / 8;

            memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return sizeOfBitmap(key, value);
                }

                protected int sizeOfBitmap(String key, Bitmap value) {
                    // Pixel bytes converted to KiB with integer division: a 1000x1000 ARGB_8888
                    // bitmap has 4000 row bytes, so 4000 * 1000 / 1024 = 3906. Anything under 1
                    // KiB counts as 0 against the capacity.
                    return value.getRowBytes() * value.getHeight() / 1024;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    onBitmapRemoved(evicted, key, oldValue, newValue);
                }

                protected void onBitmapRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                }
            };
        }
    }

    /**
     * The lock is taken only while the instance is still null, so later calls cost a single
     * volatile read.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * Clearing the pending map does not stop downloads already queued: each task holds its own
     * weak reference, so it still caches its result and updates its view.
     */
    public void clearCache() {
        if (memoryCache != null) {
            if (memoryCache.size() > 0) {
                OpenAccountSdkLog.debug("mMemoryCache.size() " + memoryCache.size());
                memoryCache.evictAll();
                OpenAccountSdkLog.debug("mMemoryCache.size()" + memoryCache.size());
            }
            if (pendingImageViews != null) {
                pendingImageViews.clear();
            }
        }
    }

    /**
     * The first bitmap stored for a key wins, and a later one is only logged. A null key or a null
     * bitmap is ignored. The null check short-circuits before the key reaches LruCache.get.
     */
    public synchronized void putBitmap(String key, Bitmap bitmap) {
        if (key == null || memoryCache.get(key) == null) {
            if (key != null && bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        } else {
            OpenAccountSdkLog.debug("the res is aready exits");
        }
    }

    /**
     * A hit also marks the entry as most recently used, so it is the last to be evicted. loadImage
     * only calls this with a non-empty URL.
     */
    public synchronized Bitmap getBitmap(String key) {
        Bitmap bitmap = memoryCache.get(key);
        return key != null ? bitmap : null;
    }


    public void loadImage(final ImageView imageView, final String url) {
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }

        OpenAccountSdkLog.debug(url);
        // The view remembers the url it shows last, so an older download never replaces it.
        imageView.setTag(url);
        final Bitmap bitmap = getBitmap(url);
        // A recycled bitmap still in the cache counts as a miss, so the image is downloaded again.
        if (BitmapUtils.isBitmapAlive(bitmap)) {
            imageView.setImageBitmap(bitmap);
        } else {
            final WeakReference<ImageView> reference = new WeakReference<>(imageView);
            pendingImageViews.put(url, reference);
            // Network access and decoding run on the shared pool, off the calling thread.
            ExecutorUtils.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    BufferedInputStream inputStream = null;
                    try {
                        inputStream = new BufferedInputStream(new URL(url).openStream());
                        bitmap = BitmapUtils.decodeBitmapFromStream(inputStream);
                    } catch (Exception e) {
                        OpenAccountSdkLog.debug(e.toString());
                        e.printStackTrace();
                    } finally {
                        // The stream is closed on every path, including a failed decode. It is
                        // still null if the URL or openStream threw.
                        IoUtils.closeQuietly(inputStream);
                    }
                    if (bitmap != null) {
                        final Bitmap bitmap1 = bitmap;
                        // If two downloads for the same URL race, putBitmap keeps the one that
                        // arrived first, while each view still shows its own decoded copy.
                        putBitmap(url, bitmap);
                        if (pendingImageViews != null) {
                            final ImageView targetView = reference.get();
                            if (targetView != null) {
                                // setImageBitmap must run on the view's UI thread, so the result
                                // is posted there.
                                targetView.post(new Runnable() {
                                    final ImageView imageView;
                                    final Bitmap bitmapToShow;

                                    @Override
                                    public void run() {
                                        // The tag is compared when the runnable runs, not when the
                                        // download ended, so any loadImage on this view handled
                                        // before it still takes precedence.
                                        if (url.equals(imageView.getTag())) {
                                            imageView.setImageBitmap(bitmapToShow);
                                        }
                                    }

                                    {
                                        // The instance initializer copies the captured locals into
                                        // final fields before run can execute.
                                        imageView = targetView;
                                        bitmapToShow = bitmap1;
                                    }
                                });
                            }
                        }
                    } else {
                        OpenAccountSdkLog.debug("bitmap is null");
                    }
                }
            });
        }
    }


}
