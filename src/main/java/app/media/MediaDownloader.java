package app.media;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * Carries only a log tag; all downloading behaviour comes from the interface.
 */
public class MediaDownloader implements ImageDownloader {

        public final String tag = "MyMediaDownloader";

    public MediaDownloader() {

    }
}
