/*
 * Process-wide data layer for stickers. It keeps sticker, feature and keyword lists in three
 * DualCache instances, held in RAM and written to disk as Gson JSON passed through
 * CipherUtils.process. It pages sticker lists out of fixed 40-item server blocks, stores
 * server-sent settings in AppSetting, maps image urls to files in the images directory, fetches
 * those files and runs the token-then-Qiniu upload. Setup is ordered: initCaches(Context) attaches
 * the context and, on its first call only, schedules cleanup, initialises HttpManage and, unless
 * disabled, calls startup, which builds the caches and five seconds later starts the retrying
 * settings fetch. The list methods submit tasks to ThreadPools that post a cached answer first
 * unless forced, then ask HttpManage, write the result back to the cache and post to the main
 * thread. Returned TaskHandle or Future objects go to cancelRequest, and cleanExpiredImages trims
 * the images directory oldest-first through scheduleCacheCleanup.
 */
package com.elrirel.mode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import analytics.AppSetting;
import analytics.EmojiCache;
import app.apprentice.UserDataLayer;
import app.async.Cancelable;
import app.callback.ActionCallback;
import callback.ResultCallback;
import app.callback.ResultCallback2;
import app.util2.AppLogger;
import app.util2.CipherUtils;
import app.util2.Md5Utils;
import app.util2.ThreadPools;
import app.util2.UrlUtils;
import app.config.MakerHub;
import app.picker.LoadingDialog;

import com.facebook.common.internal.Preconditions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elrirel.R;
import com.elrirel.data.MyEmojiSettingsResult;
import com.elrirel.data.MyHttpResList;
import com.elrirel.data.MySettingItem;
import com.elrirel.data.MyStickerFeautureItem;
import com.elrirel.data.MyStickerItem;
import com.elrirel.data.QiNiuUploadUrlItem;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.UploadInputInfo;
import com.elrirel.network.HttpManage;
import com.elrirel.network.HttpManage.DownloadCallback;
import com.elrirel.network.HttpManage.TransferListener;
import com.elrirel.network.HttpManage.eTYNetworkStatus;
import com.elrirel.utils.FileUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.vincentbrison.openlibraries.android.dualcache.Builder;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;
import com.vincentbrison.openlibraries.android.dualcache.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.SizeOf;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class EmojiDataLayer extends EmojiCache {
    /**
     * Low-level download callback fed by ImageLoadTask and DownloadCallbackAdapter. onSuccess
     * carries the request url, the local file path the data was written to, and a file name.
     * downloadAsync and downloadWithDialog adapt it to their own callback types.
     */
    public static interface DownloadListener {
        void onProgress2(final String requestUrl, final long currentBytes, final long totalBytes);

        void onError(eTYNetworkStatus status, Exception error);

        public void onSuccess(final String requestUrl, final String filePath, String fileName);
    }

    /**
     * Callback used by the list, category, upload-token and download methods. In HotListTask and
     * NewListTask, totalCall is 2 on an error that follows an already posted cached slice and 1
     * otherwise. Every other caller in this class passes 1.
     */
    public static interface ResultListener<T> {
        /**
         * result listener
         *
         * @param data      data
         * @param totalCall how many times called api
         */
        public void onFinish(T data, int totalCall);

        /**
         * on progress for any data upload or download
         *
         * @param requestUrl url requested
         * @param current    current progress
         * @param total      total progress
         * @param totalCall  how many times called api
         */
        public void onProgress(final String requestUrl, final long current, final long total, int totalCall);


        /**
         * @param status    error status
         * @param error     error detail
         * @param totalCall how many times called api
         */
        public void onFailed(final eTYNetworkStatus status, final Exception error, int totalCall);
    }

    /**
     * Upload target returned by requestUploadToken; the four fields are copied one-to-one from the
     * single QiNiuUploadUrlItem the server returns. FileUploadTask uses savedKey and uploadToken
     * for the Qiniu put and reports dataStoreUrl to its callback.
     */
    public static class UploadResult {
        public String uploadToken;
        public String dataStoreUrl;
        public String savedKey;
        public boolean alreadyExists;
    }
    /**
     * Snapshot of one image file's modification time and length, taken at the start of
     * cleanExpiredImages so sorting and size accounting use fixed values even if a file is touched
     * while cleanup runs.
     */
    public static class CacheEntry {
        public long lastModified;
        public long size;

        public CacheEntry(long modfied, long size) {
            this.lastModified = modfied;
            this.size = size;
        }
    }

    /**
     * Inserted into the category cache key by getCategories and getCachedCategories, so different
     * suffixes keep separate category lists.
     */
    public String regionSuffix = "";
    /**
     * Byte count that trackCacheSize compares its running total against: once more than 10 MB
     * (10,485,760 bytes) has been added since the last reset, a cleanup is scheduled.
     */
    public final long lowSpaceThreshold = 10 * 1024 * 1024;
    /**
     * Used as the empty default throughout: the category value that sends getHotStickers to
     * getNewStickers, the text put into cache keys for a null category, the second argument to
     * every CipherUtils.process call, and the default return of statusMessage.
     */
    public final String emptyValue = "";
    /**
     * Version number passed to each DualCache Builder alongside the cache name.
     */
    public final int cacheVersion2 = 2;
    /**
     * Freshness window for NewListTask: a cached block refreshed less than 30,000 ms ago is
     * answered from cache with no network request.
     */
    public int shortRefreshMs = 30000;
    /**
     * Freshness window for HotListTask, 300,000 ms (five minutes).
     */
    public int longRefreshMs = 300000;
    /**
     * Base weight of 20 (4 + 8 * 2) that the keyword cache's SizeOf adds to the summed string
     * lengths; for example a list of cat and dog weighs 20 + 3 + 3 = 26.
     */
    public final int entryOverhead = 4 + 8 * 2;
    public HashSet<String> pendingKeys = new HashSet<String>();
    /**
     * Disk budget in bytes handed to each of the three DualCaches, 10 MB apiece; they share the
     * emojis directory and are told apart by their cache names.
     */
    public int diskCacheSize2 = 10 * 1024 * 1024;
    /**
     * Used by ImageLoadTask for content, drawable and assets uris; created once in
     * initCaches(Context).
     */
    public com.nostra13.universalimageloader.core.download.a_2 imageDownloader;
    /**
     * Shared HttpManage singleton. Server requests and http downloads go through it, while file
     * bytes are uploaded with Qiniu's UploadManager; initCaches(Context) calls its init before
     * startup runs.
     */
    public HttpManage httpManage = HttpManage.getInstance();
    /**
     * Daemon timer that runs cleanExpiredImages; scheduleCacheCleanup creates it and
     * cleanExpiredImages cancels and clears it, both under cacheLock.
     */
    public Timer cleanupTimer;
    /**
     * Lock guarding reads and writes of cleanupTimer, so a new schedule and the cleanup's own
     * cancel cannot interleave.
     */
    public Object cacheLock = new Object();
    /**
     * Consecutive failed setting fetches seen by refreshSettingsWithRetry; a success resets it to
     * 0, and once it passes 3 no further retry is queued.
     */
    public AtomicInteger settingRetryCount = new AtomicInteger(0);
    //bytes added to the image cache since the last cleanup
    public AtomicInteger cacheBytesCounter = new AtomicInteger(0);
    //size limit of the image cache
    public long diskCacheLimit = 300 * 1024 * 1024;
    /**
     * Wall-clock time of the last successful settings fetch, 0 until one succeeds.
     * refreshEmojiSettings skips any call made within 30,000 ms of it, so failures never throttle
     * the next attempt.
     */
    public long lastSettingFetchTime;

    /**
     * Cancel handle returned by the list and category methods: future is the worker-pool task,
     * cancelToken the in-flight HttpManage request the task starts. cancelRequest prefers
     * cancelToken while it is set and not done. Tasks set future to null when a fresh cache
     * answers, and CategoryFetchTask clears cancelToken when its request ends.
     */
    public class TaskHandle {
        public Future future;
        public app.emoji.TaskHandle cancelToken;
    }

    /**
     * AppSetting key under which the region reported in the first settings item is saved.
     */
    public final String regionSettingKey = "emojisettinguserregionkey";
    /**
     * AppSetting key holding the server stamp from the last settings fetch, kept as a decimal
     * string and sent with the next request.
     */
    public final String lastFetchTimeKey = "emojisettinglastfetchtimekey";
    /**
     * cache of the sticker lists
     */
    public DualCache<MyHttpResList<MyStickerItem>> stickerListCache;
    /**
     * cache of the feature lists
     */
    public DualCache<MyHttpResList<MyStickerFeautureItem>> featureListCache;
    /**
     * cache of the keyword lists
     */
    public DualCache<MyHttpResList<String>> keywordCache;
    /**
     * the current user's region
     */
    public String userRegion;
    /**
     * key cache
     */
    public static HashMap<String, String> keyCache = new HashMap<String, String>();
    /**
     * Maps any string to a lowercased Md5Utils hash, memoized in keyCache under that map's lock; a
     * null or empty memo value counts as a miss. When the map already holds more than 1000 entries
     * it is emptied before the new one goes in, so its size stays bounded at the cost of
     * rehashing. If hashing throws or yields nothing, the input itself is returned and not
     * memoized, so a non-null input always gets a non-null key.
     */
    public static String cacheKeyOf(String key) {
        String result = null;
        synchronized (keyCache) {
            result = keyCache.get(key);
            if (result == null || result.length() <= 0) {
                try {
                    result = Md5Utils.md5OfString(key);
                    if (result != null && result.length() > 0) {
                        result = result.toLowerCase();
                        if (keyCache.size() > 1000) {
                            keyCache.clear();
                        }
                        keyCache.put(key, result);
                    } else {
                        result = key;
                    }
                } catch (Exception e) {
                    Log.e("MyDataLayer", "getUniqueAndValidCacheKey: ", e);
                    result = key;//just return the original one
                }
            }
        }
        return result;
    }

    /**
     * Eagerly created instance returned by getInstance; FileUploadTask and downloadWithDialog
     * reach the data layer through it.
     */
    public static EmojiDataLayer instance = new EmojiDataLayer();

    public EmojiDataLayer() {

    }

    public static EmojiDataLayer getInstance() {
        return instance;
    }

    /**
     * Entry point for setup. attachContext runs on every call, before the ready check, so later
     * callers still update the stored context. The check-and-set of ready happens under this
     * object's lock, so only the first call goes on. That call runs the parent setup, creates the
     * image downloader, schedules the first cleanup, initialises HttpManage and, unless
     * AppSetting.isStartupDisabled(), calls startup.
     */
    @Override
    public void initCaches(Context ctx) {
        AppLogger.error("MyDataLayer", "init datalayer,init:%s", ready);
        attachContext(ctx);
        synchronized (this) {
            if (ready) {
                return;
            }
            ready = true;
        }
        // Runs outside the lock with ready already true, so a concurrent second caller returns
        // while this setup may still be in progress.
        super.initCaches(ctx);
        imageDownloader = new com.nostra13.universalimageloader.core.download.a_2(ctx);
        scheduleCacheCleanup();
        httpManage.init(ctx);
        // The sticker, feature and keyword DualCaches are built only inside startup, so with
        // startup disabled they remain null after this method returns.
        if (!AppSetting.isStartupDisabled()) {
            startup();
        }
    }

    /**
     * Builds the three DualCaches. Each gets a RAM budget of one fifteenth of the JVM's current
     * free memory and a 10 MB disk budget in the emojis app directory, which is created first. A
     * free-memory reading of 1 byte or less is replaced by 1 MB, giving a budget of 69,905; 30 MB
     * free (31,457,280 bytes) gives 2,097,152.
     */
    public void initCaches() {
        int ramCacheSize;
        long freeMemory = Runtime.getRuntime().freeMemory();
        if (freeMemory <= 1) {
            freeMemory = 1024 * 1024;
        }
        File diskCacheDir = FileUtils.getAppDir("emojis", getContext());
        if (!diskCacheDir.isDirectory()) {
            diskCacheDir.mkdirs();
        }
        // The long is cast to int before the division, and the same budget goes to all three
        // caches.
        ramCacheSize = (int) freeMemory / 15;
        stickerListCache = new Builder("httpstickerreslist", cacheVersion2)
                .useReferenceInRam(ramCacheSize,
                        new SizeOf<MyHttpResList<MyStickerItem>>() {
                            // Weighs an entry as 50 plus 50 per item, so a full 40-item block
                            // counts 2,050 and a null list 50; the feature list cache uses the
                            // same rule.
                            int baseSize = 50;

                            @Override
                            public int sizeOf(MyHttpResList<MyStickerItem> data) {
                                int result = baseSize;
                                if (data != null && data.resList != null) {
                                    result += data.resList.size() * baseSize;
                                }
                                return result;
                            }
                        })
                .useSerializerInDisk(diskCacheSize2, diskCacheDir,
                        new CacheSerializer<MyHttpResList<MyStickerItem>>() {

                            @Override
                            public MyHttpResList<MyStickerItem> fromString(String s) {
                                // Disk strings go through CipherUtils.process with emptyValue
                                // before Gson parses them, matching toString below. Any failure is
                                // logged with the raw string and yields null instead of throwing
                                // into the cache.
                                try {
                                    s = CipherUtils.process(s, emptyValue);
                                    Gson gson = new Gson();
                                    return gson.fromJson(s, new TypeToken<MyHttpResList<MyStickerItem>>() {
                                    }.getType());
                                } catch (Exception e) {
                                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", s), e);
                                    return null;
                                }
                            }

                            @Override
                            public String toString(MyHttpResList<MyStickerItem> data) {
                                // Gson writes the list with its full generic type, and the JSON is
                                // then passed through CipherUtils.process; a failure returns null.
                                try {
                                    Gson gson = new Gson();
                                    String raw = gson.toJson(data, new TypeToken<MyHttpResList<MyStickerItem>>() {
                                    }.getType());
                                    return CipherUtils.process(raw, emptyValue);
                                } catch (Exception e) {
                                    Log.e("MyDataLayer", "Failed to toString", e);
                                    return null;
                                }
                            }
                        }).build();

        // Same layout as the sticker list cache, under its own cache name, for feature items.
        featureListCache = new Builder("httpstickerfeaturereslist", cacheVersion2)
                .useReferenceInRam(ramCacheSize,
                        new SizeOf<MyHttpResList<MyStickerFeautureItem>>() {
                            int baseSize = 50;

                            @Override
                            public int sizeOf(MyHttpResList<MyStickerFeautureItem> data) {
                                int result = baseSize;
                                if (data != null && data.resList != null) {
                                    result += data.resList.size() * baseSize;
                                }
                                return result;
                            }
                        })
                .useSerializerInDisk(diskCacheSize2, diskCacheDir,
                        new CacheSerializer<MyHttpResList<MyStickerFeautureItem>>() {
                            @Override
                            public MyHttpResList<MyStickerFeautureItem> fromString(String s) {
                                try {
                                    s = CipherUtils.process(s, emptyValue);
                                    Gson gson = new Gson();
                                    return gson.fromJson(s, new TypeToken<MyHttpResList<MyStickerFeautureItem>>() {
                                    }.getType());
                                } catch (Exception e) {
                                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", s), e);
                                    return null;
                                }
                            }

                            @Override
                            public String toString(MyHttpResList<MyStickerFeautureItem> data) {
                                try {
                                    Gson gson = new Gson();
                                    String json = gson.toJson(data, new TypeToken<MyHttpResList<MyStickerFeautureItem>>() {
                                    }.getType());
                                    return CipherUtils.process(json, emptyValue);
                                } catch (Exception e) {
                                    Log.e("MyDataLayer", "Failed to toString", e);
                                    return null;
                                }
                            }
                        }).build();
        //keyword cache
        keywordCache = new Builder("httpautokeywordlist", cacheVersion2)
                .useReferenceInRam(ramCacheSize,
                        new SizeOf<MyHttpResList<String>>() {
                            // Weighs a keyword list by its total character count rather than its
                            // item count, starting from entryOverhead.
                            @Override
                            public int sizeOf(MyHttpResList<String> data) {
                                int result = entryOverhead;
                                if (data != null) {
                                    if (data.resList != null) {
                                        for (String item : data.resList) {
                                            result += item.length();
                                        }
                                    }
                                }
                                return result;
                            }
                        })
                .useSerializerInDisk(diskCacheSize2, diskCacheDir,
                        new CacheSerializer<MyHttpResList<String>>() {
                            @Override
                            public MyHttpResList<String> fromString(String s) {
                                try {
                                    // Same decode path as the other caches, typed for a list of
                                    // strings; category lists are stored in this cache as well.
                                    s = CipherUtils.process(s, emptyValue);
                                    Gson gson = new Gson();
                                    return gson.fromJson(s, new TypeToken<MyHttpResList<String>>() {
                                    }.getType());
                                } catch (Exception e) {
                                    Log.e("MyDataLayer", String.format("Failed to fromJson,src:%s", s), e);
                                    return null;
                                }

                            }

                            @Override
                            public String toString(MyHttpResList<String> data) {
                                try {
                                    Gson gson = new Gson();
                                    String result = gson.toJson(data, new TypeToken<MyHttpResList<String>>() {
                                    }.getType());
                                    return CipherUtils.process(result, emptyValue);
                                } catch (Exception e) {
                                    Log.e("MyDataLayer", "Failed to toString", e);
                                    return null;
                                }
                            }
                        }).build();
    }

    /**
     * Reports the login provider's isLoggedIn value; with no HttpManage it answers true.
     */
    public boolean isOnline() {
        if (httpManage != null) {
            return httpManage.getUserLoginProvider().isLoggedIn();
        }
        return true;
    }

    /**
     * Delegates to the login provider's logout; cached lists are left as they are.
     */
    public void resetSession() {
        httpManage.getUserLoginProvider().logout();
    }

    /**
     * Same as initCaches(Context).
     */
    public void init(Context ctx) {
        initCaches(ctx);
    }

    public TYUserPublicInfo getCurrentUser() {
        return httpManage.getUserLoginProvider().getUserInfo();
    }

    /** The session's isLoggedIn answers true while no account is signed in (no login, or a guest one). */
    public boolean isLoggedOut() {
        // Same provider call as isOnline, but without its null check on httpManage.
        return httpManage.getUserLoginProvider().isLoggedIn();
    }

    /**
     * Fetches the settings that changed on the server since the last fetch.
     */
    public void updateMineSettings() {
        // Passes no callback, so the outcome is only written to AppSetting and no retry follows;
        // the 30-second throttle in refreshEmojiSettings still applies.
        refreshEmojiSettings(null);
    }

    /**
     * Replaces any pending cleanup timer with a new daemon Timer whose task first runs one second
     * later with a five-minute period. Because cleanExpiredImages cancels and clears this timer as
     * its first step, each call yields a single cleanup run. A later run needs another call, as
     * made by initCaches(Context) and trackCacheSize.
     */
    public void scheduleCacheCleanup() {
        try {
            synchronized (cacheLock) {
                if (cleanupTimer != null) {
                    cleanupTimer.cancel();
                }

                cleanupTimer = new Timer("test", true);
                cleanupTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        cleanExpiredImages();
                    }
                }, 1000, 5 * 60 * 1000);
            }
        } catch (Exception e) {
            Log.e("MyDataLayer", "initImageDiskCache: ", e);
        }
    }

    /**
     * Asks the server for settings newer than the stored stamp and writes each returned key and
     * value into AppSetting. A call within 30,000 ms of the last success returns at once and never
     * invokes the callback, which also ends a retry chain. The work runs on the network pool. The
     * callback, if given, gets true on success or false on a request error or exception, always on
     * the main thread. The method always returns null.
     */
    public Object refreshEmojiSettings(final ActionCallback<Boolean> callback) {
        if (lastSettingFetchTime > 0 && System.currentTimeMillis() - lastSettingFetchTime < 30000) {
            return null;
        }
        ThreadPools.executeOnNetworkPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or unparsable stored stamp falls back to 0; the parse failure is
                    // logged, not thrown.
                    String val = AppSetting.getInstance().getString(lastFetchTimeKey);
                    long stamp = 0;
                    if (val != null && val.length() > 0) {
                        try {
                            stamp = Long.parseLong(val);
                        } catch (NumberFormatException e) {
                            Log.e("MyDataLayer", "refreshEmojiSettingWithChange: parselong,val:" + val, e);
                        }
                    }
                    final long lastStamp = stamp;

                    AppLogger.error("MyDataLayer", "start to fetch setting,stamp:%d", lastStamp);
                    // Region comes from getCurrentRegion, so before the first successful fetch it
                    // is the stored region or all.
                    final String region = getCurrentRegion();
                    final long time1 = System.currentTimeMillis();
                    TransferListener<MyEmojiSettingsResult> listener = new TransferListener<MyEmojiSettingsResult>() {
                        @Override
                        public void onError(final eTYNetworkStatus status, Exception error) {
                            Log.e("MyDataLayer", "refreshEmojiSettingWithChange.getEmojiSettings.onFailed: status :" + status, error);
                            if (callback != null) {
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.doAction(false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(MyEmojiSettingsResult result) {
                            long time2 = System.currentTimeMillis();
                            // Only a success updates the throttle time.
                            lastSettingFetchTime = time2;
                            AppLogger.error("MyDataLayer", "succed fetching setting,%d", time2 - time1);
                            if (result != null && result.resList != null && result.resList.size() > 0) {
                                //processing region
                                String region = result.resList.get(0).region;
                                if (region != null) {
                                    try {
                                        userRegion = region;
                                        AppSetting.getInstance().setString(regionSettingKey, region);
                                    } catch (Exception e) {
                                        Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save user setting region," + region, e);
                                    }
                                }
                                // The stamp is rewritten only when it changed; formatting with %d
                                // gives the same decimal form that the next call parses.
                                if (result.stamp != lastStamp) {
                                    try {
                                        AppSetting.getInstance().setString(lastFetchTimeKey, String.format("%d", result.stamp));
                                    } catch (Exception e) {
                                        Log.e("MyDataLayer", "getEmojiSettings.onFinish: failed to save stamp," + region, e);
                                    }
                                }
                                AppLogger.error("MyDataLayer", "setting change item count:%d", result.resList.size());
                                //processing keys
                                for (MySettingItem item : result.resList) {
                                    if (item != null && !TextUtils.isEmpty(item.key)) {
                                        try {
                                            AppSetting.getInstance().setString(item.key, item.value);
                                        } catch (Exception e) {
                                            AppLogger.error("MyDataLayer", "getEmojiSettings.onFinish: failed to save setting,key:" + item.key + ";val:" + item.value, e);
                                        }
                                    }
                                }
                            }
                            // Success is reported even when the result was null or held no items.
                            if (callback != null) {
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.doAction(true);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onProgress3(String requestUrl, long currentBytes, long totalBytes) {
                        }
                    };

                    // With httpManage null no request is made, and the callback is never called.
                    if (httpManage != null) {
                        httpManage.requestEmojiSettings(lastStamp, region, listener);
                    }
                } catch (Exception e) {
                    AppLogger.error("MyDataLayer", "refreshEmojiSettingWithChange: ", e);
                    if (callback != null) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.doAction(false);
                            }
                        });
                    }
                }
            }
        });

        return null;
    }

    /**
     * Starts a CategoryFetchTask on the worker pool and returns its TaskHandle for cancelRequest.
     * The key is the hashed, region-suffixed name that getCachedCategories also reads.
     */
    public Object getCategories(final ResultListener<List<String>> listener) {
        String cacheKey = cacheKeyOf(String.format("sticker%sallcatagories", regionSuffix));
        final TaskHandle handle = new TaskHandle();
        handle.future = ThreadPools.getWorkerPool().submit(new CategoryFetchTask(cacheKey, listener, handle));
        return handle;
    }

    public String getAuthToken() {
        return httpManage.getUserLoginProvider().getToken();
    }

    /**
     * Returns the region cached in userRegion, else the one saved under regionSettingKey, else
     * all. The fallback is also stored in userRegion, so after that only a successful settings
     * fetch changes the answer.
     */
    public String getCurrentRegion() {
        if (userRegion != null) {
            return userRegion;
        }
        try {
            String region = AppSetting.getInstance().getString(regionSettingKey);
            if (region != null && region.length() > 0) {
                userRegion = region;
                return region;
            }
        } catch (Exception e) {
            Log.e("MyDataLayer", "getCurrentUserSettingRegion: ", e);
        }
        return userRegion = "all";
    }

    /**
     * Pages hot stickers for a category. A category equal to emptyValue is handed to
     * getNewStickers, while null takes the hot path with emptyValue in its key. The server is read
     * in 40-item blocks: startIndex = start * requestCount, block = startIndex / 40, and the block
     * begins at block * 40. For start 5 and requestCount 10, startIndex is 50, block 1 begins at
     * 40, and the page is items 10 to 19 of that block.
     */
    public Object getHotStickers(final int start, final int requestCount, final boolean forceUpdate, final String category, final ResultListener<List<MyStickerItem>> listener) throws InvalidParameterException {
        try {
            if (TextUtils.equals(category, emptyValue)) {
                return getNewStickers(start, requestCount, "", forceUpdate, listener);
            } else {
                final int startIndex = start * requestCount;
                int internalStart = startIndex / 40;
                final int startIndex2 = internalStart * 40;
                // Checked after the index maths. A count that does not divide 40, or 0, which
                // makes % throw ArithmeticException, lands in the catch below. The listener then
                // gets onFailed(Fail, e, 1) on the main thread and the method returns null,
                // despite the throws clause.
                if (40 % requestCount != 0) {
                    throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + requestCount);
                }
                // One cache entry per category and 40-item block, so every page size that divides
                // 40 shares the same entry.
                String cacheKey = cacheKeyOf(String.format("MyStickerItem%shotlist%d%d",
                        category != null ? category : emptyValue, 40, internalStart));

                HotListTask task = new HotListTask(cacheKey, startIndex, startIndex2, requestCount, forceUpdate, listener, new TaskHandle(), category);
                TaskHandle handle = task.handle;
                handle.future = ThreadPools.getWorkerPool().submit(task);
                return handle;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                final Exception error = e;
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(eTYNetworkStatus.Fail, error, 1);
                    }
                });
            }
        }
        return null;
    }

    /**
     * Requests one upload slot for an image given by its MD5 and extension.
     * Preconditions.checkArgument throws IllegalArgumentException at once if either is null or
     * empty. The listener gets onFinish only when exactly one item comes back; any other count,
     * including null, becomes onFailed(Fail). Callbacks run on whichever thread HttpManage reports
     * on, not posted to main, and the return value is whatever requestUploadTokens returns.
     */
    public Object requestUploadToken(String fileMD5, String extWithoutDot, final ResultListener<UploadResult> listener) {
        Preconditions.checkArgument(fileMD5 != null && fileMD5.length() > 0 && extWithoutDot != null && extWithoutDot.length() > 0,
                "fileExtWithoutDot is null, fileMd5 is null");
        UploadInputInfo inputInfo = new UploadInputInfo();
        inputInfo.ext = extWithoutDot;
        inputInfo.fileType = "image";
        inputInfo.md5 = fileMD5;
        ArrayList<UploadInputInfo> inputs = new ArrayList<UploadInputInfo>();
        inputs.add(inputInfo);
        return httpManage.requestUploadTokens(inputs, new TransferListener<List<QiNiuUploadUrlItem>>() {
            @Override
            public void onError(eTYNetworkStatus status, Exception error) {
                if (listener != null) {
                    listener.onFailed(status, error, 1);
                }
            }

            @Override
            public void onSuccess(List<QiNiuUploadUrlItem> result) {
                if (result != null && result.size() == 1) {
                    UploadResult data = new UploadResult();
                    QiNiuUploadUrlItem netData = result.get(0);
                    data.uploadToken = netData.uploadToken;
                    data.dataStoreUrl = netData.dataStoreUrl;
                    data.alreadyExists = netData.alreadyExists;
                    data.savedKey = netData.savedKey;
                    if (listener != null) {
                        listener.onFinish(data, 1);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(eTYNetworkStatus.Fail, new Exception("Failed to get upload info"), 1);
                    }
                }
            }

            @Override
            public void onProgress3(String requestUrl, long currentBytes, long totalBytes) {

            }
        });
    }

    /**
     * Copies up to count items, starting at startIndex, into a new list clipped to the list's end.
     * A null list or null resList gives an empty list, as does a startIndex at or past the end.
     * For a 25-item list, startIndex 20 and count 10 give items 20 to 24.
     */
    public ArrayList sliceList(MyHttpResList list, int startIndex, int count) {
        ArrayList resultList = new ArrayList();
        if (list != null && list.resList != null) {
            int endIndex = Math.min(startIndex + count, list.resList.size());
            for (int i = startIndex; i < endIndex; i++) {
                resultList.add(list.resList.get(i));
            }
        }

        return resultList;
    }

    /**
     * Upload pipeline run on its own thread by uploadFileAsync. It reads the whole file, hashes it
     * with Md5Utils, gets an upload token through requestUploadToken, then puts the file to Qiniu
     * under the returned savedKey on a non-UI thread. The callback receives false with null when
     * the token request fails.
     */
    public static class FileUploadTask implements Runnable {
        public final String filePath;
        public final String ext;
        public final ResultCallback<Boolean, String> callback;

        public FileUploadTask(String filePath, String ext, ResultCallback<Boolean, String> callback) {
            this.filePath = filePath;
            this.ext = ext;
            this.callback = callback;
        }

        @Override
        public void run() {
            byte[] bytes = FileUtils.readFileRange(filePath, 0, -1);
            String md5 = "";
            try {
                // If hashing throws, md5 stays empty, and requestUploadToken's argument check then
                // throws IllegalArgumentException on this thread.
                md5 = Md5Utils.md5OfBytes(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getInstance().requestUploadToken(md5, ext, new ResultListener<UploadResult>() {
                @Override
                public void onFinish(final UploadResult result, int totalCall) {
                    if (result != null) {
                        final String key = result.savedKey;
                        final String uploadToken = result.uploadToken;
                        final String dataStoreUrl = result.dataStoreUrl;
                        Log.d("", dataStoreUrl);
                        ThreadPools.runOnNonUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UploadManager uploadManager = new UploadManager();
                                uploadManager.put(filePath, key, uploadToken,
                                        new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                                Log.i("", key + ",\r\n " + info + ",\r\n " + response);
                                                // The callback is given true and dataStoreUrl once
                                                // complete fires; info and response are only logged.
                                                if (callback != null) {
                                                    callback.onResult(true, dataStoreUrl);
                                                }
                                            }
                                        }, null);
                            }
                        });


                    }
                }

                @Override
                public void onProgress(final String requestUrl, final long current, final long total, final int totalCall) {
                }

                @Override
                public void onFailed(final eTYNetworkStatus status, final Exception error, int totalCall) {
                    AppLogger.logException("MyDataLayer", error);
                    AppLogger.error("MyDataLayer", "status:{0}", status.name());
                    if (callback != null) {
                        callback.onResult(false, null);
                    }

                }
            });
        }
    }

    /**
     * Worker-pool job behind getHotStickers: answer from the cached 40-item block when it covers
     * the requested page, then refresh that block from the server unless the cache is fresh.
     * requestStart is the absolute index of the first wanted item and startIndex2 the start of its
     * block, so requestStart - startIndex2 is the offset inside the block.
     */
    public class HotListTask implements Runnable {
        final String category;
        final String cacheKey;
        final int requestStart;
        final int startIndex2;
        final int requestCount;
        final boolean forceUpdate;
        final ResultListener<List<MyStickerItem>> listener;
        final TaskHandle handle;

        public HotListTask(String cacheKey, int requestStart, int startIndex2, int requestCount, boolean forceUpdate
                , ResultListener<List<MyStickerItem>> listener, TaskHandle handle, final String category) {
            this.cacheKey = cacheKey;
            this.requestStart = requestStart;
            this.startIndex2 = startIndex2;
            this.requestCount = requestCount;
            this.forceUpdate = forceUpdate;
            this.listener = listener;
            this.handle = handle;
            this.category = category;
        }

        @Override
        public void run() {
            try {
                MyHttpResList list = (MyHttpResList) getFromCache(stickerListCache, cacheKey);
                ArrayList resultList = sliceList(list, requestStart - startIndex2, requestCount);
                boolean hasFinishCache = false;
                long stamp = 0;
                // The cache counts only when the requested page is non-empty; its stamp is then
                // sent with the request and compared with the response stamp below.
                if (list != null && resultList.size() > 0) {
                    stamp = list.stamp;
                    // With forceUpdate the cache is neither delivered nor allowed to skip the
                    // request, though its stamp is still sent.
                    if (!forceUpdate) {
                        //the cache holds the requested part, so return it first
                        if (listener != null) {
                            // hasFinishCache is set only when a listener exists. The network
                            // result is then not delivered again, so a stale cache gives the
                            // listener the cached page while the fresh block only reaches the
                            // cache.
                            hasFinishCache = true;
                            final ArrayList dataList = resultList;
                            ThreadPools.postOnMainWithDelay(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(dataList, 1);
                                }
                            }, 0);
                        }
                        long now = System.currentTimeMillis();
                        // Within longRefreshMs of the block's last refresh no request is made.
                        // Clearing future makes a later cancelRequest on this handle do nothing.
                        if (now - list.refreshDate < longRefreshMs) {
                            handle.future = null;
                            return;//cache is still fresh
                        }
                    }
                }


                //wrap a local var
                final MyHttpResList finalList = list;
                final boolean finalHasFinishCache = hasFinishCache;
                final long nowTime = System.currentTimeMillis();
                final long requestStamp = stamp;

                // The request asks for the whole 40-item block starting at startIndex2, not just
                // the page.
                handle.cancelToken = httpManage.requestHotStickers(category, startIndex2, 40, requestStamp,
                        new TransferListener<MyHttpResList<MyStickerItem>>() {
                            @Override
                            public void onError(final eTYNetworkStatus status, final Exception error) {
                                if (listener != null) {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailed(status, error, finalHasFinishCache ? 2 : 1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSuccess(MyHttpResList<MyStickerItem> result) {
                                long currentTime = System.currentTimeMillis();
                                MyHttpResList data = finalList;
                                // A response with the same stamp, or without a list, keeps the
                                // cached block. A new list with no baseUrl is used only when there
                                // is no non-empty cached block; otherwise every non-empty imageUrl
                                // in the new list is prefixed with baseUrl.
                                if (requestStamp != result.stamp && result.resList != null) {
                                    //need to populate new values
                                    data = result;
                                    if (result.baseUrl == null || result.baseUrl.length() <= 0) {
                                        if (finalList != null && finalList.resList != null && finalList.resList.size() > 0) {
                                            data = finalList;
                                        }
                                    } else {
                                        //prefix the image urls with the base url
                                        for (MyStickerItem item : result.resList) {
                                            if (item.imageUrl != null && item.imageUrl.length() > 0) {
                                                item.imageUrl = result.baseUrl + item.imageUrl;
                                            }
                                        }
                                    }
                                }
                                // Reached only when no cached page was posted, since forceUpdate
                                // already prevents that, so totalCall here works out to 1.
                                if (!finalHasFinishCache || forceUpdate) {
                                    final ArrayList dataList = sliceList(data, requestStart - startIndex2, requestCount);
                                    if (listener != null) {
                                        ThreadPools.postOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFinish(dataList, finalHasFinishCache ? 2 : 1);
                                            }
                                        });
                                    }
                                }
                                // The kept or new block is stored with a fresh refreshDate, so
                                // even a response with an unchanged stamp restarts the freshness
                                // window.
                                if (data != null) {
                                    data.refreshDate = System.currentTimeMillis();
                                    stickerListCache.put(cacheKey, data);
                                }
                            }

                            @Override
                            public void onProgress3(String requestUrl, long currentBytes, long totalBytes) {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages the new-sticker list with the same 40-item block maths and divisibility check as
     * getHotStickers. A bad or zero requestCount is caught, reported by onFailed(Fail, e, 1) on
     * the main thread, and null is returned.
     */
    public Object getNewStickers(final int start, final int requestCount, final String category, final boolean forceUpdate
            , final ResultListener<List<MyStickerItem>> listener) {
        try {
            final int startIndex = start * requestCount;
            int internalStart = startIndex / 40;
            final int startIndex2 = internalStart * 40;
            if (40 % requestCount != 0) {
                throw new InvalidParameterException("itemsperpage is wrong,itemspage:" + requestCount);
            }
            String cacheKey = cacheKeyOf(String.format("mysticker%snewlist%d%d",
                    category != null ? category : emptyValue, 40, internalStart));
            TaskHandle handle = new TaskHandle();
            NewListTask task = new NewListTask(cacheKey, startIndex, startIndex2, requestCount, forceUpdate, listener, handle, category);
            handle.future = ThreadPools.getWorkerPool().submit(task);
            return handle;
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                final Exception error = e;
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(eTYNetworkStatus.Fail, error, 1);
                    }
                });
            }
        }
        return null;

    }

    /**
     * Same cache-then-network flow as HotListTask, with three differences. The freshness window is
     * shortRefreshMs (30 seconds). hasFinishCache is set only after the cache proved stale,
     * whether or not a listener exists. baseUrl is prepended only to image urls that do not
     * already contain http, with no fallback to the cached block when baseUrl is empty.
     */
    public class NewListTask implements Runnable {
        final String cacheKey;
        final String category;
        final int requestStart;
        final int startIndex2;
        final int requestCount;
        final boolean forceUpdate;
        final ResultListener<List<MyStickerItem>> listener;
        final TaskHandle handle;

        public NewListTask(String cacheKey, int requestStart, int startIndex2, int requestCount, boolean forceUpdate
                , final ResultListener<List<MyStickerItem>> listener, final TaskHandle handle, final String category) {
            this.cacheKey = cacheKey;
            this.requestStart = requestStart;
            this.startIndex2 = startIndex2;
            this.requestCount = requestCount;
            this.forceUpdate = forceUpdate;
            this.listener = listener;
            this.handle = handle;
            this.category = category;
        }

        @Override
        public void run() {
            try {
                MyHttpResList list = (MyHttpResList) getFromCache(stickerListCache, cacheKey);
                ArrayList resultList = sliceList(list, requestStart - startIndex2, requestCount);
                boolean hasFinishCache = false;
                long stamp = 0;
                if (list != null && resultList.size() > 0) {
                    stamp = list.stamp;
                    if (!forceUpdate) {
                        //the cache holds the requested part, so return it first
                        if (listener != null) {
                            final ArrayList dataList = resultList;
                            // Posted straight to the main thread, where HotListTask uses a
                            // zero-delay post.
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(dataList, 1);
                                }
                            });
                        }
                        long now = System.currentTimeMillis();
                        // A fresh cache ends the task here, after the cached page has been posted.
                        if (now - list.refreshDate < shortRefreshMs) {
                            handle.future = null;
                            return;//cache is still fresh
                        }
                        hasFinishCache = true;
                    }
                }


                //wrap a local var
                final MyHttpResList finalList = list;
                final long nowTime = System.currentTimeMillis();
                final long requestStamp = stamp;
                final boolean finalHasFinishCache = hasFinishCache;
                handle.cancelToken = httpManage.requestNewStickers(category, startIndex2, 40, requestStamp,
                        new TransferListener<MyHttpResList<MyStickerItem>>() {
                            @Override
                            public void onError(final eTYNetworkStatus status, final Exception error) {
                                if (listener != null) {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailed(status, error, finalHasFinishCache ? 2 : 1);
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onSuccess(MyHttpResList<MyStickerItem> result) {
                                long currentTime = System.currentTimeMillis();
                                MyHttpResList data = finalList;
                                // As in HotListTask, an unchanged stamp or a missing list keeps
                                // the cached block.
                                if (requestStamp != result.stamp && result.resList != null) {
                                    //need to populate new values
                                    data = result;
                                    if (result.baseUrl != null && result.baseUrl.length() > 0) {
                                        //prefix the relative image urls with the base url
                                        for (MyStickerItem item : result.resList) {
                                            if (item.imageUrl != null && item.imageUrl.length() > 0 && !item.imageUrl.contains("http")) {
                                                item.imageUrl = result.baseUrl + item.imageUrl;
                                            }
                                        }
                                    }
                                }
                                if (!finalHasFinishCache || forceUpdate) {
                                    final ArrayList dataList = sliceList(data, requestStart - startIndex2, requestCount);
                                    if (listener != null) {
                                        ThreadPools.postOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFinish(dataList, finalHasFinishCache ? 2 : 1);
                                            }
                                        });
                                    }
                                }
                                // The stored block gets a fresh refreshDate on each success,
                                // restarting the 30-second window.
                                data.refreshDate = System.currentTimeMillis();
                                stickerListCache.put(cacheKey, data);
                            }

                            @Override
                            public void onProgress3(String requestUrl, long currentBytes, long totalBytes) {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the used-sticker list from stickerListCache under the fixed key stickeruseruselist. It
     * keeps only items whose imageUrl is an http url or a readable local file, removes the rest
     * and writes the trimmed list back. A copy goes to the listener on the main thread. Returns
     * the worker-pool Future, which cancelRequest passes to httpManage.cancelFuture.
     */
    public Object getUsedStickers(final ResultListener<List<MyStickerItem>> listener) {
        return ThreadPools.getWorkerPool().submit(new Runnable() {
            @Override
            public void run() {
                MyHttpResList list = (MyHttpResList) getFromCache(stickerListCache, "stickeruseruselist");
                if (list == null) {
                    list = new MyHttpResList();
                }
                if (list.resList == null) {
                    list.resList = new ArrayList<MyStickerItem>();
                }
                List<MyStickerItem> unfinishedList = new ArrayList<MyStickerItem>();
                for (MyStickerItem item : (List<MyStickerItem>) list.resList) {
                    if (UrlUtils.isHttpUrl(item.imageUrl) || FileUtils.isReadableFile(item.imageUrl)) {
                        addToStringList(item.resId, "stickeruseruselist");
                    } else {
                        unfinishedList.add(item);
                    }
                }

                //if there has unfinished file, we need to removed from this list
                if (unfinishedList.size() > 0) {
                    for (MyStickerItem item : unfinishedList) {
                        list.resList.remove(item);
                    }
                    stickerListCache.put("stickeruseruselist", list);
                }

                if (listener != null) {
                    // The list is cloned so that later edits to the cached list, such as those
                    // made by markStickerUsed, do not reach the copy handed out.
                    List<MyStickerItem> recentHttpResList = (List<MyStickerItem>) list.resList.clone();
                    final List<MyStickerItem> _recentHttpResList = recentHttpResList;
                    ThreadPools.postOnMainWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(_recentHttpResList, 1);
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Moves the sticker to the front of the used-sticker list on the worker pool. An existing
     * entry with the same resId is removed first, so the newest use comes first and the resId is
     * not duplicated. No size limit is applied here, and exceptions are printed and dropped.
     */
    public void markStickerUsed(final MyStickerItem sticker, String keyword) {
        ThreadPools.getWorkerPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyHttpResList list = (MyHttpResList) getFromCache(stickerListCache, "stickeruseruselist");
                    if (list == null) {
                        list = new MyHttpResList();
                    }
                    if (list.resList == null) {
                        list.resList = new ArrayList<MyStickerItem>();
                    }
                    addToStringList(sticker.resId, "stickeruseruselist");
                    int existsPos = -1;
                    for (int i = 0; i < list.resList.size(); i++) {
                        MyStickerItem item = (MyStickerItem) list.resList.get(i);
                        if (item != null && item.resId.equals(sticker.resId)) {
                            existsPos = i;
                            break;
                        }
                    }
                    if (existsPos != -1) {
                        MyStickerItem itemRemoved = (MyStickerItem) list.resList.remove(existsPos);
                    }

                    list.resList.add(0, sticker);
                    stickerListCache.put("stickeruseruselist", list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps a remote uri (http, https, assets, content or drawable) to its cache file in the images
     * directory. The name is cacheKeyFromUrl plus the url's extension, then passed through
     * FileUtils.addAeExt. Any other string is returned unchanged, so local paths pass straight
     * through. The images directory is created when missing. Returns null when no key can be made
     * or path building throws; ImageLoadTask reads and writes this path.
     */
    public String getLocalFilePathFromUrl(String url) {
        if (!EmojiDataLayer.isRemoteUri(url)) {
            return url;
        }
        String cacheKey = cacheKeyFromUrl(url);
        if (cacheKey != null && cacheKey.length() >= 1) {
            String localFilePath = null;
            String path = FileUtils.getImagesDir(getContext());
            try {
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
                //myimages/cacheKey.ext , like myimages/cacheKey.gif
                String filePath = FileUtils.joinFilePath(path, cacheKey + "." + FileUtils.getFileExt(url));
                filePath = FileUtils.addAeExt(filePath);
                localFilePath = filePath;
            } catch (Exception e) {
                Log.e("MyDataLayer", "getLocalFilePathFromUrl: url=" + url, e);
            }
            return localFilePath;
        } else {
            return null;
        }
    }

    /**
     * Variant with a caller-chosen extension: an empty ext is taken from the url's last dot
     * onward, and a dot is added when missing, so png and .png give the same result. The path is
     * the images directory, key and extension joined by plain concatenation, with no joinFilePath
     * or addAeExt step.
     */
    public String getLocalFilePathWithExt(String url, String ext) {
        if (!EmojiDataLayer.isRemoteUri(url)) {
            return url;
        }
        if (TextUtils.isEmpty(ext)) {
            int pos = url.lastIndexOf(".");
            ext = url.substring(pos);
        }
        if (!TextUtils.isEmpty(ext) && !ext.startsWith(".")) {
            ext = "." + ext;
        }
        String cacheKey = cacheKeyFromUrl(url);
        if (cacheKey != null && cacheKey.length() >= 1) {
            String localFilePath = null;
            String path = FileUtils.getImagesDir(getContext());
            try {
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }
                //myimages/cacheKey.ext , like myimages/cacheKey.gif
                String filePath = path + cacheKey;
                localFilePath = filePath + ext;
            } catch (Exception e) {
                Log.e("MyDataLayer", "getLocalFilePathFromUrl: url=" + url, e);
            }
            return localFilePath;
        } else {
            return null;
        }
    }

    public static String cacheKeyFromUrl(String url) {
        if (url == null || url.length() < 4) {
            return null;
        }
        String cacheKey = null;
        String httpPrefix = url.substring(0, 4);
        httpPrefix = httpPrefix.toLowerCase();
        try {
            if (httpPrefix.equals("http")) {
                cacheKey = url.substring(4);
                cacheKey = Md5Utils.md5OfString(cacheKey);
            } else {
                cacheKey = Md5Utils.md5OfString(url);
            }
        } catch (Exception e) {
            Log.e("MyDataLayer", "cacheKeyFromUrl: " + url, e);
            return null;
        }
        return cacheKey;
    }

    /**
     * Second setup stage: build the DualCaches, run the onPostInit hook, then after 5,000 ms on
     * the main thread start the retrying settings fetch and UserDataLayer.checkVipStatus.
     */
    public void startup() {
        initCaches();
        onPostInit();
        ThreadPools.postDelayedOnMain(5000, new Runnable() {
            @Override
            public void run() {
                refreshSettingsWithRetry();
                UserDataLayer.checkVipStatus();
            }
        });
    }

    /**
     * Empty hook that startup calls right after the caches are built; subclasses can override it.
     */
    public void onPostInit() {

    }

    /**
     * Treats http, https, assets, content and drawable schemes as remote, and ImageLoadTask copies
     * or downloads these into the cache. File paths and any other scheme count as local.
     */
    public static boolean isRemoteUri(String uri) {
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
        boolean isRemote = (scheme == ImageDownloader.Scheme.HTTP
                || scheme == ImageDownloader.Scheme.HTTPS
                || scheme == ImageDownloader.Scheme.ASSETS
                || scheme == ImageDownloader.Scheme.CONTENT
                || scheme == ImageDownloader.Scheme.DRAWABLE);
        return isRemote;
    }

    /**
     * Starts a new Thread for each call, outside the ThreadPools executors.
     */
    public static void uploadFileAsync(String filePath, String ext, ResultCallback<Boolean, String> callback) {
        new Thread(new FileUploadTask(filePath, ext, callback)).start();
    }


    /**
     * Accepts either kind of handle this class returns. A Future goes to httpManage.cancelFuture.
     * For a TaskHandle, a live network token wins; only when there is none does the worker-pool
     * Future get cancel(true), which may interrupt it. Null, finished handles and other types are
     * ignored.
     */
    public void cancelRequest(Object handle) {
        if (handle != null) {
            if (handle instanceof Future) {
                httpManage.cancelFuture(handle);
            } else if (handle instanceof TaskHandle) {
                TaskHandle _handle = (TaskHandle) handle;
                if (_handle.cancelToken != null && !_handle.cancelToken.isDone()) {
                    // The handle's start() is its cancel: it stops the request and tells the listeners.
                    _handle.cancelToken.start();
                } else if (_handle.future != null && !_handle.future.isDone()) {
                    if (!_handle.future.isCancelled()) {
                        _handle.future.cancel(true);
                    }
                }
            }
        }
    }

    /**
     * Sets the file's modification time to now. Cleanup deletes the oldest-modified files first,
     * so touched files are kept longer; missing paths and directories are left alone.
     */
    public void touchFile(String localFilePath) {
        File file = new File(localFilePath);
        if (file.isFile() && file.exists()) {
            file.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Adds the int-cast value of FileUtils.getAvailableSize for the file to cacheBytesCounter.
     * When the total passes lowSpaceThreshold, a cleanup is scheduled and the counter is reset to
     * 0. For example, three additions of 4 MB reach 12 MB on the third call, which triggers it.
     */
    public void trackCacheSize(String localFile) {
        long sz = FileUtils.getAvailableSize(localFile);
        int increase = (int) sz;
        if (cacheBytesCounter.addAndGet(increase) > lowSpaceThreshold) {
            scheduleCacheCleanup();
            cacheBytesCounter.set(0);
        }
    }

    /**
     * Trims the images directory oldest-first. It first cancels and clears cleanupTimer, making
     * the run one-shot, then snapshots each file's size and modification time into entries and
     * sorts by that time. The amount to free is the directory total minus diskCacheLimit, but only
     * when the volume has at least 100 MB free; with less free space the target is negative and
     * nothing is deleted. Exceptions are logged.
     */
    public void cleanExpiredImages() {
        try {
            synchronized (cacheLock) {
                if (cleanupTimer != null) {
                    cleanupTimer.cancel();
                    cleanupTimer = null;
                }
            }
            String dir = FileUtils.getImagesDir(getContext());
            long freeSpace = new File(dir).getFreeSpace();

            long totalSize = 0;
            long expectedFree = diskCacheLimit;

            File directory = new File(dir);
            final HashMap<String, CacheEntry> entries = new HashMap<>();
            // listFiles returns null for a missing or unreadable directory, which fails here and
            // ends in the outer catch.
            List<File> sortedFiles = new ArrayList<>(Arrays.asList(directory.listFiles()));
            for (File file : sortedFiles) {
                long sz = file.length();
                entries.put(file.getAbsolutePath(), new CacheEntry(file.lastModified(), sz));
                totalSize += sz;
            }
            try {
                // The comparator reads the snapshot rather than live timestamps, so a file touched
                // during the sort keeps its place in the order.
                Collections.sort(sortedFiles, new Comparator<File>() {
                    @Override
                    public int compare(File file, File file2) {
                        CacheEntry src = entries.get(file.getAbsolutePath());
                        Long lastModified0 = src != null ? src.lastModified : file.lastModified();
                        CacheEntry dst = entries.get(file2.getAbsolutePath());
                        Long lastModified2 = dst != null ? dst.lastModified : file2.lastModified();
                        int result = lastModified0.compareTo(lastModified2);
                        return result;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            //remove old files
            long cleanedUpSize = 0;
            // Worked example: with 200 MB free and 350 MB of images the target is 350 - 300 = 50
            // MB; with 80 MB free the target is 0 - 300 MB, so no file is removed.
            if (freeSpace >= 100 * 1024 * 1024) {//100M
                cleanedUpSize = totalSize;
            }
            cleanedUpSize = cleanedUpSize - expectedFree;
            if (cleanedUpSize > 0) {
                try {
                    Collections.sort(sortedFiles, new Comparator<File>() {
                        @Override
                        public int compare(File file, File file2) {
                            CacheEntry src = entries.get(file.getAbsolutePath());
                            Long lastModified0 = src != null ? src.lastModified : file.lastModified();
                            CacheEntry dst = entries.get(file2.getAbsolutePath());
                            Long lastModified2 = dst != null ? dst.lastModified : file2.lastModified();
                            int result = lastModified0.compareTo(lastModified2);
                            return result;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Walks from the oldest file, deleting each one isExpiredFile accepts and adding
                // its snapshot size, and stops once the freed total reaches the target. Rejected
                // files are skipped and not counted.
                long totalFreeSize = 0;
                for (int i = 0; i < sortedFiles.size(); i++) {
                    try {
                        //use an estimated value
                        File dirF = sortedFiles.get(i);
                        String key = dirF.getAbsolutePath();
                        CacheEntry entry = entries.get(key);
                        long sz = entry.size;
                        if (isExpiredFile(dirF)) {
                            totalFreeSize += sz;
                            dirF.delete();
                            if (totalFreeSize >= cleanedUpSize) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MyDataLayer", "cleanExpiredImageOnLowSpace: ", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MyDataLayer", "cleanExpiredImageOnLowSpace: ", e);
        }
    }

    /**
     * Decides whether cleanup may delete a file. Any file not ending in .tmp qualifies. A .tmp
     * file is judged by comparing its modification time with one hour ago, where Date.compareTo
     * returns 1 only when the file time is later. An exception while checking yields false, which
     * keeps the file.
     */
    public boolean isExpiredFile(File dirF) {
        try {
            String path = dirF.getName();
            if (path.endsWith(".tmp")) {
                //temp files only count when modified within the last hour
                long timeStamp = dirF.lastModified();
                Date fileDate = new Date(timeStamp);
                Calendar nowTime = Calendar.getInstance();
                nowTime.add(Calendar.HOUR, -1);
                Date nowDate = nowTime.getTime();
                return fileDate.compareTo(nowDate) == 1;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches settings and retries after 5,000 ms on the main thread after each false result. The
     * counter is incremented before the check, so failures 1 to 3 each queue a retry and the
     * fourth stops, giving four attempts in all. A success resets the counter but giving up does
     * not, so after that the first failure of a later call ends its chain at once. A call
     * throttled by refreshEmojiSettings gets no callback and also ends the chain.
     */
    public void refreshSettingsWithRetry() {
        refreshEmojiSettings(new ActionCallback<Boolean>() {
            @Override
            public void doAction(Boolean arg) {
                if (arg) {
                    settingRetryCount.set(0);
                    AppLogger.error("MyDataLayer", "succeed fetching setting");
                } else {
                    if (settingRetryCount.incrementAndGet() > 3) {
                        //too many retry,just ignore
                        AppLogger.error("MyDataLayer", "failed to fetch setting >= 3,so not retry");
                        return;
                    }
                    AppLogger.error("MyDataLayer", "failed to fetch setting,retry after 5s ,retry count:%d", settingRetryCount.get());
                    ThreadPools.postDelayedOnMain(5000, new Runnable() {
                        @Override
                        public void run() {
                            refreshSettingsWithRetry();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true at once for a readable local path. Otherwise it hashes the target with
     * cacheKeyFromUrl and looks for a file named exactly that key, with no extension, in the
     * images directory. A missing directory is created and reported as false, as are a key that
     * cannot be made and any exception.
     */
    public boolean fileExistsInCache(String target) {
        if (!isRemoteUri(target)) {
            if (FileUtils.isReadableFile(target)) {
                return true;
            }
        }
        String cacheKey = cacheKeyFromUrl(target);
        if (cacheKey == null || cacheKey.length() < 1) {
            return false;
        }
        String path = FileUtils.getImagesDir(getContext());
        try {
            File dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
                return false;
            }
            path = path + cacheKey;
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
            Log.e("MyDataLayer", "fileExistsInCache: url=" + target, e);
            return false;
        }

    }

    /**
     * Adapts downloadWithListener to ResultListener: onFinish gets the local file path with
     * totalCall 1, and progress and errors are forwarded as they arrive, on the thread the
     * DownloadListener calls use.
     */
    public void downloadAsync(String url, final Cancelable cancelable, final ResultListener<String> listener) {
        downloadWithListener(url, cancelable, new DownloadListener() {
            @Override
            public void onSuccess(final String requestUrl, final String w, String h) {
                if (listener != null) {
                    listener.onFinish(w, 1);
                }
            }

            @Override
            public void onProgress2(final String requestUrl, final long currentBytes, final long totalBytes) {
                if (listener != null) {
                    listener.onProgress(requestUrl, currentBytes, totalBytes, 1);
                }
            }

            @Override
            public void onError(final eTYNetworkStatus status, final Exception error) {
                if (listener != null) {
                    listener.onFailed(status, error, 1);
                }
            }
        });
    }

    /**
     * Runs an ImageLoadTask on the non-network pool; the task chooses between reusing the local
     * file, a stream copy and an http download.
     */
    public void downloadWithListener(String url, final Cancelable cancelable, final DownloadListener listener) {

        ImageLoadTask task = new ImageLoadTask(url, listener, cancelable);
        ThreadPools.submitNonNetwork(task);
    }

    /**
     * Maps a network status to a message from the string resources. Only Fail checks for a null
     * context, falling back to the literal Failed; the other cases read getContext() directly.
     * EmptyUploadFile shares the upload-failed text and ServerReturnErrorCode the internal-error
     * text. A status without a case returns emptyValue, and a null status throws
     * NullPointerException from the enum switch.
     */
    public String statusMessage(eTYNetworkStatus status) {
        String value = emptyValue;
        switch (status) {
            case Ok:
                value = getContext().getResources().getString(R.string.status_success);
                break;
            case Fail: {
                if (getContext() != null) {
                    value = getContext().getResources().getString(R.string.status_faile);
                } else {
                    value = "Failed";
                }
            }
            break;
            case NeedRegister:
                value = getContext().getResources().getString(R.string.status_needregister);
                break;
            case FailRegister:
                value = getContext().getResources().getString(R.string.status_failregister);
                break;
            case NeedLogin:
                value = getContext().getResources().getString(R.string.status_needlogin);
                break;
            case FailLogin:
                value = getContext().getResources().getString(R.string.status_faillogin);
                break;
            case ServerTimeout:
                value = getContext().getResources().getString(R.string.status_timeout);
                break;
            case InternalError:
                value = getContext().getResources().getString(R.string.status_internalerror);
                break;
            case NetworkOff:
                value = getContext().getResources().getString(R.string.status_networkoff);
                break;
            case ParseFailed:
                value = getContext().getResources().getString(R.string.status_parsefail);
                break;
            case UploadFailed:
                value = getContext().getResources().getString(R.string.status_failedupload);
                break;
            case FailedMoveFile:
                value = getContext().getResources().getString(R.string.status_failcpfile);
                break;
            case UploadAuthExpired:
                value = getContext().getResources().getString(R.string.status_uploadexpired);
                break;
            case EmptyUploadFile:
                value = getContext().getResources().getString(R.string.status_failedupload);
                break;
            case ServerReturnErrorCode:
                value = getContext().getResources().getString(R.string.status_internalerror);
                break;
            case NotFound:
                value = getContext().getResources().getString(R.string.status_notfound);
                break;
            case UserCancel:
                value = getContext().getResources().getString(R.string.status_usercancel);
                break;
        }
        return value;
    }

    /**
     * Shows a LoadingDialog in progress mode scaled 0 to 100 and downloads through the singleton,
     * passing the dialog's pendingTasks as the Cancelable. The dialog is dismissed on success or
     * error before the callback runs. Success gives true, the local path and the file name; an
     * error gives false, the exception message and an empty third value.
     */
    public static void downloadWithDialog(String url, Context host, final ResultCallback2<Boolean, String, String> callback) {
        final LoadingDialog progressDialog = new LoadingDialog(host);
        progressDialog.setMode(LoadingDialog.MODE_PROGRESS);
        progressDialog.setMaxProgress(100);
        progressDialog.show();
        getInstance().downloadWithListener(url, progressDialog.pendingTasks, new DownloadListener() {
            @Override
            public void onSuccess(final String requestUrl, final String w, String h) {
                progressDialog.dismiss();
                if (callback != null) {
                    callback.onResult(true, w, h);
                }
            }

            @Override
            public void onProgress2(final String requestUrl, final long currentBytes, final long totalBytes) {
                // Progress is shown as a whole percentage; for example 512 of 2,048 bytes sets 25.
                // An unknown or zero total is skipped, which also avoids dividing by zero.
                if (totalBytes > 0) {
                    progressDialog.setProgress((int) (currentBytes * 100 / totalBytes));
                }
            }

            @Override
            public void onError(final eTYNetworkStatus status, final Exception error) {
                progressDialog.dismiss();
                if (callback != null) {
                    callback.onResult(false, error.getMessage(), "");
                }
            }
        });
    }

    /**
     * Unlike getCurrentUser, first tries to set up the layer from the current activity, and
     * returns null when httpManage is null.
     */
    public TYUserPublicInfo getUserInfo() {
        ensureInitialized();
        TYUserPublicInfo userInfo = null;
        if (httpManage != null) {
            userInfo = httpManage.getUserLoginProvider().getUserInfo();
        }
        return userInfo;
    }

    /**
     * Lazy setup path: if initCaches has not run and MakerHub has a current activity, set up with
     * that activity; otherwise do nothing and leave the layer unset.
     */
    public void ensureInitialized() {
        if (!ready) {
            if (MakerHub.getCurrentActivity() != null) {
                initCaches(MakerHub.getCurrentActivity());
            }
        }
    }

    /**
     * Resolves a url to a local file and reports it through DownloadListener. A non-empty file
     * already at the cache path is reused and its modification time bumped so cleanup keeps it
     * longer. Otherwise, for content, drawable and assets uris, the InputStream obtained from
     * imageDownloader is written to the cache path on the non-network pool. http and https urls
     * are downloaded there by HttpManage, and any other scheme is reported as an error.
     */
    public class ImageLoadTask implements Runnable {
        final String url;
        final DownloadListener listener;
        final Cancelable cancelable;

        public ImageLoadTask(String url, DownloadListener listener, final Cancelable cancelable) {
            this.url = url;
            this.listener = listener;
            this.cancelable = cancelable;
        }

        @Override
        public void run() {
            // A null or empty url is reported directly on the calling worker thread, not posted to
            // main.
            if (url == null || url.length() < 1) {
                if (listener != null) {
                    listener.onError(eTYNetworkStatus.Fail, new Exception("url is null"));
                }
                return;
            }
            // For a local path getLocalFilePathFromUrl returns the path itself, so an existing
            // local file ends in the reuse branch below and a missing one falls through to the
            // unsupported-scheme error.
            final String localFilePath = getLocalFilePathFromUrl(url);
            final File localFile = new File(localFilePath);
            long localCachedSize = localFile.length();
            // A zero-length file counts as absent and is fetched again.
            if (localFile.exists() && localCachedSize > 0) {
                try {
                    long time = System.currentTimeMillis();
                    localFile.setLastModified(time);
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(url, localFilePath, FileUtils.getFileNameFromPath(url));
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                    AppLogger.logException("MyDataLayer", e);
                }
            }
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);

            if (scheme == ImageDownloader.Scheme.CONTENT || scheme == ImageDownloader.Scheme.DRAWABLE || scheme == ImageDownloader.Scheme.ASSETS) {
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked only here, before the stream is opened.
                        if (cancelable.isCancelled()) {
                            return;
                        }
                        boolean succedded = false;
                        // try-with-resources closes the stream after the write or on failure; a
                        // null stream is reported as an error and nothing is written.
                        try (InputStream inputStream = imageDownloader.c(url, null)) {
                            if (inputStream != null) {
                                FileUtils.writeStreamToFile(inputStream, localFilePath);
                                succedded = true;
                            } else {
                                if (listener != null) {
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(eTYNetworkStatus.Fail, new Exception(String.format("open file:%s failed", url)));
                                        }
                                    });
                                }
                            }
                        } catch (final Exception e) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(eTYNetworkStatus.Fail, e);
                                    }
                                }
                            });
                            AppLogger.error("MyDataLayer", "Failed to download url:%s, exception below", url);
                            AppLogger.logException("MyDataLayer", e);
                        }

                        if (succedded) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSuccess(url, localFilePath, FileUtils.getFileNameFromPath(url));
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
                    // A file still present here is normally the zero-length leftover skipped
                    // above; it is deleted before HttpManage writes the download to the same path.
                    if (localFile.exists()) {
                        FileUtils.deleteFile(localFilePath);
                    }
                    DownloadCallback callback = new DownloadCallbackAdapter(url, listener);
                    httpManage.downloadUrl(url, cancelable, localFilePath, callback);
                } else {
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(eTYNetworkStatus.Fail, new Exception(String.format("Failed to open file,url:%s", url)));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Bridges HttpManage's DownloadCallback to DownloadListener and moves each overridden callback
     * to the main thread: progress through runOnUiThread, errors and completion through
     * postOnMain.
     */
    public class DownloadCallbackAdapter extends DownloadCallback {
        public DownloadListener listener;
        public long startTime = System.currentTimeMillis();

        public DownloadCallbackAdapter(String requestUrl, DownloadListener listener) {
            super(requestUrl);
            this.listener = listener;
        }

        @Override
        public void onProgress3(final String requestUrl, final long currentBytes, final long totalBytes) {
            if (listener != null) {
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress2(requestUrl, currentBytes, totalBytes);
                    }
                });
            }
        }

        @Override
        public void onError(final eTYNetworkStatus status, final Exception error) {
            if (listener != null) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(status, error);
                        }
                    }
                });
            }
        }

        @Override
        public void onDownloadDone(final String requestUrl, final String filePath, final String fileName) {
            long endTime = System.currentTimeMillis();
            if (listener != null) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(requestUrl, filePath, fileName);
                    }
                });
            }
        }
    }


    /**
     * Cache-only read of the category list under the same key getCategories uses. It returns the
     * cached list object itself, or null when missing or empty, and works only after startup has
     * built keywordCache.
     */
    public List<String> getCachedCategories() {
        String cacheKey = cacheKeyOf(String.format("sticker%sallcatagories", regionSuffix));
        MyHttpResList<String> categoryList = (MyHttpResList<String>) getFromCache(keywordCache, cacheKey);
        if (categoryList != null && categoryList.resList != null && categoryList.resList.size() > 0) {
            return categoryList.resList;
        }
        return null;
    }

    /**
     * Worker job behind getCategories. A non-empty cached list is posted to the listener first,
     * and then the server is always asked, with no freshness window. A non-empty server list that
     * matches the cache item for item, in order, is ignored. Otherwise it replaces the cache entry
     * and is posted as a further onFinish, also with totalCall 1. Errors are only logged, so the
     * listener hears nothing on failure.
     */
    public class CategoryFetchTask implements Runnable {
        final String cacheKey;
        final ResultListener<List<String>> listener;
        final TaskHandle handle;

        public CategoryFetchTask(String cacheKey, final ResultListener<List<String>> listener, final TaskHandle handle) {
            this.cacheKey = cacheKey;
            this.listener = listener;
            this.handle = handle;
        }

        @Override
        public void run() {
            try {
                MyHttpResList<String> categoryList = (MyHttpResList<String>) getFromCache(keywordCache, cacheKey);
                if (categoryList != null && categoryList.resList != null && categoryList.resList.size() > 0) {
                    if (listener != null) {
                        final ArrayList categoryList2 = categoryList.resList;
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish(categoryList2, 1);
                            }
                        });
                    }
                }
                final long nowTime = System.currentTimeMillis();
                final MyHttpResList<String> finalCategoryList = categoryList;
                handle.cancelToken = httpManage.requestStickerCategories(new TransferListener<List<String>>() {
                    @Override
                    public void onError(eTYNetworkStatus status, Exception error) {
                        // cancelToken is cleared on each exit of the request, so cancelRequest
                        // then falls back to the worker-pool future.
                        handle.cancelToken = null;
                        Log.d("MyDataLayer", "onFailed: get catagories, status:" + status, error);
                    }

                    @Override
                    public void onSuccess(final List<String> categoryList3) {
                        long nowTime = System.currentTimeMillis();
                        if (categoryList3 == null || categoryList3.size() <= 0) {
                            //bad result, so just stop here
                            handle.cancelToken = null;
                            return;
                        }
                        if (finalCategoryList == null || finalCategoryList.resList == null || finalCategoryList.resList.size() <= 0) {
                            //we have no result, so just update it
                            if (categoryList3.size() <= 0) {
                                //also bad result
                                handle.cancelToken = null;
                                return;
                            }
                        } else {
                            boolean different = false;
                            // Lists of different lengths count as changed; equal lengths are
                            // compared position by position with TextUtils.equals, which treats
                            // two nulls as equal.
                            if (categoryList3.size() == finalCategoryList.resList.size()) {
                                for (int i = 0; i < finalCategoryList.resList.size(); i++) {
                                    if (!TextUtils.equals(finalCategoryList.resList.get(i), categoryList3.get(i))) {
                                        different = true;
                                        break;
                                    }
                                }
                                if (!different) {
                                    //nothing different
                                    handle.cancelToken = null;
                                    return;
                                }
                            } else {
                                different = true;
                            }
                        }

                        // The server list is copied into a new MyHttpResList before caching, so
                        // the stored entry does not share the list object the listener receives.
                        MyHttpResList<String> result = new MyHttpResList<>();
                        if (categoryList3.size() > 0) {
                            result.resList = new ArrayList<String>();
                            result.resList.addAll(categoryList3);
                        }
                        keywordCache.put(cacheKey, result);
                        if (listener != null) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(categoryList3, 1);
                                }
                            });
                        }
                        handle.cancelToken = null;

                    }

                    @Override
                    public void onProgress3(String requestUrl, long currentBytes, long totalBytes) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
