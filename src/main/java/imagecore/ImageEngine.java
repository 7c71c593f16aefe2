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

import java.io.IOException;

import app.config.MakerHub;
import app.util2.AppLogger;

/**
 * The app's image loader: Universal Image Loader set up once with the app's downloader (through
 * which a_2.c opens streams), a decoder and the default display options the media sources decode
 * with.
 */
public class ImageEngine {
    private static final String TAG = "ImageEngine";
    private static final ImageEngine instance = new ImageEngine();

    private ImageDownloader downloader;
    private ImageDecoder decoder;
    private DisplayImageOptions defaultOptions;

    public static ImageEngine getInstance() {
        return instance;
    }

    /** Sets the loader up for the application; later calls do nothing. */
    public synchronized void init(Context context) {
        if (downloader != null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ImageDownloader imageDownloader = new a_2(app);
        ImageDecoder imageDecoder = new BaseImageDecoder(false);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app)
                    .imageDownloader(imageDownloader)
                    .imageDecoder(imageDecoder)
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        decoder = imageDecoder;
        defaultOptions = options;
        downloader = imageDownloader;
    }

    /** Sets the loader up with the running application when nothing has yet. */
    public void ensureInitialized() {
        if (downloader == null) {
            init(MakerHub.getApplication());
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
     * Keeps the bitmap in the loader's memory cache under the key; with options that cache on disk
     * it is written to the disk cache as well.
     */
    public void putBitmap(String key, Bitmap bitmap, DisplayImageOptions options) {
        ensureInitialized();
        ImageLoader loader = ImageLoader.getInstance();
        loader.getMemoryCache().put(key, bitmap);
        if (options != null && options.isCacheOnDisk()) {
            try {
                loader.getDiskCache().save(key, bitmap);
            } catch (IOException e) {
                AppLogger.error(TAG, e);
            }
        }
    }
}
