/*
 * Declares what a gradient property panel offers its host: a title, a control screen for a named
 * property at a time, keyframe binding and value setting through a KeyFrameAdapter, the animatable
 * values and their keys, per-key listeners, and release and close hooks.
 */
package app.calsario;

import app.animation.animatable.AnimatableValue;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;
import ui.viewstack.ViewStack.Screen;

import java.util.List;

public interface GradientPropertyView {
    String getTitle2();
    Screen createControl(String text, double time);
    void release();
    void bindLayer(KeyframeBuilder model, KeyFrameAdapter adapter);
    void setValue2(String text,double time,boolean keyframe,KeyFrameAdapter adapter);
    AnimatableValue getItem(String key);
    void setListener(String key, KeyFrameAdapter.KeyFrameData keyFrameRowListener);
    List<String> getKeys();
    List<AnimatableValue> getItems();
    void close();
}
