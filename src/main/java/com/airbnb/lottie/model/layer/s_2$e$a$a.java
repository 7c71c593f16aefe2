package com.airbnb.lottie.model.layer;

/**
 * Clears the pending timer reference on ShapeLayer, then calls R(false) on the captured content.
 */
public class s_2$e$a$a implements Runnable {
  public final s_2$e$a this$2;

  public s_2$e$a$a(s_2$e$a delayedTask) {
    this.this$2 = delayedTask;
  }

  @Override
  public void run() {
    s_2$e restartRunnable = this$2.this$1;
    restartRunnable.this$0.l0 = null;
    restartRunnable.val$a.setHidden(false);
  }
}
