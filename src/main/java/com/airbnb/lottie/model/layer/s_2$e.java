/*
 * Restarts a two-second countdown on ShapeLayer.l0 by cancelling any pending timer and scheduling
 * s_2$e$a on a new Timer; it later clears l0 and calls setHidden(false) on the captured
 * GradientFillContent.
 */
package com.airbnb.lottie.model.layer;

import java.util.Timer;

public class s_2$e implements Runnable {
  public final ShapeLayer this$0;
  public final com.airbnb.lottie.model.content.GradientFillContent val$a;

  public s_2$e(ShapeLayer shapeLayer, com.airbnb.lottie.model.content.GradientFillContent content) {
    this.this$0 = shapeLayer;
    this.val$a = content;
  }

  @Override
  public void run() {
    Timer timer = this$0.l0;
    if (timer != null) {
      timer.cancel();
      this$0.l0 = null;
    }
    this$0.l0 = new Timer();

    this$0.l0.schedule(new s_2$e$a(this), 1000 * 2);
  }
}
