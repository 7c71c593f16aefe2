/*
 * Supplies banner and splash ad views backed by the GDT ad SDK. init registers one observer for
 * two notification names and sets conversion options. It starts the SDK with the configured app id
 * only when the privacy and publish settings both pass. bindContainer decides for each container
 * whether to show an ad: the container is hidden when publishing is off, when hasCachedMembership
 * is true, or when the async check reports a member. Otherwise loadBanner builds the banner,
 * tracks its request and events under one request id, and adds it to the container. createAdView
 * returns a SplashAdController.
 */
package app.splash;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.elrirel.analytics.ProductAnalytics;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

import ads.AdLoader;
import ads.AdViewLifecycle;
import ads.AdViewFactory;
import analytics.AppSetting;
import analytics.NotificationCenter;
import app.apprentice.UserDataLayer;
import app.async.HideListener;
import app.callback.ActionCallback;
import app.util2.AppLogger;

public class TencentAdProvider implements AdViewFactory {
    /**
     * One shared observer instance, so unregisterListener removes the same object that init
     * registered.
     */
    public NotificationCenter.NamedObserver analyticsListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> userData) {

        }
    };

    public static TencentAdProvider instance = new TencentAdProvider();

    public boolean initialized = false;

    @Override
    public boolean isAvailable() {
        return false;
    }

    @NonNull
    @Override
    public AdLoader createLoader(@NonNull Activity activity, @NonNull HideListener hideLauncher) {
        return null;
    }

    @Override
    public AdViewLifecycle createAdView(@NonNull Activity activity, @NonNull FrameLayout container, HideListener hideLauncher) {
        return new SplashAdController(activity, container, hideLauncher);
    }

    @Override
    public void bindContainer(final Activity activity, final FrameLayout layout) {
        try {
            // The async membership lookup runs only when publishing is supported and no membership
            // is cached; when hasCachedMembership is true, the container is hidden without any
            // lookup.
            if (AppSetting.getInstance().isPublishSupported() && !UserDataLayer.hasCachedMembership()) {
                UserDataLayer.isVipAsync(new ActionCallback<Boolean>() {
                    @Override
                    public void doAction(Boolean isVip) {
                        // Runs when the async check answers, after bindContainer's try block has
                        // already exited; loadBanner handles its own exceptions.
                        if (isVip) {
                            layout.setVisibility(View.GONE);
                        } else {
                            loadBanner(activity, layout);
                        }
                    }
                });
            } else {
                layout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            AppLogger.error("MyAdView", ex);
        }
    }

    @Override
    public boolean isEnabled() {
        return AppSetting.getInstance().isPublishSupported();
    }

    public void unregisterListener() {
        NotificationCenter.removeObserver(analyticsListener);
    }

    public void init(@NonNull Application application) {
        // Registration happens on every init call; the observer is detached only by
        // unregisterListener.
        NotificationCenter.observe("UserLogOn", analyticsListener);
        NotificationCenter.observe("GoodsUpdated", analyticsListener);
        Map<String, Boolean> customInfo = new HashMap<>();
        customInfo.put("hieib", false);
        // The conversion-optimization options are set before the SDK is initialized or started.
        GlobalSetting.setConvOptimizeInfo(customInfo);

        // Both the privacy config and publish support must hold; otherwise neither
        // initWithoutStart nor start is called.
        if (AppSetting.getInstance().isPrivacyConfigOk() && AppSetting.getInstance().isPublishSupported()) {
            GDTAdSdk.initWithoutStart(application, AppSetting.getInstance().getQqAdsAppId());
            // start reports its outcome asynchronously through this listener, and both failure and
            // success are only logged.
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override
                public void onStartFailed(Exception e) {
                    AppLogger.error("MyAdView", e);
                }

                @Override
                public void onStartSuccess() {
                    AppLogger.info("MyAdView", "GDTAdSdk start success");
                }
            });
        }
    }

    /**
     * Returns true once the banner is added and its load is requested, not when an ad arrives.
     * Returns false for an empty app id, a null activity or container, or any exception during
     * setup.
     */
    public boolean loadBanner(Activity activity, FrameLayout container) {
        try {
            if (TextUtils.isEmpty(AppSetting.getInstance().getQqAdsAppId())) {
                return false;
            }
            if (activity == null || container == null) {
                return false;
            }
            // 加载广告
            String posId = AppSetting.getInstance().getQqAdsBannerUid();
            // One id per banner view ties together the request, load, error, impression and click
            // events; the listener captures it, so ads shown after a refresh report under the same
            // id.
            final String requestId = ProductAnalytics.newUuid();
            UnifiedBannerView bv = new UnifiedBannerView(activity, posId, new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {
                    ProductAnalytics.trackAdWithCode("ad_error", requestId, "tencent", "banner", "load_failed");
                }

                @Override
                public void onADReceive() {
                    ProductAnalytics.trackAd("ad_loaded", requestId, "tencent", "banner");
                }

                @Override
                public void onADExposure() {
                    ProductAnalytics.trackAd("ad_impression", requestId, "tencent", "banner");
                }

                @Override
                public void onADClosed() {
                }

                @Override
                public void onADClicked() {
                    ProductAnalytics.trackAd("ad_click", requestId, "tencent", "banner");
                }

                @Override
                public void onADLeftApplication() {
                }
            });
            // Enables periodic refresh with an interval of 30 in the SDK's unit; each refresh
            // reports through the same listener.
            bv.setRefresh(30);

            // The request event is tracked before loadAD so that it comes before any load or error
            // event the listener reports.
            ProductAnalytics.trackAd("ad_request", requestId, "tencent", "banner");
            bv.loadAD();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The banner is sized to its own content and pinned to the bottom centre; the
            // container is then made visible in case it was hidden before.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            container.addView(bv, params);
            container.setVisibility(View.VISIBLE);

            return true;
        } catch (Exception ex) {
            AppLogger.error("MyAdView", ex);
            return false;
        }
    }
}
