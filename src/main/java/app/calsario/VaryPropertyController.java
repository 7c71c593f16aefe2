/*
 * Builds and manages the editor screens for one layer's transform properties: position, anchor,
 * scale, rotation, opacity and skew, plus a perspective entry. Base-class callbacks identify a
 * property by comparing its name with localized string resources; getDimensions, isEnabled and
 * setValue3 map those names onto layer queries and setters, and createControl opens the matching
 * editor. Each editor is built once, cached in a field, and refreshed when it is reopened. While
 * an editor is open, the shared layerChangeListener is registered, so user actions elsewhere
 * refresh the editor's numbers on the UI thread. A drag writes live values at currentFrame, and on
 * drag end an undoable UserAction is recorded that can restore the start value and remove a
 * keyframe the drag created.
 */
package app.calsario;

import android.content.Context;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import app.util2.AppLogger;
import app.util2.ThreadPools;
import callbacks.EditorView;
import ui.viewstack.ViewStack;

import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.FloatFormat;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.motionpath.MotionPathLayout;
import layout.ae.ui.view.ScaleRotateView;

/**
 * Two controllers are equal when they wrap the same Layer object. The constructor assigns
 * videoEditView before addPropertyItems runs, and release and close depend on that field.
 */
public class VaryPropertyController extends BaseLayerPanel {
    /**
     * Layer-local frame stored by each create*Control call. Live drag writes target it, and each
     * drag listener copies it at drag start so the recorded undo action stays tied to that frame
     * even if this field changes later.
     */
    public double currentFrame;
    /**
     * Each editor field is null until its create method first runs. After that, the same instance
     * is refreshed and returned on every reopen. layerChangeListener checks these fields for null
     * before touching them.
     */
    public EditOnePropertiesLayout opacityEditor;
    public EditTwoPropertiesLayout anchorPointEditor;
    public EditTwoPropertiesLayout locationEditor;
    public EditTwoPropertiesLayout rotateEditor;

    /**
     * Scale uses the lock variant of the two-field editor. Its config carries an extra trailing
     * true flag.
     */
    public EditTwoPropertiesWithLockLayout scaleEditor;

    public EditTwoPropertiesLayout skewEditor;
    /**
     * Optional hook, run last by every editor's hide handler, after the settings screen is popped
     * and the change listener is removed. When it is null, hiding does only those two steps.
     */
    public HideListener onHideCallback;
    /**
     * One instance is shared by all editors: each create*Control adds it and any editor's hide
     * handler removes it. Only four callbacks act. Each ignores changes not tagged
     * LayerChangedFrom.UserAction, while drags here write with UserAdjust, and each posts its
     * editor refresh through ThreadPools.runOnUiThread.
     */
    public Layer.ChangeListener layerChangeListener = new Layer.ChangeListener() {
        @Override
        public void g(Layer layer) {

        }

        @Override
        public void l(Layer layer, Layer.LayerChangedFrom from) {

        }

        @Override
        public void a(Layer layer, Layer.LayerChangedFrom from) {
            // Refreshes the anchor editor. The layer keeps the anchor as a fraction that is shown
            // as a percent, so 0.5 displays as 50.
            if (anchorPointEditor != null) {
                if (from == Layer.LayerChangedFrom.UserAction)
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Point3D anchor = layer.getCurrentAnchor();
                            anchorPointEditor.setFValue(anchor.x * 100, anchor.y * 100);
                        }
                    });
            }
        }

        @Override
        public void i(Layer layer) {

        }

        @Override
        public void d(Layer layer) {

        }

        @Override
        public void h(Layer layer) {

        }

        @Override
        public void f(Layer layer) {

        }

        @Override
        public void e(Layer layer, Layer.LayerChangedFrom from) {

        }

        @Override
        public void c(Layer layer, Layer.LayerChangedFrom from) {
            // Position is shown in pixels exactly as the layer reports it, with no scaling.
            if (locationEditor != null) {
                if (from == Layer.LayerChangedFrom.UserAction)
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Point3D position = layer.getCurrentPosition();
                            locationEditor.setFValue(position.x, position.y);
                        }
                    });
            }
        }

        @Override
        public void j(Layer layer, Layer.LayerChangedFrom from) {
            // Reads the scale from the controller's layer field, not from the callback argument. A
            // null scale shows 0 and 0 here, whereas createScaleControl falls back to 100 and 100
            // for the same case.
            if (scaleEditor != null)
                if (from == Layer.LayerChangedFrom.UserAction)
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Point3D scale = VaryPropertyController.this.layer.getCurrentScale();
                            float x = 0;
                            float y = 0;
                            if (scale != null) {
                                x = scale.x * 100;
                                y = scale.y * 100;
                            }
                            scaleEditor.setFValue(x, y);
                        }
                    });
        }

        @Override
        public void k(Layer layer, Layer.LayerChangedFrom from) {
            // Only the z component of the rotation reaches the editor, passed in as its angle.
            if (rotateEditor != null)
                if (from == Layer.LayerChangedFrom.UserAction)
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Point3D rotation = layer.getCurrentRotation();
                            rotateEditor.setRotationAngle(rotation.z);
                        }
                    });
        }

        @Override
        public void b(Layer layer) {

        }
    };

    /**
     * The workspace of the given edit view goes to the base panel. The view itself is kept for the
     * editing toggles in release and close, and property items are registered last, once the
     * fields are set.
     */
    public VaryPropertyController(Context c, Layer layer, MyVideoEditView canvasView) {
        super(c, layer, canvasView.getWorkspace());
        videoEditView = canvasView;
        addPropertyItems();
    }

    /**
     * Compares property with the resource strings in a fixed order and returns at the first match:
     * opacity yields 64 and the other six names yield 32. An unrecognized name throws
     * IllegalStateException, and a null name fails at the first equals call.
     */
    @Override
    public int getDimensions(String property) {
        if (property.equals(context.getResources().getString(R.string.anchorpoint))) {
            return 32;
        }
        if (property.equals(context.getResources().getString(R.string.location)))
            return 32;
        if (property.equals(context.getResources().getString(R.string.animation_scale)))
            return 32;
        if (property.equals(context.getResources().getString(R.string.rotate)))
            return 32;
        if (property.equals(context.getResources().getString(R.string.opaque)))
            return 64;
        if (property.equals(context.getResources().getString(R.string.skew)))
            return 32;
        // context.getString resolves the same resource as getResources().getString, so this branch
        // matches the same way as the branches above.
        if (property.equals(context.getString(R.string.perspective)))
            return 32;
        throw new IllegalStateException("no support for " + property);
    }

    /**
     * Reports whether the layer treats the named property as animated, asking the layer's own flag
     * for it. The name order and the exception for unknown names are the same as in getDimensions.
     */
    @Override
    public boolean isEnabled(String property) {
        if (property.equals(context.getResources().getString(R.string.anchorpoint))) {
            return layer.isAnchorAnimated();
        }
        if (property.equals(context.getResources().getString(R.string.location)))
            return layer.isPositionAnimated();
        if (property.equals(context.getResources().getString(R.string.animation_scale)))
            return layer.isScaleAnimated();
        if (property.equals(context.getResources().getString(R.string.rotate)))
            return layer.isRotationAnimated();
        if (property.equals(context.getResources().getString(R.string.opaque)))
            return layer.isOpacityAnimated();
        if (property.equals(context.getResources().getString(R.string.skew)))
            return layer.isSkewAnimated();
        if (property.equals(context.getString(R.string.perspective)))
            return layer.isPerspectiveAnimated();
        throw new IllegalStateException("no support for " + property);
    }

    /**
     * Switches animation for the named property on or off, passing the layer-local frame through
     * to the matching layer setter. Each branch returns right away, so exactly one setter runs for
     * a known name; an unknown name throws.
     */
    @Override
    public void setValue3(String property, boolean ison, double currentLocalFrame) {
        if (property.equals(context.getResources().getString(R.string.anchorpoint))) {
            layer.setAnchorAnimated(ison, currentLocalFrame);
            return;
        }
        if (property.equals(context.getResources().getString(R.string.location))) {
            layer.setPositionAnimated(ison, currentLocalFrame);
            return;
        }

        if (property.equals(context.getResources().getString(R.string.animation_scale))) {
            layer.setScaleAnimated(ison, currentLocalFrame);
            return;
        }
        if (property.equals(context.getResources().getString(R.string.rotate))) {
            layer.setRotationAnimated(ison, currentLocalFrame);
            return;
        }
        if (property.equals(context.getResources().getString(R.string.opaque))) {
            layer.setOpacityAnimated(ison, currentLocalFrame);
            return;
        }
        if (property.equals(context.getResources().getString(R.string.skew))) {
            layer.setSkewAnimated(ison, currentLocalFrame);
            return;
        }
        if (property.equals(context.getString(R.string.perspective))) {
            layer.setPerspectiveAnimated(ison, currentLocalFrame);
            return;
        }
        throw new IllegalStateException("no support for " + property);
    }


    /**
     * Routes a property name to its editor builder. Unlike the three methods above, an
     * unrecognized name returns null instead of throwing, so callers must handle a null screen.
     * Perspective goes to obtainPerspectiveView rather than to a builder in this class.
     */
    @Override
    public ViewStack.Screen createControl(String property, double currentLocalFrame) {
        if (property.equals(context.getResources().getString(R.string.anchorpoint))) {
            return createAnchorControl(property, currentLocalFrame);
        }
        if (property.equals(context.getResources().getString(R.string.location)))
            return createLocationControl(property, currentLocalFrame);
        if (property.equals(context.getResources().getString(R.string.animation_scale)))
            return createScaleControl(property, currentLocalFrame, currentLocalFrame);
        if (property.equals(context.getResources().getString(R.string.rotate)))
            return createRotateControl(property, currentLocalFrame, currentLocalFrame);
        if (property.equals(context.getResources().getString(R.string.opaque)))
            return createOpacityControl(property, currentLocalFrame, currentLocalFrame);
        if (property.equals(context.getResources().getString(R.string.skew)))
            return createSkewControl(property, currentLocalFrame);
        if (property.equals(context.getString(R.string.perspective)))
            return obtainPerspectiveView(currentLocalFrame);
        return null;
    }


    /**
     * Registers the change listener and stores the frame before the cache check, so a reopened
     * editor gets both too. Opacity is held on a 0–255 scale and shown as a percent: a stored
     * 127.5 gives 127.5 / 255 * 100 = 50.
     */
    public ViewStack.Screen createOpacityControl(String property, Double value, double currentLocalFrame) {
        layer.addChangeListener(this.layerChangeListener);
        currentFrame = currentLocalFrame;
        float value1 = layer.getCurrentOpacity();
        if (opacityEditor != null) {
            opacityEditor.setValue(value1 / 255 * 100);
            return opacityEditor;
        }

        EditPropertySpec spec = new EditPropertySpec(context.getResources().getString(R.string.animation_opacity),
                context.getResources().getString(R.string.animation_opacity),
                "%", false, 100, 100);
        opacityEditor = new EditOnePropertiesLayout(context, spec);
        opacityEditor.setValue(value1 / 255 * 100);
        // Pops this screen off the settings stack, detaches the shared change listener so it no
        // longer refreshes editors, then runs the optional callback.
        opacityEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                layer.removeChangeListener(VaryPropertyController.this.layerChangeListener);
                if (onHideCallback != null)
                    onHideCallback.onHide();
            }
        });

        // Per-drag snapshot. onDragStart records the start opacity, the frame, and whether a
        // keyframe already existed there. onDragEnd copies these into locals, so the recorded
        // action keeps its own values after the next drag overwrites the fields.
        opacityEditor.setiChangeListener(new ValueChangeListener() {
            public float startValue;
            public boolean hadKeyframe;
            public double startFrame;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startValue = layer.getCurrentOpacity();
                startFrame = currentFrame;
                // A non-null keyframe lookup at the start frame marks that the drag edits an
                // existing keyframe rather than creating one.
                if (layer.getOpacityKeyframe(startFrame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onValueChanged(float value) {
                // Live edits go to the shared currentFrame. The incoming value is multiplied by
                // 255, so 0.5 is written as 127.5.
                double value1 = currentFrame;
                layer.setOpacityAt(value * 255, value1);
            }

            @Override
            public void onDragEnd(float value) {
                // The end value is scaled to 0–255 the same way as during the drag. startValue is
                // already on that scale, because it came from getCurrentOpacity.
                float newValue = value * 255;
                float opaque = startValue;
                double value1 = startFrame;
                boolean hadKeyframe1 = hadKeyframe;
                Layer layer1 = layer;
                EditorView dialogHost = host;
                // perform reapplies the end value and undo restores the start value, both at the
                // start frame. Each first converts that frame with toTimelineTime and hands the
                // result to host.setZoom.
                UserAction action = new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer1.toTimelineTime(value1));
                        layer1.setOpacityAt(newValue, value1);
                        // The editor is refreshed only while this controller's layer still equals
                        // the layer the action was recorded on; otherwise only the layer is
                        // changed.
                        if (layer1.equals(layer)) {
                            opacityEditor.setValue(newValue / 255 * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(layer1.toTimelineTime(value1));
                        layer1.setOpacityAt(opaque, value1);
                        // When no keyframe existed at the start frame and the property is
                        // animated, undo removes the keyframe at that frame after restoring the
                        // value. When a keyframe was already there, undo only restores its old
                        // value.
                        boolean layerOpacity = layer1.isOpacityAnimated();
                        if (!hadKeyframe1 && layerOpacity)
                            layer1.removeOpacityKeyframe(value1);
                        if (layer1.equals(layer))
                            opacityEditor.setValue(opaque / 255 * 100);
                    }
                };
                // One action is recorded per drag, when the drag ends. The individual live writes
                // made during the drag are not recorded on their own.
                dialogHost.getUndoManager().add(action);
            }
        });
        return opacityEditor;
    }


    /**
     * The anchor is a fraction shown as a percent, so an anchor of 0.25 displays as 25. With no
     * current anchor, the editor starts at 50 and 50.
     */
    public ViewStack.Screen createAnchorControl(String property, double currentLocalFrame) {
        layer.addChangeListener(this.layerChangeListener);
        currentFrame = currentLocalFrame;
        Point3D location = layer.getCurrentAnchor();
        float x = 50, y = 50;
        if (location != null) {
            x = location.x * 100;
            y = location.y * 100;
        }
        if (anchorPointEditor != null) {
            anchorPointEditor.setFValue(x, y);
            return anchorPointEditor;
        }
        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.anchorpoint),
                context.getResources().getString(R.string.x_axis),
                context.getResources().getString(R.string.y_axis),
                "%", "%", true, 50, 50, new MySize(400, 400));
        anchorPointEditor = new EditTwoPropertiesLayout(context, layer, config);
        anchorPointEditor.setFValue(x, y);
        anchorPointEditor.setButtonToTranslate();
        anchorPointEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                layer.removeChangeListener(VaryPropertyController.this.layerChangeListener);
                if (onHideCallback != null)
                    onHideCallback.onHide();
            }
        });

        // Same snapshot-and-undo scheme as opacity. onPointChanged reads startPoint.z, so
        // onDragStart must run before any point change, or startPoint is still null.
        anchorPointEditor.setChangeListener(new PointChangeListener() {
            public Point3D startPoint;
            public boolean hadKeyframe;
            public double startFrame;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startPoint = layer.getCurrentAnchor();
                startFrame = currentFrame;
                if (layer.getAnchorKeyframe(startFrame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onPointChanged(float x1, float y1) {
                // Writes x1 and y1 directly as the anchor at currentFrame, keeping the start z,
                // and tags the change UserAdjust rather than UserAction.
                layer.setAnchor(new Point3D(x1, y1, startPoint.z), currentFrame, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x1, float y1) {
                Point3D oldPoint = startPoint;
                Double frame = startFrame;
                boolean hadKeyframe1 = hadKeyframe;
                Layer layer1 = layer;
                double value2 = currentFrame;
                EditorView dialogHost = host;
                UserAction action = new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setAnchor(new Point3D(x1, y1, oldPoint.z), frame, Layer.LayerChangedFrom.UserAdjust);
                        if (layer1.equals(layer)) {
                            // The refresh multiplies by 100, treating x1 and y1 as fractions,
                            // matching what onPointChanged wrote to the layer.
                            anchorPointEditor.setFValue(x1 * 100, y1 * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        // Undo writes a new Point3D built from the snapshot's three components,
                        // then drops the keyframe if none existed before the drag.
                        layer1.setAnchor(new Point3D(oldPoint.x, oldPoint.y, oldPoint.z), frame, Layer.LayerChangedFrom.UserAdjust);
                        boolean layerAnchor = layer1.isAnchorAnimated();
                        if (!hadKeyframe1 && layerAnchor)
                            layer1.removeAnchorKeyframe(frame);
                        if (layer1.equals(layer))
                            anchorPointEditor.setFValue(oldPoint.x * 100, oldPoint.y * 100);
                    }
                };
                dialogHost.getUndoManager().add(action);
            }
        });
        return anchorPointEditor;
    }

    /**
     * Rotation editing only changes the z component. The config labels the two fields angle and
     * loops and passes 359 and 20 as its size. getCurrentRotation must be non-null here, because z
     * is read without a check.
     */
    public ViewStack.Screen createRotateControl(String property, Double value, double currentLocalFrame) {
        layer.addChangeListener(this.layerChangeListener);
        currentFrame = currentLocalFrame;

        Point3D location = layer.getCurrentRotation();
        if (rotateEditor != null) {
            rotateEditor.setRotationAngle(location.z);
            return rotateEditor;
        }

        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.animation_rotate),
                context.getResources().getString(R.string.angle),
                context.getResources().getString(R.string.loops),
                context.getResources().getString(R.string.degree), "", true, 0, 0, new MySize(359, 20));
        rotateEditor = new EditTwoPropertiesLayout(context, layer, config);
        rotateEditor.enableDecimal1();
        rotateEditor.setRotationAngle(location.z);
        rotateEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                layer.removeChangeListener(VaryPropertyController.this.layerChangeListener);
                if (onHideCallback != null)
                    onHideCallback.onHide();
            }
        });

        // x and y of the start rotation are carried into every write, so only the angle changes
        // during a drag.
        rotateEditor.setChangeListener(new PointChangeListener() {
            public Point3D startPoint;
            public double startFrame;
            public boolean hadKeyframe = false;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                startPoint = layer.getCurrentRotation();
                startFrame = currentFrame;
                // The lookup uses currentFrame, which at this point equals startFrame because it
                // was just copied.
                if (layer.getRotationKeyframe(currentFrame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onPointChanged(float x1, float y1) {
                // The two editor fields are combined into one angle by FloatFormat.toAngle, with
                // y1 passed before x1. The angle is written as the z of a new point built on the
                // start rotation.
                float angle = FloatFormat.toAngle(y1, x1);
                // Logs the frame at error level on every drag step.
                AppLogger.error("Layervary", "change keyframe at:%f", currentFrame);
                layer.setRotationAt(new Point3D(startPoint.x, startPoint.y, angle), currentFrame, Layer.LayerChangedFrom.UserAdjust);
                double frame = currentFrame;
            }

            @Override
            public void onDragEnd(float x1, float y1) {
                Point3D oldPoint = startPoint;
                double frame = startFrame;
                boolean hadKeyframe1 = hadKeyframe;
                // The final angle is computed from the end values the same way as during the drag,
                // so perform reproduces the last live write.
                float angle = FloatFormat.toAngle(y1, x1);
                Layer layer1 = layer;
                double value2 = currentFrame;
                EditorView dialogHost = host;
                UserAction action = new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setRotationAt(new Point3D(oldPoint.x, oldPoint.y, angle), frame, Layer.LayerChangedFrom.UserAdjust);
                        if (layer1.equals(layer)) {
                            rotateEditor.setRotationAngle(angle);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        // Undo writes the snapshot object itself back, then removes the keyframe
                        // if the drag started without one.
                        layer1.setRotationAt(oldPoint, frame, Layer.LayerChangedFrom.UserAdjust);
                        boolean layerRotate = layer1.isRotationAnimated();
                        if (!hadKeyframe1 && layerRotate)
                            layer1.removeRotationKeyframe(frame);
                        if (layer1.equals(layer))
                            rotateEditor.setRotationAngle(oldPoint.z);
                    }
                };
                dialogHost.getUndoManager().add(action);
            }
        });
        return rotateEditor;
    }

    /**
     * Scale is a fraction shown as a percent, so 1.5 displays as 150. With no current scale, the
     * editor starts at 100 and 100.
     */
    public ViewStack.Screen createScaleControl(String property, Double value, double currentLocalFrame) {
        layer.addChangeListener(this.layerChangeListener);
        currentFrame = currentLocalFrame;
        Point3D location1 = layer.getCurrentScale();
        float x = 100, y = 100;
        if (location1 != null) {
            x = location1.x * 100;
            y = location1.y * 100;
        }
        if (scaleEditor != null) {
            scaleEditor.setFValue(x, y);
            return scaleEditor;
        }

        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.animation_scale),
                context.getResources().getString(R.string.width),
                context.getResources().getString(R.string.height),
                "%",
                "%", true, 100, 100, new MySize(400, 400), true);

        scaleEditor = new EditTwoPropertiesWithLockLayout(context, layer, config);
        scaleEditor.setFValue(x, y);
        scaleEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                layer.removeChangeListener(VaryPropertyController.this.layerChangeListener);
                if (onHideCallback != null)
                    onHideCallback.onHide();
            }
        });

        scaleEditor.setChangeListener(new PointChangeListener() {
            public Point3D startPoint;
            public double startFrame;
            public boolean hadKeyframe = false;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // startPoint supplies the z that is kept during the drag and the values that undo
                // restores.
                startPoint = layer.getCurrentScale();
                startFrame = currentFrame;
                if (layer.getScaleKeyframe(startFrame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onPointChanged(float x1, float y1) {
                double value1 = currentFrame;
                // Writes x1 and y1 as the new scale at currentFrame, keeping the start z, tagged
                // UserAdjust.
                layer.setScaleAt(new Point3D(x1, y1, startPoint.z), value1, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x1, float y1) {
                Point3D oldPoint = startPoint;
                double frame = startFrame;
                boolean hadKeyframe1 = hadKeyframe;
                Layer layer1 = layer;
                EditorView dialogHost = host;
                UserAction action = new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setScaleAt(new Point3D(x1, y1, oldPoint.z), frame, Layer.LayerChangedFrom.UserAdjust);
                        if (layer1.equals(layer)) {
                            scaleEditor.setFValue(x1 * 100, y1 * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setScaleAt(oldPoint, frame, Layer.LayerChangedFrom.UserAdjust);
                        boolean layerScale = layer1.isScaleAnimated();
                        if (!hadKeyframe1 && layerScale)
                            layer1.removeScaleKeyframe(frame, Layer.LayerChangedFrom.UserAdjust);
                        if (layer1.equals(layer))
                            scaleEditor.setFValue(oldPoint.x * 100, oldPoint.y * 100);
                    }
                };
                dialogHost.getUndoManager().add(action);
            }
        });
        return scaleEditor;
    }

    /**
     * Skew is read as the X and Y rotation of a SkewXY and shown without scaling, with px units. A
     * null skew starts the editor at 0 and 0.
     */
    public ViewStack.Screen createSkewControl(String property, double currentLocalFrame) {
        layer.addChangeListener(this.layerChangeListener);
        currentFrame = currentLocalFrame;
        SkewXY skewXY = layer.getCurrentSkew();
        float x = 0, y = 0;
        if (skewXY != null) {
            x = skewXY.getXRotation();
            y = skewXY.getYRotation();
        }
        if (skewEditor != null) {
            skewEditor.setFValue(x, y);
            return skewEditor;
        }

        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.skew),
                context.getResources().getString(R.string.x_axis),
                context.getResources().getString(R.string.y_axis),
                "px",
                "px", true, 0, 0, new MySize(80, 80));

        skewEditor = new EditTwoPropertiesLayout(context, layer, config);
        skewEditor.setFValue(x, y);
        skewEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                layer.removeChangeListener(VaryPropertyController.this.layerChangeListener);
                if (onHideCallback != null)
                    onHideCallback.onHide();
            }
        });

        skewEditor.setChangeListener(new PointChangeListener() {
            public SkewXY startSkew;
            public boolean hadKeyframe;
            public double startFrame;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // Undo later reads startSkew's X and Y rotation, so this snapshot must be non-null
                // for undo to work.
                startSkew = layer.getCurrentSkew();
                startFrame = currentFrame;
                if (layer.getSkewKeyframe(startFrame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onPointChanged(float x1, float y1) {
                double value1 = currentFrame;
                // setSkew takes plain x, y and a frame, with no change-source tag, unlike the
                // point-based setters.
                layer.setSkew(x1, y1, value1);
            }

            @Override
            public void onDragEnd(float x1, float y1) {
                SkewXY oldSkew = startSkew;
                double frame = startFrame;
                boolean hadKeyframe1 = hadKeyframe;
                Layer layer1 = layer;
                EditorView dialogHost = host;
                UserAction action = new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setSkew(x1, y1, frame);
                        if (layer1.equals(layer)) {
                            skewEditor.setFValue(x1, y1);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setSkew(oldSkew.getXRotation(), oldSkew.getYRotation(), frame);
                        boolean layerSkew = layer1.isSkewAnimated();
                        if (!hadKeyframe1 && layerSkew)
                            layer.removeSkewKeyframe(frame);
                        if (layer1.equals(layer))
                            skewEditor.setFValue(oldSkew.getXRotation(), oldSkew.getYRotation());
                    }
                };
                dialogHost.getUndoManager().add(action);
            }
        });
        return skewEditor;
    }

    /**
     * Compares only the wrapped layer by reference; editors, frame and callbacks play no part.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VaryPropertyController && ((VaryPropertyController) o).layer == layer;
    }

    /**
     * Position is edited in pixels, so the editor gets the layer's x and y without percent
     * scaling. getCurrentPosition must be non-null, because x and y are read unchecked.
     */
    public ViewStack.Screen createLocationControl(String property, double currentLocalFrame) {
        layer.addChangeListener(this.layerChangeListener);
        currentFrame = currentLocalFrame;
        Point3D location = layer.getCurrentPosition();
        if (locationEditor != null) {
            locationEditor.setFValue(location.x, location.y);
            return locationEditor;
        }

        // Field limits are 1.5 times the composition bounds: bounds of 1080 by 1920 give limits of
        // 1620 by 2880.
        RectF rect = layer.getComposition().getBounds();
        MySize maxSize = new MySize(rect.width() * 1.5, rect.height() * 1.5);

        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.location),
                context.getResources().getString(R.string.x_axis),
                context.getResources().getString(R.string.y_axis),
                "px", "px", true, 0, 0, maxSize);
        locationEditor = new EditTwoPropertiesLayout(context, layer, config);
        locationEditor.setFValue(location.x, location.y);
        locationEditor.setButtonToTranslate();
        // Adds an extra button, labelled with the motion_path string, that calls openMotionPath.
        locationEditor.setExtraAction(context.getResources().getString(R.string.motion_path),
                v -> openMotionPath());
        locationEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                host.getSettings().pop();
                layer.removeChangeListener(VaryPropertyController.this.layerChangeListener);
                if (onHideCallback != null)
                    onHideCallback.onHide();
            }
        });

        locationEditor.setChangeListener(new PointChangeListener() {
            public Point3D startPosition;
            public double startFrame;
            public boolean hadKeyframe = false;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                Point3D position = layer.getCurrentPosition();
                // Builds a new Point3D from the current position, so the snapshot is a separate
                // object from the one the layer returned.
                startPosition = new Point3D(position);
                startFrame = currentFrame;
                if (layer.getPositionKeyframe(startFrame) != null)
                    hadKeyframe = true;
            }

            @Override
            public void onPointChanged(float x, float y) {
                double value1 = currentFrame;
                // Editor values go straight to setPositionInPixels at currentFrame, keeping the
                // start z, tagged UserAdjust.
                layer.setPositionInPixels(new Point3D(x, y, startPosition.z), value1,
                        Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y) {
                Point3D oldPosition = startPosition;
                double frame = startFrame;
                boolean hadKeyframe1 = hadKeyframe;
                Layer layer1 = layer;
                EditorView dialogHost = host;
                UserAction action = new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        layer1.setPositionInPixels(new Point3D(x, y, oldPosition.z), frame, Layer.LayerChangedFrom.UserAdjust);
                        if (layer1.equals(layer)) {
                            locationEditor.setFValue(x, y);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(layer1.toTimelineTime(frame));
                        // Undo writes the snapshot object back, then removes the position keyframe
                        // if the drag began without one.
                        layer1.setPositionInPixels(oldPosition, frame, Layer.LayerChangedFrom.UserAdjust);
                        boolean layerLocation = layer1.isPositionAnimated();
                        if (!hadKeyframe1 && layerLocation)
                            layer1.removePositionKeyframe(frame);
                        if (layer1.equals(layer))
                            locationEditor.setFValue(oldPosition.x, oldPosition.y);
                    }
                };
                dialogHost.getUndoManager().add(action);
            }
        });
        return locationEditor;
    }

    /**
     * Registers six property names with their values from layer.f, in a fixed order. Perspective
     * is added only when hasAnimation() returns true, and it goes through addStringResource with
     * the resource id rather than a resolved string.
     */
    public void addPropertyItems() {
        // Property animation groups.
        addKeyValue(context.getResources().getString(R.string.location), layer.f.getTranslate());
        addKeyValue(context.getResources().getString(R.string.anchorpoint), layer.f.getAnchor());
        addKeyValue(context.getResources().getString(R.string.animation_scale), layer.f.getScale());
        addKeyValue(context.getResources().getString(R.string.rotate), layer.f.getRotation());
        addKeyValue(context.getResources().getString(R.string.opaque), layer.f.getOpacity());
        addKeyValue(context.getResources().getString(R.string.skew), layer.f.getSkew());
        if (hasAnimation())
            addStringResource(R.string.perspective, layer.f.getPerspective());
    }

    /**
     * Looks up the on-canvas ScaleRotateView for this layer through the host's edit view. Without
     * one, it logs and opens nothing; otherwise it pushes a MotionPathLayout onto the same
     * settings stack the editors use.
     */
    public void openMotionPath() {
        ScaleRotateView view = host.getVideoEditView().getScaleRotateView(layer);
        if (view == null) {
            AppLogger.error("LayerVary", "no ScaleRotateView host for motion path");
            return;
        }
        MotionPathLayout panel = new MotionPathLayout(context,
                layer, view, host);
        host.getSettings().push(panel);
    }

    @Override
    public String getTitle2() {
        return context.getString(R.string.vary);
    }

    /**
     * Assigned in the constructor, so it is non-null for release and close.
     */
    public MyVideoEditView videoEditView;

    /**
     * Turns both flags on: motion path editing on the layer first, then editing on the view.
     */
    @Override
    public void release() {
        layer.setMotionPathEditing(true);
        videoEditView.setEditing(true);
    }

    /**
     * Turns the same two flags off, in the reverse order of release.
     */
    @Override
    public void close() {
        videoEditView.setEditing(false);
        layer.setMotionPathEditing(false);
    }

}
