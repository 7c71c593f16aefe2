package com.elrirel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only content provider that serves image files from the app's cache images directory, with a
 * fallback directory for opened files. Each URI is reduced to its last path segment, and every
 * resolved file is checked against its directory by canonical path before use. query reports name,
 * size or file data as a one-row cursor, and getType maps the extension to an image MIME type.
 * openFile returns a file descriptor in the requested mode. delete, insert and update change
 * nothing.
 */
public class MyContentProvider extends ContentProvider {

    public static final Uri IMAGES_URI = Uri.parse("content://com.elrirel.MyContentProvider/images");
    public static final String[] PROJECTION = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Lowercases the last segment and joins it to the cache images directory, so "Photo.PNG"
     * becomes .../images/photo.png. Returns null when there is no segment or when the name escapes
     * the directory.
     */
    public final String resolveImagePath(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null)
            return null;

        lastPathSegment = lastPathSegment.toLowerCase();
        String imageDir = getContext().getCacheDir().getPath()+"/images/";
        if (!isInsideDir(new File(imageDir), new File(imageDir, lastPathSegment)))
            return null;
        return imageDir + lastPathSegment;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The trailing separator stops
     * /cache/images2/x from matching /cache/images. An I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sort) {

        // An unresolvable URI gives a null cursor. The file is not checked for existence, so a
        // missing file reports length 0.
        final String path = resolveImagePath(uri);
        if (path == null)
            return null;
        final File file = new File(path);

        if (projection == null)
            projection = PROJECTION;

        // Unrecognised column names are skipped, and i counts only the filled slots. For example,
        // {DISPLAY_NAME, "foo", SIZE} gives i = 2, and both arrays are trimmed to those two below.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }else if(MediaStore.MediaColumns.DATA.equals(col)){
                cols[i] = MediaStore.MediaColumns.DATA;
                // The DATA column holds whatever FileUtils.readFileRange returns for the file's
                // absolute path.
                values[i++] = FileUtils.readFileRange(file.getAbsolutePath(), 0, -1);
            }
        }

        cols = copyStrings(cols, i);
        values = copyObjects(values, i);

        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        // A URI with no usable segment yields an empty type, not null.
        if (lastPathSegment == null || lastPathSegment.length()<1) {
            return "";
        } else {
            return FileUtils.getImageMimeType(FileUtils.getFileExt(lastPathSegment));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null)
            throw new FileNotFoundException();

        // Unlike query, the name is not lowercased; it is passed through FileUtils.removeExtension
        // before lookup.
        String onlyName = FileUtils.removeExtension(lastPathSegment);
        String imageDir = getContext().getCacheDir().getPath()+"/images/";
        File file = new File(imageDir, onlyName);
        if (!isInsideDir(new File(imageDir), file))
            throw new FileNotFoundException();
        // Falls back to FileUtils.getImagesDir when the cache copy is absent, with the same
        // containment check.
        if(!file.exists()){
            imageDir = FileUtils.getImagesDir(getContext());
            file = new File(imageDir, onlyName);
            if (!isInsideDir(new File(imageDir), file))
                throw new FileNotFoundException();
        }

        if(!file.exists()){
            throw new FileNotFoundException();
        }
        else {
            try {
                return ParcelFileDescriptor.open(file, parseMode(mode));
            } catch (IOException e) {
                e.printStackTrace();
                // An open failure is reported to the caller as FileNotFoundException.
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    /**
     * Maps the standard mode strings to ParcelFileDescriptor flags; for example, "wa" gives create
     * | write-only | append. Any other string, including null, throws IllegalArgumentException.
     */
    public static int parseMode(String mode) {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }

    /**
     * newLen must not exceed arr.length, or System.arraycopy throws; copyObjects has the same
     * rule.
     */
    public static String[] copyStrings(String[] arr, int newLen) {
        final String[] newArray = new String[newLen];
        System.arraycopy(arr, 0, newArray, 0, newLen);
        return newArray;
    }

    public static Object[] copyObjects(Object[] arr, int newLen) {
        final Object[] newArray = new Object[newLen];
        System.arraycopy(arr, 0, newArray, 0, newLen);
        return newArray;
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
