/*
 * Holds app-wide static state and the startup wiring. init does application setup, most of it
 * guarded by the initialized flag. onMainActivityCreate and onActivityResume prepare the main
 * activity and drain a queue of MakerTasks one at a time, each task starting the next when its
 * HideListener fires. Work needing storage permission runs at once or waits in pendingStorageTasks
 * until flushStoragePending posts it to the UI thread. Registered ModuleHosts receive setup,
 * fragment, resume, text and teardown calls. A chain of small Runnable classes carries a clipboard
 * URL through a confirm dialog, a download, a cache copy and a result callback.
 */
package app.config;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.text.TextUtils;

import com.facebook.common.internal.Preconditions;
import com.google.android.filament.Filament;
import com.elrirel.MyBaseActivity;
import com.elrirel.R;
import com.elrirel.mode.CacheManager;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;
import com.elrirel.natives.NativeMethods;
import com.elrirel.natives.RustNatives;
import com.elrirel.network.HttpManage;
import com.elrirel.services.ComponentFactoryImpl;
import com.elrirel.services.IComponentFactory;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.FontManager;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import app.picker.DialogHelper;
import app.picker.LoadingDialog;
import app.goods.GoodsManageLocator;
import app.drawable.DecoderRegistry;
import app.host.VipHost;
import app.apprentice.UserDataLayer;
import app.plugin.ModuleHost;
import app.async.HideListener;
import app.async.Predicate;
import app.async.Supplier2;
import app.render2.GpuDiagnostics;
import app.render2.RenderDebug;
import app.proxy.DiskCache;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.Md5Utils;
import app.util2.ThreadPools;
import app.ui.ClipboardHelper;
import app.ui.ToastUtils;
import app.ui.UrlActionRouter;

import clipboard.ClipboardManager2;

import app.callback.ActionCallback;
import callback.ResultCallback;

import analytics.AppSetting;
import analytics.BitmapPool;
import analytics.MediaFrameCache;
import analytics.NotificationCenter;

import download.DownloadListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imagecore.ImageEngine;

import debug.DebugLog;

import layout.aftereffects.ui.works.WorksFragment;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MakerHub {
    /**
     * Weak reference, so getCurrentActivity yields null once the activity is collected or the
     * reference is cleared.
     */
    public static WeakReference<MyBaseActivity> activityRef;
    /**
     * Overwritten with the launch mode by onMainActivityCreate and onActivityResume.
     */
    public static int currentState;
    public static int launchMode;
    /**
     * Set by init, by loadNativeLibs, or by setCurrentActivity when no live application is held.
     */
    public static WeakReference<Application> appRef;
    public static boolean ready;
    /**
     * Created lazily by getDiskCache; read it through that method rather than directly.
     */
    public static DiskCache diskCache;

    /**
     * Synchronized list filled by deferUntilStorageGranted and drained by flushStoragePending.
     */
    public static List<Runnable> pendingStorageTasks = Collections.synchronizedList(new ArrayList<Runnable>());
    /**
     * Registered under "buyvip" in init. It reads "fragmentContainerId" from the action arguments
     * on the UI thread and does nothing if that key is absent or no activity is current. It casts
     * the Application to VipHost, so the application class must implement that interface.
     */
    public static ActionCallback<Map<String,Object>> buyVipAction = new ActionCallback<Map<String, Object>>() {
        @Override
        public void doAction(final Map<String, Object> arg) {
            ThreadPools.runOnUiThread(() -> {
                Integer containerId = (Integer)arg.get("fragmentContainerId");
                if(containerId ==null || getCurrentActivity() ==null){
                    return;
                }
                ((VipHost) getApplication()).provideBuyVip().showVipPage(getActivity(),containerId);
            });
        }
    };

    /**
     * Drops deferred storage tasks without running them.
     */
    public static void clearPendingStorageTasks(){
        pendingStorageTasks.clear();
    }

    /**
     * Queued UI step. execute gets a HideListener whose onHide starts the next queued task. A task
     * that never calls onHide stalls the rest of the queue.
     */
    public interface MakerTask{
        void execute(HideListener listener);
    }
    /**
     * Plain list; runNextTask, runNextQueuedTask and addTask lock on it.
     */
    public static List<MakerTask> taskQueue = new ArrayList<>();
    public static List<MakerTask> idleTasks = new ArrayList<>();

    public static boolean showGuide = true;
    /**
     * Timestamp used by checkOutOfSpace to act at most once per five seconds.
     */
    public static long lastSpaceCheckTime = 0;
    /**
     * Guards the one-time part of init.
     */
    public static boolean initialized = false;
    /**
     * Filled by registerModule; modules are called in registration order.
     */
    public static List<ModuleHost> modules = new ArrayList<>();
    /**
     * Set before any copying starts, so installTestPacks runs once even if individual packs fail.
     */
    public static boolean assetsInstalled = false;
    /**
     * Used only to serialize creation of diskCache.
     */
    public static Object lock = new Object();

    public static void onMainActivityCreate(final MyBaseActivity activity, int launchMode){
        MakerHub.currentState = launchMode;
        // The activity is stored first because setCurrentActivity may also fill appRef, which
        // initImageLoader needs through getApplication.
        MakerHub.setCurrentActivity(activity);
        MakerHub.prepareActivity(activity);
        MakerHub.initImageLoader();
        MediaFrameCache.getInstance().initCaches(activity);
        CacheManager.initContext(activity);
        // The external storage scan happens only while showGuide is set and isQOrAbove is false.
        if(showGuide && !AppUtils.isQOrAbove()){
            WorksFragment.scanExternalStorage(activity);
        }
        AppSetting.getInstance().setEnabled(false);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Posted rather than called so the first queued task starts after the current main-thread
        // work, including this creation, completes.
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        });
        for(ModuleHost h:modules){
            h.showFragment(activity,launchMode);
        }
        // Offered only when isROrLater holds, migration is not yet recorded and shouldMigrate
        // agrees. Cancel does nothing and only a finished migration calls markMigrated, so the
        // prompt can come back on a later creation.
        if(AppUtils.isROrLater() && !AppSetting.getInstance().isMigratedToAndroid10()
                && AppSetting.getInstance().shouldMigrate()){
            runWhenStorageGranted(activity, new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showOkCancelDialog(activity,activity.getString(R.string.migrate_title),activity.getString(R.string.migrate_to_android10),new DialogHelper.ConfirmCallback(){
                        @Override
                        public void onConfirm() {
                            showInstallProgress(activity);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        }
    }

    /**
     * Shows a progress dialog while legacy workspaces migrate. An error dismisses the dialog
     * without recording migration, so the migration stays pending.
     */
    public static void showInstallProgress(MyBaseActivity activity) {
        LoadingDialog dialog = LoadingDialog.create(activity);
        dialog.show();
        WorksFragment.migrateLegacyWorkspaces(activity, new DownloadListener() {
            @Override
            public void onError(String s) {
                dialog.dismiss();
            }

            @Override
            public void onBegin() {

            }

            @Override
            public void onFinish() {
                dialog.dismiss();
                AppSetting.getInstance().markMigrated();
            }

            @Override
            public void onProgress(long len, long total) {
                // Percentage from bytes, for example 30 of 120 gives 3000/120 = 25.
                dialog.setProgress((int)(len*100/total));
            }
        });
    }

    public static void init(Application app){
        // appRef must be set first because AppSetting init below reads the application through
        // getApplication.
        appRef = new WeakReference<>(app);
        GpuDiagnostics.init(app);
        NativeMethods.initTTLCache(FileUtils.getOnetimeCacheDir());
        RustNatives.initLib();
        // The one-time cache directory is emptied on the non-network pool so startup does not wait
        // on disk deletion.
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteDirPath(FileUtils.getOnetimeCacheDir(),false);
            }
        });
        AppSetting.getInstance().init(getApplication());
        UrlActionRouter.getInstance().registerAction("buyvip",buyVipAction);
        EmojiDataLayer.getInstance().init(app);
        // Everything above runs on every call; everything below runs only on the first.
        if(initialized){
            return;
        }
        // Any noSpaceError notification triggers the throttled checkOutOfSpace.
        NotificationCenter.observe(FileUtils.noSpaceError, new NotificationCenter.NamedObserver() {
            @Override
            public void onNotification(String name, Map<String, Object> params) {
                checkOutOfSpace();
            }
        });
        // The flag is set before the remaining steps, so if one of them throws, a later init call
        // will not retry them.
        initialized = true;
        cleanTempDirs(app);
        initServices();
        Filament.init();
        UserDataLayer.clearRequestTimes();
        MyImageManage.getInstance().setContext(getApplication());
        DecoderRegistry.registerDecoders();
        // When permission is already granted, the install is submitted at once. Otherwise it is
        // queued, and flushStoragePending later runs this Runnable on the UI thread, which then
        // hands the install to the background pool.
        runWhenStorageGranted(app, new Runnable() {
            @Override
            public void run() {
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        installTestPacks(app);
                    }
                });
            }
        });
        // Runs on the calling thread if permission is granted now, or on the UI thread when
        // flushed later.
        runWhenStorageGranted(app, new Runnable() {
            @Override
            public void run() {
                GoodsManageLocator.getGoodsManage().init(app);
            }
        });
        for(ModuleHost h:modules){
            h.setup(app);
        }
        ClipboardManager2.INSTANCE.loadHistoryAsync();
    }
    public static void onTerminate(Application app){
        terminate(app);
    }
    /**
     * Saves font paths, closes the TTL cache opened in init, then tears down each module in
     * registration order.
     */
    public static void terminate(Application app){
        FontManager.saveFontPaths();
        NativeMethods.exitTTLCache();
        for(ModuleHost h:modules){
            h.teardown(app);
        }
    }

    /**
     * The unlocked check is the fast path. The second check under lock ensures that two threads
     * racing past the first check create only one cache.
     */
    public static DiskCache getDiskCache(){
        if(diskCache !=null){
            return diskCache;
        }
        synchronized (lock) {
            if(diskCache != null) {
                return diskCache;
            }else{
                diskCache = createDiskCache();
                return diskCache;
            }
        }
    }
    /**
     * Max size 1024*1024*1024 = 1,073,741,824 bytes (1 GiB), stored in the images directory.
     */
    public static DiskCache createDiskCache() {
        return new DiskCache.Builder(getApplication())
                .maxCacheSize(1024*1024*1024)
                .cacheDirectory(new File(FileUtils.getImagesDir(getApplication())))
                .build();
    }

    /**
     * Copy-on-write, so interceptors can be added or removed while handleIntent is iterating.
     */
    public static List<Predicate<Boolean, Intent>> intentInterceptors = new CopyOnWriteArrayList<>();
    /**
     * Asks interceptors in registration order. The first one returning true consumes the intent
     * and stops the loop; false means none claimed it.
     */
    public static boolean handleIntent(Intent intent){
        if(intentInterceptors.size() <1){
            return false;
        }
        for(Predicate<Boolean,Intent> p:intentInterceptors){
            if(p.Func1(intent)){
                return true;
            }
        }
        return false;
    }

    /**
     * A duplicate is ignored. The same instance is returned so the caller can keep it for
     * removeIntentInterceptor.
     */
    public static Predicate<Boolean,Intent> addIntentInterceptor(Predicate<Boolean,Intent> p){
        if(!intentInterceptors.contains(p)){
            intentInterceptors.add(p);
        }
        return p;
    }
    public static void removeIntentInterceptor(Predicate<Boolean,Intent> p){
        intentInterceptors.remove(p);
    }

    public static void checkOutOfSpace(){
        // Throttle: a call 3 s after the last accepted one returns; one 6 s after proceeds. The
        // timestamp is updated before posting.
        if(System.currentTimeMillis() - lastSpaceCheckTime < 5*1000){
            return;
        }
        lastSpaceCheckTime = System.currentTimeMillis();
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the image cache cleanup on the UI thread, then shows the out-of-space toast
                // only if an activity is current.
                MyImageManage.getInstance().cleanCache(0,0,false,null);
                if(getCurrentActivity() !=null){
                    ToastUtils.showShortToast(getCurrentActivity(),R.string.outofspace);
                }
            }
        });
    }

    /**
     * Starts at most one queued task. Each module's onResume is wrapped in its own try, so one
     * failing module does not skip the rest.
     */
    public static void onActivityResume(int launchMode){
        MakerHub.currentState = launchMode;
        runNextQueuedTask();
        for(ModuleHost h:modules){
            try{
                h.onResume();
            }catch (Exception ex){
                AppLogger.error("MyMakerModule",ex);
            }
        }
    }

    /**
     * Removes the head and executes it while holding the queue lock; onHide re-enters here for the
     * next task. A null entry is removed but nothing calls onHide, so draining pauses until the
     * next runNextTask or runNextQueuedTask call. Exceptions from execute propagate to the caller.
     */
    public static void runNextTask(){
        synchronized (taskQueue) {
            if (taskQueue.size() < 1) {
                return;
            }
            MakerTask task = taskQueue.remove(0);
            if (task != null) {
                task.execute(new HideListener() {
                    @Override
                    public void onHide() {
                        runNextTask();
                    }
                });
            }
        }
    }
    /**
     * Same as runNextTask except that an exception from removing or executing the task is logged
     * instead of propagating. Continuation still goes through runNextTask.
     */
    public static void runNextQueuedTask(){
        synchronized (taskQueue) {
            if(taskQueue.size() <1){
                return;
            }
            try{
                MakerTask task = taskQueue.remove(0);
                if(task !=null){
                    task.execute(new HideListener() {
                        @Override
                        public void onHide() {
                            runNextTask();
                        }
                    });
                }
            }catch (Exception ex){
                AppLogger.error("MyMakerModule",ex);
            }
        }
    }

    public static void loadNativeLibs(Application app) {
        // Each library loads in its own try, so one missing library does not stop the others from
        // loading.
        for (String lib : new String[]{"backend", "pl_droidsonroids_gif", "x264", "ijkffmpeg", "native-lib"}) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError ex) {
                // A build without the native libraries (the JVM host) starts without them.
                AppLogger.error("MyMakerModule", ex);
            }
        }
        appRef = new WeakReference<Application>(app);
        AppSetting.getInstance().init(app);
        RenderDebug.applyEnvironment(app);
    }
    /**
     * Runs only when privacy config is ok. Caches and workspace migration run on the non-network
     * pool; the CancelToken's supplier turns true once the activity is finishing or destroyed.
     */
    public static void prepareActivity(Activity activity){
        if(AppSetting.getInstance().isPrivacyConfigOk()){
            ThreadPools.submitNonNetwork(new Runnable() {
                @Override
                public void run() {
                    MediaFrameCache.getInstance().initCaches(activity);
                    CacheManager.migrateWorkspace(activity,new CancelToken(new Supplier2<Boolean>() {
                        @Override
                        public Boolean get() {
                            return activity.isFinishing() || activity.isDestroyed();
                        }
                    }));
                }
            });
        }
    }

    public static void initImageLoader(){
        ImageEngine.getInstance().init(getApplication());
    }

    /**
     * Runs synchronously on the caller's thread when both storage permissions are held; otherwise
     * defers to flushStoragePending, which later runs it on the UI thread.
     */
    public static void runWhenStorageGranted(Context context, Runnable r){
        if(hasStoragePermission(context)){
            r.run();
        }else{
            deferUntilStorageGranted(r);
        }
    }

    /**
     * Copies each asset under "testpacks" into the images directory, installs it as a project, and
     * deletes the copy. index counts every asset handled, failures included, for the logged
     * percentage: with 8 assets, the third logs 2*100/8 = 25. An empty list skips the loop, so no
     * division happens.
     */
    public static void installTestPacks(final Application app){
        if(assetsInstalled){
            return;
        }
        assetsInstalled = true;
        String imagesDir = FileUtils.getImagesDir(app);
        int index = 0;
        List<String> assets = new ArrayList<>();
        FileUtils.listAssetFilesRecursively("testpacks",app,assets);
        for(String ap : assets){
            // Drops the folder prefix and every space, for example "testpacks/My Pack.zip" becomes
            // "MyPack.zip".
            String rpath = ap.replace("testpacks/","").replace("  ","").replace(" ","");
            String path = FileUtils.joinFilePath(imagesDir,rpath);
            AppLogger.log("MyMakerModule", "开始安装测试案例:%s,已经安装测试案例:%d%%",rpath,index*100/assets.size());
            try(InputStream src = app.getAssets().open(ap)) {
                FileUtils.writeStreamToFile(src,path);
            }catch (IOException ex){
                AppLogger.log("MyMakerModule",String.format("failed to open asset:%s",ap));
                AppLogger.error("MyMakerModule",ex);
                index ++;
                continue;
            }
            try {
                WorksFragment.installProject(app,path,null,true,true);
            }catch (Exception ex){
                AppLogger.log("MyMakerModule",String.format("failed to install asset:%s",path));
                AppLogger.error("MyMakerModule",ex);
            }
            FileUtils.deleteFile(path);
            index ++;
        }
        AppLogger.log("MyMakerModule","全部安装完成");
    }

    /**
     * Exceptions are printed and not rethrown, so init continues past a failed service setup.
     */
    public static void initServices(){
        try {
            warmUpExecutor();
            ComponentFactoryImpl.getInstance().init(getApplication());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void warmUpExecutor(){
       // The submitted Runnable is empty; only the submission itself has any effect.
       ThreadPools.submitNonNetwork(new Runnable() {
           @Override
           public void run() {

           }
       });
    }

    public static boolean isPrivacyAccepted(){
        // TextUtils.equals accepts null, so a missing setting counts as not accepted unless
        // isGooglePlay is true.
        return TextUtils.equals("ok",AppSetting.getInstance().getString("k_privacy_config")) || AppSetting.isGooglePlay();
    }

    public static void deferUntilStorageGranted(Runnable r){
        // Deduplicated by equals, so deferring the same Runnable instance twice runs it once.
        if(!pendingStorageTasks.contains(r)) {
            pendingStorageTasks.add(r);
        }
    }
    /**
     * Pending tasks are taken from the list under its lock, then each is posted to the UI thread;
     * tasks added meanwhile stay for a later flush.
     */
    public static void flushStoragePending(){
        List<Runnable> tasks;
        synchronized (pendingStorageTasks) {
            tasks = new ArrayList<>(pendingStorageTasks);
            pendingStorageTasks.clear();
        }
        if(tasks.size() >0){
            for(final Runnable task:tasks){
                // The try covers only posting. An exception thrown by task.run happens later on
                // the UI thread and is not caught here.
                try{
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            task.run();
                        }
                    });
                }catch (Exception ex){
                    AppLogger.log("Activity","failed to call run for stroage grant ");
                    AppLogger.error("MyMakerModule",ex);
                }
            }
        }
    }
    /**
     * Returns null when no activity was set, the reference was cleared, or the activity was
     * collected.
     */
    public static MyBaseActivity getCurrentActivity(){
        if(activityRef !=null){
            MyBaseActivity activity = activityRef.get();
            if(activity !=null){
                return activity;
            }
        }
        return null;
    }
    public static MyBaseActivity getActivity(){
        return getCurrentActivity();
    }
    public static MyBaseActivity getActiveActivity(){
        return getCurrentActivity();
    }
    /**
     * Null clears the reference. A non-null activity also supplies appRef when no live application
     * is held.
     */
    public static void setCurrentActivity(MyBaseActivity activity){
        if(activity !=null){
            activityRef = new WeakReference<>(activity);
            if(getApplication()==null && activity.getApplication() !=null){
                appRef = new WeakReference<>(activity.getApplication());
            }
        }else{
            activityRef = null;
        }
    }

    /**
     * Null before init, loadNativeLibs or setCurrentActivity has supplied an application, or after
     * it is collected.
     */
    public static Application getApplication() {
        if(appRef ==null){
            return null;
        }
        return appRef.get();
    }
    public static Context getAppContext() {
        return getApplication();
    }
    public static Context getContext() {
        return getApplication();
    }
    public static IComponentFactory getComponentFactory(){
        return ComponentFactoryImpl.getInstance();
    }
    /**
     * Builds display options with memory caching on, disk caching off, EXIF orientation honoured,
     * ARGB_8888 bitmaps and a 500 ms fade-in.
     */
    public static DisplayImageOptions createImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true).resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(500)).build();
    }

    /**
     * True only when both the write and the read storage permissions are granted.
     */
    public static boolean hasStoragePermission(Context context){
        return EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    /**
     * With both permissions held, the shared directory is emptied, or deleted when the path is not
     * a directory. Any exception is logged by message only.
     */
    public static void cleanTempDirs(Context context){
        try {
            if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)) {
                List<String> list = new ArrayList<>();
                list.add(FileUtils.getSharedDir());
                for (String f : list) {
                    File f2 = new File(f);
                    if (f2.isDirectory()) {
                        FileUtils.deleteFilesInDir(f2, false);
                    } else {
                        FileUtils.deleteFile(f);
                    }
                }
            }
        }catch (Exception ex){
            DebugLog.error("MyMakerModule",ex.getMessage());
        }
    }

    public static void resetState() {
        BitmapPool.clearPool();
        MediaFrameCache.getInstance().getMemoryCache().clear();
    }
    /**
     * Returns the registration list itself, so changes made through it alter which modules are
     * called.
     */
    public static List<ModuleHost> getModules(){
        return modules;
    }

    /**
     * Only enqueues and ignores an already queued task. The task starts when runNextTask or
     * runNextQueuedTask reaches it.
     */
    public static void addTask(MakerTask task){
        synchronized (taskQueue) {
            if (!taskQueue.contains(task)) {
                taskQueue.add(task);
            }
        }
    }

    public static void registerModule(ModuleHost m) {
        // Registering the same module twice throws IllegalStateException.
        Preconditions.checkState(!modules.contains(m),"module added already");
        modules.add(m);
    }

    /**
     * Needs a current activity, since getString is called on it. The prompt is the message plus
     * the decoded URL, for example "Download: " and "a%20b" give "Download: a b".
     */
    public static void showDownloadDialog(String url,int messageResId,int titleResId,ResultCallback<String,String> callback){
        String prompt = getCurrentActivity().getString(messageResId) + FileUtils.urlDecode(url);
        DialogHelper.showConfirmDialog(getActivity(),true,
                getActivity().getString(titleResId),
                prompt,getActivity().getString(R.string.download),
                getCurrentActivity().getString(R.string.cancel),
                new HaeDownloadConfirm(url,callback));
    }
    /**
     * Empty or null text calls onHide at once so the task queue keeps moving. The same happens
     * when an exception is thrown; otherwise the trimmed text is checked on the background pool.
     */
    public static void checkClipboardDownload(final Context context, final String text, int type, final HideListener callback){
        try{
            if(!TextUtils.isEmpty(text)){
                final String text2 = text.trim();
                ThreadPools.submitNonNetwork(new ClipboardDownloadTask(text2,callback,context,type));
            }else{
                if(callback !=null){
                    callback.onHide();
                }
            }
        }catch (Exception ex){
            AppLogger.log("MyMakerModule","checkClipboardHAEDownload");
            AppLogger.error("MyMakerModule",ex);
            if(callback !=null){
                callback.onHide();
            }
        }
    }

    /**
     * Compares the MD5 of the text with the stored "clipboard_last_text". A match only calls
     * onHide on the main thread. A new text stores its hash before modules are notified, so the
     * same text is offered once.
     */
    public static class ClipboardDownloadTask implements Runnable{
        public final String text;
        public final Context context;
        public final HideListener listener;
        public final int type;
        public ClipboardDownloadTask(String text,HideListener listener,Context context,int type){
            this.text = text;this.listener =listener;this.context = context;this.type = type;
        }
        @Override
        public void run() {
            String lastText = AppSetting.getInstance().getString("clipboard_last_text");
            String text2 = Md5Utils.md5OfString(text);
            if (TextUtils.equals(lastText, text2)) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        HideListener listener2 = listener;
                        if(listener2 !=null){
                            listener2.onHide();
                        }
                    }
                });
                return;
            }
            AppSetting.getInstance().setString("clipboard_last_text", text2);
            ThreadPools.postOnMain(new ClipboardNotifyTask(this));
        }
    }
    /**
     * Posted to the main thread; passes the text, type and listener to every registered module's
     * showText.
     */
    public static class ClipboardNotifyTask implements Runnable{
        public final ClipboardDownloadTask task;
        public ClipboardNotifyTask(ClipboardDownloadTask task){
            this.task =task;
        }
        @Override
        public void run() {
            for(ModuleHost h:getModules()){
                h.showText(task.context,task.text,task.type,task.listener);
            }
        }
    }

    public static class HaeDownloadConfirm implements DialogHelper.ConfirmCallback{
        public final String url;
        public final ResultCallback<String,String> resultCallback;
        public HaeDownloadConfirm(String url, ResultCallback<String,String> callback){
            this.url =url;this.resultCallback = callback;
        }
        /**
         * Clears the clipboard, shows a progress dialog, and starts the download with the dialog's
         * pendingTasks.
         */
        @Override
        public void onConfirm() {
            ClipboardHelper.setClipboardText(getCurrentActivity(), "");
            final LoadingDialog dialog = new LoadingDialog(getCurrentActivity());
            dialog.setMode(LoadingDialog.MODE_PROGRESS);
            dialog.show();
            EmojiDataLayer.getInstance().downloadWithListener(url,dialog.pendingTasks,new HaeDownloadListener(this,dialog));
        }

        @Override
        public void onCancel() {
        }
    }
    public static class HaeDownloadListener implements EmojiDataLayer.DownloadListener{
        public final HaeDownloadConfirm confirm;public final LoadingDialog dialog;
        public HaeDownloadListener(HaeDownloadConfirm confirm,LoadingDialog dialog){
            this.confirm =confirm;this.dialog = dialog;
        }
        @Override
        public void onProgress2(String url, long total, long current) {
            // Integer percent first, then scaled to 90%, leaving the rest for the copy: 50 of 200
            // gives 25, then 22.5, cast to 22.
            dialog.setProgress((int)(current*100/total*0.9));
        }

        @Override
        public void onError(HttpManage.eTYNetworkStatus status, Exception e) {
            AppLogger.log("MyMakerModule","failed to download hae from url:%s",confirm.url);
            AppLogger.error("MyMakerModule",e);
            // The dialog is dismissed and the exception message shown, and the result callback is
            // never invoked.
            dialog.dismiss();
            ToastUtils.showShortToast(getCurrentActivity(),e.getMessage());
        }

        @Override
        public void onSuccess(String url, String path,String md5) {
            // The copy runs off the main thread, with the md5 as the cache key.
            ThreadPools.submitNonNetwork(new HaeDownloadTask(this,md5,url, path));
        }
    }
    /**
     * Copies the downloaded file to the image cache path derived from the key, then posts success
     * or failure back to the main thread.
     */
    public static class HaeDownloadTask implements Runnable{
        public final String cacheKey;
        public final String localPath,sourceUrl;public final HaeDownloadListener listener;
        public HaeDownloadTask(HaeDownloadListener listener,String cacheKey,String sourceUrl,String localPath){
            this.listener = listener;this.cacheKey = cacheKey;this.localPath = localPath;this.sourceUrl =sourceUrl;
        }
        @Override
        public void run() {
            try {
                String md5Name = FileUtils.getImageCachePath(cacheKey, getApplication());
                FileUtils.copyFile(localPath,md5Name);
                ThreadPools.postOnMain(new CopySuccessRunnable(this,md5Name));
            }catch (Exception ex){
                AppLogger.log("MyMakerModule","failed to copy url:%s,local:%s",sourceUrl,localPath);
                AppLogger.error("MyMakerModule",ex);
                ThreadPools.postOnMain(new CopyFailureRunnable(this,ex));
            }
        }
    }
    public static class CopyFailureRunnable implements Runnable{
        public final HaeDownloadTask task;public final Exception exception;
        public CopyFailureRunnable(HaeDownloadTask task,Exception exception){
            this.task = task;this.exception = exception;
        }
        @Override
        public void run() {
            // Closes the progress dialog and shows the copy exception's message.
            task.listener.dialog.dismiss();
            ToastUtils.showShortToast(getCurrentActivity(),exception.getMessage());
        }
    }
    public static class CopySuccessRunnable implements  Runnable{
        public final String path;public final HaeDownloadTask task;
        public CopySuccessRunnable(HaeDownloadTask task,String path){
            this.task = task;this.path = path;
        }
        @Override
        public void run() {
            // The finally block sets 100% and dismisses the dialog even if the result callback
            // throws.
            try {
                ResultCallback<String,String> c = task.listener.confirm.resultCallback;
                if(c !=null){
                    c.onResult(path,task.cacheKey);
                }
            }finally {
                task.listener.dialog.setProgress(100);
                task.listener.dialog.dismiss();
            }
        }
    }

}
