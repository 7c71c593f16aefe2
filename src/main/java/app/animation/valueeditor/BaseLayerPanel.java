package app.animation.valueeditor;

import android.content.Context;

import app.calsario.KeyframeTextProvider;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.BaseAnimatableValue;
import app.async.HideListener;
import app.async.Predicate;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;
import app.util2.ListUtils;

import callbacks.EditorView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import layout.ae.ui.animationassistlayout.PerspectiveEditLayout;

import ui.viewstack.ViewStack;

/**
 * Keeps keys and values as parallel lists: the value for keys.get(i) is expected at values.get(i).
 */
public abstract class BaseLayerPanel implements KeyframeTextProvider {
    public List<String> keys = new ArrayList<>(4);
    public List<AnimatableValue> values = new ArrayList<>(4);
    public EditorView host;
    public Layer layer;
    public Runnable refreshCallback = null;
    public PerspectiveEditLayout perspectiveView;
    public Context context;

    public BaseLayerPanel(Context context, Layer layer, EditorView host){
        this.context = context;
        this.host = host;
        this.layer = layer;
    }

    public void addKey(String key) {
        keys.add(key);
        // Clears all values, so after this the lists are no longer parallel until getItems()
        // refills values.
        values.clear();
    }

    public void addKeyValue(String key, AnimatableValue value) {
        keys.add(key);
        values.add(value);
    }

    public AnimatableValue getValue2(final String key){
        // With an empty values list every lookup throws, even for a key that is present.
        if (values.size() > 0) {
            // Returns the first matching key's index, which is used directly as the index into
            // values.
            int index = ListUtils.findIndex(keys, new Predicate<Boolean, String>() {
                @Override
                public Boolean Func1(String s) {
                    return s.equals(key);
                }
            });
            if (index >= 0) {
                return values.get(index);
            }
        }
        // Never returns null; a missing key or an empty values list ends here.
        throw new IllegalStateException("failed to find object for :" + key);
    }

    public AnimatableValue getValueAt(String key){
        int index = 0;
        Iterator<String> iter = keys.iterator();
        // If the key is absent, index ends at keys.size(); values.get then throws unless values is
        // longer than keys.
        while (iter.hasNext()) {
            String k = iter.next();
            if (k.equals(key)) {
                break;
            }
            index++;
        }
        return values.get(index);
    }

    public int getDimensions(String key) {
        return 1;
    }

    public boolean isEnabled(String key) {
        return getValue2(key).isEnabled();
    }

    public void applyValue(AnimatableValue value, KeyFrameAdapter adatper, String key) {
        // A null value, a disabled key or a value without keyframes all clear the adapter's
        // keyframes for that key.
        if (value == null || !isEnabled(key) || value.getKeyframes() == null) {
            adatper.clearKeyframes(key);
            return;
        }
        adatper.loadKeyframes(key, value);
    }

    public void setValue3(String key, boolean animate, double t) {
        getValue2(key).update(animate, t, getDimensions(key));
    }

    public boolean hasAnimation() {
        return com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation.y(layer);
    }

    @Override
    public List<AnimatableValue> getItems() {
        if (values.size() > 0) {
            return values;
        }
        // Only reached while values is empty, and getValue2 throws in that state, so with any key
        // present this loop throws on its first pass.
        for (int i = 0; i < keys.size(); i++) {
            AnimatableValue value = getValue2(keys.get(i));
            values.add(value);
        }
        return values;
    }

    @Override
    public List<String> getKeys() {
        return keys;
    }

    @Override
    public AnimatableValue getItem(String key) {
        return getValueAt(key);
    }

    @Override
    public void setListener(String key, KeyFrameAdapter.KeyFrameData keyframeObject) {
        // getValue2 never returns null, so the null check below is always true; a value that is
        // not a BaseAnimatableValue fails the cast here.
        BaseAnimatableValue value = (BaseAnimatableValue) getValue2(key);
        if (value != null) {
            // Without a keyframe, -1 is passed as the frame time to remove.
            double t = -1;
            if (keyframeObject.keyframe != null) {
                t= keyframeObject.keyframe.getStartTime();
            }
            value.removeKeyframesAtFrame(t);
        }
    }

    @Override
    public void setValue2(String key, double value, boolean b, KeyFrameAdapter adapter) {
        final AnimatableValue v = getValue2(key);
        if (v != null) {
            setValue3(key, b, value);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public List<Keyframe<?>> resolveKeyframes(String key, double time, boolean animate, List<? extends Keyframe<?>> keyframes, KeyFrameAdapter adapter) {
        AnimatableValue value = getValue2(key);
        if (value != null) {
            // When the caller passes no list, the value's own keyframes are copied before the
            // update and that copy is returned.
            boolean missing = keyframes == null;
            if (missing) {
                keyframes = value.copyKeyframes();
            }
            setValue3(key, animate, time);
            // keyframes passed in by the caller are written back after an animated update
            if (animate && !missing) {
                value.setKeyframes(keyframes);
            }
        }
        return (List<Keyframe<?>>) (List) keyframes;
    }

    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter adapter) {
        builder.reset();

        // The loop index i is what markAnimated receives, so it tracks the position in keys.
        for (int i = 0; i<keys.size(); i++){
            final String name = keys.get(i);
            final AnimatableValue item = getValue2(name);
            if (item == null) {
                continue;
            }
            // Read before applyValue, which uses the same enabled state to decide between clearing
            // and loading keyframes.
            boolean timeAffected = isEnabled(name);
            applyValue(item, adapter, name);
            if (timeAffected) {
                builder.markAnimated(i);
            }
        }

    }

    @Override
    public void close() {
        if (refreshCallback != null) {
            refreshCallback.run();
        }
    }

    public ViewStack.Screen obtainPerspectiveView(final double frameTime) {
        if (!hasAnimation()) {
            return null;
        }
        // Rebuilt whenever the cached view was made for a different layer, compared by reference.
        if (perspectiveView == null || perspectiveView.getIdentifier() != layer) {
            perspectiveView = new PerspectiveEditLayout(context, layer, host);
            perspectiveView.setOnClickHideListener(() -> {
                host.getSettings().refresh();
                if (hideListener != null) {
                    hideListener.onHide();
                }
            });
        }
        perspectiveView.setFrameTime(frameTime);
        return perspectiveView;
    }

    public HideListener hideListener;

    public void addStringResource(int keyResId, AnimatableValue value) {
        keys.add(context.getString(keyResId));
        values.add(value);
    }

}
