package app.config3;

import android.os.Environment;

import app.util3.FileUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text values kept in files on the shared storage, by a path relative to its root, so they are
 * still there when the app's own data is cleared.
 */
public class ConfigFileStore {

    /** The shared storage is mounted and can be written. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes the value as the whole content of the file, creating its folders. A failed write
     * leaves whatever the file held before.
     */
    public static void write(String path, String value) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    /** The content of the file, or null when there is no such file. */
    public static String read(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        return FileUtils2.readTextFile(file.getParent(), file.getName());
    }
}
