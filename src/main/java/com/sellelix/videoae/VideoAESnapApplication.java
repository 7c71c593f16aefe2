/*
 * Acts as the process-wide application object and as the provider behind a set of host interfaces,
 * returning either a new helper or a shared instance from each provide call. Startup in onCreate
 * loads native code, records the app name and distribution channel, installs a crash handler and
 * registers modules. Only once privacy has been accepted does it start crash reporting and the
 * MakerHub. The buglyInitialized flag is set by initTelemetryAfterPrivacyConsent and read by
 * onError, so caught exceptions are posted only after consent and a successful init.
 */
package com.sellelix.videoae;

import android.annotation.TargetApi;
import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sellelix.zhspec.ui.MyCustomFinishFragment;
import com.elrirel.analytics.ProductAnalytics;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.data.MySize;
import com.elrirel.gifmaker.MyGifMaker;
import com.elrirel.mode.UserSession;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import app.login.AEResourceService;
import db.TemplateRepository;
import app.login.LoginSessionManager;

import app.goods.ShareResourceProvider;
import app.goods.ShareResourceLauncher;
import app.goods.GoodsManageProvider;

import app.analytics.DefaultExitListener;
import analytics.AppSetting;
import analytics.SlotInfo;

import app.host.AdHost;
import app.account.UserLoginProvider;
import app.host.VipHost;
import app.host.LoginHost;
import app.host.FinishFragmentLauncher;

import app.apprentice.RegisterLogin;
import app.apprentice.PurchaseNavigator;

import app.payment.PayLauncher;
import app.share.EmptyShareTarget;
import app.telberia.ShareTarget;
import app.catalog.PayApi;
import app.catalog.PaymentUiProvider;
import app.fragment3.FragmentNavigator;
import app.fragment3.ShareDialogLauncher;
import app.splash.TencentAdProvider;
import app.config.CrashHandler;
import app.config.MakerHub;
import callback.ErrorCallback;
import login.PhoneLoginProvider;
import app.install.ShareLinkHandler;

import ads.AdViewFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VideoAESnapApplication extends Application
        implements UserLoginProvider, LoginHost, PaymentUiProvider,
        ShareResourceProvider,
        ErrorCallback,
        AdHost, VipHost, GoodsManageProvider, FinishFragmentLauncher {
    /**
     * Created lazily by provideStaticts; volatile so the unlocked first read sees a fully built
     * object.
     */
    private volatile SlotInfo stats;
    /**
     * Set only after CrashReport init succeeds; volatile because onError reads it outside the lock
     * that guards its write.
     */
    private volatile boolean buglyInitialized;

    @NotNull
    public SlotInfo provideStaticts() {
        // The fast path reads the field once without locking; the synchronized block checks again,
        // so two racing first calls still create a single DefaultExitListener.
        SlotInfo result = stats;
        if (result != null) {
            return result;
        }
        synchronized (this) {
            if (stats == null) {
                stats = new DefaultExitListener();
            }
            return stats;
        }
    }

    @NotNull
    @Override
    public ShareResourceLauncher provideShareResourceMakeMoney() {
        return new ShareDialogLauncher();
    }

    public void startCustomFinishFragment(@Nullable AppCompatActivity activity,
                                          @Nullable String pictureType,
                                          @Nullable MyGifMaker.eGeneratePictureType gif,
                                          @Nullable MySize size,
                                          @Nullable String folderId) {
        MyCustomFinishFragment.showFromActivity(activity, pictureType, gif, size, folderId);
    }

    @Override
    public void startCustomFinishFragment(@NotNull MyEmojiItem item, @Nullable FragmentManager manager,
                                          int groupId, boolean saveFrame) {
        MyCustomFinishFragment.showInManager(item, manager, groupId, saveFrame);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Passes this application to MakerHub; getApplication simply returns this.
        MakerHub.onTerminate(getApplication());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Resets MakerHub's state when the system reports low memory.
        MakerHub.resetState();
    }

    public Application getApplication() {
        return this;
    }

    @Override
    public void onError(@Nullable Exception e) {
        // Null exceptions are ignored, and nothing is posted before crash reporting has started or
        // while privacy is not accepted.
        if (e != null && buglyInitialized && MakerHub.isPrivacyAccepted()) {
            CrashReport.postCatchedException(e);
        }
    }

    @NotNull
    @Override
    public UserSession providerUserLogin() {
        return LoginSessionManager.INSTANCE;
    }

    @NotNull
    @Override
    public PurchaseNavigator provideBuyVip() {
        return new FragmentNavigator();
    }

    @NotNull
    @Override
    public AdViewFactory provideAdView() {
        return TencentAdProvider.instance;
    }

    @NotNull
    @Override
    public PayApi providePaymentUI() {
        return new PayLauncher();
    }

    @NotNull
    public ShareTarget provideShareManage() { return new EmptyShareTarget(); }

    @Override
    @NotNull public RegisterLogin provideRegisterLogin() {
        return new PhoneLoginProvider();
    }

    public String getAppChannel() {
        // Reads the channel stored during onCreate; if the ChannelReaderUtil lookup threw there,
        // setChannel was never called and AppSetting returns whatever it already held.
        return AppSetting.getChannel(this);
    }

    /**
     * Registering activity lifecycle callbacks on Application needs API 14, hence the annotation.
     */
    @TargetApi(14)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks){
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public void initPushes() {
    }

    public synchronized void initTelemetryAfterPrivacyConsent() {
        // Does nothing until privacy is accepted, and after a successful init later calls return
        // at once, so callers can invoke it repeatedly.
        if (!MakerHub.isPrivacyAccepted()) {
            return;
        }
        if (buglyInitialized) {
            return;
        }
        // If init throws, the flag stays false and the error is only logged, so a later call
        // retries and onError keeps dropping exceptions in the meantime.
        try{
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
            // The channel comes from AppSetting, which is why onCreate sets it before calling this
            // method.
            strategy.setAppChannel(getAppChannel());
            strategy.setAppVersion("4.0.1");
            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);
            buglyInitialized = true;
        } catch(Exception e) {
            Log.e("App", "Bugly initialization failed", e);
        }
    }

    public void initModles(){
        MakerHub.registerModule(new ShareLinkHandler());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try{
            // The steps run in order inside one try, so an exception from any of them skips the
            // rest of startup and is only printed; the inner try keeps a failed channel read from
            // doing that.
            MakerHub.loadNativeLibs(this);
            AppSetting.setAppName("VideoAE");
            try{
                AppSetting.setChannel(ChannelReaderUtil.getChannel(this));
            }catch(Exception e){
                e.printStackTrace();
            }
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

            initModles();
            // Without prior consent, telemetry and MakerHub.init are not run here; the welcome
            // screen calls MakerHub.init itself after the user accepts the notice.
            if(MakerHub.isPrivacyAccepted()) {
                initTelemetryAfterPrivacyConsent();
                MakerHub.init(this);
            }
            // Analytics is installed whether or not privacy was accepted.
            ProductAnalytics.install(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public VideoAESnapApplication() {
        // Sets the app name before onCreate runs; onCreate sets the same value again.
        AppSetting.setAppName("VideoAE");
    }

    @NotNull
    @Override
    public AEResourceService provideGoodsManage() {
        // Returns the shared repository instance instead of a new object per call.
        return TemplateRepository.Companion.getInstance();
    }
}
