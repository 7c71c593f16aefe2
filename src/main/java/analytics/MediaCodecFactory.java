/*
 * Chooses and caches the source object for a media URL: createSource first takes any cached item,
 * then chooses among still-image, video, GIF and WebP sources from the file extension, the URI,
 * and finally the sniffed content type. Cached items live in the shared CacheManager under keys
 * prefixed with "mediacodec_". Every lookup removes the entry, so each cached source is handed out
 * once, and cacheSourceByKey recycles any item it displaces.
 */
package analytics;

import android.text.TextUtils;

import com.elrirel.utils.FileUtils;
import com.elrirel.videos.MyVideoFormat;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.a_2;

import java.io.InputStream;

import app.cache2.CacheManager;
import app.media.GifSource;
import app.media.ImageSource;
import app.media.SimpleGifSource;
import app.media.VideoSource;
import app.util2.ImageTypeUtils;
import imagecore.ImageEngine;

public class MediaCodecFactory {

    static public MediaItem createSource(String url) throws Exception {

        String normalizedUrl = MediaFrameCache.normalizeUri(url);
        String cacheKey = String.format("mediacodec_%s", normalizedUrl);
        // Removing rather than reading gives the caller the cached item; the key matches the one
        // cacheSource builds for the same URL, since both normalize it.
        MediaItem cachedItem = (MediaItem) CacheManager.getInstance().remove(cacheKey);

        if (cachedItem != null) {
            return cachedItem;
        }
        ImageDownloader.Scheme schema = ImageDownloader.Scheme.ofUri(normalizedUrl);
        String uri = schema.crop(normalizedUrl);
        String ext = FileUtils.getFileExt(uri);
        // GIF and WebP may hold frames: their sources are told by their content below.
        if (!TextUtils.isEmpty(ext) && ImageTypeUtils.isImageExtension(ext) && !ext.equalsIgnoreCase("gif") && !ext.equalsIgnoreCase("webp")) {
            // Plain image extensions skip content sniffing; frame index 0 names the single frame
            // of a still image.
            String frameCacheUri = MediaFrameCache.buildFrameKey(normalizedUrl, 0);
            return new ImageSource(frameCacheUri, normalizedUrl);
        }

        if (ImageTypeUtils.isVideoUri(normalizedUrl)) {
            return new VideoSource(normalizedUrl);
        }

        // The engine is initialized before the input stream below is opened and sniffed.
        ImageEngine.getInstance().ensureInitialized();

        String type;
        // Try-with-resources closes the stream once the header has been read for type detection.
        try (InputStream is = a_2.c(normalizedUrl, null)) {
            type = ImageTypeUtils.detectImageType(is);
        }
        if ("gif".equals(type)) {
            return new GifSource(normalizedUrl);
        } else if ("webp".equals(type)) {
            return new SimpleGifSource(normalizedUrl);
        } else if ("jpg".equals(type) || "png".equals(type)) {

            String frameCacheUri = MediaFrameCache.buildFrameKey(normalizedUrl, 0);
            return new ImageSource(frameCacheUri, normalizedUrl);
        }

        // A nonzero result from detectFormat on the scheme-stripped URI is treated as video.
        int duration = MyVideoFormat.detectFormat(uri);
        if (duration != 0) {
            return new VideoSource(normalizedUrl);
        }

        // Anything not recognized above falls back to a still-image source.
        String frameCacheUri = MediaFrameCache.buildFrameKey(normalizedUrl, 0);
        return new ImageSource(frameCacheUri, normalizedUrl);
    }


    static public MediaItem getCached(String url) {
        return getCachedWithKey(url, url);
    }

    /**
     * The cache key is used as given, not normalized, and a miss always yields a new VideoSource
     * whatever the media type.
     */
    static public MediaItem getCachedWithKey(String uri, String cacheKey) {
        String normalizedUrl = MediaFrameCache.normalizeUri(uri);
        String realCacheKey = String.format("mediacodec_%s", cacheKey);
        MediaItem cachedItem = (MediaItem) CacheManager.getInstance().remove(realCacheKey);
        if (cachedItem != null) {
            return cachedItem;
        }
        return new VideoSource(normalizedUrl);
    }

    static public void cacheSource(String uri, MediaItem videoSource) {
        cacheSourceByKey(MediaFrameCache.normalizeUri(uri), videoSource);
    }

    static public void cacheSourceByKey(String key, MediaItem videoSource) {
        if (videoSource != null) {
            String cacheKey = String.format("mediacodec_%s", key);
            // 替换已有缓存时回收旧的
            MediaItem old = (MediaItem) CacheManager.getInstance().putWithExpiry(cacheKey, videoSource, 120L);
            if (old != videoSource && old != null) {
                old.recycle();
            }
        }
    }
}
