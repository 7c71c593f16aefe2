/*
 * Drives the user profile page: it binds a fixed layout, shows either a logged-in or a logged-out
 * block, and routes many menu clicks through RegisterLoginLauncher or a one-second click throttle
 * before opening the next screen. User info and the auth token come from EmojiDataLayer, while
 * membership status and relations come from UserDataLayer, read from cache first and then
 * refreshed from the network. updateUiState rebuilds view state at bind time, on resume and
 * through login callbacks, and network callbacks hop back through ThreadPools before touching
 * views. Setup must finish bindViews before updateUiState runs, and the observer registered in
 * setupView is removed in onDestroy.
 */
package app.apprentice;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;

import com.elrirel.R;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.UserRelationsData;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;

import app.picker.ActionDialog;
import app.picker.DialogActionItem;
import app.picker.LoadingDialog;

import app.callback.ActionCallback;
import callback.ResultCallback;

import app.publish.TemplateUseHelper;

import analytics.AppSetting;
import analytics.NotificationCenter;

import app.util2.CancelToken;
import app.util2.AppLogger;
import app.util2.ObjectSerializer;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

import app.catalog.ListFragmentLauncher;
import app.catalog.MyShareNavigator;
import app.catalog.PurchaseNavigator;
import app.catalog.ShareNavigator;

import app.notice.ui.NoticeListNavigator;

import app.ui.ClipboardHelper;
import app.ui.ToastUtils;

import app.async.HideListener;

import money.MoneyPageNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import layout.user.UserVipStatus;

import fragments.FragmentCallbacks;

/**
 * View fields stay null until bindViews assigns them, so any method that touches them must run
 * after onCreateView; fragmentId is handed to the launchers and navigators that open new screens.
 */
public class UserPageFragment extends androidx.fragment.app.Fragment implements FragmentCallbacks {

    /**
     * Container id given to launchers; it is set by the one-argument constructor or restored from
     * the "fragid" saved-state key in onCreate, and it stays 0 when neither applies.
     */
    public int fragmentId;

    public boolean loaded = false;

    /**
     * Created by bindUidCopy and cleared by dismissCopyOverlay; while it is null, copying still
     * works but shows no animation.
     */
    public OverlayAnimator copySuccessOverlay;

    /**
     * Wall-clock millis of the last click accepted by runWhenLoggedInThrottled; because it starts
     * at 0, the first click always passes.
     */
    public long lastClickTime;

    /**
     * Single observer registered under five notification names in setupView; it branches on the
     * name and moves each view change onto the main thread before touching views.
     */
    public NotificationCenter.NamedObserver notificationListener = new NotificationCenter.NamedObserver() {
        /**
         * @param userInfo Depends on different notification name and could be different type
         */

        @Override
        public void onNotification(@Nullable String name, @Nullable Map<String, Object> userInfo) {

            if (TextUtils.equals(name, "UserInfoChangedNotification")) {
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        refreshUserInfo();
                    }
                });
            } else if (TextUtils.equals(name, "VipStatusChanged")) {
                // VipStatusChanged carries the status under the "value" key; a null status is
                // ignored, so the current VIP views stay as they are.
                final UserVipStatus s = (UserVipStatus) userInfo.get("value");
                if (s != null) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {

                            updateVipStatus(s);

                        }
                    });
                }


            } else if (TextUtils.equals(name, "GoodsUpdated")) {
                // GoodsUpdated only matters for the membership item: other verify ids are ignored,
                // and here the status sits under "status" rather than "value".
                String verifyid = (String) userInfo.get("verifyid");
                if ("membershipverifyid".equals(verifyid)) {
                    final UserVipStatus s = (UserVipStatus) userInfo.get("status");
                    if (s != null) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {

                                updateVipStatus(s);

                            }
                        });
                    }
                }

            } else if (TextUtils.equals(name, "UserRelationArriveFromNetWork")) {

            } else if (TextUtils.equals(name, "UserLogOff")) {

                // Logout switches straight to the logged-out blocks without rereading any user
                // data.
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoggedOutState();
                    }
                });

            }
        }
    };
    public ImageView avatarView;

    /**
     * Reads the online flag from EmojiDataLayer on every call; nothing is cached on the fragment.
     */
    public boolean isLoggedIn() {

        return EmojiDataLayer.getInstance().isOnline();
    }

    /**
     * Alias for updateUiState; the login callbacks and the user-info notification reach the view
     * rebuild through it.
     */
    public void refreshUserInfo() {
        updateUiState();
    }

    /**
     * Opens the master profile after a status login. When cached relations already name a master,
     * MasterProfileFragment shows at once; otherwise relations are force-fetched behind a spinner
     * and checked again. A false result stops here with no UI.
     */
    public void connectMasterFlow() {
        RegisterLoginLauncher.INSTANCE.loginForStatus(fragmentId,
                getFragmentManager(),
                new ResultCallback<Boolean, TYUserPublicInfo>() {
                    @Override
                    public void onResult(Boolean arg0, TYUserPublicInfo user) {
                        if (!arg0) {
                            return;
                        }
                        // The cached relations read here are what MasterProfileFragment receives
                        // when the check below passes.
                        UserRelationsData data = UserDataLayer.loadUserRelations();
                        if (checkMasterLinked(UserPageFragment.this)) {
                            MasterProfileFragment.addTo(getHostActivity().getSupportFragmentManager(), fragmentId, data);

                        } else {
                            // The spinner stays up until one of the two runnables below dismisses
                            // it. fetchRelationsThen also runs the failure runnable when there is
                            // no user info, so the dialog is not left open in that case.
                            final LoadingDialog dialog = new LoadingDialog(context);
                            dialog.setMode(LoadingDialog.MODE_SPINNER);
                            dialog.show();
                            // force=true bypasses the cache. onError never runs the callback, so
                            // on failure the second runnable dismisses the dialog.
                            fetchRelationsThen(true, new Runnable() {
                                @Override
                                public void run() {

                                    ThreadPools.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();

                                            // The cache is reread after the fetch; if it still has
                                            // no master id, the user gets the nomaster toast
                                            // instead of the profile screen.
                                            UserRelationsData d = UserDataLayer.loadUserRelations();
                                            if (checkMasterLinked(UserPageFragment.this)) {
                                                MasterProfileFragment.addTo(getHostActivity().getSupportFragmentManager(), fragmentId, d);
                                            } else {
                                                ToastUtils.showShortToast(context, R.string.nomaster);
                                            }
                                        }
                                    });
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    ThreadPools.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Assigned from the inflated view in onCreateView and setupView; getContext returns this
     * field.
     */
    public Context context;

    public TextView uidView;

    public Group unloginBlock;

    public TextView vipExpireView;

    public Group loginBlock;

    public ViewGroup buyVipContainer;

    public ViewGroup masterLinkContainer;

    public ViewGroup userAllInfoContainer;

    public ViewGroup userMessageContainer;

    /**
     * Returns the current user from EmojiDataLayer, or null; copyUserProfile relies on that null
     * check.
     */
    public TYUserPublicInfo currentUserInfo() {
        TYUserPublicInfo userInfo = EmojiDataLayer.getInstance().getUserInfo();
        return userInfo;
    }

    /**
     * Static form of hasMasterInfo, called from the anonymous callbacks in connectMasterFlow.
     */
    public static boolean checkMasterLinked(UserPageFragment page) {
        return page.hasMasterInfo();
    }

    /**
     * Warms relation data with a no-op callback. With force false it fetches only when nothing is
     * cached, so a resume with cached relations does no network work. Errors still show a toast
     * unless the status is UserCancel.
     */
    public void refreshRelations(boolean force) {
        fetchRelationsThen(force, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Returns the field set in onCreateView and setupView rather than the fragment's host context,
     * so it is null before the view is created.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Passing null means the login only refreshes the page, because RefreshThenRunCallback skips a
     * null runnable.
     */
    public void requireLogin() {
        ensureLoggedIn(null);
    }

    /**
     * ensure login , the execute the runnable
     */
    public void ensureLoggedIn(final Runnable runnable) {

        // The runnable may be null; when given, it runs on the UI thread after refreshUserInfo,
        // once the launcher reports a user.
        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                getHostActivity().getSupportFragmentManager(),
                new RefreshThenRunCallback(UserPageFragment.this, runnable));
    }

    public void onLoggedInAction() {


    }


    /**
     * Needs every view field bound: it runs at the end of bindViews, after masterLinkContainer and
     * uidView exist.
     */
    public void updateUiState() {
        if (isLoggedIn()) {
            this.showLoggedOutState();
        } else {

            // Shows the account block; the master link row is hidden on Google Play builds, the
            // same rule bindViews and bindMenuClicks apply.
            unloginBlock.setVisibility(View.GONE);
            loginBlock.setVisibility(View.VISIBLE);
            if (!AppSetting.isGooglePlay()) {
                masterLinkContainer.setVisibility(View.VISIBLE);

            } else {
                masterLinkContainer.setVisibility(View.GONE);
            }
            // refreshUserData already applies the cached membership status, so
            // loadVipStatus(false) only goes to the network when no status is cached.
            refreshUserData();
            loadVipStatus(false);
        }
    }

    /**
     * loginBlock becomes INVISIBLE, so it keeps its layout space, while the two VIP rows become
     * GONE and collapse.
     */
    public void showLoggedOutState() {
        unloginBlock.setVisibility(View.VISIBLE);
        loginBlock.setVisibility(View.INVISIBLE);
        vipExpireView.setVisibility(View.GONE);
        buyVipContainer.setVisibility(View.GONE);
    }


    /**
     * run the runnable when logged in, ignoring clicks within one second of the last one
     */
    public void runWhenLoggedInThrottled(Runnable runnable) {

        // Example: an accepted click at 5000 ms sets lastClickTime. A click at 5600 gives a delta
        // of 600 and is dropped, and one at 6100 gives 1100 and passes. Dropped clicks do not move
        // the timestamp.
        long now = System.currentTimeMillis();
        long delta = now - lastClickTime;
        if (delta < 1000) {
            return;
        }

        // The timestamp is taken before the action runs, so the one-second window starts even if
        // the login flow is then cancelled.
        lastClickTime = System.currentTimeMillis();

        if (isLoggedIn()) {
            RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                    getHostActivity().getSupportFragmentManager(),
                    new LoginRefreshCallback(UserPageFragment.this, runnable));
        } else {
            runnable.run();

        }
    }


    /**
     * Two-entry action sheet. Switch account runs a login-for-result through
     * MasterRefreshRunnable, which then refreshes the page and forces a VIP reload. Modify profile
     * goes through the throttled openEditProfile.
     */
    public void showAccountMenu() {

        List<DialogActionItem> cmds = new ArrayList<DialogActionItem>();
        cmds.add(new DialogActionItem(context.getString(R.string.switch_account), new MasterRefreshRunnable(UserPageFragment.this), false));
        cmds.add(new DialogActionItem(context.getString(R.string.modify_profile), new Runnable() {
            @Override
            public void run() {

                openEditProfile();
            }
        }, false));

        new ActionDialog(getContext(), cmds).show();
    }

    /**
     * Set in setupView; getHostActivity falls back to it, and the login-gated open methods take
     * their fragment manager from it.
     */
    public FragmentActivity activity;

    /**
     * Falls back to the activity saved in setupView when the fragment is not attached, so
     * callbacks that arrive after detach can still reach a fragment manager. It returns null when
     * the fragment is detached and no activity was stored.
     */
    public FragmentActivity getHostActivity() {

        if (getActivity() != null) {
            return getActivity();
        } else {
            return activity;
        }
    }

    /**
     * Called by MasterRefreshCallback after an account switch; it rebuilds the same UI state as
     * refreshUserInfo.
     */
    public void refreshAfterMasterChange() {
        refreshUserInfo();
    }


    /**
     * Posts to the UI thread itself, so network callbacks can call it directly. A null or invalid
     * status is treated as no membership: the buy banner shows and the expiry line hides.
     */
    public void updateVipStatus(final UserVipStatus status) {

        ThreadPools.runOnUiThread(() -> {

            if (status != null && status.isValid()) {
                buyVipContainer.setVisibility(View.GONE);
                vipExpireView.setVisibility(View.VISIBLE);
                showVipExpireText(status);
            } else {
                buyVipContainer.setVisibility(View.VISIBLE);
                vipExpireView.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Lifetime members get a fixed label. Otherwise the me_vipexpire text is followed directly by
     * the formatted expiry date, with no separator added here. It must run on the UI thread, which
     * updateVipStatus ensures.
     */
    public void showVipExpireText(UserVipStatus status) {
        if (status.isLifeTime()) {
            vipExpireView.setText(R.string.me_lifetime);
        } else {
            String data = getString(R.string.me_vipexpire) + TimeFormats.formatDate(status.getExpiredDate());
            vipExpireView.setText(data);
        }
    }

    /**
     * Stores the context and host activity before binding, because getContext and getHostActivity
     * read these fields. It then binds the views and registers the observer for its five names.
     * The avatar load at the end runs only when the user info read at the top was non-null.
     */
    public void setupView(FragmentActivity activity, View view) {
        context = view.getContext();
        this.activity = activity;

        TYUserPublicInfo userInfo = null;
        if (!isLoggedIn()) {
            userInfo = EmojiDataLayer.getInstance().getUserInfo();


        }
        // onBindViews runs first as an empty hook; bindViews then looks up the views, wires the
        // clicks and calls updateUiState.
        onBindViews(view);
        bindViews(view);

        // All five names route to the same notificationListener, which branches on the name.
        NotificationCenter.observe("UserInfoChangedNotification", notificationListener);
        NotificationCenter.observe("VipStatusChanged", notificationListener);
        NotificationCenter.observe("GoodsUpdated", notificationListener);
        NotificationCenter.observe("UserRelationArriveFromNetWork", notificationListener);
        NotificationCenter.observe("UserLogOff", notificationListener);

        if (userInfo != null) {
            loadAvatar();
        }
    }

    public void onBindViews(View view) {

    }

    /**
     * Order matters here. bindUidCopy must set uidView, and masterLinkContainer must be found,
     * before updateUiState runs, because refreshUserData writes the nickname into uidView and the
     * logged-in branch toggles masterLinkContainer. bindMenuClicks runs after the first UI
     * refresh.
     */
    public void bindViews(View view) {

        avatarView = view.findViewById(R.id.login_userPic);

        // Sets uidView and the copy overlay, first dismissing any overlay left from an earlier
        // view.
        bindUidCopy(view);


        unloginBlock = view.findViewById(R.id.unlogin_userblock);
        vipExpireView = view.findViewById(R.id.vip_expire_time);

        loginBlock = view.findViewById(R.id.loginblock);
        buyVipContainer = view.findViewById(R.id.buyvipcontainer);
        userAllInfoContainer = view.findViewById(R.id.user_all_info);
        userMessageContainer = view.findViewById(R.id.user_message);
        view.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingClick();
            }
        });

        buyVipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVipBannerClick();
            }
        });

        masterLinkContainer = view.findViewById(R.id.masterlinkcontainer);
        // Google Play builds hide the master link row; updateUiState repeats this rule on each
        // refresh.
        if (!AppSetting.isGooglePlay()) {
            masterLinkContainer.setVisibility(View.VISIBLE);

        } else {
            masterLinkContainer.setVisibility(View.GONE);
        }
        View masterLinkButton = view.findViewById(R.id.textView105);
        masterLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onMasterLinkClick();
            }
        });

        // Tapping the avatar opens the switch-account and edit-profile sheet.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAccountMenu();
            }
        });

        // Notices open through the throttled wrapper, so a second tap within a second is ignored.
        // requireActivity throws if the fragment is detached when the action runs.
        userMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runWhenLoggedInThrottled(new Runnable() {
                    @Override
                    public void run() {

                        NoticeListNavigator.INSTANCE.showNoticeList(requireActivity(), getFragmentId(), null);

                    }
                });
            }
        });

        // The logged-out avatar and id views both start the login flow.
        bindUnloginClicks(view);

        updateUiState();

        bindMenuClicks(view);

    }

    /**
     * Fills the logged-in block in two passes. The cached membership status is applied first so
     * the VIP rows render at once, then a network query overwrites it. Errors from that query are
     * ignored, which leaves the cached state on screen.
     */
    public void refreshUserData() {

        loadAvatar();

        TYUserPublicInfo userInfo = EmojiDataLayer.getInstance().getUserInfo();
        if (userInfo != null) {
            // uidView shows the nickname, not the user id; tapping it copies the whole profile.
            uidView.setText(userInfo.nickName);
        }

        UserVipStatus v = UserDataLayer.getMembershipStatus();
        updateVipStatus(v);


        // Relations are refreshed only outside Google Play builds, where the master rows are
        // shown; with force false there is no fetch when relations are already cached.
        if (!AppSetting.isGooglePlay()) {
            refreshRelations(false);

        }

        UserDataLayer.queryMembershipStatus(true, new UserDataLayer.ResultCallback<MyHttpReturnValue<UserVipStatus>>() {

            @Override
            public void onError(TYJsonStatusRes error) {

            }

            @Override
            public void onSuccess(MyHttpReturnValue<UserVipStatus> data) {

                updateVipStatus(data.value);
            }
        });

    }


    public void onMasterLinkClick() {

        if (isLoggedIn()) {
            ensureLoggedIn(new Runnable() {
                @Override
                public void run() {
                    onLoggedInAction();
                }
            });
        } else {
            onLoggedInAction();
        }

    }

    public void onSettingClick() {

    }

    public void onVipBannerClick() {

        openVipPage();
    }

    public void bindUnloginClicks(View view) {
        View v = view.findViewById(R.id.unlogin_userPic);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireLogin();
            }
        });

        View v2 = view.findViewById(R.id.unlogin_id);
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireLogin();
            }
        });
    }

    /**
     * Binds the logged-in user to masterId after a status login. Each path ends with exactly one
     * listener.onHide(): no user, the same id as the master, an existing master, or either outcome
     * of the connect request. The isLogged flag is not consulted; only a null user stops the flow.
     */
    public static void connectMaster(FragmentActivity activity, int fragmentId, final String masterId, final HideListener listener) {

        RegisterLoginLauncher.INSTANCE.loginForStatus(fragmentId, activity.getSupportFragmentManager(), new ResultCallback<Boolean, TYUserPublicInfo>() {
            @Override
            public void onResult(Boolean isLogged, TYUserPublicInfo user) {

                if (user == null) {
                    if (listener != null) {
                        listener.onHide();
                    }
                    return;
                }

                // Connecting a user to themselves is refused locally, before any request is made.
                if (TextUtils.equals(user.userId, masterId)) {
                    AppLogger.error("user_page", "master id is the same with login user");
                    if (listener != null) {
                        listener.onHide();
                    }
                    return;
                }

                // An existing master blocks a second link. This is checked through
                // UserDataLayer.hasMaster, not through hasMasterInfo.
                if (UserDataLayer.hasMaster()) {
                    AppLogger.error("user_page", "has master");
                    if (listener != null) {
                        listener.onHide();
                    }
                } else {
                    UserDataLayer.connectMaster(masterId, new UserDataLayer.ResultCallback<MyHttpReturnValue<UserRelationsData>>() {
                        @Override
                        public void onError(TYJsonStatusRes result) {

                            AppLogger.error("user_page", "connect master:%s,failed, result:%s", masterId, result.toString());
                            // Both outcomes post onHide to the UI thread, and each logs the master
                            // id together with the result.
                            ThreadPools.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (listener != null) {
                                        listener.onHide();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(MyHttpReturnValue<UserRelationsData> result) {


                            AppLogger.error("user_page", "connect master:%s,succeed, result:%s", masterId, result.toString());
                            ThreadPools.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (listener != null) {
                                        listener.onHide();
                                    }
                                }
                            });

                        }
                    });
                }


            }
        });

    }

    /**
     * Static entry points used by bindMenuClicks; each one just forwards to the matching instance
     * method.
     */
    public static void onVipPromoteClick(UserPageFragment page) {
        page.openVipPromote();
    }

    public static void onShareContainerClick(UserPageFragment page) {
        page.openShare();
    }

    public static void onMyPublishClick(UserPageFragment page) {


        page.openPublishList();
    }

    public static void onFavoriteClick(UserPageFragment page) {

        page.openFavorites();

    }


    /**
     * Loads the user's image URL with the default cancel token. Only a finished load replaces the
     * avatar, so progress and failures leave the current picture in place. It does nothing when
     * there is no user info.
     */
    public void loadAvatar() {

        TYUserPublicInfo userInfo = EmojiDataLayer.getInstance().getUserInfo();
        if (userInfo != null) {


            MyImageManage.getInstance().loadImageWithListener(userInfo.userImageUrl, CancelToken.DEFAULT, new MyImageManage.ImageLoadListener() {
                @Override
                public void onFinish(final String forLoadingUrl, String path, Drawable drawable) {

                    avatarView.setImageDrawable(drawable);
                }

                @Override
                public void onProgress(String forLoadingUrl, float progress) {

                }

                @Override
                public void onFailed(String forLoadingUrl, Exception error, Drawable resavableDrawable) {

                }
            });


        }

    }

    /**
     * With loadFromNetWork false and a cached status present, this does nothing, not even a
     * redraw. Otherwise it queries the network and applies the result through updateVipStatus.
     * Example: onResume passes true and always queries, while updateUiState passes false and
     * queries only when the cache is empty.
     */
    public void loadVipStatus(boolean loadFromNetWork) {
        UserVipStatus v = UserDataLayer.getMembershipStatus();
        if (loadFromNetWork || v == null) {


            UserDataLayer.queryMembershipStatus(true, new UserDataLayer.ResultCallback<MyHttpReturnValue<UserVipStatus>>() {

                @Override
                public void onError(TYJsonStatusRes error) {

                }

                @Override
                public void onSuccess(MyHttpReturnValue<UserVipStatus> data) {

                    updateVipStatus(data.value);
                }
            });
        }


    }

    /**
     * Resets the animation and drops the reference, so repeat calls do nothing and copyUserProfile
     * shows no animation until bindUidCopy creates a new overlay.
     */
    public void dismissCopyOverlay() {
        if (copySuccessOverlay != null) {
            copySuccessOverlay.reset();

            copySuccessOverlay = null;
        }
    }

    public void bindUidCopy(View rootView) {
        dismissCopyOverlay();
        uidView = rootView.findViewById(R.id.login_uid);
        // The overlay wraps the copy-success view of this root, and one listener serves both the
        // id text and the copy button.
        copySuccessOverlay = new OverlayAnimator(rootView.findViewById(R.id.profile_copy_success_overlay));
        View.OnClickListener listener = v -> copyUserProfile();
        uidView.setOnClickListener(listener);
        rootView.findViewById(R.id.copy_user_profile).setOnClickListener(listener);
    }

    public void copyUserProfile() {
        TYUserPublicInfo userInfo = currentUserInfo();
        if (userInfo != null) {
            // Copies the full profile serialized as JSON, not just the id; without user info
            // nothing happens.
            String data = ObjectSerializer.toJson3(userInfo);
            ClipboardHelper.copyToClipboard(getContext(), data);
            if (copySuccessOverlay != null) {
                copySuccessOverlay.showThenFade();
            }
        }
    }

    /**
     * User info is read when the action runs, after any login, not at the moment of the click. All
     * throttled actions share lastClickTime, so a VIP tap blocks a notice tap within the same
     * second.
     */
    public void openVipPage() {
        runWhenLoggedInThrottled(new Runnable() {
            @Override
            public void run() {
                TYUserPublicInfo info = EmojiDataLayer.getInstance().getUserInfo();
                BuyVipFragment.addTo(getHostActivity().getSupportFragmentManager(), fragmentId, info);
            }
        });

    }

    public void openAppeticeList() {
        runWhenLoggedInThrottled(new Runnable() {
            @Override
            public void run() {
                String tk = EmojiDataLayer.getInstance().getAuthToken();
                // The apprentice list gets the auth token rather than the user info object.
                ApprenticeListFragment.newInstance(getHostActivity().getSupportFragmentManager(), fragmentId, tk);
            }
        });

    }

    public void openMoneyPage() {
        runWhenLoggedInThrottled(new Runnable() {
            @Override
            public void run() {
                TYUserPublicInfo info = EmojiDataLayer.getInstance().getUserInfo();
                MoneyPageNavigator.open(getHostActivity().getSupportFragmentManager(), fragmentId, info);
            }
        });
    }

    /**
     * Reached from both the account menu and the edit row, and it shares the same throttle window
     * as the other throttled actions.
     */
    public void openEditProfile() {
        runWhenLoggedInThrottled(new Runnable() {
            @Override
            public void run() {
                TYUserPublicInfo info2 = EmojiDataLayer.getInstance().getUserInfo();
                UserInfoFragment.showFragment(getHostActivity().getSupportFragmentManager(), info2, fragmentId);
            }
        });
    }

    public void openHelp() {
        Uri uri = Uri.parse("http://www.app-help.example/Memberhelp/help.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starts the view intent only if some activity resolves it. Any exception from the lookup
        // or the launch is swallowed, so a missing handler fails silently.
        try {
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                getHostActivity().startActivity(intent);
            }
        } catch (Exception e) {
        }

    }

    public final void openMyShare() {

        // Unlike the throttled open methods, these login-gated openers take the fragment manager
        // from the activity field, so setupView must have run first. Each one navigates from the
        // login callback with no click throttle.
        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                activity.getSupportFragmentManager(),
                new ActionCallback<TYUserPublicInfo>() {
                    @Override
                    public void doAction(TYUserPublicInfo arg) {
                        MyShareNavigator.open(activity, fragmentId);
                    }
                });
    }

    public final void openShare() {

        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                activity.getSupportFragmentManager(),
                new ActionCallback<TYUserPublicInfo>() {
                    @Override
                    public void doAction(TYUserPublicInfo arg) {
                        ShareNavigator.open(fragmentId, activity);
                    }
                });
    }

    public final void openVipPromote() {

        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                activity.getSupportFragmentManager(),
                new ActionCallback<TYUserPublicInfo>() {
                    @Override
                    public void doAction(TYUserPublicInfo arg) {
                        // Skips navigation when the callback gives no user; otherwise it passes
                        // that user's id.
                        if (arg != null) {
                            PromoteEarningLauncher.INSTANCE.openPromoteEarning(getHostActivity().getSupportFragmentManager(), fragmentId, arg.userId);
                        }

                    }
                });
    }

    public final void openFavorites() {
        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                activity.getSupportFragmentManager(),
                new ActionCallback<TYUserPublicInfo>() {
                    @Override
                    public void doAction(TYUserPublicInfo arg) {
                        ListFragmentLauncher.openListFragment(activity, fragmentId);
                    }
                });
    }

    public final void openPublishList() {
        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                activity.getSupportFragmentManager(),
                new ActionCallback<TYUserPublicInfo>() {
                    @Override
                    public void doAction(TYUserPublicInfo arg) {
                        // The title is the on-sell tab string, resolved when the callback fires;
                        // getString needs the fragment to be attached at that moment.
                        String title = getString(R.string.tab_onsell);

                        TemplateUseHelper.showMyPublishsFragment(fragmentId, activity, title);
                    }
                });
    }

    public final void openMyPurchase() {


        RegisterLoginLauncher.INSTANCE.loginForUser(fragmentId,
                activity.getSupportFragmentManager(),
                new ActionCallback<TYUserPublicInfo>() {
                    @Override
                    public void doAction(TYUserPublicInfo arg) {
                        PurchaseNavigator.open(activity, fragmentId);

                    }
                });


    }

    public static void onMyPurchaseClick(UserPageFragment page) {


        page.openMyPurchase();


    }

    public static void onMyShareClick(UserPageFragment page) {

        page.openMyShare();
    }

    /**
     * Without a failure runnable, errors only show a toast and a missing user does nothing at all,
     * so the callback may never run.
     */
    public void fetchRelationsThen(final boolean force, final Runnable callback) {
        fetchRelationsThen(force, callback, null);
    }

    /**
     * Runs the callback at once, on the caller's thread, when relations are cached and force is
     * false. Otherwise it fetches for the current user if there is one, or else runs onFailure.
     * Example: force false with a cache runs the callback now; force true with a user goes to the
     * network, then runs the callback or onFailure; no user runs onFailure only. The callback gets
     * no data, so callers reread the cache.
     */
    private void fetchRelationsThen(final boolean force, final Runnable callback, final Runnable onFailure) {
        UserRelationsData userRelationsData = UserDataLayer.loadUserRelations();
        if (userRelationsData == null || force) {
            TYUserPublicInfo userInfo = EmojiDataLayer.getInstance().getUserInfo();
            if (userInfo != null) {


                UserDataLayer.fetchUserRelations(userInfo.userId, force, new UserDataLayer.ResultCallback<MyHttpReturnValue<UserRelationsData>>() {

                    @Override
                    public void onError(TYJsonStatusRes error) {
                        // onFailure runs before the UserCancel check, so a cancelled request still
                        // releases the caller's spinner; only the toast is suppressed.
                        if (onFailure != null) {
                            onFailure.run();
                        }
                        String statusdesc = error.statusdesc;
                        if (statusdesc != null) {
                            if (statusdesc.equals("UserCancel")) {
                                return;
                            }


                        }

                        // Any other error shows the failure string followed by the error's
                        // toString.
                        String builder = getContext().getString(R.string.failedtogetuserrelation) + error.toString();
                        Toast.makeText(getContext(), builder, Toast.LENGTH_SHORT).show();


                    }

                    @Override
                    public void onSuccess(MyHttpReturnValue<UserRelationsData> data) {

                        if (callback != null) {
                            callback.run();
                        }

                    }
                });
            } else if (onFailure != null) {
                onFailure.run();
            }
        } else if (callback != null) {
            callback.run();
        }
    }

    /**
     * Returns true only when cached relations exist and name a master with a non-empty user id; no
     * network call is made.
     */
    public final boolean hasMasterInfo() {
        UserRelationsData d = UserDataLayer.loadUserRelations();
        if (d != null) {
            if (d.masterPublicInfo != null && !TextUtils.isEmpty(d.masterPublicInfo.userId)) {
                return true;

            }

        }
        return false;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    /**
     * The fragmentId given here survives recreation through onSaveInstanceState.
     */
    public UserPageFragment(int fragmentId) {
        this.fragmentId = fragmentId;
    }

    /**
     * No-argument form used when the system recreates the fragment; fragmentId then comes back in
     * onCreate.
     */
    public UserPageFragment() {

    }

    /**
     * Google Play builds hide the master, apprentice, share and promote rows and leave them
     * without listeners. The other rows get their click handlers on every build.
     */
    public void bindMenuClicks(View view) {
        view.findViewById(R.id.edit_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditProfile();

            }
        });

        View myMasterContainer = view.findViewById(R.id.mymaster_container);
        View myAppreticeContainer = view.findViewById(R.id.my_appetice_container);
        View moneyContainer = view.findViewById(R.id.money_container);
        View shareContainer = view.findViewById(R.id.share_container);
        View vipPromoteContainer = view.findViewById(R.id.vip_promote_container);

        moneyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoneyPage();

            }
        });

        if (!AppSetting.isGooglePlay()) {
            myMasterContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectMasterFlow();

                }
            });
            myAppreticeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAppeticeList();

                }
            });

            shareContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onShareContainerClick(UserPageFragment.this);

                }
            });

            vipPromoteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onVipPromoteClick(UserPageFragment.this);

                }
            });

        } else {
            myMasterContainer.setVisibility(View.GONE);
            myAppreticeContainer.setVisibility(View.GONE);
            shareContainer.setVisibility(View.GONE);
            vipPromoteContainer.setVisibility(View.GONE);
        }


        View vipContainer = view.findViewById(R.id.vip_container);
        vipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVipPage();
            }
        });

        View sendResourceContainer = view.findViewById(R.id.send_res_container);

        //发送资源
        sendResourceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SendResourceLauncher.INSTANCE.openSendResource(getActivity().getSupportFragmentManager(), fragmentId);

            }
        });

        //接收资源
        view.findViewById(R.id.recv_res_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ReceiveListLauncher.INSTANCE.openReceiveList(getActivity().getSupportFragmentManager(), fragmentId);
            }
        });

        //帮助文档
        view.findViewById(R.id.help_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();
            }
        });

        //发布列表
        View myPublishContainer = view.findViewById(R.id.my_publish_container);
        myPublishContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyPublishClick(UserPageFragment.this);
            }
        });
        View favoriteContainer = view.findViewById(R.id.favorite_container);
        favoriteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFavoriteClick(UserPageFragment.this);
            }
        });

        view.findViewById(R.id.my_purchase_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyPurchaseClick(UserPageFragment.this);
            }
        });

        view.findViewById(R.id.my_share_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMyShareClick(UserPageFragment.this);
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                                     ViewGroup container,
                             @Nullable
                                     Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_user_page, container, false);

        context = view.getContext();

        // setupView receives the attached activity and keeps it for getHostActivity.
        setupView(super.getActivity(), view);


        return view;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // 0 is treated as no saved id, so a missing key leaves the constructor's value in
            // place.
            int frag = savedInstanceState.getInt("fragid", 0);


            if (frag != 0) {
                fragmentId = frag;
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the observer registration made in setupView.
        NotificationCenter.removeObserver(notificationListener);
    }

    @Override
    public void onDestroyView() {

        // Resets the overlay animation before the view goes away, because the overlay wraps a view
        // of this layout.
        dismissCopyOverlay();
        super.onDestroyView();


    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rebuilds the page, forces a fresh VIP query, refreshes relations only if
        // none are cached, and asks EmojiDataLayer to update its settings.
        updateUiState();

        loadVipStatus(true);
        refreshRelations(false);
        EmojiDataLayer.getInstance().updateMineSettings();


    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        AppLogger.error("user_page", "onSaveinst");
        // Read back in onCreate under the same key.
        saveInstanceState.putInt("fragid", fragmentId);

    }

}
