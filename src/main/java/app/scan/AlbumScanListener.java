package app.scan;

import com.elrirel.data.album.IAlbumMedia;

import java.util.Vector;

/**
 * Follows a scan of the device's photos and videos: batches of found media as they come, then the
 * end of the scan; or a refusal when storage permission is missing.
 */
public interface AlbumScanListener {
    void onPhoneImagesObtained(Vector<? extends IAlbumMedia> media);

    void onScanFinished();

    void onPermissionDenied();
}
