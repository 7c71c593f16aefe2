package app.media;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.a_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Carries only a log tag; streams are opened by the shared downloader.
 */
public class MediaDownloader implements ImageDownloader {

        public final String tag = "MyMediaDownloader";

    public MediaDownloader() {

    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        return a_2.c(imageUri, extra);
    }
}
