package app.proxy;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.util2.AppLogger;
import app.util2.Md5Utils;
import app.util2.ThreadPools;

/**
 * Disk cache of remote videos for playback. A url is first played from the network while a copy
 * is saved in the cache folder; once the copy is complete, getProxyUrl hands out the local file.
 * The folder is trimmed to maxCacheSize bytes, dropping the least recently used copies.
 */
public class DiskCache {
    private static final String TAG = "DiskCache";

    private final File cacheDirectory;
    private final long maxCacheSize;
    private final Set<String> loading = ConcurrentHashMap.newKeySet();

    private DiskCache(File cacheDirectory, long maxCacheSize) {
        this.cacheDirectory = cacheDirectory;
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * The url to play: the cached file when the whole video is saved, else the url itself (and the
     * video is saved for the next time). Local uris are returned as they are.
     */
    public String getProxyUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File cached = cacheFile(url);
        if (cached.isFile()) {
            // Touched so that trimming keeps the videos played last.
            cached.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(cached).toString();
        }
        if (loading.add(url)) {
            ThreadPools.executeOnNetworkPool(() -> {
                try {
                    save(url, cached);
                    trim();
                } catch (IOException e) {
                    AppLogger.error(TAG, e, "failed to cache %s", url);
                } finally {
                    loading.remove(url);
                }
            });
        }
        return url;
    }

    private File cacheFile(String url) {
        String name = Md5Utils.md5OfString(url);
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            name += path.substring(dot);
        }
        return new File(cacheDirectory, name);
    }

    /** Downloads into a temporary file first, so a broken download never looks complete. */
    private void save(String url, File target) throws IOException {
        if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
            throw new IOException("cannot create " + cacheDirectory);
        }
        File temp = new File(target.getPath() + ".download");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
        } finally {
            connection.disconnect();
            temp.delete();
        }
    }

    private void trim() {
        File[] files = cacheDirectory.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxCacheSize; i++) {
            if (files[i].getName().endsWith(".download")) {
                continue;
            }
            total -= files[i].length();
            files[i].delete();
        }
    }

    public static class Builder {
        private File cacheDirectory;
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File directory) {
            cacheDirectory = directory;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public DiskCache build() {
            return new DiskCache(cacheDirectory, maxCacheSize);
        }
    }
}
