/*
 * Runnable scheduled after an Alipay result query fails; it queries the server again with the same
 * trade number and loading dialog.
 */
package app.payment;

public class AlipayErrorPollTask implements Runnable {
    public final AlipayQueryCallback callback;

    public AlipayErrorPollTask(AlipayQueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.pollAlipayResult(this.callback.tradeNo, this.callback.dialog);
    }
}
