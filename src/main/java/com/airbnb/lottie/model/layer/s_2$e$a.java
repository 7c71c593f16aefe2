/*
 * Timer task that posts an s_2$e$a$a to ThreadPools.runOnUiThread, so the delayed work runs on the
 * UI thread.
 */
package com.airbnb.lottie.model.layer;

import java.util.TimerTask;

import app.util2.ThreadPools;

public class s_2$e$a extends TimerTask {
  public final s_2$e this$1;

  public s_2$e$a(s_2$e restartRunnable) {
    this.this$1 = restartRunnable;
  }

  @Override
  public void run() {
    ThreadPools.runOnUiThread(new s_2$e$a$a(this));
  }
}
