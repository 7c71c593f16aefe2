/*
 * A disk cache that maps each image URI to a file named by a generator and saves bitmaps there.
 * put compresses into a temporary sibling file and renames it into place, so a failed write leaves
 * no partial file under the final name. getFile picks the directory on every call, falling back to
 * a reserve directory when the main one cannot be created; get and remove both go through it.
 */
package bitmap.cache;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import disk.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import defaults.NameGenerators;
import com.nostra13.universalimageloader.utils.IoUtils;

abstract public class FileCache implements DiskCache {

    public static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    public static final int DEFAULT_COMPRESS_QUALITY = 100;

    private static final String TEMP_IMAGE_POSTFIX = ".tmp";

    public final File cacheDir;
    public final File reserveCacheDir;
    public final FileNameGenerator fileNameGenerator;

    public int bufferSize = DEFAULT_BUFFER_SIZE;
    public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    public int compressQuality = DEFAULT_COMPRESS_QUALITY;

    public FileCache(File cacheDir)
    {
        this(cacheDir, null);
    }

    public FileCache(File cacheDir, File reserveCacheDir )
    {
        this(cacheDir, reserveCacheDir,  NameGenerators.defaultGenerator());
    }

    public FileCache(File cacheDir, File reserveCacheDir,
                     FileNameGenerator fileNameGenerator)
    {
        // Only the generator is checked here; reserveCacheDir may be null.
        if(fileNameGenerator == null){
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }
        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }



    @Override
    public boolean put(String imageUri, Bitmap bitmap) throws IOException {
        File imageFile = getFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + TEMP_IMAGE_POSTFIX);
        boolean savedSuccessfully = false;
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        try {
            savedSuccessfully = bitmap.compress(compressFormat, compressQuality, os);
        } finally {
            IoUtils.closeSilently(os);
            // A failed rename counts as a failure too, so in both cases the temporary file is
            // deleted and false is returned.
            if(savedSuccessfully && !tmpFile.renameTo(imageFile) )
            {
                savedSuccessfully = false;
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        return savedSuccessfully;
    }

    public File getFile(String imageUri)
    {
        String fileName = fileNameGenerator.generate(imageUri);
        File dir = cacheDir;
        // mkdirs runs only when the directory is missing; if it fails and the reserve cannot be
        // used either, the path still points into cacheDir.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }

        return new File(dir, fileName);
    }

    @Override
    public File get(String imageUri)
    {
        // Returns the expected path without checking that the file exists.
        return getFile(imageUri);
    }

    @Override
	public boolean remove(String imageUri)
    {
        return getFile(imageUri).delete();
    }

}
