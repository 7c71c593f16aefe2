/*
 * Builds the editing panel for a gradient stroke on a shape layer, covering five properties:
 * color, start point, end point, opacity and width. Each property is registered under a localized
 * label, and isEnabled, setValue3 and createControl route a label to the matching property by
 * comparing strings. Each editor screen is built once, cached in a field and only refreshed on
 * later calls; its listeners read the shared stroke and frame fields at event time. Every
 * committed edit goes to the host's undo manager as a UserAction. Undoing restores the value
 * captured when the edit began and removes any keyframe that the edit itself created.
 */
package app.calsario;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import app.util2.AppUtils;
import callbacks.EditorView;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.airbnb.lottie.model.content.GradientStroke;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;
import colors.ColorDefaults;
import layout.ae.ui.animationassistlayout.EditGradientLayoutNew;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.view.GradientRangeSeekBar;
import ui.viewstack.ViewStack.Screen;

public class GradientStrokeProperties extends BaseLayerPanel {
    public EditOnePropertiesLayout widthLayer;
    public EditTwoPropertiesLayout startPointLayout;
    public EditTwoPropertiesLayout endPointLayout;
    public GradientStroke stroke;
    /**
     * Gradient captured when the color screen opens. Cancel and undo both restore this snapshot,
     * so it must be taken before any live preview changes the stroke.
     */
    public GradientColor savedColor = null;
    /**
     * Time at which edits are applied. Each create*Property call overwrites it, and the cached
     * listeners read it only when an event fires, so they always write at the most recently opened
     * time.
     */
    public double frame;
    /**
     * True when a color keyframe already existed at the checked time when the color screen opened;
     * undo uses it to decide whether to delete the keyframe.
     */
    public boolean colorAnimated = false;
    public EditGradientLayoutNew gradientLayout;
    /**
     * Optional extra callback run after the settings screen is dismissed by a hide button on the
     * opacity, point or width editors.
     */
    public HideListener hideListener5;

    public EditOnePropertiesLayout opacityLayout;




    @Override
    public void release() {
    }


    @Override
    public void close() {
    }

    /**
     * The layer is cast to ShapeLayer throughout, so callers must pass a shape layer or a
     * ClassCastException is thrown on first use.
     */
    public GradientStrokeProperties(Context context, final Layer layer, GradientStroke stroke, EditorView editorView) {
        super(context, layer, editorView);
        this.stroke = stroke;
        // Called after the stroke field is assigned because it may replace a null stroke and then
        // reads state objects from it.
        initValues();
    }

    public void initValues() {
        // A null stroke is replaced by a default one added to the layer, so every getter that
        // follows can dereference the stroke.
        if (stroke == null) {
            stroke = createDefaultContent();
        }
        // The label strings registered here are the keys that isEnabled, setValue3 and
        // createControl compare against, so a label added here needs a branch in each of them.
        addStringResource(R.string.color, stroke.r0());
        addStringResource(R.string.start_point, stroke.v0());
        addStringResource(R.string.end_point, stroke.p0());
        addStringResource(R.string.opaque, stroke.getOpacityState());
        addStringResource(R.string.width, stroke.getWidthState());
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.gradientstroke);
    }

    @Override
    public boolean isEnabled(String text) {
        // Labels are matched against localized resource strings. Any text that matches none of the
        // five labels throws instead of returning a default.
        if (text.equals(context.getString(R.string.color))) {
            return stroke.y0();
        } else if (text.equals(context.getString(R.string.start_point))) {
            return stroke.A0();
        } else if (text.equals(context.getString(R.string.end_point))) {
            return stroke.x0();
        } else if (text.equals(context.getString(R.string.opaque))) {
            return stroke.isOpacityAnimated();
        } else if (text.equals(context.getString(R.string.width))) {
            return stroke.isWidthAnimated();
        } else {
            throw new IllegalStateException("no support text:" + text);
        }
    }

    @Override
    public void setValue3(String text, boolean checked, double currentF) {
        // Turns animation on or off for the property named by the label, at time currentF. An
        // unknown label throws, just as in isEnabled.
        if (text.equals(context.getString(R.string.color))) {
            stroke.C0(checked, currentF);
        } else if (text.equals(context.getString(R.string.start_point))) {
            stroke.E0(checked, currentF);
        } else if (text.equals(context.getString(R.string.end_point))) {
            stroke.B0(checked, currentF);
        } else if (text.equals(context.getString(R.string.opaque))) {
            stroke.setOpacityAnimating(checked, currentF);
        } else if (text.equals(context.getString(R.string.width))) {
            stroke.setWidthAnimating(checked, currentF);
        } else {
            throw new IllegalStateException("no support text:" + text);
        }
    }

    @Override
    public Screen createControl(String text, double frame) {
        // The same frame is passed twice: once boxed as the nullable Double and once as the
        // primitive stored in the frame field. An unmatched label returns null rather than
        // throwing.
        if (text.equals(context.getString(R.string.color))) {
            return createColorProperty(text, frame, frame);
        } else if (text.equals(context.getString(R.string.start_point))) {
            return createStartPointProperty(text, frame, frame);
        } else if (text.equals(context.getString(R.string.end_point))) {
            return createEndPointProperty(text, frame, frame);
        } else if (text.equals(context.getString(R.string.opaque))) {
            return createOpacityProperty(text, frame, frame);
        } else if (text.equals(context.getString(R.string.width))) {
            return createWidthProperty(text, frame, frame);
        } else {
            return null;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof GradientStrokeProperties) {
            // Two panels are equal only when they hold the very same stroke object; the undo
            // actions use this to check whether the panel still shows the stroke they edited.
            return ((GradientStrokeProperties) o).stroke == this.stroke;
        }
        return false;
    }

    /**
     * Builds a two-stop gradient, white at position 0 and black at position 1, running from (0,0)
     * to (0,1), and adds it to the layer through addShapeGradientStroke.
     */
    public GradientStroke createDefaultContent() {
        int[] colors2 = new int[]{Color.WHITE, Color.BLACK};
        ShapeLayer shapeLayer = (ShapeLayer) layer;
        GradientColor gradientColor = new GradientColor(new float[]{0.0f, 1.0f}, colors2);
        PointF startPoint2 = new PointF(0.0f, 0.0f);
        PointF endPoint2 = new PointF(0.0f, 1.0f);

        return shapeLayer.addShapeGradientStroke(stroke, gradientColor, startPoint2, endPoint2, Layer.f0);
    }

    public Screen createOpacityProperty(final String text, Double maybeNull, final double currentF) {

        this.frame = currentF;

        final BaseStrokeContent s = stroke;
        // Opacity defaults to 0 when there is no stroke.
        int d = 0;
        if (s != null) {
            d = s.getOpacity();
        }

        if (opacityLayout != null) {
            // Converts the stored 0 to 255 opacity into a whole percent. For example, 128/255*100
            // = 50.196 becomes 50 after the int cast. The +0.0001 keeps a float result that lands
            // just below a whole number from being truncated one step too low.
            opacityLayout.setValue((int)(((float) d / 255.0f) * 100.0f + 0.0001));
            return opacityLayout;
        } else {
            String title = context.getResources().getString(R.string.animation_opacity);
            String title2 = context.getResources().getString(R.string.animation_opacity);
            EditPropertySpec editPropertySpec5 = new EditPropertySpec(title, title2, "%", false, 100.0f, 100.0f);
            opacityLayout = new EditOnePropertiesLayout(context, editPropertySpec5);
            opacityLayout.setValue((int)(((float) d / 255.0f) * 100.0f + 0.0001));
            // The hide button dismisses the settings screen first, then forwards to hideListener5
            // if one is set.
            opacityLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().dismiss();
                    if (hideListener5 != null) {
                        hideListener5.onHide();
                    }
                }
            });
            opacityLayout.setiChangeListener(new ValueChangeListener() {
                public int savedOpacity;
                public boolean wasAnimated;
                public double savedTime;

                @Override
                public void onDragStart() {
                    wasAnimated = false;
                    BaseStrokeContent strokeContent = stroke;
                    if (strokeContent != null) {
                        savedOpacity = strokeContent.getOpacity();
                    }

                    savedTime = frame;
                    if (((ShapeLayer) layer).getStrokeGradientOpacityKeyframe(stroke, savedTime) != null) {
                        wasAnimated = true;
                    }
                }

                @Override
                public void onValueChanged(float value) {
                    // The slider value is scaled by 255 and truncated; for example, 0.5 gives 127.
                    int opacity = (int) (value * 255.0f);
                    ShapeLayer shapeLayer2 = (ShapeLayer) layer;
                    BaseStrokeContent strokeContent = stroke;
                    // With no stroke, a default white-to-black stroke is built on the layer so the
                    // new opacity has somewhere to be written.
                    if (strokeContent == null) {
                        int[] colors2 = new int[]{Color.WHITE, Color.BLACK};
                        GradientColor gradientColor = new GradientColor(new float[]{0.0f, 1.0f}, colors2);
                        PointF startPoint2 = new PointF(0.0f, 0.0f);
                        PointF endPoint2 = new PointF(0.0f, 1.0f);
                        strokeContent = shapeLayer2.addShapeGradientStroke(stroke, gradientColor, startPoint2, endPoint2, Layer.f0);
                        strokeContent.setOpacity(opacity);
                        strokeContent.setOpacity(opacity);
                    }
                    // Writes at the shared frame on every change, giving a live preview; the undo
                    // entry is recorded only when the drag ends.
                    strokeContent.setOpacityAt(opacity, frame);
                }

                @Override
                public void onDragEnd(float value2) {
                    final int endOpacity = (int) (value2 * 255.0f);
                    final int startOpacity = savedOpacity;
                    final double time = savedTime;
                    final boolean wasAnim = wasAnimated;

                    final GradientStroke strokeContent = GradientStrokeProperties.this.stroke;
                    final ShapeLayer shapeLayer = (ShapeLayer) layer;

                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            // Moves the host view to the edited time, converted to timeline time,
                            // before the value is reapplied.
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            strokeContent.setOpacityAt(endOpacity, time);
                            // The control is refreshed only if the panel still shows the same
                            // stroke; otherwise the entry changes the model alone.
                            if (strokeContent.equals(stroke)) {
                                opacityLayout.setValue((int) (((float) endOpacity / 255.0f) * 100.0f + 0.0001));
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            boolean endAnim = false;
                            if (strokeContent != null) {
                                strokeContent.setOpacityAt(startOpacity, time);
                                endAnim = strokeContent.isOpacityAnimated();
                            }

                            // The keyframe at this time is deleted only if the drag created it.
                            // Example: no keyframe existed before the drag, but the opacity is
                            // animated after restoring, so the keyframe at time is removed. If one
                            // existed before, only its value is restored.
                            if (!wasAnim && endAnim) {
                                shapeLayer.removeStrokeGradientOpacityKeyframe(strokeContent, time);
                            }


                            if (strokeContent.equals(stroke)) {
                                opacityLayout.setValue((int) (((float) startOpacity / 255.0f) * 100.0f + 0.0001));
                            }

                        }
                    });

                }

            });
            return this.opacityLayout;
        }

    }

    /**
     * Opens the gradient color editor. It records the current gradient and whether a color
     * keyframe exists, so that cancel and undo can return to them.
     */
    public Screen createColorProperty(String text, Double currentFrame, double f) {
        this.frame = f;

        Double checkFrame = currentFrame;
        colorAnimated = false;
        // A null frame falls back to the layer's current keyframe time. createControl always
        // passes a non-null value, so this applies only to other callers.
        if (checkFrame == null) {
            checkFrame = layer.getCurrentKeyframeTime();
        }

        // The keyframe check uses checkFrame, but edits are written at the frame field set just
        // above.
        if (((ShapeLayer) layer).getStrokeGradientColorKeyframe(stroke, checkFrame) != null) {
            colorAnimated = true;
        }


        if (stroke != null) {
            savedColor = stroke.s0();
        } else {
            savedColor = null;
        }

        // ColorDefaults.defaultColor is passed alongside the saved gradient on both the create and
        // the refresh path.
        int d = ColorDefaults.defaultColor;
        // When the layout already exists, it is re-seeded with the fresh snapshot; its listeners
        // stay bound from the first call.
        if (gradientLayout != null) {
            gradientLayout.setmFirstGradientColor(savedColor, d);
            return gradientLayout;
        } else {
            gradientLayout = new EditGradientLayoutNew(context, layer, savedColor, d);
            gradientLayout.setColorChangeListener(new GradientRangeSeekBar.ChangeListener() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onColorsChanged(int[] colors, float[] pos) {
                    GradientColor gradientColor = new GradientColor(pos, colors);
                    ShapeLayer shapeL = (ShapeLayer) layer;
                    GradientStroke strokeContent = stroke;
                    if (strokeContent == null) {
                        PointF startPoint = new PointF(0.0f, 0.0f);
                        PointF endPoint = new PointF(0.0f, 1.0f);
                        strokeContent = shapeL.addShapeGradientStroke(stroke, gradientColor, startPoint, endPoint, Layer.f0);
                    }
                    strokeContent.l0(gradientColor, frame);
                }

                @Override
                public void onEnd() {
                }
            });

            gradientLayout.setOnClickBtListener(new EditGradientLayoutNew.GradientEditListener() {
                @Override
                public void onConfirm(final int[] colors, final float[] posValues) {

                    GradientColor gradientColor = new GradientColor(posValues, colors);
                    final ShapeLayer shapeLayer = (ShapeLayer) layer;
                    GradientStroke strokeContent = stroke;

                    final double time = frame;
                    strokeContent.l0(gradientColor, time);
                    strokeContent.y0();

                    final GradientStroke strokeContent2 = strokeContent;

                    final ShapeLayer shapeLayer2 = (ShapeLayer) layer;
                    final GradientStroke strokeContent3 = stroke;
                    // The snapshot fields are copied into finals because opening the color screen
                    // again replaces savedColor and colorAnimated.
                    final GradientColor colorCopy = savedColor;
                    final boolean wasAnim = colorAnimated;
                    final double time2 = frame;
                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            // perform rebuilds the gradient from the captured arrays and writes it
                            // again at time.
                            GradientColor gradientColor = new GradientColor(posValues,colors);
                            strokeContent2.l0(gradientColor, time);

                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            boolean endAnim = false;
                            if (strokeContent3 != null) {
                                // Restores the gradient saved when the screen opened. The flag
                                // returned by the check that follows, together with wasAnim,
                                // decides whether the color keyframe at time2 is removed.
                                strokeContent3.l0(colorCopy, time2);
                                endAnim = strokeContent2.y0();
                            }

                            if (!wasAnim && endAnim) {
                                shapeLayer2.removeStrokeGradientColorKeyframe(strokeContent3, time2);
                            }

                        }
                    });

                    host.getSettings().dismiss();
                }

                @Override
                public void onCancel() {
                    if (stroke != null) {
                        stroke.l0(savedColor, frame);
                    }
                    host.getSettings().dismiss();
                }
            });
            return gradientLayout;

        }
    }

    /**
     * Opens the end point editor. Points are stored as fractions and shown as percentages, and the
     * default with no stroke is (0, 100).
     */
    public Screen createEndPointProperty(final String text, Double currentFrame, double f) {
        this.frame = f;
        float x = 0.0f;
        float y = 100.0f;
        if (stroke != null) {
            PointF pos = stroke.q0();
            // Stored fractions are shown as percentages; for example, a stored (0.25, 0.5) is
            // shown as 25 and 50.
            x = pos.x * 100.0f;
            y = pos.y * 100.0f;
        }

        if (endPointLayout != null) {
            endPointLayout.setFValue(x, y);
            return endPointLayout;
        } else {
            MySize size = new MySize(100, 100);

            String title = context.getString(R.string.end_point);
            String title2 = context.getString(R.string.x_axis);
            String title3 = context.getString(R.string.y_axis);
            // The config is the same as the start point's except for the 100 in place of 0 before
            // the size argument.
            TwoPropertyConfig endPoint = new TwoPropertyConfig(title, title2, title3, "%", "%", true, 0, 100, size, false);

            endPointLayout = new EditTwoPropertiesLayout(context, layer, endPoint);
            endPointLayout.setFValue(x, y);
            endPointLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().dismiss();
                    if (hideListener5 != null) {
                        hideListener5.onHide();
                    }
                }
            });
            endPointLayout.setChangeListener(new PointChangeListener() {
                public PointF savedPoint;
                public boolean wasAnimated;
                public double savedTime;

                @Override
                public void onDragStart() {
                    wasAnimated = false;
                    GradientStroke strokeContent = stroke;
                    if (strokeContent != null) {
                        savedPoint = strokeContent.q0();
                    }

                    savedTime = frame;
                    if (((ShapeLayer) layer).getStrokeGradientEndKeyframe(stroke, savedTime) != null) {
                        wasAnimated = true;
                    }
                }

                @Override
                public void onPointChanged(float x, float y) {
                    ShapeLayer shapeLayer2 = (ShapeLayer) layer;
                    GradientStroke strokeContent = stroke;
                    if (strokeContent == null) {
                        int[] colors2 = new int[]{Color.WHITE, Color.BLACK};
                        GradientColor gradientColor = new GradientColor(new float[]{0.0f, 1.0f}, colors2);
                        PointF startPoint2 = new PointF(0.0f, 0.0f);
                        PointF endPoint2 = new PointF(x, y);
                        strokeContent = shapeLayer2.addShapeGradientStroke(stroke, gradientColor, startPoint2, endPoint2, Layer.f0);
                    }
                    strokeContent.j0(new PointF(x, y), frame);

                }

                @Override
                public void onDragEnd(float x, float y) {

                    final PointF originalPoint = savedPoint;
                    final double time = savedTime;
                    final boolean wasAnim = wasAnimated;

                    final GradientStroke strokeContent = GradientStrokeProperties.this.stroke;
                    final ShapeLayer shapeLayer = (ShapeLayer) layer;

                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            strokeContent.j0(new PointF(x, y), time);
                            if (strokeContent.equals(stroke)) {
                                // The callback's x and y are fractions, so they are scaled to
                                // percent for the control; for example, 0.3 is shown as 30.
                                endPointLayout.setFValue(x * 100, y * 100);
                                strokeContent.x0();
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            boolean endAnim = false;
                            if (strokeContent != null) {
                                strokeContent.j0(originalPoint, time);
                                endAnim = strokeContent.x0();
                            }

                            // As with opacity, the end point keyframe at time is removed only when
                            // none existed before the drag but one exists after restoring.
                            if (!wasAnim && endAnim) {
                                shapeLayer.removeStrokeGradientEndKeyframe(strokeContent, time);
                            }

                            if (strokeContent.equals(stroke)) {
                                // Reads originalPoint, captured in onDragStart, which is not
                                // assigned there when the stroke was null.
                                endPointLayout.setFValue(originalPoint.x * 100, originalPoint.y * 100);
                            }

                        }
                    });

                }
            });
            return endPointLayout;
        }
    }

    /**
     * Opens the start point editor, which mirrors the end point editor except that it reads and
     * writes the start point and defaults to (0, 0).
     */
    public Screen createStartPointProperty(String text, Double currentFrame, double f) {
        this.frame = f;
        float x = 0.0f;
        float y = 0.0f;
        if (stroke != null) {
            PointF pos = stroke.w0();
            x = pos.x * 100.0f;
            y = pos.y * 100.0f;
        }

        if (startPointLayout != null) {
            startPointLayout.setFValue(x, y);
            return startPointLayout;
        } else {
            MySize size = new MySize(100, 100);

            String title = context.getString(R.string.start_point);
            String title2 = context.getString(R.string.x_axis);
            String title3 = context.getString(R.string.y_axis);
            TwoPropertyConfig startPoint = new TwoPropertyConfig(title, title2, title3, "%", "%", true, 0, 0, size, false);
            startPointLayout = new EditTwoPropertiesLayout(context, layer, startPoint);
            startPointLayout.setFValue(x, y);
            startPointLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().dismiss();
                    if (hideListener5 != null) {
                        hideListener5.onHide();
                    }
                }
            });
            startPointLayout.setChangeListener(new PointChangeListener() {
                public PointF savedPoint;
                public boolean wasAnimated;
                public double savedTime;

                @Override
                public void onDragStart() {
                    wasAnimated = false;
                    GradientStroke strokeContent = stroke;
                    if (strokeContent != null) {
                        savedPoint = strokeContent.w0();
                    }

                    savedTime = frame;
                    if (((ShapeLayer) layer).getStrokeGradientStartKeyframe(stroke, savedTime) != null) {
                        wasAnimated = true;
                    }
                }

                @Override
                public void onPointChanged(float x, float y) {
                    ShapeLayer shapeLayer2 = (ShapeLayer) layer;
                    GradientStroke strokeContent = stroke;
                    if (strokeContent == null) {
                        int[] colors2 = new int[]{Color.WHITE, Color.BLACK};
                        GradientColor gradientColor = new GradientColor(new float[]{0.0f, 1.0f}, colors2);
                        PointF startPoint2 = new PointF(x, y);
                        PointF endPoint2 = new PointF(0.0f, 1.0f);
                        strokeContent = shapeLayer2.addShapeGradientStroke(stroke, gradientColor, startPoint2, endPoint2, Layer.f0);
                    }
                    PointF point = new PointF(x, y);
                    // Writes the point at the shared frame during the drag; the undo entry is
                    // recorded only in onDragEnd.
                    strokeContent.n0(point, frame);
                    strokeContent.A0();
                }

                @Override
                public void onDragEnd(float x, float y) {

                    final PointF originalPoint = savedPoint;
                    final double time = savedTime;
                    final boolean wasAnim = wasAnimated;

                    final ShapeLayer shapeLayer = (ShapeLayer) layer;
                    final GradientStroke strokeContent = GradientStrokeProperties.this.stroke;

                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            // Redo writes the final dragged point at the captured time and updates
                            // the control in percent if the panel still shows this stroke.
                            strokeContent.n0(new PointF(x, y), time);
                            if (strokeContent.equals(stroke)) {
                                startPointLayout.setFValue(x * 100, y * 100);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            boolean endAnim = false;
                            if (strokeContent != null) {
                                strokeContent.n0(originalPoint, time);
                                endAnim = strokeContent.A0();
                            }

                            // The start point keyframe at time is removed only if the drag created
                            // it, judged by wasAnim together with the flag returned after
                            // restoring.
                            if (!wasAnim && endAnim) {
                                shapeLayer.removeStrokeGradientStartKeyframe(strokeContent, time);
                            }

                            if (strokeContent.equals(stroke)) {
                                startPointLayout.setFValue(originalPoint.x * 100, originalPoint.y * 100);
                            }

                        }
                    });
                }
            });
            return startPointLayout;
        }
    }

    /**
     * Opens the width editor. Width is shown without a unit, with a minimum of one density unit
     * and a maximum taken from AppUtils.dpToPxWithContext(50).
     */
    public Screen createWidthProperty(final String text, Double maybeNull, final double currentF) {

        this.frame = currentF;
        ShapeLayer shapeLayer = (ShapeLayer) layer;
        final BaseStrokeContent s = stroke;
        // Width defaults to 0 when there is no stroke.
        float d = 0;
        if (s != null) {
            d = s.getWidth();
        }


        if (widthLayer != null) {
            widthLayer.setValue(d);
            return widthLayer;
        } else {


            String title = context.getString(R.string.width);
            String title2 = context.getString(R.string.width);
            int widthHeight = AppUtils.dpToPxWithContext(50, context);
            // The minimum is the screen density truncated to an int; for example, a density of
            // 2.75 gives 2.
            int minValue = (int) (AppUtils.getDensity() * 1.0f);
            EditPropertySpec editPropertySpec5 = new EditPropertySpec(title, title2, "", false, minValue, widthHeight);

            widthLayer = new EditOnePropertiesLayout(context, editPropertySpec5);
            widthLayer.setValue(d);
            widthLayer.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().dismiss();
                    if (hideListener5 != null) {
                        hideListener5.onHide();
                    }
                }
            });
            widthLayer.setiChangeListener(new ValueChangeListener() {
                public float savedWidth;
                public boolean wasAnimated;
                public double savedTime;

                @Override
                public void onDragStart() {
                    wasAnimated = false;
                    BaseStrokeContent strokeContent = stroke;
                    if (strokeContent != null) {
                        savedWidth = strokeContent.getWidth();
                    }

                    savedTime = frame;
                    if (((ShapeLayer) layer).getStrokeWidthKeyframeFor(stroke, savedTime) != null) {
                        wasAnimated = true;
                    }
                }

                @Override
                public void onValueChanged(float value3) {
                    ShapeLayer shapeLayer2 = (ShapeLayer) layer;
                    stroke.setWidthAt(value3, frame);
                }

                @Override
                public void onDragEnd(float value2) {
                    // The snapshot is copied into finals before recording, for the same reason as
                    // the other editors.
                    final float lastWidth = savedWidth;
                    final double time = savedTime;
                    final boolean wasAnim = wasAnimated;

                    final GradientStroke strokeContent = GradientStrokeProperties.this.stroke;
                    final ShapeLayer shapeLayer = (ShapeLayer) layer;

                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            // Redo reapplies the final width value2 at time and refreshes the
                            // control if this stroke is still the one shown.
                            strokeContent.setWidthAt(value2, time);
                            if (strokeContent.equals(stroke)) {
                                widthLayer.setValue(value2);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(time));
                            boolean endAnim = false;
                            if (strokeContent != null) {
                                strokeContent.setWidthAt(lastWidth, time);
                                endAnim = strokeContent.isWidthAnimated();
                            }

                            if (!wasAnim && endAnim) {
                                // Removes the width keyframe at time through the layer's
                                // removeKeyframeAt. It passes the width state of the stroke the
                                // panel currently holds, together with the argument 1.
                                shapeLayer.removeKeyframeAt(getContent().getWidthState(), time, 1);
                            }

                            if (strokeContent.equals(stroke)) {
                                widthLayer.setValue(lastWidth);
                            }

                        }
                    });

                }

            });
            return this.widthLayer;
        }
    }


    /**
     * Returns the stroke currently being edited, which may be the default created in initValues.
     */
    public GradientStroke getContent() {
        return stroke;
    }
}
