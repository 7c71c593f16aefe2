/*
 * Stores bitmaps as files in the app's images directory through FileCache and reports file
 * activity to EmojiDataLayer. A successful put reports the written file's path for size tracking,
 * and get touches the path of each non-null file it returns.
 */
package analytics;

import android.content.Context;
import android.graphics.Bitmap;

import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.utils.FileUtils;

import bitmap.cache.FileCache;

import java.io.File;
import java.io.IOException;

public class FileBitmapCache extends FileCache {


    public FileBitmapCache(Context context) {
        // When FileUtils.getImagesDir returns null, the base class is given a null directory.
        super(FileUtils.getImagesDir(context) != null ? new File(FileUtils.getImagesDir(context)) : null);
    }

    @Override
    public boolean put(final String key, final Bitmap value) throws IOException {
        boolean res= super.put(key,value);
        if(res){
            File file= getFile(key);
            EmojiDataLayer.getInstance().trackCacheSize(file.getAbsolutePath());
        }
        return res;
    }

    @Override
    public File get(final String key) {
        File file= getFile(key);
        if(file!=null){
            EmojiDataLayer.getInstance().touchFile(file.getAbsolutePath());
        }
        return file;
    }
}
