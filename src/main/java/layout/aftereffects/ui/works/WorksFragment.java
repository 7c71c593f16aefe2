package layout.aftereffects.ui.works;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieComposition;
import com.elrirel.R;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.mode.CacheManager;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.FontManager;
import com.elrirel.utils.ZipUtils;

import analytics.AnalyticsTracker;
import analytics.AppSetting;
import app.telberia.TelbeRiaManager;
import app.callback.ActionCallback;
import app.export.CompositionLoaderKt;
import app.config.MakerHub;
import app.select.SpacingDecoration;
import app.picker.ConfirmDialog;
import app.picker.DialogHelper;
import app.picker.LoadingDialog;
import download.DownloadListener;
import fragments.FragmentCallbacks;
import app.async.Predicate;
import app.async.Supplier2;
import app.async.TextInputCallback;
import app.dialog.DialogBuilder;
import app.album.PreloadCache;
import share.FileProviderUtils;
import app.view3.TaskRunner;
import app.ui.InputDialogs;
import app.ui.ToastUtils;
import app.ui.WindowInsetsHelper;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import app.util2.Md5Utils;
import app.util2.SearchKeyUtil;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

import layout.ae.ui.EditorActivity;
import layout.common.views.MyImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WorksFragment extends Fragment implements WorkFrame, FragmentCallbacks {

    public static String LOG_TAG = "AEWorksFragment";

    public static long lastEnumerateTime;

    public boolean isBought = false;

    public WorksFragment(boolean bought) {
        isBought = bought;
    }

    public WorksFragment() {

    }

    public void clearWorkspaceDir(LoadingDialog loadingDialog) {
        // 清空已购目录内所有工程
        try {
            // 获得已购目录内所有工程目录
            String workspaceDir = FileUtils.getBoughtDir();
            File boughtFile = new File(workspaceDir);
            File[] boughtDirs = boughtFile.listFiles();
            if (boughtDirs != null && boughtDirs.length > 0) {
                loadingDialog.setMaxProgress(boughtDirs.length);
                int deleteCount = 0;
                for (File boughtDir : boughtDirs) {
                    // Closing the dialog stops deletion between projects. A project that is
                    // already being deleted is finished first.
                    if (loadingDialog.isShowing() == false) {
                        break;
                    }
                    // 删除工程目录
                    FileUtils.deleteDirContents(boughtDir.getAbsolutePath());
                    loadingDialog.setProgressPercent(deleteCount);
                    deleteCount++;
                }
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
    }

    // 删除工作目录内所有工程,并重置无标题编号
    public void clearExportCache(LoadingDialog loadingDialog) {
        try {
            String currentDir = CacheManager.getWorkspaceRoot(getContext());
            File root = new File(currentDir);
            File[] dirs = root.listFiles();

            if (dirs != null && dirs.length > 0) {
                // 目录总数作为最大进度值
                int max = dirs.length;
                loadingDialog.setMaxProgress(max);
                int i = 0;

                for (File dir : dirs) {
                    // 对话框关闭后停止删除
                    if (!loadingDialog.isShowing()) {
                        break;
                    }
                    FileUtils.deleteDirPath(dir.getAbsolutePath(), true);
                    loadingDialog.setProgressPercent(i);
                    i++;
                }
            }
            // The workspaces backup folder is also removed, and unlike the loop this runs even if
            // the dialog was closed.
            FileUtils.deleteDirPath(FileUtils.getWorkspacesDir(getContext()), true);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
        // The untitled counter is reset to 1 even when deletion failed or was stopped early.
        WorkUtils.saveUntitledWorkCount(1);
    }

    public static boolean showBackupPrompt = true;
    public static int sCounter = 0;

    @Override
    public void refresh() {
        DialogHelper.showConfirmDialog(getActivity(), true, "",
                getString(R.string.forcebackupall),
                getString(R.string.foreall),
                getString(R.string.onlyneedbackup),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        ArrayList<WorkItem2> backupItems = new ArrayList<WorkItem2>(allItems);
                        backupProjects(backupItems);
                    }

                    @Override
                    public void onCancel() {
                        List<WorkItem2> backupItems = new ArrayList<WorkItem2>();
                        for (WorkItem2 item : allItems) {
                            // Cancel backs up only items not yet marked as backed up; confirm
                            // backs up everything.
                            if (!item.backupAlreadyForAndroid11OrHigher) {
                                backupItems.add(item);
                            }
                        }
                        backupProjects(backupItems);
                    }
                });
    }

    public boolean firstResume = true;

    @Override
    public void onResume() {
        super.onResume();
        removeMissingItems();
        reloadWorks(new Runnable() {
            @Override
            public void run() {
                if (isBought == false && AppUtils.isROrLater() && WorksFragment.showBackupPrompt) {
                    // 检查是否有未备份的工程
                    boolean hasUnBackup = false;
                    // reloadWorks runs this on a worker thread, so allItems is locked while it is
                    // read.
                    synchronized (allItems) {
                        for (WorkItem2 item : allItems) {
                            if (!item.backupAlreadyForAndroid11OrHigher) {
                                hasUnBackup = true;
                                break;
                            }
                        }
                    }
                    if (hasUnBackup) {
                        // The prompt shows at most once per process, and at most once every 24
                        // hours (86,400,000 ms) through the saved setting.
                        WorksFragment.showBackupPrompt = false;
                        Long lastTime = AppSetting.getInstance().getLongSetting("last_show_backup_time");
                        if (lastTime == null || (System.currentTimeMillis() - lastTime) > 24 * 60 * 60 * 1000) {
                            AppSetting.getInstance().setLongSetting("last_show_backup_time", System.currentTimeMillis());
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showOkCancelDialog(getContext(), "",
                                            getString(R.string.needtobackup),
                                            new DialogHelper.ConfirmCallback() {
                                                @Override
                                                public void onConfirm() {
                                                    refresh();
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                }
                            });
                        }
                    }
                }

            }
        });

        // The external storage scan runs only once per fragment, only for own works, and only
        // before Android R.
        if (firstResume && !isBought && false == AppUtils.isROrLater()) {
            firstResume = false;
            scanExternalStorage(getContext());
        }
    }

    public void removeMissingItems() {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                // Items are collected first and removed afterwards, so allItems is not changed
                // while it is being iterated.
                synchronized (allItems) {
                    List<WorkItem2> removedItems = new ArrayList<WorkItem2>();
                    for (WorkItem2 item : allItems) {
                        if (item.isWorksExists()) {

                        } else {
                            // 作品已经不存在
                            removedItems.add(item);
                        }
                    }

                    if (removedItems.size() > 0) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (allItems) {
                                    for (WorkItem2 item : removedItems) {
                                        removeItem(item);
                                    }
                                }
                                if (WorksFragment.this.adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void removeItem(WorkItem2 item) {
        allItems.remove(item);
        visibleItems.remove(item);
        addedDirs.remove(item.work_dir);

        removeSearchEntry(item);
    }

    /** The folders whose works the list shows. */
    public List<String> listedDirs() {
        List<String> workDirs = new ArrayList<String>();
        if (isBought == false) {
            // 自己的项目
            workDirs.add(CacheManager.getWorkspaceRoot(getContext()));
            workDirs.add(CacheManager.getWorkspaceDir(getContext()));
        } else {
            // 购买的项目
            workDirs.add(FileUtils.getBoughtDir());
        }
        return workDirs;
    }

    public void reloadWorks(Runnable runnable) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> workDirs = listedDirs();
                    final ActionCallback<List<WorkItem2>> listener = new ActionCallback<List<WorkItem2>>() {
                        @Override
                        public void doAction(List<WorkItem2> items) {
                            WorksFragment.this.addItems(items);
                        }
                    };
                    // 列出所有工程，并更新
                    List<WorkItem2> enumerated = enumerateWorks(workDirs, listener, null);

                    if (!isBought) {
                        // 根据现有标题的最大编号设置下次保存的无标题编号
                        synchronized (allItems) {
                            // The next untitled number is one more than the highest existing one.
                            // Titles "Untitled(2)" and "Untitled(7)" give 8; no matching titles
                            // give 1.
                            int maxIndex = maxTitleIndex(enumerated);
                            WorkUtils.saveUntitledWorkCount(maxIndex + 1);
                            WorkUtils.saveUntitledTemplateIndex(maxIndex + 1);
                        }
                    }

                    if (runnable != null) {
                        runnable.run();
                    }
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, e);
                }
            }
        });
    }

    // 找出默认标题中括号内的最大编号
    public static int maxTitleIndex(List<WorkItem2> items) {
        int currentMax = 0;
        for (WorkItem2 item : items) {
            if (item.title != null && WorkUtils.defaultName != null && WorkUtils.defaultName.length() > 0
                    && item.title.startsWith(WorkUtils.defaultName)) {
                // 比默认标题长的名字,如 无标题(5)
                if (item.title.length() > WorkUtils.defaultName.length() + 2) {
                    int subIndex = parseTitleIndex(item.title);
                    if (subIndex > currentMax) {
                        currentMax = subIndex;
                    }
                }
            }
        }
        return currentMax;
    }

    // 解析标题最后一对括号内的编号
    public static int parseTitleIndex(String title) {
        if (title == null) {
            return 0;
        }
        try {
            // The last '(' and the last ')' are used, so "A(2)(5)" gives 5. Text that does not
            // parse is left to AppUtils.parseInt.
            int start = title.lastIndexOf('(');
            int end = title.lastIndexOf(')');
            if (start >= 0 && end >= 0 && start < end) {
                return AppUtils.parseInt(title.substring(start + 1, end));
            }
            AppLogger.error(LOG_TAG, "failed to parset title:%s", title);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
        // Null input, titles without parentheses and parse errors all give 0.
        return 0;
    }

    public String formatCreatedDate(WorkItem2 item) {
        if (item.getCreatedTime() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            return sdf.format(item.getCreatedTime().getTime());
        } else {
            AppLogger.error(LOG_TAG, "workitem date is null,dir:%s", item.work_dir);
        }
        return "";
    }

    public String formatDuration(WorkItem2 item) {
        return TimeFormats.formatHmsMillis(item.work_duration_ms);
    }


    public void initSearchView(View rootView) {
        searchView = rootView.findViewById(R.id.searchView);
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterByQuery(newText);
                return false;
            }
        });

        // 找到原始的搜索文本视图
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        searchText = searchView.findViewById(id);
        if (searchText == null) {
            searchText = searchView.findViewById(R.id.search_src_text);
        }
        if (searchText != null) {
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            AppLogger.error(LOG_TAG, "failed to find search text view");
        }
    }

    @Override
    public boolean isActionVisible() {
        return !isBought;
    }

    public void initRecyclerView(View rootView) {
        try {
            recyclerView = rootView.findViewById(R.id.worklist);
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), calcColumnCount());
            layoutManager.setOrientation(RecyclerView.VERTICAL); // 明确设置垂直方向
            recyclerView.setLayoutManager(layoutManager);

            // 添加项间距装饰器
            recyclerView.addItemDecoration(new SpacingDecoration((int) (5 * AppUtils.getDensity()), (int) (20 * AppUtils.getDensity())));
            adapter = new WorkAdapter();
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
            Toast.makeText(getContext(), R.string.failedtoinitworkitems, Toast.LENGTH_SHORT).show();
        }
    }

    public void hideKeyboard() {
        try {
            // 收起键盘
            View rootView = searchView;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            if (searchText != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                searchText.clearFocus();
            }
            searchView.clearFocus();
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
    }

    public int calcColumnCount() {
        // 根据图片宽度和空间宽度计算图片数量
        Point point = AppUtils.getScreenSize(getActivity());
        final int minItemWidth = getResources().getDimensionPixelSize(R.dimen.dp_160);
        final int margin = (int) (5 * AppUtils.getDensity());

        // The screen width minus 4 dp is divided by the minimum item width plus 5 dp of margin,
        // with at least 1. At 1080 px and density 3 with a 480 px item: (1080-12)/(480+15) = 2.
        int maxCount = (point.x - (int) (4 * AppUtils.getDensity())) / (minItemWidth + margin);
        if (maxCount < 1) {
            maxCount = 1;
        }
        return maxCount;
    }

    public int requestCode;

    // 设置模式
    @Override
    public void setMode(int aeworks_pick) {
       this.requestCode = aeworks_pick;
    }

    public boolean pickMode = true;
    public ActionCallback<WorkItem2> pickCallback = null;

    public RecyclerView recyclerView;
    public WorkAdapter adapter;
    public SearchView searchView;
    public TextView restoreButton;
    public TextView searchText;

    /**
     * Newest modification first; ties are broken by ctime, also newest first.
     */
    public static final Comparator<WorkItem2> sortByModifiedDesc = Comparator.comparingLong(WorkItem2::getModifiedTime).reversed()
            .thenComparing(Comparator.comparingLong((WorkItem2 item) -> item.ctime).reversed());

    public String searchQuery; // Store current search query
    public SearchIndexEntry getOrCreateSearchEntry(WorkItem2 item) {
        synchronized (searchIndex) {
            // Look for existing entry
            for (SearchIndexEntry entry : searchIndex) {
                // Entries are matched by identity. A reloaded item with the same workId gets a new
                // entry, and refreshItem removes the old one.
                if (entry.item == item) {
                    entry.update(); // Update in case title changed
                    return entry;
                }
            }

            // Create new entry
            SearchIndexEntry entry = new SearchIndexEntry(item);
            searchIndex.add(entry);
            return entry;
        }
    }

    public void removeSearchEntry(WorkItem2 item) {
        synchronized (searchIndex) {
            ListUtils.removeWhere(searchIndex, new Predicate<Boolean, SearchIndexEntry>() {
                @Override
                public Boolean Func1(SearchIndexEntry entry) {
                    return item == entry.item;
                }
            });
        }
    }

    public void clearSearchIndex() {
        synchronized (searchIndex) {
            searchIndex.clear();
        }
    }

    public void restoreFromBackup() {
        DialogHelper.showConfirmDialog(getActivity(), true, "",
                getString(R.string.restorefrombackup),
                getString(R.string.yes),
                getString(R.string.no),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        String backupDir = FileUtils.getWorkspaces2Dir(getContext());
                        if (restorer == null) {
                            restorer = new TelbeRiaManager();
                        }
                        // Progress and errors come from the backup manager, and on finish the list
                        // is reloaded to pick up restored projects.
                        restorer.restoreBackup(backupDir, new DownloadListener() {
                            public LoadingDialog loadingDialog;

                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                                ToastUtils.showShortToast(getContext(), error);
                            }

                            @Override
                            public void onBegin() {
                                loadingDialog = LoadingDialog.createWithProgress(getContext());
                                loadingDialog.show();
                            }

                            @Override
                            public void onFinish() {
                                loadingDialog.dismiss();
                                reloadWorks(null);
                            }

                            @Override
                            public void onProgress(long progress, long max) {
                                loadingDialog.setProgressRatio((float) progress / max);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    public void backupProjects(List<WorkItem2> backupItems) {
        if (backupItems.size() > 0) {
            LoadingDialog loadingDialog = LoadingDialog.createWithProgress(getContext());
            loadingDialog.show();
            List<String> failTitles = new ArrayList<String>();
            AtomicInteger finishCount = new AtomicInteger();
            loadingDialog.setMaxProgress(backupItems.size());
            // 先备份第一个工程,完成后再备份其余工程
            WorkItem2 first = backupItems.get(0);
            backupProject(true, first, false, new ActionCallback<Boolean>() {
                @Override
                public void doAction(Boolean succ) {
                    // The shared counter decides completion, and whichever callback reaches the
                    // list size shows the summary, no matter the order.
                    int count = finishCount.incrementAndGet();
                    loadingDialog.setProgressPercent(count);
                    if (!succ) {
                        failTitles.add(first.title);
                    } else {
                        first.backupAlreadyForAndroid11OrHigher = true;
                        ThreadPools.submitNonNetwork(new Runnable() {
                            @Override
                            public void run() {
                                WorkUtils.saveWork(first);
                            }
                        });
                    }
                    // With a single item, this is the only place the dialog is closed.
                    if (count == backupItems.size()) {
                        loadingDialog.dismiss();
                        if (failTitles.size() == 0) {
                            ToastUtils.showShortToast(MakerHub.getActivity(), R.string.succeedbackup);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (String t : failTitles) {
                                sb.append(t);
                                sb.append(";");
                            }
                            String failText = MakerHub.getActivity().getString(R.string.failbackup);
                            failText = String.format("%s,%s", failText, sb.toString());
                            ToastUtils.showShortToast(MakerHub.getActivity(), failText);
                        }
                    }

                    // The others start even when the first failed.
                    if (backupItems.size() > 1) {
                        backupRemaining(loadingDialog, failTitles, finishCount, backupItems);
                    }
                }
            });
        } else {
            ToastUtils.showShortToast(getContext(), R.string.allareadybackup);
        }
    }

    public void backupRemaining(LoadingDialog loadingDialog, List<String> failTitles, AtomicInteger finishCount, List<WorkItem2> backupItems) {
        // The loop starts at 1 because index 0 was already backed up by backupProjects.
        for (int i = 1; i < backupItems.size(); i++) {
            WorkItem2 item = backupItems.get(i);

            backupProject(false, item, false, new ActionCallback<Boolean>() {
                @Override
                public void doAction(Boolean succ) {
                    int count = finishCount.incrementAndGet();
                    loadingDialog.setProgressPercent(count);
                    if (!succ) {
                        failTitles.add(item.title);
                    } else {
                        item.backupAlreadyForAndroid11OrHigher = true;
                        ThreadPools.submitNonNetwork(new Runnable() {
                            @Override
                            public void run() {
                                WorkUtils.saveWork(item);
                            }
                        });
                    }
                    if (count == backupItems.size()) {
                        loadingDialog.dismiss();
                        if (failTitles.size() == 0) {
                            ToastUtils.showShortToast(MakerHub.getActivity(), R.string.succeedbackup);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (String t : failTitles) {
                                sb.append(t);
                                sb.append(";");
                            }
                            String failText = MakerHub.getActivity().getString(R.string.failbackup);
                            failText = String.format("%s,%s", failText, sb.toString());
                            ToastUtils.showShortToast(MakerHub.getActivity(), failText);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void loadWorks(boolean pickMode, ActionCallback<WorkItem2> callback) {
        this.pickMode = pickMode;
        this.pickCallback = callback;
    }

    @Override
    public String getName() {
        if (isBought) {
            return getString(R.string.boughtproj);
        }
        return getString(R.string.projectstitle);
    }

    public class WorkViewHolder extends RecyclerView.ViewHolder {
        public WorkViewHolder(View itemView) {
            super(itemView);
        }

        public String workId;

        public WorkItem2 getWorkItem() {
            for (WorkItem2 item : visibleItems) {
                if (TextUtils.equals(item.workId, workId)) {
                    return item;
                }
            }
            AppLogger.error(LOG_TAG, "failed to find workitem for workid:%s", workId);
            return null;
        }

        public ImageView preview;
        public TextView titleView;
        public TextView createTimeView;
        public TextView durationView;
        public ViewGroup container;
        public TextView fileSizeView;
        public TextView backupStatusView;

        public void bindItem(WorkItem2 item) {
            if (item != null) {
                this.workId = item.workId;
            } else {
                this.workId = null;
            }
        }

    }

    public class WorkAdapter extends RecyclerView.Adapter<WorksFragment.WorkViewHolder> {

        public WorkViewHolder currentHolder;

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        public long lastClickTime = 0;

        @Override
        public void onBindViewHolder(WorksFragment.WorkViewHolder holder, int position) {
            // The holder is unbound first, so a position outside the list leaves no stale workId
            // behind.
            holder.bindItem(null);
            synchronized (allItems) {
                if (position >= 0 && position < visibleItems.size()) {
                    WorkItem2 item = visibleItems.get(position);
                    holder.bindItem(item);
                    // The item is looked up again by workId. This can differ from the positional
                    // item when two items share a workId.
                    WorkItem2 workItem = holder.getWorkItem();
                    if (workItem == selectedItem) {
                        currentHolder = holder;
                        holder.container.setSelected(true);
                    } else {
                        holder.container.setSelected(false);
                    }
                    MyImageView.loadImageUrl(holder.preview, workItem.previewimagepath);
                    holder.durationView.setText(formatDuration(workItem));
                    holder.createTimeView.setText(formatCreatedDate(workItem));
                    holder.titleView.setText(workItem.title);
                    // The backup label is filled in only on Android R and later; otherwise it
                    // stays hidden.
                    if (AppUtils.isROrLater()) {
                        if (workItem.backupAlreadyForAndroid11OrHigher) {
                            holder.backupStatusView.setText(R.string.backedup);
                            int color = getResources().getColor(R.color.lightgreen);
                            holder.backupStatusView.setTextColor(color);
                        } else {
                            holder.backupStatusView.setText(R.string.unbackup);
                            int color = getResources().getColor(R.color.red);
                            holder.backupStatusView.setTextColor(color);
                        }
                    }

                    // The folder size is computed off the main thread for each bind. The
                    // TaskRunner is tied to the view, so a recycled holder gets its own result.
                    TaskRunner.execute(holder.fileSizeView, new Supplier2<Long>() {
                        @Override
                        public Long get() {
                            return FileUtils.getPathSize(workItem.work_dir);
                        }
                    }, new ActionCallback<Long>() {
                        @Override
                        public void doAction(Long fs) {
                            String fileSizeStr = FileUtils.formatFileSize(fs.longValue());
                            holder.fileSizeView.setText(fileSizeStr);
                        }
                    });
                }
            }
        }

        @Override
        public WorksFragment.WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.aeworkitem, parent, false);
            final WorksFragment.WorkViewHolder holder = new WorksFragment.WorkViewHolder(itemView);
            holder.createTimeView = itemView.findViewById(R.id.createtime);
            holder.preview = itemView.findViewById(R.id.preview);
            holder.titleView = itemView.findViewById(R.id.title);
            holder.durationView = itemView.findViewById(R.id.duration);
            holder.container = itemView.findViewById(R.id.container);
            holder.fileSizeView = itemView.findViewById(R.id.filesize);
            holder.backupStatusView = itemView.findViewById(R.id.textView233);
            if (AppUtils.isROrLater() && !isBought) {
                holder.backupStatusView.setVisibility(View.VISIBLE);
            } else {
                holder.backupStatusView.setVisibility(View.GONE);
            }
            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps closer than 500 ms apart are ignored, so one project cannot open two
                    // dialogs.
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        // 两次点击间隔小于500毫秒，不做响应
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    if (currentHolder != null) {
                        if (currentHolder != holder) {
                            currentHolder.container.setSelected(false);
                        }
                    }
                    holder.container.setSelected(true);
                    currentHolder = holder;
                    WorkItem2 item = currentHolder.getWorkItem();
                    if (pickMode) {
                        selectItem(item, true);
                    } else {
                        // 执行监听回调
                        if (pickCallback != null) {
                            pickCallback.doAction(currentHolder.getWorkItem());
                        }
                    }
                }
            });
            return holder;
        }

    }

    public boolean isOwnWorks() {
        return !isBought;
    }

    public void selectItem(WorkItem2 item, boolean enterbrowser) {
        if (enterbrowser) {
            selectedItem = item;
            if (item != null) {
                showItemActions(item);
            }
        } else {
            selectedItem = null;
        }
    }

    public WorkItem2 selectedItem;

    public void showItemActions(WorkItem2 workItem) {

        hideKeyboard();

        AppLogger.error(LOG_TAG, "select:%s,dir:%s", workItem.title, workItem.work_dir);
        DialogBuilder builder = DialogBuilder.create(getContext(), R.layout.template_action_dialog);

        // 是否显示备份按钮
        if (isBought || !(AppUtils.isROrLater())) {
            builder.setVisible(R.id.savebaidu_container, false);
        } else {
            builder.setVisible(R.id.savebaidu_container, true);
        }
        if (isBought) {
            builder.setVisible(R.id.savedropbox_container, false);
        }

        builder.setGravity(Gravity.BOTTOM).setDimAmount(1.0).setVisible(R.id.share_container, isOwnWorks()).setClickListeners(new DialogBuilder.ActionListener() {
            @Override
            public void onAction(View view, DialogBuilder b) {
                b.dismiss();
                if (view.getId() == R.id.edit) {
                    // 埋点 编辑
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "编辑");
                    openProject(workItem);
                } else if (view.getId() == R.id.rename) {
                    // 埋点 重命名
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "重命名");
                    renameProject(workItem);
                } else if (view.getId() == R.id.share_container) {
                    // 埋点 分享
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "分享");
                    shareProject(workItem);
                } else if (view.getId() == R.id.copy_container) {
                    // 埋点 复制
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "拷贝");
                    copyProject(workItem);
                } else if (view.getId() == R.id.delete_container) {
                    // 埋点 删除
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "删除");
                    confirmDelete(workItem);
                } else if (view.getId() == R.id.savebaidu_container) {
                    // 埋点 备份
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "备份");
                    backupProject(true, workItem, true,null);
                } else if (view.getId() == R.id.savedropbox_container) {
                    // 埋点 拷贝分享
                    AnalyticsTracker.INSTANCE.sendUiAction(getName(), "拷贝分享");
                    if (!isBought) {
                        exportProject(workItem);
                    }
                }
            }
        }, new int[]{R.id.edit, R.id.rename, R.id.share_container, R.id.copy_container, R.id.delete_container, R.id.savebaidu_container, R.id.savedropbox_container});
        builder.show();
        WindowInsetsHelper.setupDialogEdgeToEdge(builder);
    }

    public void confirmDelete(WorkItem2 item) {
        ConfirmDialog dialog2 = new ConfirmDialog(getContext(), R.string.deleteworkitemconfirmtitle, R.string.deleteworkitemconfirmcontent);
        dialog2.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The index is taken before the lock, then checked again inside it, since the list
                // may have changed in between.
                int index = visibleItems.indexOf(item);
                synchronized (allItems) {
                    if (visibleItems.size() > index && index >= 0) {
                        final WorkItem2 delitem = visibleItems.get(index);
                        removeItem(delitem);
                        if (delitem != null) {
                            adapter.notifyItemRemoved(index);
                            // 在线程池里面删除工作目录
                            ThreadPools.executeOnNetworkPool(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        FileUtils.deleteDirContents(delitem.work_dir);
                                        // The copy of this project in the workspaces folder, found
                                        // by directory name, is deleted as well.
                                        deleteBackupFolder(delitem.work_dir);
                                        ThreadPools.postOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyListenerChanged();
                                            }
                                        });
                                    } catch (Exception e) {
                                        AppLogger.error(LOG_TAG, e);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dialog2.show();
    }

    public void deleteBackupFolder(String path) {
        // 删除备份文件夹
        String folder = FileUtils.joinPath(FileUtils.getWorkspacesDir(getContext()), FileUtils.getDirName(path), false);
        if (FileUtils.isDirectoryPath(folder)) {
            FileUtils.deleteDirContents(folder);
        }
    }

    public void copyProject(WorkItem2 item) {
        Date date = new Date();
        String fileName = TimeFormats.formatFileTimestamp(date);
        // The copy goes into a new directory named by timestamp. Its workId is that name, and its
        // title gets "(1)" added.
        String targetPath = isBought ? FileUtils.getOrCreateSubDir(FileUtils.getBoughtDir(), fileName) : CacheManager.resolveWorkspacePath(getContext(), fileName);
        final LoadingDialog loading = LoadingDialog.create(getContext());
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.copyDirByPath(item.work_dir, targetPath);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isAttached) {
                                loading.dismiss();
                            }
                            // 复制原工程的字段,标题加(1)
                            WorkItem2 copyItem = new WorkItem2();
                            copyItem.owner = item.owner;
                            // The copy does not inherit its source's original dir, so duplicate
                            // detection treats it as a separate project.
                            copyItem.orginal_work_dir = "";
                            copyItem.setCreatedTime(new GregorianCalendar());
                            copyItem.isSaveFromTemplate = item.isSaveFromTemplate;
                            copyItem.workId = fileName;
                            copyItem.maker_url = item.maker_url;
                            copyItem.previewimagepath = item.previewimagepath;
                            copyItem.saveFormat = item.saveFormat;
                            copyItem.title = item.title + "(1)";
                            copyItem.usedFonts = item.usedFonts;
                            copyItem.work_duration_ms = item.work_duration_ms;
                            copyItem.isSaved = item.isSaved;
                            copyItem.adjustDir(targetPath);
                            WorksFragment.this.addItems(ListUtils.listOf(new WorkItem2[]{copyItem}));
                        }
                    });
                } catch (Exception e) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showShortToast(getContext(), e.getMessage());
                            loading.dismiss();
                        }
                    });
                }
            }
        });
    }

    public void shareProject(WorkItem2 item) {
        final LoadingDialog loading = new LoadingDialog(getContext());
        loading.setMode(LoadingDialog.MODE_SPINNER);
        loading.show();
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    final String shareFile = checkAndPack(item, getContext());
                    if (shareFile == null) {
                        throw new Exception("failed to pack project");
                    }
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            // 弹出选择界面
                            FileProviderUtils.openWithChooser(getContext(), new File(shareFile),
                                    "*/*", "");
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, e);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            Toast.makeText(getContext(), R.string.works_invalidfile, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    public void openProject(WorkItem2 workItem) {
        // For unsaved work, confirm opens the pending edits. Cancel first deletes the modified
        // state on a worker thread, then opens the original on the main thread.
        if (!workItem.isSaved) {
            DialogHelper.showConfirmDialog(getContext(), true, getString(R.string.pendingopen), getString(R.string.haspendingsavecontent),
                    getString(R.string.openunsavecontent), getString(R.string.openorignalanddiscardunsaved), new DialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            EditorActivity.openEditor(getActivity(), MakerHub.currentState, false, workItem, true);
                        }

                        @Override
                        public void onCancel() {
                            EditorActivity.openSavedVersion(getActivity(), MakerHub.currentState, workItem, null);
                        }
                    });
            return;
        }
        EditorActivity.openEditor(getActivity(), MakerHub.currentState, false, workItem, false);
    }

    // 压缩工程为hae文件并分享
    public void exportProject(WorkItem2 item) {
        // Like checkAndPackProject, the archive name gets the title's index plus one, and any
        // existing file with that name is deleted first.
        int imageCount = parseTitleIndex(item.title);
        imageCount = imageCount + 1;
        String shareFileName = String.format("(%d)", imageCount);

        String file = FileUtils.getSharedFile(item.title + shareFileName + ".hae");
        FileUtils.deleteFile(file);
        final LoadingDialog loading = LoadingDialog.create(getContext());
        loading.show();

        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    // This password literal must match the one used when extracting in
                    // installProject and readWorkItemFromHae, or the archive cannot be opened.
                    ZipUtils.compress(item.work_dir, file, "abc23dlfa");
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (isAttached) {
                                loading.dismiss();
                            }
                            FileProviderUtils.openWithChooser(getContext(), new File(file),
                                    "*/*", "");
                        }
                    });
                } catch (Exception e) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showShortToast(getContext(), e.getMessage());
                            loading.dismiss();
                        }
                    });
                }
            }
        });

    }

    public void renameProject(WorkItem2 workitem) {
        InputDialogs.showInManager(getActivity().getSupportFragmentManager()
                , requestCode
                , ""
                , 1
                , false
                , new TextInputCallback() {
                    @Override
                    public void onInput(Object requestObj,Object tag2, Object userData) {
                        String text = (String) requestObj;
                        // An empty name is ignored. The index is updated before saving, so a
                        // search finds the new title.
                        if (TextUtils.isEmpty(text) == false) {
                            workitem.title = text;
                            // 在线程池中保存工程
                            ThreadPools.submitNonNetwork(new Runnable() {
                                @Override
                                public void run() {
                                    getOrCreateSearchEntry(workitem);
                                    WorkUtils.saveWork(workitem);
                                }
                            });
                            // The adapter is notified only when the renamed item is currently
                            // visible.
                            int index = visibleItems.indexOf(workitem);
                            if (index >= 0 && index < visibleItems.size()) {
                                adapter.notifyItemChanged(index);
                            }
                        }
                    }
                });
    }

    // 扫描外部存储中的hae文件
    public static void scanExternalStorage(final Context context) {
        // 还没确认隐私指引时, 不扫描外部存储
        if (AppSetting.getInstance().isPrivacyConfigOk() == false) {
            return;
        }

        // 防止重复扫描
        if (false == isEnumerating.get() && (System.currentTimeMillis() - lastEnumerateTime) >= 1000) {
            isEnumerating.set(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppLogger.error(LOG_TAG, "start to enumerate all ae projects from sdcard");
                        Thread.currentThread().setName("enumerate thread");
                        File sdCard = Environment.getExternalStorageDirectory();
                        String sdcardRoot = sdCard.getAbsolutePath();
                        // Two case variants of the same subdirectory name are scanned, because
                        // external storage paths can be case-sensitive.
                        String qqrecv = FileUtils.getOrCreateSubDir(sdcardRoot, "tencent");
                        if (FileUtils.isDirectoryPath(qqrecv)) {
                            FileUtils.enumerateFilesInDir(qqrecv, "find ae works in qqrecv1(*.hae)", new FileUtils.FileVisitor() {
                                @Override
                                public CancelToken getCancelToken() {
                                    return CancelToken.DEFAULT;
                                }

                                @Override
                                public void onFileFound(String path) {
                                    handleFoundHae(context, path);
                                }
                            });
                        }
                        qqrecv = FileUtils.getOrCreateSubDir(sdcardRoot, "Tencent");
                        if (FileUtils.isDirectoryPath(qqrecv)) {
                            FileUtils.enumerateFilesInDir(qqrecv, "find ae works in qqrecv(*.hae)", new FileUtils.FileVisitor() {
                                @Override
                                public CancelToken getCancelToken() {
                                    return CancelToken.DEFAULT;
                                }

                                @Override
                                public void onFileFound(String path) {
                                    handleFoundHae(context, path);
                                }
                            });
                        }
                        FileUtils.enumerateFilesInDir(sdcardRoot, "find ae works(*.hae) in root dir", new FileUtils.FileVisitor() {
                            @Override
                            public CancelToken getCancelToken() {
                                return CancelToken.DEFAULT;
                            }

                            @Override
                            public void onFileFound(String path) {
                                handleFoundHae(context, path);
                            }
                        });

                    } catch (Exception e) {
                        AppLogger.error(LOG_TAG, "exception on enumerate external projects");
                        AppLogger.error(LOG_TAG, e);
                    } finally {
                        // The finally block always records the end time and clears the flag, so a
                        // scan that throws does not block later scans.
                        lastEnumerateTime = System.currentTimeMillis();
                        isEnumerating.set(false);
                    }
                }
            }).start();
        } else {
            AppLogger.error(LOG_TAG, "during emuerate external import projects");
        }
    }

    public static boolean handleFoundHae(final Context context, String path) {
        if (!TextUtils.equals("hae", FileUtils.getFileExt(path))) {
            // Every return value is true, including for files that are skipped, so the result
            // never tells a caller whether anything was installed.
            return true;
        }
        AppLogger.error(LOG_TAG, "file:%s found", path);
        if (path.contains(".sellelix.")) {
            AppLogger.error(LOG_TAG, "file contain sellelix,so ignore,%s", path);
            return true;
        }
        if (path.contains("com.snapgify")) {
            AppLogger.error(LOG_TAG, "file contain snapgif,so ignore,%s", path);
            return true;
        }
        // 不处理分享目录的
        String sharedDirName = FileUtils.getSharedFolderName();
        if (path.contains(sharedDirName)) {
            AppLogger.error(LOG_TAG, "is in share dir,so ignore,%s", path);
            return true;
        }
        // Archives packed by this device carry "__" plus the device id in their name. For these,
        // the archive is read only once per process, tracked through packedPaths.
        String deviceId = "__" + AppUtils.getDeviceId2(context);
        if (path.contains(deviceId)) {
            if (packedPaths.contains(path)) {
                // 已经处理过的hae
                AppLogger.error(LOG_TAG, "is packed by this device,so ignore,%s", path);
                return true;
            }
            // 当前设备分享的,原工程不存在时重新安装
            WorkItem2 item = readWorkItemFromHae(path, context);
            // The path is recorded before the outcome is known, so an archive that fails to read
            // is not retried during this process.
            packedPaths.add(path);
            if (item != null) {
                String workDir = item.orginal_work_dir;
                // An archive from this device is reinstalled only when its original project
                // directory no longer has files. Otherwise it is treated as a duplicate.
                boolean exist = FileUtils.hasFiles(workDir);
                if (!exist) {
                    // 不存在重新安装
                    AppLogger.error(LOG_TAG, "shared by this device,but project in localpath :%s not exists,so reinstall", workDir);
                } else {
                    AppLogger.error(LOG_TAG, "is packed by this device,so ignore,%s", path);
                    return true;
                }
            } else {
                AppLogger.error(LOG_TAG, "failed to read workitem, and this project is packed by this device,so ignore,%s", path);
                return true;
            }
        } else {
            if (packedPaths.contains(path)) {
                // 已经处理过的hae
                AppLogger.error(LOG_TAG, "is packed by this device,so ignore,%s", path);
                return true;
            }
            // 文件md5有分享标记时检查原工程是否存在
            String md5 = Md5Utils.fileMd5ForPath(path, true);
            String value = AppSetting.getInstance().getString(sharedKey(md5));
            if (!TextUtils.isEmpty(value)) {
                packedPaths.add(path);
                WorkItem2 item = readWorkItemFromHae(path, context);
                if (item != null) {
                    String workDir = item.orginal_work_dir;
                    boolean exist = FileUtils.hasFiles(workDir);
                    if (!exist) {
                        // 不存在重新安装
                        AppLogger.error(LOG_TAG, "shared by this device,but project in localpath :%s not exists,so reinstall", workDir);
                    } else {
                        AppLogger.error(LOG_TAG, "is packed by this device,so ignore,%s", path);
                        return true;
                    }
                } else {
                    AppLogger.error(LOG_TAG, "failed to read workitem, and this project is packed by this device,so ignore,%s", path);
                    return true;
                }
            }
        }


        AppLogger.error(LOG_TAG, "found one HAE:%s", path);
        String lowerPath = path.toLowerCase();
        // Archives whose path holds any of these app folder names, compared in lower case, are
        // skipped as not external.
        if (lowerPath.contains("videoae")
                || lowerPath.contains("snapemoji")
                || lowerPath.contains("snapgify")
                || lowerPath.contains("视频豆豆")
                || lowerPath.contains("gif豆豆")
                || lowerPath.contains("表情in")
        ) {
            AppLogger.error(LOG_TAG, "found HAE is not external,so ignore");
            return true;
        }

        try {
            installHae(context, path, true);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
        return true;
    }


    public static Set<String> packedPaths = Collections.synchronizedSet(new HashSet<String>());

    public static Object sLock = new Object();

    public static AtomicBoolean isEnumerating = new AtomicBoolean(false);

    public static String sharedKey(String md5) {
        return "shared_key_" + md5;
    }

    // 把旧目录中的工程打包后重新安装到当前工作目录
    public static void migrateLegacyWorkspaces(Context context, DownloadListener downloadListener) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                // The old shared folder that shouldMigrate found works in, not the current root.
                String rootDir = new File(FileUtils.getWorkspacesDir(context)).getParent();
                String workspaces = FileUtils.getOrCreateSubDir(rootDir, "workspaces");
                String workspaces2 = FileUtils.getOrCreateSubDir(rootDir, "workspaces2");
                String lastMigrateDir = AppSetting.getInstance().getString("last_migrate_dir");
                if (lastMigrateDir != null) {
                    AppLogger.error(LOG_TAG, "last migrate until to dir:%s", lastMigrateDir);
                }
                // 是否已到达上次迁移到的工程
                boolean[] reachedLast = {false};
                // A synchronous enumeration is used so the resume flag and the settings writes
                // happen in order on this worker thread.
                enumerateWorkDirs(ListUtils.listOf(new String[]{workspaces, workspaces2}), false, new ActionCallback<List<WorkItem2>>() {
                    @Override
                    public void doAction(List<WorkItem2> items) {
                        if (items != null) {
                            for (WorkItem2 item : items) {
                                try {
                                    // Items are skipped until the directory saved by the last run
                                    // is reached; that directory itself is skipped too. Migration
                                    // therefore resumes just after it. An empty saved value
                                    // migrates everything.
                                    if (!reachedLast[0] && !TextUtils.isEmpty(lastMigrateDir)) {
                                        AppLogger.error(LOG_TAG, "already migrate before :%s", item.work_dir);
                                        if (TextUtils.equals(lastMigrateDir, item.work_dir)) {
                                            reachedLast[0] = true;
                                        }
                                        continue;
                                    }
                                    String packed = checkAndPack(item, context);
                                    if (TextUtils.isEmpty(packed)) {
                                        AppLogger.error(LOG_TAG, "failed to migrate project:%s", item.work_dir);
                                        continue;
                                    }
                                    String installed = installProject(context, packed, item.workId, false, true);
                                    AppLogger.error(LOG_TAG, "migrate project:%s to current path:%s", item.work_dir, installed);
                                    // Progress is saved after every project, so an interrupted
                                    // migration continues from the last success.
                                    AppSetting.getInstance().setString("last_migrate_dir", item.work_dir);
                                } catch (Exception e) {
                                    AppLogger.error(LOG_TAG, "failed to migrate project:%s", item.work_dir);
                                    AppLogger.error(LOG_TAG, e);
                                }
                            }
                        }
                    }
                }, downloadListener);
            }
        });
    }

    public static boolean openWorkDir(String resfullpath, FragmentActivity activity) {

        String rootdir = resfullpath;
        if (TextUtils.isEmpty(rootdir)) {
            AppLogger.error(LOG_TAG, "rootdir is empty");
            return false;
        }
        WorkItem2 workItem = WorkUtils.loadWorkItem(rootdir);
        if (workItem != null) {
            // 作品路径与当前目录不一致时更新
            if (TextUtils.equals(workItem.work_dir, rootdir) == false) {
                workItem.work_dir = rootdir;
                workItem.workId = FileUtils.getFileNameFromPath(rootdir);

                if (workItem.previewimagepath != null && workItem.previewimagepath.length() > 0) {
                    String name = FileUtils.getFileNameFromPath(workItem.previewimagepath);
                    workItem.previewimagepath = FileUtils.joinFilePath(workItem.work_dir, name);
                }
                WorkUtils.saveWork(workItem);
            }
        } else {
            AppLogger.error(LOG_TAG, "workitem failed, for configfile:%s", rootdir);
            return false;
        }
        // 1. 设置当前工作空间
        CacheManager.setWorkspace(workItem.workId, workItem.work_dir);
        CacheManager.setScope(workItem.orginal_work_dir);
        // 2. 进入编辑器
        EditorActivity.openEditor(activity, MakerHub.currentState, false, workItem, false);
        return true;
    }

    public static Pair<String, String> splitBackupName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return new Pair<String, String>(fileName, null);
        }
        // The last "__" splits the title from the project id. "Demo__a1" gives ("Demo", "a1"),
        // "Demo__" gives ("Demo", ""), and no marker gives a null id.
        int splitIndex = fileName.lastIndexOf("__");
        if (splitIndex >= 0) {
            String title = fileName.substring(0, splitIndex);
            String projId = "";
            if (splitIndex + 2 < fileName.length()) {
                projId = fileName.substring(splitIndex + 2);
            }
            Pair<String, String> result = new Pair<String, String>(title, projId);
            return result;
        } else {
            return new Pair<String, String>(fileName, null);
        }
    }

    // 安装工程压缩包到当前工作目录
    public static String installHae(Context context, String hae_path, boolean overrideTitle) throws Exception {
        String title = null;
        // 工程名
        String fileName = FileUtils.getFileNameWithoutExt(hae_path);
        // "_1_" is the marker that checkAndPackForUpload writes. The text after its first
        // occurrence becomes the directory name, and it is used only when at least one character
        // follows the marker.
        int findex = TextUtils.indexOf(fileName, "_1_");
        if (findex >= 0 && findex + 3 < fileName.length()) {
            AppLogger.error(LOG_TAG, "is backup project,so strip the flag,raw:%s,stripped:%s", fileName, fileName.substring(findex + 3));
            title = fileName.substring(findex + 3);
        }

        // The directory name (or null) is passed as dir_name. The caller's overrideTitle is used
        // for the title only when there is no directory name, so a backup keeps its saved title,
        // and the last argument is always true, which resets the created time.
        return installProject(context, hae_path, title, overrideTitle && title == null, true); // 覆盖标题
    }


    // 解压hae到工作目录,返回安装后的目录
    public static String installProject(final Context context, String hae_path, String dir_name, boolean overrideTitle, boolean setCurrentData) throws Exception {
        String dir_path = null;
        String displayName = null;

        File hae_file = new File(hae_path);
        // 安装前先检查剩余内存, 要在主线程弹出框
        long filesize = hae_file.length();
        // Megabytes of free memory are compared against the file size in megabytes, and a value of 0
        // or less skips the check. The warning is only shown as a toast; installation still goes
        // ahead.
        long mem = AppUtils.getAvailableMemoryMb(context);
        if (mem > 0 && mem < filesize / 1024 / 1024) {
            // 安装文件比剩余内存都大，安装可能失败
            AppLogger.error(LOG_TAG, "memory is very low, to install project may fail,memory:%d,filesize:%d", mem, filesize);
            // 提示用户内存很小
            ThreadPools.runOnUiThread(() -> {
                Toast.makeText(context, R.string.lowmemorywarning, Toast.LENGTH_LONG).show();
            });
        }

        String cacheDir = CacheManager.getWorkspaceRoot(context);
        if (TextUtils.isEmpty(dir_name)) {
            String dateStr = TimeFormats.formatFileTimestamp(new Date());
            // 无工程id, 用日期作为存储路径
            String curTitle = FileUtils.getFileNameWithoutExt(hae_path);
            displayName = splitBackupName(curTitle).first;
            // With no directory name, a fresh timestamp-named directory is created, so repeated
            // installs do not collide. A given name reuses that subdirectory, and the next line
            // empties it first.
            dir_path = FileUtils.createUniqueDir(cacheDir, dateStr);
        } else {
            displayName = splitBackupName(dir_name).first;
            dir_path = FileUtils.getOrCreateSubDir(cacheDir, dir_name);
        }
        // The target is emptied before extraction so leftovers from an earlier install under the
        // same name cannot mix into this project.
        FileUtils.deleteDirPath(dir_path, false);

        AppLogger.error(LOG_TAG, "install project:%s,dstpath:%s", displayName, dir_path);
        try {
            // 解压到目录,出错时按设置删除hae文件并抛出异常
            ZipUtils.extract(hae_path, dir_path, "abc23dlfa");
            // Archives often wrap the project in one top-level folder. It is lifted up so the
            // config ends up directly in dir_path; if this fails, the archive is treated as
            // invalid.
            if (FileUtils.promoteSingleChildDir(dir_path) == false) {
                throw new Exception("failed to promote ,invalid hae");
            }
        }catch (ZipUtils.InvalidZipFileException zipExp){
            AppLogger.error(LOG_TAG, zipExp);
            // The source archive is deleted here only when auto-clean is enabled. Either way the
            // exception is rethrown, so the caller sees the failure.
            if(AppSetting.getInstance().isAutoCleanHae()){
                FileUtils.deleteFile(hae_path);
            }
            throw zipExp;
        }
        catch (Exception e){
            AppLogger.error(LOG_TAG, e);
            String msg = e.getMessage();
            // Only a CRC mismatch counts as a corrupt archive worth deleting. Other errors keep
            // the file and are rethrown.
            if(msg != null && (msg.contains("invalid CRC for file"))){
                if(AppSetting.getInstance().isAutoCleanHae()){
                    FileUtils.deleteFile(hae_path);
                }
            }
            throw e;
        }


        // 检查工程配置文件是否存在,存在是工作目录
        if (WorkUtils.hasWorkConfig(dir_path)) {
            WorkItem2 workItem = WorkUtils.loadWorkItem(dir_path);
            final String finalDirPath = dir_path;
            // Fonts are installed asynchronously. The fonts folder is deleted once all per-font
            // tasks have finished.
            installFonts(context, finalDirPath, new Runnable() {
                @Override
                public void run() {
                    // 完成字体安装后删除字体文件夹
                    FileUtils.deleteDirContents(fontsDir(finalDirPath));
                }
            });


            if (workItem != null) {
                if (overrideTitle || TextUtils.isEmpty(workItem.title)) {
                    workItem.title = displayName;
                }
                if (setCurrentData) {
                    workItem.setCreatedTime(new GregorianCalendar());
                }
                // usedFonts is cleared so the next pack reads the font list again from the
                // composition, instead of using paths from the packing device.
                workItem.usedFonts = null;
                workItem.isSaved = true;
                WorkUtils.saveWork(workItem);
            } else {
                String projectId = FileUtils.getFileNameWithoutExt(hae_path);
                workItem = new WorkItem2();
                workItem.setCreatedTime(new GregorianCalendar());
                workItem.title = displayName;
                workItem.work_dir = dir_path;
                workItem.workId = projectId;
                // A project without a readable config gets defaults: format 2 for the video build,
                // otherwise 1, and a 4000 ms duration.
                workItem.saveFormat = AppSetting.isVideoAE() ? 2 : 1;
                workItem.work_duration_ms = 4000;
                workItem.isSaved = true;
                WorkUtils.saveWork(workItem); // 写入默认时间
            }
            // 压缩包已经解压到目标文件夹，删除文件
            FileUtils.deleteFile(hae_path);
        }
        return dir_path;
    }


    // 安装hae内字体到目标目录
    public static boolean installFonts(Context context, String dstProjDir, Runnable runOnFinishedInstall) {
        String fontDir = fontsDir(dstProjDir);
        String installDir = FileUtils.getFontsDir(MakerHub.getApplication());
        final AtomicInteger pending = new AtomicInteger(1);
        final AtomicBoolean submitted = new AtomicBoolean(false);
        FileUtils.enumerateFilesInDir(fontDir, "find fonts in fontdir", new FileUtils.FileVisitor() {
            @Override
            public CancelToken getCancelToken() {
                return CancelToken.DEFAULT;
            }

            @Override
            public void onFileFound(String path) {
                if (FontManager.isSupportedExtension(FileUtils.getFileExt(path)) == true) {
                    // 安装字体文件
                    String dstFontPath = FileUtils.joinFilePath(installDir, FileUtils.getFileNameFromPath(path));
                    // A font is installed only when no readable file with the same name already
                    // exists in the install directory. Fonts that are already installed never
                    // trigger the cleanup runnable.
                    if (FileUtils.isReadableFile(dstFontPath) == false) {
                        pending.incrementAndGet();
                        submitted.set(true);
                        ThreadPools.submitNonNetwork(new Runnable() {
                            @Override
                            public void run() {
                                FontManager.installFont(context, path, null);
                                if (pending.decrementAndGet() == 0 && runOnFinishedInstall != null) {
                                    runOnFinishedInstall.run();
                                }
                            }
                        });
                    }
                }
            }
        });
        if (pending.decrementAndGet() == 0 && submitted.get() && runOnFinishedInstall != null) {
            runOnFinishedInstall.run();
        }
        return true;
    }

    public static String fontsDir(String dstProjDir) {
        String fontDir = FileUtils.getOrCreateSubDir(dstProjDir, "fonts");
        return fontDir;
    }

    public static boolean isHaeExtension(String fileExt) {
        return "hae".equals(fileExt);
    }

    // 添加工程到列表
    public void addItems(List<WorkItem2> items) {
        if (items == null) return;

        // 按工程类型过滤
        if (this.isBought) {
            // The bought list keeps only projects saved from a template.
            ListUtils.removeMatching(items, new Predicate<Boolean, WorkItem2>() {
                @Override
                public Boolean Func1(WorkItem2 workItem2) {
                    if (!workItem2.isSaveFromTemplate) {
                        AppLogger.error("TAG", "%s is not template proj", workItem2.work_dir);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // isOwnWorks is always the opposite of isBought, so this template filter cannot run in
            // the else branch.
            if (!isOwnWorks()){
                ListUtils.removeMatching(items, new Predicate<Boolean, WorkItem2>() {
                    @Override
                    public Boolean Func1(WorkItem2 workItem2) {
                        if (workItem2.isSaveFromTemplate) {
                            AppLogger.error("TAG", " %s is  template proj", workItem2.work_dir);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        synchronized (allItems) {
            // Results that arrive after detach are dropped. The next resume lists the directories
            // again.
            if (!isAttached) {
                return;
            }
            boolean listChanged = false;
            for (WorkItem2 item : items) {
                // work_dir is the duplicate key. Both enumerated workspace roots can list the same
                // project, and it is added only once.
                if (addedDirs.contains(item.work_dir)) {
                    // 已经在列表中
                    continue;
                }
                addedDirs.add(item.work_dir);
                allItems.add(item);
                getOrCreateSearchEntry(item);

                // With no active query, new items appear right away. Otherwise the whole filter is
                // run again for each added item, on the background pool.
                if (searchQuery == null || searchQuery.length() < 1) {
                    visibleItems.add(item);
                } else {
                    filterByQuery(searchQuery);
                }
                listChanged = true;
            }

            if (listChanged) {
                // Only the visible list is sorted. allItems keeps the order in which items were
                // added.
                Collections.sort(visibleItems, sortByModifiedDesc);
                if (adapter != null) {
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                notifyListenerChanged();
            }

        }
    }

    public void backupProject(boolean remindeUseless, final WorkItem2 workItem, final boolean showResult, final ActionCallback<Boolean> callback) {
        if (restorer == null) {
            restorer = new TelbeRiaManager();
        }
        // The progress dialog and result toast appear only for a single backup started by the
        // user. Batch backups report through the callback.
        final LoadingDialog dialog0 = showResult ? LoadingDialog.create(getContext()) : null;
        if (showResult) {
            dialog0.show();
        }
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                try {
                    // 打包这个工程，包括字体和媒体
                    AppLogger.error(LOG_TAG, "start to pack for uploading to DropBox");
                    workItem.backupAlreadyForAndroid11OrHigher = true;
                    // The flag is set true only for the duration of the pack call, so the saved
                    // config inside the archive already records the project as backed up. The item
                    // is reset to false straight after, and becomes true again only when the
                    // upload callback reports success.
                    final String shareFile = checkAndPackForUpload(workItem, getContext());
                    workItem.backupAlreadyForAndroid11OrHigher = false;
                    AppLogger.error(LOG_TAG, "finish packing path:%s and start uploading to DropBox", shareFile);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog0 != null) {
                                dialog0.dismiss();
                            }
                            ThreadPools.submitNonNetwork(new Runnable() {
                                @Override
                                public void run() {
                                    restorer.backupProject(shareFile, remindeUseless, new ActionCallback<Boolean>() {
                                        @Override
                                        public void doAction(Boolean succ) {
                                            ThreadPools.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (showResult) {
                                                        if (succ) {
                                                            ToastUtils.showShortToast(MakerHub.getCurrentActivity(), R.string.succeedbackup);
                                                            workItem.backupAlreadyForAndroid11OrHigher = true;
                                                            refreshItem(workItem, false);
                                                            ThreadPools.submitNonNetwork(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    WorkUtils.saveWorkItem(workItem, false);
                                                                }
                                                            });
                                                        } else {
                                                            ToastUtils.showShortToast(MakerHub.getCurrentActivity(), R.string.failbackup);
                                                        }
                                                    }
                                                    // The temporary archive is deleted after upload
                                                    // whatever the result.
                                                    FileUtils.deleteFile(shareFile);
                                                    if (callback != null) {
                                                        callback.doAction(succ);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, e);
                }
            }
        });
    }

    // 打包工程用于备份,文件名带工程目录名
    public static String checkAndPackForUpload(WorkItem2 item, Context context) {
        String from = item.title;
        String to = FileUtils.sanitizeFileName(from);
        String appendSuffix = "_1_";
        // The result looks like "<safe title>_1_<project dir name>". installHae later splits on
        // "_1_" and uses everything after it as the target directory name, so the same dir name is
        // restored.
        String targetFile = to + appendSuffix + FileUtils.getDirName(item.work_dir);
        return checkAndPackProject(item, targetFile, context);
    }

    // 打包工程到分享目录
    public static String checkAndPack(WorkItem2 item, Context context) {
        return checkAndPackProject(item, null, context);
    }

    // 打包工程到分享目录,返回hae文件路径
    public static String checkAndPackProject(WorkItem2 proj, String outhae, Context context) {
        // Preloading is switched off while a project is packed, and the finally block always
        // switches it back on, even when packing throws and the method returns null.
        PreloadCache.INSTANCE.setEnabled(false);
        try {
            // 加载这个工程
            LottieComposition comp = CompositionLoaderKt.loadComposition(context, proj.work_dir, true);

            comp.getResourceManager().exportResources(true, true);

            if (proj.usedFonts == null) {
                // 设置当前工程引用到的字体列表
                proj.usedFonts = comp.getFonts();
            }

            comp.release();
            // Migrating the directory can move the project. That is why orginal_work_dir is taken
            // from work_dir only after this call, so the archive records the final location.
            WorkUtils.migrateWorkDir(proj);
            // A later scan reads this field back from the archive to decide whether the source
            // project still exists on this device.
            proj.orginal_work_dir = proj.work_dir;
            if (proj.owner == null && !EmojiDataLayer.getInstance().isOnline()) {
                proj.owner = EmojiDataLayer.getInstance().getUserInfo();
            }
            WorkUtils.saveWork(proj);
            // 工程所有文件都已经写入,生成hae文件
            if (TextUtils.isEmpty(outhae)) {
                // 没给名字时用标题加编号
                int i = parseTitleIndex(proj.title);
                i++;
                String shareFileName = String.format("(%d)", i);
                String shareFile = FileUtils.getSharedFile(proj.title + shareFileName + ".hae");
                outhae = shareFile;
                FileUtils.deleteFile(outhae);
            } else {
                // A caller-given name is always placed in the shared folder, with ".hae" added
                // only when it is missing. For example, "Demo_1_abc" becomes "Demo_1_abc.hae".
                outhae = FileUtils.getSharedFile(!outhae.endsWith(".hae") ? outhae + ".hae" : outhae);
            }
            // 先把工程拷贝到外面目录再压缩
            String projName = FileUtils.getDirName(proj.work_dir);
            String tempdir = FileUtils.getSharedDir();
            String tmpProjDir = FileUtils.getOrCreateSubDir(tempdir, projName);
            // The staging folder is emptied before copying, so files left from an earlier pack of
            // a directory with the same name do not end up in this archive.
            FileUtils.deleteDirPath(tmpProjDir, false);
            List<FontNameAndPath> usedFonts = proj.usedFonts;
            // 自动往工程里面添加字体文件
            if (usedFonts != null && usedFonts.size() > 0) {
                // 非系统，非内置字体
                String fontsPath = fontsDir(tmpProjDir);
                for (FontNameAndPath p : proj.usedFonts) {
                    if (!p.isAssets && !p.isSystemFont()) {
                        String ext = p.getExt();
                        if (TextUtils.isEmpty(ext)) {
                            AppLogger.error(LOG_TAG, "font ext is null");
                            continue;
                        }
                        String path = p.getPath();
                        if (FileUtils.isReadableFile(path)) {
                            // 字体文件
                            String dstpath = FileUtils.joinFilePath(fontsPath, p.getFontId() + "." + ext);
                            FileUtils.copyFile(path, dstpath);
                        } else {
                            AppLogger.error(LOG_TAG, "font  not exist,path:" + path);
                        }
                    }
                }
            }
            AppLogger.error(LOG_TAG, "share project,copy dir:%s to dir:%s", proj.work_dir, tmpProjDir);
            FileUtils.copyDirByPathWithScan(proj.work_dir, tmpProjDir, context, false);
            // 把这个目录压缩为hae文件
            ZipUtils.compressDir(tmpProjDir, outhae, true, "abc23dlfa");

            // The MD5 of the finished archive is stored as a "shared" marker. A later scan uses it
            // to recognise archives packed here even after they were renamed without the device
            // id.
            String md5 = Md5Utils.fileMd5ForPath(outhae, true);
            // 标记分享的工程
            AppSetting.getInstance().setString(sharedKey(md5), "ok");
            FileUtils.deleteDirContents(tmpProjDir);
            // 返回分享出去的工程文件路径
            return outhae;
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "failed to checkAndPack");
            AppLogger.error(LOG_TAG, e);
            return null;
        } finally {
            PreloadCache.INSTANCE.setEnabled(true);
        }
    }

    public static WorkItem2 readWorkItemFromHae(String path, Context context) {
        // Archives are unpacked into a shared scratch directory, which is cleared again only when
        // no item was returned.
        String tempdir = FileUtils.getLowerCaseImageDir(context);
        try {
            ZipUtils.extract(path, tempdir, "abc23dlfa");
            // 去掉工程子目录的干扰
            if (FileUtils.promoteSingleChildDir(tempdir) == false) {
                throw new Exception("failed to promote ,invalid hae");
            }
            // 从解压目录读取工程配置文件
            if (WorkUtils.hasWorkConfig(tempdir)) {
                WorkItem2 item = WorkUtils.loadWorkItem(tempdir);
                return item;
            } else {
                AppLogger.error(LOG_TAG, "not compatible project:%s", tempdir);
            }
        } catch (ZipUtils.InvalidZipFileException e) {
            AppLogger.error(LOG_TAG, e);
            if(AppSetting.getInstance().isAutoCleanHae()){
                FileUtils.deleteFile(path);
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
            String msg = e.getMessage();
            if(msg != null && (msg.contains("invalid CRC for file"))){
                if(AppSetting.getInstance().isAutoCleanHae()){
                    FileUtils.deleteFile(path);
                }
            }
        }
        FileUtils.deleteDirPath(tempdir, true);
        return null;
    }

    public ActionCallback<WorkItem2> itemUpdater = new ActionCallback<WorkItem2>() {
        @Override
        public void doAction(WorkItem2 item) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    refreshItem(item, true);
                }
            });
        }
    };

    public void refreshItem(WorkItem2 item, boolean reloadFromDisk) {
        synchronized (allItems) {
            // 按workId找到列表中的工程
            WorkItem2 oldItem = null;
            for (WorkItem2 item2 : allItems) {
                if (TextUtils.equals(item2.workId, item.workId)) {
                    oldItem = item2;
                    break;
                }
            }
            if (oldItem == null) {
                // A saved work that the list lacks, in a folder it shows (one installed from a
                // shared file while the list was shown), joins it.
                WorkItem2 added = WorkUtils.loadWorkItem(item.work_dir);
                if (added != null && added.isSaved) {
                    for (String dir : listedDirs()) {
                        if (new File(dir).equals(new File(added.work_dir).getParentFile())) {
                            addItems(ListUtils.listOf(new WorkItem2[]{added}));
                        }
                    }
                }
                return;
            }

            if (reloadFromDisk) {
                // With reloadFromDisk the passed item is used only to find the entry by workId. If
                // the disk load returns null, the list stays unchanged.
                item = WorkUtils.loadWorkItem(oldItem.work_dir);
            }

            if (item != null) {
                int index = allItems.indexOf(oldItem);
                allItems.set(index, item);
                removeSearchEntry(oldItem);
                getOrCreateSearchEntry(item);
                index = visibleItems.indexOf(oldItem);
                if (index >= 0) {
                    visibleItems.set(index, item);
                    Collections.sort(visibleItems, sortByModifiedDesc);
                    // Notifying during a layout pass throws in RecyclerView, so the refresh is
                    // skipped then. The list is still updated.
                    if (adapter != null && recyclerView != null && !recyclerView.isComputingLayout()) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public Object listLock = new Object();

    public void filterByQuery(String query) {
        searchQuery = query;
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                synchronized (listLock) {
                    // If the query changed while this task was waiting in the queue, it returns
                    // and lets the newer task publish its result.
                    if (!TextUtils.equals(query, searchQuery)) {
                        return;
                    }
                    final List<WorkItem2> list = new ArrayList<WorkItem2>();
                    filterWorks(list, searchQuery);
                    // 排序
                    if (list.size() > 0) {
                        Collections.sort(list, sortByModifiedDesc);
                    }
                    // Only the main thread touches visibleItems here, which keeps the adapter's
                    // count consistent with what it is told.
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            visibleItems.clear();
                            visibleItems.addAll(list);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    public void filterWorks(List<WorkItem2> outList, String filter) {
        outList.clear();
        // Whitespace is removed from the query just as it is from titles in the search index, so
        // "my work" matches "mywork".
        filter = AppUtils.removeWhitespace(filter);
        if (filter == null || filter.isEmpty()) {
            synchronized (allItems) {
                outList.addAll(allItems);
            }
        } else {
            final String lowerFilter = filter.toLowerCase();
            synchronized (searchIndex) {
                for (SearchIndexEntry entry : searchIndex) {
                    if (entry.matches(lowerFilter)) {
                        outList.add(entry.item);
                    }
                }
            }
        }
    }

    // Data structures
    public List<WorkItem2> allItems = new ArrayList<>();
    public List<WorkItem2> visibleItems = new ArrayList<>();

    public TelbeRiaManager restorer;

    @Override
    public void setListener(WorkFrameListener listener) {
        this.listenerRef = new WeakReference<WorkFrameListener>(listener);
    }

    @Override
    public Fragment createFragment() {
        return this;
    }

    public WeakReference<WorkFrameListener> listenerRef;

    public HashSet<String> addedDirs = new HashSet<String>();

    public void notifyListenerChanged() {
        // The listener is held weakly so this fragment does not keep its host alive. It is
        // silently skipped once collected.
        WorkFrameListener files = listenerRef != null ? listenerRef.get() : null;
        if (files != null) {
            files.onFrameChanged(this);
        }
    }

    @Override
    public int getTitleRes() {
        int titleRes = R.string.deleteallproject;
        if (isBought) {
            titleRes = R.string.deleteallbought;
        }
        return titleRes;
    }

    @Override
    public int getWorkCount() {
        return this.allItems.size();
    }

    @Override
    public void deleteAll() {
        ConfirmDialog dialog = new ConfirmDialog(getContext(), R.string.deleteallworktitle, R.string.deleteallworkcontent);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                try {
                    LoadingDialog loadingDialog = new LoadingDialog(getContext());
                    loadingDialog.setMode(LoadingDialog.MODE_PROGRESS);
                    // The dialog can be cancelled, and the delete loops watch isShowing to stop
                    // between projects.
                    loadingDialog.setCancelable(true);
                    loadingDialog.show();
                    ThreadPools.executeOnNetworkPool(new Runnable() {
                        @Override
                        public void run() {
                            if (!isBought) {
                                clearExportCache(loadingDialog);
                            } else {
                                clearWorkspaceDir(loadingDialog);
                            }
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    // The in-memory lists are cleared even if deletion was stopped
                                    // early; files that remain come back on the next reload.
                                    synchronized (allItems) {
                                        allItems.clear();
                                        visibleItems.clear();
                                        addedDirs.clear();
                                    }
                                    clearSearchIndex();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    notifyListenerChanged();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error(LOG_TAG, e);
                }
            }
        });
        dialog.show();
    }

    public class SearchIndexEntry {
        public final WorkItem2 item;
        public String pinyinFull;
        public String pinyinInitials;
        public String searchTitle;

        public SearchIndexEntry(WorkItem2 item) {
            this.item = item;
            update();
        }

        public void update() {
            searchTitle = AppUtils.removeWhitespace(item.title);
            // A null title gives empty pinyin, but matches still fails, because the title is
            // checked first.
            if (searchTitle != null) {
                searchTitle = searchTitle.toLowerCase();
                pinyinFull = SearchKeyUtil.toPinyinFull(searchTitle);
                pinyinInitials = SearchKeyUtil.toPinyinInitials(searchTitle);
            } else {
                pinyinFull = "";
                pinyinInitials = "";
            }
        }

        /**
         * The query must already be lower case. A match on the title, the full pinyin or the
         * pinyin initials is enough.
         */
        public boolean matches(String lowerQuery) {
            if (searchTitle != null) {
                if (searchTitle.contains(lowerQuery)) {
                    return true;
                }
                if (pinyinFull != null && pinyinFull.contains(lowerQuery)) {
                    return true;
                }
                if (pinyinInitials != null && pinyinInitials.contains(lowerQuery)) {
                    return true;
                }
            }

            return false;
        }
    }

    public List<SearchIndexEntry> searchIndex = new ArrayList<SearchIndexEntry>();

    /**
     * 从工作目录异步加载所有工程项
     */
    public static List<WorkItem2> enumerateWorks(List<String> paths, final ActionCallback<List<WorkItem2>> listener, DownloadListener downloadListener) {
        // This is always asynchronous, so the listener runs on the UI thread, while the returned
        // list is filled on the calling thread.
        boolean async = true;
        return enumerateWorkDirs(paths, async, listener, downloadListener);
    }

    public static List<WorkItem2> enumerateWorkDirs(List<String> paths, boolean async, final ActionCallback<List<WorkItem2>> listener, DownloadListener downloadListener) {
        List<WorkItem2> outWorks = new ArrayList<>();
        try {
            List<File> projDirs = new ArrayList<>();
            for (String path : paths) {
                File root = new File(path);
                File[] files = root.listFiles();
                if (files != null) {
                    for (File file : files) {
                        projDirs.add(file);
                    }
                }
            }
            AppLogger.error(LOG_TAG, "start to enumerate dir:%s", TextUtils.join(",", paths));

            if (projDirs.size() > 0) {
                // Items are delivered in batches of 5. A new list is created after each batch, so
                // the snapshot handed to the UI thread is never modified again.
                int batchCount = 5;
                List<WorkItem2> works = new ArrayList<WorkItem2>(batchCount);
                if (downloadListener != null) {
                    downloadListener.onBegin();
                }
                int processed = 0;
                for (File file : projDirs) {
                    try {
                        if (file.isDirectory() == false || file.isHidden()) {
                            // 过滤掉目录之外的文件，和hidden文件夹
                            continue;
                        }

                        String projDir = file.getAbsolutePath();
                        // 空目录删除
                        if (!FileUtils.hasFiles(projDir)) {
                            FileUtils.deleteDirContents(projDir);
                            continue;
                        }
                        // Folders without a config are skipped. A config that fails to load is
                        // replaced by a new default item that is saved to disk.
                        if(!WorkUtils.hasWorkConfig(projDir)) {
                            continue;
                        }

                        WorkItem2 workItem = WorkUtils.loadWorkItem(projDir);
                        if (workItem != null) {

                        } else {
                            workItem = new WorkItem2();
                            workItem.setCreatedTime(new GregorianCalendar());
                            workItem.work_duration_ms = 4000;
                            workItem.adjustDir(projDir);
                            AppLogger.error(LOG_TAG, "failed to get workitem from filepath:%s,recreate one", projDir);
                            WorkUtils.saveWork(workItem);
                        }
                        works.add(workItem);
                        if (works.size() >= batchCount) {
                            outWorks.addAll(works);
                            if (listener != null) {
                                final List<WorkItem2> snapshot = works;
                                if (async) {
                                    ThreadPools.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.doAction(snapshot);
                                        }
                                    });
                                } else {
                                    listener.doAction(works);
                                }
                            }
                            works = new ArrayList<WorkItem2>(batchCount);
                        }
                    } catch (Exception e) {
                        AppLogger.error(LOG_TAG, e);
                    } finally {
                        // Progress counts every entry, including skipped files and failures, so
                        // the count reaches the total size of the list.
                        if (downloadListener != null) {
                            processed++;
                            downloadListener.onProgress(processed, projDirs.size());
                        }
                    }
                }
                // The last partial batch is flushed here. For example, 12 projects give batches of
                // 5, 5 and 2.
                if (works.size() > 0) {
                    outWorks.addAll(works);
                    if (listener != null) {
                        final List<WorkItem2> snapshot = works;
                        if (async) {
                            ThreadPools.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.doAction(snapshot);
                                }
                            });
                        } else {
                            listener.doAction(works);
                        }
                    }
                }
                // onBegin and onFinish are called only when at least one entry was found, so an
                // empty directory gives no callbacks.
                if (downloadListener != null) {
                    downloadListener.onFinish();
                }
            }
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
        return outWorks;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    public boolean isAttached;

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is added here; refreshes from it are posted to the main thread and reload
        // the item from disk.
        WorkUtils.addListener(itemUpdater);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_aeworks, container, false);
        initSearchView(root);
        initRecyclerView(root);
        restoreButton = root.findViewById(R.id.restore);
        if (AppUtils.isROrLater()) {
            if (isBought) {
                restoreButton.setVisibility(View.GONE);
            } else {
                restoreButton.setVisibility(View.VISIBLE);
            }
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restoreFromBackup();
                }
            });
        } else {
            restoreButton.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideSearchKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    public void hideSearchKeyboard() {
        try {
            // 收起键盘
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                if (searchText != null) {
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    searchText.clearFocus();
                }
                searchView.clearFocus();
            }

        } catch (Exception e) {
            AppLogger.error(LOG_TAG, e);
        }
    }

}
