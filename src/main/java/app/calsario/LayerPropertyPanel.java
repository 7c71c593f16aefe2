/*
 * Builds and serves the editing screens for one shape's transform inside a ShapeLayer: anchor
 * point, location, scale, rotation, opacity and skew. createControl maps a localized label to one
 * of six create methods. Each create method builds its editor layout on the first call; later
 * calls only reload the shown value from the layer. While the user drags, each editor writes
 * values straight into the ShapeLayer at currentFrame. At drag start it records the old value and
 * whether a keyframe existed at that frame, and at drag end it adds a UserAction to the host undo
 * manager that can reapply or revert the edit. The anchor, location, scale and rotation screens
 * attach layerChangeListener, which feeds user-originated transform changes back through
 * refreshPanels, and their hide handlers detach it.
 */
package app.calsario;

import android.content.Context;
import android.graphics.RectF;

import app.async.HideListener;
import app.animation.valueeditor.BaseLayerPanel;
import callbacks.EditorView;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import layout.ae.ui.animationassistlayout.Edit3DRotationLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditThreePropertiesWithLockLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.Point3ChangeListener;
import layout.ae.ui.animationassistlayout.PointChangeListener;
import layout.ae.ui.animationassistlayout.ThreePropertyConfig;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import layout.ae.ui.animationassistlayout.ValueChangeListener;
import ui.viewstack.ViewStack;

/**
 * Every member casts the inherited layer to ShapeLayer, so the panel must be built with a
 * ShapeLayer; any other Layer fails with ClassCastException, at the latest when the constructor
 * runs initLabels.
 */
public class LayerPropertyPanel extends BaseLayerPanel {
    /**
     * The shape whose transform group is edited; every layer call passes it, equals compares it by
     * identity, and each undo action compares its captured copy against it before touching a
     * layout. It is public and not final, so it can change after the listeners below have captured
     * it.
     */
    public ShapeContent propertyContent;
    /**
     * Optional callback run after the settings dialog is dismissed by any of the six hide
     * handlers; null means nothing further happens.
     */
    public HideListener hideCallback;
    /**
     * Frame being edited, overwritten by every create method and shared by all six editors; drag
     * handlers read it at drag start and on each streamed value, so they always use the frame
     * passed to the most recent create call.
     */
    public double currentFrame;
    /**
     * Only transform changes are acted on; shape creation, removal, content and size or vertex
     * changes are ignored by this panel.
     */
    public ShapeLayer.ShapeChangeListener layerChangeListener = new ShapeLayer.ShapeChangeListener(){

        @Override
        public void onShapeChanged(ShapeLayer shape, ShapeContent content, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeSizeOrVertexChanged(ShapeLayer shape, ShapeContent content, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeRemoved(ShapeLayer shape, ShapeContent content, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeTransformChanged(ShapeLayer shape, ShapeContent content, Layer.LayerChangedFrom from, Layer.eTransformType type) {
            // Only the UserAction origin triggers a refresh; the drag and undo writes this panel
            // makes itself are tagged UserAdjust.
            if (from.equals(Layer.LayerChangedFrom.UserAction)) {
                refreshPanels();
            }
        }

        @Override
        public void onNewShape(ShapeLayer shape, ShapeContent content, Layer.LayerChangedFrom from) {

        }
    };

    /**
     * propertyContent must be assigned before initLabels, which looks up the shape group for it;
     * if findShapeGroup returns null, reading group.transform throws NullPointerException and
     * construction fails.
     */
    public LayerPropertyPanel(Context context, Layer layer, ShapeContent shape, EditorView host) {
        super(context, layer, host);
        propertyContent = shape;
        initLabels();
    }

    @Override
    public boolean equals(Object obj) {
        // Two panels are equal when they edit the same ShapeContent instance, compared with ==,
        // regardless of which layer or host they hold.
        return obj instanceof LayerPropertyPanel && ((LayerPropertyPanel)obj).propertyContent == propertyContent;
    }

    @Override
    public boolean isEnabled(String text) {
        // Labels are compared against localized strings, so text must be exactly one of the six
        // labels registered in initLabels. The result says whether that transform property of this
        // shape is animated, and any other text throws IllegalStateException.
        if (text.equals(context.getString(R.string.anchorpoint))) {
            return ((ShapeLayer)layer).isShapeAnchorAnimated(propertyContent);
        }
        if (text.equals(context.getString(R.string.location))) {
            return ((ShapeLayer)layer).isShapePositionAnimated(propertyContent);
        }
        if (text.equals(context.getString(R.string.animation_scale))) {
            return ((ShapeLayer)layer).isShapeScaleAnimated(propertyContent);
        }
        if (text.equals(context.getString(R.string.rotate))) {
            return ((ShapeLayer)layer).isShapeRotationAnimated(propertyContent);
        }
        if (text.equals(context.getString(R.string.opaque))) {
            return ((ShapeLayer)layer).isShapeOpacityAnimated(propertyContent);
        }
        if (text.equals(context.getString(R.string.skew))) {
            return ((ShapeLayer)layer).isShapeSkewAnimated(propertyContent);
        }
        throw new IllegalStateException("no support text:" + text);
    }

    @Override
    public void setValue3(String text, boolean value, double frameNum) {
        // Takes the same six labels as isEnabled and turns animation of the matching property on
        // or off at frameNum; unlike isEnabled, an unknown label is ignored without error.
        if (text.equals(context.getString(R.string.anchorpoint))) {
            ((ShapeLayer)layer).setShapeAnchorEnabled(propertyContent, value, frameNum);
            return;
        }
        if (text.equals(context.getString(R.string.location))) {
            ((ShapeLayer)layer).setShapeTranslationEnabled(propertyContent, value, frameNum);
            return;
        }
        if (text.equals(context.getString(R.string.animation_scale))) {
            ((ShapeLayer)layer).setShapeScaleEnabled(propertyContent, value, frameNum);
            return;
        }
        if (text.equals(context.getString(R.string.rotate))) {
            ((ShapeLayer)layer).setShapeRotationEnabled(propertyContent, value, frameNum);
            return;
        }
        if (text.equals(context.getString(R.string.opaque))) {
            ((ShapeLayer)layer).setShapeOpacityEnabled(propertyContent, value, frameNum);
            return;
        }
        if (text.equals(context.getString(R.string.skew))) {
            ((ShapeLayer)layer).setShapeSkewEnabled(propertyContent, value, frameNum);
            return;
        }
    }

    /**
     * Built on the first createOpacityPanel call and reused afterwards, so the hide and change
     * listeners attached below are the ones created on that first call.
     */
    public EditOnePropertiesLayout opacityLayout;
    public ViewStack.Screen createOpacityPanel(String text, Double initValue, double frameNum) {
        currentFrame = frameNum;
        // The layer stores opacity on a 0 to 255 scale and the editor shows a whole percent. The
        // 0.0001 nudge keeps a result such as 19.99999 from truncating to 19 in the int cast.
        // Example: 51 gives 51 / 255 * 100 = 20, and 255 gives 100.
        int value = (int)((ShapeLayer)layer).getShapeOpacity(propertyContent);
        // Reuse path: the value is refreshed, but no new layout or listeners are created.
        if (opacityLayout != null) {
            opacityLayout.setValue((int) (((float) value / 255.0f) * 100 + 0.0001));
            return opacityLayout;
        }
        opacityLayout = new EditOnePropertiesLayout(context, new EditPropertySpec(context.getResources().getString(R.string.animation_opacity), context.getResources().getString(R.string.animation_opacity), "%", false, 100, 100));
        opacityLayout.setValue((int) (((float) value / 255.0f) * 100 + 0.0001));
        // Unlike the anchor, location, scale and rotation editors, opacity never registers
        // layerChangeListener, so its hide handler only dismisses the settings and forwards to
        // hideCallback.
        opacityLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide()
            {
                host.getSettings().dismiss();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        opacityLayout.setiChangeListener(new ValueChangeListener() {

            // Drag-start record read by the undo action: the opacity before the drag, the frame,
            // and whether a keyframe already sat at that frame.
            int previousOpacity;
            double lastFrame;
            boolean hadKeyframe;
            @Override
            public void onDragStart() {
                hadKeyframe = false;
                previousOpacity = (int) ((ShapeLayer) layer).getShapeOpacity(propertyContent);
                lastFrame = currentFrame;
                // A keyframe at exactly lastFrame means the drag edits an existing key; undo then
                // restores its value instead of deleting it.
                if (((ShapeLayer)layer).getShapeOpacityKeyframe(propertyContent, lastFrame) != null)
                {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onValueChanged(float value) {
                // The listener receives a fraction; multiplying by 255 and truncating maps it back
                // to the stored scale, so 0.2 gives 51 and 0.5 gives 127.
                double time = currentFrame;
                ((ShapeLayer)layer).setShapeOpacity(propertyContent, (int) (value * 255), time);
            }

            @Override
            public void onDragEnd(float value) {
                // Everything the undo action needs is copied into finals here, because the drag
                // fields are overwritten by the next onDragStart and propertyContent may be
                // reassigned before undo or redo runs.
                final int newOpacity = (int) (value * 255);
                final int oldOpacity = previousOpacity;
                final Double frameObj = lastFrame;
                final boolean oldHadKeyframe = hadKeyframe;
                final ShapeLayer shape = (ShapeLayer)layer;
                final ShapeContent content = propertyContent;
                host.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        // Each replay first moves the host to the frame of the edit, converted
                        // with toTimelineTime, so the change is applied at the frame where it was
                        // made.
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeOpacity(content, newOpacity, frameObj);
                        // The reused layout is updated only while this panel still edits the
                        // captured content; otherwise only the layer changes.
                        if (content.equals(propertyContent)) {
                            opacityLayout.setValue(((int) (((float) newOpacity / 255.0f) * 100 + 0.0001)));
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeOpacity(content, oldOpacity, frameObj);
                        // isShapeOpacityAnimated tells whether the property is animated at all.
                        // Combined with the drag-start flag, undo removes the key at frameObj only
                        // when the property is animated now but had no key at that frame when the
                        // drag began.
                        boolean hasKeyframe = shape.isShapeOpacityAnimated(content);
                        if (!oldHadKeyframe && hasKeyframe) {
                            shape.removeShapeOpacityKeyframe(content, frameObj);
                        }
                        if (content.equals(propertyContent)) {
                            opacityLayout.setValue(((int) (((float) oldOpacity / 255.0f) * 100 + 0.0001)));
                        }
                    }
                });
            }
        });
        return opacityLayout;
    }

    /**
     * Created once by createAnchorPointPanel and reused, like the other layout fields.
     */
    public EditThreePropertiesLayout anchorPointLayout;
    public ViewStack.Screen createAnchorPointPanel(String text, Double initValue, double frameNum) {
        ((ShapeLayer) layer).addShapeListener(layerChangeListener);
        currentFrame = frameNum;
        float x = 0;
        float y = 0;
        float z = 0;
        // The anchor is read at the layer's current keyframe time, not at frameNum. x and y are
        // stored as fractions and shown as percent, so 0.5 becomes 50, while z stays in pixels. A
        // null result leaves the editor at 0, 0, 0.
        Point3D zero = ((ShapeLayer) layer).getShapeBoundsPoint(propertyContent, layer.getCurrentKeyframeTime());
        if (zero != null) {
            x = zero.x * 100;
            y = zero.y * 100;
            z = zero.z;
        }
        if (anchorPointLayout != null) {
            anchorPointLayout.setFValue(x, y, z);
            return anchorPointLayout;
        }
        // The last array gives per-axis slider ranges: 200 percent for x and y, and twice the
        // composition width in pixels for z, which matches the x and y times 100 scaling above.
        ThreePropertyConfig config = new ThreePropertyConfig(context.getResources().getString(R.string.anchorpoint),
                context.getResources().getString(R.string.x_axis),
                context.getResources().getString(R.string.y_axis),
                context.getResources().getString(R.string.z_axis),
                "%",
                "%",
                "px",
                true,
                50,
                50,
                0, new int[]{200, 200, layer.getComposition().getWidth() * 2});
        anchorPointLayout = new EditThreePropertiesLayout(context, config);
        anchorPointLayout.setFValue(x, y, z);
        anchorPointLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide()
            {
                host.getSettings().dismiss();
                ((ShapeLayer) layer).removeShapeListener(layerChangeListener);
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        // The anchor editor writes through setShapeGroupPosition after converting the raw axis
        // values with computeShapePointInBounds, but its undo checks and removes anchor keyframes.
        anchorPointLayout.setChangeListener(new Point3ChangeListener() {

            Point3D lastPoint;
            boolean hadKeyframe;
            double lastFrame;
            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The undo record comes from computeShapeAnchor at the current keyframe time; undo
                // writes this point back and shows it times 100.
                lastPoint = ((ShapeLayer) layer).computeShapeAnchor(propertyContent, layer.getCurrentKeyframeTime());
                lastFrame = currentFrame;
                if (((ShapeLayer)layer).getShapeAnchorKeyframe(propertyContent, lastFrame) != null)
                {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                double frame = currentFrame;
                ShapeLayer layer1 = (ShapeLayer) layer;
                Point3D point = new Point3D(x, y, z);
                // Each streamed value is converted with computeShapePointInBounds before it is
                // written, the same conversion onDragEnd applies to the committed point.
                point = layer1.computeShapePointInBounds(propertyContent, frame, point);
                layer1.setShapeGroupPosition(propertyContent, point, frame, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                final Point3D lastPoint1 = lastPoint;
                final double lastFrame1 = lastFrame;
                final Double frameObj = lastFrame1;
                final boolean hadKeyframe1 = hadKeyframe;
                final ShapeLayer shape = (ShapeLayer) layer;
                final ShapeContent content = propertyContent;
                final Point3D point = new Point3D(x, y, z);
                // The committed point is converted at the drag-start frame, which is also the
                // frame perform and undo write to.
                Point3D checkedPoint = shape.computeShapePointInBounds(content, lastFrame1, point);
                final Point3D newPoint = checkedPoint;
                final double frame = currentFrame;
                host.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeGroupPosition(content, newPoint, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        if (content.equals(propertyContent)) {
                            // The layout is refreshed from the raw drag arguments times 100, not
                            // from the converted newPoint.
                            anchorPointLayout.setFValue(x * 100, y * 100, z);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeGroupPosition(content, lastPoint1, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        boolean hasKeyframe = shape.isShapeAnchorAnimated(content);
                        if (!hadKeyframe1 && hasKeyframe) {
                            shape.removeShapeAnchorKeyframe(content, frameObj);
                        }
                        if (content.equals(propertyContent)) {
                            // Undo shows the drag-start record scaled the same way the panel shows
                            // it when opened.
                            anchorPointLayout.setFValue(lastPoint1.x * 100, lastPoint1.y * 100, lastPoint1.z);
                        }
                    }
                });
            }
        });
        return anchorPointLayout;
    }

    /**
     * Created once by createRotationPanel and reused.
     */
    public Edit3DRotationLayout rotationLayout;
    public ViewStack.Screen createRotationPanel(String text, Double initValue, double frameNum) {
        ((ShapeLayer)layer).addShapeListener(layerChangeListener);
        currentFrame = frameNum;
        // Rotation is read without a frame argument and dereferenced without a null check, so
        // getShapeRotation must return a point here; the three values go to the layout unscaled.
        Point3D zero = ((ShapeLayer)layer).getShapeRotation(propertyContent);
        if (rotationLayout != null) {
            rotationLayout.setValue(zero.x, zero.y, zero.z);
            return rotationLayout;
        }
        rotationLayout = new Edit3DRotationLayout(context, layer);
        rotationLayout.setValue(zero.x, zero.y, zero.z);
        rotationLayout.setOnClickHideListener(new HideListener() {
            // This hide callback removes the listener before dismissing, then notifies hideCallback.
            @Override
            public void onHide()
            {
                ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                host.getSettings().dismiss();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        rotationLayout.setChangeListener(new Point3ChangeListener() {

            Point3D lastRotation;
            double lastFrame;
            boolean hadKeyframe = false;

            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The undo record is the rotation before the drag; the keyframe test uses the
                // frame at drag start.
                lastRotation = ((ShapeLayer)layer).getShapeRotation(propertyContent);
                lastFrame = currentFrame;
                if (((ShapeLayer)layer).getShapeRotationKeyframe(propertyContent, lastFrame) != null)
                {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                double frame = currentFrame;
                ShapeLayer shapeLayer = (ShapeLayer)layer;
                Point3D point = new Point3D(x, y, z);
                shapeLayer.setShapeRotation(propertyContent, point, frame, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                final Point3D lastRotation1 = lastRotation;
                // This editor takes the undo frame from currentFrame at drag end, while
                // hadKeyframe was tested at the drag-start frame; the two agree as long as no
                // create call changes currentFrame during the drag.
                final Double frameObj = currentFrame;
                final boolean hadKeyframe1 = hadKeyframe;
                final ShapeLayer shape = (ShapeLayer)layer;
                final ShapeContent content = propertyContent;
                host.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        // Rotation is committed and shown unscaled, as the same numbers the drag
                        // reported.
                        shape.setShapeRotation(content, new Point3D(x, y, z), frameObj, Layer.LayerChangedFrom.UserAdjust);
                        if (content.equals(propertyContent)) {
                            rotationLayout.setValue(x, y, z);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeRotation(content, lastRotation1, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        boolean hasKeyframe = shape.isShapeRotationAnimated(content);
                        if (!hadKeyframe1 && hasKeyframe) {
                            shape.removeShapeRotationKeyframe(content, frameObj);
                        }
                        if (content.equals(propertyContent)) {
                            rotationLayout.setValue(lastRotation1.x, lastRotation1.y, lastRotation1.z);
                        }
                    }
                });
            }
        });
        return rotationLayout;
    }

    /**
     * Created once by createScalePanel and reused.
     */
    public EditThreePropertiesWithLockLayout scaleLayout;
    public ViewStack.Screen createScalePanel(String text, Double initValue, double frameNum) {
        ((ShapeLayer)layer).addShapeListener(layerChangeListener);
        currentFrame = frameNum;
        // Defaults of 100 percent apply when the layer reports no scale; otherwise stored factors
        // are shown times 100, so 1.5 becomes 150 on every axis, including z.
        float x = 100;
        float y = 100;
        float z = 100;
        Point3D zero = ((ShapeLayer)layer).getShapeScale(propertyContent);
        if (zero != null) {
            x = zero.x * 100;
            y = zero.y * 100;
            z = zero.z * 100;
        }
        if (scaleLayout != null) {
            scaleLayout.setFValue(x, y, z);
            return scaleLayout;
        }
        // Labels are width, height and a literal Z, all in percent, with a range of 400 on each
        // axis; the lock layout also receives the layer.
        ThreePropertyConfig config = new ThreePropertyConfig(context.getResources().getString(R.string.animation_scale),
                context.getResources().getString(R.string.width),
                context.getResources().getString(R.string.height),
                "Z",
                "%",
                "%",
                "%",
                true,
                100,
                100,
                100, new int[]{400, 400, 400});
        scaleLayout = new EditThreePropertiesWithLockLayout(context, layer, config);
        scaleLayout.setFValue(x, y, z);
        scaleLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide()
            {

                host.getSettings().dismiss();
                ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        scaleLayout.setChangeListener(new Point3ChangeListener() {

            Point3D lastScale;
            double lastFrame;
            boolean hadKeyframe = false;
            @Override
            public void onDragStart() {
                hadKeyframe = false;
                lastScale = ((ShapeLayer)layer).getShapeScale(propertyContent);
                // Falls back to identity scale so undo has a value to restore even when the layer
                // reports none.
                if (lastScale == null) {
                    lastScale = new Point3D(1f, 1f, 1f);
                }
                lastFrame = currentFrame;
                if (((ShapeLayer)layer).getShapeScaleKeyframe(propertyContent, lastFrame) != null)
                {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                double frame = currentFrame;
                ShapeLayer shape = (ShapeLayer)layer;
                // Drag values are passed through as factors; perform below shows them times 100,
                // which is the percent the layout displays.
                shape.setShapeScale(propertyContent, new Point3D(x, y, z), frame, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                final Point3D lastScale1 = lastScale;
                final double lastFrame1 = lastFrame;
                final Double frameObj = lastFrame1;
                final boolean hadKeyframe1 = hadKeyframe;
                final ShapeLayer shape = (ShapeLayer)layer;
                final ShapeContent content = propertyContent;
                host.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeScale(content, new Point3D(x, y, z), frameObj, Layer.LayerChangedFrom.UserAdjust);
                        if (content.equals(propertyContent)) {
                            scaleLayout.setFValue(x * 100, y * 100, z * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        // Undo restores the drag-start factors, or 1, 1, 1 from the fallback, then
                        // removes the key at frameObj when the drag added one.
                        shape.setShapeScale(content, lastScale1, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        boolean hasKeyframe1 = shape.isShapeScaleAnimated(content);
                        if (!hadKeyframe1 && hasKeyframe1) {
                            shape.removeShapeScaleKeyframe(content, frameObj);
                        }
                        if (content.equals(propertyContent)) {
                            scaleLayout.setFValue(lastScale1.x * 100, lastScale1.y * 100, lastScale1.z * 100);
                        }
                    }
                });
            }
        });
        return scaleLayout;
    }

    /**
     * Created once by createSkewPanel and reused.
     */
    public EditTwoPropertiesLayout skewLayout;
    public ViewStack.Screen createSkewPanel(String text, Double initValue, double frameNum) {
        currentFrame = frameNum;
        float x = 0;
        float y = 0;
        // Skew is read as two rotation components and shown as is; with no skew both start at 0.
        SkewXY skewXY = ((ShapeLayer)layer).getShapeSkew(propertyContent);
        if (skewXY != null)  {
            x = skewXY.getXRotation();
            y = skewXY.getYRotation();
        }
        if (skewLayout != null) {
            skewLayout.setFValue(x, y);
            return skewLayout;
        }
        // Both axes use px units and start values 0 and 0, with a MySize of 80 by 80.
        TwoPropertyConfig config = new TwoPropertyConfig(
                context.getResources().getString(R.string.skew),
                context.getResources().getString(R.string.x_axis),
                context.getResources().getString(R.string.y_axis),
                "px", "px",
                true, 0, 0, new MySize(80, 80));
        skewLayout = new EditTwoPropertiesLayout(context, layer, config);
        skewLayout.setFValue(x, y);
        // Skew never registers layerChangeListener, so its hide handler has nothing to detach, and
        // refreshPanels never updates this layout.
        skewLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide()
            {
                host.getSettings().dismiss();
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        skewLayout.setChangeListener(new PointChangeListener() {

            SkewXY lastSkew;
            double lastFrame;
            boolean hadKeyframe;
            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // May be null when the shape has no skew; undo then restores 0 and 0.
                lastSkew = ((ShapeLayer)layer).getShapeSkew(propertyContent);
                lastFrame = currentFrame;
                if (((ShapeLayer)layer).getShapeSkewKeyframe(propertyContent, lastFrame) != null)
                {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y) {
                double frame = currentFrame;
                ShapeLayer shape = (ShapeLayer)layer;
                shape.setShapeSkew(propertyContent, x, y, frame, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y) {
                final SkewXY lastSkew1 = lastSkew;
                final double lastFrame1 = lastFrame;
                final Double frameObj = lastFrame1;
                final boolean hadKeyframe1 = hadKeyframe;
                final ShapeLayer shape = (ShapeLayer)layer;
                final ShapeContent content = propertyContent;
                host.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapeSkew(content, x, y, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        if (content.equals(propertyContent)) {
                            skewLayout.setFValue(x, y);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        float oldX = lastSkew1 != null ? lastSkew1.getXRotation() : 0;
                        float oldY = lastSkew1 != null ? lastSkew1.getYRotation() : 0;
                        shape.setShapeSkew(content, oldX, oldY, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        boolean hasKeyframe1 = shape.isShapeSkewAnimated(content);
                        if (!hadKeyframe1 && hasKeyframe1) {
                            shape.removeShapeSkewKeyframe(content, frameObj);
                        }
                        if (content.equals(propertyContent)) {
                            skewLayout.setFValue(oldX, oldY);
                        }
                    }
                });
            }
        });
        return skewLayout;
    }

    /**
     * Created once by createLocationPanel and reused.
     */
    public EditThreePropertiesLayout locationLayout;
    public ViewStack.Screen createLocationPanel(String text, Double initValue, double frameNum) {
        ((ShapeLayer)layer).addShapeListener(layerChangeListener);
        currentFrame = frameNum;
        float x = 0;
        float y = 0;
        float z = 0;
        // Location is shown in raw pixels. The slider ranges follow the bounds width and height
        // returned by getComposition().getBounds(), and z reuses the width.
        Point3D pt = ((ShapeLayer)layer).getShapeTranslationValue(propertyContent);
        if (pt != null) {
            x = pt.x;
            y = pt.y;
            z = pt.z;
        }
        if (locationLayout != null) {
            locationLayout.setFValue(x, y, z);
            return locationLayout;
        }
        // Ranges are the composition bounds in pixels cast to int, so bounds of 1080 by 1920 give
        // ranges 1080, 1920 and 1080.
        RectF initPos = layer.getComposition().getBounds();
        ThreePropertyConfig config = new ThreePropertyConfig(
                context.getResources().getString(R.string.location),
                context.getResources().getString(R.string.x_axis),
                context.getResources().getString(R.string.y_axis),
                context.getString(R.string.z_axis),
                "px",
                "px",
                "px",
                true,
                0,
                0, 0, new int[]{(int) initPos.width(), (int)initPos.height(), (int)initPos.width()});
        locationLayout = new EditThreePropertiesLayout(context, config);
        locationLayout.setFValue(x, y, z);
        locationLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide()
            {
                host.getSettings().dismiss();
                ((ShapeLayer)layer).removeShapeListener(layerChangeListener);
                if (hideCallback != null) {
                    hideCallback.onHide();
                }
            }
        });
        locationLayout.setChangeListener(new Point3ChangeListener() {

            Point3D lastLocation;
            double lastFrame;
            boolean hadKeyframe = false;
            @Override
            public void onDragStart() {
                hadKeyframe = false;
                // The undo record is read at currentFrame, while the opening display used the
                // overload of getShapeTranslationValue that takes no frame.
                lastLocation = ((ShapeLayer)layer).getShapeTranslationValue(propertyContent, currentFrame);
                lastFrame = currentFrame;
                // The keyframe test uses getShapePositionKeyframe, which covers the same property
                // that setShapePosition writes and removeShapePositionKeyframe clears on undo.
                if (((ShapeLayer)layer).getShapePositionKeyframe(propertyContent, lastFrame) != null)
                {
                    hadKeyframe = true;
                }
            }

            @Override
            public void onPointChanged(float x, float y, float z) {
                double frame = currentFrame;
                ShapeLayer shape = (ShapeLayer)layer;
                shape.setShapePosition(propertyContent, new Point3D(x, y, z), frame, Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onDragEnd(float x, float y, float z) {
                final Point3D lastLocation1 = lastLocation;
                final double lastFrame1 = lastFrame;
                final Double frameObj = lastFrame1;
                final boolean hadKeyframe1 = hadKeyframe;
                final ShapeLayer shape = (ShapeLayer)layer;
                final ShapeContent content = propertyContent;
                host.getUndoManager().add(new UserAction() {

                    @Override
                    public void perform() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        // Location is committed and shown in the same raw pixels the drag
                        // reported, with no conversion.
                        shape.setShapePosition(content, new Point3D(x, y, z), frameObj, Layer.LayerChangedFrom.UserAdjust);
                        if (content.equals(propertyContent)) {
                            locationLayout.setFValue(x, y, z);
                        }
                    }

                    @Override
                    public void undo() {
                        host.setZoom(shape.toTimelineTime(frameObj));
                        shape.setShapePosition(content, lastLocation1, frameObj, Layer.LayerChangedFrom.UserAdjust);
                        boolean hasKeyframe1 = shape.isShapePositionAnimated(content);
                        if (!hadKeyframe1 && hasKeyframe1) {
                            shape.removeShapePositionKeyframe(content, frameObj);
                        }
                        if (content.equals(propertyContent)) {
                            locationLayout.setFValue(lastLocation1.x, lastLocation1.y, lastLocation1.z);
                        }
                    }
                });
            }
        });
        return locationLayout;
    }


    /**
     * Links each of the six labels to the transform property it edits in the shape's group. These
     * exact strings are the keys that isEnabled, setValue3 and createControl match against.
     */
    public void initLabels() {
        ShapeGroup group = ((ShapeLayer)layer).findShapeGroup(propertyContent);
        addStringResource(R.string.location, group.transform.getTranslate());
        addStringResource(R.string.anchorpoint, group.transform.getAnchor());
        addStringResource(R.string.animation_scale, group.transform.getScale());
        addStringResource(R.string.rotate, group.transform.getRotation());
        addStringResource(R.string.opaque, group.transform.getOpacity());
        addStringResource(R.string.skew, group.transform.getSkew());
    }

    // Updates the open panels with the layer's current transform values.
    public void refreshPanels() {
        // Translation, scale and rotation are read without a frame argument; the anchor uses the
        // current keyframe time. Only layouts already built are updated, rotation only when the
        // layer returns a value, and opacity and skew are never touched here. The anchor bounds
        // point is dereferenced whenever the anchor layout exists.
        ShapeLayer layer1 = (ShapeLayer) layer;
        float locx = 0, locy = 0, locz = 0;
        Point3D pt = layer1.getShapeTranslationValue(propertyContent);
        if (pt != null)  {
            locx = pt.x;
            locy = pt.y;
            locz = pt.z;
        }
        // Unlike the 100 default in createScalePanel, a missing scale shows as 0 here; stored
        // factors are shown times 100.
        float scalex = 0, scaley = 0, scalez = 0;
        Point3D scale = layer1.getShapeScale(propertyContent);
        if (scale != null) {
            scalex = scale.x * 100;
            scaley = scale.y * 100;
            scalez = scale.z * 100;
        }
        Point3D rot = layer1.getShapeRotation(propertyContent);
        Point3D zero = layer1.getShapeBoundsPoint(propertyContent, layer.getCurrentKeyframeTime());
        if (anchorPointLayout != null) {
            anchorPointLayout.setFValue(zero.x * 100, zero.y * 100, zero.z);
        }
        if (locationLayout != null) {
            locationLayout.setFValue(locx, locy, locz);
        }
        if (scaleLayout != null) {
            scaleLayout.setFValue(scalex, scaley, scalez);
        }
        if (rotationLayout != null && rot != null) {
            rotationLayout.setValue(rot.x, rot.y, rot.z);
        }
    }

    @Override
    public String getTitle2() {
        // Heading for this panel, taken from R.string.vary.
        return context.getString(R.string.vary);
    }

    @Override
    public ViewStack.Screen createControl(String text, double frameNum) {
        if (text.equals(context.getResources().getString(R.string.anchorpoint))) {
            return createAnchorPointPanel(text, frameNum, frameNum);
        }
        else if (text.equals(context.getResources().getString(R.string.location))) {
            return createLocationPanel(text, frameNum, frameNum);
        }
        else if (text.equals(context.getResources().getString(R.string.animation_scale))) {
            return createScalePanel(text, frameNum, frameNum);
        }
        else if (text.equals(context.getResources().getString(R.string.rotate))) {
            return createRotationPanel(text, frameNum, frameNum);
        }
        else if (text.equals(context.getResources().getString(R.string.opaque))) {
            return createOpacityPanel(text, frameNum, frameNum);
        }
        else if (text.equals(context.getResources().getString(R.string.skew))) {
            return createSkewPanel(text, frameNum, frameNum);
        }
        return null;
    }

    /**
     * Empty: the only listener cleanup happens in the hide handlers of the anchor, location, scale
     * and rotation editors.
     */
    @Override
    public void close() {

    }

    @Override
    public void release() {

    }
}
