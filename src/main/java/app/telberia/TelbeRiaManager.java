package app.telberia;

import android.content.Context;
import android.text.TextUtils;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.callback.ActionCallback;
import app.config.MakerHub;
import app.ui.ToastUtils;
import app.util2.AppLogger;
import app.util2.CrcUtils;
import app.util2.ThreadPools;
import download.DownloadListener;
import layout.aftereffects.ui.works.WorksFragment;

/**
 * Backups of works on Android 11 and later, where works live in the app's own storage. A backup is
 * a work packed as "title_1_dirname.hae" (WorksFragment.checkAndPackForUpload), kept in a folder
 * named after the work's directory under the external works folder (FileUtils.getWorkspacesDir),
 * which WorksFragment also deletes with the work. Restoring installs every backup whose work is
 * missing from the works folder back under its directory name.
 */
public class TelbeRiaManager {
    public static final String LOG_TAG = "TelbeRiaManager";
    /** Between the title and the work's directory name in a backup's file name. */
    public static final String DIR_MARK = "_1_";
    public static final String BACKUP_EXT = ".hae";

    public Context getContext() {
        return MakerHub.getAppContext();
    }

    /** The folder the backups of one work go to. */
    public String getBackupDir(String workDirName) {
        return FileUtils.joinPath(FileUtils.getWorkspacesDir(getContext()), workDirName, true);
    }

    /** The work's directory name from a backup's file name, or null without the mark. */
    public static String workDirNameOf(String haeFile) {
        String name = FileUtils.getFileNameWithoutExt(haeFile);
        int index = TextUtils.indexOf(name, DIR_MARK);
        if (index < 0 || index + DIR_MARK.length() >= name.length()) {
            return null;
        }
        return name.substring(index + DIR_MARK.length());
    }

    /**
     * Copies a packed work into its backup folder, replacing the work's older backups (which may
     * carry an older title). Runs on the caller's thread; callback gets whether it succeeded. When
     * an identical backup is there already nothing is copied, and remindUseless tells the user so.
     */
    public void backupProject(String haeFile, boolean remindUseless, ActionCallback<Boolean> callback) {
        boolean succeeded = false;
        try {
            File source = new File(haeFile);
            String dirName = workDirNameOf(haeFile);
            if (!source.isFile() || dirName == null) {
                throw new IllegalArgumentException("not a packed work:" + haeFile);
            }
            File target = new File(getBackupDir(dirName), source.getName());
            if (target.isFile() && target.length() == source.length()
                    && CrcUtils.computeFileCrc32(target.getAbsolutePath()) == CrcUtils.computeFileCrc32(haeFile)) {
                if (remindUseless) {
                    ThreadPools.runOnUiThread(() -> ToastUtils.showShortToast(MakerHub.getCurrentActivity(), R.string.allareadybackup));
                }
                succeeded = true;
                return;
            }
            for (File old : listBackups(target.getParentFile())) {
                if (!old.getName().equals(target.getName())) {
                    FileUtils.deleteFile(old.getAbsolutePath());
                }
            }
            FileUtils.copyFile(haeFile, target.getAbsolutePath());
            succeeded = true;
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        } finally {
            if (callback != null) {
                callback.doAction(succeeded);
            }
        }
    }

    public List<File> listBackups(File dir) {
        List<File> backups = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(BACKUP_EXT)) {
                    backups.add(file);
                }
            }
        }
        return backups;
    }

    /**
     * Installs, on a worker thread, the backups of the works that worksDir lacks. The listener is
     * called on the UI thread: onBegin, onProgress per backup, then onFinish, or onError with the
     * first failure after trying them all.
     */
    public void restoreBackup(String worksDir, DownloadListener listener) {
        ThreadPools.runOnUiThread(listener::onBegin);
        ThreadPools.submitNonNetwork(() -> {
            List<File> toRestore = new ArrayList<>();
            File[] dirs = new File(FileUtils.getWorkspacesDir(getContext())).listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir.isDirectory() && !new File(worksDir, dir.getName()).isDirectory()) {
                        toRestore.addAll(listBackups(dir));
                    }
                }
            }
            String error = null;
            for (int i = 0; i < toRestore.size(); i++) {
                File backup = toRestore.get(i);
                try {
                    WorksFragment.installHae(getContext(), backup.getAbsolutePath(), false);
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, e);
                    if (error == null) {
                        error = backup.getName() + ":" + e.getMessage();
                    }
                }
                final long done = i + 1;
                final long total = toRestore.size();
                ThreadPools.runOnUiThread(() -> listener.onProgress(done, total));
            }
            final String failure = error;
            ThreadPools.runOnUiThread(() -> {
                if (failure == null) {
                    listener.onFinish();
                } else {
                    listener.onError(failure);
                }
            });
        });
    }
}
