/*
 * Loads images for display and cleans the image cache through one shared instance. A load starts
 * an EmojiDataLayer download. The download's success callback hands the local file to background
 * pools, which pick a decoder from the extension or detected type: GifDrawable for gif and webp,
 * MediaFrameCache bitmaps for the rest. The result is posted to the main thread through
 * ImageLoadListener or BitmapLoadCallback, and the cancel token is checked at each hop. Cache
 * cleaning runs on the CPU pool, deletes directories until a target size is met, then posts a
 * completion event. The bitmap helpers read resources through the context field, so setContext
 * must run before them.
 */
package com.elrirel.mode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import com.facebook.common.internal.Preconditions;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.AnimationThumbnails;
import analytics.MediaFrameCache;
import analytics.NotificationCenter;

import app.album.StringRegistry;
import app.config.MakerHub;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ImageTypeUtils;
import app.util2.ThreadPools;

import imaging.Dimensions;

import app.async.Cancelable;

public class MyImageManage {
    /**
     * Eagerly created shared instance; getInstance and the static helpers all go through it, so
     * the context set on it is the one every load uses.
     */
    public static MyImageManage instance = new MyImageManage();
    /**
     * Application context stored by setContext; stays null until that call, and getFailedDrawable,
     * getCachedDrawable, loadBitmapDrawable and loadScaledDrawable depend on it.
     */
    public Context context;
    /**
     * Edge in pixels for thumbnails and scaled loads, 60 density-independent units converted once
     * at class load; with a density of 2.0 this is 120 px.
     */
    public static int thumbnailSize = (int)(60*AppUtils.getDensity());


    /**
     * Result callback for drawable loads; the loaders post onFinish and onFailed to the main
     * thread, but the bad-record check in fetchImage and loadImage calls onFailed directly on the
     * caller's thread.
     */
    public interface ImageLoadListener{
        @UiThread void onFinish(final String key,final String localFile,final Drawable drawable);
        @UiThread void onProgress(String key,float rate);
        /**
         * failedDrawable is getFailedDrawable() on some paths and null on others, so
         * implementations must accept null.
         */
        @UiThread void onFailed(final String key, Exception ex,Drawable failedDrawable);
    }

    /**
     * Callback for loadBitmap; both methods are posted to the main thread, including the early
     * bad-record error.
     */
    public interface BitmapLoadCallback{
        void onSuccess(final  Bitmap bitmap);
        void onError(final Exception ex);
    }

    public MyImageManage(){
        Runtime.getRuntime().maxMemory();
    }

    public static MyImageManage getInstance(){
        return  instance;
    }

    public void setContext(Context ctx){
        // Keeps the application context rather than the given one, so an Activity passed here is
        // not held by the singleton.
        this.context = ctx.getApplicationContext();
    }

    public static int measureTextWidth(String text){
        return BitmapUtils.getExifRotationCompat(text);
    }

    /**
     * Deletes each child of dir in turn and moves its measured size from totalSize[0] into
     * cleandSize[0]. The size is read before deletion, because it can no longer be measured
     * afterwards. The token is checked after each child, so at least one child is removed before a
     * cancel is seen. Any exception stops the loop, is logged, and leaves the counters at what had
     * been counted so far.
     */
    public final void deleteDownloadDir(String dir, final long[] cleandSize, final long[] totalSize,
                                   CancelToken token){
        try {
            AppLogger.error("MyImageManage", "start to delete aetemplate download dir:%s", dir);
            List<String> filelist = FileUtils.listChildPaths(dir);
            for (String subpath : filelist) {
                long subdirSize = FileUtils.getPathSize(subpath);
                totalSize[0] -= subdirSize;
                cleandSize[0] += subdirSize;
                FileUtils.deleteDirPath(subpath, true);
                if (token.checkCancelled()) return;
            }
        }catch (Exception ex){
            AppLogger.error("MyImageManage",ex);
        }
    }

    /**
     * True only when dir equals the download directory string exactly; a path that differs in
     * form, for example by a trailing slash, is treated as an ordinary cache directory.
     */
    public boolean isCacheDir(String dir){
        return TextUtils.equals(FileUtils.getAeTemplatesDownloadDir(),dir);
    }

    /**
     * Frees cache space on the CPU pool. total is the caller's current cache size and targetSize
     * the size to stop at; a targetSize of 0 or less means delete everything that is visited. For
     * example, with total 500 MB and target 200 MB, deletion continues until the running estimate
     * drops to 200 MB or below. cbk, if given, runs on the main thread once the pass is done.
     */
    public void cleanCache(final long total, final long targetSize, final boolean bOnlyDownloadDir, final CleanCallback cbk){
        ThreadPools.getCpuPool().execute(new Runnable() {
            @Override
            public void run() {
                AppLogger.error("MyImageManage","start to clean cache files");
                // One-element arrays let the anonymous visitor and the lambda below update these
                // running counts in place.
                final long[] cleandSize={0};
                final long[] totalSize=new long[]{total};
                // The cancel condition is read from the live totalSize array, so the token trips
                // as soon as enough has been deleted; when targetSize is 0 or less the condition
                // never holds.
                final CancelToken token = new CancelToken(() -> targetSize > 0 && totalSize[0] <= targetSize);
                List<String> cacheDirs= FileUtils.getDefaultCacheDirs();
                for (String dir:cacheDirs){
                    // The download directory is handled by deleteDownloadDir, which removes whole
                    // child folders. When bOnlyDownloadDir is true, only this directory is
                    // cleaned and every other cache directory is skipped.
                    if (isCacheDir(dir)) {
                        deleteDirWithCallback(MyImageManage.this,dir,cleandSize, totalSize, token);
                        continue;
                    }
                    if (bOnlyDownloadDir) continue;
                    // Checked before each ordinary directory so the loop stops once the download
                    // directory alone brought the size under the target.
                    if (token.checkCancelled()) break;
                    AppLogger.error("MyImageManage","start to delete cachedir:%s",dir);
                    //删除所有文件
                    FileUtils.enumerateFilesInDir(dir, "delete cache", new FileUtils.FileVisitor() {
                        @Override
                        public CancelToken getCancelToken() {
                            return token;
                        }

                        @Override
                        public void onFileFound(String pathName) {
                            // The size is read before the delete so both counters are updated even
                            // though the file is gone afterwards.
                            long size = FileUtils.getAvailableSize(pathName);
                            cleandSize[0]+=size;
                            totalSize[0] -=size;
                            FileUtils.deleteFile(pathName);
                        }
                    });
                    // Removes what is left of the directory after its files are deleted; the false
                    // argument is passed to FileUtils and its effect is defined there.
                    FileUtils.deleteDirPath(dir,false);
                    // Second stop check after a full directory, in case the enumeration finished
                    // without consulting the token.
                    if (targetSize>0){
                        if (totalSize[0] <= targetSize) break;
                    }
                }
                // Completion is signalled even when the loop stopped early: first cbk on the main
                // thread, then the cache-cleared notification; an exception from either is only
                // logged.
                try {
                    if (cbk!=null) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                cbk.run2();
                            }
                        });
                    }
                    notifyCacheCleared(MyImageManage.this);
                }catch (Exception ex){
                    AppLogger.error("MyImageManage","send finish delete local broadcast failed.");
                }
                AppLogger.error("MyImageManage","finish cleaning cache files,cleand cache size:%s",FileUtils.formatFileSize(cleandSize[0]));
            }
        });
    }


    /**
     * Formats the total cache size in MiB with two decimals, rounded half up. For example,
     * 1,234,567 bytes is 1.1774 MiB and becomes "1.18 MB". Any size of 1 MiB or less is reported
     * as "0 MB".
     */
    public String getCacheSizeText() {
        double totalSize = (double) FileUtils.getCacheTotalSize();
        if (totalSize > (1024 * 1024)) {
            BigDecimal b = new BigDecimal(totalSize / (1024 * 1024));
            double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            return String.valueOf(f1) + " MB";
        }else{
            return "0 MB";
        }
    }

    public interface CleanCallback{
        public void run2();
    }

    /**
     * Static bridge to deleteDownloadDir so the cleaning runnable can call it with an explicit
     * instance.
     */
    public static void deleteDirWithCallback(MyImageManage instance, String dir, long[] cleandSize, long[] totalSize, CancelToken token) {
        instance.deleteDownloadDir(dir, cleandSize, totalSize, token);
    }

    /**
     * Static bridge that fires the DELETE_CACAHE_FINISH_EVENT notification through
     * postDeleteCacheEvent.
     */
    public static void notifyCacheCleared(MyImageManage instance) {
        instance.postDeleteCacheEvent();
    }

    /**
     * Lazily built placeholder showing the "image not exist" string in red; shared by all callers.
     */
    public static Bitmap imageNotExistBitmap = null;
    /**
     * Double-checked creation: the unlocked read returns a live bitmap fast, and the locked block
     * rebuilds it when it is missing or has been recycled. It returns null while MakerHub has no
     * activity, so callers must handle null.
     */
    public static Bitmap getImageNotExistBitmap(){
        if (imageNotExistBitmap!=null){
            if (!imageNotExistBitmap.isRecycled()) {
                return imageNotExistBitmap;
            }
        }
        synchronized(MyImageManage.class) {
            if (imageNotExistBitmap==null||imageNotExistBitmap.isRecycled()){
                Context ctx= MakerHub.getActivity();
                if (ctx==null) return null;
                imageNotExistBitmap = createTextBitmap(ctx.getResources().getString(R.string.imagenotexist));
            }
            return imageNotExistBitmap;
        }
    }

    /**
     * Lazily built placeholder for a missing video, built from the singleton's context.
     */
    public static Bitmap videoNotExistBitmap = null;
    /**
     * Returns the cached bitmap whenever it is non-null, otherwise builds it under the class lock.
     * MyImageManage.getInstance().context must already be set, or the resource lookup fails.
     */
    public static Bitmap getVideoNotExistBitmap(){
        if (videoNotExistBitmap!=null){
            return videoNotExistBitmap;
        }
        synchronized(MyImageManage.class) {
            if (videoNotExistBitmap==null){
            videoNotExistBitmap = createTextBitmap(MyImageManage.getInstance().context.getResources().getString(R.string.videonotexist));}
            return videoNotExistBitmap;
        }
    }

    /**
     * Drawable handed to onFailed; null when setContext has not been called.
     */
    public Drawable getFailedDrawable(){
        if (context==null) return null;
        return context.getResources().getDrawable(R.drawable.failedload);
    }

    /**
     * Downloads url and decodes it into a drawable. The first hop is the non-network pool, which
     * rejects empty files. The second hop is the five-thread pool, which decodes and then posts to
     * the main thread. Cancellation is rechecked before and after each hop and each decode, so a
     * cancelled load ends without calling the listener. onFinish receives the original url, while
     * failures report the key from the download.
     */
    public void downloadImage(String url, final ImageLoadListener listener,Cancelable cacel) {
        EmojiDataLayer.getInstance().downloadWithListener(url, cacel, new EmojiDataLayer.DownloadListener() {
            @Override
            public void onProgress2(String key, long totalSize, long downloaded) {
                // Progress is reported only when the total is known; downloaded 150 of 100 gives
                // 1.5, which is clamped to 1 so listeners always see 0..1.
                if (totalSize > 0) {
                    float rate = (float) downloaded / totalSize;
                    AppLogger.debug("MyImageManage","rate is:"+rate);
                    if (rate > 1) {
                        AppLogger.error("MyImageManage", "onProgress: rate > 1" + 1.0F);
                        rate = 1;
                    }
                    if (listener!=null)
                        listener.onProgress(key, rate);
                } else {
                    AppLogger.debug("MyImageManage", "onProgress: total <= 0" + totalSize);
                }
            }

            @Override
            public void onError(HttpManage.eTYNetworkStatus status, Exception ex) {
                AppLogger.error("loader", "failed to load %s", url);
                AppLogger.error("loader", ex);
                // A cancelled load is not reported as failed; the error is still logged above.
                if (cacel!=null&&cacel.isCancelled()) return;
                if (listener != null) {
                    listener.onFailed(url, ex, getFailedDrawable());
                }
            }

            @Override
            public void onSuccess(final String key, final String path, final String originName) {
                if (cacel!=null&&cacel.checkCancelled()) return;
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        if (cacel!=null&&cacel.checkCancelled()) return;
                        String extension = FileUtils.getExtension(originName);
                        // The extension comes from the server-side file name first and from the
                        // key only when that is empty.
                        if (TextUtils.isEmpty(extension)) extension = FileUtils.getExtension(key);
                        long localFileSize = FileUtils.getAvailableSize(path);
                        // A zero or missing file is reported as a failure before any decoder runs.
                        if (localFileSize <= 0) {
                            AppLogger.error("MyImageManage", "file size is 0 for downloaded res:%s", key);
                            if (listener != null) {
                                ThreadPools.postOnMain(() -> listener.onFailed(key, new Exception("failed to download,localfilesize is 0"), getFailedDrawable()));
                            }
                            return;
                        }
                        if (cacel!=null&&cacel.isCancelled()) return;
                        // Normalised to "" so the equals checks below work even when neither name
                        // had an extension.
                        final String extension2 = extension == null ? "" : extension;
                        ThreadPools.getFiveThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (cacel!=null&&cacel.isCancelled()) return;
                                    // Without a context the bitmap helpers cannot build drawables,
                                    // so the load fails early. This branch calls listener.onFailed
                                    // without a null check on listener.
                                    if (context==null){
                                        AppLogger.error("MyImageManage","context is null for load res:%s",key);
                                        ThreadPools.postOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFailed(key,new Exception("mContext is null"),getFailedDrawable());
                                            }
                                        });
                                        return;
                                    }
                                    Drawable drawable=null;
                                    // gif tries GifDrawable first and falls back to a full bitmap,
                                    // so a still image saved with a .gif name still loads.
                                    if (extension2.equals("gif")){
                                        drawable=loadGifDrawable(path);
                                        if (drawable==null){
                                            drawable =loadBitmapDrawable(path);
                                        }
                                    }else{
                                        try {
                                            if (cacel!=null&&cacel.isCancelled()){
                                                AppLogger.error("MyImageManage", "user cancel for load res:%s", key);
                                                return;
                                            }
                                            // webp opens animated; any other known extension
                                            // decodes as a full bitmap; no extension tries gif,
                                            // then webp, then bitmap via loadAnimatedDrawable.
                                            if (extension2.equals("webp")){
                                                drawable = pl.droidsonroids.gif.GifDrawable.open(path,"webp");
                                            }else if (extension2.length()>0)
                                                drawable =loadBitmapDrawable(path);
                                            else {
                                                drawable = loadAnimatedDrawable(path);
                                            }
                                            if (cacel!=null&&cacel.isCancelled()){
                                                AppLogger.error("MyImageManage", "user cancel for load res:%s", key);
                                                return;
                                            }
                                        } catch (Exception ex) {
                                            AppLogger.error("MyImageManage", "exception on load res:%s", key);
                                            AppLogger.error("MyImageManage", ex);
                                            if (cacel!=null&&cacel.isCancelled()){
                                                AppLogger.error("MyImageManage", "user cancel for load res:%s", key);
                                                return;
                                            }
                                            // After a decoder throws, the whole gif/webp/bitmap
                                            // chain is tried, in case the extension did not match
                                            // the file content.
                                            drawable = loadAnimatedDrawable(path);
                                        }
                                    }
                                    if (cacel!=null&&cacel.isCancelled()){
                                        AppLogger.error("MyImageManage", "user cancel for load res:%s", key);
                                        return;
                                    }
                                    // Every decoder that found nothing ends here, so listeners
                                    // receive one "bad image file" failure through the outer
                                    // catch.
                                    if (drawable == null) {
                                        throw new Exception("bad image file");
                                    }
                                    if (cacel!=null&&cacel.isCancelled()){
                                        AppLogger.error("MyImageManage", "user cancel for load res:%s", key);
                                        return;
                                    }
                                    final Drawable drawable2 = drawable;
                                    if (listener != null) {
                                        ThreadPools.postOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Checked again on the main thread because
                                                // cancellation can happen while the runnable waits
                                                // in the queue.
                                                if (cacel!=null&&cacel.isCancelled()){
                                                    AppLogger.error("MyImageManage", "user cancel for load res:%s", key);
                                                    return;
                                                }
                                                listener.onFinish(url, path, drawable2);
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    AppLogger.error("MyImageManage", ex);
                                    if (listener != null) {
                                        if (cacel!=null&&cacel.isCancelled()) return;
                                        final Exception ex2 = ex;
                                        ThreadPools.postOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                listener.onFailed(key, ex2, getFailedDrawable());
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same as downloadImage with the arguments reordered; a CancelToken is passed where a
     * Cancelable is expected.
     */
    public void downloadImageWithToken(String url, CancelToken cancelToken, ImageLoadListener listener) {
        downloadImage(url, listener, cancelToken);
    }

    /**
     * Like downloadImage, but decodes on the five-thread pool directly after the download and uses
     * the adaptive cached bitmap path (getCachedDrawable) for still images. An empty url fails the
     * precondition with an exception. A url already recorded in StringRegistry fails at once with
     * a null drawable.
     */
    public void fetchImage(final String url,final CancelToken cancelToken, final ImageLoadListener listener){
        Preconditions.checkArgument(url != null && url.length() > 0, "url is null");
        if (StringRegistry.getInstance().hasKey(url)) {
            listener.onFailed(url, new Exception("bad image file record"),null);
            return;
        }
        EmojiDataLayer.getInstance().downloadWithListener(url, cancelToken, new EmojiDataLayer.DownloadListener() {
            @Override
            public void onProgress2(String key, long totalSize, long downloaded) {
                    if (totalSize > 0) {
                        float rate = (float) downloaded / totalSize;
                        if (rate > 1) {
                            AppLogger.error("MyImageManage", "onProgress: rate > 1" + 1.0F);
                            rate = 1;
                        }
                        if (listener!=null)
                            listener.onProgress(key, rate);
                    } else {
                        // An unknown total is only logged; listeners receive no progress for it.
                        AppLogger.error("MyImageManage", "onProgress: total <= 0" + totalSize);
                    }
            }

            @Override
            public void onError(HttpManage.eTYNetworkStatus status, Exception ex) {
                // onError is dropped once the token is cancelled, so a cancelled fetch never
                // reports failure.
                if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                if (listener != null) {
                    listener.onFailed(url, ex, getFailedDrawable());
                }
            }

            @Override
            public void onSuccess(final String key, final String path, final String originName) {
                if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                ThreadPools.getFiveThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                            String extension = FileUtils.getExtension(originName);
                            if (TextUtils.isEmpty(extension)) extension = FileUtils.getExtension(key);
                            extension = extension == null ? "" : extension;
                            Drawable drawable = null;
                            // A gif that GifDrawable cannot parse is retried as an adaptive
                            // bitmap.
                            if (extension.equals("gif")) {
                                try {
                                    drawable = pl.droidsonroids.gif.GifDrawable.open(path, "gif");
                                } catch (Exception ex) {
                                    AppLogger.error("MyImageManage", "Run:", ex);
                                    if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                                    drawable=getCachedDrawable(path);
                                }
                            } else {
                                if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                                if (extension.equals("webp")) {
                                    drawable = pl.droidsonroids.gif.GifDrawable.open(path,"webp");
                                } else if (extension.length() > 0)
                                    drawable=getCachedDrawable(path);
                                else {
                                    // With no extension known, animated gif and webp are tried
                                    // before falling back to the adaptive bitmap.
                                    drawable = loadAnimatedDrawableCached(path);
                                }
                                if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                            }
                            // A null from any decoder becomes an exception so that the failure
                            // path below handles all decode failures.
                            if (drawable==null) {
                                throw new Exception("bad image file");
                            }
                            if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                            if (listener != null) {
                                final Drawable drawable2 = drawable;
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                                        listener.onFinish(url, path, drawable2);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            AppLogger.error("MyImageManage", ex);
                            if (listener != null) {
                                if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                                // Failures here pass a null drawable, unlike onError above, which
                                // passes getFailedDrawable().
                                ThreadPools.postOnMain(()->listener.onFailed(key,ex,null));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 加载gif、webp或其它图片
     */
    public static Drawable loadDrawable(String url){
        // Synchronous load of a local path on the calling thread; empty input gives null.
        if (TextUtils.isEmpty(url)) return null;
        // The type reported by ImageTypeUtils wins; the file extension is used only when that type
        // is empty.
        String extension= TextUtils.isEmpty(ImageTypeUtils.getImageType(url))?FileUtils.getExtension(url):ImageTypeUtils.getImageType(url);
        try {
            // Anything that is neither gif nor webp is tried as a full bitmap first and returned
            // when that decode succeeds.
            if (TextUtils.isEmpty(extension)||(!"gif".equals(extension)&&!"webp".equals(extension))) {
                BitmapDrawable drawable=getInstance().loadBitmapDrawable(url);
                if (drawable!=null) return drawable;
            }
            if ("gif".equals(extension)) {
                return pl.droidsonroids.gif.GifDrawable.open(url, "gif");
            }
            if ("webp".equals(extension)){
                return pl.droidsonroids.gif.GifDrawable.open(url, "webp");
            }
            // Reached by a non-animated type whose bitmap decode returned null, so the bitmap is
            // tried once more before null is returned.
            return getInstance().loadBitmapDrawable(url);
        }catch (Exception ex){
            AppLogger.error("MyImageManage",ex);
        }
        // After any exception from the animated decoders, the path is decoded as a plain bitmap,
        // which can still be null.
        return getInstance().loadBitmapDrawable(url);
    }

    /**
     * url可能为网络地址，也可能为本地路径,url为空时抛出异常
     */
    public void loadImageWithListener(String url, CancelToken cancelToken, ImageLoadListener listener) {
        // Forwards to loadImageWithToken and then to loadImage; the url must be non-empty or the
        // precondition throws.
        loadImageWithToken(url, cancelToken, listener);
    }

    /**
     * Alias of cleanCache with the same arguments and threading.
     */
    public void clearCache(final long total, final long targetSize, final boolean bOnlyDownloadDir, final CleanCallback cbk) {
        cleanCache(total, targetSize, bOnlyDownloadDir, cbk);
    }

    /**
     * Adapter that reorders the arguments for loadImage.
     */
    public void loadImageWithToken(String url, CancelToken cancelToken, ImageLoadListener listener) {
        loadImage(url,listener,cancelToken);
    }

    /**
     * Downloads key and decodes it at thumbnail size on the five-thread pool. The type comes from
     * ImageTypeUtils on the downloaded path rather than from the name. A null type makes
     * extension.equals throw, and the catch turns that into onFailed. A key in StringRegistry
     * fails at once on the caller's thread.
     */
    public void loadImage(final String key,final ImageLoadListener listener,Cancelable cancelToken){
        Preconditions.checkArgument(key != null && key.length() > 0, "url is null");
        if (StringRegistry.getInstance().hasKey(key)) {
            listener.onFailed(key, new Exception("bad image file record"),null);
            return;
        }
        System.currentTimeMillis();
        EmojiDataLayer.getInstance().downloadWithListener(key, cancelToken, new EmojiDataLayer.DownloadListener() {
            @Override
            public void onProgress2(String key,long totalSize, long downloaded) {
                if (totalSize > 0) {
                    float rate = (float)downloaded / totalSize;
                    if (rate > 1) {
                        AppLogger.error("MyImageManage","onProgress: rate > 1"+1.0F);
                        rate = 1;
                    }
                    if (listener!=null)
                    listener.onProgress(key,rate);
                } else {
                    AppLogger.error("MyImageManage","onProgress: total <= 0"+totalSize);
                }
            }

            @Override
            public void onError(HttpManage.eTYNetworkStatus status, Exception ex) {
                // This error path calls the listener without a cancel check.
                if (listener!=null){
                    listener.onFailed(key,ex,getFailedDrawable());
                }
            }

            @Override
            public void onSuccess(final String resKey, final String path, String originName) {
                if (cancelToken!=null&&cancelToken.isCancelled()) return;

                ThreadPools.getFiveThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (cancelToken!=null&&cancelToken.isCancelled()) return;
                            String extension=ImageTypeUtils.getImageType(path);
                            Drawable tempDrawable=null;
                                // A gif is opened animated, and a gif that fails to parse is
                                // decoded as a scaled still bitmap.
                                if (extension.equals("gif")){
                                    try {
                                        if (cancelToken!=null&&cancelToken.isCancelled()) return;
                                        tempDrawable = pl.droidsonroids.gif.GifDrawable.open(path, "gif");
                                    }catch (Exception ex2){
                                        AppLogger.error("MyImageManage",ex2);
                                        if (cancelToken!=null&&cancelToken.isCancelled()) return;
                                        //解析gif文件可能失败
                                        tempDrawable=loadScaledDrawable(path);
                                    }
                                }else if (extension.equals("webp")){
                                    // webp is tried as a scaled bitmap first and opened animated
                                    // only when that returns null.
                                    tempDrawable = loadScaledDrawable(path);
                                    if (cancelToken!=null&&cancelToken.isCancelled()) return;
                                    if (tempDrawable==null){
                                        tempDrawable = pl.droidsonroids.gif.GifDrawable.open(path,"webp");
                                    }
                                }else
                                    tempDrawable = loadScaledDrawable(path);
                            if (cancelToken!=null&&cancelToken.isCancelled()) return;
                            if (tempDrawable == null) {
                                throw new Exception("bad image file");
                            }
                            final Drawable drawable = tempDrawable;

                            if (listener!=null){
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (cancelToken!=null&&cancelToken.isCancelled()) return;
                                        // onFinish receives the requested key, while the failure
                                        // path below reports the download's resKey.
                                        listener.onFinish(key,path,drawable);
                                    }
                                });
                            }
                        }catch (Exception ex){
                            AppLogger.error("MyImageManage","onCreateView: %s", ex);
                            if (listener!=null){
                                final Exception ex2 = ex;
                                ThreadPools.postOnMain(()->listener.onFailed(resKey,ex2,null));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads key and delivers a bitmap scaled by MediaFrameCache to size. size must be non-null
     * because its width and height are read on the worker thread. Progress is computed and logged
     * but not forwarded, and cancellation after the download suppresses both callbacks.
     */
    public void loadBitmap(final String key, final MySize size, final CancelToken cancelToken, final BitmapLoadCallback callback) {
        Preconditions.checkArgument(key != null && key.length() > 0, "url is null");
        if (StringRegistry.getInstance().hasKey(key)) {
            if (callback!=null){
                // Posted to the UI thread so that even this immediate rejection reaches the
                // callback asynchronously, as every other result does.
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new Exception("bad image file record"));
                    }
                });
            }
            return;
        }
        EmojiDataLayer.getInstance().downloadWithListener(key, cancelToken, new EmojiDataLayer.DownloadListener() {
            @Override
            public void onProgress2(String key,long totalSize, long downloaded) {
                if (totalSize > 0) {
                    float rate = (float)downloaded / totalSize;
                    if (rate > 1) {
                        AppLogger.error("MyImageManage","onProgress: rate > 1"+1.0F);
                    }
                } else {
                    AppLogger.error("MyImageManage","onProgress: total <= 0"+totalSize);
                }
            }

            @Override
            public void onError(HttpManage.eTYNetworkStatus status, Exception ex) {
                if (callback!=null){
                    final Exception ex1=ex;
                    ThreadPools.postOnMain(()->callback.onError(ex1));
                }
            }

            @Override
            public void onSuccess(final String resKey, final String path, String originName) {
                if (cancelToken!=null&&cancelToken.checkCancelled()) return;

                ThreadPools.getFiveThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                            // A null frame means the file could not be decoded and is turned into
                            // the "bad image file" error below.
                            Bitmap bitmap= MediaFrameCache.getInstance().getScaledFrame(path,size.width,size.height);
                            if (bitmap==null){
                                throw new Exception("bad image file");
                            }
                            final Bitmap bitmap1 = bitmap;
                            if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                            if (callback!=null){
                                ThreadPools.postOnMain(()->callback.onSuccess(bitmap1));
                            }
                        }catch (Exception ex){
                            AppLogger.error("MyImageManage","exception on load res :%s",resKey);
                            AppLogger.error("MyImageManage",ex);
                            // A cancelled load only logs the failure; the check runs again on the
                            // main thread before onError.
                            if (cancelToken!=null&&cancelToken.checkCancelled()){
                                AppLogger.error("MyImageManage","user cancel for load res:%s",resKey);
                                return;
                            }
                            if (callback!=null){
                                final Exception ex1 = ex;
                                ThreadPools.postOnMain(()->{
                                    if (cancelToken!=null&&cancelToken.checkCancelled()) return;
                                    callback.onError(ex1);});
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a thumbnail for a content Uri on the five-thread pool. For gif and webp, the stream
     * is copied into the images cache directory and opened as an animated GifDrawable. Every other
     * type becomes a bitmap scaled to thumbnailSize. Listener callbacks always pass "" as both key
     * and path.
     */
    public void loadThumbnail(final Uri uri, final String type, final ImageLoadListener listener, final Cancelable cancelToken) {
        ThreadPools.getFiveThreadPool().execute(() -> {
            if (cancelToken != null && cancelToken.isCancelled()) {
                return;
            }

            // Only the exact lower-case type strings take the animated path.
            if (!TextUtils.isEmpty(type) && (TextUtils.equals(type, "gif") || TextUtils.equals(type, "webp"))) {
                // The input stream is opened through the current activity's ContentResolver and
                // closed by the try-with-resources block on every exit.
                try (InputStream in = MakerHub.getCurrentActivity().getContentResolver().openInputStream(uri)) {
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        return;
                    }
                    // Write the animated image to a cache file
                    String cacheDir = FileUtils.getImagesDir(MakerHub.getApplication());
                    if (cacheDir == null) {
                        throw new IOException("Unable to get animation thumbnail cache");
                    }
                    File cacheFile = AnimationThumbnails.writeThumbnail(in, new File(cacheDir), uri.toString(), type, cancelToken);
                    // A null result ends the task without notifying the listener.
                    if (cacheFile == null) {
                        return;
                    }
                    pl.droidsonroids.gif.GifDrawable gifDrawable = pl.droidsonroids.gif.GifDrawable.open(cacheFile.getAbsolutePath(), type);
                    if (gifDrawable == null) {
                        throw new Exception("bad image file");
                    }
                    // The GifDrawable is recycled on every path that does not hand it to a
                    // listener, so its memory is released when no one will use it.
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        gifDrawable.recycle();
                        return;
                    }
                    if (listener != null) {
                        ThreadPools.postOnMain(() -> {
                            if (cancelToken != null && cancelToken.isCancelled()) {
                                gifDrawable.recycle();
                                return;
                            }
                            listener.onFinish("", "", gifDrawable);
                        });
                    } else {
                        gifDrawable.recycle();
                    }
                } catch (Exception ex) {
                    // A disk-full IOException also raises the ENOSPC notification before the
                    // normal failure callback.
                    if (ex instanceof IOException && FileUtils.isNoSpaceError((IOException) ex)) {
                        NotificationCenter.postValue("ENOSPC", "Out of disk space");
                    }
                    AppLogger.error("MyImageManage", "onCreateView: %s", ex);
                    if (listener != null) {
                        ThreadPools.postOnMain(() -> {
                            if (cancelToken != null && cancelToken.isCancelled()) return;
                            listener.onFailed("", ex, null);
                        });
                    }
                }
            } else {
                // Only a non-null bitmap reaches onFinish; a failed decode here is reported
                // through onFailed.
                Bitmap bitmap = MediaFrameCache.getInstance().loadFromUri(uri, new Dimensions(thumbnailSize, thumbnailSize));
                if (listener != null && bitmap != null) {
                    ThreadPools.postOnMain(() -> {
                        if (cancelToken != null && cancelToken.isCancelled()) return;
                        listener.onFinish("", "", new BitmapDrawable(bitmap));
                    });
                } else if (listener != null) {
                    ThreadPools.postOnMain(() -> {
                        if (cancelToken != null && cancelToken.isCancelled()) return;
                        listener.onFailed("", new Exception("bad image file"), null);
                    });
                }
            }
        });
    }

    /**
     * Sends the cache-cleared event with DELETE_CACHE_OK set to true; the event name is spelled as
     * listeners must match it.
     */
    public final void postDeleteCacheEvent() {
        Map<String, Object> map = new HashMap<>();
        map.put("DELETE_CACHE_OK", true);
        NotificationCenter.postNotification("DELETE_CACAHE_FINISH_EVENT", map);
    }

    /**
     * Tries the file as gif, then as webp, then as a full bitmap, and returns the first that
     * opens. This makes it the fallback for files whose extension is missing or misleading.
     */
    public Drawable loadAnimatedDrawable(final String path){
        try {
            Drawable drawable= pl.droidsonroids.gif.GifDrawable.open(path, "gif");
            return drawable;
        }catch (Exception ex){
            AppLogger.error("MyImageManage","failed create gif for res:%s,try webp",path);
        }
        try {
            Drawable drawable = pl.droidsonroids.gif.GifDrawable.open(path, "webp");
            return drawable;
        }catch (Exception ex) {
            AppLogger.error("MyImageManage","failed create web for res:%s,try bitmap",path);
        }
        return loadBitmapDrawable(path);
    }

    /**
     * Same gif, then webp, order as loadAnimatedDrawable, but the last step uses the adaptive
     * cached bitmap through getCachedDrawable.
     */
    public Drawable loadAnimatedDrawableCached(final String path){
        try {
            Drawable drawable= pl.droidsonroids.gif.GifDrawable.open(path, "gif");
            return drawable;
        }catch (Exception ex){
            AppLogger.error("MyImageManage","failed create gif for res:%s,try webp",path);
        }
        try {
            Drawable drawable = pl.droidsonroids.gif.GifDrawable.open(path, "webp");
            return drawable;
        }catch (Exception ex) {
            AppLogger.error("MyImageManage","failed create web for res:%s,try bitmap",path);
        }
        return getCachedDrawable(path);
    }

    private native boolean nativeConvertWebpToGif(String gifPath, String fileName, Bitmap bitmap);

    /**
     * Converts through a temporary file named output1 plus ".tmp", for example "a.gif" becomes
     * "a.gif.tmp", and renames it to output1 only on success. The destination therefore never
     * holds a partly written gif. On failure or exception the temporary file is deleted and false
     * is returned.
     */
    public boolean convertWebpToGif(String input,String output1, Context context){
        String output=output1+".tmp";
        try{
            if (nativeConvertWebpToGif(input,output,null)){
                FileUtils.renameFile(new File(output),new File(output1));
                return true;
            }
        }catch (Exception ex){
        }
        FileUtils.deleteFile(output);
        return false;
    }

    /**
     * Opens path as an animated gif and falls back to a full bitmap; exceptions from the gif
     * decoder are dropped silently.
     */
    public Drawable loadGifDrawable(String path){
        try {
            return pl.droidsonroids.gif.GifDrawable.open(path, "gif");
        }catch (Exception ex){
        }
        return loadBitmapDrawable(path);
    }

    /**
     * Adaptive decode through MediaFrameCache; null when the file cannot be decoded. Needs the
     * context to be set.
     */
    public BitmapDrawable getCachedDrawable(String path){
        Bitmap bitmap = MediaFrameCache.getInstance().loadAdaptive(path, 0L);
        if (bitmap==null) return null;
        return new BitmapDrawable(context.getResources(),bitmap);

    }

    /**
     * True when EmojiDataLayer already has a local file for key, so a load would not need the
     * network.
     */
    public boolean isCached(String key) {
        return EmojiDataLayer.getInstance().fileExistsInCache(key);
    }

    /**
     * Full-size decode through MediaFrameCache.loadLarge; null on failure. Needs the context for
     * the resources.
     */
    public BitmapDrawable loadBitmapDrawable(String path){
        Bitmap bitmap = MediaFrameCache.getInstance().loadLarge(path, 0L);
        if (bitmap==null) return null;
        return new BitmapDrawable(context.getResources(),bitmap);

    }

    /**
     * Decodes at thumbnailSize in both dimensions, the size used by loadImage for every still
     * image.
     */
    public BitmapDrawable loadScaledDrawable(String path){
        Bitmap bitmap = MediaFrameCache.getInstance().getScaledImage(path,thumbnailSize,thumbnailSize);
        if (bitmap==null) return null;
        return new BitmapDrawable(context.getResources(),bitmap);
    }

    /**
     * With no size the view shows a thumbnail. When both the requested width and height are below
     * MediaFrameCache's large size, it shows the large frame; otherwise it falls back to the
     * thumbnail.
     */
    public static void displayImage(String url, ImageView view,Dimensions size) {
        if (size==null) {
            MediaFrameCache.getInstance().showThumbnail(url, 0L, view);
            return;
        }
        if (size.getWidth() < MediaFrameCache.getInstance().getLargeSize().width && size.getHeight() < MediaFrameCache.getLargeSize().height) { // Small frame
            MediaFrameCache.getInstance().showLargeFrame(url, 0L, view);
        } else { // Large frame
            MediaFrameCache.getInstance().showThumbnail(url, 0L, view);
        }
    }

    /**
     * Draws text centred in red on a 200 px wide ARGB_4444 bitmap at 16 density-independent units.
     * Lines that do not fit the width wrap.
     */
    public static Bitmap createTextBitmap(String text) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.RED);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(16* AppUtils.getDensity());
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The bitmap is twice the font's line height, room for two lines; if the metrics give no
        // height, 100 px is used.
        float height = metrics.descent - metrics.ascent;
        if (height <= 0) {
            height = 100;
        } else {
            height = 2 * height;
        }
        Bitmap bitmap = Bitmap.createBitmap(200, (int) height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        StaticLayout layout = new StaticLayout(text, textPaint, bitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0f, true);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Builds a selector that shows a darkened copy while pressed or selected and the original
     * otherwise. imgDrawable must be a BitmapDrawable, or the cast throws ClassCastException.
     */
    public static StateListDrawable createStateDrawable(Drawable imgDrawable){
        StateListDrawable stateListDrawable = new StateListDrawable();
        BitmapDrawable colorDrawable = (BitmapDrawable) imgDrawable;
        int width = colorDrawable.getBitmap().getWidth();
        int height = colorDrawable.getBitmap().getHeight();

        //requires ARGB_8888 config (A = alpha)
        Bitmap greyImage = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        //setup color matrix, for image (called greyImage here)
        ColorMatrix greyColorMat = new ColorMatrix();
        //darken each color channel by 100
        float a=(float)1;
        float b=(float)0;
        float c=(float)-100;
        // Row-major 4x5 matrix: each of red, green and blue keeps its value minus 100, and alpha
        // is unchanged. A red of 180 becomes 80, and values below 100 clamp to 0.
        greyColorMat.set(new float[]{a,b,b,b,c,b,a,b,b,c,b,b,a,b,c,b,b,b,a,b});
        //create our color filter and set it in a paint
        ColorMatrixColorFilter ColorFilterMat = new ColorMatrixColorFilter(greyColorMat);
        Paint p = new Paint();
        p.setColorFilter(ColorFilterMat);
        //finally draw bitmap to image
        Canvas canvas = new Canvas(greyImage);
        canvas.drawBitmap(colorDrawable.getBitmap(),0,0,p);

        BitmapDrawable grey = new BitmapDrawable(greyImage);

        // StateListDrawable uses the first entry that matches, so pressed and selected come before
        // enabled. The empty state set last is the default for all other states.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, grey);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, grey);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, imgDrawable);
        stateListDrawable.addState(new int[]{},imgDrawable);

        return stateListDrawable;
    }
}
