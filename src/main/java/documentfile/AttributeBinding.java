package documentfile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Reads a document's attributes (name, MIME type, whether it exists) from the columns its
 * DocumentsProvider reports.
 */
final class AttributeBinding {
    private AttributeBinding() {
    }

    static boolean exists(Context context, Uri self) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(self, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                    null, null, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            TreeDocumentFile.closeQuietly(c);
        }
    }

    @Nullable
    static String getName(Context context, Uri self) {
        return queryForString(context, self, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    /** The MIME type, or null for a directory. */
    @Nullable
    static String getType(Context context, Uri self) {
        final String rawType = getRawType(context, self);
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(rawType) ? null : rawType;
    }

    static boolean isDirectory(Context context, Uri self) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(getRawType(context, self));
    }

    /** A document with a type that is not the directory type. */
    static boolean isFile(Context context, Uri self) {
        final String type = getRawType(context, self);
        return !(DocumentsContract.Document.MIME_TYPE_DIR.equals(type) || TextUtils.isEmpty(type));
    }

    @Nullable
    private static String getRawType(Context context, Uri self) {
        return queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE);
    }

    @Nullable
    private static String queryForString(Context context, Uri self, String column) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(self, new String[]{column}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            TreeDocumentFile.closeQuietly(c);
        }
    }
}
