package layout.ae.ui.cutmp3;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

import app.util2.AppLogger;

/**
 * Reads the tags of a local audio file (title, artist, album) into a MusicInfo.
 */
public class Mp3InfoUtils {

    /**
     * Returns null when the file can't be opened or parsed.
     */
    public static MusicInfo readMp3Info(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            File file = new File(path);
            MusicInfo info = new MusicInfo();
            info.setFilepath(path);
            info.setFilename(file.getName());
            info.setFileSize(file.length());
            info.setLastModified(file.lastModified());
            info.setStorageType(MusicInfo.Type.LOCAL);
            info.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            info.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            info.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            return info;
        } catch (RuntimeException e) {
            AppLogger.error("Mp3InfoUtils", "failed to read tags of " + path + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                AppLogger.error("Mp3InfoUtils", e);
            }
        }
    }
}
