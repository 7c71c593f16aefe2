package imagecore;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.a_2;

import app.config.MakerHub;
import cacheutils.CacheKeyFactory;
import imaging.Dimensions;

/**
 * The app's image loader: Universal Image Loader set up once with the app's downloader (which
 * also serves the static stream reads of a_2), decoder and default display options. Code that
 * reads image streams or decodes by hand calls ensureInitialized() first.
 */
public class ImageEngine {
    private static final ImageEngine instance = new ImageEngine();

    private ImageDownloader downloader;
    private ImageDecoder decoder;
    private DisplayImageOptions defaultOptions;

    public static ImageEngine getInstance() {
        return instance;
    }

    /** Sets the loader up with the context's application; later calls do nothing. */
    public synchronized void init(Context context) {
        if (downloader != null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ImageDownloader newDownloader = new a_2(app);
        decoder = new BaseImageDecoder(false);
        defaultOptions = MakerHub.createImageOptions();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app)
                    .imageDownloader(newDownloader)
                    .imageDecoder(decoder)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build());
        }
        downloader = newDownloader;
    }

    /**
     * Sets the loader up with the running application when nothing has done it yet; before the
     * application is known, a_2 still serves file and http(s) streams without it.
     */
    public void ensureInitialized() {
        Context app = MakerHub.getApplication();
        if (downloader == null && app != null) {
            init(app);
        }
    }

    public ImageDownloader getDownloader() {
        ensureInitialized();
        return downloader;
    }

    public ImageDecoder getDecoder() {
        ensureInitialized();
        return decoder;
    }

    public DisplayImageOptions getDefaultOptions() {
        ensureInitialized();
        return defaultOptions;
    }

    /**
     * Puts a bitmap in the memory cache under the key, so it loads like any image uri; with a
     * size, under the key of the bitmap decoded at that size.
     */
    public void putBitmap(String key, Bitmap bitmap, Dimensions size) {
        ensureInitialized();
        ImageLoader.getInstance().getMemoryCache().put(
                size == null ? key : CacheKeyFactory.createKey(key, size), bitmap);
    }
}
