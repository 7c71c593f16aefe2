/*
 * Keeps process-wide static state for the current workspace (name, path, current path, scope) and
 * resolves directories through FileUtils, using different helpers for audio and cache on Android R
 * or later. The Context is held weakly as the application context set by initContext, so
 * getContext yields null until then. Two AtomicBoolean flags block re-entry into the two
 * background jobs. trimCacheAsync checks the cache size on the network pool and asks MyImageManage
 * to clean above 1 GiB. migrateWorkspace copies project directories from the getWorkspacesDir root
 * into the getWorkspaces2Dir root once, then records a setting key.
 */
package com.elrirel.mode;

import android.content.Context;
import android.text.TextUtils;

import com.elrirel.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.AppSetting;

import app.config.MakerHub;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

/**
 * 缓存管理类；管理工作区及缓存目录
 */
public class CacheManager {
    public static final String logTag = CacheManager.class.getSimpleName();

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB), computed in int and widened to long. It
     * fits under Integer.MAX_VALUE, but one more factor of 1024 would overflow before widening.
     */
    private static final long MAX_CACHE_SIZE = 1024 * 1024 * 1024;

    public static void initContext(Context context) {
        // Stores the application context rather than the one passed in, and only weakly, so get()
        // may still return null later. A null context throws NullPointerException here.
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * 当前工作区名称，默认使用公共工作区
     */
    public static String workspaceName = "commonshare";
    public static WeakReference<Context> contextRef;
    public static String workspacePath;//工作区路径
    public static String currentPath = null;//当前路径

    public static String scope = null; //范围
    /**
     * Set by trimCacheAsync and cleared when its background trim finishes, so requests made while a
     * trim is running return early.
     */
    public static AtomicBoolean pruning = new AtomicBoolean(false);//正在修剪图片缓存
    /**
     * Set by migrateWorkspace and cleared in its finally block, so a second call made while a
     * migration runs returns at once.
     */
    public static AtomicBoolean migrating = new AtomicBoolean(false);//正在迁移工作区文件

    /**
     * 刷新工作区，以当前时间命名；
     *
     * @return 返回工作区名称
     */
    public static String refreshWorkspace() {
        workspaceName = TimeFormats.formatFileTimestamp(new Date());
        // Takes its Context from MakerHub.getApplication(), not from contextRef, and places the
        // timestamp-named directory under getWorkspaceRoot.
        workspacePath = FileUtils.getOrCreateSubDir(getWorkspaceRoot(MakerHub.getApplication()), workspaceName);
        // Cleared so a path from the previous workspace does not carry over.
        currentPath = null;
        return workspaceName;
    }

    /**
     * 当前是否是工程管理模式
     **/
    public static boolean isLegacyMode() {
        return false;
    }

    public static boolean isDefaultWorkspace() {
        // Null-safe comparison; it must use the same literal as the field default and
        // resetWorkspace.
        return TextUtils.equals("commonshare", workspaceName);
    }


    public static String getWorkspaceDir(Context context) {
        return FileUtils.getWorkspacesDirNoCreate(context);
    }

    /**
     * 获取工作区根目录
     **/
    public static String getWorkspaceRoot(Context context) {
        return FileUtils.getWorkspaces2Dir(context);
    }

    /**
     * 设置工作区
     */
    public static void setWorkspace(String name, String path) {
        // A null or empty name leaves both fields unchanged; path is not checked, so null is
        // accepted.
        if (TextUtils.isEmpty(name))
            return;
        ;
        workspaceName = name;
        workspacePath = path;
    }

    /**
     * 获取工作区路径；
     */
    public static String getWorkspacePath(Context context) {
        // Ignores context and returns the static field, which is null until refreshWorkspace or
        // setWorkspace runs.
        return workspacePath;
    }

    public static String getAudioCacheDir() {
        if (AppUtils.isROrLater()) {
            return FileUtils.getAudiosDir(getContext());
        } else {
            return FileUtils.getOrCreateSubDir(
                    FileUtils.getWorkspaces2Dir(getContext()), "audiocache");
        }
    }

    public static Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    public static String getCacheRoot() {
        // This uses getWorkspacesDir plus "cache", while getCacheDir before R uses
        // getWorkspaces2Dir plus "cache", so the two can name different directories.
        return FileUtils.getOrCreateSubDir(FileUtils.getWorkspacesDir(getContext()), "cache");
    }

    /**
     * 获取缓存目录
     */
    public static String getCacheDir() {
        if (AppUtils.isROrLater()) {
            return FileUtils.getPubsDir(getContext());
        } else {
            // 使用工作区下的缓存文件夹
            return FileUtils.getOrCreateSubDir(
                    FileUtils.getWorkspaces2Dir(getContext()), "cache");
        }

    }

    /**
     * 将传入的名称拼接到工作区根目录下，并返回；
     *
     * @param name 子目录名称
     */
    public static String resolveWorkspacePath(Context context, String name) {
        return FileUtils.getOrCreateSubDir(getWorkspaceRoot(context), name);
    }


    /**
     * 在后台修剪磁盘图片缓存；重复调用会被忽略.
     */
    public static void trimCacheAsync() {
        if (pruning.get())
            return;
        pruning.set(true);
        ThreadPools.executeOnNetworkPool(new Runnable() {

            @Override
            public void run() {
                try {
                    long totalSize = FileUtils.getCacheTotalSize();
                    // Cleanup runs only when strictly larger: a total of exactly 1,073,741,824
                    // bytes triggers nothing.
                    if (totalSize > MAX_CACHE_SIZE) {
                        MyImageManage.getInstance().cleanCache(totalSize, MAX_CACHE_SIZE, false, null);
                    }
                } finally {
                    // Clearing in finally matters because an exception left uncleared would make
                    // every later call return early.
                    pruning.set(false);
                }
            }
        });
    }

    public static void setScope(String scope) {
        CacheManager.scope = scope;
    }

    public static void resetWorkspace() {
        workspaceName = "commonshare";
        workspacePath = null;
        scope = null;
        currentPath = null;
    }

    /**
     * 将旧工作区下的工程目录迁移到新工作区；
     * 跳过 shares、medias、cache 目录及已存在的目标目录，完成后记录迁移标记。
     */
    public static void migrateWorkspace(Context context, CancelToken token) {
        if (migrating.get())
            return;

        migrating.set(true);

        try {
            // 检查是否已迁移
            AppSetting setting = AppSetting.getInstance();
            String workspace = setting.getString("migrate_workspace");
            if (!TextUtils.isEmpty(workspace))
                return;// 已经迁移完毕

            String oldDir = FileUtils.getWorkspacesDir(context);
            String newDir = FileUtils.getWorkspaces2Dir(context);

            if (!FileUtils.isDirectoryPath(oldDir))
                return;// 旧工作区不存在，跳过

            AppLogger.error(logTag, "start to migrate old workspace to new");

            File oldFile = new File(oldDir);
            File[] children = oldFile.listFiles();
            // A null listing skips the loop, and the marker is still written.
            if (children != null && children.length > 0)
                for (File child : children) {
                    if (token.isCancelled()) {
                        AppLogger.error(logTag, "cancel migrate");
                        return;// 被中途取消
                    }

                    if (!child.isDirectory()) continue;

                    String fileName = child.getName();
                    if (TextUtils.equals(fileName, "shares") ||
                            TextUtils.equals(fileName, "medias") ||
                            TextUtils.equals(fileName, "cache"))
                        continue;

                    // 迁移目录
                    String targetName = FileUtils.joinPath(newDir,
                            child.getName(), false);

                    File targetFile = new File(targetName);
                    if (targetFile.exists()) continue;

                    try {
                        FileUtils.copyDirStrict(child, targetFile);
                    } catch (Exception e) {
                        // 复制失败时删除不完整的目标目录，以便下次重试
                        FileUtils.deleteFilesInDir(targetFile, true);
                        throw e;
                    }
                }

            AppLogger.error(logTag, "finish migrate old workspace to new");

            setting.setString("migrate_workspace", "ok");
        } catch (Exception e) {
            AppLogger.error(logTag, e);
        } finally {
            migrating.set(false);
        }
    }
}
