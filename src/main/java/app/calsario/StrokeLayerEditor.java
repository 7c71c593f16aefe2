/*
 * Builds the property panels for one stroke of a shape layer: a color entry and a width entry.
 * createControl opens each entry as a screen, and each screen is cached for reuse. Live changes
 * from the color picker or the width slider are written to the stroke at the stored time. When an
 * interaction finishes, one undoable action is pushed that reapplies the new value or restores the
 * value captured at the start, dropping a keyframe the edit introduced. Listener branches that
 * find the stroke field null create a stroke through the layer's addShapeStroke.
 */
package app.calsario;

import android.content.Context;
import android.graphics.Color;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import app.util2.AppUtils;
import callbacks.EditorView;
import colors.ColorDefaults;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;
import layout.ae.ui.animationassistlayout.EditColorLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import ui.viewstack.ViewStack;

public class StrokeLayerEditor extends BaseLayerPanel {
    /**
     * The stroke being edited. The constructor sets it and throws on null, and onColorPreview
     * assigns it when it finds it null. Editors compare equal by identity of this reference.
     */
    public ShapeStroke stroke;
    public EditColorLayout colorLayout;
    public EditOnePropertiesLayout widthLayout;
    public HideListener closeListener;
    /**
     * Time given to the latest showColorEditor or showWidthEditor call; live edits write at this
     * value.
     */
    public double time;

    public StrokeLayerEditor(Context context, Layer layer, ShapeStroke stroke, EditorView host) {
        super(context, layer, host);
        this.stroke = stroke;
        // The null check follows the assignment but comes before initProperties, which
        // dereferences the stroke.
        if (stroke == null) {
            throw new IllegalStateException("null currentMode");
        }
        initProperties();
    }

    @Override
    public boolean isEnabled(String tag) {
        if (tag.equals(context.getResources().getString(R.string.stroke))) {
            return stroke.isColorAnimated();
        }
        if (tag.equals(context.getResources().getString(R.string.width))) {
            return stroke.isWidthAnimated();
        }
        throw new IllegalStateException("no support text:" + tag);
    }

    @Override
    public void setValue3(String tag, boolean isAnimation, double inTime) {
        if (tag.equals(context.getResources().getString(R.string.stroke))) {
            stroke.setColorAnimating(isAnimation, inTime);
            return;
        }
        if (tag.equals(context.getResources().getString(R.string.width))) {
            stroke.setWidthAnimating(isAnimation, inTime);
            return;
        }
        throw new IllegalStateException("no support text:" + tag);
    }

    /**
     * Registers color, then width, by string resource. These strings are the tags that
     * createControl, isEnabled and setValue3 match.
     */
    public void initProperties() {
        addStringResource(R.string.stroke, stroke.getColorAnimatable());
        addStringResource(R.string.width, stroke.getWidthAnimatable());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StrokeLayerEditor && ((StrokeLayerEditor) o).stroke == stroke;
    }

    @Override
    public ViewStack.Screen createControl(String tag, double time) {
        if (tag.equals(context.getString(R.string.stroke))) {
            return showColorEditor(tag, time, time);
        } else if (tag.equals(context.getString(R.string.width))) {
            return showWidthEditor(tag, time, time);
        }
        return null;
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.strokecolor);
    }

    /**
     * Seeds the color screen from the layer's current value of the stroke's color animatable, or
     * black when the stroke is null. A cached layout is retitled, calls registerSuckerListeners
     * again and receives the new color. The first call builds the layout and wires its listeners.
     * The tag and inValue arguments are not read.
     */
    public ViewStack.Screen showColorEditor(String tag, Double inValue, double time) {
        this.time = time;
        int currentColor;
        ShapeLayer shapeLayer = (ShapeLayer) layer;
        if (stroke != null) {
            // The color is read as an int from the layer's currentValue() lookup of the stroke's h0()
            // property, not from the stroke directly.
            currentColor = layer.currentValue(stroke.getColorAnimatable()).intValue();
        } else {
            currentColor = Color.BLACK;
        }
        if (colorLayout != null) {
            colorLayout.setTitle(context.getString(R.string.strokecolor));
            colorLayout.registerSuckerListeners();
            colorLayout.setCurrentColor(currentColor);
            return colorLayout;
        }
        colorLayout = new EditColorLayout(context, context.getString(R.string.strokecolor), true);
        colorLayout.setCurrentColor(currentColor);
        colorLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().hide();
                if (closeListener != null) {
                    closeListener.onHide();
                }
            }
        });
        colorLayout.setiChangeColorListener(new EditColorLayout.ColorChangeListener() {
            // Color and time captured when onColorSelectionEnd runs, plus whether a stroke color
            // keyframe existed at that time. onColorApplied turns these into an undo action.
            public int oldColor = ColorDefaults.DEFAULT_COLOR;
            public double keyTime;
            public boolean hasKeyframe = false;

            @Override
            public void onColorSelectionEnd() {
                // Captures the pre-change state: the color the layer currently resolves for the
                // stroke, the editor time, and whether a color keyframe exists there.
                hasKeyframe = false;
                final ShapeLayer shapeLayer = ((ShapeLayer) layer);
                oldColor = layer.currentValue(stroke.getColorAnimatable()).intValue();
                keyTime = time;
                if (shapeLayer.getStrokeColorKeyframe(stroke, keyTime) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onColorPreview(int newColor) {
                final ShapeLayer shapeLayer = ((ShapeLayer) layer);
                // With no stroke, the preview creates one with the new color and Layer.f0 and
                // keeps it in the field, so later previews and the apply step edit that stroke.
                if (stroke == null) {
                    stroke = shapeLayer.addShapeStroke(null, newColor, Layer.f0, Layer.LayerChangedFrom.UserAdjust);
                }
                // Previews write directly at the stored time and add no undo entry.
                stroke.setColorAt(newColor, time);
            }

            @Override
            public void onColorApplied(final int newColor) {
                // Finals pin the captured color, time, keyframe flag and stroke reference for the
                // undo action.
                final int current = oldColor;
                final double mTime = keyTime;
                final boolean oldKf = hasKeyframe;
                final ShapeLayer shapeLayer = ((ShapeLayer) layer);
                final ShapeContent content = stroke;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        // If the stroke field is null when the action runs, a stroke is added from
                        // content with the new color, and its color is set at mTime.
                        if (stroke != null) {
                            stroke.setColorAt(newColor, mTime);
                        } else {
                            ShapeStroke ns = shapeLayer.addShapeStroke(content, newColor, Layer.f0, Layer.LayerChangedFrom.UserAdjust);
                            ns.setColorAt(newColor, mTime);
                        }
                        // The color layout is refreshed only when the stroke field still refers to
                        // the captured content.
                        if (content.equals(stroke)) {
                            colorLayout.setCurrentColor(newColor);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        ShapeStroke ns;
                        if (stroke != null) {
                            stroke.setColorAt(current, mTime);
                            ns = stroke;
                        } else {
                            ns = shapeLayer.addShapeStroke(content, current, Layer.f0, Layer.LayerChangedFrom.UserAdjust);
                            ns.setColorAt(current, mTime);
                        }
                        // The color keyframe at mTime is removed only when none existed at capture
                        // time and the color is animated after the restore.
                        boolean newhaskf = ns.isColorAnimated();
                        if (!oldKf && newhaskf) {
                            shapeLayer.removeStrokeColorKeyframe(ns, mTime);
                        }
                        if (content.equals(stroke)) {
                            colorLayout.setCurrentColor(current);
                        }
                    }
                });
            }
        });
        return colorLayout;
    }

    /**
     * Seeds the slider from getWidth, or 0 when the stroke is null. A cached layout only receives
     * the new value. The tag and inValue arguments are not read.
     */
    public ViewStack.Screen showWidthEditor(String tag, Double inValue, double time) {
        this.time = time;
        ShapeLayer shapeLayer = (ShapeLayer) layer;
        float currentWidth = 0f;
        if (stroke != null) {
            currentWidth = stroke.getWidth();
        }
        if (widthLayout != null) {
            widthLayout.setValue(currentWidth);
            return widthLayout;
        }
        // The slider's lower bound is the screen density cast to int (a density of 2.75 gives 2),
        // and its upper bound is 20 dp converted to px; the unit label is empty.
        widthLayout =
                new EditOnePropertiesLayout(context,
                        new EditPropertySpec(
                                context.getString(R.string.width),
                                context.getString(R.string.width), "", false,
                                (int) AppUtils.getDensity(),
                                AppUtils.dpToPxWithContext(20, context)));
        widthLayout.setValue(currentWidth);
        widthLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().hide();
                if (closeListener != null) {
                    closeListener.onHide();
                }
            }
        });
        widthLayout.setiChangeListener(new ValueChangeListener() {
            public float oldWidth;
            public double keyTime;
            public boolean hasKeyframe = false;

            @Override
            public void onDragStart() {
                // Captures the drag-start width, time and keyframe presence. When the stroke is
                // null, oldWidth keeps whatever the previous drag stored.
                hasKeyframe = false;
                final ShapeLayer shapeLayer = (ShapeLayer) layer;
                if (stroke != null) {
                    // oldWidth comes from the layer's currentValue() lookup of the P() property, so undo
                    // restores that value rather than the F() value shown in the slider.
                    oldWidth = layer.currentValue(stroke.getWidthAnimatable()).floatValue();
                }
                keyTime = time;

                if (shapeLayer.getStrokeWidthKeyframe(stroke, keyTime) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float inw) {
                // Negative slider values are clamped to 0 before anything is written.
                if (inw < 0) {
                    inw = 0;
                }
                final ShapeLayer shapeLayer = (ShapeLayer) layer;
                final ShapeContent content = stroke;
                ShapeStroke s = stroke;
                // With no stroke, one is added with the default color and this width. The added
                // stroke is not assigned to the stroke field.
                if (s == null) {
                    s = shapeLayer.addShapeStroke(
                            content, ColorDefaults.DEFAULT_COLOR, inw, Layer.LayerChangedFrom.UserAdjust);
                }
                s.setWidthAt(inw, time);
            }

            @Override
            public void onDragEnd(float inw) {
                // The same clamp as in onValueChanged, so the recorded width is never negative.
                inw = (inw < 0) ? 0 : inw;
                final float current = oldWidth;
                final Double mTime = keyTime;
                final boolean oldKf = hasKeyframe;
                final ShapeLayer shapeLayer = (ShapeLayer) layer;
                final ShapeContent content = stroke;
                final float w = inw;
                // perform uses this copy of the editor time, taken at drag end, while undo uses
                // keyTime, taken at drag start.
                final double time = StrokeLayerEditor.this.time;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        if (stroke != null) {
                            stroke.setWidthAt(w, time);
                        } else {
                            // With no stroke, perform adds one from content with the default color
                            // and sets its width through setWidth rather than at a time.
                            ShapeStroke ns = shapeLayer.addShapeStroke(
                                    content, ColorDefaults.DEFAULT_COLOR, w, Layer.LayerChangedFrom.UserAdjust);
                            ns.setWidth(w);
                        }
                        if (content.equals(stroke)) {
                            widthLayout.setValue(w);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shapeLayer.toTimelineTime(mTime));
                        ShapeStroke ns;
                        if (stroke != null) {
                            stroke.setWidthAt(current, mTime);
                            ns = stroke;
                        } else {
                            ns = shapeLayer.addShapeStroke(
                                    content, ColorDefaults.DEFAULT_COLOR, current, Layer.LayerChangedFrom.UserAdjust);
                            ns.setWidth(current);
                        }
                        boolean newhaskf = ns.isWidthAnimated();
                        // The width keyframe at mTime is removed only when none existed at drag
                        // start and the width is animated after the restore.
                        if (!oldKf && newhaskf) {
                            shapeLayer.removeStrokeWidthKeyframe(ns, mTime);
                        }
                        // The slider is refreshed only when the stroke field still refers to the
                        // captured content.
                        if (content.equals(stroke)) {
                            widthLayout.setValue(current);
                        }
                    }
                });
            }
        });
        return widthLayout;
    }

    @Override
    public void release() {

    }

    @Override
    public void close() {

    }
}
