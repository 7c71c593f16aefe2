package app.editor;

import android.graphics.Point;
import android.view.View;

import layout.ae.ui.MyVideoEditView;

import app.view3.TaskRunner;

import app.util2.AppLogger;
import app.util2.AppUtils;

/**
 * Forwards touch events to one active handler, converting points into the edit view's coordinates
 * first.
 */
public class TouchHandler {
    public float touchSlop;
    public float lastX;
    public float lastY;
    private float downX;
    private float downY;

    /**
     * Is any action move occur after the down event?
     */
    public boolean moved;

    public LayerEditorBase handler;
    public MyVideoEditView view;
    public Point parentPoint = new Point();
    public Point localPoint = new Point();

    public TouchHandler(MyVideoEditView videoEditLayer) {
        view = videoEditLayer;
        // About 3 dp; smaller movements do not count as a move.
        touchSlop = AppUtils.getDensity() * 3.0F;
    }

    public void cancel() {
        if (handler != null) {
            //release the current handler and drop it
            handler.isHandling();
            // Releasing also deactivates a handler that is still active.
            handler.release();
            handler = null;
        }
    }

    public boolean isHandlingTouch() {
        if (handler != null) {
            return handler.isHandling();
        }
        return false;
    }

    public boolean onTouchDown(View mParentView, float pointX, float pointY) {
        if (handler == null) {
            return false;
        }
        AppLogger.debug("VideoEditViewTouchHandler", "onTouch: mParentView");
        //convert the point into the coordinates of the edit view
        localPoint.set((int) pointX, (int) pointY);
        TaskRunner.convertPoint(localPoint, mParentView, view, parentPoint);
        lastX = parentPoint.x;
        lastY = parentPoint.y;
        downX = parentPoint.x;
        downY = parentPoint.y;
        // The handler gets both the raw point and the converted point.
        return handler.onTouchDown(pointX, pointY, parentPoint.x, parentPoint.y);
    }

    public boolean onTouchMove(View mParentView, float pointX, float pointY) {
        localPoint.set((int) pointX, (int) pointY);
        TaskRunner.convertPoint(localPoint, mParentView, view, parentPoint);
        // Measured from the down point, so slow drags still set moved.
        float movedX = parentPoint.x - downX;
        float movedY = parentPoint.y - downY;
        if (Math.abs(movedX) > touchSlop || Math.abs(movedY) > touchSlop) {
            //if moved is not already true, and it is moved far enough, set it to true
            moved = true;
        }
        boolean handled = false;
        if (handler != null) {
            handled = handler.onTouchMove(pointX, pointY, parentPoint.x, parentPoint.y);
        }

        lastX = parentPoint.x;
        lastY = parentPoint.y;

        return handled;
    }

    public boolean onTouchUp(View mParentView, float pointX, float pointY) {
        localPoint.set((int) pointX, (int) pointY);
        TaskRunner.convertPoint(localPoint, mParentView, view, parentPoint);
        boolean handled = false;
        if (handler != null) {
            handled = handler.onTouchUp(pointX, pointY, parentPoint.x, parentPoint.y);
        }
        // Reset for the next gesture whether or not a handler took the event.
        moved = false;
        return handled;
    }

    /**
     * set a new handler for the VideoEditLayer. every time the user touches the
     * view, the handler interacts with the user
     */
    public void setActiveHandler(LayerEditorBase handler, boolean enable) {
        if (enable) {
            // Setting the same handler again does nothing, so it is not activated twice.
            if (this.handler != handler) {
                if (this.handler != null) {
                    //cancel the handler
                    this.handler.release();
                    // The old handler is released before it is deactivated.
                    this.handler.deactivate(false, null);
                }
                //activate the handler
                if (handler != null) {
                    handler.activate(true, null);
                }
                this.handler = handler;
            }
        } else {
            if (handler != null) {
                //deactivate it
                handler.deactivate(false, null);
            }
            // Disabling a handler that is not current deactivates it but leaves the current one in
            // place.
            if (this.handler == handler) {
                this.handler = null;
            }
        }
    }
}
