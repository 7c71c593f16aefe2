package layout.ae.ui.cutmp3;

import android.content.Context;

import com.elrirel.utils.FileUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import app.util2.Md5Utils;

/**
 * Finds the audio files under a folder for the music chooser.
 */
public final class Mp3ScanUtils {
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac", "wav", "ogg", "flac", "amr"};

    /** Told about each audio file found. */
    public interface OnMp3Found {
        /** Whether the file at this path should be read at all (false skips it). */
        boolean isContinued(String file);

        /** A non-empty audio file read into an item; returns whether it was taken. */
        boolean onFound(MusicInfo item);
    }

    private Mp3ScanUtils() {
    }

    /**
     * Walks rootPath and its sub-folders (hidden ones, whose names start with a dot, are left out)
     * and hands every audio file, by extension, to the listener. Returns how many the listener took.
     */
    public static int scanMp3File(Context context, String rootPath, OnMp3Found listener) {
        if (rootPath == null) return 0;
        int taken = 0;
        Deque<File> folders = new ArrayDeque<>();
        folders.push(new File(rootPath));
        while (!folders.isEmpty()) {
            File[] children = folders.pop().listFiles();
            if (children == null) continue;
            for (File child : children) {
                if (child.getName().startsWith(".")) continue;
                if (child.isDirectory()) {
                    folders.push(child);
                    continue;
                }
                String path = child.getAbsolutePath();
                if (!isAudio(path) || !listener.isContinued(path)) continue;
                MusicInfo item = new MusicInfo();
                item.filepath = path;
                item.filename = child.getName();
                item.fileSize = child.length();
                item.lastModified = child.lastModified();
                item.storageType = MusicInfo.Type.LOCAL;
                item.title = FileUtils.getFileNameWithoutExt(path);
                if (item.fileSize > 0) {
                    item.md5 = Md5Utils.fileMd5ForPath(path, true);
                }
                if (listener.onFound(item)) taken++;
            }
        }
        return taken;
    }

    private static boolean isAudio(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(ext)) return true;
        }
        return false;
    }
}
