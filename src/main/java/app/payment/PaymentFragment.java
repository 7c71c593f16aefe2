/*
 * Payment screen that lets the user pick WeChat Pay or Alipay, creates the matching order on the
 * server and hands it to that SDK. For Alipay, the signed string of the created order goes to
 * AlipayPayTask on a worker thread, and a client success leads to repeated server queries through
 * AlipayQueryCallback. For WeChat, the order is kept in chargeOrder and sent through the WeChat
 * API. A one-shot observer of the "WechatPaymentResult" notification then starts server queries
 * through WechatQueryCallback or reports failure. The final outcome pops this fragment from the
 * back stack and calls payCallback.
 */
package app.payment;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentManager;

import com.sellelix.zhspec.R;
import com.elrirel.analytics.ProductAnalytics;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.base.MeTabFragment;
import app.apprentice.UserDataLayer;
import app.catalog.DownloadCallback;
import app.picker.LoadingDialog;
import app.ui.ToastUtils;
import app.ui.language.LanguageUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import layout.useraccount.MyAlipayRequestResponse;
import layout.useraccount.UserChargeRequestOut;

import analytics.AppSetting;
import analytics.AnalyticsTracker;
import analytics.NotificationCenter;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import paymentapi.PaymentApi;

public class PaymentFragment extends MeTabFragment {
    public RadioButton wechatRadio;
    public RadioButton alipayRadio;
    public String subject;
    /**
     * Receives the final outcome. It may be null, and each shown caller checks it before use.
     */
    public DownloadCallback payCallback;
    /**
     * Price in cents; it is shown as yuan by dividing by 100.
     */
    public long amountCents;
    public String goodsId;
    public List<Pair<String,String>> extraPairs;
    public String productType;
    public String description;
    /**
     * Set only when a WeChat order is created. pollWechatResult and onPayFailed read its
     * trancationId, so they rely on that order existing.
     */
    public UserChargeRequestOut chargeOrder;
    /**
     * Server transaction id of the latest Alipay order, set in onAlipayOrderCreated.
     */
    public String transId;
    /**
     * Pay attempt id from ProductAnalytics. It is linked to the server transaction id once an
     * order is created.
     */
    public String analyticsKey;

    public PaymentFragment() {
        super("支付页面");
    }

    /**
     * Lets the anonymous order callbacks read the enclosing fragment's analyticsKey.
     */
    public static String getAnalyticsKey(PaymentFragment fragment) {
        return fragment.analyticsKey;
    }

    /**
     * Keeps the two radio buttons mutually exclusive: checking Alipay sets WeChat to the opposite
     * state. The WeChat listener is detached during setChecked; otherwise the two listeners would
     * keep toggling each other back.
     */
    public CompoundButton.OnCheckedChangeListener alipayCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean checked) {
            wechatRadio.setOnCheckedChangeListener(null);
            wechatRadio.setChecked(!checked);
            wechatRadio.setOnCheckedChangeListener(wechatCheckListener);
        }
    };

    /**
     * Mirror of alipayCheckListener for the WeChat button, with the same detach-and-restore step.
     */
    public CompoundButton.OnCheckedChangeListener wechatCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean checked) {
            alipayRadio.setOnCheckedChangeListener(null);
            alipayRadio.setChecked(!checked);
            alipayRadio.setOnCheckedChangeListener(alipayCheckListener);
        }
    };

    /**
     * Fills the fragment from its arguments and immediately adds it to containerId with a fade
     * animation and a back-stack entry. That entry is what the result callbacks close with
     * popBackStack.
     */
    public static PaymentFragment newInstance(FragmentManager fm, int containerId, String subject, long amountInCents, String productType,
                                        String goodResId, String description, List<Pair<String,String>> extraparis, DownloadCallback callback) {
        PaymentFragment newFragment = new PaymentFragment();
        newFragment.payCallback = callback;
        newFragment.subject = subject;
        newFragment.productType = productType;
        newFragment.analyticsKey = ProductAnalytics.getPayAttemptId(productType);
        newFragment.description = description;
        newFragment.amountCents = amountInCents;
        newFragment.goodsId = goodResId;
        newFragment.extraPairs = extraparis;
        // The millisecond timestamp gives each opened payment screen its own tag and back-stack
        // name.
        String tag = "PaymentFragment" + System.currentTimeMillis();
        fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, newFragment, tag)
                .addToBackStack(tag)
                .commit();
        return newFragment;
    }

    /**
     * Wires the radio buttons and pay button of the inflated layout. productType and amountCents
     * must already be set, as newInstance does before the view is created.
     */
    public void bindViews(View view) {
        alipayRadio = view.findViewById(R.id.radioButton21);
        wechatRadio = view.findViewById(R.id.radioButton2);
        View wxgroup = view.findViewById(R.id.wechatgroup);
        //不是中文系统，则不显示微信相关功能
        if (!LanguageUtils.isChineseContext(getContext())) {
            wxgroup.setVisibility(View.GONE);
        }
        alipayRadio.setOnCheckedChangeListener(alipayCheckListener);
        wechatRadio.setOnCheckedChangeListener(wechatCheckListener);
        Button actionButton = view.findViewById(R.id.payaction);
        // Only the "model3d" product shows the price on the button, e.g. amountCents 1999 becomes
        // "¥19.99". Locale.CHINA fixes the decimal point whatever the device locale is.
        if ("model3d".equals(productType)) {
            actionButton.setText(getString(com.elrirel.R.string.model3dgen_external_payment, String.format(Locale.CHINA, "¥%.2f", amountCents / 100.0)));
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayClicked();
            }
        });
    }

    public boolean isAlipayChecked() {
        return alipayRadio.isChecked();
    }

    public boolean isWechatChecked() {
        return wechatRadio.isChecked();
    }

    /**
     * Entry point after the Alipay client succeeds. The loading dialog shown here is the one the
     * polling callbacks dismiss once a final answer arrives.
     */
    public void startAlipayPolling(String trancationId) {
        LoadingDialog dlg = new LoadingDialog(getActivity());
        dlg.setMessageRes(LoadingDialog.MESSAGE_RES);
        dlg.show();
        pollAlipayResult(trancationId, dlg);
    }

    /**
     * Reports a WeChat failure in order: first to payCallback, then to the server, then the screen
     * is popped. Any exception in these steps, e.g. with no attached activity, is logged and
     * swallowed, so the posted main-thread task does not throw.
     */
    public void onPayFailed(String reason) {
        try {
            if (payCallback != null) {
                payCallback.onComplete(false);
            }
            PaymentApi.reportPayFailed(chargeOrder.trancationId, reason);
            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception ex) {
            AppLogger.error("PaymentFragment", ex);
        }
    }

    /**
     * Starts an order for whichever method is checked; if neither radio button is checked, nothing
     * happens.
     */
    public void onPayClicked() {
        // Without a goods id no order is created; the click is only logged.
        if (goodsId == null || goodsId.length() < 1) {
            AppLogger.log("PaymentFragment", "goodResIdis null");
            return;
        }
        if (isWechatChecked()) {
            AnalyticsTracker.INSTANCE.trackUiAction(this.getPageName(), "微信支付");
            final LoadingDialog dlg = new LoadingDialog(getActivity());
            dlg.setMessageRes(LoadingDialog.MESSAGE_RES);
            dlg.show();
            PaymentApi.createWechatOrder(amountCents, productType, description, goodsId, extraPairs, new UserDataLayer.ResultCallback<MyHttpReturnValue<UserChargeRequestOut>>() {
                @Override
                public void onError(TYJsonStatusRes error) {
                    dlg.dismiss();
                    AnalyticsTracker.INSTANCE.trackClientError("微信支付");
                    AppLogger.log("PaymentFragment", "StartWechatPayment failed,%s", error.toString());
                    // getContext is null once the fragment is detached, so the toast is skipped in
                    // that case.
                    Context context = getContext();
                    if (context != null) {
                        ToastUtils.showLongToast(context, error.toString());
                    }
                }

                @Override
                public void onSuccess(MyHttpReturnValue<UserChargeRequestOut> response) {
                    AppLogger.log("PaymentFragment", "StartWechatPayment succeed");
                    dlg.dismiss();
                    ProductAnalytics.linkOperation(getAnalyticsKey(PaymentFragment.this), response.value.trancationId);
                    // chargeOrder must be set before startWechatPay, because the WeChat result
                    // handlers poll and report with its trancationId.
                    chargeOrder = response.value;
                    startWechatPay(response.value);
                }
            });
        } else if (isAlipayChecked()) {
            AnalyticsTracker.INSTANCE.trackUiAction(this.getPageName(), "支付宝支付");
            // Alipay orders are requested with an empty user id.
            startAlipayRequest("");
        }
    }

    /**
     * One query round. Each round gets a fresh AlipayQueryCallback that carries the trade number
     * and dialog forward to the next delayed round.
     */
    public void pollAlipayResult(final String trancationId, final LoadingDialog dlg) {
        PaymentApi.queryAlipayResult(trancationId, new AlipayQueryCallback(this, dlg, trancationId));
    }

    /**
     * Runs on the main thread after the WeChat SDK reports code 0. Server confirmation is still
     * awaited through polling.
     */
    public void onWechatPaySuccess() {
        final LoadingDialog dlg = new LoadingDialog(getActivity());
        dlg.setMessageRes(LoadingDialog.MESSAGE_RES);
        dlg.show();
        pollWechatResult(dlg);
    }

    /**
     * Queries the server for chargeOrder's transaction. WechatQueryCallback calls this again after
     * 2000 ms while the answer is an error or pending.
     */
    public void pollWechatResult(final LoadingDialog dlg) {
        PaymentApi.queryWechatResult(chargeOrder.trancationId, new WechatQueryCallback(this, dlg));
    }

    public void onAlipayOrderCreated(final MyAlipayRequestResponse response) {
        transId = response.TransId;
        AppLogger.log("PaymentFragment", "signstr:%s", response.SigedStr);
        // payV2 inside AlipayPayTask blocks, so the task goes to a worker pool instead of the main
        // thread.
        ThreadPools.submitNonNetwork(new AlipayPayTask(this, response));
    }

    public void startAlipayRequest(String userid) {
        final LoadingDialog dlg = new LoadingDialog(getActivity());
        dlg.setMessageRes(LoadingDialog.MESSAGE_RES);
        dlg.show();
        PaymentApi.createAlipayOrder(amountCents, userid, productType, description, goodsId, extraPairs, new UserDataLayer.ResultCallback<MyHttpReturnValue<MyAlipayRequestResponse>>() {
            @Override
            public void onError(TYJsonStatusRes error) {
                dlg.dismiss();
                AnalyticsTracker.INSTANCE.trackClientError("支付宝支付");
                AppLogger.log("PaymentFragment", "startAlipayRequest failed,%s", error.toString());
                Context context = getContext();
                if (context != null) {
                    ToastUtils.showLongToast(context, error.toString());
                }
            }

            @Override
            public void onSuccess(MyHttpReturnValue<MyAlipayRequestResponse> response) {
                AppLogger.log("PaymentFragment", "startAlipayRequest succeed");
                dlg.dismiss();
                ProductAnalytics.linkOperation(getAnalyticsKey(PaymentFragment.this), response.value.TransId);
                onAlipayOrderCreated(response.value);
            }
        });
    }

    public void startWechatPay(UserChargeRequestOut charge) {
        // Builds the pay request field by field from the server's WeChat order.
        final IWXAPI wxApi = WXAPIFactory.createWXAPI(getActivity(), AppSetting.getInstance().getWxAppIdVideoAE(), false);
        PayReq request = new PayReq();
        request.appId = charge.appid;
        request.partnerId = charge.parterid;
        request.prepayId= charge.prepayid;
        request.packageValue = charge.packagename;
        request.nonceStr= charge.noncestr;
        request.timeStamp= charge.timestamp;
        request.sign= charge.paysign;
        // Registering before sendReq puts the listener in place before the WeChat result
        // notification can be posted.
        NotificationCenter.observe("WechatPaymentResult", wxPayResultListener);
        wxApi.sendReq(request);
    }

    /**
     * One-shot listener: it unregisters itself on the first notification it receives, whatever its
     * name or code. Code 0 starts server polling, -1 fails with the SDK's error text and -2 fails
     * as cancelled by the user. Other codes and a missing code are ignored, which leaves the
     * screen open. Each branch posts to the main thread, where the handlers show dialogs and pop
     * fragments.
     */
    public NotificationCenter.NamedObserver wxPayResultListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> obj) {
            NotificationCenter.removeObserver(wxPayResultListener);
            if (name.equals("WechatPaymentResult")) {
                Integer code = (Integer)obj.get("code");
                if (code == null) {
                    return;
                }
                if (code == 0) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onWechatPaySuccess();
                        }
                    });
                } else if (code == -1) {
                    final String error = (String) obj.get("error");
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onPayFailed(error);
                        }
                    });
                } else if (code == -2) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onPayFailed("用户取消");
                        }
                    });
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);
        bindViews(view, R.string.payment);
        bindViews(view);
        return view;
    }
}
