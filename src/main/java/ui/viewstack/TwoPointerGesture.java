/*
 * Extends the gesture base with two-pointer geometry. After each event update it stores the vector
 * from pointer 0 to pointer 1 in both the start event and the current event, and subclasses read
 * these vectors; RotateGesture derives its angle from them. It also tests, in screen coordinates,
 * whether either pointer lies within edgeSlop pixels of any display edge.
 */
package ui.viewstack;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoPointerGesture extends BaseGesture {

  public float lastX, lastY;
  public final float edgeSlop;
  public float currentDeltaY;
  public float currentDeltaX;
  public float startDeltaY;
  public float startDeltaX;

  public float maxY;
  public float maxX;

  public TwoPointerGesture(Context context) {
    super(context);
    // Edge slop in pixels, already scaled for the display density.
    edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
  }

  @Override
  public void updateEvents(MotionEvent event) {
    super.updateEvents(event);

    final MotionEvent startEvent = this.startEvent;

    lastX = -1;
    lastY = -1;

    // Reading index 1 from an event with fewer than two pointers throws. The catch only prints the
    // trace, so any delta not yet reassigned keeps its previous value.
    try {
      float sx0 = startEvent.getX(0);
      float sy0 = startEvent.getY(0);
      float sx1 = startEvent.getX(1);
      float sy1 = startEvent.getY(1);

      startDeltaX = (sx1 - sx0);
      startDeltaY = (sy1 - sy0);

      final float x0 = event.getX(0);
      final float y0 = event.getY(0);
      final float x1 = event.getX(1);
      final float y1 = event.getY(1);
      currentDeltaX = (x1 - x0);
      currentDeltaY = (y1 - y0);
    } catch (Exception ple) {
      ple.printStackTrace();
    }
  }

  /**
   * Returns the raw coordinate of the pointer at index, or of the first pointer if index is absent.
   */
  public static float getRawXOf(MotionEvent event, int index){
    if (index >= event.getPointerCount()) return event.getRawX();
    // getRawX() minus getX() is the offset between view and screen coordinates, taken from the
    // first pointer. Adding it to pointer index's local X gives that pointer's screen X; for
    // example, with raw 300, local 100 and getX(1) 150, the result is 350.
    return event.getX(index) + (event.getRawX() - event.getX());
  }

  public static float getRawYOf(MotionEvent event, int index){
    if (index >= event.getPointerCount()) return event.getRawY();
    return event.getY(index) + (event.getRawY() - event.getY());
  }

  /**
   * Also stores maxX and maxY as width or height minus edgeSlop. Example: width 1080 and slop 24
   * give maxX 1056, so x 1060 counts as near the edge. With one pointer, x1 and y1 equal the first
   * point, so only that point decides the result.
   */
  public boolean isNearEdge(MotionEvent event) {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

    float maxX = this.maxX = displayMetrics.widthPixels - edgeSlop;
    float maxY = this.maxY = displayMetrics.heightPixels - edgeSlop;

    // 第一个点
    final float x0 = event.getRawX();
    final float y0 = event.getRawY();

    // 第二个点：getRawXOf / getRawYOf 按索引返回原始坐标（单指时为第一个点）
    final float x1 = getRawXOf(event, 1);
    final float y1 = getRawYOf(event, 1);

    boolean pointerDown0 = x0 < edgeSlop || y0 < edgeSlop
                           || x0 > maxX || y0 > maxY;

    // 2 指手势，只要两个指头中的任何一个点，在边界线上，都退出
    // 只有在所有点都在内部，则返回 false
    boolean pointerDown1 = x1 < edgeSlop || y1 < edgeSlop
                           || x1 > maxX || y1 > maxY;

    // Returns true when either pointer is near an edge. Only both pointers lying inside the
    // margins give false.
    if (pointerDown0 && pointerDown1) {
      return true;
    } else if (pointerDown0) {
      return true;
    } else if (pointerDown1) {
      return true;
    }

    return false;
  }
}
