/*
 * Builds and drives the editors for one shape group's transform inside a shape layer: location,
 * anchor point, scale, rotation, opacity and skew. createControl matches a localized title and
 * hands off to one create method. That method reads the current value from the layer, builds the
 * editor layout on first use and reuses it afterwards, and wires its drag callbacks. Each drag
 * snapshots the start value and whether a keyframe already stood at the edit frame, writes values
 * live while dragging, and on release adds one undoable action to the host's undo manager. The
 * frame field, keyPath and the cached layouts are shared by all these callbacks, so a create
 * method must set frame before a drag.
 */
package app.calsario;

import app.animation.valueeditor.BaseLayerPanel;
import app.keyframe.KeyFrameAdapter;
import app.async.HideListener;
import callbacks.EditorView;
import ui.viewstack.ViewStack.Screen;

import android.content.Context;
import android.graphics.RectF;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.FloatFormat;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;

/**
 * A panel bound to one layer and one shape key path; context, layer and host used throughout come
 * from the base class.
 */
public class LayerPropertyItem extends BaseLayerPanel {
    /**
     * Frame at which live edits and drag snapshots are taken for every editor except skew. Each
     * create method overwrites it, so the editor opened last decides the frame that later drags
     * use.
     */
    public double frame;
    /**
     * Shape whose transform is edited. It is public and can change, so undo actions compare the
     * key path they captured with this field before touching a layout.
     */
    public ShapeContent keyPath;
    /**
     * Frame for skew edits, taken from createSkewItem's second argument. When null, skew drags use
     * the layer's current keyframe time instead.
     */
    public Double skewOverride;
    /**
     * Optional extra callback run after the host settings panel is hidden by any of the six
     * editors.
     */
    public HideListener hideListener7;

    /**
     * keyPath must be stored before applyDefaults runs, because applyDefaults looks the shape
     * group up by it; swapping the two lines would pass a null key path to findShapeGroup.
     */
    public LayerPropertyItem(Context context, Layer layer, ShapeContent keyPath, EditorView host) {
        super(context, layer, host);
        this.keyPath = keyPath;
        applyDefaults();
    }

    /**
     * Passes six rows to addStringResource, each pairing a localized title with the matching
     * animatable from the shape group's transform. The same string resources are the keys that
     * isEnabled, setValue3, setValue2 and createControl match on, so a title added here needs a
     * branch in each of them.
     */
    public void applyDefaults() {
        ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
        addStringResource(R.string.location, shapeGroup.transform.getTranslate());
        addStringResource(R.string.anchorpoint, shapeGroup.transform.getAnchor());
        addStringResource(R.string.animation_scale, shapeGroup.transform.getScale());
        addStringResource(R.string.rotate, shapeGroup.transform.getRotation());
        addStringResource(R.string.opaque, shapeGroup.transform.getOpacity());
        addStringResource(R.string.skew, shapeGroup.transform.getSkew());
    }

    /**
     * Editor layouts, built on the first call of their create method and kept for reuse. Each is
     * null until then, which refreshEditors checks before updating it.
     */
    public EditTwoPropertiesWithLockLayout scaleLayout;
    public EditTwoPropertiesLayout rotateLayout;
    public EditTwoPropertiesLayout locationLayout;
    public EditTwoPropertiesLayout anchorPointLayout;
    public EditOnePropertiesLayout opacityLayout;
    public EditTwoPropertiesLayout skewLayout;

    /**
     * Reports whether the titled property is animated for this shape by asking the layer. A title
     * that matches none of the six strings throws rather than returning false.
     */
    @Override
    public boolean isEnabled(String title) {
        if (title.equals(context.getString(R.string.anchorpoint))) {
            return  ((ShapeLayer) layer).isShapeAnchorAnimated(keyPath);
        }
        if (title.equals(context.getString(R.string.location))) {
            return  ((ShapeLayer) layer).isShapePositionAnimated(keyPath);
        }
        if (title.equals(context.getString(R.string.animation_scale))) {
            return  ((ShapeLayer) layer).isShapeScaleAnimated(keyPath);
        }
        if (title.equals(context.getString(R.string.rotate))) {
            return  ((ShapeLayer) layer).isShapeRotationAnimated(keyPath);
        }
        if (title.equals(context.getString(R.string.opaque))) {
            return  ((ShapeLayer) layer).isShapeOpacityAnimated(keyPath);
        }
        if (title.equals(context.getString(R.string.skew))) {
            return  ((ShapeLayer) layer).isShapeSkewAnimated(keyPath);
        }

        throw new IllegalStateException("no support text:" + title);
    }

    /**
     * Turns animation of the titled property on or off at frame d by forwarding to the layer.
     * Unlike isEnabled, an unknown title is ignored without error.
     */
    @Override
    public void setValue3(String title, boolean b, double d) {
        if (title.equals(context.getString(R.string.anchorpoint))) {
            ((ShapeLayer) layer).setShapeAnchorEnabled(keyPath, b, d);
            return;
        }
        if (title.equals(context.getString(R.string.location))) {
            ((ShapeLayer) layer).setShapeTranslationEnabled(keyPath, b, d);
            return;
        }
        if (title.equals(context.getString(R.string.animation_scale))) {
            ((ShapeLayer) layer).setShapeScaleEnabled(keyPath, b, d);
            return;
        }
        if (title.equals(context.getString(R.string.rotate))) {
            ((ShapeLayer) layer).setShapeRotationEnabled(keyPath, b, d);
            return;
        }
        if (title.equals(context.getString(R.string.opaque))) {
            ((ShapeLayer) layer).setShapeOpacityEnabled(keyPath, b, d);
            return;
        }
        if (title.equals(context.getString(R.string.skew))) {
            ((ShapeLayer) layer).setShapeSkewEnabled(keyPath, b, d);
            return;
        }
    }

    /**
     * Returns the opacity editor with its value synced to the layer. beginTime is not read; frame
     * is stored for the drag callbacks. Opacity does not subscribe to layer changes, and
     * refreshEditors does not update it.
     */
    public Screen createOpacityItem(String title, Double beginTime, double frame) {
        this.frame = frame;
        // opacity is stored as 0..255 and shown as a percentage
        int opacity = (int) ((ShapeLayer)layer).getShapeOpacity(keyPath);

        if (opacityLayout != null) {
            // Turns 0..255 into a whole percentage: 128 gives 100 × 128 / 255 = 50.196, plus
            // 0.0001, truncated to 50. The small addend keeps a float result that lands just under
            // a whole number, such as 49.99999, from truncating one step too low.
            opacityLayout.setValue((int) (100f * (((float) opacity) / 255f) + .0001));
        } else {
            String titleName = context.getResources().getString(R.string.animation_opacity);
            String xName = context.getResources().getString(R.string.animation_opacity);
            EditPropertySpec spec = new EditPropertySpec(titleName, xName, "%", false, 100, 100);
            opacityLayout = new EditOnePropertiesLayout(context, spec);
            opacityLayout.setValue((int) (100f * (((float) opacity) / 255f) + .0001));

            // On close, hides the host's settings panel first, then forwards to hideListener7 if
            // one is set.
            opacityLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if (hideListener7 != null) {
                        hideListener7.onHide();
                    }
                }
            });

            // onDragStart snapshots, onValueChanged writes live, onDragEnd records a single undo
            // step for the whole gesture. The snapshot fields belong to this one listener instance
            // and are overwritten by the next drag.
            opacityLayout.setiChangeListener(new ValueChangeListener() {

                int startOpacity;
                double startFrame;
                boolean hadKeyframe;

                @Override
                public void onDragStart() {
                    // Reset first so a keyframe found by an earlier drag does not carry over into
                    // this one.
                    hadKeyframe = false;
                    startOpacity = (int) ((ShapeLayer)layer).getShapeOpacity(keyPath);
                    startFrame = LayerPropertyItem.this.frame;
                    // Remembers whether a keyframe already stood at the start frame, so undo can
                    // tell whether this drag created it.
                    if (((ShapeLayer)layer).getShapeOpacityKeyframe(keyPath, startFrame) != null) {
                        hadKeyframe = true;
                    }
                }

                @Override
                public void onValueChanged(float v) {
                    // Writes at the frame field read on every call. v is scaled by 255 and
                    // truncated, so v = 0.5 stores 127.
                    double d = LayerPropertyItem.this.frame;
                    ((ShapeLayer)layer).setShapeOpacity(keyPath, (int) (255 * v), d);
                }

                @Override
                public void onDragEnd(float v) {
                    // Copies every snapshot into locals so the undo action keeps this gesture's
                    // values after the listener fields are reused by a later drag.
                    int newOpacity = (int) (255 * v);
                    int oldOpacity = startOpacity;
                    double startFrame1 = startFrame;
                    boolean hadKeyframe1 = hadKeyframe;
                    ShapeLayer shapeLayer = ((ShapeLayer)layer);
                    ShapeContent shapeKeypath = keyPath;
                    double frame = LayerPropertyItem.this.frame;
                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            // Moves the host to the timeline time of the edited frame before
                            // changing the value.
                            host.setZoom(shapeLayer.toTimelineTime(startFrame1));
                            // Reapplies the final value at the drag's start frame, not at whatever
                            // frame is current when redo runs.
                            shapeLayer.setShapeOpacity(shapeKeypath, newOpacity, startFrame1);
                            // The layout is updated only while this item still edits the same
                            // shape the action was recorded for.
                            if (shapeKeypath.equals(keyPath)) {
                                opacityLayout.setValue((int) (100f * (((float) newOpacity) / 255f) + .0001));
                            }
                        }

                        @Override
                        public void undo() {
                            host .setZoom(shapeLayer.toTimelineTime(startFrame1));
                            shapeLayer.setShapeOpacity(shapeKeypath, oldOpacity, startFrame1);
                            boolean shapeStroked = shapeLayer.isShapeOpacityAnimated(shapeKeypath);
                            // Undo restores the old value and then removes the keyframe at the
                            // start frame if none existed before the drag and the property is now
                            // animated, so undoing the first edit at a frame does not leave a
                            // keyframe behind.
                            if (!hadKeyframe1 && shapeStroked) {
                                shapeLayer.removeShapeOpacityKeyframe(shapeKeypath, startFrame1);
                            }
                            if (shapeKeypath.equals(keyPath)) {
                                opacityLayout.setValue((int) (100f * (((float) oldOpacity) / 255f) + .0001));
                            }
                        }
                    });

                }
            });
        }
        return opacityLayout;
    }

    /**
     * Returns the anchor point editor. beginTime is stored as the edit frame, yet the shown value
     * is read at the layer's current keyframe time. The layer subscription added here is removed
     * only in the hide callback.
     */
    public Screen createAnchorPointItem(String key, double beginTime) {
        // follow transform changes made elsewhere while this editor is open
        ((ShapeLayer)layer).addShapeListener(layerChangeListener);
        this.frame = beginTime;
        // The bounds point is scaled by 100 for display with a percent unit, so x = 0.5 shows 50.
        // Without a point, both fields show 0.
        Point3D position = ((ShapeLayer)layer).getShapeBoundsPoint(keyPath, layer.getCurrentKeyframeTime());
        float v1 = 0;
        float v2 = 0;
        if (position != null) {
            v1 = 100 * position.x;
            v2 = 100 * position.y;
        }

        // On reuse only the values are refreshed; the spec, labels and listeners from the first
        // build stay in place.
        if (anchorPointLayout != null) {
            anchorPointLayout.setFValue(v1, v2);
        } else {
            String titleName = context.getResources().getString(R.string.anchorpoint);
            String xName = context.getResources().getString(R.string.x_axis);
            String yName = context.getResources().getString(R.string.y_axis);
            TwoPropertyConfig spec = new TwoPropertyConfig(titleName, xName, yName, "%",
                    "%", true, 50, 50, new MySize(200, 200));
            anchorPointLayout = new EditTwoPropertiesLayout(context, layer, spec);
            anchorPointLayout.setFValue(v1, v2);
            anchorPointLayout.setButtonToTranslate();
            anchorPointLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                    if (hideListener7 != null) {
                        hideListener7.onHide();
                    }
                }
            });
            // Same snapshot, live write and undo pattern as opacity, with a point instead of a
            // single value.
            anchorPointLayout.setChangeListener(new PointChangeListener() {
                private double startFrame;
                private Point3D startPoint;
                private boolean hadKeyframe;

                @Override
                public void onDragStart() {
                    hadKeyframe = false;
                    // The start point comes from computeShapeAnchor at the layer's current
                    // keyframe time, while the keyframe check below uses the edit frame.
                    startPoint = ((ShapeLayer)layer).computeShapeAnchor(keyPath, layer.getCurrentKeyframeTime());
                    startFrame = frame;

                    // see if we have a keyframe
                    if (((ShapeLayer)layer).getShapeAnchorKeyframe(keyPath, startFrame) != null) {
                        hadKeyframe = true;
                    }
                }

                @Override
                public void onPointChanged(float v, float v2) {
                    ShapeLayer shapeLayer = ((ShapeLayer)layer);
                    // Maps the editor pair (v, v2) into a point inside the shape's bounds at the
                    // edit frame, keeping the start point's z, and writes it as the group
                    // position.
                    Point3D d = shapeLayer.computeShapePointInBounds(keyPath, frame, new Point3D(v, v2, startPoint.z));
                    shapeLayer.setShapeGroupPosition(keyPath, d, frame, Layer.LayerChangedFrom.UserAdjust);
                    double d1 = frame;
                }

                @Override
                public void onDragEnd(float v, float v2) {
                    Point3D oldPoint = startPoint;
                    double startFrame1 = startFrame;
                    boolean hadKeyframe1 = hadKeyframe;
                    ShapeLayer shapeLayer = ((ShapeLayer)layer);
                    ShapeContent shapeKeypath = keyPath;
                    // The target point is computed once at drag end and captured, so redo writes
                    // this same point rather than recomputing it from later bounds.
                    Point3D p = shapeLayer.computeShapePointInBounds(shapeKeypath, startFrame1, new Point3D(v, v2, startPoint.z));
                    double frame = LayerPropertyItem.this.frame;

                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom(shapeLayer.toTimelineTime(startFrame1));
                            shapeLayer.setShapeGroupPosition(shapeKeypath, p, startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            if (shapeKeypath.equals(keyPath)) {
                                anchorPointLayout.setFValue(v * 100f, v2 * 100f);
                            }
                            // Reads the stored bounds point back so the display shows what the
                            // layer kept, replacing the raw drag values set just above.
                            if (shapeKeypath.equals(keyPath)) {
                                Point3D point = shapeLayer.getShapeBoundsPoint(shapeKeypath, startFrame1);
                                anchorPointLayout.setFValue(point.x * 100f, point.y * 100f);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(startFrame1));
                            // Writes back the point captured by computeShapeAnchor at drag start,
                            // through the same setShapeGroupPosition call the drag used.
                            shapeLayer.setShapeGroupPosition(shapeKeypath, oldPoint, startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean shapeFilled = shapeLayer.isShapeAnchorAnimated(shapeKeypath);
                            if (!hadKeyframe1 && shapeFilled) {
                                shapeLayer.removeShapeAnchorKeyframe(shapeKeypath, startFrame1);
                            }
                            if (shapeKeypath.equals(keyPath)) {
                                Point3D point = shapeLayer.getShapeBoundsPoint(shapeKeypath, startFrame1);
                                anchorPointLayout.setFValue(point.x * 100f, point.y * 100f);
                            }
                        }
                    });
                }
            });
        }
        return anchorPointLayout;
    }

    /**
     * Returns the rotation editor, showing the z component of the shape's rotation as its angle.
     * beginTime is not read. Drags change only z; x and y stay as they were at drag start.
     */
    public Screen createRotateItem(String key, Double beginTime, double frame) {
        ((ShapeLayer)layer).addShapeListener(layerChangeListener);
        this.frame = frame;
        Point3D rotate = ((ShapeLayer)layer).getShapeRotation(keyPath);

        if (rotateLayout != null) {
            rotateLayout.setRotationAngle(rotate.z);
        } else {
            String titleName = context.getResources().getString(R.string.animation_rotate);
            String xName = context.getResources().getString(R.string.loops);
            String yName = context.getResources().getString(R.string.angle);
            String xDegreeName = context.getResources().getString(R.string.degree);

            // The angle string is passed before the loops string, the reverse of the order in
            // which they were read.
            TwoPropertyConfig spec = new TwoPropertyConfig(titleName, yName, xName, xDegreeName, "",
                    true, 0, 0, new MySize(359, 20));
            rotateLayout = new EditTwoPropertiesLayout(context, layer, spec);
            rotateLayout.enableDecimal1();
            rotateLayout.setRotationAngle(rotate.z);
            rotateLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                    if (hideListener7 != null) {
                        hideListener7.onHide();
                    }
                }
            });
            rotateLayout.setChangeListener(new PointChangeListener() {
                double startFrame;
                Point3D startPoint;
                boolean hadKeyframe = false;

                @Override
                public void onDragStart() {
                    hadKeyframe = false;
                    // The start rotation supplies the x and y kept during the drag and the value
                    // undo restores.
                    startPoint = ((ShapeLayer)layer).getShapeRotation(keyPath);
                    startFrame = LayerPropertyItem.this.frame;

                    // check for a keyframe
                    if (((ShapeLayer)layer).getShapeRotationKeyframe(keyPath, startFrame) != null) {
                        hadKeyframe = true;
                    }
                }

                @Override
                public void onPointChanged(float v, float v2) {
                    // Combines the two field values into one angle with FloatFormat.toAngle,
                    // second value first, and writes it as z.
                    float angle = FloatFormat.toAngle(v2, v);
                    double d = LayerPropertyItem.this.frame;
                    ((ShapeLayer) layer).setShapeRotation(keyPath, new Point3D(startPoint.x,
                            startPoint.y, angle), d, Layer.LayerChangedFrom.UserAdjust);
                }

                @Override
                public void onDragEnd(float v, float v2) {
                    Point3D oldPoint = startPoint;
                    double startFrame1 = startFrame;
                    boolean hadKeyframe1 = hadKeyframe;
                    float angle = FloatFormat.toAngle(v2, v);
                    ShapeLayer shapeLayer = ((ShapeLayer)layer);
                    ShapeContent shapeKeypath = keyPath;
                    double frame = LayerPropertyItem.this.frame;
                    // Shows the final angle right away, before the undo step is registered.
                    rotateLayout.setRotationAngle(angle);
                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom( shapeLayer.toTimelineTime(startFrame1));
                            // Redo rebuilds the rotation from the start x and y with the final
                            // angle, so only z changes.
                            shapeLayer.setShapeRotation(shapeKeypath, new Point3D(oldPoint.x, oldPoint.y, angle), startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            if (shapeKeypath.equals(keyPath)) {
                                rotateLayout.setRotationAngle(angle);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(startFrame1));
                            shapeLayer.setShapeRotation(shapeKeypath, oldPoint, startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean shapeDashed = shapeLayer.isShapeRotationAnimated(shapeKeypath);
                            if (!hadKeyframe1 && shapeDashed) {
                                shapeLayer.removeShapeRotationKeyframe(shapeKeypath, startFrame1);
                            }
                            if (shapeKeypath.equals(keyPath)) {
                                // Undo shows the start z, matching the full start rotation just
                                // written back.
                                rotateLayout.setRotationAngle(oldPoint.z);
                            }
                        }
                    });
                }
            });
        }
        return rotateLayout;
    }

    /**
     * Returns the scale editor. The layer keeps scale as a factor and the editor shows percent, so
     * 1.5 shows 150. With no stored scale both fields show 100.
     */
    public Screen createScaleItem(String key, Double beginTime, double frame) {
        ((ShapeLayer)layer).addShapeListener(layerChangeListener);
        this.frame = frame;
        Point3D scale = ((ShapeLayer)layer).getShapeScale(keyPath);

        float v1 = 100;
        float v2 = 100;
        if (scale != null) {
            v1 = 100 * scale.x;
            v2 = 100 * scale.y;
        }

        if (scaleLayout != null) {
            scaleLayout.setFValue(v1, v2);
        } else {
            String titleName = context.getResources().getString(R.string.animation_scale);
            String xName = context.getResources().getString(R.string.width);
            String yName = context.getResources().getString(R.string.height);
            TwoPropertyConfig spec = new TwoPropertyConfig(titleName, xName, yName, "%", "%",
                    true, 100, 100, new MySize(400, 400), true);
            scaleLayout = new EditTwoPropertiesWithLockLayout(context, layer, spec);
            scaleLayout.setFValue(v1, v2);

            scaleLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                    if (hideListener7 != null) {
                        hideListener7.onHide();
                    }
                }
            });
            scaleLayout.setChangeListener(new PointChangeListener() {
                private double startFrame;
                private Point3D startPoint;
                private boolean hadKeyframe = false;

                @Override
                public void onDragStart() {
                    hadKeyframe = false;
                    startPoint = ((ShapeLayer)layer).getShapeScale(keyPath);
                    // Snapshot of the full scale; its z is kept through the drag and the whole
                    // point is restored on undo.
                    startFrame = LayerPropertyItem.this.frame;

                    // look for keyframe
                    if (((ShapeLayer) layer).getShapeScaleKeyframe(keyPath, startFrame) != null) {
                        hadKeyframe = true;
                    }
                }

                @Override
                public void onPointChanged(float v, float v2) {
                    double d = LayerPropertyItem.this.frame;
                    ((ShapeLayer) layer).setShapeScale(keyPath, new Point3D(v, v2, startPoint.z), d, Layer.LayerChangedFrom.UserAdjust);
                }

                @Override
                public void onDragEnd(float v, float v2) {
                    Point3D oldPoint = startPoint;
                    Double startFrame1 = startFrame;
                    boolean hadKeyframe1 = hadKeyframe;
                    ShapeLayer shapeLayer = ((ShapeLayer)layer);
                    ShapeContent shapeKeypath = keyPath;
                    double frame = LayerPropertyItem.this.frame;
                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom( shapeLayer.toTimelineTime(startFrame1));
                            shapeLayer.setShapeScale(shapeKeypath, new Point3D(v, v2, oldPoint.z), startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            if (shapeKeypath.equals(keyPath)) {
                                // Display converts the factors back to percent: v = 0.75 shows 75.
                                scaleLayout.setFValue(v * 100f, v2 * 100f);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(startFrame1));
                            shapeLayer.setShapeScale(shapeKeypath, oldPoint, startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean shapeMiterJoined = shapeLayer.isShapeScaleAnimated(shapeKeypath);
                            if (!hadKeyframe1 && shapeMiterJoined) {
                                shapeLayer.removeShapeScaleKeyframe(shapeKeypath, startFrame1);
                            }
                            if (shapeKeypath.equals(keyPath)) {
                                // Undo shows the restored start scale in percent, so a start of
                                // 2.0 shows 200.
                                scaleLayout.setFValue(oldPoint.x * 100f, oldPoint.y * 100f);
                            }
                        }
                    });
                }
            });
        }
        return scaleLayout;
    }

    /**
     * Returns the skew editor. Its second argument becomes skewOverride, which fixes the frame for
     * skew drags; the drag callbacks never read the frame field. Skew does not subscribe to layer
     * changes and refreshEditors leaves it alone.
     */
    public Screen createSkewItem(String s, Double aDouble, double frame) {
        this.frame = frame;
        this.skewOverride = aDouble;
        SkewXY skew = ((ShapeLayer)layer).getShapeSkew(keyPath);

        float v1 = 0;
        float v2 = 0;
        if (skew != null) {
            // Skew is shown as its x and y rotation values without scaling; with no skew both show
            // 0.
            v1 = skew.getXRotation();
            v2 = skew.getYRotation();
        }

        if (skewLayout != null) {
            skewLayout.setFValue(v1, v2);
        } else {
            String titleName = context.getResources().getString(R.string.skew);
            String xName = context.getResources().getString(R.string.x_axis);
            String yName = context.getResources().getString(R.string.y_axis);
            TwoPropertyConfig spec = new TwoPropertyConfig(titleName, xName, yName, "px", "px",
                    true, 0, 0, new MySize(80, 80));
            skewLayout = new EditTwoPropertiesLayout(context, layer, spec);
            skewLayout.setFValue(v1, v2);

            skewLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    if (hideListener7 != null) {
                        hideListener7.onHide();
                    }
                }
            });
            skewLayout.setChangeListener(new PointChangeListener() {
                private double startFrame;
                private SkewXY startSkew;
                private boolean hadKeyframe;

                @Override
                public void onDragStart() {
                    hadKeyframe = false;
                    startSkew = ((ShapeLayer) layer).getShapeSkew(keyPath);

                    // With skewOverride null, the start frame falls back to the layer's current
                    // keyframe time.
                    if (skewOverride != null) {
                        startFrame = skewOverride;
                    } else {
                        startFrame = layer.getCurrentKeyframeTime();
                    }

                    // see if we have a keyframe
                    if (((ShapeLayer) layer).getShapeSkewKeyframe(keyPath, startFrame) != null) {
                        hadKeyframe = true;
                    }
                }

                @Override
                public void onPointChanged(float v, float v2) {
                    // The live write follows the same choice as onDragStart: the explicit frame
                    // through setShapeSkew, or setShapeSkewAtFrame when there is none.
                    if (skewOverride != null) {
                        ((ShapeLayer) layer).setShapeSkew(keyPath, v, v2, skewOverride, Layer.LayerChangedFrom.UserAdjust);
                        skewOverride.doubleValue();
                    } else {
                        ((ShapeLayer) layer).setShapeSkewAtFrame(keyPath, v, v2, Layer.LayerChangedFrom.UserAdjust);
                        layer.getCurrentKeyframeTime();
                    }
                }

                @Override
                public void onDragEnd(float v, float v2) {
                    // Snapshots are copied to locals for the same reason as in the other editors.
                    SkewXY oldSkew = startSkew;
                    Double startFrame1 = startFrame;
                    boolean hadKeyframe1 = hadKeyframe;
                    ShapeLayer shapeLayer = ((ShapeLayer)layer);
                    ShapeContent shapeKeypath = keyPath;
                    double frame = LayerPropertyItem.this.frame;

                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom( shapeLayer.toTimelineTime(startFrame1));
                            // Redo always writes through setShapeSkew at the captured start frame,
                            // whichever branch the live drag took.
                            shapeLayer.setShapeSkew(shapeKeypath, v, v2, startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            if (shapeKeypath.equals(keyPath)) {
                                skewLayout.setFValue(v, v2);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom( shapeLayer.toTimelineTime(startFrame1));
                            // Undo writes the start skew's two rotations back at the same frame.
                            shapeLayer.setShapeSkew(shapeKeypath, oldSkew.getXRotation(), oldSkew.getYRotation(), startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean shapeRounded = shapeLayer.isShapeSkewAnimated(shapeKeypath);
                            if (!hadKeyframe1 && shapeRounded) {
                                shapeLayer.removeShapeSkewKeyframe(shapeKeypath, startFrame1);
                            }
                            if (shapeKeypath.equals(keyPath)) {
                                skewLayout.setFValue(oldSkew.getXRotation(), oldSkew.getYRotation());
                            }
                        }
                    });
                }
            });
        }
        return skewLayout;
    }

    /**
     * Returns the location editor, showing the translation in layer units without scaling; a
     * missing translation shows 0, 0. The layer subscription added here is removed only in the
     * hide callback.
     */
    public Screen createLocationItem(String s, Double aDouble, double frame) {
        ((ShapeLayer) layer).addShapeListener(layerChangeListener);
        this.frame = frame;
        Point3D point3D = ((ShapeLayer)layer).getShapeTranslationValue(keyPath);
        float v1 = 0;
        float v2 = 0;
        if (point3D != null) {
            v1 = point3D.x;
            v2 = point3D.y;
        }

        if (locationLayout != null) {
            locationLayout.setFValue(v1, v2);
        } else {
            // Composition bounds become the editor's size only when the layout is first built;
            // later calls reuse that size.
            RectF rectF = layer.getComposition().getBounds();
            MySize oSize = new MySize(rectF.width(), rectF.height());

            String titleName = context.getResources().getString(R.string.location);
            String xName = context.getResources().getString(R.string.x_axis);
            String yName = context.getResources().getString(R.string.y_axis);
            TwoPropertyConfig spec = new TwoPropertyConfig(titleName, xName, yName, "px", "px",
                    true, 0, 0, oSize);
            locationLayout = new EditTwoPropertiesLayout(context, layer, spec);
            locationLayout.setFValue(v1, v2);
            locationLayout.setButtonToTranslate();
            locationLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    host.getSettings().hide();
                    ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                    if (hideListener7 != null) {
                        hideListener7.onHide();
                    }
                }
            });
            locationLayout.setChangeListener(new PointChangeListener() {
                private double startFrame;
                private Point3D startPoint;
                private boolean hadKeyframe = false;

                @Override
                public void onDragStart() {
                    hadKeyframe = false;
                    // The start translation supplies the z kept during the drag and the point undo
                    // restores.
                    startPoint = ((ShapeLayer)layer).getShapeTranslationValue(keyPath);
                    startFrame = LayerPropertyItem.this.frame;

                    // see if we have a keyframe
                    if (((ShapeLayer) layer).getShapePositionKeyframe(keyPath, startFrame) != null) {
                        hadKeyframe = true;
                    }
                }

                @Override
                public void onPointChanged(float v, float v2) {
                    double d = LayerPropertyItem.this.frame;
                    ((ShapeLayer) layer).setShapePosition(keyPath, new Point3D(v, v2, startPoint.z), d, Layer.LayerChangedFrom.UserAdjust);
                }

                @Override
                public void onDragEnd(float v1, float v2) {
                    Point3D oldPoint = startPoint;
                    Double startFrame1 = startFrame;
                    boolean hadKeyframe1 = hadKeyframe;
                    ShapeLayer shapeLayer = (ShapeLayer)layer;
                    ShapeContent shapeKeypath = keyPath;
                    host.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            host.setZoom( shapeLayer.toTimelineTime(startFrame1));
                            // Redo writes the final x and y at the start frame with the start z.
                            shapeLayer.setShapePosition(shapeKeypath, new Point3D(v1, v2, oldPoint.z), startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            if (shapeKeypath.equals(keyPath))  {
                                locationLayout.setFValue(v1, v2);
                            }
                        }

                        @Override
                        public void undo() {
                            host.setZoom(shapeLayer.toTimelineTime(startFrame1));
                            // Undo restores the full start point, including its z.
                            shapeLayer.setShapePosition(shapeKeypath, oldPoint, startFrame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean shapeInverted = shapeLayer.isShapePositionAnimated(shapeKeypath);
                            if (!hadKeyframe1 && shapeInverted) {
                                shapeLayer.removeShapePositionKeyframe(shapeKeypath, startFrame1);
                            }
                            if (shapeKeypath.equals(keyPath))  {
                                locationLayout.setFValue(oldPoint.x, oldPoint.y);
                            }
                        }
                    });
                }
            });
        }
        return locationLayout;
    }

    /**
     * Shared by the anchor, location, scale and rotation editors; each adds it when opened and
     * removes it in its hide callback. Only transform changes are acted on; the other events are
     * ignored.
     */
    public ShapeLayer.ShapeChangeListener layerChangeListener = new ShapeLayer.ShapeChangeListener() {
        @Override
        public void onShapeChanged(ShapeLayer layer, ShapeContent shapeKeypath, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeSizeOrVertexChanged(ShapeLayer layer, ShapeContent keypath, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeRemoved(ShapeLayer layer, ShapeContent shapeKeypath, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeTransformChanged(ShapeLayer layer, ShapeContent shapeKeypath, Layer.LayerChangedFrom from, Layer.eTransformType eTransformType) {
            // Only changes tagged UserAction trigger a refresh. The live drag writes in this class
            // pass UserAdjust, so they are not among the changes this branch acts on.
            if (from.equals(Layer.LayerChangedFrom.UserAction)) {
                refreshEditors();
            }
        }

        @Override
        public void onNewShape(ShapeLayer layer, ShapeContent keypath, Layer.LayerChangedFrom from) {

        }
    };

    /**
     * Rereads location, scale, rotation and anchor point from the layer and pushes them into
     * whichever of those four layouts exist. Opacity and skew are not refreshed. Unlike
     * createScaleItem, a missing scale shows 0 here, not 100.
     */
    public void refreshEditors() {
        Point3D point3D = ((ShapeLayer)layer).getShapeTranslationValue(keyPath);
        float v1 = 0;
        float v2 = 0;
        if (point3D != null) {
            v1 = point3D.x;
            v2 = point3D.y;
        }

        Point3D scale = ((ShapeLayer)layer).getShapeScale(keyPath);
        float v3 = 0;
        float v4 = 0;
        if (scale != null) {
            v3 = 100 * scale.x;
            v4 = 100 * scale.y;
        }

        Point3D rotate = ((ShapeLayer)layer).getShapeRotation(keyPath);
        // The anchor is read at the layer's current keyframe time, not at the frame field.
        Point3D position = ((ShapeLayer)layer).getShapeBoundsPoint(keyPath, layer.getCurrentKeyframeTime());

        if (anchorPointLayout != null) {
            anchorPointLayout.setFValue(position.x * 100, position.y * 100);
        }

        if (locationLayout != null) {
            locationLayout.setFValue(v1, v2);
        }

        if (scaleLayout != null) {
            scaleLayout.setFValue(v3, v4);
        }

        if (rotateLayout != null) {
            rotateLayout.setRotationAngle(rotate.z);
        }
    }

    /**
     * Matches the title against the six localized strings and builds the matching editor, passing
     * frame as both begin time and edit frame; any other title returns null. The anchor editor
     * receives it only as beginTime, which it stores as the frame.
     */
    @Override
    public Screen createControl(String title, double frame) {
        if (title.equals(context.getResources().getString(R.string.anchorpoint))) {
            return createAnchorPointItem(title, frame);
        }
        if (title.equals(context.getResources().getString(R.string.location))) {
            return createLocationItem(title, frame, frame);
        }
        if (title.equals(context.getResources().getString(R.string.animation_scale))) {
            return createScaleItem(title, frame, frame);
        }
        if (title.equals(context.getResources().getString(R.string.rotate))) {
            return createRotateItem(title, frame, frame);
        }
        if (title.equals(context.getResources().getString(R.string.opaque))) {
            return createOpacityItem(title, frame, frame);
        }
        if (title.equals(context.getResources().getString(R.string.skew))) {
            return createSkewItem(title, frame, frame);
        }
        return null;
    }

    /**
     * Two items are equal when they edit the very same ShapeContent instance, compared by
     * reference; the layer is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LayerPropertyItem == false) {
            return false;
        }
        LayerPropertyItem item = (LayerPropertyItem) o;
        return item.keyPath == keyPath;
    }

    /**
     * Turns animation of the titled property on or off at beginTime and mirrors that into
     * keyFrameArray. When turning on, the layer call comes first and the keyframe at beginTime is
     * read after it, then added with the group's matching transform property, or null if the group
     * is not found. When turning off, every keyframe for that title is cleared from the adapter.
     * Unknown titles do nothing.
     */
    @Override
    public void setValue2(String title, double beginTime, boolean b, KeyFrameAdapter keyFrameArray) {
        if (title.equals(context.getResources().getString(R.string.anchorpoint))) {
            ((ShapeLayer)layer).setShapeAnchorEnabled(keyPath, b, beginTime);
            if (b) {
                Keyframe<AnchorPoint> keyframe = ((ShapeLayer)layer).getShapeAnchorKeyframe(keyPath, beginTime);
                ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
                keyFrameArray.addKeyframe(title, KeyFrameAdapter.createItemFromKeyframe(keyframe, shapeGroup != null ? shapeGroup.transform.getAnchor() : null));
            } else {
                keyFrameArray.clearKeyframes(title);
            }
            return;
        }

        if (title.equals(context.getResources().getString(R.string.location))) {
            ((ShapeLayer)layer).setShapeTranslationEnabled(keyPath, b, beginTime);
            if (b) {
                Keyframe<Point3D> keyframe = ((ShapeLayer)layer).getShapePositionKeyframe(keyPath, beginTime);
                ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
                keyFrameArray.addKeyframe(title, KeyFrameAdapter.createItemFromKeyframe(keyframe, shapeGroup != null ? shapeGroup.transform.getTranslate() : null));
            } else {
                keyFrameArray.clearKeyframes(title);
            }
            return;
        }

        if (title.equals(context.getResources().getString(R.string.animation_scale))) {
            ((ShapeLayer)layer).setShapeScaleEnabled(keyPath, b, beginTime);
            if (b) {
                Keyframe<Point3D> keyframe = ((ShapeLayer)layer).getShapeScaleKeyframe(keyPath, beginTime);
                ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
                keyFrameArray.addKeyframe(title, KeyFrameAdapter.createItemFromKeyframe(keyframe, shapeGroup != null ? shapeGroup.transform.getScale() : null));
            } else {
                keyFrameArray.clearKeyframes(title);
            }
            return;
        }

        if (title.equals(context.getResources().getString(R.string.rotate))) {
            ((ShapeLayer)layer).setShapeRotationEnabled(keyPath, b, beginTime);
            if (b) {
                Keyframe<Point3D> keyframe = ((ShapeLayer)layer).getShapeRotationKeyframe(keyPath, beginTime);
                ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
                keyFrameArray.addKeyframe(title, KeyFrameAdapter.createItemFromKeyframe(keyframe, shapeGroup != null ? shapeGroup.transform.getRotation() : null));
            } else {
                keyFrameArray.clearKeyframes(title);
            }
            return;
        }

        if (title.equals(context.getResources().getString(R.string.opaque))) {
            ((ShapeLayer)layer).setShapeOpacityEnabled(keyPath, b, beginTime);
            if (b) {
                Keyframe<Float> keyframe = ((ShapeLayer)layer).getShapeOpacityKeyframe(keyPath, beginTime);
                ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
                keyFrameArray.addKeyframe(title, KeyFrameAdapter.createItemFromKeyframe(keyframe, shapeGroup != null ? shapeGroup.transform.getOpacity() : null));
            } else {
                keyFrameArray.clearKeyframes(title);
            }
            return;
        }
        if (title.equals(context.getResources().getString(R.string.skew))) {
            ((ShapeLayer)layer).setShapeSkewEnabled(keyPath, b, beginTime);
            if (b) {
                Keyframe<SkewXY> keyframe = ((ShapeLayer)layer).getShapeSkewKeyframe(keyPath, beginTime);
                ShapeGroup shapeGroup = ((ShapeLayer)layer).findShapeGroup(keyPath);
                keyFrameArray.addKeyframe(title, KeyFrameAdapter.createItemFromKeyframe(keyframe, shapeGroup != null ? shapeGroup.transform.getSkew() : null));
            } else {
                keyFrameArray.clearKeyframes(title);
            }
            return;
        }

        return;
    }

    /**
     * Panel title comes from the vary string resource.
     */
    @Override
    public String getTitle2() {
        return context.getString(R.string.vary);
    }

    /**
     * Does nothing; the layer subscription added by four editors is dropped only in their hide
     * callbacks.
     */
    @Override
    public void close() {

    }

    /**
     * Also does nothing; the cached layouts stay referenced by this item.
     */
    @Override
    public void release() {

    }
}
