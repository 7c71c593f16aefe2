package com.nostra13.universalimageloader.core.download;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for a_2, the release name of the app's build of Universal Image Loader's
 * BaseImageDownloader. The code opens streams through a static {@code c(uri, extra)}, which the
 * published BaseImageDownloader has only as the instance method getStream; this class adds it.
 * The static call uses the downloader last made with a context (assets, drawable and content
 * URIs need one); before that, a downloader without context serves file and http(s) URIs.
 * The app also hands it plain file paths (the text readers in FileUtils): those are read as files.
 */
public class a_2 extends BaseImageDownloader {

    private static volatile BaseImageDownloader shared;

    public a_2(Context context) {
        super(context);
        shared = this;
    }

    public static InputStream c(String imageUri, Object extra) throws IOException {
        BaseImageDownloader downloader = shared;
        if (downloader == null) {
            downloader = new BaseImageDownloader(new ContextWrapper(null) {
                @Override
                public Context getApplicationContext() {
                    return null;
                }
            });
        }
        if (imageUri != null && imageUri.startsWith("/")) {
            imageUri = Scheme.FILE.wrap(imageUri);
        }
        return downloader.getStream(imageUri, extra);
    }
}
