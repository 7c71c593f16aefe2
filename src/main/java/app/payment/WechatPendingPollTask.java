/*
 * Runnable scheduled while a WeChat payment is still pending; it starts the next server query
 * round, keeping the same loading dialog.
 */
package app.payment;

public class WechatPendingPollTask implements Runnable {
    public final WechatQueryCallback callback;

    public WechatPendingPollTask(WechatQueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.pollWechatResult(this.callback.dialog);
    }
}
