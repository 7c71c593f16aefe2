/*
 * Static helpers that load, save and migrate a work's config file and tell registered callbacks
 * when a work is saved. A work directory may hold the current config file or one of two older
 * ones; loading tries them newest first, and migration rewrites a work into the newer workspaces
 * folder with only the current file. Saving serializes the item, refreshes its modifiedTime from
 * the file, and optionally notifies weakly held listeners. The untitled counters are kept as
 * strings in AppSetting.
 */
package layout.aftereffects.ui.works;

import android.text.TextUtils;

import com.elrirel.utils.FileUtils;

import app.async.Predicate;
import app.callback.ActionCallback;
import app.config.MakerHub;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ListUtils;
import app.util2.ObjectSerializer;

import analytics.AppSetting;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WorkUtils {
    /**
     * Held weakly so registration does not keep a callback alive; every access synchronizes on
     * this list.
     */
    public static List<WeakReference<ActionCallback<WorkItem2>>> listeners = new ArrayList<>();
    /**
     * Older config file names, checked as fallbacks by hasWorkConfig and deleted from a migrated
     * directory.
     */
    public static final List<String> configFileNames = new ArrayList<String>();
    static {
        configFileNames.add("work.config");
        configFileNames.add("work2.config");
    }
    public static String defaultName = "";

    public static void addListener(ActionCallback<WorkItem2> listener){
        synchronized (listeners) {
            final boolean[] found = new boolean[1];
            // Drops references whose listener was collected, and checks whether this listener is already registered
            ListUtils.removeIf(listeners, new Predicate<Boolean, WeakReference<ActionCallback<WorkItem2>>>() {
                @Override
                public Boolean Func1(WeakReference<ActionCallback<WorkItem2>> weakReference) {
                    // The same scan that prunes cleared references also spots a duplicate, so
                    // registering one listener twice adds it only once.
                    if (weakReference.get() == listener) {
                        found[0] = true;
                    }
                    return weakReference.get() == null ? true : false;
                }
            });
            if (found[0]) {
                return;
            }
            listeners.add(new WeakReference<ActionCallback<WorkItem2>>(listener));
        }
    }

    public static void notifyListeners(WorkItem2 item){
        // Callbacks run while the lock is held; cleared references are gathered and removed after
        // the loop so the list is not changed while it is being iterated.
        synchronized (listeners) {
            List<WeakReference<ActionCallback<WorkItem2>>> toremove = new ArrayList<WeakReference<ActionCallback<WorkItem2>>>();
            for (WeakReference<ActionCallback<WorkItem2>> listener : listeners) {
                ActionCallback<WorkItem2> wl = listener.get();
                if (wl != null) {
                    wl.doAction(item);
                } else {
                    toremove.add(listener);
                }
            }
            if (toremove.size() > 0) {
                for (WeakReference<ActionCallback<WorkItem2>> ref : toremove) {
                    listeners.remove(ref);
                }
            }
        }
    }

    public static int nextTemplateIndex(){
        // The stored counter is read, incremented, saved and returned; with nothing stored the
        // fallback 1 gives 2, and a stored "5" gives 6.
        String countstr = AppSetting.getInstance().getString(
                "k_untitle_template");
        int count = AppUtils.parseIntOrDefault(countstr, 1);
        count++;
        saveUntitledTemplateIndex(count);
        return count;
    }

    public static String getConfigFileName(){
        return "work3.config";
    }

    public static boolean hasWorkConfig(String workDir){
        // The current config file is checked first and the older names only when it is not
        // readable.
        if(!FileUtils.isReadableFile(FileUtils.joinFilePath(workDir, getConfigFileName()))){
            for (String fileName : configFileNames) {
                if (FileUtils.isReadableFile(FileUtils.joinFilePath(workDir, fileName))) {
                    return true;
                }
            }
        }else{
            return true;
        }
        return false;
    }

    // Moves a work stored under the old workspaces folder into the current one
    public static boolean migrateWorkDir(WorkItem2 workItem2) {
        try {
            // Only directories whose path contains "/workspaces/" are moved; every other item, and
            // any exception, returns false without changes.
            if (workItem2.work_dir != null && workItem2.work_dir.contains("/workspaces/")) {
                AppLogger.log("WorkUtils","migrate old workdir:%s to current", workItem2.work_dir);
                String dir = FileUtils.getWorkspaces2Dir(MakerHub.getApplication());
                // The new directory is named after the workId inside the workspaces2 folder.
                String data = FileUtils.getOrCreateSubDir(dir, workItem2.workId);
                // The copy and the new config go first and the old directory is deleted after
                // them, so a failure during the copy or the write leaves the old directory in place.
                String oldDir = workItem2.work_dir;
                FileUtils.copyDirByPath(oldDir, data);
                workItem2.work_dir = data;
                // Writing with notify set tells the listeners about the item at its new location
                // before the old directory is removed.
                if (!writeWorkConfig(workItem2, true)) {
                    workItem2.work_dir = oldDir;
                    FileUtils.deleteDirPath(data, true);
                    return false;
                }
                FileUtils.deleteDirPath(oldDir, true);
                // Older config files are removed from the new directory, so only the current
                // config file is left.
                for (String name : configFileNames) {
                    FileUtils.deleteFile(FileUtils.joinFilePath(workItem2.work_dir, name));
                }
                return true;
            }
        } catch (Exception ex) {
            AppLogger.error("WorkUtils", ex);
        }
        return false;
    }

    public static WorkItem2 loadWorkItem(String workDir){
        try {
            // An empty or null directory returns null without touching the file system.
            if (TextUtils.isEmpty(workDir)) {
                AppLogger.log("WorkUtils","null workdir");
                return null;
            }
            String configfilePath = FileUtils.joinFilePath(workDir, getConfigFileName());
            if(FileUtils.isReadableFile(configfilePath)) {
                WorkItem2 item = (WorkItem2)ObjectSerializer.deserialize(FileUtils.readFileBytes(configfilePath));
                if(item != null) {
                    // modifiedTime comes from the config file's timestamp, not from the serialized
                    // data.
                    item.modifiedTime = new File(configfilePath).lastModified();
                    item.adjustDir(workDir);
                }
                return item;
            }else{
                configfilePath = FileUtils.joinFilePath(workDir,"work2.config");
                if(FileUtils.isReadableFile(configfilePath)){
                    WorkItem2 item = (WorkItem2)ObjectSerializer.deserialize(FileUtils.readFileBytes(configfilePath));
                    if(item != null) {
                        item.modifiedTime = new File(configfilePath).lastModified();
                        item.adjustDir(workDir);
                    }
                    return item;
                }
                configfilePath = FileUtils.joinFilePath(workDir,"work.config");
                if(FileUtils.isReadableFile(configfilePath)){
                    // The oldest format holds a WorkItem, which is converted with toWorkItem2; a
                    // null conversion gives null.
                    WorkItem item = (WorkItem)ObjectSerializer.deserialize(FileUtils.readFileBytes(configfilePath));
                    if(item != null){
                        WorkItem2 workItem2 = item.toWorkItem2();
                        if(workItem2 != null){
                            workItem2.modifiedTime = new File(configfilePath).lastModified();
                            workItem2.adjustDir(workDir);
                            return workItem2;
                        }
                    }
                    return null;
                }
                AppLogger.log("WorkUtils", "work config not exists,path:%s", workDir);
                return null;
            }
        }catch (Exception ex){
            AppLogger.error("WorkUtils", ex);
            return null;
        }
    }

    public static void saveUntitledWorkCount(int count){
        AppSetting.getInstance().setString("k_untitleworkcount", Integer.toString(count));
    }

    public static void saveUntitledTemplateIndex(int count){
        AppSetting.getInstance().setString("k_untitle_template",Integer.toString(count));
    }

    public static void saveWork(WorkItem2 workItem2){
        // Always notifies listeners after a successful write.
        saveWorkItem(workItem2,true);
    }

    public static void saveWorkItem(WorkItem2 workItem2, boolean notify){
        // The boolean from writeWorkConfig is not passed on, so write failures only show up in the
        // log.
        writeWorkConfig(workItem2,notify);
    }

    public static boolean writeWorkConfig(WorkItem2 workItem2, boolean notify){
        // Without a work directory nothing is written and false is returned.
        if(TextUtils.isEmpty(workItem2.work_dir)){
            AppLogger.log("WorkUtils","empty work dir");
            return false;
        }
        String configfilePath = FileUtils.joinFilePath(workItem2.work_dir,getConfigFileName());
        boolean saved = false;
        try {
            FileUtils.writeBytesToFile(configfilePath, ObjectSerializer.serialize(workItem2));
            // saved is set right after the bytes are written, so an exception thrown later by a
            // listener is logged but still returns true.
            saved = true;
            workItem2.modifiedTime = new File(configfilePath).lastModified();
            if(notify) {
                notifyListeners(workItem2);
            }
        }catch (Exception ex){
            AppLogger.error("WorkUtils",ex);
        }
        return saved;
    }

}
