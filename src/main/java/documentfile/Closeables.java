package documentfile;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

/**
 * Utilities for releasing closeable resources.
 */
public final class Closeables {
  /**
   * Closes or releases the given instance. Exceptions thrown while closing are passed on unchanged.
   *
   * @param v The instance to close and release.
   */
  public static void close(Object v) {
    try {
      // Order matters: on newer platform levels several of the later types are also AutoCloseable
      // and take this branch. Null or any unlisted type reaches reject() and throws
      // IllegalArgumentException.
      if (v instanceof AutoCloseable)
        ((AutoCloseable) v).close();
      else if (v instanceof ExecutorService)
        ExecutorUtil.shutdownExecutor((ExecutorService) v);
      else if (v instanceof TypedArray)
        ((TypedArray) v).recycle();
      else if (v instanceof MediaMetadataRetriever)
        ((MediaMetadataRetriever) v).release();
      else if (v instanceof MediaDrm)
        ((MediaDrm) v).release();
      else
        TypeGuard.reject(v);
    } catch (Throwable thrown) {
      // Checked exceptions escape unchanged without being declared. The throw keyword only
      // satisfies the compiler, because rethrow never returns.
      throw Closeables.<RuntimeException>rethrow(thrown);
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so it cannot fail here.
    throw (T) thrown;
  }
}
