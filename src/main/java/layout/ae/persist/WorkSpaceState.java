/*
 * Loads, autosaves and closes the stored state of one editor work kept under a root directory. The
 * constructor calls loadAndInit. On a network-pool thread it opens an ILayerStorage, migrating it
 * if needed, and reads the workspace record at id -1 and the composition state at id 0, or builds
 * fresh ones for a new work. It then reports to an OnLoadListener on the main thread.
 * finishLoading starts a save thread that calls runSave about once a second, and every save, exit
 * path and edit transaction holds saveLock. After exit, runOnDeleteAndExit or runOnCopyAndExit
 * finishes the storage, and saveForTemplate writes a JSON copy for templates.
 */
package layout.ae.persist;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.persist.LottieCompositionState;
import com.alibaba.fastjson.annotation.JSONField;
import com.facebook.common.internal.Preconditions;
import com.elrirel.R;
import com.elrirel.analytics.CreationAnalytics;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.callback.ActionCallback;
import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.ui.EditorActivity;
import layout.aftereffects.ui.works.WorkItem2;
import layout.aftereffects.ui.works.WorkUtils;

import analytics.AppSetting;

import ae.melvinor.ResourceManager;

import app.util2.ObjectSerializer;
import app.util2.AppLogger;
import app.util2.ThreadPools;

import app.ui.ToastUtils;

public class WorkSpaceState extends BaseState implements IStateParent {
    /**
     * Cleared by exit. The save loop and finishLoading stop on false, and runSave then accepts
     * only forced saves.
     */
    protected AtomicBoolean running = new AtomicBoolean(true);

    /**
     * When true, loading builds a fresh workspace instead of reading storage, and
     * runOnDeleteAndExit empties the root directory. It is kept out of JSON output.
     */
    @JSONField(serialize = false)
    public transient boolean isNewWork = true;
    boolean isRecover = false;
    /**
     * Storage key of the WorkspaceInfo record, and also this state's own id passed to the base
     * class.
     */
    public static final int kWorkspaceId = -1;
    static final String TAG = "WorkSpaceState";
    /**
     * Id of the composition state, stored and read under this key.
     */
    public static final int kCompositionId = 0;
    protected static final int kDeleteOnExit = 1;
    protected static final int kCopyAndDeleteOnExit = 2;
    /**
     * Storage key of the owner's JSON string read by getOwner and written by saveOwner.
     */
    public static final int kOwnerId = 2;

    protected WorkspaceInfo workspaceInfo;

    protected ILayerStorage layerStorage;
    protected String rootDir;
    /**
     * Output setting last written by saveToDB; a setting that is not equal to it makes the
     * workspace record be rewritten.
     */
    protected OutputMediaSetting lastSetting;
    public LottieCompositionState compositionMode;
    Context context;
    EditorActivity activity;
    ResourceManager resourceManage;
    protected TYUserPublicInfo owner;
    int mode;

    /**
     * Current storage format version. Works stored with a higher version than kVersion are refused
     * at load.
     */
    public static final int kRealVersion = 82;
    public static final int kVersion3_0 = 46;
    public static int kVersion = kRealVersion;
    /**
     * Set before the background load is queued and cleared only by finishLoading, so isReady stays
     * false in between.
     */
    protected transient AtomicBoolean duringLoading = new AtomicBoolean(false);
    /**
     * Set once, under saveLock, by finishLoading; it keeps a second call from starting another
     * save thread.
     */
    private volatile transient boolean editorInitialized = false;
    WorkItem2 workItem;
    //for auto save
    Thread saveThread;
    /**
     * Starts with no permits, so the save loop's tryAcquire simply waits out its timeout; exit
     * releases one permit to wake the loop at once.
     */
    Semaphore semaphore = new Semaphore(0);
    /**
     * Serializes saves, exit paths, edit transactions, template export and finishLoading.
     */
    Object saveLock = new Object();
    /**
     * Starts 25 s in the past, so with the 30 000 ms threshold in needSaveCurrentAsPreview the
     * first preview is due about 5 s after creation.
     */
    long lastSave = System.currentTimeMillis() - 25000;
    /**
     * Makes the first saveToDB always write the workspace record.
     */
    protected boolean isFirstSaveTime = true;
    /**
     * Counts runSave calls that reach the write step; every tenth one forces a full saveToDB.
     */
    protected int totalSaveCount = 0;
    int kSaveTimeOutByS = 1;

    public int version() {
        return workspaceInfo.version;
    }

    /**
     * The workspace is the root of the state tree.
     */
    @Override
    public boolean isTopState() {
        return true;
    }

    @Override
    public boolean containState(BaseState child) {
        return child == compositionMode;
    }

    /**
     * Exceptions thrown on this thread, for example by the activity getters, are logged and shown
     * as a toast. Failures inside the background load reach the listener's onFailed instead.
     */
    public WorkSpaceState(EditorActivity activity, final int mode, final boolean isNewWork, final String rootDir, boolean isRecover, final OnLoadListener onLoadListener) {
        super(kWorkspaceId);
        this.mode = mode;

        try {
            context = activity.getContext();
            this.activity = activity;
            this.rootDir = rootDir;
            this.isNewWork = isNewWork;
            workItem = activity.getWorkItem();
            this.isRecover = isRecover;
            resourceManage = activity.getResourceManager();
            loadAndInit(onLoadListener);
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            ToastUtils.showShortToast(context, e.getMessage());
        }
    }

    /**
     * Media format codes kept in WorkspaceInfo.savedMediaFormat; a new record defaults to
     * kMedia_Gif.
     */
    public static final int kMedia_Gif = 1;
    public static final int kMedia_Mp4 = 2;

    public static final int kMedia_HQGif = 3;

    /**
     * True for 1 and 3 (plain and HQ GIF), false for 2 and any other value.
     */
    public static boolean isGif(int savedMediaFormat) {
        return kMedia_Gif == savedMediaFormat || kMedia_HQGif == savedMediaFormat;
    }

    public void loadAndInit(final OnLoadListener onLoadListener) {
        duringLoading.set(true);
        ThreadPools.executeOnNetworkPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // The factory picks the storage implementation from whether the work is new
                    // and from rootDir.
                    layerStorage = PersistFactory.INSTANCE.createPerist(isNewWork, rootDir);
                    if (!isNewWork) {
                        // The old storage is read into a storage of the latest format, and the
                        // rest of the load uses the new one.
                        if (layerStorage.needMigrate()) {
                            ILayerStorage oldStorage = layerStorage;
                            //migrate the old storage into the latest storage format
                            layerStorage = PersistFactory.INSTANCE.createLatestStorageForMigrate(rootDir);
                            PersistFactory.INSTANCE.migrateFrom(oldStorage, layerStorage);
                        }
                        // All reads are bracketed by beginLoad and endLoad; the finally block runs
                        // endLoad even when a check below throws.
                        layerStorage.beginLoad();
                        try {
                            workspaceInfo = layerStorage.getFastValue(kWorkspaceId);
                            if (null == workspaceInfo) {
                                // With null this always throws IllegalStateException, so a missing
                                // record aborts the load and goes to onFailed.
                                requireSupportedVersion(null);
                            }

                            AppLogger.info(TAG, "start to load workspace,version:%d", workspaceInfo.version);
                            // Records without an output setting get a default, so
                            // getOutputMediaSetting and saveToDB never see null.
                            if (workspaceInfo.outputMediaSetting == null) {
                                AppLogger.info(TAG, "workspace outputsetting is null");
                                workspaceInfo.outputMediaSetting = new OutputMediaSetting();
                            }
                            // The toast is posted to the main thread, and the exception then sends
                            // control to onFailed.
                            if (workspaceInfo.version > kVersion) {
                                ThreadPools.postOnMain(() -> Toast.makeText(context, R.string.versionoldreminder, Toast.LENGTH_LONG).show());
                                throw new Exception("current app is too old to open this work");
                            }
                            requireSupportedVersion(WorkSpaceState.this.workspaceInfo);
                            compositionMode = layerStorage.getFastValue(kCompositionId);
                            owner = getOwner(layerStorage);

                            AppLogger.info(TAG, "current last id:%d", workspaceInfo.lastId);
                            //continue ids a little above the saved last id
                            IdGenerator.reset(workspaceInfo.lastId + 100);

                            AppLogger.info(TAG, "start to load composition");
                            if (compositionMode == null) {
                                throw new Exception("failed to load composition");
                            } else {
                                AppLogger.info(TAG, "start to load composition");
                                // Reads the composition's child layer states from the same open
                                // load.
                                compositionMode.loadChildFast(layerStorage);
                            }
                        } finally {
                            layerStorage.endLoad();
                        }
                    } else {
                        // The new record has the current version, a default output setting and the
                        // default lastId of 100, which seeds the generator.
                        workspaceInfo = new WorkspaceInfo();
                        workspaceInfo.version = kVersion;
                        workspaceInfo.outputMediaSetting = new OutputMediaSetting();
                        // A new work is exported as its creator chose (1 GIF, 2 MP4); 0 leaves the default.
                        if (workItem.saveFormat != 0) {
                            workspaceInfo.savedMediaFormat = workItem.saveFormat;
                        }
                        IdGenerator.reset(workspaceInfo.lastId);
                        compositionMode = new LottieCompositionState(kCompositionId);
                    }
                    // Only notifies the caller; finishLoading must still be called for saving to
                    // start.
                    ThreadPools.postOnMain(() -> {
                        if (null != onLoadListener) {
                            onLoadListener.onFinish();
                        }
                    });
                } catch (Exception e) {
                    // If the failure chain holds a TextMotionCompatibilityException, the partly
                    // loaded composition and owner are dropped, and with compositionMode null
                    // finishLoading will not start saving.
                    if (null != TextMotionCompatibilityException.find(e)) {
                        compositionMode = null;
                        owner = null;
                    }
                    AppLogger.info(TAG, "loadand init failed");
                    AppLogger.error(TAG, e);
                    ThreadPools.postOnMain(() -> {
                        if (null != onLoadListener) {
                            onLoadListener.onFailed(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the same record when it is present and its version is at most kVersion. Otherwise it
     * throws IllegalStateException with a user-facing message.
     */
    public static WorkspaceInfo requireSupportedVersion(WorkspaceInfo workspaceInfo) {
        if (workspaceInfo == null) {
            throw new IllegalStateException("工程信息缺失，无法打开工程");
        }

        if (workspaceInfo.version > kVersion) {
            throw new IllegalStateException("当前版本不支持此工程，请升级应用后重试");
        }

        return workspaceInfo;
    }

    /**
     * Does nothing after exit, on a second call, or when the load left the storage, record or
     * composition null. Otherwise it marks the workspace ready and starts the save thread;
     * startSaveThread would throw if it were started twice.
     */
    public void finishLoading() {
        synchronized (saveLock) {
            if (!running.get()) {
                return;
            }
            if (editorInitialized) {
                return;
            }
            if (layerStorage == null || workspaceInfo == null || compositionMode == null) {
                return;
            }
            editorInitialized = true;
            duringLoading.set(false);
            //start up save thread
            startSaveThread();
        }
    }

    /**
     * Fetched lazily from the activity when not set yet; it can still be null.
     */
    public ResourceManager getResourceManage() {
        if (resourceManage != null) {
            return resourceManage;
        }

        resourceManage = activity.getResourceManager();
        return resourceManage;
    }

    public String getRootDir() {
        return rootDir;
    }

    /**
     * Returns null unless the work item, activity and edit view all exist.
     */
    public LottieComposition getComposition() {
        if ((null != workItem) && (null != activity) && (null != activity.videoEditView)) {
            return activity.videoEditView.getComposition();
        }
        return null;
    }

    /**
     * True once more than 30 000 ms have passed since lastSave.
     */
    public boolean needSaveCurrentAsPreview() {
        return System.currentTimeMillis() - lastSave > 30000;
    }

    public boolean isReady() {
        return editorInitialized && !duringLoading.get();
    }

    /**
     * Does not save by itself; the released permit lets a waiting save loop see running=false
     * without waiting out its timeout.
     */
    public void exit() {
        running.set(false);
        try {
            AppLogger.info(TAG, "workspace is closing");
            semaphore.release();
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }

    public boolean needUpdate() {
        return workspaceInfo.version < kVersion;
    }

    /**
     * Returns true only when the page writes, the resource manager's saveModified and any
     * work-config write all succeed. It returns false when the workspace is not ready, when it is
     * stopped and the save is not forced, when the host activity is gone on an auto-save, or on an
     * exception.
     */
    public boolean runSave(boolean forceSave) {
        if (!isReady()) {
            return false;
        }
        synchronized (saveLock) {
            // After exit, only forced saves from the exit paths get through.
            if (!running.get() && !forceSave) {
                AppLogger.info(TAG, "is not running,and not exit,so just return");
                return false;
            }
            if (!forceSave) {
                try {
                    if (null == activity || null == activity.getHostActivity()) {
                        return false;
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                    return false;
                }
            }
            try {
                totalSaveCount++;
                // For example, the 10th, 20th and 30th saves pass true even when forceSave is
                // false.
                boolean gcResource = 0 == totalSaveCount % 10;
                saveToDB(forceSave || gcResource);
                // Page-write failure is only reported by FileSystemLayerStorageImpl; any other
                // storage counts as success.
                boolean layerStorageSuccess = !(layerStorage instanceof FileSystemLayerStorageImpl && ((FileSystemLayerStorageImpl) layerStorage).getPageWriteFailed());
                setModified(false);
                boolean resourceSuccess = layerStorageSuccess;
                if (null != getResourceManage()) {
                    resourceSuccess = getResourceManage().saveModified(forceSave) && layerStorageSuccess;
                }
                boolean needSaveWorkConfig = false;
                if ((null != activity) && (null != activity.videoEditView)) {
                    if (null != workItem) {
                        // The work duration is taken from the active composite's in/out span; the
                        // config is written only when it changed.
                        long newDuration = (long) activity.videoEditView.getComposition().getActiveComposite().getInOutDuration();
                        if (newDuration != workItem.work_duration_ms) {
                            workItem.work_duration_ms = newDuration;
                            needSaveWorkConfig = true;
                        }
                    }
                    // Previews are made only on auto-saves and only when the 30 s window has
                    // passed.
                    if (!forceSave && needSaveCurrentAsPreview()) {
                        activity.savePreview(rootDir, new ActionCallback<Boolean>() {
                            @Override
                            public void doAction(Boolean aBoolean) {
                                if (aBoolean) {
                                    lastSave = System.currentTimeMillis();
                                } else {
                                    // A failed preview moves lastSave 3 s later. For example, at
                                    // 31 s since the last preview, a failure leaves 28 s, so the
                                    // next attempt comes about 2 s later.
                                    lastSave += 3 * 1000;
                                }
                            }
                        });
                    }
                }
                if (null != workItem) {
                    // The work item gets an owner only when it has none and
                    // EmojiDataLayer.isOnline() returns false.
                    if (null == workItem.owner) {
                        //update owner
                        EmojiDataLayer emojiDataLayer = EmojiDataLayer.getInstance();
                        if (!emojiDataLayer.isOnline()) {
                            TYUserPublicInfo currentOwner = emojiDataLayer.getUserInfo();
                            if (null != currentOwner) {
                                workItem.owner = currentOwner;
                                needSaveWorkConfig = true;
                            }
                        }
                    }
                }
                // The config is rewritten when duration or owner changed, or on an auto-save of a
                // work marked saved. It clears the saved and backup flags and records the current
                // dir as orginal_work_dir.
                if ((needSaveWorkConfig && (null != workItem)) || (!forceSave && workItem.isSaved)) {
                    workItem.backupAlreadyForAndroid11OrHigher = false;
                    workItem.isSaved = false;
                    workItem.orginal_work_dir = workItem.work_dir;
                    resourceSuccess = WorkUtils.writeWorkConfig(workItem, true) && resourceSuccess;
                }
                return resourceSuccess;
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
            return false;
        }
    }

    /**
     * Forced, so it skips the running and host-activity checks, but it still needs isReady.
     */
    public void save() {
        runSave(true);
    }

    /**
     * Stops autosaving first, then finishes the storage on a non-network pool thread.
     */
    public void setDeleteOnExit() {
        exit();
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                runOnDeleteAndExit();
            }
        });
    }

    /**
     * Reads the owner straight from storage inside its own load bracket. It returns null when
     * there is no storage, no stored string, or an exception.
     */
    public TYUserPublicInfo getCurrentOwner() {
        try {
            if (null == layerStorage) {
                AppLogger.info(TAG, "layer storage is null for get owner");
                return null;
            }

            layerStorage.beginLoad();
            try {
                return getOwner(layerStorage);
            } finally {
                layerStorage.endLoad();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }

        return null;
    }

    public void runOnDeleteAndExit() {
        // A local copy, so that destroy clearing the field cannot change the storage used below.
        ILayerStorage storage = layerStorage;
        if (!isReady() || (null == storage)) {
            return;
        }
        AppLogger.info(TAG, "start to delete and exit");
        synchronized (saveLock) {
            storage.saveAndExit(false);
            if (null != getResourceManage()) {
                getResourceManage().commitResources(false);
            }
            // A new work's files are removed from rootDir. An existing work is marked saved and
            // saved through WorkUtils.
            if (isNewWork) {
                FileUtils.deleteDirContents(rootDir);
            } else {
                if (null != workItem) {
                    workItem.isSaved = true;
                    WorkUtils.saveWork(workItem);
                }
            }
        }
        AppLogger.info(TAG, "finish delete and exit");
    }

    /**
     * Adapts a plain Runnable, ignoring the result code.
     */
    public void setCopyAndDeleteOnExit(final Runnable runnnable) {
        setCopyAndDeleteOnExitWithResult(x -> {
            if (null != runnnable) {
                runnnable.run();
            }
        });
    }

    /**
     * The callback receives null on success or an error code string, on the pool thread.
     */
    public void setCopyAndDeleteOnExitWithResult(final ActionCallback<String> onFinishCopy) {
        exit();
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                String errorCode = runOnCopyAndExit();
                if (null != onFinishCopy) {
                    onFinishCopy.doAction(errorCode);
                }
            }
        });
    }

    /**
     * Returns the workstate_copy subdirectory of originalDir from FileUtils.getOrCreateSubDir.
     */
    public static String getModifiedDir(String originalDir) {
        return FileUtils.getOrCreateSubDir(originalDir, "workstate_copy");
    }

    /**
     * Returns "blocked" when not ready or without storage, null on success, "write_failed" when
     * any write reported failure, or a CreationAnalytics failure code after a toast on an
     * exception.
     */
    public String runOnCopyAndExit() {
        if (!isReady() || (null == layerStorage)) {
            return "blocked";
        }
        AppLogger.info(TAG, "start to copy and exit");
        try {
            synchronized (saveLock) {
                // runSave takes saveLock again; Java monitors are reentrant, so this nests without
                // blocking.
                boolean success = runSave(true);
                if (null != getResourceManage()){
                    success = getResourceManage().commitResources(true) && success;
                }
                layerStorage.saveAndExit(true);
                if (null != workItem) {
                    workItem.isSaved = true;
                    workItem.backupAlreadyForAndroid11OrHigher = false;
                    //the font list
                    LottieComposition composition = getComposition();
                    if (null != composition) {
                        // Stores the fonts used by the live composition in the work item.
                        workItem.usedFonts = composition.getFonts();
                    }

                    WorkUtils.migrateWorkDir(workItem);
                    success = WorkUtils.writeWorkConfig(workItem, true) && success;
                }
                AppLogger.info(TAG, "finish copy and exit");
                return success ? null : "write_failed";
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            String format = String.format("%s,%s", context.getString(R.string.save_fail), e.getMessage());
            ToastUtils.showShortToast(context, format);
            return CreationAnalytics.failureReason(e, "copy_failed");
        }
    }

    public OutputMediaSetting getOutputMediaSetting() {
        return workspaceInfo.outputMediaSetting;
    }

    public int getSavedMediaFormat() {
        return workspaceInfo.savedMediaFormat;
    }

    /**
     * True only for code 2.
     */
    public boolean isSaveToMp4() {
        return (workspaceInfo).savedMediaFormat == kMedia_Mp4;
    }

    /**
     * Marks the state modified and returns true only when the format actually changes.
     */
    public boolean setSavedMediaFormat(int savedMediaFormat) {
        if ((workspaceInfo).savedMediaFormat != savedMediaFormat) {
            setModified(true);
            workspaceInfo.savedMediaFormat = savedMediaFormat;
            return true;
        }
        //no modify
        return false;
    }

    public void upgradeFrom(int version, int kWorkSpaceVersion) {
        workspaceInfo.version = kWorkSpaceVersion;
        setModified(true);
    }

    /**
     * The storage is cleared under saveLock, so a save already in progress finishes with the
     * storage it started with.
     */
    public void destroy() {
        context = null;
        activity = null;
        synchronized (saveLock) {
            this.layerStorage = null;
        }
    }

    /**
     * Holding saveLock means autosave cannot write while the edit is half applied.
     */
    public void runEditTransaction(Runnable runnable) {
        synchronized (saveLock) {
            runnable.run();
        }
    }

    /**
     * The workspace record is written on the first save, when ids were handed out since the stored
     * lastId, when the output setting changed, or when forced. For example, a stored lastId of 600
     * with a current id of 603 stores 603. The composition is written when modified or forced, and
     * its children are saved with the same flag.
     */
    public void saveToDB(boolean forceResource) {
        long originId = IdGenerator.currentId();

        layerStorage.beginSave(forceResource);
        try {
            boolean workspaceModified = false;
            if (isFirstSaveTime) {
                isFirstSaveTime = false;
                workspaceModified = true;
            }
            if (originId != workspaceInfo.lastId) {
                workspaceInfo.lastId = IdGenerator.currentId();
                workspaceModified = true;
            }
            if (lastSetting == null || !lastSetting.equals(workspaceInfo.outputMediaSetting)) {
                lastSetting = workspaceInfo.outputMediaSetting;
                workspaceModified = true;
            }

            if (workspaceModified || forceResource) {
                layerStorage.putFastValue(kWorkspaceId, workspaceInfo);
            }

            // The owner is filled in from the user info only while isOnline() returns false, and
            // is then stored under kOwnerId.
            if (null == owner) {
                //try update owner
                EmojiDataLayer emojiDataLayer = EmojiDataLayer.getInstance();
                if (!emojiDataLayer.isOnline()) {
                    owner = emojiDataLayer.getUserInfo();
                    if (null != owner) {
                        saveOwner(layerStorage, owner);
                    }
                }
            }

            if (null != compositionMode) {
                if (compositionMode.isModified() || forceResource) {
                    compositionMode.resetModified();
                    layerStorage.putFastState(compositionMode);
                }
                compositionMode.saveChildFast(layerStorage, forceResource);
            }
        } finally {
            // endSave runs even when a write throws.
            layerStorage.endSave();
        }
    }

    public void startSaveThread() {
        // Throws on a second call, so each workspace has at most one save thread.
        Preconditions.checkArgument(null == saveThread, "save thread only be create first");
        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("save state");
                    AppLogger.info(TAG, "save thread start");
                    boolean saved = false;
                    // The loop condition is rechecked after every wait, and an exception in one
                    // pass is logged without ending the loop.
                    while (running.get() && !activity.isDetached()) {
                        try {
                            // In the background one save is made after leaving the foreground,
                            // then the thread just waits; in the foreground it saves every wait
                            // cycle, about once a second.
                            if (activity.inBackground) {
                                if (!saved) {
                                    AppLogger.info(TAG, "save onetime for enter bk");
                                    runSave(false);
                                    saved = true;
                                }
                                semaphore.tryAcquire(kSaveTimeOutByS, TimeUnit.SECONDS);
                            } else {
                                runSave(false);
                                // If the app went to the background during this save, that save
                                // counts as the one background save.
                                if (activity.inBackground) {
                                    saved = true;
                                    semaphore.tryAcquire(kSaveTimeOutByS, TimeUnit.SECONDS);
                                } else {
                                    saved = false;
                                    semaphore.tryAcquire(kSaveTimeOutByS, TimeUnit.SECONDS);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.error(TAG, e);
                        }
                    }
                    AppLogger.info(TAG, "save thread exit");
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }
            }
        });
        saveThread.start();
    }

    /**
     * onFinish and onFailed are posted to the main thread by loadAndInit.
     */
    public interface OnLoadListener {
        public void onFinish();

        public void onFailed(Exception e);

        public void onProgress(float progress);
    }

    /**
     * Record stored at kWorkspaceId; it defaults to GIF output, lastId 100 and version 0 until
     * set.
     */
    public static class WorkspaceInfo implements Serializable {
        public long id;
        public int savedMediaFormat = kMedia_Gif;
        public OutputMediaSetting outputMediaSetting;
        public long lastId = 100;

        public int version;
    }

    /**
     * Returns null for a missing or empty string, otherwise the parsed JSON.
     */
    public static TYUserPublicInfo getOwner(ILayerStorage layerStorage) {
        String ownerJson = layerStorage.getString(WorkSpaceState.kOwnerId);
        if (TextUtils.isEmpty(ownerJson)) {
            return null;
        }
        return ObjectSerializer.fromJson2(ownerJson, TYUserPublicInfo.class);
    }

    /**
     * Stores the current user info only while isOnline() returns false; a null user writes
     * nothing.
     */
    public static void saveOwner(ILayerStorage storage) {
        EmojiDataLayer emojiDataLayer = EmojiDataLayer.getInstance();
        if (!emojiDataLayer.isOnline()) {
            saveOwner(storage, emojiDataLayer.getUserInfo());
        }
    }

    public static void saveOwner(ILayerStorage storage, TYUserPublicInfo owner) {
        if (null != owner) {
            storage.putString(WorkSpaceState.kOwnerId, ObjectSerializer.toJson3(owner));
        }
    }

    /**
     * Writes the current state as JSON into destWorkDir through a TemplateCompatibilityStorage and
     * returns the format version it requires. It throws IOException if a page write failed, and
     * only then skips saveAndExit.
     */
    public int saveForTemplate(String destWorkDir) throws Exception {
        FileSystemLayerStorageImpl orignialLayStorage = new FileSystemLayerStorageImpl(destWorkDir, false);
        TemplateCompatibilityStorage layerStorage = new TemplateCompatibilityStorage(orignialLayStorage, new File(LottieComposition.getModelDir(destWorkDir)));
        int requiredVersion;
        synchronized (saveLock) {
            //flush the current state to the workspace storage first
            saveToDB(false);
            //get the original owner from the workspace storage
            TYUserPublicInfo originOwner = getCurrentOwner();
            layerStorage.beginSave(true);
            try {
                saveOwner(layerStorage, originOwner);
                //put current composition state
                layerStorage.putJsonState(compositionMode);
                //put current composition layers
                compositionMode.saveChildJson(layerStorage, true);
                getComposition().copyModelsTo(destWorkDir);
                // The template record carries the version the written content needs, not kVersion.
                requiredVersion = layerStorage.requiredVersion();
                WorkspaceInfo workspaceState = new WorkspaceInfo();
                workspaceState.id = workspaceInfo.id;
                workspaceState.savedMediaFormat = workspaceInfo.savedMediaFormat;
                workspaceState.outputMediaSetting = workspaceInfo.outputMediaSetting;
                workspaceState.lastId = IdGenerator.currentId();
                workspaceState.version = requiredVersion;
                layerStorage.putJsonValue(kWorkspaceId, workspaceState);
            } catch (Exception ex) {
                AppLogger.error(TAG, ex);
                throw ex;
            } finally {
                layerStorage.endSave();
            }
        }

        if (orignialLayStorage.getPageWriteFailed()) {
            throw new IOException("Failed to write template state");
        }
        layerStorage.saveAndExit(true);
        return requiredVersion;
    }

    /**
     * Picks the store-specific labels from AppSetting.isGooglePlay().
     */
    public static String getMinSuppportAppVersionForTemplateVersion(int templateVersion) {
        return getMinSuppportAppVersionForTemplateVersion(templateVersion, AppSetting.isGooglePlay());
    }

    /**
     * Maps a template format version to a label of the oldest app build that can open it. Most
     * bounds are inclusive, but 36 falls under "< 37" and gives "2.7". For example, 60 gives
     * "3.1.0", and 83 or more reaches the last branch. Some labels are descriptive text, and
     * versions 75, 76, 77, 80 and the last branch differ by store.
     */
    public static String getMinSuppportAppVersionForTemplateVersion(int templateVersion, boolean isGooglePlay) {
        if (templateVersion <= 4) {
            return "2.0";
        } else if (templateVersion <= 28) {
            return "2.1";
        } else if (templateVersion <= 29) {
            return "2.2";
        } else if (templateVersion <= 30) {
            return "2.3";
        } else if (templateVersion <= 35) {
            return "2.5";
        } else if (templateVersion < 37) {
            return "2.7";
        } else if (templateVersion <= 38) {
            return "2.8";
        } else if (templateVersion <= 40) {
            return "2.9";
        } else if (templateVersion <= 41) {
            return "2.9.4";
        } else if (templateVersion <= 45) {
            return "2.9.10";
        } else if (templateVersion <= 59) {
            return "3.0.0";
        } else if (templateVersion <= 61) {
            return "3.1.0";
        } else if (templateVersion <= 62) {
            return "3.2.0";
        } else if (templateVersion <= 63) {
            return "3.3.0";
        } else if (templateVersion <= 64) {
            return "3.3.4";
        } else if (templateVersion <= 65) {
            return "3.5.0";
        } else if (templateVersion <= 67) {
            return "3.6.0";
        } else if (templateVersion <= 68) {
            return "3.9.0";
        } else if (templateVersion <= 70) {
            return "大于3.9.0";
        } else if (templateVersion == 71 || templateVersion == 72 || templateVersion == 73 || templateVersion == 74) {
            return "3.9.5";
        } else if (templateVersion == 75) {
            return isGooglePlay ? "3.6.5（最新构建）" : "3.9.6";
        } else if (templateVersion == 76) {
            return isGooglePlay ? "3.6.5（水晶球白边调节构建）" : "3.9.6（水晶球白边调节构建）";
        } else if (templateVersion == 77) {
            return isGooglePlay ? "3.6.5（水晶球高光与底色调节构建）" : "3.9.7（水晶球高光与底色调节构建）";
        } else if (templateVersion == 78) {
            return "3.9.8";
        } else if (templateVersion == 79) {
            return "3.9.8";
        } else if (templateVersion == 80) {
            return isGooglePlay ? "支持独立透视点的构建" : "3.9.10";
        } else if (templateVersion == 81) {
            return "支持新版 GLB 的构建";
        } else if (templateVersion == 82) {
            return "支持文字 3D 透视的构建";
        } else {
            return isGooglePlay ? "高于3.6.5的最新构建" : "大于3.9.6";
        }
    }

}
