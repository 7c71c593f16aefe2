/*
 * Task that runs on the timer's thread for the delayed range end; it only posts FrameDelayRunnable
 * to the UI thread.
 */
package layout.ae.ui;

import java.util.TimerTask;

import app.util2.ThreadPools;

public class FrameDelayTask extends TimerTask {

	public final CompositionFrameListener listener;

	public FrameDelayTask(CompositionFrameListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		ThreadPools.runOnUiThread(new FrameDelayRunnable(this));
	}
}
