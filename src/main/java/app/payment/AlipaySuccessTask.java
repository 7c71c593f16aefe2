/*
 * Main-thread step after the Alipay client reports success: it shows a loading dialog and starts
 * polling the server for the order's transaction id.
 */
package app.payment;

public class AlipaySuccessTask implements Runnable {
    public final AlipayPayTask payTask;

    public AlipaySuccessTask(AlipayPayTask payTask) {
        this.payTask = payTask;
    }

    @Override
    public void run() {
        this.payTask.fragment.startAlipayPolling(this.payTask.response.TransId);
    }
}
