package share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands the app's own files to other apps through the FileProvider declared in the manifest, with
 * read permission granted on the content URI.
 */
public final class FileProviderUtils {
    /** Authority of the FileProvider in the manifest. */
    public static final String AUTHORITY = "com.sellelix.videoae.fileProvider";

    private FileProviderUtils() {
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    /** Offers the file to the apps that can receive a shared file of this MIME type. */
    public static void shareFile(Context context, File file, String mimeType, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, title));
    }

    /** Opens the file in the app the system picks for this MIME type. */
    public static void openFile(Context context, File file, String mimeType, String title) {
        start(context, viewIntent(context, file, mimeType));
    }

    /** Opens the file in an app the user picks from a chooser. */
    public static void openWithChooser(Context context, File file, String mimeType, String title) {
        start(context, Intent.createChooser(viewIntent(context, file, mimeType), title));
    }

    private static Intent viewIntent(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(context, file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
