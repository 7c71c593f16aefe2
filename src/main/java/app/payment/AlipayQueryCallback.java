/*
 * Handles each server answer while an Alipay payment is being polled. Errors and pending answers
 * schedule another query on the main thread after 2000 ms, so polling repeats until the server
 * reports success or a final failure. Either final answer dismisses the shared loading dialog,
 * pops the payment screen and reports the outcome through the fragment's payCallback.
 */
package app.payment;

import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;

import app.picker.LoadingDialog;
import app.apprentice.UserDataLayer;

import layout.useraccount.WechatPayQuery;

import app.util2.ThreadPools;

public class AlipayQueryCallback implements UserDataLayer.ResultCallback<MyHttpReturnValue<WechatPayQuery>> {
    public final PaymentFragment fragment;
    public final LoadingDialog dialog;
    public final String tradeNo;

    public AlipayQueryCallback(PaymentFragment fragment, LoadingDialog dialog, String tradeNo) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.tradeNo = tradeNo;
    }

    @Override
    public void onError(TYJsonStatusRes error) {
        // A failed query counts as transient. The same trade number and dialog are queried again
        // through pollAlipayResult, with no retry limit.
        ThreadPools.postOnMainWithDelay(new AlipayErrorPollTask(this), 2000);
    }

    @Override
    public void onSuccess(MyHttpReturnValue<WechatPayQuery> response) {
        if (response.value.isSucceed()) {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            // Pops the screen only while the fragment is still attached to an activity.
            if (this.fragment.getActivity() != null) {
                this.fragment.getActivity().getSupportFragmentManager().popBackStack();
            }
            if (this.fragment.payCallback != null) {
                this.fragment.payCallback.onComplete(true);
            }
        } else if (response.value.isPending()) {
            ThreadPools.postOnMainWithDelay(new AlipayPendingPollTask(this), 2000);
        } else {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            if (this.fragment.getActivity() != null) {
                this.fragment.getActivity().getSupportFragmentManager().popBackStack();
            }
            if (this.fragment.payCallback != null) {
                this.fragment.payCallback.onComplete(false);
            }
        }
    }
}
