/*
 * Streams an input into a content-addressed cache file under cacheDir and returns that file, or
 * null if the Cancelable reports cancellation. Bytes go to a temporary ".part" file while an MD5
 * digest of them is built. The final name joins Md5Utils' hash of uriKey with the hex content
 * digest. Publishing happens under a class-wide lock: an existing valid file with that name is
 * returned, otherwise the temp file is renamed into place. The temp file is deleted on every other
 * exit path, and the input stream is not closed here.
 */
package analytics;

import app.async.Cancelable;
import app.util2.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AnimationThumbnails {

    public static File writeThumbnail(InputStream input, File cacheDir, String uriKey, String extension, Cancelable cancelable)
            throws IOException {
        // Cancellation before any work returns null without touching the cache directory.
        if (isCancelled(cancelable)) {
            return null;
        }
        if (input == null) {
            throw new IOException("Unable to open animation thumbnail");
        }

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Unable to hash animation thumbnail", error);
        }

        // mkdirs returns false when the directory already exists, so an error is raised only if no
        // directory is there afterwards.
        if (!cacheDir.mkdirs()) {
            if (!cacheDir.isDirectory()) {
                throw new IOException("Unable to create animation thumbnail cache");
            }
        }

        // The temp file sits in the cache directory itself, so publishing needs only a rename
        // within one directory.
        File tempFile = File.createTempFile("uri-thumb-", ".part", cacheDir);
        try {
            long byteCount = 0L;
            try (FileOutputStream output = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[32 * 1024];
                while (true) {
                    // Cancellation is checked on both sides of the blocking read, so a cancel
                    // during a read stops the copy before the bytes are written; returning here
                    // still runs the finally block, which deletes the partial file.
                    if (isCancelled(cancelable)) {
                        return null;
                    }
                    int bytesRead = input.read(buffer);
                    if (isCancelled(cancelable)) {
                        return null;
                    }
                    if (bytesRead == -1) {
                        break;
                    }

                    output.write(buffer, 0, bytesRead);
                    digest.update(buffer, 0, bytesRead);
                    byteCount += bytesRead;
                }
            }

            // An empty stream fails instead of publishing a zero-length file, which isValidFile
            // would reject anyway.
            if (byteCount == 0L) {
                throw new IOException("Empty animation thumbnail");
            }

            StringBuilder digestHex = new StringBuilder(32);
            // Each digest byte becomes two lowercase hex digits, high nibble first; the mask
            // undoes sign extension, so byte -1 (0xFF) gives (-1 & 0x0F) = 15 twice, that is "ff",
            // and a 16-byte MD5 yields 32 characters.
            for (byte digestByte : digest.digest()) {
                digestHex.append(Character.forDigit((digestByte >> 4) & 0x0F, 16));
                digestHex.append(Character.forDigit(digestByte & 0x0F, 16));
            }

            // Because the content digest is part of the name, the same URI with different bytes
            // gets a different file, and identical bytes map to one name.
            File outFile = new File(cacheDir, "uri_thumb_v1_" + Md5Utils.md5OfString(uriKey)
                    + "_" + digestHex + "." + extension);
            // The class-wide lock stops two threads with the same name from both renaming. The
            // later thread finds the earlier thread's valid file, returns it, and its own temp
            // file is removed in finally.
            synchronized (AnimationThumbnails.class) {
                if (isCancelled(cancelable)) {
                    return null;
                }
                if (isValidFile(outFile)) {
                    return outFile;
                }
                if (!tempFile.renameTo(outFile)) {
                    throw new IOException("Unable to publish animation thumbnail cache");
                }
                return outFile;
            }
        } finally {
            // After a successful rename the temp path no longer exists. On cancellation, an empty
            // stream or an exception, the partial file is removed here.
            if (tempFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
    }

    public static boolean isCancelled(Cancelable cancelable) {
        return cancelable != null && cancelable.isCancelled();
    }

    public static boolean isValidFile(File file) {
        // A cache entry counts only if it is a readable regular file with at least one byte.
        return file.isFile() && file.canRead() && file.length() > 0L;
    }
}
