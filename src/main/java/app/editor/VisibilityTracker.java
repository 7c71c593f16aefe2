/*
 * Passes timeline visibility changes of one screen to a fixed callback. Only TimeLineHost screens
 * get a listener. isVisible counts a non-null screen as visible unless it is a TimeLineHost whose
 * timeline is showing.
 */
package app.editor;

import ui.viewstack.ViewStack;

import layout.ae.ui.view.TimeLineHost;

public final class VisibilityTracker {

    public final Runnable callback;
    public ViewStack.Screen target;

    public VisibilityTracker(Runnable callback) {
        this.callback = callback;
    }

    public static void setVisibilityListener(ViewStack.Screen target, Runnable callback) {
        if (target instanceof TimeLineHost) {
            ((TimeLineHost) target).setOnTimeLineVisibilityChangedListener(callback);
        }
    }

    public static boolean isVisible(ViewStack.Screen target) {
        return target != null && (!(target instanceof TimeLineHost) || !((TimeLineHost) target).isTimeLineVisible());
    }

    /**
     * Detaches from the old target before attaching to the new one, so a replaced screen stops
     * calling the callback. A null target fails the instanceof check and is skipped.
     */
    public void setTarget(ViewStack.Screen target) {
        setVisibilityListener(this.target, null);
        this.target = target;
        setVisibilityListener(target, callback);
    }

    public ViewStack.Screen getTarget() {
        return target;
    }
}
