package app.util2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers of screens: a message, and pictures put into the gallery.
 */
public class ActivityUtils {

    public interface MediaStoreCallback {
        void onSuccess(Uri imageuri);

        void onFailure();
    }

    public static void showMessage(Activity activity, String message) {
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the bitmap as a JPEG in the pictures folder, lets the gallery know, and gives the
     * file's path.
     */
    public static String insertImage(ContentResolver resolver, Bitmap bitmap, String title, String description) throws Exception {
        String path = FileUtils.uniqueFilePath(FileUtils.getPicturesDir(), Md5Utils.generateUuidMd5() + ".jpg");
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new Exception("failed to write image");
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, path);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return path;
    }

    /**
     * Copies an image file into the media store's pictures and reports its uri on the main thread.
     */
    public static void saveToMediaStore(final String ext, final String filePath, final Context context, final MediaStoreCallback callback) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, Md5Utils.generateUuidMd5() + "." + ext);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (ext.equals("jpg") ? "jpeg" : ext));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + FileUtils.getAppFolderName());
                    }
                    ContentResolver resolver = context.getContentResolver();
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (InputStream in = new FileInputStream(filePath);
                             OutputStream out = resolver.openOutputStream(uri)) {
                            FileUtils.copyStream(in, out);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("ActivityUtils", e);
                    uri = null;
                }
                final Uri result = uri;
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
        });
    }
}
