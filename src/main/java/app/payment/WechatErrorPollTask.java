/*
 * Runnable scheduled after a WeChat result query fails; it queries the server again for the
 * fragment's chargeOrder, keeping the same dialog.
 */
package app.payment;

public class WechatErrorPollTask implements Runnable {
    public final WechatQueryCallback callback;

    public WechatErrorPollTask(WechatQueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.pollWechatResult(this.callback.dialog);
    }
}
