package disk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Cache of decoded images kept as files, keyed by image URI (or a key made from it).
 */
public interface DiskCache {
    /** The cached file for the key, or null when none is stored. */
    File get(String imageUri);

    /** Stores the bitmap under the key; true when it was written. */
    boolean put(String imageUri, Bitmap bitmap) throws IOException;

    /** Removes the cached file; true when one was removed. */
    boolean remove(String imageUri);
}
