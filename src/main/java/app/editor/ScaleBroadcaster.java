/*
 * Process-wide scale value. setScale stores a changed value and dispatches it to every registered
 * ScaleListener, and it does not dispatch when the value is the same.
 */
package app.editor;

import app.util2.ActionDispatcher;

/**
 * 播放器界面缩放比例
 */
public class ScaleBroadcaster {
    public static float scale = 1.0f;

    public static float getScale() {
        return scale;
    }

    public static void setScale(float value) {
        if (value != scale) {
            scale = value;
            listeners.dispatch(listener -> listener.onScaleChanged(value));
        }
    }

    public static ActionDispatcher<ScaleListener> listeners = new ActionDispatcher<>();

    public interface ScaleListener {
        void onScaleChanged(float scale);
    }
}
