/*
 * Imports files that other apps share or open into the app's local storage, choosing a destination
 * by file type. handleShareFile and handleMultipleShare take one or several URIs from an intent,
 * show a loading dialog, and run dispatchUri on a background task; acceptsShared lets a caller
 * test the same URIs first. dispatchUri resolves a name with getFileName, picks a copy or install
 * method from the extension, then posts the callback to the main thread (for works archives, only
 * after the import finishes). Each install method copies the stream to a path built from
 * targetFileName and reports the result with a toast.
 */
package app.share2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.callback.ActionCallback;
import app.async.HideListener;
import app.async.Predicate;
import app.dialog3.SearchLauncher;
import app.goods.GoodsManageLocator;
import app.ibl.picker.IblPacker;
import app.model3d.GlbViewerUtils;
import app.particle.ParticleSystemBuilder;
import app.picker.LoadingDialog;
import app.ui.ToastUtils;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.FontManager;
import com.elrirel.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import layout.ae.goods.data.AECommonResource;
import layout.ui.resselector.ResourceFactory;
import layout.aftereffects.ui.works.WorksFragment;

/**
 * 外部分享添加素材
 */
public class FileShareHandler {
    /**
     * Log tag passed to every AppLogger call in this class.
     */
    public static final String TAG = "b";

    /**
     * Returns a name only when the URI is judged to be a GLB model, so a non-null result also
     * serves as a model flag for dispatchUri. The name is the provider's display name when
     * available, else the last path segment; a name ending in .glb in any letter case comes back
     * sanitized. Otherwise the MIME type decides, and a gltf-binary match yields the fixed name
     * model.glb. Example: display name Car.GLB passes the lower-cased check and returns sanitized,
     * while an untyped .obj file gives null.
     */
    @Nullable
    public static String getFileName(FragmentActivity activity, Uri uri, Intent intent) {
        String fileName = uri.getLastPathSegment();
        if ("content".equals(uri.getScheme())) {
            // Only content URIs have a provider to query; a failed query is logged and the
            // path-segment fallback stays.
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A missing column (index -1) or an empty display name keeps the last path
                    // segment.
                    if (columnIndex >= 0 && !TextUtils.isEmpty(cursor.getString(columnIndex))) {
                        fileName = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
        }
        if (fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".glb")) {
            return FileUtils.sanitizeFileName(fileName);
        }
        // The intent's declared type is checked first, so the resolver is queried only when that
        // type is not gltf-binary; if the resolver throws, the intent type stays and the method
        // returns null.
        String mineType = intent != null ? intent.getType() : null;
        if (!"model/gltf-binary".equals(mineType)) {
            try {
                mineType = activity.getContentResolver().getType(uri);
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
        }
        if ("model/gltf-binary".equals(mineType)) {
            return "model.glb";
        }
        return null;
    }

    /**
     * Copies the shared archive into the effects directory, then builds a resource from it with
     * ResourceFactory.createFromZip. A non-null resource is registered under the cache path for
     * the effect type, and the success toast waits for the HideListener; a null result shows the
     * failure toast, and an I/O error shows its message. The copied archive is kept in every case.
     */
    public static void installResourceFile(FragmentActivity activity, Uri uri, String path) {
        final String fileName = targetFileName(path);
        final String dstPath = FileUtils.uniqueFilePath(FileUtils.getEffectsDir(), fileName);
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            FileUtils.writeStreamToFile(inputStream, dstPath);
            final AECommonResource res = ResourceFactory.createFromZip(dstPath);
            if (res != null) {
                final String dir = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.getEffectType());
                GoodsManageLocator.getGoodsManage().addCommonResToList(dir, res, new HideListener() {
                    @Override
                    public void onHide() {
                        ToastUtils.showShortToast(activity, R.string.succeedinstall);
                    }
                });
            } else {
                ToastUtils.showShortToast(activity, R.string.failed_to_install);
            }
        } catch (IOException e) {
            AppLogger.error(TAG, e);
            ToastUtils.showLongToast(activity, e.getMessage());
        }
    }

    /**
     * Installs a font in the fonts directory under the sanitized base name plus ext, replacing any
     * font with the same name. Example: path /x/Bold Sans.ttf with ext ttf is copied through
     * <fonts>/<sanitized name>.ttf.tmp to <fonts>/<sanitized name>.ttf. The target path is
     * returned even when installing failed.
     */
    public static String copyFontFile(Activity activity, String path, String ext, Uri uri) {
        final String fileName = FileUtils.sanitizeFileName(FileUtils.getFileNameWithoutExt(path));
        final String fontPath = FileUtils.joinFilePath(FileUtils.getFontsDir(activity), fileName + "." + ext);
        // Writing to a temporary file first means an interrupted copy never leaves a partial file
        // at fontPath.
        final String tmpPath = fontPath + ".tmp";
        AppLogger.debug(TAG, "copy font src:%s to dst:%s", path, fontPath);
        InputStream inputStream = null;
        try {
            inputStream = activity.getContentResolver().openInputStream(uri);
            FileUtils.writeStreamToFile(inputStream, tmpPath);
            // The old font is deleted before the rename because File.renameTo may fail when the
            // target exists; a failed rename becomes an IOException so the catch block can clean
            // up.
            if (FileUtils.isReadableFile(fontPath)) {
                FileUtils.deleteFile(fontPath);
            }
            if (!new File(tmpPath).renameTo(new File(fontPath))) {
                throw new IOException("Unable to move font file");
            }
            ToastUtils.showShortToast(activity, R.string.install_succeedfont);
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            // Every failure deletes the temporary file, so no .tmp file is left beside the fonts.
            FileUtils.deleteFile(tmpPath);
            ToastUtils.showShortToast(activity, R.string.install_failfont);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return fontPath;
    }

    /**
     * Follows the same flow as installResourceFile but for IBL packages: the archive goes into the
     * IBL directory and is unpacked by IblPacker. The copied archive is deleted only when
     * unpacking returns a resource and stays when the result is null. I/O errors show their
     * message without being logged.
     */
    public static void installAeResource(FragmentActivity activity, Uri uri, String path) {
        final String fileName = targetFileName(path);
        final String dstPath = FileUtils.uniqueFilePath(FileUtils.getIblsDir(), fileName);
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            FileUtils.writeStreamToFile(inputStream, dstPath);
            AECommonResource res = IblPacker.unpackIbl(dstPath);
            if (res != null) {
                FileUtils.deleteFile(dstPath);
                final String dir = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.getIblType());
                GoodsManageLocator.getGoodsManage().addCommonResToList(dir, res, new HideListener() {
                    @Override
                    public void onHide() {
                        ToastUtils.showShortToast(activity, R.string.succeedinstall);
                    }
                });
            } else {
                ToastUtils.showShortToast(activity, R.string.failed_to_install);
            }
        } catch (IOException e) {
            ToastUtils.showLongToast(activity, e.getMessage());
        }

    }

    /**
     * Collects the intent's shared URIs the same way the handlers do and returns the predicate's
     * verdict on them. SEND_MULTIPLE reads the EXTRA_STREAM list and rejects one that is missing
     * or empty; any other action uses the data URI, falling back to a single EXTRA_STREAM, wrapped
     * in a one-element list. Exceptions, including those thrown by the predicate, are logged and
     * count as false.
     */
    public static boolean acceptsShared(Intent intent, Predicate<Boolean, List<Uri>> predicate) {
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                final List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris == null || uris.size() < 1) {
                    return false;
                }
                if (predicate.Func1(uris)) {
                    return true;
                }
            } else {
                Uri uri = intent.getData();
                if (uri == null) {
                    uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (uri != null && predicate.Func1(ListUtils.listOf(uri))) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
        return false;
    }

    /**
     * Copies a model file into the models root directory; a null stream is raised as an
     * IOException, so the user sees an error toast and nothing is written. The UI step is posted
     * to the main thread and skipped if the activity is finishing or destroyed; the success toast
     * appears unless the GLB viewer was opened and returned non-null.
     */
    public static void copyModelFile(final FragmentActivity activity, Uri uri, String path, boolean show) {
        final String fileName = targetFileName(path);
        final String dstPath = FileUtils.uniqueFilePath(FileUtils.getModelsRootDir(), fileName);
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                FileUtils.writeStreamToFile(inputStream, dstPath);
            } else {
                throw new IOException("Unable to open model file");
            }
        } catch (IOException e) {
            ToastUtils.showLongToast(activity, e.getMessage());
            return;
        }
        ThreadPools.postOnMain(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // Adding a fragment after the state has been saved throws IllegalStateException,
                // so the viewer is only tried before that point.
                if (show && !activity.getSupportFragmentManager().isStateSaved()) {
                    if (GlbViewerUtils.showGlbViewer(android.R.id.content, activity, dstPath, fileName) != null) {
                        return;
                    }
                }
                ToastUtils.showShortToast(activity, R.string.succeedinstallmodels);
            }
        });
    }

    /**
     * Processes each URI of a SEND_MULTIPLE intent in turn on a single background task behind one
     * loading dialog. The same callback goes to every dispatchUri call, so it can run once for
     * each non-null URI. The dismissal is posted after the loop; works archives finish on their
     * own tasks, so their callbacks can arrive after the dialog has closed.
     */
    public static void handleMultipleShare(final FragmentActivity activity, final Intent intent, final Class clazz, final ActionCallback<String> callback) {
        try {
            AppLogger.debug(TAG, "handleMultipleShareFiles,intent:%s", intent);
            final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            ThreadPools.submitNonNetwork(new Runnable() {
                @Override
                public void run() {
                    for (Uri uri : uris) {
                        // A null entry is skipped and produces no callback.
                        if (uri != null) {
                            dispatchUri(activity, uri, intent, clazz, callback);
                        }
                    }
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            });
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }

    /**
     * Copies a particle pack into the particles directory and unpacks it with
     * ParticleSystemBuilder. A resource is registered under the particle cache path and shows the
     * success toast on hide; a null result shows the failure toast. The copied archive is kept.
     */
    public static void installModelResource(FragmentActivity activity, Uri uri, String path) {
        final String fileName = targetFileName(path);
        final String dstPath = FileUtils.uniqueFilePath(FileUtils.getParticlesDir(), fileName);
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            FileUtils.writeStreamToFile(inputStream, dstPath);
            AECommonResource res = ParticleSystemBuilder.INSTANCE.unpackToResource(dstPath);
            if (res != null) {
                final String dir = GoodsManageLocator.getGoodsManage().getResCachePath(SearchLauncher.getParticleType());
                GoodsManageLocator.getGoodsManage().addCommonResToList(dir, res, new HideListener() {
                    @Override
                    public void onHide() {
                        ToastUtils.showShortToast(activity, R.string.succeedinstall);
                    }
                });
            } else {
                ToastUtils.showShortToast(activity, R.string.failed_to_install);
            }
        } catch (IOException e) {
            AppLogger.error(TAG, e);
            ToastUtils.showLongToast(activity, e.getMessage());
        }
    }

    /**
     * Imports a works archive off the main thread; callback runs on the main thread with the work
     * id, or with null when the import fails or yields an empty work id.
     */
    public static void openWorksFile(final String path, final FragmentActivity activity, final ActionCallback<String> callback) {
        // Whatever the outcome, the task posts exactly one callback, with either the work id or
        // null.
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    final String workId = WorksFragment.installHae(activity, path, true);
                    if (!TextUtils.isEmpty(workId)) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.doAction(workId);
                                }
                            }
                        });
                    } else {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.doAction(null);
                                }
                            }
                        });
                    }
                } catch (ZipUtils.InvalidZipFileException e) {
                    // An invalid archive gets its own message; this catch has to stay above the
                    // general Exception catch.
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.works_invalidfile, Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.doAction(null);
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Other failures show the exception's raw message.
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.doAction(null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the shared SVG in the SVG directory without further processing; only the success
     * toast or the I/O error message reports the result.
     */
    public static void copySvgFile(Activity activity, String path, Uri uri) {
        final String fileName = targetFileName(path);
        final String filePath = FileUtils.uniqueFilePath(FileUtils.getSvgsDir(), fileName);
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            FileUtils.writeStreamToFile(inputStream, filePath);
            AppLogger.debug(TAG, "dstpath:%s", filePath);
            ToastUtils.showShortToast(activity, R.string.succeedinstall);
        } catch (IOException e) {
            ToastUtils.showLongToast(activity, e.getMessage());
        }
    }

    /**
     * Handles a single-item intent: the URI is the intent data, or else EXTRA_STREAM, and when
     * both are absent no dialog or callback follows.
     */
    public static void handleShareFile(FragmentActivity activity, Intent intent, Class clazz, ActionCallback<String> callback) {
        AppLogger.debug(TAG, "handleShareFile,%s", intent.toString());
        try {
            final Uri data = intent.getData();
            final Uri uri = data == null ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : data;
            if (uri != null) {
                final LoadingDialog dialog = LoadingDialog.create(activity);
                dialog.show();
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        // On each of its return paths dispatchUri posts its callback to the main
                        // thread, so the dialog is dismissed there before the caller's callback
                        // runs.
                        dispatchUri(activity, uri, intent, clazz, new ActionCallback<String>() {
                            @Override
                            public void doAction(String s) {
                                dialog.dismiss();
                                if (callback != null) {
                                    callback.doAction(s);
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }

    /**
     * Reduces a path or display name to its sanitized last component; every copy or install method
     * except copyFontFile builds its destination from it.
     */
    private static String targetFileName(String path) {
        return FileUtils.sanitizeFileName(FileUtils.getFileNameFromPath(path));
    }

    /**
     * Routes one URI to a handler by its extension and answers through the callback on the main
     * thread on each return path, with null unless openWorksFile supplies a work id. Both handlers
     * call it on a background task, and it copies streams synchronously.
     */
    public static void dispatchUri(FragmentActivity activity, Uri uri, Intent intent, Class clazz, ActionCallback<String> callback) {
        if (uri == null) {
            AppLogger.debug(TAG, "uri is null ");
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.doAction(null);
                    }
                }
            });
            return;
        }
        // A non-null resolved name replaces the URI path and also marks the URI as a GLB model for
        // the branches below.
        final String fileName = getFileName(activity, uri, intent);
        String path = uri.getPath();
        if (fileName != null) {
            path = fileName;
        }
        // Without a path there is no extension to route by, so the callback receives null at once.
        if (TextUtils.isEmpty(path)) {
            AppLogger.debug(TAG, "failed to get path from uri");
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.doAction(null);
                    }
                }
            });
            return;
        }
        // The checks run in order: fonts, then svg, then the non-model branch; anything left (a
        // GLB found by getFileName or a known model extension) is copied as a model.
        final String ext = FileUtils.getFileExt(path);
        if (FontManager.isSupportedExtension(ext)) {
            copyFontFile(activity, path, ext, uri);
        } else if (TextUtils.equals(ext, "svg")) {
            copySvgFile(activity, path, uri);

        } else if (fileName == null && !layout.ui.resselector.ModelFilePicker.getModelExtensions().contains(ext)) {
            // Particle packs, IBL paths, works archives and effect archives are tried in that
            // order; an extension that matches none of them is dropped, and only the null callback
            // follows.
            if (ParticleSystemBuilder.INSTANCE.isPackExt(ext)) {
                installModelResource(activity, uri, path);
            } else if (IblPacker.isIblPath(path)) {
                installAeResource(activity, uri, path);
            } else if (WorksFragment.isHaeExtension(ext)) {

                // A works archive is first copied to the shared directory so the importer reads a
                // local file; if the copy fails, the error is logged and the original path is
                // passed on.
                try {
                    String filePath = FileUtils.uniqueFilePath(FileUtils.getSharedDir(), targetFileName(path));
                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                        FileUtils.writeStreamToFile(inputStream, filePath);
                    }
                    path = filePath;
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }
                //安装到本地文件夹
                openWorksFile(path, activity, callback);
                // openWorksFile posts the callback itself, so returning here prevents a second,
                // null callback.
                return;
            } else if (ResourceFactory.isH1effExt(ext)) {

                installResourceFile(activity, uri, path);
            }
        } else {
            // The viewer opens only for a GLB found by getFileName and delivered with ACTION_VIEW;
            // other model copies just show a toast.
            copyModelFile(activity, uri, path, fileName != null && intent != null && Intent.ACTION_VIEW.equals(intent.getAction()));
        }

        // Posted after the chosen handler returns, so the caller learns only that processing has
        // ended, not whether it succeeded.
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.doAction(null);
                }
            }
        });
    }
}
