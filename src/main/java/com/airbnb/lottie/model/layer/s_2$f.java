/*
 * Restarts a two-second countdown on ShapeLayer.m0 by cancelling any pending timer and scheduling
 * s_2$f$a on a new Timer; it later clears m0 and calls D0(false) on the captured GradientStroke.
 */
package com.airbnb.lottie.model.layer;

import java.util.Timer;

import com.airbnb.lottie.model.content.GradientStroke;

public class s_2$f implements Runnable {
  public final ShapeLayer this$0;
  public final GradientStroke val$a;

  public s_2$f(ShapeLayer shapeLayer, GradientStroke content) {
    this.this$0 = shapeLayer;
    this.val$a = content;
  }

  @Override
  public void run() {
    Timer timer = this$0.m0;
    if (timer != null) {
      timer.cancel();
      this$0.m0 = null;
    }
    this$0.m0 = new Timer();

    this$0.m0.schedule(new s_2$f$a(this), 1000 * 2);
  }
}
