package com.airbnb.lottie.model.layer;

/**
 * Clears m0 on ShapeLayer, then calls D0(false) on the captured z_2 content.
 */
public class s_2$f$a$a implements Runnable {
  public final s_2$f$a this$2;

  public s_2$f$a$a(s_2$f$a delayedTask) {
    this.this$2 = delayedTask;
  }

  @Override
  public void run() {
    s_2$f restartRunnable = this$2.this$1;
    restartRunnable.this$0.m0 = null;
    restartRunnable.val$a.D0(false);
  }
}
