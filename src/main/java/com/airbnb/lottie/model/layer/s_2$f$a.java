/*
 * Timer task that posts an s_2$f$a$a to ThreadPools.runOnUiThread, so the delayed work runs on the
 * UI thread.
 */
package com.airbnb.lottie.model.layer;

import java.util.TimerTask;

import app.util2.ThreadPools;

public class s_2$f$a extends TimerTask {
  public final s_2$f this$1;

  public s_2$f$a(s_2$f hideRunnable) {
    this.this$1 = hideRunnable;
  }

  @Override
  public void run() {
    ThreadPools.runOnUiThread(new s_2$f$a$a(this));
  }
}
