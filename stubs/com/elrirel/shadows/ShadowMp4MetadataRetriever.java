/*
 * Stand-in for the device's media metadata reader (android.media.MediaMetadataRetriever) on MP4
 * files: the host's own shadow answers only what was registered with it, so this one registers what
 * the file holds (length, size, frame count, sound) when a file or file Uri is opened, read with the
 * video grabber of the native library's stand-in. Named by `shadows=` in robolectric.properties.
 */
package com.elrirel.shadows;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        describe(DataSource.toDataSource(path), path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            describe(DataSource.toDataSource(context, uri), uri.getPath());
        }
        super.setDataSource(context, uri);
    }

    private static void describe(DataSource source, String path) {
        Mp4VideoGrabber video = Mp4VideoGrabber.open(path);
        if (video == null) return;
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(video.durationMs)));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(video.width));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(video.height));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(video.frameCount));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        if (video.audio) addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        video.close();
    }
}
