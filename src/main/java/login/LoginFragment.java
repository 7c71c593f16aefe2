/*
 * Shows a sign-in page inside a fragment container, offering QQ, WeChat and phone sign-in behind
 * an agreement checkbox, in two modes. In the normal mode, the static show and ensure methods add
 * the page to the back stack with an OnFinishListener. The page observes its own
 * LOGIN_FINISH_EVENT and LOGIN_CENCLE_EVENT notifications to pop itself and run that listener. In
 * phone-proof mode, built by createPhoneProof, the page only collects QQ or WeChat credentials
 * from the allowed providers and hands them back once through finishLogin. finishLogin drops the
 * credentials if the signed-in user or the phone-auth revision changed in the meantime. A static
 * shown flag, set in onCreateView and cleared in onDestroy, makes the static show methods refuse a
 * second page, and QQ results reach the page through an activity-result listener registered on the
 * current activity and removed on detach.
 */
package login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.elrirel.MyBaseActivity;
import com.elrirel.R;
import com.elrirel.data.TYExternalLoginData;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.eTYGender;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.mode.MyImageManage;
import com.elrirel.network.HttpManage;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import app.base.PageTrackingFragment;

import app.callback.ActionCallback;
import callback.ResultCallback;

import app.apprentice.OnFinishListener;
import app.apprentice.ServiceAgreementDialog;

import app.config.IntentResultHandler;
import app.config.MakerHub;

import app.login.ChineseLoginKt;
import app.login.UserPicUploader;

import fragments.FragmentCallbacks;

import phoneauth.AgreementLinks;
import phoneauth.Cancellable;
import phoneauth.OAuthCallbacks;
import phoneauth.PhoneAuthApi;
import phoneauth.PhoneAuthFragment;

import analytics.AnalyticsTracker;
import analytics.AppSetting;
import analytics.NotificationCenter;

import app.share.BaseUiListener;
import app.share.ShareManage;

import app.analytics.LoginTracker;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The static factory methods set containerId, the mode and the callbacks on a new instance before
 * committing it; onCreateView reads them afterwards.
 */
public class LoginFragment extends PageTrackingFragment implements FragmentCallbacks {
    /**
     * Records the normal-mode funnel: logEntry on view creation, start(provider) on a button
     * press, then succeed, fail or cancel; onDestroy also calls cancel.
     */
    private final LoginTracker loginTracker = new LoginTracker();

    /**
     * Static, so it is shared by all instances; it is true from onCreateView until onDestroy, and
     * while it is true the static show and ensure methods return without adding a page and without
     * calling their callback.
     */
    private static boolean shown;

    private ImageView qqButton;
    private ImageView wechatButton;
    private ImageView fallbackButton;

    private Tencent tencent;
    private CheckBox agreeCheckBox;
    private OnFinishListener finishCallback;
    private final String scope = "all";
    /**
     * Captured from canExit in onCreateView, just before night mode is forced off, and passed back
     * to setNightMode in onDetach.
     */
    private boolean savedOptionState = false;//进入登录页面之前 activity 的状态，离开时恢复
    /**
     * Kept so onDetach can remove the same handler it added to the activity.
     */
    private IntentResultHandler resultListener;
    /**
     * First set by createPhoneProof, then re-read from the "phoneProof" argument in onCreateView;
     * it selects the credential-only behaviour in every login path.
     */
    private boolean isPhoneProof;
    /**
     * Phone-proof result sink; finishLogin takes it and nulls it, and the cancel handle nulls it,
     * so it is invoked at most once.
     */
    ActionCallback<TYExternalLoginData> callback;
    /**
     * Once true, finishLogin and both provider login methods stop doing anything in phone-proof
     * mode; finishLogin and the cancel handle set it.
     */
    private boolean finished;
    /**
     * Only the strings "qq" and "wechat" are checked; a null list hides both provider buttons and
     * blocks both login methods in phone-proof mode.
     */
    private List<String> allowedProviders;
    /**
     * Snapshot of the signed-in user id when the phone-proof page was created; finishLogin
     * compares it with the current user id.
     */
    private String cachedUserId;
    /**
     * Phone-auth revision at creation; a different revision at finish time makes finishLogin
     * return null instead of the credentials.
     */
    private long sessionId;
    /**
     * Pending WeChat state token from OAuthCallbacks.beginLogin; it stays null until a phone-proof
     * WeChat login starts, and is cleared on finish or cancel.
     */
    private String stateKey;

    /**
     * Registered in onViewCreated and removed in onDestroyView, so "PhoneLoginSettingChanged"
     * updates the phone button only while a view exists.
     */
    private final NotificationCenter.NamedObserver pageChangedListener = (name, userInfo) -> updatePhoneLoginButton();

    /**
     * Created by QqAuthListener from the auth response (token, openid, provider), then completed
     * with nickname, picture and gender by QqUserInfoListener before loginWithQqInfo sends it.
     */
    private TYExternalLoginData externalData;

    /**
     * Default container; onCreateView replaces it with the fragment's own id when non-zero, and it
     * is where agreement dialogs and the phone auth page are opened.
     */
    private int containerId = R.id.fragment_container;

    /**
     * Held in a field so the QQ user-info request object stays referenced while its listener is
     * pending.
     */
    private UserInfo qqUserInfo;
    private IUiListener userInfoListener = new QqUserInfoListener();
    private IUiListener qqAuthListener = new QqAuthListener();

    public LoginFragment() {
        super("登陆页面");
    }

    /**
     * Adds a phone-proof page and returns a handle that cancels it; the callback later receives
     * the QQ or WeChat credentials, or null on cancel, failure or a changed session.
     */
    public static Cancellable createPhoneProof(int containerId, FragmentManager manager, List<String> allowedProviders, ActionCallback<TYExternalLoginData> cb) {
        LoginFragment f = new LoginFragment();
        f.containerId = containerId;
        f.isPhoneProof = true;
        f.allowedProviders = allowedProviders;
        f.callback = cb;
        // With no current user, cachedUserId is null, and finishLogin then accepts credentials
        // only if there is still no user at finish time.
        TYUserPublicInfo user = EmojiDataLayer.getInstance().getCurrentUser();
        f.cachedUserId = user == null ? null : user.userId;
        f.sessionId = PhoneAuthApi.currentRevision();
        Bundle args = new Bundle();
        args.putBoolean("phoneProof", true);
        f.setArguments(args);

        // FragmentManager commit() throws once state is saved, so in that case the callback gets
        // null at once and the returned handle does nothing.
        if (manager.isStateSaved()) {
            cb.doAction(null);
            return () -> {};
        }

        // nanoTime makes each page's back-stack name distinct, so the inclusive pop in the handle
        // removes only this page and whatever was stacked above it.
        String tag = "phone-provider-" + System.nanoTime();
        manager.beginTransaction().add(containerId, f, tag).addToBackStack(tag).commit();
        return () -> {
            // Marking finished and dropping the callback first means the later onDestroy call to
            // finishLogin returns early, so a cancelled caller is never called back.
            f.finished = true;
            f.callback = null;
            OAuthCallbacks.clearPending(f.stateKey);
            if (!manager.isStateSaved()) {
                manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        };
    }

    /**
     * Handles both login notifications once per instance: posts to the main thread, unregisters
     * itself, pops the top back-stack entry unless state is saved, and runs finishCallback only
     * for the finish event.
     */
    private NotificationCenter.NamedObserver loginEventListener = new NotificationCenter.NamedObserver() {

        @Override
        public void onNotification(String name, Map<String, Object> userInfo) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        // eventBusy is never reset, so the first finish or cancel event wins and
                        // any later one is ignored even before unregistering takes effect.
                        if (eventBusy) {
                            return;
                        }
                        eventBusy = true;
                        AppLogger.info("RegisterLoginFragment", "onNotification,login event:%s", name);
                        unregisterEvents();
                        if (!isDetached()) {
                            // Once the state is saved the page stays; onResume pops it when signed in.
                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null
                                    && !getActivity().getSupportFragmentManager().isStateSaved()) {
                                getActivity().getSupportFragmentManager().popBackStack();

                            }
                        }
                        // On the cancel event the page is popped but finishCallback is not run, so
                        // the ensure and showLoginWithResult callbacks do not fire in that case.
                        if (name.equals("LOGIN_FINISH_EVENT")) {
                            if (finishCallback != null) {
                                finishCallback.onFinish();
                                finishCallback = null;
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error("RegisterLoginFragment", e);
                    }
                }
            });

        }

    };

    /**
     * Guard for loginEventListener; only read and written on the main thread, inside the posted
     * Runnable.
     */
    boolean eventBusy = false;

    /**
     * Called only in normal mode (see onCreateView), so phone-proof pages ignore these
     * notifications.
     */
    private void registerEvents() {
        NotificationCenter.observe("LOGIN_FINISH_EVENT", loginEventListener);
        NotificationCenter.observe("LOGIN_CENCLE_EVENT", loginEventListener);
    }

    private void unregisterEvents() {
        if (loginEventListener != null) {
            NotificationCenter.removeObserver(loginEventListener);
        }
    }

    /**
     * 确保已登录，未登录时拉起登录页面，登录成功后回调用户信息。
     * @param containerId fragment容器id
     * @param manager fragmentmanager
     * @param callback 登录结果
     */
    public static void ensureLogin(int containerId, FragmentManager manager, final ActionCallback<TYUserPublicInfo> callback) {
        // Returns with no callback while a page is shown; if already signed in, the callback runs
        // synchronously with the current user, otherwise only after a finish event that leaves the
        // data layer signed in.
        if (shown) {
            AppLogger.info("RegisterLoginFragment", "login fragment is show");
            return;
        }
        // A cached current user is ignored when the data layer reports logged out, so both
        // conditions must hold to skip the page.
        boolean loggedOut = EmojiDataLayer.getInstance().isLoggedOut();
        TYUserPublicInfo userPublicInfo = null;
        if (!loggedOut) {
            userPublicInfo = EmojiDataLayer.getInstance().getCurrentUser();
        }
        if (userPublicInfo == null || loggedOut) {
            //pop login fragment
            showLoginFragment(containerId, manager, new OnFinishListener() {
                @Override
                public void onFinish() {
                    ThreadPools.runOnUiThread(() -> {
                        // State is re-read after the page finished; if still logged out, the
                        // callback is simply not invoked.
                        boolean loggedOut = EmojiDataLayer.getInstance().isLoggedOut();
                        TYUserPublicInfo userPublicInfo = null;
                        userPublicInfo = EmojiDataLayer.getInstance().getCurrentUser();
                        if (!loggedOut) {
                            callback.doAction(userPublicInfo);
                        }
                    });
                }
            });
        } else {
            callback.doAction(userPublicInfo);
        }
    }

    /**
     * 确保已登录，已登录时不会拉起登录页面。
     * 回调的有两个参数，参数一表示是否已登录，参数二是用户信息。
     * @param containerId fragment容器id
     * @param manager fragmentmanager
     * @param callback 登录结果
     */
    public static void ensureLoginWithResult(int containerId, FragmentManager manager, final ResultCallback<Boolean, TYUserPublicInfo> callback) {
        // Like ensureLogin, but the callback receives an explicit status; the false branch is
        // reached only if the finish event arrives while the data layer still reports logged out.
        if (shown) {
            AppLogger.info("RegisterLoginFragment", "login fragment is show");
            return;
        }
        boolean loggedOut = EmojiDataLayer.getInstance().isLoggedOut();
        TYUserPublicInfo userPublicInfo = null;
        if (!loggedOut) {
            userPublicInfo = EmojiDataLayer.getInstance().getCurrentUser();
        }
        if (userPublicInfo == null || loggedOut) {
            //pop login fragment
            showLoginFragment(containerId, manager, new OnFinishListener() {
                @Override
                public void onFinish() {
                    ThreadPools.runOnUiThread(() -> {
                        boolean loggedOut = EmojiDataLayer.getInstance().isLoggedOut();
                        TYUserPublicInfo userPublicInfo = EmojiDataLayer.getInstance().getCurrentUser();
                        if (!loggedOut) {
                            callback.onResult(true, userPublicInfo);
                        } else {
                            callback.onResult(false, userPublicInfo);
                        }
                    });
                }
            });
        } else {
            callback.onResult(true, userPublicInfo);
        }
    }


    /**
     * 执行登录操作，不管之前是否登录。
     * 回调的有两个参数，参数一为true表示登录成功，否则表示未登录。
     * @param containerId fragment容器id
     * @param manager fragmentmanager
     * @param callback 登录结果
     */
    public static void showLoginWithResult(int containerId, FragmentManager manager, final ResultCallback<Boolean, TYUserPublicInfo> callback) {
        // Opens the page even when someone is already signed in, so it can be used to switch
        // accounts.
        if (shown) {
            AppLogger.info("RegisterLoginFragment", "login fragment is show");
            return;
        }
        //pop login fragment
        showLoginFragment(containerId, manager, new OnFinishListener() {
            @Override
            public void onFinish() {
                ThreadPools.runOnUiThread(() -> {
                    boolean loggedOut = EmojiDataLayer.getInstance().isLoggedOut();
                    TYUserPublicInfo userPublicInfo = EmojiDataLayer.getInstance().getCurrentUser();
                    if (!loggedOut) {
                        callback.onResult(true, userPublicInfo);
                    } else {
                        callback.onResult(false, userPublicInfo);
                    }
                });
            }
        });
    }

    /**
     * Base entry for the normal mode; shown is set later in onCreateView, not here, and the fade
     * animations apply to both add and pop.
     */
    public static void showLoginFragment(int containerId, FragmentManager manager, OnFinishListener callback) {
        if (shown) {
            AppLogger.info("RegisterLoginFragment", "login fragment is show");
            return;
        }
        LoginFragment fragment = new LoginFragment();
        fragment.containerId = containerId;
        fragment.finishCallback = callback;
        // The millisecond timestamp makes the back-stack name distinct for each page;
        // loginEventListener and onResume pop the top entry rather than using this name.
        String frameTag = "registerlogin" + System.currentTimeMillis();
        manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, fragment, frameTag).addToBackStack(frameTag).commit();
    }

    /**
     * Shows the phone button only in normal mode and only while the remote setting allows it;
     * called from onViewCreated, onResume and the setting-change notification.
     */
    private void updatePhoneLoginButton() {
        if (getView() != null) {
            getView().findViewById(R.id.phone_login_button).setVisibility(!isPhoneProof && AppSetting.getInstance().isPhoneLoginAllowed() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();/*菜单初始化为空*/
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // isPhoneProof here is still the value set by createPhoneProof; it is re-read from the
        // arguments a few lines below.
        if (!isPhoneProof) {
            loginTracker.logEntry();
        }
        // A fragment added to a container reports that container's view id, which then replaces
        // the default for dialogs and the phone auth page.
        if (this.getId() != 0) {
            containerId = this.getId();
        }
        // Set before any early return can occur, so onDestroy always has a matching reset.
        shown = true;
        final MyBaseActivity activity = MakerHub.getActivity();
        View view = inflater.inflate(R.layout.user_login_homepage, container, false);
        setHasOptionsMenu(true);
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        view.bringToFront();
        // The prior canExit value is stored before night mode is forced off, and onDetach passes
        // it back to setNightMode.
        if (activity != null) {
            savedOptionState = activity.canExit();
            activity.setNightMode(false);
        }
        agreeCheckBox = (CheckBox) view.findViewById(R.id.checkBox3);
        isPhoneProof = getArguments() != null && getArguments().getBoolean("phoneProof", false);
        // The setting is re-checked at click time and hides the button if it was turned off;
        // success posts the login notifications, which pop this page through loginEventListener.
        view.findViewById(R.id.phone_login_button).setOnClickListener(v -> {
            if (!AppSetting.getInstance().isPhoneLoginAllowed()) {
                v.setVisibility(View.GONE);
                return;
            }
            if (!agreeCheckBox.isChecked()) {
                Toast.makeText(getContext(), R.string.phone_consent_required, Toast.LENGTH_SHORT).show();
                return;
            }
            PhoneAuthFragment.showWithCallback(containerId, getFragmentManager(), user -> notifyLoginChanged(true));
        });

        wechatButton = view.findViewById(R.id.wechatImageView);
        Drawable wechatLogin = ContextCompat.getDrawable(getContext(), R.drawable.login_wechat);
        wechatButton.setImageDrawable(MyImageManage.createStateDrawable(wechatLogin));

        wechatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loginWithWeChat(getContext());
            }
        });
        qqButton = view.findViewById(R.id.qqImageView);
        Drawable qqLogin = ContextCompat.getDrawable(getContext(), R.drawable.login_qq);
        qqButton.setImageDrawable(MyImageManage.createStateDrawable(qqLogin));

        qqButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                loginWithQq();
            }
        });
        final TextView servicContentTextView = (TextView) view.findViewById(R.id.service_content);
        // Phone-proof layout: the agreement box is pre-checked and hidden so the consent checks in
        // both login methods pass, the back button closes the page with a null result, and only
        // allowed providers stay visible.
        if (isPhoneProof) {
            ((TextView) view.findViewById(R.id.phone_login_title)).setText(R.string.phone_confirm_provider_title);
            ((TextView) view.findViewById(R.id.phone_login_subtitle)).setText(R.string.phone_confirm_provider_hint);
            view.findViewById(R.id.login_framelayout).setVisibility(View.GONE);
            View back = view.findViewById(R.id.phone_provider_back);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(v -> finishLogin(null, true));
            agreeCheckBox.setChecked(true);
            agreeCheckBox.setVisibility(View.GONE);
            view.findViewById(R.id.phone_login_button).setVisibility(View.GONE);
            if (allowedProviders == null || !allowedProviders.contains("qq")) {
                qqButton.setVisibility(View.GONE);
            }
            if (allowedProviders == null || !allowedProviders.contains("wechat")) {
                wechatButton.setVisibility(View.GONE);
            }
        }
        // Exceptions while building the links are logged and the agreement text keeps its layout
        // default.
        try {
            final String serviceContent = this.getResources().getString(R.string.setting_login_service);
            SpannableString ss = new SpannableString(serviceContent);
            // Local span type that forwards clicks to a listener, so each of the two links can
            // open a different agreement URL.
            class MyClickSpan extends ClickableSpan implements View.OnClickListener {

                private final View.OnClickListener clickListener;

                public MyClickSpan(View.OnClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public void onClick(View widget) {
                    clickListener.onClick(widget);
                }
            }
            // 文本中前两对《》分别加上点击链接
            int pos1 = serviceContent.indexOf('《');
            // Each search starts from the previous bracket, so a missing bracket leaves every
            // later position at -1 and skips the related span.
            int pos2 = pos1 >= 0 ? serviceContent.indexOf('》', pos1) : -1;
            int pos3 = pos2 >= 0 ? serviceContent.indexOf('《', pos2) : -1;
            int pos4 = pos3 >= 0 ? serviceContent.indexOf('》', pos3) : -1;
            // Spans cover each 《…》 including both brackets; for "读《用户协议》和《隐私政策》", pos1=1, pos2=6,
            // pos3=8 and pos4=13, giving terms on [1,7) and privacy on [8,14).
            if (pos1 >= 0 && pos2 > pos1) {
                ss.setSpan(new MyClickSpan(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ServiceAgreementDialog.showServiceAgreement(getFragmentManager(), containerId, AppSetting.getInstance().getTermsUrl());
                    }
                }), pos1, pos2 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (pos3 >= 0 && pos4 > pos3) {
                ss.setSpan(new MyClickSpan(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ServiceAgreementDialog.showServiceAgreement(getFragmentManager(), containerId, AppSetting.getInstance().getPrivacyUrl());
                    }
                }), pos3, pos4 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // LinkMovementMethod is what routes touches to the ClickableSpans; without it the
            // links would not react.
            servicContentTextView.setText(ss);
            servicContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            AppLogger.error("RegisterLoginFragment", e);
        }
        // Normal mode binds the terms links again through AgreementLinks and subscribes to the
        // login notifications; phone-proof mode hides the agreement area entirely.
        if (isPhoneProof) {
            view.findViewById(R.id.frameLayout32).setVisibility(View.GONE);
        } else {
            AgreementLinks.bindTermsLinks(servicContentTextView, getFragmentManager(), containerId);
            registerEvents();
        }
        // QQ returns through the hosting activity's onActivityResult, so the handler is attached
        // there; with no current activity, QQ results never reach onQqActivityResult.
        if (MakerHub.getCurrentActivity() != null) {
            resultListener = MakerHub.getCurrentActivity().addActivityResultListener(new IntentResultHandler() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return onQqActivityResult(requestCode, resultCode, data);
                }
            });
        } else {
            AppLogger.info("RegisterLoginFragment", "getactivy is null");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Guarantees a phone-proof caller hears back: if nothing finished the page before
        // destruction, the callback gets null, and cancelled=false avoids popping a page already
        // being removed.
        if (isPhoneProof) {
            finishLogin(null, false);
        }
        loginTracker.cancel();
        super.onDestroy();
        // Cleared after super.onDestroy, which reopens the static show methods for a new page.
        shown = false;
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.removeObserver(pageChangedListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the night-mode value captured in onCreateView.
        if (MakerHub.getActivity() != null) {
            MakerHub.getActivity().setNightMode(savedOptionState);
        }
        // Nulling the buttons makes a later onResume skip re-enabling them.
        wechatButton = null;
        qqButton = null;
        fallbackButton = null;
        // Repeats the removal because loginEventListener may not have fired; removing an observer
        // twice is expected to be harmless here.
        unregisterEvents();
        if (MakerHub.getActivity() != null) {
            MakerHub.getActivity().removeActivityResultListener(resultListener);
        } else {
            AppLogger.info("RegisterLoginFragment", "getactivy is null");
        }

    }

    /**
     * Set on every pause, so any pause and resume, such as returning from the QQ or WeChat app,
     * triggers the signed-in check in onResume.
     */
    boolean resumedFromBackground = false;

    /**
     * 页面暂停后再恢复时如果已经登录，就直接返回到前一个页面。
     */
    @Override
    public void onPause() {
        super.onPause();
        resumedFromBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePhoneLoginButton();
        // Buttons are disabled when a login starts; re-enabling on resume lets the user retry
        // after backing out of the other app.
        if (wechatButton != null) {
            wechatButton.setEnabled(true);
        }
        if (qqButton != null) {
            qqButton.setEnabled(true);
        }
        if (fallbackButton != null) {
            fallbackButton.setEnabled(true);
        }
        // In normal mode, a page resumed while already signed in closes itself; the pop is posted
        // and re-checks isVisible in case the page went away meanwhile.
        if (resumedFromBackground && !isPhoneProof) {
            resumedFromBackground = false;
            if (!EmojiDataLayer.getInstance().isLoggedOut()) {
                AppLogger.info("RegisterLoginFragment", "already login ,so directy pop");
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NotificationCenter.observe("PhoneLoginSettingChanged", pageChangedListener);
        updatePhoneLoginButton();
    }

    private void finishLogin(TYExternalLoginData user, boolean cancelled) {
        // Hops to the main thread first, so the finished flag and fragment transactions are
        // touched from one thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            TYExternalLoginData pendingUser = user;
            ThreadPools.postOnMain(() -> finishLogin(pendingUser, cancelled));
            return;
        }
        // Single-shot: normal-mode pages and any second call return here, which is why the cancel
        // handle and onDestroy can both reach this method.
        if (!isPhoneProof || finished) {
            return;
        }
        finished = true;
        // The pending WeChat state is cleared on every phone-proof finish, so a late WeChat
        // callback for it finds nothing.
        OAuthCallbacks.clearPending(stateKey);
        ActionCallback<TYExternalLoginData> cb = callback;
        callback = null;
        // For example, a page created with cachedUserId "u1" that finishes while "u2" is signed in
        // returns null even if QQ succeeded.
        TYUserPublicInfo userPublicInfo = EmojiDataLayer.getInstance().getCurrentUser();
        String userId = userPublicInfo == null ? null : userPublicInfo.userId;
        // 用户或会话已变化时不返回第三方登录结果
        if (!Objects.equals(cachedUserId, userId) || sessionId != PhoneAuthApi.currentRevision()) {
            user = null;
        }
        // Callers pass cancelled=true on success as well as failure whenever the page should close
        // itself; only onDestroy passes false, and the pop is skipped once state is saved.
        if (cancelled && isAdded() && getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
            getFragmentManager().popBackStackImmediate();
        }
        if (cb != null) {
            cb.doAction(user);
        }
    }

    /**
     * Success posts LOGIN_FINISH_EVENT, which closes the page; both outcomes post
     * UserInfoChangedNotification with the status, so a failure leaves the page open for another
     * try.
     */
    private void notifyLoginChanged(boolean status) {
        if (status) {
            NotificationCenter.postNotification("LOGIN_FINISH_EVENT", null);
        }
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("status", status);
        NotificationCenter.postNotification("UserInfoChangedNotification", userInfo);
    }

    public void loginWithQqInfo() {
        // Phone-proof pages never sign in to the backend; the QQ credentials are handed back as
        // they are.
        if (isPhoneProof) {
            finishLogin(externalData, true);
            return;
        }
        ChineseLoginKt.loginWithExternalData(externalData, new EmojiDataLayer.ResultListener<TYUserPublicInfo>() {
            @Override
            public void onProgress(String session, long downloaded, long total, int code) {

            }

            @Override
            public void onFinish(final TYUserPublicInfo user, int code) {
                // A returned user with a null id counts as a failed sign-in.
                if (user.userId != null) {
                    loginTracker.succeed();
                    AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "QQ登陆");
                    // The QQ avatar is uploaded only when the account has no image URL, or one
                    // without "imagecloud", and QQ supplied a picture.
                    if (TextUtils.isEmpty(user.userImageUrl) || !user.userImageUrl.contains("imagecloud")) {
                        if (!TextUtils.isEmpty(externalData.userPic)) {
                            UserPicUploader.INSTANCE.uploadUserPic(externalData.userId, externalData.userPic);
                        }
                    }
                    // Backend callbacks may arrive off the main thread, so notifications and
                    // toasts are posted to it.
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            notifyLoginChanged(true);
                        }
                    });
                } else {
                    loginTracker.fail();
                    AppLogger.debug("xibaQQ", "失败");
                    AnalyticsTracker.INSTANCE.trackClientError("QQ登陆");
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_LONG).show();
                            notifyLoginChanged(false);
                        }
                    });
                }
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus error, Exception e, int code) {
                loginTracker.fail();
                AppLogger.error("xibaQQ", e);
                AnalyticsTracker.INSTANCE.trackClientError("QQ登陆");
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "登录失败", Toast.LENGTH_LONG).show();
                        notifyLoginChanged(false);
                    }
                });
            }
        });
    }

    /**
     * Every activity result is first offered to the QQ SDK with qqAuthListener; the method returns
     * true only for the four request codes listed and false for all others.
     */
    public boolean onQqActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info("RegisterLoginFragment", "onActivityResult");
        Tencent.onActivityResultData(requestCode, resultCode, data, qqAuthListener);
        if (requestCode != 10100 && requestCode != 11101 && requestCode != 10104 && requestCode != 10103) {
            return false;
        }
        if (resultCode == 10104 || requestCode == 10103) {
            Tencent.handleResultData(data, new BaseUiListener());
            AppLogger.info("RegisterLoginFragment", "handleResultData(data, new BaseUiListener()");
        }
        return true;
    }

    /**
     * Starts QQ authorization; the result arrives through onQqActivityResult into qqAuthListener.
     */
    public void loginWithQq() {
        if (!isPhoneProof) {
            loginTracker.start("qq");
        }
        // Phone-proof pages ignore clicks after finishing or for a provider the caller did not
        // allow.
        if (isPhoneProof) {
            if (finished) {
                return;
            }
            if (allowedProviders == null || !allowedProviders.contains("qq")) {
                return;
            }
        }
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(getContext(), "登陆之前需要先勾选下方隐私条款", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until onResume, which stops repeated taps while the QQ flow is open.
        if (qqButton != null) {
            qqButton.setEnabled(false);
        }

        AppLogger.info("RegisterLoginFragment", "registerLoginByQQ begin");

        // Called before createInstance, as the SDK flag that lets it proceed with the login.
        Tencent.setIsPermissionGranted(true);

        tencent = Tencent.createInstance(AppSetting.getInstance().getQqAppId(), getContext().getApplicationContext());
        // Both branches call login; an existing session is logged out first, so every attempt asks
        // QQ for a new token.
        if (!tencent.isSessionValid()) {
            AppLogger.info("RegisterLoginFragment", "isSessionValid is not valid");
            tencent.login(getActivity(), scope, qqAuthListener);
        } else {
            AppLogger.info("RegisterLoginFragment", "isSessionValid");
            tencent.logout(getContext());
            tencent.login(getActivity(), scope, qqAuthListener);
        }

        AppLogger.info("RegisterLoginFragment", "registerLoginByQQ end");
    }

    /**
     * Starts WeChat authorization; in phone-proof mode the reply reaches finishLogin through
     * OAuthCallbacks, and in normal mode this method waits for no reply.
     */
    public void loginWithWeChat(Context context) {
        if (!isPhoneProof) {
            loginTracker.start("wechat");
        }
        if (isPhoneProof) {
            if (finished) {
                return;
            }
            if (allowedProviders == null || !allowedProviders.contains("wechat")) {
                return;
            }
        }

        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(getContext(), "登陆之前需要先勾选下方隐私条款", Toast.LENGTH_SHORT).show();
            return;
        }
        // Tracked after the consent check but before the install check, so clicks without WeChat
        // installed are still counted.
        AnalyticsTracker.INSTANCE.trackUiAction(getPageName(), "微信登陆");
        if (!ShareManage.isWechatInstalled(context)) {
            Toast.makeText(getContext(), "请确认已安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        if (wechatButton != null) {
            wechatButton.setEnabled(false);
        }
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), AppSetting.getInstance().getWxAppIdVideoAE(), true);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        if (isPhoneProof) {
            // The state token links the WeChat reply to this page; storing it in stateKey lets
            // finishLogin and the cancel handle clear it.
            req.state = stateKey = OAuthCallbacks.beginLogin(user -> finishLogin(user, true));
        } else {
            req.state = "wechat_sdk_demo_test";
        }
        // If the request cannot be sent, a phone-proof caller gets null at once; in normal mode
        // the button stays disabled until onResume.
        if (!api.sendReq(req)) {
            if (isPhoneProof) {
                finishLogin(null, true);
            }
        }
    }

    /**
     * Receives QQ's auth response as a JSONObject; a non-zero "ret" leaves the page unchanged with
     * no message.
     */
    private class QqAuthListener implements IUiListener {

        @Override
        public void onComplete(Object response) { // response: JSONObject
            if (response == null) {
                Toast.makeText(getActivity(), "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse != null && jsonResponse.length() == 0) {
                Toast.makeText(getActivity(), "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Any missing key or cast failure below lands in the catch, which returns null to
                // a phone-proof caller and only logs in normal mode.
                int ret = jsonResponse.getInt("ret");

                if (ret == 0) {
                    //登录信息
                    String openId = jsonResponse.getString("openid");
                    String accessToken = jsonResponse.getString("access_token");
                    String expire = jsonResponse.getString("expires_in");
                    // Storing openid and token on the SDK instance is what lets the following
                    // UserInfo request authenticate with them.
                    tencent.setOpenId(openId);
                    tencent.setAccessToken(accessToken, expire);
                    externalData = new TYExternalLoginData();
                    externalData.accessToken = jsonResponse.getString("access_token");
                    externalData.userId = openId;
                    externalData.provider = "qq";

                    // Phone-proof pages return the credentials right away and skip the user-info
                    // request.
                    if (isPhoneProof) {
                        finishLogin(externalData, true);
                    } else {
                        qqUserInfo = new UserInfo(getActivity(), tencent.getQQToken());
                        qqUserInfo.getUserInfo(userInfoListener); // 获取QQ用户信息
                    }
                }
            } catch (Exception e) {
                if (isPhoneProof) {
                    finishLogin(null, true);
                } else {
                    AppLogger.info("RegisterLoginFragment", e.getMessage());
                }
            }
        }

        @Override
        public void onError(UiError arg0) {
            loginTracker.fail();
            if (isPhoneProof) {
                finishLogin(null, true);
            } else {
                Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            loginTracker.cancel();
            if (isPhoneProof) {
                finishLogin(null, true);
            } else {
                Toast.makeText(getActivity(), "取消登录", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onWarning(int i) {
        }
    }

    /**
     * Second QQ step: completes externalData with profile fields, then runs the backend sign-in
     * through loginWithQqInfo.
     */
    private class QqUserInfoListener implements IUiListener {

        @Override
        public void onCancel() {
            // Only the tracker is updated; the page stays open and the button is re-enabled on
            // resume.
            loginTracker.cancel();
        }

        @Override
        public void onComplete(Object response) {
            JSONObject json = (JSONObject) response;
            try {
                if (externalData == null) {
                    externalData = new TYExternalLoginData();
                }
                // The larger QQ avatar "figureurl_qq_2" is kept as the picture to upload if the
                // account lacks one.
                externalData.userNick = json.getString("nickname");
                externalData.userPic = json.getString("figureurl_qq_2");
                externalData.provider = "qq";
                // Only the exact value "男" maps to Male; any other value maps to Female.
                if (json.getString("gender").equals("男")) {
                    externalData.gender = eTYGender.Male;
                } else {
                    externalData.gender = eTYGender.Female;
                }
                loginWithQqInfo();
            } catch (Exception e) {
                AppLogger.info("RegisterLoginFragment", "doComplete exception:");
            }
            if (response == null) {
                Toast.makeText(getActivity(), "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        @Override
        public void onError(UiError arg0) {
            // Phone-proof callers get null and the page closes; normal mode only logs the error
            // message.
            loginTracker.fail();
            if (isPhoneProof) {
                finishLogin(null, true);
            } else {
                AppLogger.info("RegisterLoginFragment", arg0.errorMessage);
            }
        }

        @Override
        public void onWarning(int i) {
        }
    }


}
