/*
 * Shows the launch screen. On first run it presents a privacy notice with two clickable policy
 * links; otherwise it goes straight to a splash ad or, when no ad should show, to
 * VideoAEMainActivity. Accepting the notice stores consent and starts telemetry and MakerHub
 * before moving on, while declining only finishes this activity. The ad view comes from
 * AdViewManager and receives destroy and permission-result calls from this activity, and the
 * exitPending flag, cleared on pause and set on resume, decides whether a resume moves on to the
 * main screen.
 */
package com.sellelix.videoae;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.picker.DialogHelper;

import app.apprentice.UserDataLayer;

import analytics.AppSetting;

import ads.AdViewLifecycle;
import ads.AdViewManager;

import app.util2.ErrorReporter;

import app.async.HideListener;

import app.ui.WindowInsetsHelper;

import app.config.MakerHub;

public class VideoAEWelcomeActivity extends Activity {
    public FrameLayout frameContainer;
    public RelativeLayout rootLayout;
    public TextView hintView;

    /**
     * Bound to the main looper; onDestroy clears everything queued on it.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());

    public AdViewLifecycle adView;
    public AdViewManager adLoader = new AdViewManager();

    /**
     * Cleared in onPause and set at the end of each onResume; checkPendingExit reads it.
     */
    public boolean exitPending = false;

    public final void appendLink(SpannableStringBuilder builder, String text, final String url) {
        // Taking the length before appending makes both spans cover exactly the new text: with a
        // builder of length 10 and a six-character text, they run from 10 to 16.
        int start = builder.length();
        builder.append(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    // A missing viewer or a bad URL throws here and is reported instead of
                    // crashing the click.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        };
        builder.setSpan(clickableSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Opaque ARGB color (alpha 0xFF) applied over the same range as the click span.
        builder.setSpan(new ForegroundColorSpan(0xFF2196F3), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public final CharSequence buildPrivacyText() {
        // The notice text comes first, then the two links joined by connecting text; the returned
        // builder keeps its spans so the dialog can render them.
        SpannableStringBuilder builder = new SpannableStringBuilder("\u6b22\u8fce\u4f7f\u7528\u89c6\u9891\u8c46\u8c46\uff01\n\n\u89c6\u9891\u8c46\u8c46\u975e\u5e38\u91cd\u89c6\u7528\u6237\u7684\u9690\u79c1\u548c\u4e2a\u4eba\u4fe1\u606f\u4fdd\u62a4\u3002\u60a8\u5728\u4f7f\u7528\u6211\u4eec\u7684\u4ea7\u54c1\u6216\u670d\u52a1\u65f6\uff0c\u6211\u4eec\u53ef\u80fd\u4f1a\u6536\u96c6\u548c\u4f7f\u7528\u60a8\u7684\u76f8\u5173\u4fe1\u606f\uff1a\n1\u3001\u60a8\u5728\u6211\u4eec\u5e73\u53f0\u4e0a\u6ce8\u518c\u8d26\u6237\u6216\u4f7f\u7528\u6d4f\u89c8\u63a8\u8350\u76f8\u5173\u670d\u52a1\u65f6\uff0c\u5c06\u4f1a\u63d0\u4f9b\u4e0e\u4f7f\u7528\u670d\u52a1\u76f8\u5173\u7684\u4e2a\u4eba\u4fe1\u606f(\u53ef\u80fd\u5305\u62ec\u8054\u7edc\u65b9\u5f0f\u3001\u4f4d\u7f6e\u3001\u4ea4\u6613\u7b49\u654f\u611f\u4fe1\u606f)\uff1b\n2\u3001\u672a\u7ecf\u60a8\u540c\u610f\uff0c\u6211\u4eec\u4e0d\u4f1a\u51fa\u552e\u6216\u51fa\u79df\u60a8\u7684\u4efb\u4f55\u4fe1\u606f\uff1b\n3\u3001\u60a8\u53ef\u4ee5\u5bf9\u4e0a\u8ff0\u4fe1\u606f\u8fdb\u884c\u8bbf\u95ee\u3001\u66f4\u6b63\u3001\u5220\u9664\u4ee5\u53ca\u64a4\u56de\u540c\u610f\u7b49\u3002\n\u66f4\u591a\u8be6\u7ec6\u4fe1\u606f\uff0c\u6b22\u8fce\u60a8\u70b9\u51fb\u67e5\u770b");
        appendLink(builder, "《使用条款》", "http://www.app-site.example/PrivacyAgreement/videoyhxy.html");
        builder.append("和");
        appendLink(builder, "《隐私政策》", "http://www.app-site.example/PrivacyAgreement/videodex.html");
        builder.append("，感谢您的信任！");
        return builder;
    }

    public final void openMainActivity() {
        Intent intent = new Intent(this, VideoAEMainActivity.class);
        startActivity(intent);
        // Finishing takes the welcome screen off the back stack, so leaving the main screen does
        // not return here.
        finish();
    }

    public final void checkPendingExit() {
        // When the flag is already set the user moves on; otherwise it is set so that the next
        // call opens the main screen.
        if (exitPending) {
            openMainActivity();
        } else {
            exitPending = true;
        }
    }

    public final void showPrivacyDialog() {
        DialogHelper.showPrivacyNoticeDialog(this, buildPrivacyText(),
                new Runnable() {
                    @Override
                    public void run() {
                        // Consent is written before the init calls, and an init failure is
                        // reported but still leads to the main screen.
                        AppSetting.getInstance().setString("k_privacy_config", "ok");
                        try {
                            VideoAEMainActivity.initTelemetry();
                            MakerHub.init(getApplication());
                        } catch (Exception ex) {
                            ErrorReporter.report(ex);
                        }
                        openMainActivity();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Declining closes the welcome screen without opening the main screen.
                        finish();
                    }
                });
    }

    public final void loadSplashAd() {
        // Any one of these sends the user straight on: privacy not accepted, publishing
        // unsupported, ads disabled or a cached membership.
        if (!AppSetting.getInstance().isPrivacyConfigOk() || !AppSetting.getInstance().isPublishSupported()
                || !adLoader.isAdEnabled() || UserDataLayer.hasCachedMembership()) {
            openMainActivity();
            return;
        }
        // The hide listener is this path's only way to the main screen, which opens when the ad
        // reports it is hidden.
        adView = adLoader.createAdView(this, frameContainer, new HideListener() {
            @Override
            public void onHide() {
                openMainActivity();
            }
        });
        // Posting defers the ad's onCreate to a later message on the container's queue, after this
        // activity's onCreate has returned.
        frameContainer.post(new Runnable() {
            @Override
            public void run() {
                adView.onCreate();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try{
            setContentView(R.layout.activity_welcome);
            WindowInsetsHelper.setupActivityEdgeToEdge(this);
            frameContainer = this.findViewById(R.id.splash_ad_container);
            hintView = this.findViewById(R.id.txt_ad_hint);
            rootLayout = this.findViewById(R.id.relative_splash);

            // Google Play builds skip the notice, the same as users who have already accepted it.
            if (AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk()) {
                loadSplashAd();
            } else {
                showPrivacyDialog();
            }
        } catch (Exception ex) {
            // Any setup failure is reported, and the user goes to the main screen instead of being
            // left here.
            ErrorReporter.report(ex);
            openMainActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes all pending callbacks and messages, so nothing posted to uiHandler
        // runs after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.onDestroy();
        }
    }

    // Back and home keys are ignored on this screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        exitPending = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (adView != null) {
            // Results are passed on unchanged to the ad view, but only if one was created.
            adView.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause clears the flag, it is true here only when onResume runs again without a
        // pause in between; the line after sets it again for the next resume.
        if (exitPending) {
            checkPendingExit();
        }
        exitPending = true;
    }
}
