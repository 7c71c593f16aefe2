/*
 * Hosts the app's main screen: a four-page ViewPager2 driven by a row of tab views, plus the
 * startup work that waits on a privacy consent dialog. onCreate shows the dialog when consent
 * isn't stored, and either answer leads to setupAfterPrivacy, which queues MakerHub tasks,
 * registers the WX API app id, builds the views and handles the launch intent. Intents from
 * onCreate and onNewIntent go through handleIntent to share handling. Wake-up data is parsed into
 * a string map and becomes either a master confirmation dialog or a delayed chain of nested
 * Runnables that asks for login and then downloads and opens a template. A Handler loop evicts
 * expired cache entries, and exitApp asks before leaving when upload tasks are unfinished.
 */
package com.sellelix.videoae;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fm.openinstall.model.AppData;
import com.global.LogcatHelper;
import com.google.gson.reflect.TypeToken;
import com.elrirel.MyBaseActivity;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.mode.EmojiDataLayer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.apprentice.RegisterLoginLauncher;
import app.apprentice.UserDataLayer;
import app.apprentice.UserPageFragment;
import app.async.HideListener;
import app.async.Supplier2;
import app.cache2.CacheManager;
import app.config.MakerHub;
import app.fragment2.ProfileFragment;
import app.goods.GoodsManageLocator;
import app.install.callback.AppDataHandler;
import app.notice.ui.CreateToolFragment;
import app.picker.DialogHelper;
import app.publish.AETemplateFlow;
import app.publish.TemplateUploadTask;
import app.publish.TemplateUseHelper;
import app.share2.FileShareHandler;
import app.ui.ClipboardHelper;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ObjectSerializer;
import app.util2.ThreadPools;
import analytics.AppSetting;
import analytics.NotificationCenter;
import ads.AdViewManager;
import anim.TabPageTransformer;
import app.callback.ActionCallback;
import fragments.FragmentCallbacks;
import app.explore.ExploreFragment;
import app.state.HomeNavigator;
import wakeup.WakeUpHelper;

import layout.aftereffects.ui.works.AllWorksSettings;
import layout.aftereffects.ui.works.WorkUtils;
import layout.aftereffects.ui.works.WorksFragment;
import layout.ae.ui.EditorActivity;
import layout.common.activity.ActivityWithChooseImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoAEMainActivity extends ActivityWithChooseImage implements IWXAPIEventHandler, Handler.Callback {
    /**
     * Created in initAdView, the first step of initViews, so it stays null until setupAfterPrivacy
     * has run.
     */
    public AdViewManager adManager;
    /**
     * Built in onCreate with this activity as its Callback, so handleMessage receives its
     * messages; onDestroy uses it unguarded.
     */
    public Handler handler;
    public ViewPager2 viewPager;
    /**
     * Tab view currently marked selected; null until the first selectTab call, and compared by
     * identity so reselecting the same tab does nothing.
     */
    public ViewGroup selectedTab;

    /**
     * Index-aligned with pages: initTabs adds the four tab views in the same order initViewPager
     * adds the four pages, so position n in the pager is tabViews.get(n).
     */
    public List<ViewGroup> tabViews = new ArrayList<>();

    /**
     * Container view id handed to every fragment and flow opened from here, so they all place
     * their UI in this activity's layout.
     */
    public final int getContainerId() {
        return com.sellelix.videoae.R.id.container;
    }
    public boolean pendingNavigation = false;
    /**
     * Appends a page; its position in the pager is its index in pages, so call order decides tab
     * order.
     */
    public void addPage(PageEntry entry) {
        pages.add(entry);
    }
    public List<PageEntry> pages = new ArrayList<>();

    //页面切换后同步选中对应的标签
    public ActionCallback<Integer> tabSelectListener = new ActionCallback<Integer>() {
        @Override
        public void doAction(Integer param) {
            selectTab(param);
        }
    };

    /**
     * Empty here; it runs as the third queued MakerHub startup task and receives that task's
     * HideListener.
     */
    public void onInitComplete(HideListener listener){

    }

    /**
     * Reports how many upload tasks are not finished. When EmojiDataLayer reports online it
     * answers 0 at once; otherwise the lookup is submitted to the non-network pool, so callers
     * must not expect the callback to have run when this returns.
     */
    public void queryUnreadCount(ActionCallback<Integer> callback) {
        if(EmojiDataLayer.getInstance().isOnline()) {
            if (callback != null) {
                callback.doAction(0);
            }
            return;
        }

        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                // Counts only the tasks this single loadLocalItems(0, 10) call returns.
                GoodsManageLocator.getGoodsManage().loadLocalItems(0, 10,
                        new ActionCallback<List<TemplateUploadTask>>() {
                            @Override
                            public void doAction(List<TemplateUploadTask> param) {
                                // Example: 10 tasks returned with 3 not finished gives 3; a null
                                // or empty list gives 0.
                                if (param != null && param.size() > 0) {
                                    int unreadCount = 0;
                                    for (TemplateUploadTask task : param) {
                                        if (!task.isFinished()) {
                                            unreadCount++;
                                        }
                                    }

                                    if (callback != null) {
                                        callback.doAction(unreadCount);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.doAction(0);
                                    }
                                }
                            }
                        });
            }
        });

    }

    /**
     * Pairs a lazy fragment factory with the listener told when its page becomes selected.
     * PagerAdapter.createFragment calls the factory whenever the adapter needs a fragment for that
     * position, so it must return a new instance each time.
     */
    public static class PageEntry{
        public final Supplier2<Fragment> fragmentFactory;
        public final ActionCallback<Integer> selectListener;

        public PageEntry(Supplier2<Fragment> inputFragmentFactory,
                         ActionCallback<Integer> inputSelectListener){
            fragmentFactory = inputFragmentFactory;
            selectListener = inputSelectListener;
        }
    }

    /**
     * Wall-clock millis of the last login prompt from needLoginListener; starting at 0 lets the
     * first notification pass the 10 s check.
     */
    public long lastUserInfoFetch = 0;
    /**
     * Set in onPause and cleared in onResume, so MakerHub.onActivityResume runs only when
     * returning from a pause, not on the first resume after onCreate.
     */
    public boolean paused = false;

    /**
     * Reached from onCreate directly or from either button of the privacy dialog. Steps that read
     * the clipboard or trim the cache check isPrivacyConfigOk themselves, so on the decline path
     * they run only if that setting already reports ok.
     */
    public void setupAfterPrivacy(){

        // The clipboard download check is queued only when AppUtils.isQOrAbove() is false and
        // privacy is accepted.
        if (!AppUtils.isQOrAbove()) {
            if (AppSetting.getInstance().isPrivacyConfigOk()) {
                MakerHub.addTask(new MakerHub.MakerTask() {
                    @Override
                    public void execute(HideListener listener) {
                        String clip = ClipboardHelper.getClipboardText(VideoAEMainActivity.this);
                        if (TextUtils.isEmpty(clip)) {
                            AppLogger.error("MainActivity", "clipboard is empty");
                            return;
                        }

                        // Hands the clipboard text to MakerHub together with the task's listener
                        // and this activity's container.
                        MakerHub.checkClipboardDownload(getApplicationContext(),
                                clip, getContainerId(), listener);
                    }
                });
            }
        }

        // Each addTask call queues one MakerTask; MakerHub runs them and passes each a
        // HideListener.
        MakerHub.addTask(new MakerHub.MakerTask() {
            @Override
            public void execute(HideListener listener) {
                EditorActivity.checkOnStartup(VideoAEMainActivity.this, getContainerId(), listener);
            }
        });

        MakerHub.addTask(new MakerHub.MakerTask() {
            @Override
            public void execute(HideListener listener) {
                onInitComplete(listener);
            }
        });

        //处理openinstall
        MakerHub.addTask(new MakerHub.MakerTask() {
            @Override
            public void execute(HideListener listener) {
                WakeUpHelper.handleWakeUp(getIntent(), wakeUpListener);
            }
        });

        // Called after the four tasks are queued, so MakerHub already holds them when it learns
        // the main activity exists.
        MakerHub.onMainActivityCreate(this, getContainerId());
        LogcatHelper.getInstance().start(this);

        // Builds a string like BRAND_MODEL_Android RELEASE from the Build fields, logged once at
        // startup with the app name and user agent.
        String deviceInfo = Build.BRAND + "_" + Build.MODEL + "_Android " + Build.VERSION.RELEASE;

        AppLogger.error("App", "App:%s,version:%s,phoneInfo:%s",
                AppSetting.getAppName(), AppSetting.getUserAgent(), deviceInfo);

        // Views are built here rather than in onCreate, so while the privacy dialog is open the
        // pager has no pages and the tabs have no click handlers.
        initViews();

        // Registers the app id so share results can come back to onResp; any exception is logged
        // so a failure here does not stop the rest of startup.
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(this, AppSetting.getInstance().getWxAppIdVideoAE(), false);
            if (api != null) {
                api.registerApp(AppSetting.getInstance().getWxAppIdVideoAE());
            }
        } catch (Exception ex) {
            AppLogger.error("MainActivity", ex);
        }

        // The cache trim runs only once privacy is accepted.
        if (AppSetting.getInstance().isPrivacyConfigOk()) {
            com.elrirel.mode.CacheManager.trimCacheAsync();
        }

        noOpStartup();

        // The launch intent is handled last, after the pager and tabs exist, because share
        // handling may open a work in this activity.
        this.handleIntent(this.getIntent());
    }
//只起到占位的作用
    public static void noOpStartup(){
    }

    /**
     * Casts the application object to VideoAESnapApplication; it is called only from the privacy
     * dialog's accept callback.
     */
    public static void initTelemetry(){
        ((VideoAESnapApplication)MakerHub.getApplication()).
                initTelemetryAfterPrivacyConsent();
    }

    /**
     * Order matters: the handler and its timer start before the layout, setContentView runs before
     * setupAfterPrivacy so initViews can find its views, and the privacy check decides when setup
     * runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MakerHub.launchMode = R.mipmap.icon;
        handler = new Handler(this);
        // Starts the periodic housekeeping loop: message 10 fires 5000 ms after creation and
        // handleMessage re-posts it each time, so it keeps running every 5 s until onDestroy
        // removes it.
        handler.sendEmptyMessageAtTime(10, SystemClock.uptimeMillis() + 5000);
        // Default work name is read from resources before any work can be created.
        WorkUtils.defaultName = getString(R.string.default_work_name);
        // Keeps the screen on while this window is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the home activity is this class, pops one back-stack entry for each fragment
        // currently in its fragment manager; any other activity instead starts this one.
        HomeNavigator.setListener(new HomeNavigator.HomeNavigatorListener() {
            @Override
            public void onActivityReady(FragmentActivity homeActivity) {
                if(homeActivity instanceof VideoAEMainActivity){
                    List<Fragment> fragments = homeActivity.getSupportFragmentManager().getFragments();
                    if(fragments != null){
                        for(int i=0; i<fragments.size(); ++i){
                            homeActivity.getSupportFragmentManager().popBackStack();
                        }
                    }
                }
                else{
                    homeActivity.startActivity(new Intent(homeActivity, VideoAEMainActivity.class));
                }
            }
        });

        this.setContentView(R.layout.activity_videoae_main);

        this.initHelper();

        // The dialog shows only when k_privacy_config is not "ok" and the build is not a Google
        // Play build. Accepting stores "ok" so later launches skip it; declining stores nothing,
        // so the dialog comes back on the next creation.
        if (!TextUtils.equals("ok", AppSetting.getInstance().getString("k_privacy_config")) &&
                !AppSetting.isGooglePlay() ) {
            DialogHelper.showPrivacyWebDialog(this, "file:///android_asset/privacy.html", new Runnable() {
                @Override
                public void run() {
                    AppSetting.getInstance().setString("k_privacy_config", "ok");
                    initTelemetry();
                    setupAfterPrivacy();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setupAfterPrivacy();
                }
            });
        } else {
            this.setupAfterPrivacy();
        }
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
    }

    /**
     * Wake-up data is a JSON string parsed into a string map; for example
     * {"shareby":"12","rid":"34"} gives two entries and handleWakeParams runs 500 ms later on the
     * main thread. An empty map or a parse error is only logged.
     */
    public AppDataHandler wakeUpListener = new AppDataHandler() {
        @Override
        public void onAppDataReceived(AppData appData) {

            String wakeStr = appData.getData();
            AppLogger.error("OpenInstall", "getWakeUp : wakeupData = " + appData.toString());
            try {
                final Map<String, String> mapstring = (Map<String, String>) ObjectSerializer.fromJsonType(wakeStr,
                        new TypeToken<HashMap<String, String>>() {
                        }.getType());

                if (mapstring != null && mapstring.size() > 0) {
                    ThreadPools.postOnMainWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            handleWakeParams(mapstring);
                        }
                    }, 500);
                } else {
                    AppLogger.error("MainActivity", "wakeparam is empty");
                }
            } catch (Exception ex) {
                AppLogger.error("MainActivity", ex);
            }
        }
    };

    /**
     * Decides from shareby and rid. If shareby is set and the user has no master, a confirm dialog
     * takes over and MasterDialogListener handles rid. Otherwise a non-empty rid alone starts the
     * storage-permission, delay, login and open chain. Example: shareby "12", rid "34" with a
     * master already set opens resource 34 credited to 12; both missing does nothing.
     */
    public void handleWakeParams(Map<String, String> wakeParams) {
        try {
            String shareBy = wakeParams.get("shareby");
            String resId = wakeParams.get("rid");

            if (!TextUtils.isEmpty(shareBy) && !UserDataLayer.hasMaster()) {
                DialogHelper.showConfirmDialog(this, true, "拜师提醒", String.format("是否拜用户id:%s为师", shareBy),
                        "拜师", "不拜师", new MasterDialogListener(this, shareBy, resId));
            } else {
                if (!TextUtils.isEmpty(resId)) {
                    MakerHub.runWhenStorageGranted(
                            this, new DelayedRidBuyPageTask(this, resId, shareBy));
                }
            }
        } catch (Exception ex) {
            AppLogger.error("MainActivity", ex);
        }
    }

    /**
     * Later intents always go through handleIntent, but wake-up data is read from them only after
     * privacy is accepted; the first intent's wake-up is handled by the task queued in
     * setupAfterPrivacy.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);

        if (AppSetting.getInstance().isPrivacyConfigOk()) {
            WakeUpHelper.handleWakeUp(intent, wakeUpListener);
        }
    }

    /**
     * MakerHub gets the first chance at the intent. ACTION_SEND_MULTIPLE goes to
     * handleMultipleShare and every other action to handleShareFile; both report a work directory
     * that is opened 1000 ms later on the main thread.
     */
    public void dispatchShareIntent(Intent intent) {
        if(intent == null){
            return;
        }

        if(MakerHub.handleIntent(intent) ){
            AppLogger.error("MainActivity", "handle by mymakermodule");
            return;
        }

        String pa = intent.getAction();
        String pt = intent.getType();
        boolean isMultipleShareAction = Intent.ACTION_SEND_MULTIPLE.equals(pa);
        if (isMultipleShareAction) {

            FileShareHandler.handleMultipleShare(this, intent, VideoAEMainActivity.class, new ActionCallback<String>() {
                @Override
                public void doAction(String schemeDir) {
                    if(schemeDir != null) {
                        AppLogger.error("MainActivity", "start to open project:%s",
                                schemeDir);

                        ThreadPools.postOnMainWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                WorksFragment.openWorkDir(
                                        schemeDir,
                                        VideoAEMainActivity.this);
                            }
                        }, 1000);
                    }
                }
            });

        } else {
            FileShareHandler.handleShareFile(this, intent, VideoAEMainActivity.class, new ActionCallback<String>() {
                @Override
                public void doAction(String schemeDir) {
                    if (!TextUtils.isEmpty(schemeDir)) {
                        AppLogger.error("MainActivity", "start to open project:%s",
                                schemeDir);

                        ThreadPools.postOnMainWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                WorksFragment.openWorkDir(
                                        schemeDir,
                                        VideoAEMainActivity.this);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * A data string exactly equal to "perftest" schedules onPerfTest after 1000 ms and skips share
     * handling entirely.
     */
    public void handleIntent(Intent intent) {

        if (intent != null) {

            String actionstr = intent.getDataString();
            AppLogger.error("MainActivity", "actionstr:%s", actionstr);
            if (TextUtils.equals(actionstr, "perftest")) {
                AppLogger.error("MainActivity", "intent is perftest");

                ThreadPools.postOnMainWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        onPerfTest();
                    }
                }, 1000);
                return;
            }

            dispatchShareIntent(intent);
        } else {
            AppLogger.error("MainActivity", "intent is null");
        }
    }

    /**
     * Holds the activity, sharer id and resource id for the master confirmation dialog. Both
     * buttons end in opening the resource when rid is non-empty; confirm first runs the master
     * connection flow and opens the resource only after it hides.
     */
    public static class MasterDialogListener implements DialogHelper.ConfirmCallback {
        private final VideoAEMainActivity activity;
        private final String shareBy;
        private final String resId;

        public MasterDialogListener(VideoAEMainActivity inputActivity, String inputShareBy, String inputResId) {
            activity = inputActivity;
            shareBy = inputShareBy;
            resId = inputResId;
        }

        @Override
        public void onConfirm() {
            //拜师
            // The resource opens once the master flow (with its sign-in) is done: a sign-in asked
            // for while the master's sign-in page shows is dropped.
            UserPageFragment.connectMaster(activity, activity.getContainerId(), shareBy, new HideListener() {
                @Override
                public void onHide() {
                    if (!TextUtils.isEmpty(resId)) {
                        MakerHub.runWhenStorageGranted(
                                activity, new DelayedBuyPageTask(MasterDialogListener.this));
                    }
                }
            });
        }

        @Override
        public void onCancel() {
            if (!TextUtils.isEmpty(resId)) {
                MakerHub.runWhenStorageGranted(
                        activity, new DelayedCancelBuyPageTask(this));
            }
        }

        /**
         * First link of a three-step chain: runWhenStorageGranted runs this, it posts BuyPageTask
         * 1000 ms later on the main thread, that asks for login, and the login callback opens the
         * template. The static classes reach the data through listener references.
         */
        public static class DelayedBuyPageTask implements Runnable {
            private final MasterDialogListener listener;

            public DelayedBuyPageTask(MasterDialogListener inputListener) {
                listener = inputListener;
            }

            @Override
            public void run() {
                ThreadPools.postOnMainWithDelay(new BuyPageTask(this), 1000);
            }

            private static class BuyPageTask implements Runnable {
                private final DelayedBuyPageTask delayedTask;

                public BuyPageTask(DelayedBuyPageTask inputTask) {
                    delayedTask = inputTask;
                }

                @Override
                public void run() {

                    AppLogger.error("MainActivity", "start buypage resid:%s,shareby:%s",
                            delayedTask.listener.resId, delayedTask.listener.shareBy);

                    RegisterLoginLauncher.INSTANCE.loginForUser(delayedTask.listener.activity.getContainerId(),
                            delayedTask.listener.activity.getSupportFragmentManager(), new BuyPageResultCallback(this));
                }

                /**
                 * Ignores the returned user info and opens the template on MakerHub's current
                 * activity rather than the stored one; a null sharer is passed on as "".
                 */
                public static class BuyPageResultCallback implements ActionCallback<TYUserPublicInfo> {

                    private final BuyPageTask task;

                    public BuyPageResultCallback(BuyPageTask inputTask) {
                        task = inputTask;
                    }

                    @Override
                    public void doAction(TYUserPublicInfo param) {
                        final int cId = task.delayedTask.listener.activity.getContainerId();
                        MyBaseActivity currentActivity = MakerHub.getActivity();
                        AETemplateFlow.downloadAndOpenTemplate(cId, currentActivity,
                                task.delayedTask.listener.resId,
                                task.delayedTask.listener.shareBy == null ? "" : task.delayedTask.listener.shareBy);
                    }
                }
            }
        }

        /**
         * Same storage, delay, login and open chain as DelayedBuyPageTask, used when the user
         * declines the master dialog, so the resource still opens without connecting a master.
         */
        public static class DelayedCancelBuyPageTask implements Runnable {
            private final MasterDialogListener listener;

            public DelayedCancelBuyPageTask(MasterDialogListener inputListener) {
                listener = inputListener;
            }

            @Override
            public void run() {
                ThreadPools.postOnMainWithDelay(new CancelBuyPageTask(this), 1000);
            }

            private static class CancelBuyPageTask implements Runnable {
                private final DelayedCancelBuyPageTask delayedTask;

                public CancelBuyPageTask(DelayedCancelBuyPageTask inputTask) {
                    delayedTask = inputTask;
                }

                @Override
                public void run() {

                    AppLogger.error("MainActivity", "start buypage resid:%s,shareby:%s",
                            delayedTask.listener.resId, delayedTask.listener.shareBy);

                    RegisterLoginLauncher.INSTANCE.loginForUser(delayedTask.listener.activity.getContainerId(),
                            delayedTask.listener.activity.getSupportFragmentManager(), new CancelBuyPageResultCallback(this));
                }

                public static class CancelBuyPageResultCallback implements ActionCallback<TYUserPublicInfo> {

                    private final CancelBuyPageTask task;

                    public CancelBuyPageResultCallback(CancelBuyPageTask inputTask) {
                        task = inputTask;
                    }

                    @Override
                    public void doAction(TYUserPublicInfo param) {
                        final int cId = task.delayedTask.listener.activity.getContainerId();
                        MyBaseActivity currentActivity = MakerHub.getActivity();
                        AETemplateFlow.downloadAndOpenTemplate(cId, currentActivity,
                                task.delayedTask.listener.resId,
                                task.delayedTask.listener.shareBy == null ? "" : task.delayedTask.listener.shareBy);
                    }
                }
            }
        }
    }

    /**
     * Chain for the path without a dialog: it keeps the activity, resource id and sharer itself
     * and otherwise runs the same delay, login and open steps.
     */
    public static class DelayedRidBuyPageTask implements Runnable {
        private final VideoAEMainActivity activity;
        private final String resId;
        private final String shareBy;

        public DelayedRidBuyPageTask(VideoAEMainActivity inputActivity, String inputResid, String inputShareBy) {
            activity = inputActivity;
            resId = inputResid;
            shareBy = inputShareBy;
        }

        @Override
        public void run() {
            ThreadPools.postOnMainWithDelay(new RidBuyPageTask(this), 1000);
        }

        private static class RidBuyPageTask implements Runnable {
            private final DelayedRidBuyPageTask delayedTask;

            public RidBuyPageTask(DelayedRidBuyPageTask inputTask) {
                delayedTask = inputTask;
            }

            @Override
            public void run() {

                AppLogger.error("MainActivity", "start buypage resid:%s,shareby:%s",
                        delayedTask.resId, delayedTask.shareBy);

                RegisterLoginLauncher.INSTANCE.loginForUser(delayedTask.activity.getContainerId(),
                        delayedTask.activity.getSupportFragmentManager(), new RidBuyPageResultCallback(this));
            }

            public static class RidBuyPageResultCallback implements ActionCallback<TYUserPublicInfo> {

                private final RidBuyPageTask task;

                public RidBuyPageResultCallback(RidBuyPageTask inputTask) {
                    task = inputTask;
                }

                @Override
                public void doAction(TYUserPublicInfo param) {
                    final int cId = task.delayedTask.activity.getContainerId();
                    MyBaseActivity currentActivity = MakerHub.getActivity();
                    AETemplateFlow.downloadAndOpenTemplate(cId, currentActivity,
                            task.delayedTask.resId,
                            task.delayedTask.shareBy == null ? "" : task.delayedTask.shareBy);
                }
            }
        }
    }

    /**
     * Item count follows pages.size(), so pages must be filled before the pager first asks;
     * createFragment builds each page through its PageEntry factory and logs any exception from
     * it.
     */
    public class PagerAdapter extends FragmentStateAdapter{

        public PagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            try {
                PageEntry entry = pages.get(position);
                return entry.fragmentFactory.get();
            }
            catch(Exception ex){
                AppLogger.error("MainActivity", ex);
            }

            return null;
        }
    }

    public PagerAdapter pagerAdapter;
    /**
     * Saving is disabled, so the pager's current page and the adapter's fragment state are not
     * stored with the view hierarchy; after recreation pages are rebuilt from their factories.
     */
    public final void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        viewPager.setSaveEnabled(false);
        pagerAdapter = new PagerAdapter(this);

        //创建页面
        addPage(new PageEntry(new Supplier2<Fragment>() {
            @Override
            public Fragment get() {
                return new CreateToolFragment(getContainerId());
            }
        }, tabSelectListener));

        addPage(new PageEntry(new Supplier2<Fragment>() {
            @Override
            public Fragment get() {
                return new ExploreFragment(getContainerId());
            }
        }, tabSelectListener));

        addPage(new PageEntry(new Supplier2<Fragment>() {
            @Override
            public Fragment get() {
                return new AllWorksSettings(getContainerId(), null);
            }
        }, tabSelectListener));

        addPage(new PageEntry(new Supplier2<Fragment>() {
            @Override
            public Fragment get() {
                return new ProfileFragment(getContainerId());
            }
        }, tabSelectListener));

        // With user input off, swiping does nothing; pages change only through setCurrentItem
        // calls from tab clicks and initViews.
        viewPager.setPageTransformer(new TabPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setUserInputEnabled(false);

        // Forwards the new position to that page's listener, which is tabSelectListener for every
        // page, so the highlight follows the pager.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                pages.get(position).selectListener.doAction(position);
            }
        });
    }


    /**
     * Add order sets the index of each tab in tabViews; each click marks its tab and moves the
     * pager to the same index, and the later onPageSelected call then finds the tab already
     * selected.
     */
    public final void initTabs() {
        final ViewGroup firstTab = findViewById(R.id.createToolLayout);
        tabViews.add(firstTab);

        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
                viewPager.setCurrentItem(0);
            }
        });

        final ViewGroup secondTab = findViewById(R.id.homepageLayout);
        tabViews.add(secondTab);

        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
                viewPager.setCurrentItem(1);
            }
        });


        final ViewGroup thirdTab = findViewById(R.id.emojilistLayout);
        tabViews.add(thirdTab);

        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
                viewPager.setCurrentItem(2);
            }
        });

        final ViewGroup fouthTab = findViewById(R.id.userPageLayout);
        tabViews.add(fouthTab);

        fouthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(3);
                viewPager.setCurrentItem(3);
            }
        });
    }
    /**
     * Pages and tabs must exist before selectTab(0), which indexes tabViews and would fail on the
     * empty list.
     */
    public final void initViews() {

        initAdView();
        initViewPager();
        initTabs();

        viewPager.setCurrentItem(0);

        selectTab(0);
    }

    /**
     * tabId must be within 0 to 3 or tabViews.get throws. Example: with tab 0 selected,
     * selectTab(2) clears tab 0 and marks tab 2; calling selectTab(2) again returns at the
     * identity check.
     */
    public final void selectTab(int tabId) {
        ViewGroup target = tabViews.get(tabId);

        if(selectedTab == target){
            return;
        }

        ViewGroup lastSelected = selectedTab;
        if(lastSelected != null){
            lastSelected.setSelected(false);
        }

        selectedTab = target;
        if(selectedTab != null){
            selectedTab.setSelected(true);
        }
    }

    /**
     * Handles only message 10 and re-posts it after each run. Returning false lets the Handler's
     * own handleMessage see the message as well.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (message.what == 10) {
            runPeriodicTask();
            handler.sendEmptyMessageAtTime(10, SystemClock.uptimeMillis() + 5000);
        }
        return false;
    }

    /**
     * Catching here keeps an eviction failure from escaping handleMessage, so the re-post after
     * this call still happens and the loop continues.
     */
    public void runPeriodicTask() {
        try {
            CacheManager.getInstance().evictExpired();
        } catch (Exception ex) {
            AppLogger.error("MainActivity", ex);
        }
    }

    public void onPerfTest(){
    }

    /**
     * Returns true when any attached fragment implementing FragmentCallbacks is not one of the
     * tab-root types. ExploreFragment, CreateToolFragment and UserPageFragment are always skipped,
     * and AllWorksSettings is skipped unless shouldCloseOnBack returns true; null entries are
     * skipped.
     */
    @Override
    public boolean hasSpecialFragment(){
        List<Fragment> fs = this.getSupportFragmentManager().getFragments();
        if(fs != null) {
            for(Fragment f:fs){
                if(f == null){
                    continue;
                }

                if(f instanceof FragmentCallbacks){
                    if( f instanceof ExploreFragment || f instanceof CreateToolFragment ||
                            f instanceof UserPageFragment)
                        continue;

                    if(f instanceof AllWorksSettings && !((AllWorksSettings) f).shouldCloseOnBack())
                        continue;

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        MakerHub.ready = false;
    }

    /**
     * Removes the login observer that onResume registers, so login notifications are acted on only
     * between resume and stop.
     */
    @Override
    public void onStop() {
        AppLogger.error("MainActivity", "onStop");
        super.onStop();
        AppSetting.getInstance().doNothing();

        NotificationCenter.removeObserver(needLoginListener);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        int type = baseReq.getType();
    }

    /**
     * Only errCode 0 shows the share-success toast; any other result is silent.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        if(baseResp.errCode == 0){
            Toast.makeText(this, R.string.share_success, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throttles login prompts to one per 10 s. Work is posted to the main thread, so
     * lastUserInfoFetch is read and written only there. Example: notifications at 0 s, 6 s and 12
     * s prompt at 0 s and 12 s, and the one at 6 s is dropped.
     */
    public NotificationCenter.NamedObserver needLoginListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> param) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    if(now - lastUserInfoFetch > 10000){
                        lastUserInfoFetch = System.currentTimeMillis();
                        RegisterLoginLauncher.INSTANCE.loginForUser(getContainerId(), getSupportFragmentManager(),
                                new ActionCallback<TYUserPublicInfo>() {
                                    @Override
                                    public void doAction(TYUserPublicInfo param) {

                                    }
                                });
                    }
                }
            });
        }
    };
    /**
     * Registers the login observer on every resume; onStop removes it.
     */
    @Override
    public void onResume() {
        AppLogger.debug("MainActivity","onResume");
        super.onResume();
        if(paused) {
            MakerHub.onActivityResume(getContainerId());
            paused = false;
        }

        NotificationCenter.observe("NeedLogin",
                needLoginListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Also stops the LogcatHelper that setupAfterPrivacy started.
     */
    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeMessages(10);
        super.onDestroy();
        LogcatHelper.getInstance().stop();
    }

    @Override
    public boolean canExit() {
        return false;
    }

    /**
     * Exits at once when no upload task is unfinished, which includes the online case where the
     * count is always 0. Otherwise a dialog offers to upload: confirming opens the my-publishes
     * page and does not exit, while cancelling calls the base exitApp.
     */
    @Override
    public void exitApp() {
        queryUnreadCount(new ActionCallback<Integer>() {
            @Override
            public void doAction(Integer param) {
                if(param < 1) {
                    VideoAEMainActivity.super.exitApp();
                    return;
                }

                DialogHelper.showConfirmDialog(VideoAEMainActivity.this,
                        true, getString(R.string.paytip),
                        getString(R.string.finishpublishtip), getString(R.string.upload),
                        getString(R.string.noupload), new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                String title = getString(R.string.my_publishs);
                                TemplateUseHelper.showMyPublishsFragment(getContainerId(),
                                        VideoAEMainActivity.this,
                                        title);
                            }

                            @Override
                            public void onCancel() {
                                VideoAEMainActivity.super.exitApp();
                            }
                        });
            }
        });
    }

    /**
     * Runs first in initViews and shows the ad inside rl_ad_container.
     */
    public void initAdView() {

        adManager = new AdViewManager();
        FrameLayout adLayout = findViewById(R.id.rl_ad_container);
        adManager.showAd(this, adLayout);

    }
}
