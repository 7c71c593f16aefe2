/*
 * Runs the Alipay client payment off the main thread and routes its outcome. A success status
 * hands the transaction id back to the fragment on the main thread, which starts polling the
 * server. Any other status is reported to the server.
 */
package app.payment;

import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import layout.useraccount.MyAlipayRequestResponse;

import paymentapi.AlipayResult;
import paymentapi.PaymentApi;

import app.util2.AppLogger;
import app.util2.ThreadPools;

/**
 * 拉起支付宝客户端（如果有）支付
 */
public class AlipayPayTask implements Runnable {
    public final PaymentFragment fragment;
    public final MyAlipayRequestResponse response;

    public AlipayPayTask(PaymentFragment fragment, MyAlipayRequestResponse response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void run() {
        PayTask alipay = new PayTask(this.fragment.getActivity());
        // payV2 blocks until the Alipay flow returns, which is why this task runs on a worker pool
        // rather than the main thread.
        Map<String, String> result = alipay.payV2(this.response.SigedStr, true);
        AlipayResult payResult = new AlipayResult(result);
        AppLogger.log("PaymentFragment", result.toString());
        String resultNo = payResult.getResultStatus();
        // Only status "9000" moves on to polling. For any other status payCallback is not invoked
        // and the payment screen stays open.
        if (TextUtils.equals(resultNo, "9000")) {
            ThreadPools.postOnMain(new AlipaySuccessTask(this));
        } else {
            PaymentApi.reportAlipayResult(response.TransId, String.format("%s", payResult.toString()));
        }
    }
}
