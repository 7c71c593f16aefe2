/*
 * Builds the editing panels for one layer's location, anchor point, scale, 3D rotation, opacity,
 * skew and perspective, and turns each drag in those panels into an undoable edit. Property names
 * arrive as localized resource strings, and getDimensions, isEnabled, setValue3 and createControl
 * each compare them against the same resource ids to pick a branch. Each create method stores the
 * time in currentTime, builds an editor filled with the layer's current value, and installs a
 * listener. That listener snapshots the old value and keyframe state on drag start, writes live
 * values during the drag, and adds a UserAction to the host's undo manager when the drag ends.
 * layerListener copies outside changes into whichever editor fields are non-null, and release and
 * close add and remove that listener along with the editing flags. The static action classes hold
 * the panel only through a WeakReference, so queued undo steps keep editing the layer even after
 * the panel itself can be collected.
 */
package app.calsario;

import android.app.Activity;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.lang.ref.WeakReference;

import app.animation.valueeditor.BaseLayerPanel;
import app.async.HideListener;
import app.util2.AppLogger;
import app.util2.ThreadPools;
import callbacks.EditorView;
import layout.ae.ui.animationassistlayout.Edit3DRotationLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditThreePropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.ThreePropertyConfig;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.Point3ChangeListener;
import layout.ae.ui.motionpath.MotionPathLayout;
import layout.ae.ui.view.ScaleRotateView;
import ui.viewstack.ViewStack.Screen;

/**
 * One instance serves one layer; equals compares panels by that layer's identity, and the editor
 * fields below hold whichever sub-panels are open at the moment.
 */
public class Layer3DVaryModel extends BaseLayerPanel {

    /**
     * Copies the layer's current value into the matching open editor when the layer reports a
     * change. Every branch with a body runs only when the change is tagged
     * LayerChangedFrom.UserAction and the editor field is non-null. The drag listeners in this
     * class tag their own writes UserAdjust, so a value typed or dragged here is not pushed back
     * into the editor that produced it.
     */
    public Layer.ChangeListener layerListener = new Layer.ChangeListener() {
        // b, d, f, g, h, i, e and l have empty bodies, so those notifications leave every editor
        // as it is.
        @Override
        public void b(Layer layer) {

        }

        @Override
        public void d(Layer layer) {

        }

        @Override
        public void f(Layer layer) {

        }

        @Override
        public void g(Layer layer) {

        }

        @Override
        public void h(Layer layer) {

        }

        @Override
        public void i(Layer layer) {

        }

        @Override
        public void a(Layer layer, Layer.LayerChangedFrom from) {
            if (anchorPointEditor != null && from == Layer.LayerChangedFrom.UserAction) {
                // The anchor is read inside the posted Runnable, so the editor receives the value
                // the layer holds when the Runnable runs, not when the callback fired.
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Point3D point = layer.getCurrentAnchor();
                        // The stored anchor fraction is shown as a percent for x and y, while z
                        // is shown unscaled, as in createAnchorPointEditor.
                        anchorPointEditor.setFValue(point.x * 100, point.y * 100, point.z);
                    }
                });

            }
        }

        @Override
        public void c(Layer layer, Layer.LayerChangedFrom from) {
            // Location uses the same pattern; the position is shown unscaled in pixels, matching
            // what createLocationEditor puts in the editor.
            if (locationEditor != null && from == Layer.LayerChangedFrom.UserAction) {
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Point3D l = layer.getCurrentPosition();
                        locationEditor.setFValue(l.x, l.y, l.z);
                    }
                });

            }
        }

        @Override
        public void e(Layer layer, Layer.LayerChangedFrom from) {

        }

        @Override
        public void j(Layer layer, Layer.LayerChangedFrom from) {
            // Scale factors are shown as percent, so a stored 1.5 shows as 150. A null scale shows
            // 0, 0, 0 here, while createScaleEditor falls back to 100 for each axis.
            if (scaleEditor != null && from == Layer.LayerChangedFrom.UserAction) {
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This branch reads the panel's own layer field rather than the layer
                        // passed to the callback, unlike the anchor, location and rotation
                        // branches.
                        Point3D scale = Layer3DVaryModel.this.layer.getCurrentScale();
                        float sx = 0, sy = 0, sz = 0;
                        if (scale != null) {
                            sx = scale.x * 100;
                            sy = scale.y * 100;
                            sz = scale.z * 100;
                        }
                        scaleEditor.setFValue(sx, sy, sz);
                    }
                });
            }
        }

        @Override
        public void k(Layer layer, Layer.LayerChangedFrom from) {
            // Rotation goes to the editor unscaled through setValue, the same call
            // createRotationEditor uses for its first display.
            if (rotationEditor != null && from == Layer.LayerChangedFrom.UserAction) {
                ThreadPools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Point3D l = layer.getCurrentRotation();
                        rotationEditor.setValue(l.x, l.y, l.z);
                    }
                });
            }
        }

        @Override
        public void l(Layer layer, Layer.LayerChangedFrom from) {

        }
    };

    /**
     * Time that live drag writes target. Each create method overwrites it, drag listeners copy it
     * on drag start, and every undo action keeps its own copy, so later changes here do not move
     * an already recorded step.
     */
    public double currentTime;

    /**
     * Each editor field is non-null only while its panel is built and not hidden. All onHide
     * handlers except skew's set their field back to null, and both layerListener and the undo
     * actions check for null before refreshing.
     */
    public EditThreePropertiesLayout locationEditor;
    public EditThreePropertiesLayout anchorPointEditor;
    public EditThreePropertiesWithLockLayout scaleEditor;
    public Edit3DRotationLayout rotationEditor;

    public EditOnePropertiesLayout opacityEditor;
    public EditTwoPropertiesLayout skewEditor;

    /**
     * Optional; each editor's onHide calls it last, after popping the settings screen and clearing
     * state.
     */
    public HideListener hideCallback;

    /**
     * initProperties runs after super(...) has received host, layer and context, because it reads
     * layer and context to register the property list.
     */
    public Layer3DVaryModel(Activity host, Layer layer, EditorView context) {
        super(host, layer, context);
        initProperties();
    }


    /**
     * Returns 64 for the opacity name and 32 for each other supported name. Matching is by exact
     * equality with the localized resource text, so a caller must pass the string from the same
     * resource; any other name throws IllegalStateException.
     */
    @Override
    public int getDimensions(String propertyName) {
        if (propertyName.equals(context.getResources().getString(R.string.anchorpoint))) {
            return 32;
        }

        if (propertyName.equals(context.getResources().getString(R.string.location))) {
            return 32;
        }

        if (propertyName.equals(context.getResources().getString(R.string.animation_scale))) {
            return 32;
        }

        if (propertyName.equals(context.getResources().getString(R.string.rotate))) {
            return 32;
        }

        if (propertyName.equals(context.getResources().getString(R.string.opaque))) {
            return 64;
        }

        if (propertyName.equals(context.getResources().getString(R.string.skew))) {
            return 32;
        }
        if (propertyName.equals(context.getString(R.string.perspective))) {
            return 32;
        }

        throw new IllegalStateException("no support for " + propertyName);
    }

    /**
     * Reports whether the named property is animated on the layer, for example isScaleAnimated for
     * the scale name, using the same matching and the same exception for unknown names as
     * getDimensions.
     */
    @Override
    public boolean isEnabled(String propertyName) {
        if (propertyName.equals(context.getResources().getString(R.string.anchorpoint))) {
            return layer.isAnchorAnimated();
        }

        if (propertyName.equals(context.getResources().getString(R.string.location))) {
            return layer.isPositionAnimated();
        }

        if (propertyName.equals(context.getResources().getString(R.string.animation_scale))) {
            return layer.isScaleAnimated();
        }

        if (propertyName.equals(context.getResources().getString(R.string.rotate))) {
            return layer.isRotationAnimated();
        }

        if (propertyName.equals(context.getResources().getString(R.string.opaque))) {
            return layer.isOpacityAnimated();
        }

        if (propertyName.equals(context.getResources().getString(R.string.skew))) {
            return layer.isSkewAnimated();
        }
        if (propertyName.equals(context.getString(R.string.perspective))) {
            return layer.isPerspectiveAnimated();
        }

        throw new IllegalStateException("no support for " + propertyName);
    }


    /**
     * Passes checked and time to the layer's matching set...Animated method, such as
     * setRotationAnimated for the rotate name. Each branch returns right away, and a name that
     * matches none throws IllegalStateException.
     */
    @Override
    public void setValue3(String propertyName, boolean checked, double time) {
        if (propertyName.equals(context.getResources().getString(R.string.anchorpoint))) {
            layer.setAnchorAnimated(checked, time);
            return;
        }

        if (propertyName.equals(context.getResources().getString(R.string.location))) {
            layer.setPositionAnimated(checked, time);
            return;
        }

        if (propertyName.equals(context.getResources().getString(R.string.animation_scale))) {
            layer.setScaleAnimated(checked, time);
            return;
        }

        if (propertyName.equals(context.getResources().getString(R.string.rotate))) {
            layer.setRotationAnimated(checked, time);
            return;
        }

        if (propertyName.equals(context.getResources().getString(R.string.opaque))) {
            layer.setOpacityAnimated(checked, time);
            return;
        }

        if (propertyName.equals(context.getResources().getString(R.string.skew))) {
            layer.setSkewAnimated(checked, time);
            return;
        }

        if (propertyName.equals(context.getString(R.string.perspective))) {
            layer.setPerspectiveAnimated(checked, time);
            return;
        }

        throw new IllegalStateException("no support for " + propertyName);
    }

    /**
     * Hands time to the create methods as both their time and currentTime arguments, and
     * perspective goes to obtainPerspectiveView with time only. Unlike the other dispatchers, an
     * unknown name returns null instead of throwing.
     */
    @Override
    public Screen createControl(String propertyName, double time) {
        if (propertyName.equals(context.getResources().getString(R.string.anchorpoint))) {
            return createAnchorPointEditor(propertyName, time, time);
        }

        if (propertyName.equals(context.getResources().getString(R.string.location))) {
            return createLocationEditor(propertyName, time, time);
        }

        if (propertyName.equals(context.getResources().getString(R.string.animation_scale))) {
            return createScaleEditor(propertyName, time, time);
        }

        if (propertyName.equals(context.getResources().getString(R.string.rotate))) {
            return createRotationEditor(propertyName, time, time);
        }

        if (propertyName.equals(context.getResources().getString(R.string.opaque))) {
            return createOpacityEditor(propertyName, time, time);
        }

        if (propertyName.equals(context.getResources().getString(R.string.skew))) {
            return createSkewEditor(propertyName, time, time);
        }
        if (propertyName.equals(context.getString(R.string.perspective))) {
            return obtainPerspectiveView(time);
        }

        return null;
    }

    public Screen createOpacityEditor(String propertyName, Double time, double currentTime) {
        // layerListener is added before the editor is built and removed again in onHide. Opacity
        // is stored on a 0 to 255 scale and shown as percent, so a stored 127.5 shows as 127.5 /
        // 255 * 100 = 50.
        layer.addChangeListener(layerListener);

        this.currentTime = currentTime;

        float value = layer.getCurrentOpacity();

        String title = context.getResources().getString(R.string.animation_opacity);
        String patternHint = context.getResources().getString(R.string.animation_opacity);
        EditPropertySpec spec = new EditPropertySpec(title, patternHint, "%", false, 100.0f, 100.0f);
        opacityEditor = new EditOnePropertiesLayout(context, spec);

        opacityEditor.setValue(value / 255.0f * 100.0f);


        // Hiding pops the settings screen, detaches layerListener, clears opacityEditor so later
        // refreshes skip it, and only then notifies hideCallback.
        opacityEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                Layer3DVaryModel.this.host.getSettings().pop();

                Layer3DVaryModel.this.layer.removeChangeListener(layerListener);

                opacityEditor = null;

                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        opacityEditor.setiChangeListener(new ValueChangeListener() {

            // These fields hold the state of a single drag, between onDragStart and onDragEnd.
            float previousValue;

            double time;

            boolean hasKeyframe;

            @Override
            public void onDragStart() {
                // Reset on each drag so a keyframe seen at the start of an earlier drag does not
                // carry over to this one.
                hasKeyframe = false;

                // Snapshot on the stored 0 to 255 scale; undo writes this value back as it is.
                previousValue = Layer3DVaryModel.this.layer.getCurrentOpacity();

                time = Layer3DVaryModel.this.currentTime;

                // A non-null getOpacityKeyframe result means an opacity keyframe existed at this time, so undo
                // keeps it.
                if (Layer3DVaryModel.this.layer.getOpacityKeyframe(time) != null) {
                    hasKeyframe = true;
                }

            }

            @Override
            public void onValueChanged(float value) {
                // The reported value is multiplied by 255 before it is stored, so a reported 0.5
                // is written as 127.5. time is refreshed here too, so onDragEnd records the time
                // of the last change.
                Layer3DVaryModel.this.layer.setOpacityAt(value * 255, Layer3DVaryModel.this.currentTime);

                time = Layer3DVaryModel.this.currentTime;
            }

            @Override
            public void onDragEnd(float value) {

                // Drag state is copied into finals so the undo action keeps this drag's values
                // after a later drag overwrites the listener fields.
                final float newValue = value * 255;
                final float originalValue = previousValue;
                final Double keyTime = time;
                final boolean wasKeyed = hasKeyframe;
                final Layer targetLayer = Layer3DVaryModel.this.layer;

                Layer3DVaryModel.this.host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // perform and undo first move the host view to the key time with setZoom
                        // and toTimelineTime, then write at that key time rather than at the
                        // panel's current time.
                        Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(keyTime));

                        targetLayer.setOpacityAt(newValue, keyTime);

                        // The editor is refreshed only when the action's layer is still the
                        // panel's layer and the opacity editor is open.
                        if (targetLayer.equals(Layer3DVaryModel.this.layer) && opacityEditor != null) {
                            opacityEditor.setValue(newValue / 255.0f * 100.0f);
                        }
                    }

                    @Override
                    public void undo() {
                        Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(keyTime));
                        targetLayer.setOpacityAt(originalValue, keyTime);

                        // Here the animated flag is read after the original opacity has been
                        // written back.
                        boolean animated = targetLayer.isOpacityAnimated();


                        // When no keyframe existed at drag start but the property is animated, the
                        // drag made the keyframe, so undo deletes it instead of leaving a keyframe
                        // holding the old value.
                        if (!wasKeyed && animated) {
                            targetLayer.removeOpacityKeyframe(keyTime);
                        }

                        if (targetLayer.equals(Layer3DVaryModel.this.layer) && opacityEditor != null) {
                            opacityEditor.setValue(originalValue / 255.0f * 100.0f);
                        }
                    }
                });
            }
        });
        return opacityEditor;
    }


    /**
     * Anchor x and y are stored as fractions and shown as percent, so 0.25 shows as 25, while z
     * stays in pixels; a null anchor shows 50, 50, 0. This method does not add layerListener, so
     * outside anchor changes reach the editor only while the listener is registered, as release
     * does.
     */
    public Screen createAnchorPointEditor(String propertyName, Double time, double currentTime) {
        this.currentTime = currentTime;


        Point3D point = layer.getCurrentAnchor();

        float x = 50, y = 50, z = 0;

        if (point != null) {
            x = point.x * 100;
            y = point.y * 100;
            z = point.z;
        }

        String title = context.getResources().getString(R.string.anchorpoint);
        String patternHint = "x";
        String patternHint2 = "y";
        String patternHint3 = "z";
        String unit = "%";
        String unit2 = "%";
        String unit3 = "px";

        int[] otherValues = new int[3];

        otherValues[0] = 200;
        otherValues[1] = 200;
        // The z range is twice the value getComposition().getWidth() gives, while x and y allow up to 200%.
        otherValues[2] = layer.getComposition().getWidth() * 2;

        ThreePropertyConfig config = new ThreePropertyConfig(title, patternHint, patternHint2, patternHint3,
                unit, unit2, unit3, true, 50, 50, 0,
                otherValues);
        anchorPointEditor = new EditThreePropertiesLayout(context, config);

        anchorPointEditor.setFValue(x, y, z);


        // onHide clears anchorPointEditor before popping the settings screen; unlike the opacity
        // editor, it leaves layerListener registered.
        anchorPointEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                anchorPointEditor = null;
                Layer3DVaryModel.this.host.getSettings().pop();

                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        anchorPointEditor.setChangeListener(new Point3ChangeListener() {
            // The default (0.5, 0.5, 0) is the fraction form of the 50, 50, 0 display default.
            Point3D previousPoint = new Point3D(0.5f, 0.5f, 0);

            double time;

            boolean hasKeyframe;

            @Override
            public void onDragStart() {
                hasKeyframe = false;

                // getCurrentAnchor may return null; onDragEnd replaces a null snapshot with the
                // centre default.
                previousPoint = Layer3DVaryModel.this.layer.getCurrentAnchor();

                time = Layer3DVaryModel.this.currentTime;

                if (Layer3DVaryModel.this.layer.getAnchorKeyframe(time) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                // Values from the editor go to setAnchor as they arrive, with no scaling here,
                // tagged UserAdjust so layerListener ignores the change.
                Layer3DVaryModel.this.layer.setAnchor(new Point3D(x, y, z), Layer3DVaryModel.this.currentTime,
                        Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                Point3D originalValue = previousPoint != null ? previousPoint : new Point3D(0.5f, 0.5f, 0);

                final double k = time;

                final boolean wasKeyed = hasKeyframe;
                final Layer targetLayer = Layer3DVaryModel.this.layer;

                // PositionKeyAction takes the time captured at drag start as its key time and the
                // panel's currentTime as a separate argument.
                Layer3DVaryModel.this.host.getUndoManager().add(
                        new PositionKeyAction(Layer3DVaryModel.this, k, targetLayer, x, y, z,
                                Layer3DVaryModel.this.currentTime,
                                propertyName, wasKeyed, originalValue, Layer3DVaryModel.this.host));
            }
        });
        return anchorPointEditor;
    }

    /**
     * Rotation is shown unscaled, and a null rotation shows 0, 0, 0. Edit3DRotationLayout receives
     * the layer itself as well as the values.
     */
    public Screen createRotationEditor(String propertyName, Double time, double currentTime) {
        this.currentTime = currentTime;

        float x = 0, y = 0, z = 0;
        Point3D point3D = layer.getCurrentRotation();
        if (point3D != null) {
            x = point3D.x;
            y = point3D.y;
            z = point3D.z;
        }

        rotationEditor = new Edit3DRotationLayout(context, layer);

        rotationEditor.setValue(x, y, z);

        // Hiding pops the settings screen, clears rotationEditor and notifies hideCallback;
        // layerListener stays registered.
        rotationEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                Layer3DVaryModel.this.host.getSettings().pop();

                rotationEditor = null;

                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        rotationEditor.setChangeListener(new Point3ChangeListener() {

            Point3D previousPoint = new Point3D(0, 0, 0);

            double time;

            boolean hasKeyframe = false;

            @Override
            public void onDragStart() {
                hasKeyframe = false;
                // The snapshot may be null; onDragEnd then restores a zero rotation.
                previousPoint = Layer3DVaryModel.this.layer.getCurrentRotation();
                time = Layer3DVaryModel.this.currentTime;

                // A non-null getRotationKeyframe result means a rotation keyframe existed before the drag.
                if (Layer3DVaryModel.this.layer.getRotationKeyframe(time) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                // Live rotation is written at currentTime and tagged UserAdjust, so layerListener
                // does not echo it back.
                Layer3DVaryModel.this.layer.setRotationAt(new Point3D(x, y, z), Layer3DVaryModel.this.currentTime,
                        Layer.LayerChangedFrom.UserAdjust);

                Layer3DVaryModel.this.layer.isRotationAnimated();
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                // A null snapshot falls back to (0, 0, 0).
                Point3D originalValue = previousPoint != null ? previousPoint : new Point3D(0, 0, 0);

                final Double k = time;

                final boolean wasKeyed = hasKeyframe;
                final Layer targetLayer = Layer3DVaryModel.this.layer;

                Layer3DVaryModel.this.host.getUndoManager().add(
                        new UserAction() {
                            @Override
                            public void perform() {
                                Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(k));

                                targetLayer.isRotationAnimated();

                                // The drag's final x, y and z are written at key time k, not at
                                // the panel's current time.
                                targetLayer.setRotationAt(new Point3D(x, y, z), k, Layer.LayerChangedFrom.UserAdjust);

                                if (targetLayer.equals(Layer3DVaryModel.this.layer) && rotationEditor != null) {
                                    rotationEditor.setValue(x, y, z);
                                }

                            }

                            @Override
                            public void undo() {
                                Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(k));
                                // In this undo the animated flag is read before the original
                                // rotation is written back, and the keyframe at k is removed only
                                // when the drag created it.
                                boolean animated = targetLayer.isRotationAnimated();

                                targetLayer.setRotationAt(new Point3D(originalValue.x, originalValue.y, originalValue.z),
                                        k, Layer.LayerChangedFrom.UserAdjust);

                                if (!wasKeyed && animated) {
                                    targetLayer.removeRotationKeyframe(k);
                                }



                                // The editor is refreshed only when this action's layer is still
                                // the panel's layer and the rotation editor is open.
                                if (targetLayer.equals(Layer3DVaryModel.this.layer) && rotationEditor != null) {
                                    rotationEditor.setValue(originalValue.x, originalValue.y, originalValue.z);
                                }
                            }
                        }
                );
            }
        });
        return rotationEditor;
    }

    /**
     * Scale is stored as a factor and shown as percent, so 1.5 shows as 150; a null scale shows
     * 100 on each axis. Each axis allows values up to 400 in the config.
     */
    public Screen createScaleEditor(String propertyName, Double time, double currentTime) {
        this.currentTime = currentTime;

        float x = 100, y = 100, z = 100;
        Point3D point3D = layer.getCurrentScale();
        if (point3D != null) {
            x = point3D.x * 100;
            y = point3D.y * 100;
            z = point3D.z * 100;
        }


        String title = context.getResources().getString(R.string.animation_scale);
        String patternHint = "x";
        String patternHint2 = "y";
        String patternHint3 = "z";
        String unit = "%";
        String unit2 = "%";
        String unit3 = "%";

        int[] otherValues = new int[3];

        otherValues[0] = 400;
        otherValues[1] = 400;
        otherValues[2] = 400;

        ThreePropertyConfig config = new ThreePropertyConfig(title, patternHint, patternHint2, patternHint3,
                unit, unit2, unit3, true, 100, 100, 100,
                otherValues);
        // EditThreePropertiesWithLockLayout receives the layer as well as the config.
        scaleEditor = new EditThreePropertiesWithLockLayout(context, layer, config);

        scaleEditor.setFValue(x, y, z);

        // Hiding pops the settings screen, clears scaleEditor and then notifies hideCallback.
        scaleEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                Layer3DVaryModel.this.host.getSettings().pop();

                scaleEditor = null;
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        scaleEditor.setChangeListener(new Point3ChangeListener() {

            // (1, 1, 1) is the factor form of the 100, 100, 100 display default.
            Point3D previousPoint = new Point3D(1, 1, 1);

            double time;

            boolean hasKeyframe = false;

            @Override
            public void onDragStart() {
                hasKeyframe = false;
                previousPoint = Layer3DVaryModel.this.layer.getCurrentScale();
                time = Layer3DVaryModel.this.currentTime;

                if (Layer3DVaryModel.this.layer.getScaleKeyframe(time) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                // Values are written to setScaleAt as the editor reports them, at currentTime and
                // tagged UserAdjust.
                Layer3DVaryModel.this.layer.setScaleAt(new Point3D(x, y, z), Layer3DVaryModel.this.currentTime,
                        Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                // A null snapshot falls back to unit scale, restored and shown as 100 percent.
                Point3D originalValue = previousPoint != null ? previousPoint : new Point3D(1, 1, 1);

                final Double k = time;

                final boolean wasKeyed = hasKeyframe;
                final Layer targetLayer = Layer3DVaryModel.this.layer;

                Layer3DVaryModel.this.host.getUndoManager().add(
                        new UserAction() {

                            @Override
                            public void perform() {
                                Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(k));

                                targetLayer.isScaleAnimated();

                                targetLayer.setScaleAt(new Point3D(x, y, z), k, Layer.LayerChangedFrom.UserAdjust);

                                if (targetLayer.equals(Layer3DVaryModel.this.layer) && scaleEditor != null) {
                                    // perform passes the raw x, y and z from the drag straight to
                                    // setScaleAt, but refreshes the editor with them times 100.
                                    scaleEditor.setFValue(x * 100, y * 100, z * 100);
                                }
                            }

                            @Override
                            public void undo() {
                                Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(k));
                                targetLayer.setScaleAt(new Point3D(originalValue.x, originalValue.y, originalValue.z),
                                        k, Layer.LayerChangedFrom.UserAdjust);

                                // The animated flag is read after the original scale is written
                                // back, and a keyframe is removed only when none existed at drag
                                // start.
                                boolean animated = targetLayer.isScaleAnimated();
                                if (!wasKeyed && animated) {
                                    // This removal is tagged LayerChangedFrom.Other; every refresh
                                    // in layerListener needs UserAction, so none of them runs
                                    // because of it.
                                    targetLayer.removeScaleKeyframe(k, Layer.LayerChangedFrom.Other);
                                }

                                if (targetLayer.equals(Layer3DVaryModel.this.layer) && scaleEditor != null) {
                                    // The restored factors are multiplied by 100 for display, so
                                    // an original 0.5 shows as 50.
                                    scaleEditor.setFValue(originalValue.x * 100,
                                            originalValue.y * 100, originalValue.z * 100);
                                }
                            }
                        }
                );
            }
        });
        return scaleEditor;
    }

    public Screen createSkewEditor(String propertyName, Double time, double currentTime) {
        // addChangeListener runs on every call, including calls that return the existing skew
        // editor.
        layer.addChangeListener(layerListener);


        this.currentTime = currentTime;


        float x = 0, y = 0;
        // A null skew shows as 0, 0.
        SkewXY skew = layer.getCurrentSkew();
        if (skew != null) {
            x = skew.getXRotation();
            y = skew.getYRotation();
        }


        // the skew editor is reused once created
        if (skewEditor != null) {
            // On reuse only the values are refreshed; the title, hide handler and change listener
            // from the first creation stay in place.
            skewEditor.setFValue(x, y);
            return skewEditor;
        }

        String title = context.getResources().getString(R.string.skew);
        String patternHint = context.getResources().getString(R.string.x_axis);
        String patternHint2 = context.getResources().getString(R.string.y_axis);
        String unit = "px";
        String unit2 = "px";
        MySize previewPageSize = new MySize(80, 80);
        // Both axes start at 0 in the config, with px units and an 80 by 80 preview size.
        TwoPropertyConfig config = new TwoPropertyConfig(title, patternHint, patternHint2, unit, unit2, true, 0, 0, previewPageSize);
        skewEditor = new EditTwoPropertiesLayout(context, layer, config);

        skewEditor.setFValue(x, y);

        // Unlike the other editors, onHide leaves skewEditor set, which is what lets the reuse
        // branch above find it; it does detach layerListener.
        skewEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                Layer3DVaryModel.this.host.getSettings().pop();
                Layer3DVaryModel.this.layer.removeChangeListener(layerListener);

                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        skewEditor.setChangeListener(new PointChangeListener() {
            SkewXY previousSkew;

            double time;

            boolean hasKeyframe;

            @Override
            public void onDragStart() {
                hasKeyframe = false;
                // The snapshot may be null; onDragEnd turns a null snapshot into 0, 0.
                previousSkew = Layer3DVaryModel.this.layer.getCurrentSkew();

                time = Layer3DVaryModel.this.currentTime;

                if (Layer3DVaryModel.this.layer.getSkewKeyframe(time) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y) {
                // setSkew takes the two values and the time directly, with no change-source tag.
                Layer3DVaryModel.this.layer.setSkew(x, y, Layer3DVaryModel.this.currentTime);
            }

            @Override
            public void onDragEnd(float x, float y) {
                // The original angles are read into floats now, so undo does not depend on the
                // SkewXY object later.
                final  SkewXY originalValue = previousSkew;
                final float originalX = originalValue != null ? originalValue.getXRotation() : 0;
                final float originalY = originalValue != null ? originalValue.getYRotation() : 0;

                final Double k = time;

                final boolean wasKeyed = hasKeyframe;
                final Layer targetLayer = Layer3DVaryModel.this.layer;

                Layer3DVaryModel.this.host.getUndoManager().add(
                        new UserAction() {
                            @Override
                            public void perform() {
                                Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(k));
                                targetLayer.setSkew(x, y, k);

                                // Only the layer is compared before refreshing; this class never
                                // sets skewEditor back to null.
                                if (targetLayer.equals(Layer3DVaryModel.this.layer)) {
                                    skewEditor.setFValue(x, y);
                                }
                            }

                            @Override
                            public void undo() {
                                Layer3DVaryModel.this.host.setZoom(targetLayer.toTimelineTime(k));
                                // A null previousSkew is restored as 0, 0, like the 3D editors'
                                // fallbacks.
                                targetLayer.setSkew(originalX, originalY, k);

                                // The animated flag is read after the original skew is restored,
                                // and a keyframe is removed only when none existed at drag start.
                                boolean animated = targetLayer.isSkewAnimated();
                                if (!wasKeyed && animated) {
                                    Layer3DVaryModel.this.layer.removeSkewKeyframe(k);
                                }

                                if (targetLayer.equals(Layer3DVaryModel.this.layer)) {
                                    skewEditor.setFValue(originalX, originalY);
                                }
                            }
                        }
                );
            }
        });
        return skewEditor;
    }

    /**
     * Registers each property's display name with the value from layer.f in a fixed order:
     * location, anchor point, scale, rotation, opacity and skew. Perspective is added only when
     * hasAnimation() is true, and through addStringResource with its resource id rather than
     * addKeyValue.
     */
    public void initProperties() {

        addKeyValue(context.getResources().getString(R.string.location), layer.f.getTranslate());
        addKeyValue(context.getResources().getString(R.string.anchorpoint), layer.f.getAnchor());
        addKeyValue(context.getResources().getString(R.string.animation_scale), layer.f.getScale());
        addKeyValue(context.getResources().getString(R.string.rotate), layer.f.getRotation());

        addKeyValue(context.getResources().getString(R.string.opaque), layer.f.getOpacity());
        addKeyValue(context.getResources().getString(R.string.skew), layer.f.getSkew());

        if (hasAnimation()) {
            addStringResource(R.string.perspective, layer.f.getPerspective());
        }
    }



    /**
     * Location is edited in pixels and shown unscaled; a null position shows 0, 0, 0.
     */
    public Screen createLocationEditor(String propertyName, Double time, double currentTime) {
        this.currentTime = currentTime;


        float x = 0, y = 0, z = 0;
        Point3D point3D = layer.getCurrentPosition();

        if (point3D != null) {
            x = point3D.x;
            y = point3D.y;
            z = point3D.z;
        }

        String title = context.getResources().getString(R.string.location);
        String patternHint = "x";
        String patternHint2 = "y";
        String patternHint3 = "z";
        String unit = "px";
        String unit2 = "px";
        String unit3 = "px";

        int[] otherValues = new int[3];

        RectF rectF = layer.getComposition().getBounds();
        // Limits are 1.5 times the composition bounds; bounds of 1000 by 800 give 1500 for x, 1200
        // for y, and z reuses the width value of 1500.
        MySize size = new MySize(rectF.width() * 1.5, rectF.height() * 1.5);

        otherValues[0] = size.width;
        otherValues[1] = size.height;
        otherValues[2] = size.width;

        ThreePropertyConfig config = new ThreePropertyConfig(title, patternHint, patternHint2, patternHint3,
                unit, unit2, unit3, true, 0, 0, 0, otherValues);
        locationEditor = new EditThreePropertiesLayout(context, config);

        // The extra action button opens the motion path screen for this panel's layer.
        final Layer3DVaryModel model = this;

        locationEditor.setExtraAction(context.getString(R.string.motion_path), v -> {
            model.openMotionPath();
        });

        locationEditor.setFValue(x, y, z);

        // Hiding pops the settings screen, clears locationEditor and notifies hideCallback.
        locationEditor.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                Layer3DVaryModel.this.host.getSettings().pop();

                locationEditor = null;

                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });

        locationEditor.setChangeListener(new Point3ChangeListener() {

            Point3D previousPoint = new Point3D(0, 0, 0);

            double time;

            boolean hasKeyframe = false;

            @Override
            public void onDragStart() {
                hasKeyframe = false;
                // The snapshot may be null; onDragEnd replaces a null snapshot with (0, 0, 0).
                previousPoint = Layer3DVaryModel.this.layer.getCurrentPosition();
                time = Layer3DVaryModel.this.currentTime;

                // A non-null getPositionKeyframe result means a location keyframe already exists at this time, so
                // undo must not remove it.
                if (Layer3DVaryModel.this.layer.getPositionKeyframe(time) != null) {
                    hasKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                // Live position is written in pixels at currentTime, tagged UserAdjust so
                // layerListener ignores it.
                Layer3DVaryModel.this.layer.setPositionInPixels(new Point3D(x, y, z), Layer3DVaryModel.this.currentTime,
                        Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                Point3D originalValue = previousPoint != null ? previousPoint : new Point3D(0, 0, 0);

                final double k = time;

                final boolean wasKeyed = hasKeyframe;
                final Layer targetLayer = Layer3DVaryModel.this.layer;

                // MotionPathPositionAction takes originalValue before wasKeyed, the reverse of
                // PositionKeyAction's argument order.
                Layer3DVaryModel.this.host.getUndoManager().add(
                        new MotionPathPositionAction(Layer3DVaryModel.this, k, targetLayer, x, y, z,
                                Layer3DVaryModel.this.currentTime,
                                propertyName, originalValue, wasKeyed, Layer3DVaryModel.this.host));
            }
        });
        return locationEditor;
    }


    /**
     * Looks up the ScaleRotateView the host's video edit view has for this layer. When there is
     * none it logs an error and returns without pushing anything; otherwise it pushes a new
     * MotionPathLayout onto the settings stack above the current screen.
     */
    public void openMotionPath() {
        ScaleRotateView scaleRotateView = host.getVideoEditView().getScaleRotateView(layer);

        if (scaleRotateView == null) {
            AppLogger.error("Layer3DVaryModel", "no ScaleRotateView host for motion path");
            return;
        }

        MotionPathLayout motionPathLayout = new MotionPathLayout(context, layer, scaleRotateView, host);

        host.getSettings().push(motionPathLayout);
    }

    /**
     * Two panels are equal when they hold the very same layer instance, compared with == rather
     * than the layer's equals.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Layer3DVaryModel && ((Layer3DVaryModel)obj).layer == this.layer;
    }

    /**
     * The panel title comes from the vary resource string.
     */
    @Override
    public String getTitle2() {
        return context.getString(R.string.vary);
    }

    /**
     * Turns on motion path editing for the layer and editing for the video edit view, then
     * registers layerListener; close switches both flags off and removes the listener.
     */
    @Override
    public void release() {
        layer.setMotionPathEditing(true);
        host.getVideoEditView().setEditing(true);

        layer.addChangeListener(layerListener);
    }

    @Override
    public void close() {
        host.getVideoEditView().setEditing(false);
        layer.setMotionPathEditing(false);
        layer.removeChangeListener(layerListener);
    }


    /** Undoable keyframe edit holding only a weak reference to the panel. */
    public static abstract class LayerKeyAction extends UserAction {
        /**
         * The panel is held weakly, so an entry in the undo history does not keep it reachable;
         * the layer is held strongly, so perform and undo still reach it after the panel is gone.
         */
        public WeakReference<Layer3DVaryModel> hostRef;
        public double keyTime;
        public Layer layer;
        public double currentTime;
        public String propertyName;
        public boolean wasKeyed;

        /**
         * Copies every argument and wraps host in a new WeakReference.
         */
        public LayerKeyAction(Layer3DVaryModel host, double keyTime, Layer layer,
                       double currentTime, String propertyName, boolean wasKeyed) {
            hostRef = new WeakReference<>(host);
            this.keyTime = keyTime;
            this.layer = layer;
            this.currentTime = currentTime;
            this.propertyName = propertyName;
            this.wasKeyed = wasKeyed;
        }
    }

    /** Undoable change of the layer location. */
    public static class MotionPathPositionAction extends LayerKeyAction {
        /**
         * The new pixel position from the drag, written by perform.
         */
        public float newX, newY, newZ;
        /**
         * The position captured at drag start, or (0, 0, 0) when none was read; undo writes it
         * back.
         */
        public Point3D originalValue;
        public EditorView editContext;

        public MotionPathPositionAction(Layer3DVaryModel host, double keyTime, Layer layer,
                                 float newX, float newY, float newZ,
                                 double currentTime, String propertyName, Point3D originalValue,
                                 boolean wasKeyed, EditorView context) {
            super(host, keyTime, layer, currentTime, propertyName, wasKeyed);
            this.newX = newX;
            this.newY = newY;
            this.newZ = newZ;
            this.originalValue = originalValue;
            this.editContext = context;
        }

        /**
         * Moves the host view to the key time, writes the new pixel position there tagged
         * UserAdjust, and refreshes the location editor only when the panel still exists, holds
         * the same layer and has that editor open.
         */
        @Override
        public void perform() {
           editContext.setZoom(layer.toTimelineTime(keyTime));
            layer.isPositionAnimated();

            layer.setPositionInPixels(new Point3D(newX, newY, newZ), keyTime, Layer.LayerChangedFrom.UserAdjust);

            Layer3DVaryModel model = hostRef.get();
            if (model != null && layer.equals(model.layer)) {
                EditThreePropertiesLayout panel = model.locationEditor;
                if (panel != null) {
                    panel.setFValue(newX, newY, newZ);
                }
            }
        }

        @Override
        public void undo() {
            editContext.setZoom(layer.toTimelineTime(keyTime));

            // The animated flag is read before the original position is restored, and the keyframe
            // at keyTime is removed only when none existed at drag start.
            boolean animated = layer.isPositionAnimated();

            layer.setPositionInPixels(new Point3D(originalValue.x, originalValue.y, originalValue.z), keyTime, Layer.LayerChangedFrom.UserAdjust);
            Layer3DVaryModel model = hostRef.get();
            if (!wasKeyed && animated) {
                layer.removePositionKeyframe(keyTime);
            }

            if (model != null && layer.equals(model.layer)) {
                EditThreePropertiesLayout panel = model.locationEditor;
                if (panel != null) {
                    panel.setFValue(originalValue.x, originalValue.y, originalValue.z);
                }
            }

        }
    }

    /** Undoable change of the layer anchor point. */
    public static class PositionKeyAction extends UserAction {
        /**
         * These fields repeat LayerKeyAction's, but this class extends UserAction directly and
         * adds the new anchor values, the original anchor and the EditorView used for setZoom.
         */
        public WeakReference<Layer3DVaryModel> hostRef;
        public double keyTime;
        public Layer layer;
        public float newX, newY, newZ;
        public double currentTime;
        public String propertyName;
        public boolean wasKeyed;
        public Point3D originalValue;
        public EditorView editContext;

        public PositionKeyAction(Layer3DVaryModel host, double keyTime, Layer layer,
                                          float newX, float newY, float newZ, double currentTime,
                                          String propertyName, boolean wasKeyed, Point3D originalValue, EditorView editContext) {
            hostRef = new WeakReference<>(host);
            this.keyTime = keyTime;
            this.layer = layer;
            this.newX = newX;
            this.newY = newY;
            this.newZ = newZ;
            this.currentTime = currentTime;
            this.propertyName = propertyName;
            this.wasKeyed = wasKeyed;
            this.originalValue = originalValue;
            this.editContext = editContext;
        }


        /**
         * Reapplies the dragged anchor point at the key time, after first moving the view to that
         * time with setZoom. The editor is refreshed with x and y times 100, so newX 0.25 shows
         * as 25, and z unscaled.
         */
        @Override
        public void perform() {
            editContext.setZoom(layer.toTimelineTime(keyTime));
            layer.isAnchorAnimated();
            layer.setAnchor(new Point3D(newX, newY, newZ), keyTime, Layer.LayerChangedFrom.UserAdjust);

            Layer3DVaryModel host = hostRef.get();
            if (host != null && layer.equals(host.layer)) {
                EditThreePropertiesLayout panel = host.anchorPointEditor;
                if (panel != null) {
                    panel.setFValue(newX * 100, newY * 100, newZ);
                }
            }
        }

        @Override
        public void undo() {
            // Restores the original anchor fractions at keyTime and refreshes the editor with x
            // and y times 100 and z unscaled, so an original of (0.5, 0.5, 0) shows as 50, 50, 0.
            editContext.setZoom(layer.toTimelineTime(keyTime));
            boolean animated = layer.isAnchorAnimated();
            layer.setAnchor(new Point3D(originalValue.x, originalValue.y, originalValue.z), keyTime, Layer.LayerChangedFrom.UserAdjust);

            Layer3DVaryModel host = hostRef.get();
            // The keyframe at keyTime is removed only when none existed at drag start and anchor
            // animation was on before the restore.
            if (!wasKeyed && animated) {
                layer.removeAnchorKeyframe(keyTime);
            }

            if (host != null && layer.equals(host.layer)) {
                EditThreePropertiesLayout panel = host.anchorPointEditor;
                if (panel != null) {
                    panel.setFValue(originalValue.x * 100, originalValue.y * 100, originalValue.z);
                }
            }

        }
    }
}
