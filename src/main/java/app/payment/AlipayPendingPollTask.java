/*
 * Runnable scheduled when an Alipay query says the payment is still pending; it starts the next
 * query round with the same trade number and dialog.
 */
package app.payment;

public class AlipayPendingPollTask implements Runnable {
    public final AlipayQueryCallback callback;

    public AlipayPendingPollTask(AlipayQueryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.pollAlipayResult(this.callback.tradeNo, this.callback.dialog);
    }
}
