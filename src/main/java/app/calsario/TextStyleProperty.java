/*
 * Builds three lazily created editor screens, two color pickers and one width slider, that share
 * one frame field. That field holds the frame last passed to any create method, so opening one
 * screen also moves the frame the other screens write to. registerProperties adds the keys in the
 * order text, stroke, width. createControl, setValue2, setListener and bindLayer each choose a
 * branch by comparing the key with those localized strings. Every screen's listener works the same
 * way: it takes a snapshot when the interaction starts, writes live values while it runs, and
 * records an undoable UserAction when it ends.
 */
package app.calsario;

import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.WrapperAnimatable;
import app.async.HideListener;
import app.async.Supplier2;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;
import app.util2.AppUtils;

import android.content.Context;

import callbacks.EditorView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.util.List;

import layout.ae.ui.animationassistlayout.EditColorLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

import ui.viewstack.ViewStack;

/**
 * Panel editing the fill color, stroke color and stroke width of a text layer; it assumes the
 * layer is a TextLayer and casts it on every use.
 */
public class TextStyleProperty extends PropertyBase {

    /**
     * Created on the first createTextColorLayout call and reused afterwards; perform and undo also
     * refresh it.
     */
    public EditColorLayout textColorLayout;
    public EditColorLayout strokeColorLayout;
    public AnimatableTextProperties property;
    public EditorView editor;
    public EditOnePropertiesLayout widthLayout;
    /**
     * Shared by all three screens; each create method overwrites it before returning its screen.
     */
    public double frame;
    public HideListener hideListener;

    public TextStyleProperty(Context context, Layer layer, AnimatableTextProperties property, EditorView editor) {
        super(context,layer);
        this.property = property;
        this.editor = editor;
        // Registers the keys in the order text, stroke, width. bindLayer's row index i follows the
        // order of propertyNames.
        registerProperties();
    }

    @Override
    public ViewStack.Screen createControl(String key, double frame) {
        // A key that matches none of the three strings gives null.
        if(key.equals(context.getString(R.string.text)))
            return createTextColorLayout(key,frame,frame);
        else if(key.equals(context.getString(R.string.stroke))){
            return createStrokeColorLayout(key,frame,frame);
        }else if(key.equals(context.getString(R.string.width))){
            return createWidthLayout(key,frame,frame);
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof TextStyleProperty){
            // Equal when both panels hold the same AnimatableTextProperties object; the layer is
            // not compared.
            return ((TextStyleProperty) other).property == property;
        }
        return false;
    }

    @Override
    public void setValue2(String key, double frameNumber, boolean fromUser, KeyFrameAdapter origin) {
        // The origin argument is not used. The frame number and fromUser flag go to the layer call
        // chosen by key.
        if(key.equals(context.getString(R.string.text)))
            ((TextLayer)layer).be(property,fromUser,frameNumber);
        else if(key.equals(context.getString(R.string.stroke))){
            ((TextLayer)layer).de(property,fromUser,frameNumber);
        }else if(key.equals(context.getString(R.string.width))){
            ((TextLayer)layer).ee(property,fromUser,frameNumber);
        }
        // Runs even when no key matched.
        refreshProperties();
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.color);
    }

    @Override
    public void close() {

    }

    @Override
    public void release() {
        // Nothing is released here beyond a refresh of the properties.
        refreshProperties();
    }

    @Override
    public void setListener(String key, KeyFrameAdapter.KeyFrameData keyFrameData) {
        Keyframe keyframe = keyFrameData.keyframe;
        double time;
        // When the adapter entry has no keyframe, -1 is passed as the time.
        if(keyframe != null)
            time = keyframe.getStartTime();
        else
            time = -1f;
        if(key.equals(context.getString(R.string.text)))
            ((TextLayer)layer).Gd(property,time);
        else if(key.equals(context.getString(R.string.stroke))) {
            ((TextLayer) layer).Rd(property, time);
        }else if(key.equals(context.getString(R.string.width))){
            ((TextLayer) layer).Sd(property, time);
        }
    }

    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter keyFrameAdapter) {
        // Resets the builder, then for each registered name clears that row in the adapter. The
        // row is refilled only when the layer check for that property (cd, fd or gd) is true; in
        // that case row i is marked animated even if the keyframe list is null.
        builder.reset();
        for(int i = 0;i< propertyNames.size();i++) {
            String name = propertyNames.get(i);
            keyFrameAdapter.clearKeyframes(name);
            if(name.equals(context.getString(R.string.text))) {
                if (((TextLayer) layer).cd(property)) {
                    List<Keyframe<Integer>> colors = ((TextLayer) layer).wc(property);
                    builder.markAnimated(i);
                    if (colors != null) {
                        for (Keyframe<Integer> keyframe : colors) {
                            double time = keyframe.getStartTime();
                            // Each keyframe is added under the fill color animatable at its own
                            // start time.
                            addKeyframe(name, keyFrameAdapter, keyframe, property.getFillColor(), time);
                        }
                    }
                }
            }else if(name.equals(context.getString(R.string.stroke))){
                if (((TextLayer) layer).fd(property)) {
                    List<Keyframe<Integer>> colors = ((TextLayer) layer).qc(property);
                    builder.markAnimated(i);
                    if (colors != null) {
                        for (Keyframe<Integer> keyframe : colors) {
                            double time = keyframe.getStartTime();
                            // Stroke rows use the stroke color animatable in the same way.
                            addKeyframe(name, keyFrameAdapter, keyframe, property.getStrokeColor(), time);
                        }
                    }
                }
            }else if(name.equals(context.getString(R.string.width))){
                if (((TextLayer) layer).gd(property)) {
                    List<Keyframe<Float>> widths = ((TextLayer) layer).rc(property);
                    builder.markAnimated(i);
                    if (widths != null) {
                        for (Keyframe<Float> keyframe : widths) {
                            double time = keyframe.getStartTime();
                            // Width rows use the stroke width animatable.
                            addKeyframe(name, keyFrameAdapter, keyframe, property.getStrokeWidth(), time);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateProperty(String key, boolean fromUser, double time) {
        // Goes through setValue2 with no origin, so a property refresh follows.
        setValue2(key,time,fromUser,null);
    }


    public ViewStack.Screen createTextColorLayout(String key, Double value,double frame) {
        this.frame = frame;
        final int currentColor = ((TextLayer)layer).Zb(property);
        // Reuse path: refreshes only the color and the sucker listeners; the title set at creation
        // stays.
        if(textColorLayout != null){
            textColorLayout.setCurrentColor(currentColor);
            textColorLayout.registerSuckerListeners();
            return textColorLayout;
        }
        textColorLayout = new EditColorLayout(context,context.getResources().getString(R.string.textcolor),true);
        textColorLayout.setCurrentColor(currentColor);
        textColorLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().hide();
                if(hideListener != null)
                    hideListener.onHide();
            }
        });
        textColorLayout.setiChangeColorListener(new EditColorLayout.ColorChangeListener() {
            // A primitive that defaults to 0, unlike the stroke listener's nullable Integer, so
            // text color undo always writes a color back.
            public int previousColor;
            public double frame;
            public boolean hadKeyframe = false;
            // Snapshot for the undo step: the color from Zb and the shared frame. hadKeyframe
            // becomes true when zb returns non-null for that frame, and no animation check is made
            // first.
            @Override
            public void onColorSelectionEnd() {
                hadKeyframe = false;
                previousColor = ((TextLayer)layer).Zb(property);
                frame = TextStyleProperty.this.frame;
                if(((TextLayer)layer).zb(property, frame) != null)
                    hadKeyframe = true;
            }

            // Live write through Ca with no undo entry.
            @Override
            public void onColorPreview(int color) {
                double frame = TextStyleProperty.this.frame;
                ((TextLayer) layer).Ca(property, color, frame);
            }

            @Override
            public void onColorApplied(int color) {
                // Freezes the layer, property and snapshot in locals so the undo step is not
                // affected by later edits on this panel.
                TextLayer textLayer = (TextLayer) TextStyleProperty.this.layer;
                AnimatableTextProperties property = TextStyleProperty.this.property;
                int previousColor = this.previousColor;
                Double frame = this.frame;
                boolean hadKeyframe = this.hadKeyframe;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(frame));
                        textLayer.Ca(property, color, frame);
                        // Updates the picker only while the panel still edits the same property
                        // object.
                        if(property.equals(TextStyleProperty.this.property)){
                            textColorLayout.setCurrentColor(color);
                        }
                    }

                    @Override
                    public void undo() {
                        // Writes the old color back first, then asks cd about the property.
                        // Example: no keyframe at frame 30 before the edit and cd now true; Gd is
                        // called for frame 30, the same call setListener makes for the text key.
                        editor.setZoom(textLayer.toTimelineTime(frame));
                        textLayer.Ca(property, previousColor, frame);
                        boolean animated = textLayer.cd(property);
                        if(!hadKeyframe && animated){
                            textLayer.Gd(property,frame);
                        }
                        if(property.equals(TextStyleProperty.this.property)){
                            textColorLayout.setCurrentColor(previousColor);
                        }
                    }
                });

            }
        });
        return textColorLayout;
    }

    public ViewStack.Screen createStrokeColorLayout(String key, Double value,double frame) {
        this.frame = frame;
        // Current stroke color comes from fc even when the stroke color animatable is null; the
        // null case is handled only in the snapshot.
        final int currentColor = ((TextLayer)layer).fc(property);
        if(strokeColorLayout != null){
            strokeColorLayout.setCurrentColor(currentColor);
            strokeColorLayout.registerSuckerListeners();
            return strokeColorLayout;
        }
        strokeColorLayout = new EditColorLayout(context,context.getResources().getString(R.string.strokecolor),true);
        strokeColorLayout.setCurrentColor(currentColor);
        strokeColorLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().hide();
                if(hideListener != null)
                    hideListener.onHide();
            }
        });
        strokeColorLayout.setiChangeColorListener(new EditColorLayout.ColorChangeListener() {
            // Null when the text had no stroke color before editing
            public Integer previousColor;
            public double frame;
            public boolean hadKeyframe = false;
            @Override
            public void onColorSelectionEnd() {
                hadKeyframe = false;
                // previousColor stays null when there was no stroke color animatable, which sends
                // undo down the branch that calls Xd and Yd.
                if(property.getStrokeColor() != null)
                    previousColor = ((TextLayer)layer).fc(property);
                else
                    previousColor=null;
                frame = TextStyleProperty.this.frame;
                // The keyframe check here uses wb, not zb as the text color listener does.
                if(((TextLayer)layer).wb(property, frame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onColorPreview(int color) {
                // Live write through fb with no undo entry.
                double frame = TextStyleProperty.this.frame;
                ((TextLayer) layer).fb(property, color, frame);
            }

            @Override
            public void onColorApplied(int color) {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties property = TextStyleProperty.this.property;
                Integer previousColor = this.previousColor;
                Double frame = this.frame;
                boolean hadKeyframe = this.hadKeyframe;
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(frame));
                        textLayer.fb(property, color, frame);
                        if(property.equals(TextStyleProperty.this.property))
                            strokeColorLayout.setCurrentColor(color);
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(frame));
                        // A null snapshot means no stroke color existed before the edit, so undo
                        // calls Xd and then Yd instead of writing a color.
                        if(previousColor != null)
                            textLayer.fb(property, previousColor, frame);
                        else{
                            textLayer.Xd(property);
                            textLayer.Yd(property);
                        }
                        boolean animated = textLayer.fd(property);
                        // Calls Rd for the frame when the edit added a keyframe that did not exist
                        // before, checked through fd after the restore.
                        if(!hadKeyframe && animated){
                            textLayer.Rd(property,frame);
                        }
                        if(property.equals(TextStyleProperty.this.property)){
                            // With no earlier stroke color, the picker is reset to 0.
                            if(previousColor != null)
                                strokeColorLayout.setCurrentColor(previousColor);
                            else{
                                strokeColorLayout.setCurrentColor(0);
                            }
                        }
                    }
                });

            }
        });
        return strokeColorLayout;
    }

    public ViewStack.Screen createWidthLayout(String key, Double value,double frame) {
        this.frame = frame;
        // Current width comes from gc; the reuse path below refreshes only the slider value.
        final float currentWidth = ((TextLayer)layer).gc(property);
        if(widthLayout != null){
            widthLayout.setValue(currentWidth);
            return widthLayout;
        }
        // The title and label both use the width string, with an empty third argument. The last
        // two arguments are the integer-truncated screen density and 20f.
        EditPropertySpec spec = new EditPropertySpec(context.getResources().getString(R.string.width),
                context.getResources().getString(R.string.width),"",false, (int) AppUtils.getDensity(),20f);
        // Created once; perform and undo write back into this same slider.
        widthLayout = new EditOnePropertiesLayout(context, spec);
        widthLayout.setValue(currentWidth);
        widthLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getSettings().hide();
                if(hideListener != null)
                    hideListener.onHide();
            }
        });
        widthLayout.setiChangeListener(new ValueChangeListener() {
            // Null when the text had no stroke width before editing
            public Float previousWidth;
            public double frame;
            public boolean hadKeyframe = false;
            @Override
            public void onDragStart() {
                hadKeyframe = false;
                if(property.getStrokeWidth() != null)
                    previousWidth = ((TextLayer)layer).gc(property);
                else
                    previousWidth=null;
                frame = TextStyleProperty.this.frame;
                if(((TextLayer)layer).xb(property, frame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onValueChanged(float value) {
                double frame = TextStyleProperty.this.frame;
                ((TextLayer) layer).ib(property, value, frame);
            }

            @Override
            public void onDragEnd(float value) {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties property = TextStyleProperty.this.property;
                Float previousWidth = this.previousWidth;
                Double frame = this.frame;
                boolean hadKeyframe = this.hadKeyframe;
                // The value from the drag end is captured, so redo always writes the final width,
                // not intermediate drag values.
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(frame));
                        textLayer.ib(property, value, frame);
                        if(property.equals(TextStyleProperty.this.property)) {
                            widthLayout.setValue(value);
                        }
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(frame));
                        // With no earlier width, undo calls Yd and then Xd, the reverse of the
                        // order stroke color undo uses.
                        if(previousWidth != null){
                            textLayer.ib(property, previousWidth, frame);
                        }else{
                            textLayer.Yd(property);
                            textLayer.Xd(property);
                        }
                        boolean animated = textLayer.gd(property);
                        // Calls Sd for the frame when the drag added a keyframe that did not exist
                        // before, checked through gd after the restore.
                        if(!hadKeyframe && animated){
                            textLayer.Sd(property, frame);
                        }
                        if(property.equals(TextStyleProperty.this.property)) {
                            if(previousWidth != null)
                                widthLayout.setValue(previousWidth.floatValue());
                            else{
                                // With no earlier width, the slider is reset to 0.
                                widthLayout.setValue(0);
                            }
                        }
                    }
                });
            }
        });
        return widthLayout;
    }

    /**
     * Each block wraps a supplier that reads the property field at every call and returns null
     * while it is null. The three resources are added in the order text, stroke, width, which sets
     * the row order bindLayer uses.
     */
    public void registerProperties() {
        {
            AnimatableValue animatable = new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
                @Override
                public AnimatableValue get() {
                    if(property == null)
                        return null;
                    return property.getFillColor();
                }
            });
            addPropertyResource(R.string.text,animatable);
        }
        {
            AnimatableValue animatable = new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
                @Override
                public AnimatableValue get() {
                    if(property == null)
                        return null;
                    return property.getStrokeColor();
                }
            });
            addPropertyResource(R.string.stroke,animatable);
        }
        {
            AnimatableValue animatable = new WrapperAnimatable<>(new Supplier2<AnimatableValue>() {
                @Override
                public AnimatableValue get() {
                    if(property == null)
                        return null;
                    return property.getStrokeWidth();
                }
            });
            addPropertyResource(R.string.width,animatable);
        }
    }

}
