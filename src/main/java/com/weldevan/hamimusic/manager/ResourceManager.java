/*
 * Loads bitmaps for IResourceBean descriptions in the background and caches them through soft
 * references, keyed by signature and variant. asyncLoad picks the sample size and target size for
 * the requested variant and answers synchronously from the cache when a live bitmap exists.
 * Otherwise it reports onLoading and decodes the local file on a fixed thread pool. When that file
 * gives no bitmap and a URL is set, a DownloadImageEvent runs through EventManager, and the file
 * is decoded once the event reports a result. Background results, with failures delivered as a
 * null bitmap, reach onLoaded through a Handler bound to the calling thread.
 */
package com.weldevan.hamimusic.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.Message;

import com.weldevan.hamimusic.event.DownloadImageEvent;
import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;
import com.weldevan.hamimusic.iface.IResourceBean;
import com.weldevan.hamimusic.iface.IResourceCallback;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ResourceManager {
    /**
     * Variant selectors for asyncLoad; the type is also part of the cache key, so each variant is
     * cached separately.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SMALL = 1;
    public static final int TYPE_PAD = 2;

    /**
     * Singleton, created lazily by getInstance.
     */
    private static ResourceManager mManager;
    /**
     * Keyed by signature@type, and guarded by synchronizing on the map itself. Soft references let
     * the garbage collector reclaim bitmaps under memory pressure, after which a lookup misses and
     * the image is loaded again.
     */
    private Map<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * MAX_THREAD is a compile-time constant, so it is already 20 here although it is declared
     * below; loads beyond 20 wait in the pool's queue.
     */
    private Executor mExecutor = Executors.newFixedThreadPool(MAX_THREAD);
    /**
     * Set by init and handed to DownloadImageEvent, so init should run before any load that may
     * need to download.
     */
    private Context mContext;
    public static final int MAX_THREAD = 20;

    private ResourceManager() {
    }

    public void init(Context context) {
        mContext = context;
    }

    public static ResourceManager getInstance() {
        if (mManager == null) {
            mManager = new ResourceManager();
        }
        return mManager;
    }

    public void asyncLoad(final IResourceBean bean, final IResourceCallback callback) {
        asyncLoad(bean, TYPE_DEFAULT, callback);
    }

    /**
     * Removes only the TYPE_DEFAULT entry: for key abc it removes abc@0 and leaves abc@1 and abc@2
     * cached. A null or blank key turns into a null lookup key, which matches nothing because
     * entries are never stored under null.
     */
    public void clearCache(String key) {
        synchronized (mCache) {
            key = genKey(key, TYPE_DEFAULT);
            if (mCache.containsKey(key)) {
                mCache.remove(key);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void clearAllCache() {
        synchronized (mCache) {
            Set<Entry<String, SoftReference<Bitmap>>> set = mCache.entrySet();
            Object[] entries = set.toArray();
            for (int i = 0; i < entries.length; i++) {
                Entry<String, SoftReference<Bitmap>> entry = (Entry<String, SoftReference<Bitmap>>) entries[i];
                Bitmap bitmap = entry.getValue().get();
            }
            // Drops every cached reference while holding the cache lock, then requests a garbage
            // collection so the bitmaps can be reclaimed.
            mCache.clear();
            System.gc();
        }
    }

    /**
     * Must be called on a thread with a Looper, because the Handler below binds to the calling
     * thread; background results are delivered to onLoaded on that thread.
     */
    public void asyncLoad(final IResourceBean bean, final int type, final IResourceCallback callback) {
        if (bean != null) {
            int sampleSizeForType = 0;
            int widthForType = 0;
            int heightForType = 0;
            final String key = bean.getSignature();
            final String path = bean.getPath();
            final String url = bean.getUrl();
            // Unknown types use the default sizes but still get their own cache key; for example,
            // type 5 is cached under sig@5.
            switch (type) {
                default:
                    sampleSizeForType = bean.getInSampleSize();
                    widthForType = bean.getScaleWidth();
                    heightForType = bean.getScaleHeight();
                    break;
                case TYPE_SMALL:
                    sampleSizeForType = bean.getSmallInSampleSize();
                    widthForType = bean.getSmallScaleWidth();
                    heightForType = bean.getSmallScaleHeight();
                    break;
                case TYPE_PAD:
                    sampleSizeForType = bean.getPadInSampleSize();
                    widthForType = bean.getPadScaleWidth();
                    heightForType = bean.getPadScaleHeight();
                    break;
            }
            // Copied into final locals so the Handler, the pool task and the download callback can
            // capture them.
            final int inSampleSize = sampleSizeForType;
            final int scaleWidth = widthForType;
            final int scaleHeight = heightForType;
            final String newKey = genKey(key, type);
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.getData() != null) {
                        if (callback != null) {
                            // msg.obj carries the bitmap, which is null when loading failed.
                            callback.onLoaded((Bitmap) msg.obj, bean);
                        }
                    }
                }
            };
            synchronized (mCache) {
                // A hit whose soft reference has been cleared falls through and is loaded again.
                if (newKey != null && !newKey.trim().equals("") && mCache.containsKey(newKey)) {
                    Bitmap tmpBitmap = null;
                    SoftReference<Bitmap> mRef = mCache.get(newKey);
                    tmpBitmap = mRef.get();
                    if (tmpBitmap != null) {
                        if (callback != null) {
                            // Cache hits are reported synchronously on the calling thread, with no
                            // onLoading call first.
                            callback.onLoaded(tmpBitmap, bean);
                            return;
                        }
                    }
                }
            }
            if (callback != null) {
                // Reported before the background work is queued.
                callback.onLoading(bean);
            }
            mExecutor.execute(new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Message message;
                        Bitmap result = null;
                        if (path != null) {
                            // A sample size above 1 decodes a reduced image: 4 gives a quarter of
                            // each dimension, a sixteenth of the pixels. A sample size of 0 or 1
                            // decodes at full size.
                            if (inSampleSize > 1) {
                                Options options = new Options();
                                options.inSampleSize = inSampleSize;
                                result = BitmapFactory.decodeFile(path, options);
                            } else {
                                result = BitmapFactory.decodeFile(path);
                            }
                        }
                        if (result != null) {
                            // Scaling happens only when both targets are positive; for example,
                            // 120 x 120 resizes any decoded image to exactly 120 x 120, with
                            // filtering.
                            if (scaleWidth > 0 && scaleHeight > 0) {
                                result = Bitmap.createScaledBitmap(result, scaleWidth, scaleHeight, true);
                            }
                            // A blank signature means the bitmap is not cached, but it is still
                            // delivered.
                            if (newKey != null && !newKey.trim().equals("")) {
                                SoftReference<Bitmap> mRef = new SoftReference<Bitmap>(result);
                                synchronized (mCache) {
                                    mCache.put(newKey, mRef);
                                }
                            }
                            message = handler.obtainMessage(0, result);
                            handler.sendMessage(message);
                        } else {
                            // A null path, or a file that does not decode, falls back to
                            // downloading when a URL is set.
                            if (url != null) {
                                DownloadImageEvent event = DownloadImageEvent.getInstance(bean, mContext);
                                event.addCallback(new IEventCallback() {

                                    @Override
                                    public void result(Event event, Object result) {
                                        // After the download reports, the image is read from
                                        // bean.getPath() and sized the same way as above. If
                                        // decoding still fails, a null bitmap is delivered and
                                        // nothing is cached.
                                        Bitmap bitmap = null;
                                        if (inSampleSize > 1) {
                                            Options options = new Options();
                                            options.inSampleSize = inSampleSize;
                                            bitmap = BitmapFactory.decodeFile(bean.getPath(), options);
                                        } else {
                                            bitmap = BitmapFactory.decodeFile(bean.getPath());
                                        }
                                        if (bitmap != null) {
                                            if (scaleWidth > 0 && scaleHeight > 0) {
                                                bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                                            }
                                            if (newKey != null && !newKey.trim().equals("")) {
                                                SoftReference<Bitmap> mRef = new SoftReference<Bitmap>(bitmap);
                                                synchronized (mCache) {
                                                    mCache.put(newKey, mRef);
                                                }
                                            }
                                        }
                                        // Posting through the handler hands delivery back to the
                                        // thread that called asyncLoad, whichever thread the event
                                        // reports on.
                                        Message message = handler.obtainMessage(0, bitmap);
                                        handler.sendMessage(message);
                                    }

                                    @Override
                                    public void progress(Event event, int progress, String tag) {
                                    }

                                });
                                EventManager.getInstance().execute(event);
                            } else {
                                // With no file and no URL, a null bitmap is reported.
                                handler.sendMessage(handler.obtainMessage(0, null));
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // Running out of memory while decoding or scaling is handled like any
                        // other failure and reported as a null bitmap.
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(0, null));
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(0, null));
                    }
                }
            });
        }
    }

    /**
     * Appends @ and the type: signature abc with TYPE_SMALL gives abc@1. A null or blank signature
     * gives null, which asyncLoad treats as not cacheable.
     */
    private String genKey(String key, int type) {
        if (key != null && !key.trim().equals("")) {
            StringBuilder sb = new StringBuilder(key).append("@").append(type);
            return sb.toString();
        }
        return null;
    }
}
