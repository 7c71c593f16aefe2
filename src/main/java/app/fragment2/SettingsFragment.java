/*
 * Shows a settings screen as a list of ActionItem rows fed to a SettingsAdapter, added to a
 * caller-chosen container and the back stack by showSettings. onCreateView picks which row set
 * buildSettingItems produces from the LanguageFragment language check, then wires the back arrow
 * and a logout button whose visibility follows EmojiDataLayer's online flag. The cache row's title
 * is filled in asynchronously by refreshCacheSize, which writes to cacheItem and adapter, so both
 * must be assigned first. Clearing the cache shows a progress dialog, registers cacheClearListener
 * with NotificationCenter and rebuilds the list when the finished notification reports success.
 * Log sharing either hands the log files to one installed app or zips and uploads them and copies
 * the returned address.
 */
package app.fragment2;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elrirel.R;
import com.global.LogcatHelper;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.ZipUtils;

import app.picker.DialogHelper;
import app.picker.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.share2.ProgressDialogFragment;

import analytics.MarketUtils;
import analytics.AppSetting;
import analytics.NotificationCenter;

import ads.AdViewManager;

import app.ui.ActionItem;
import app.ui.ClipboardHelper;
import app.ui.ToastUtils;

import app.util2.AppUtils;
import app.util2.ThreadPools;

import app.ui.language.LanguageFragment;

import app.setting.SettingsAdapter;

import app.callback.ActionCallback;
import callback.ResultCallback;

import fragments.FragmentCallbacks;

public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, FragmentCallbacks {

    /**
     * Replaced with a new instance in cacheClearListener; refreshCacheSize notifies whichever
     * instance is current when its main-thread step runs.
     */
    public SettingsAdapter adapter;
    public ListView listView;
    /**
     * Not tied to any account: onCreateView sets it to the negation of
     * LanguageFragment.isNonChineseLanguage, and it selects which of the two item lists
     * buildSettingItems returns and is passed to SettingsAdapter.
     */
    public boolean isLoggedIn;
    /**
     * Held from the clear-cache confirm until the CleanCallback dismisses it and sets it back to
     * null, so a second callback finds null and skips the dismiss.
     */
    public ProgressDialogFragment clearProgressDialog;

    /**
     * Shared no-op action for rows that only display text, such as the auto-clean media cache row.
     */
    public Runnable emptyAction = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Rebuilt on every buildSettingItems call as BRAND_MODEL_Android RELEASE; the copy row reads
     * it back through getDeviceInfo.
     */
    public String deviceInfo; // 设备信息，可以根据需要获取和展示

    /**
     * Despite the field name, tapping this row runs openAppMarket.
     */
    public Runnable clearCacheAction = new Runnable() {
        @Override
        public void run() {
            openAppMarket();// 打开应用市场
        }
    };

    /**
     * getContext() is read when the row is tapped, not when the field is created.
     */
    public Runnable clearDialogAction = new Runnable() {
        @Override
        public void run() {
            showClearCacheDialog(getContext());
        }
    };

    public Button logoutButton;

    /**
     * containerId is stored on the new instance before commit so openFeedbackFragment later adds
     * into the same container. The current time in the tag gives every open its own tag and
     * back-stack entry.
     */
    public static void showSettings(FragmentActivity activity, int containerId) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        SettingsFragment mainFragment = new SettingsFragment();
        mainFragment.containerId = containerId;
        String tag = "setting" + System.currentTimeMillis();
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, mainFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Builds a new list on every call and reassigns cacheItem, so after a rebuild only the newest
     * cache row receives size updates. The two branches share most rows but in different order.
     */
    public final List<ActionItem> buildSettingItems() {
        List<ActionItem> settingItems = new ArrayList<>();
        // The false branch adds the privacy, share-log and auto-clean media rows; the true branch
        // adds the Twitter row instead.
        if (!isLoggedIn) {
            settingItems.add(new ActionItem(getString(R.string.autocleanmediacache), emptyAction));
            // 新增一个到反馈界面的配置项
            settingItems.add(new ActionItem(getString(R.string.feedback), new Runnable() {
                @Override
                public void run() {
                    openFeedbackFragment();
                }
            }));
            settingItems.add(new ActionItem(getString(R.string.open_app_market), clearCacheAction));
            cacheItem = new ActionItem(getString(R.string.clean_cache), clearDialogAction);
            settingItems.add(cacheItem);
            settingItems.add(new ActionItem(getString(R.string.auto_clean_hae), AppSetting.getInstance().isAutoCleanHae(), new ActionCallback<Boolean>() {
                @Override
                public void doAction(Boolean value) {
                    AppSetting.getInstance().setAutoCleanHae(value);
                }
            }));
            // Must follow the cacheItem assignment above, because the posted main-thread step
            // writes cacheItem.title.
            refreshCacheSize();
            settingItems.add(new ActionItem(getString(R.string.user_version) + AppSetting.getUserAgent(), new Runnable() {
                @Override
                public void run() {
                }
            }));
            deviceInfo = Build.BRAND + "_" + Build.MODEL + "_" + "Android " + Build.VERSION.RELEASE;
            settingItems.add(new ActionItem(getString(R.string.device_info) + ":" + deviceInfo, new Runnable() {
                @Override
                public void run() {
                    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(getDeviceInfo(SettingsFragment.this));
                    Toast.makeText(SettingsFragment.this.getContext(), getString(R.string.copyed_to_clipbard), Toast.LENGTH_LONG).show();
                }
            }));


            settingItems.add(new ActionItem(getString(R.string.share_log), new Runnable() {
                @Override
                public void run() {
                    shareLogs(LogcatHelper.logFolderPath);
                }
            }));
            // The row title is empty. Tapping opens the bundled privacy page; the first callback
            // stores an empty string under k_privacy_config and the second does nothing.
            settingItems.add(new ActionItem("", new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showPrivacyWebDialog(getActivity(), "file:///android_asset/privacy.html", new Runnable() {
                        @Override
                        public void run() {
                            AppSetting.getInstance().setString("k_privacy_config", "");
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }));
        } else {
            settingItems.add(new ActionItem(getString(R.string.tweeter), new Runnable() {
                @Override
                public void run() {
                    openTwitter();
                }
            }));
            settingItems.add(new ActionItem(getString(R.string.open_app_market), new Runnable() {
                @Override
                public void run() {
                    openAppMarketDirect();
                }
            }));
            // 新增一个到反馈界面的配置项
            settingItems.add(new ActionItem(getString(R.string.feedback), new Runnable() {
                @Override
                public void run() {
                    openFeedbackFragment();
                }
            }));

            cacheItem = new ActionItem(getString(R.string.clean_cache), clearDialogAction);
            settingItems.add(cacheItem);

            refreshCacheSize();
            settingItems.add(new ActionItem(getString(R.string.auto_clean_hae), AppSetting.getInstance().isAutoCleanHae(), new ActionCallback<Boolean>() {
                @Override
                public void doAction(Boolean value) {
                    AppSetting.getInstance().setAutoCleanHae(value);
                }
            }));

            settingItems.add(new ActionItem(getString(R.string.user_version) + AppSetting.getUserAgent(), new Runnable() {
                @Override
                public void run() {

                }
            }));

            deviceInfo = Build.BRAND + "_" + Build.MODEL + "_" + "Android " + Build.VERSION.RELEASE;
            settingItems.add(new ActionItem(getString(R.string.device_info) + ":" + deviceInfo, new Runnable() {
                @Override
                public void run() {
                    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(getDeviceInfo(SettingsFragment.this));
                    Toast.makeText(SettingsFragment.this.getContext(), getString(R.string.copyed_to_clipbard), Toast.LENGTH_LONG).show();
                }
            }));
        }
        // Added after either branch, and only when AppUtils.isQOrAbove returns false.
        if (!AppUtils.isQOrAbove()) {
            settingItems.add(new ActionItem(getContext().getString(R.string.keep_media_in_project), AppSetting.getInstance().isKeepMediaInProj(), new ActionCallback<Boolean>() {

                @Override
                public void doAction(Boolean value) {
                    AppSetting.getInstance().setKeepMediaInProj(value);
                }
            }));
        }
        // Shown only when EmojiDataLayer reports not online, the same rule that makes logoutButton
        // visible in onCreateView.
        if (!EmojiDataLayer.getInstance().isOnline()) {
            settingItems.add(new ActionItem(getContext().getString(R.string.logout), new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            }));
        }
        return settingItems;
    }

    public ActionItem cacheItem;
    public int containerId;
    public AdViewManager bannerAd;

    public void initBannerAd(View view) {
        FrameLayout bannerAdContainer = view.findViewById(R.id.google_ads);
        // A new AdViewManager is created for every view built, and the field keeps only the latest
        // one.
        bannerAd = new AdViewManager();
        bannerAd.showAd(getActivity(), bannerAdContainer);
        // 加载横幅广告

    }

    /**
     * On confirm the session is reset and logoutButton hidden, but unlike the button's own handler
     * this does not pop the back stack, and the logout row stays in the list until it is rebuilt.
     */
    public void logout() {
        DialogHelper.showOkCancelDialog(getContext(), "", "", new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                EmojiDataLayer.getInstance().resetSession();
                logoutButton.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The size text is computed on a non-network pool thread, then the title and
     * notifyDataSetChanged run on the main thread, where the adapter and ListView must be touched.
     * The title becomes the clean_cache string, a colon, then the size text.
     */
    public final void refreshCacheSize() {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                String size = MyImageManage.getInstance().getCacheSizeText();
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        cacheItem.title = getString(R.string.clean_cache) + ":" + size;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The context argument is not used; this only subscribes cacheClearListener to the
     * delete-finished event name.
     */
    public final void registerCacheClearListener(Context context) {
        NotificationCenter.observe("DELETE_CACAHE_FINISH_EVENT", cacheClearListener);
    }

    /**
     * Posts to the UI thread before touching views. deleteOk stays false when params is null, and
     * the isAdded check keeps buildSettingItems from calling getString while the fragment has no
     * host, where it would throw.
     */
    public NotificationCenter.NamedObserver cacheClearListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String notificationName, Map<String, Object> params) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean deleteOk = false;
                    if (params != null) {
                        deleteOk = (Boolean) params.get("DELETE_CACHE_OK");
                    }
                    if (deleteOk && isAdded())
                    {
                        // A fresh list also reassigns cacheItem and starts another size refresh,
                        // so the rebuilt cache row gets its size text too.
                        adapter = new SettingsAdapter(getActivity(), SettingsFragment.this, isLoggedIn, buildSettingItems());
                        adapter.notifyDataSetChanged();
                        listView.setAdapter(adapter);
                    }

                }
            });
        }
    };

    public final void openAppMarketDirect() {

        openAppMarket();// 打开应用市场
    }

    /**
     * Adds LanguageFragment over this one in containerId; that field is set only by showSettings,
     * otherwise it stays 0.
     */
    public void openFeedbackFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        LanguageFragment feedbackFragment = new LanguageFragment();
        String tag = "setting" + System.currentTimeMillis();
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, feedbackFragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Tries MarketUtils.marketIntent first. Only if that call or startActivity throws does the
     * fallback run; a null intent without an exception ends the method with nothing opened.
     */
    public final void openAppMarket() {
        new MarketUtils();
        try {
            Intent intent = MarketUtils.marketIntent("");
            if (intent != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            try {
                /****遍历应用商店*****/
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_MARKET);
                PackageManager manager = getActivity().getPackageManager();
                List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
                // Each store activity is tried in turn with a market details URI and an explicit
                // component; the inner catch skips one that fails, and the first successful
                // startActivity returns. An empty list or all failures end silently.
                for (int k = 0; k < infos.size(); k++) {
                    ResolveInfo found = infos.get(k);
                    String packageName = found.activityInfo.packageName;
                    String className = found.activityInfo.name;
                    Log.i("snape:deletecrash", "packageName : " + packageName);
                    try{
                        Uri uri = Uri.parse("market://details?id=" + "");
                        intent.setData(uri);
                        ComponentName componentName = new ComponentName(packageName,className);
                        intent.setComponent(componentName);
                        startActivity(intent);
                        return;
                    }catch(Exception e2)
                    {
                        //ignore
                    }

                }
                /****遍历应用商店*****/
            } catch (Exception e2) {
                // Reached only when the fallback itself throws outside the per-store catch, for
                // example if getActivity() returns null.
                Toast.makeText(getContext(),"请手动进入应用市场",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The positive button shows the progress dialog, registers the finish listener and starts
     * clearCache. Two refreshes follow: run2 updates the size text, and a successful delete
     * notification rebuilds the whole list.
     */
    public final void showClearCacheDialog(Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.dialog_title_confirm));
        builder.setMessage(getString(R.string.clear_cache_hint));
        builder.setNegativeButton(getText(R.string.selector_title_cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        builder.setPositiveButton(getText(2131689763),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        clearProgressDialog = new ProgressDialogFragment();
                        clearProgressDialog.show(fragmentManager, "clear Cache");
                        // Registration failures are swallowed so the cache clear still starts.
                        try {
                            registerCacheClearListener(context);
                        }catch(Exception e)
                        {

                        }

                        // run2 dismisses the progress dialog once and then recomputes the
                        // displayed size.
                        MyImageManage.getInstance().clearCache(0L, 0L, false, new MyImageManage.CleanCallback() {
                            @Override
                            public void run2() {
                                if (clearProgressDialog != null) {
                                    clearProgressDialog.dismiss();
                                    clearProgressDialog = null;
                                }
                                refreshCacheSize();
                            }
                        });
                    }
                });
        builder.show();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Removes the observer registered from the clear-cache confirm, so later notifications do
        // not reach a destroyed fragment.
        NotificationCenter.removeObserver(cacheClearListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initBannerAd(view);
        ImageView back = (ImageView) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // Must be set before buildSettingItems and the SettingsAdapter constructor read it.
        isLoggedIn = !LanguageFragment.isNonChineseLanguage(getContext());
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new SettingsAdapter(getActivity(), this, isLoggedIn, buildSettingItems());
        adapter.notifyDataSetChanged();
        // Empty ViewStubs serve as header and footer so, with dividers enabled, lines also appear
        // above the first row and below the last. They are added before setAdapter, which older
        // platform versions require for headers.
        ViewStub commonStub = new ViewStub(getContext());
        listView.addHeaderView(commonStub);
        listView.addFooterView(new ViewStub(getContext()));
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        listView.setAdapter(adapter);

        logoutButton = view.findViewById(R.id.logout_button);
        boolean isOnline = EmojiDataLayer.getInstance().isOnline();
        // Visible only when not online, matching the logout row rule in buildSettingItems.
        logoutButton.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        // Unlike logout(), this resets the session with no confirmation, hides the button and pops
        // this fragment off the back stack.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmojiDataLayer.getInstance().resetSession();
                logoutButton.setVisibility(View.GONE);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Launches the hard-coded launcher component only when AppUtils reports the package installed;
     * otherwise a short toast is shown.
     */
    public void openTwitter() {
        String twitterPackageName = "com.twitter.android";
        String twitterLauncherName = "com.twitter.android.StartActivity";
        if (AppUtils.isPackageInstalled(getContext(), twitterPackageName)) {
            // Twitter 已安装，打开 Twitter 应用
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName componentName = new ComponentName(twitterPackageName, twitterLauncherName);
            launchIntent.setComponent(componentName);
            startActivity(launchIntent);
        } else {
            Toast.makeText(getContext(), R.string.twitter_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    // 创建一个获取设备信息的方法
    private static String getDeviceInfo(SettingsFragment settingsFragment) {
        // Returns the string cached by the last buildSettingItems run.
        return settingsFragment.deviceInfo;
    }

    public void shareLogs(String logFolderPath) {
        if (TextUtils.isEmpty(logFolderPath)) {
            Toast.makeText(getContext(), "没有日志文件", Toast.LENGTH_SHORT).show();
            return;
        }
        File logFolder = new File(logFolderPath);
        if (!logFolder.exists()) {
            return;
        }
        File[] files = logFolder.listFiles();
        ArrayList<Uri> uris = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                Uri uri = FileProvider.getUriForFile(getContext(), "com.sellelix.videoae.fileProvider", file);
                uris.add(uri);
            }
        } else {
            for (int i = 0; i < files.length; i++) {
                uris.add(Uri.fromFile(files[i]));
            }
        }
        if (!AppUtils.isPackageInstalled(getContext(), "com.tencent.mobileqq")) {
            zipAndUploadLogs(logFolderPath);
        } else {
            sendLogsToApp(getContext(), uris, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        }
    }

    /**
     * Lists the folder again, keeps only regular files and skips subdirectories, then zips them
     * into the shared log.zip path before uploading.
     */
    public void zipAndUploadLogs(String logFolderPath) {
        File logFolder = new File(logFolderPath);
        File[] files = logFolder.listFiles();
        if (files.length == 0) {
            ToastUtils.showShortToast(getContext(), "没有日志文件");
            return;
        }
        // 创建要压缩的文件列表
        List<String> filePaths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                filePaths.add(file.getAbsolutePath());
            }
        }

        // 指定压缩文件的路径
        String zipFilePath = FileUtils.getSharedFile("log.zip");
        ZipUtils.zipFiles(filePaths, zipFilePath, false, null);

        // Shown only after zipping finishes and dismissed in the upload callback whatever the
        // result.
        LoadingDialog loadingDialog = LoadingDialog.create(getContext());
        loadingDialog.show();
        EmojiDataLayer.uploadFileAsync(zipFilePath, "zip", new ResultCallback<Boolean, String>() {
            @Override
            public void onResult(Boolean result, String msg) {
                loadingDialog.dismiss();
                if (result) {
                    // On success msg is copied to the clipboard as the uploaded file's address.
                    ClipboardHelper.copyToClipboard(getContext(), msg);
                    ToastUtils.showShortToast(getContext(), "上传日志成功，地址已经拷贝到剪贴板，请粘贴给客服人员");
                } else {
                    ToastUtils.showShortToast(getContext(), "上传失败,请稍后重试");
                }
            }

        });
    }

    /**
     * Targets an explicit activity with ACTION_SEND_MULTIPLE and the MIME type "*", putting the
     * same text in subject and body. If startActivity throws, for example because the component is
     * missing, a toast is shown instead.
     */
    public static void sendLogsToApp(Context context, ArrayList<Uri> imageUriList, String pkgName, String clsName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkgName, clsName));
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*");
        String text;
        // send_log_com is chosen only when the app name equals that exact literal; a null name
        // falls through to send_log.
        if (AppSetting.getAppName() != null && AppSetting.getAppName().equals("snapgify")) {
            text = context.getString(R.string.send_log_com);
        } else {
            text = context.getString(R.string.send_log);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, text);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.no_apps_available, Toast.LENGTH_SHORT).show();
        }
    }


}
