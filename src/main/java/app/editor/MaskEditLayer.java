/*
 * Connects one Layer to an on-screen ScaleRotateView so that touch gestures edit the layer's
 * scale, rotation and position, and its masks' shapes, vertices, scale, rotation and translation.
 * Gestures arrive through transformHandler and pathEditHandler. These write to the layer right
 * away, and start callbacks snapshot the starting values. The matching end callbacks wrap the
 * change in a UserAction that holds old and new values: transform actions go to the redo manager
 * and mask actions to the undo manager. Layer change events come back through LayerChangeListener,
 * which posts work to the UI thread to repaint or to reload the mask shapes built by maskShapes.
 * registerListeners runs from onAttach and unregisterListeners from onRelease, and most callbacks
 * return early once editView reports it is released.
 */
package app.editor;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.UiThread;

import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.animation.keyframe.SizeKeyframeContext;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.RotationValue;
import com.airbnb.lottie.value.ScaleXY;
import com.facebook.common.internal.Preconditions;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import app.analytics.LayerFeatureTracker;
import app.async.HideListener;
import app.geometry.MathUtils;
import app.shape.EditableShape;
import app.shape.NodeState;
import app.util2.ThreadPools;

import callbacks.EditorView;
import callbacks.MaskStateListener;

import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.view.ScaleRotateView;
import layout.ae.ui.view.shape.PathEditView;

/**
 * Relies on inherited members such as layer, editor, contentMatrix, matrix, maskEditing,
 * computeMatrix, getLayerTransform and getLayerContext. The ScaleRotateView made in createView is
 * both the view this editor returns and the target of its touch events.
 */
public class MaskEditLayer extends LayerEditorBase {
    /**
     * Set by createView during construction. The touch handlers, invalidateView and onLayerDirty
     * check it for null, while setParentMatrix, refresh, onRelease and several others use it
     * directly.
     */
    public ScaleRotateView scaleView;
    /**
     * Reused MySize that measureSize fills in place. getSize re-measures on each call and returns
     * this same object, so it holds the size from the latest measure.
     */
    public MySize size = new MySize();
    /**
     * Last value given to setScrollOffset, starting at 1, so only a different first value is
     * forwarded to scaleView.
     */
    public float zoomLevel = 1;
    /**
     * The container passed to the constructor. Its isReleased flag gates nearly every callback,
     * and its getEditing flag chooses between writes at a keyframe time and writes through the
     * one-letter layer setters.
     */
    public MyVideoEditView editView;
    /**
     * Pending action for the current scale drag. setPosition creates it on the first onScale, and
     * transformEndListener.onScaleEnd pushes it if it changed and then sets it back to null.
     */
    public PositionAction positionAction;
    /**
     * Pending rotation drag action, created by setRotation and settled and cleared in onRotateEnd.
     */
    public RotationAction rotationAction;
    /**
     * Pending move drag action, created by setAnchor from onMove and settled and cleared in
     * onMoveEnd.
     */
    public PointAction pointAction;
    /**
     * Set by onTouchDown to true only while maskEditing holds. Move, up and tap events reach
     * scaleView only while it is true.
     */
    public boolean interactive = false;

    /**
     * measureSize must run before createView because the ScaleRotateView is built around the size
     * object that measureSize has just filled.
     */
    public MaskEditLayer(Layer layer, MyVideoEditView container, EditorView editorView) {
        super(layer, container, editorView);
        measureSize(size);
        editView = container;
        createView();
    }

    /**
     * Undoable change of the layer's scale vector: both branches of perform write scale, through
     * setScaleAt when live and through l6 otherwise.
     */
    public static class PositionAction extends TransformAction {
        public Layer layer;

        public PositionAction(Layer layer) {
            this.layer = layer;
        }

        @Override
        public void perform() {
            // live was captured from editView.getEditing when the drag began, so redo writes
            // through the same branch the drag used.
            if (live)
                layer.setScaleAt(new Point3D(x, y, z), time, Layer.LayerChangedFrom.Other);
            else
                layer.l6(new Point3D(x, y, z), Layer.LayerChangedFrom.UserAction);
        }

        @Override
        public void undo() {
            if (live) {
                // If no keyframe stood at time before the drag but scale is now animated, the drag
                // created that keyframe, so undo deletes it instead of writing origin into it.
                if (!hasKeyframe && layer.isScaleAnimated())
                    layer.removeScaleKeyframe(time, Layer.LayerChangedFrom.Other);
                else
                    layer.setScaleAt(new Point3D(origin), time, Layer.LayerChangedFrom.Other);
            } else
                layer.l6(new Point3D(origin), Layer.LayerChangedFrom.Other);
        }
    }

    /**
     * Undoable change of the layer's rotation vector. It follows the same live and keyframe rules
     * as the scale action, using the rotation setters, k6 and removeRotationKeyframe.
     */
    public static class RotationAction extends TransformAction {
        public Layer layer;

        public RotationAction(Layer layer) {
            this.layer = layer;
        }

        @Override
        public void perform() {
            if (live)
                layer.setRotationAt(new Point3D(x, y, z), time, Layer.LayerChangedFrom.Other);
            else
                layer.k6(new Point3D(x, y, z), Layer.LayerChangedFrom.UserAction);
        }

        @Override
        public void undo() {
            if (live) {
                // Undo deletes the rotation keyframe the drag added when none existed at time
                // beforehand; otherwise it writes origin back.
                if (!hasKeyframe && layer.isRotationAnimated())
                    layer.removeRotationKeyframe(time);
                else
                    layer.setRotationAt(new Point3D(origin), time, Layer.LayerChangedFrom.Other);
            } else
                layer.k6(new Point3D(origin), Layer.LayerChangedFrom.Other);

        }
    }

    /**
     * Undoable change of the layer's pixel position. It follows the same live and keyframe rules,
     * using setPositionInPixels, m6 and removePositionKeyframe.
     */
    public static class PointAction extends TransformAction {
        public Layer layer;

        public PointAction(Layer layer) {
            this.layer = layer;
        }

        @Override
        public void perform() {
            if (live)
                layer.setPositionInPixels(new Point3D(x, y, z), time, Layer.LayerChangedFrom.Other);
            else
                layer.m6(new Point3D(x, y, z), Layer.LayerChangedFrom.UserAction);
        }

        @Override
        public void undo() {
            if (live) {
                if (!hasKeyframe && layer.isPositionAnimated())
                    layer.removePositionKeyframe(time);
                else
                    layer.setPositionInPixels(new Point3D(origin), time, Layer.LayerChangedFrom.Other);
            } else
                layer.m6(new Point3D(origin), Layer.LayerChangedFrom.Other);
        }
    }

    /**
     * State shared by the three transform actions. x, y and z hold the latest value, origin the
     * value at drag start, time the keyframe time read at drag start, and hasKeyframe whether a
     * keyframe already stood at that time.
     */
    public abstract static class TransformAction extends UserAction {
        public float x;
        public float y;
        public float z;
        public Point3D origin;
        public double time;
        public boolean hasKeyframe;
        public boolean live = false;

        /**
         * Compares floats exactly against origin, which must be set first; setPosition,
         * setRotation and setAnchor each set it when they create an action. For example, a drag
         * that ends back at (1, 1, 1) from origin (1, 1, 1) counts as unchanged, and the end
         * handler drops it.
         */
        public boolean isUnchanged() {
            return x == origin.x && y == origin.y && z == origin.z;
        }
    }

    /**
     * Start events need nothing because each action is created by its first value change. Each end
     * event pushes the pending action only if it changed and always clears the field, so the next
     * drag starts from a fresh origin.
     */
    public TransformContext transformEndListener = new TransformContext() {
        @Override
        public void onScaleStart() {

        }

        @Override
        public void onRotateStart() {

        }

        @Override
        public void onMoveStart() {

        }

        @Override
        public void onMoveEnd() {
            // Once the container is released, the pending action is neither pushed nor cleared.
            if (editView.isReleased())
                return;

            // The action is pushed once if it changed anything, and cleared either way. The next
            // drag then creates a fresh action with a fresh origin in setAnchor.
            if (pointAction != null && !pointAction.isUnchanged()) {
                // Transform changes go to getRedoManager, while mask edits in this class go to
                // getUndoManager. Both are recorded with LayerFeatureTracker, here under
                // "transform".
                editor.getRedoManager().add(pointAction);
                LayerFeatureTracker.recordFeatureApplied(layer, "transform", pointAction);
            }
            pointAction = null;
        }

        @Override
        public void onScaleEnd() {
            if (editView.isReleased())
                return;

            // Same settle step as onMoveEnd, applied to the scale action.
            if (MaskEditLayer.this.positionAction != null && !MaskEditLayer.this.positionAction.isUnchanged()) {
                editor.getRedoManager().add(MaskEditLayer.this.positionAction);
                LayerFeatureTracker.recordFeatureApplied(layer, "transform", MaskEditLayer.this.positionAction);
            }
            MaskEditLayer.this.positionAction = null;
        }

        @Override
        public void onRotateEnd() {
            if (editView.isReleased())
                return;

            // Same settle step, applied to the rotation action.
            if (MaskEditLayer.this.rotationAction != null && !MaskEditLayer.this.rotationAction.isUnchanged()) {
                editor.getRedoManager().add(MaskEditLayer.this.rotationAction);
                LayerFeatureTracker.recordFeatureApplied(layer, "transform", MaskEditLayer.this.rotationAction);
            }
            MaskEditLayer.this.rotationAction = null;
        }
    };

    /**
     * Bridges ScaleRotateView gestures to the layer. Value callbacks forward to setPosition,
     * setRotation and setAnchor, and the getters report the current scale, rotation, matrix and
     * size for the view to draw its handles.
     */
    public ScaleRotateView.TransformChangeListener transformHandler = new ScaleRotateView.TransformChangeListener() {

        // Rebuilt by getLayerMatrix on every call, which returns this same instance each time.
        public Matrix matrix = new Matrix();

        @Override
        public void onDragStart(Point pos) {
            // Fills the view's Point with the current position truncated to int, so (12.7, 3.2)
            // becomes (12, 3).
            PointF position = layer.getCurrentPosition().toPointF();
            pos.set((int) position.x, (int) position.y);
        }

        @Override
        public void onScale(float x, float y) {
            // Forwards to setPosition, which writes the layer's scale, not its position.
            setPosition(x, y);
        }

        @Override
        public void onRotate(float z) {
            setRotation(z);
        }

        @Override
        public ScaleXY getScaleValue() {
            ScaleXY scale = layer.getCurrentScale().toScaleXY();
            // Returns a new ScaleXY built from the two components of the current scale.
            return new ScaleXY(scale.getScaleX(), scale.getScaleY());
        }

        @Override
        public RotationValue getRotationValue() {
            RotationValue rotation = layer.getCurrentRotation().toRotationXYZ();
            return new RotationValue(rotation.a(), rotation.b());
        }

        @Override
        public Matrix getLayerMatrix() {
            // The layer transform is built in frame space first. The normalized position is
            // pre-translated so it applies to points before that transform, and contentMatrix is
            // post-concatenated last.
            computeMatrix(matrix, getLayerTransform(), getTransformSpace());
            PointF pos = layer.getNormalizedPosition(getLayerContext());
            matrix.preTranslate(pos.x, pos.y);
            matrix.postConcat(contentMatrix);
            return matrix;
        }

        @Override
        public float getViewScale() {
            // The view scale reported is the editor's zoom level.
            return editor.getZoomLevel();
        }

        @Override
        public MySize getSize() {
            return MaskEditLayer.this.getSize();
        }

        @Override
        public void onMove(Point pos) {
            // Forwards to setAnchor, which writes the layer's pixel position.
            setAnchor(pos);
        }

        @Override
        public PointF getAnchorPoint() {
            // The handle pivot is the layer's anchor converted to frame pixels.
            return getCenterPoint();
        }
    };

    /**
     * A single handler instance: registerListeners and unregisterListeners both pass this same
     * object to scaleView.
     */
    public PathEditView.ShapeEditListener pathEditHandler = new PathEditHandler();

    /**
     * Receives mask path edits from the PathEditView. Start callbacks snapshot values into the
     * fields below, and end callbacks build undo actions from them. startTime is written by every
     * start callback, so it only tracks one gesture at a time.
     */
    public class PathEditHandler implements PathEditView.ShapeEditListener {
        public ScaleXY startScale;
        public PointF startPoint;
        public float startRotation;
        public double startTime;
        /**
         * Content taken in onStartChangeVertex; PathTypeAction.undo restores it.
         */
        public EntityGroupKey startData;
        public boolean wasClosed;
        /**
         * Whether a scale keyframe existed when scaling began. CurveAdjustAction.undo only deletes
         * a keyframe when this is false.
         */
        public boolean hadMask;
        /**
         * Whether a shape keyframe stood at startTime when a vertex change began. It is passed to
         * PathTypeAction as hadMask.
         */
        public boolean hadMaskNow;

        @Override
        public void onShapesChanged(List<EditableShape> shapes) {
            if (editView.isReleased())
                return;

            // getSessionId first checks that the editor's session id is non-null.
            applyShapes(getSessionId(), shapes);
        }

        @Override
        public void onShapeChanged(EditableShape shape, Layer.LayerChangedFrom changedFrom) {
            if (editView.isReleased())
                return;

            MaskEditLayer.this.updateShape(shape);
        }

        @Override
        public void onShapeRemoved(EditableShape shape) {
            if (editView.isReleased())
                return;

            MaskEditLayer.this.removeShape(shape);
        }

        @Override
        public void onStartChangeVertex(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            hadMaskNow = false;
            wasClosed = false;

            // Taken before any vertex moves, so it holds the pre-gesture content that undo writes
            // back.
            startData = shape.createContent(getLayerContext(), true);
            startTime = layer.getCurrentKeyframeTime(); // double

            Mask mask = layer.getMask(shape.getId());
            // A null mask or one without a shape keyframe at startTime leaves hadMaskNow false.
            // PathTypeAction.undo may then delete the keyframe the edit added.
            if (mask != null && Layer.keyframeAt(mask.getShape(), startTime) != null)
                hadMaskNow = true;

            wasClosed = shape.isClosed();
        }

        @Override
        public void onEndChangeVertex(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            // The action is added even when nothing changed. Unlike the translate, rotate and
            // scale ends, this path has no change check.
            EntityGroupKey oldSpec = startData;
            EntityGroupKey newSpec = shape.createContent(getLayerContext(), true);
            double frame = startTime; // double
            boolean hadMask = hadMaskNow;
            Layer layer = MaskEditLayer.this.layer;
            int index = newSpec.index;
            String sessionId = getSessionId();
            editor.getUndoManager().add(new PathTypeAction(layer, frame, index, sessionId, newSpec, shape, oldSpec, hadMask));
        }

        @Override
        public void onShapeVertexChange(EditableShape shape, Layer.LayerChangedFrom changedFrom) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), true);
            // The shape is written on every vertex move so the layer follows the drag. The undo
            // step is recorded only in onEndChangeVertex.
            MaskEditLayer.this.layer.setMaskShape(spec.index, getSessionId(), spec.shapeData, shape.getPosition(), Layer.LayerChangedFrom.UserAction);

            // Listeners are told about the keyframe only when isMaskShapeAnimated holds for this mask index.
            if (layer.isMaskShapeAnimated(spec.index))
                pathEditListeners.dispatch(listener -> {
                    double frame = layer.getCurrentKeyframeTime();
                    listener.onPathKeyframeAdded(shape, frame);
                });
        }

        @Override
        public void onVerticesRemoved(EditableShape shape, List<Pair<CubicCurveData, Integer>> vertices) {
            if (editView.isReleased())
                return;

            // All removed vertices are deleted first. The content is then rebuilt from the shape
            // and written back in one setMaskShape call.
            for (Pair<CubicCurveData, Integer> pair : vertices) {
                // Each removal uses the vertexNo stored in the pair's CubicCurveData. The pair's
                // Integer is kept for undo to reinsert at.
                layer.removeMaskVertex(shape.getId(), pair.first.vertexNo);
            }

            // Throws NullPointerException if the editor has no session id, before anything else is
            // read.
            MaskEditLayer.this.checkMaskCategory();
            Mask mask = layer.getMask(shape.getId());

            double time = layer.getCurrentKeyframeTime();

            // Read after the vertices are removed but before setMaskShape writes the new content.
            // Undo then deletes the keyframe only if it did not already stand at this time.
            boolean hadKeyframe = Layer.keyframeAt(mask.getShape(), time) != null;

            Layer layer = MaskEditLayer.this.layer;
            EntityGroupKey spec = shape.createContent(getLayerContext(), true);
            layer.setMaskShape(spec.index, getSessionId(), spec.shapeData, shape.getPosition(), Layer.LayerChangedFrom.UserAction);

            // The size is captured now so that undo can normalize the removed vertices against the
            // same width and height.
            MySize maskSize = MaskEditLayer.this.getLayerContext().getSize();
            boolean isShape = layer.isMaskShapeAnimated(spec.index);
            if (isShape)
                pathEditListeners.dispatch(listener -> {
                    double frame = MaskEditLayer.this.layer.getCurrentKeyframeTime();
                    listener.onPathKeyframeAdded(shape, frame);
                });

            editor.getComposition().markModified();

            // Added with the removed pairs as given. undo reinserts each vertex at its pair's
            // Integer position.
            MaskEditLayer.this.editor.getUndoManager().add(new PathChangeAction(vertices, spec.index, spec, getSessionId(), shape, isShape, maskSize, hadKeyframe, time));
        }

        @Override
        public void onShapeSelected(EditableShape shape, boolean justSelected, NodeState selectedNode) {

        }

        @Override
        public void onHitChanged(NodeState selectedNode) {
            if (editView.isReleased())
                return;

            selectNode(selectedNode);
        }

        @Override
        public void onRotate(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            // Writes the shape's current angle for mask shape.getId() through i6, marked as a user
            // action.
            layer.i6(shape.getId(), shape.getAngle(), Layer.LayerChangedFrom.UserAction);
        }

        @Override
        public void onScale(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), false);
            // Scale comes from the content's valueCallback. The keyframe notice is sent only when
            // isMaskScaleAnimated holds for this index.
            layer.j6(spec.index, spec.valueCallback.getScaleX(), spec.valueCallback.getScaleY(), Layer.LayerChangedFrom.UserAction);

            if (layer.isMaskScaleAnimated(spec.index))
                pathEditListeners.dispatch(listener -> {
                    double time = layer.getCurrentKeyframeTime();
                    listener.onScaleKeyframeAdded(shape, time);
                });
        }

        @Override
        public void onTranslate(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), false);
            // Writes point1 of the rebuilt content as the mask's translation through h6.
            layer.h6(spec.index, spec.point1.x, spec.point1.y, Layer.LayerChangedFrom.UserAction);
        }

        @Override
        public void onRotateStart(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), false);
            // Start angle for the undo step built in onCurveEditEnd.
            startRotation = spec.angle;
            startTime = layer.getCurrentKeyframeTime(); // double
        }

        @Override
        public void onTranslateStart(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), false);
            // Start point for onTranslateEnd, which compares it to the end point with equals.
            startPoint = spec.point1;
            startTime = layer.getCurrentKeyframeTime(); // double
        }

        @Override
        public void onTranslateEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), false);
            PointF start = startPoint;
            PointF end = spec.point1;

            Layer layer = MaskEditLayer.this.layer;
            int index = spec.index;
            double time = startTime;

            // The flag only controls feature tracking, because addUserAction adds the action to
            // the undo manager in every case. It is true when start is non-null and differs from
            // end.
            recordUserAction(MaskEditLayer.this, new PointMoveAction(layer, time, index, end, start), start != null && !start.equals(end));
        }

        @Override
        public void onCurveEditEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            EntityGroupKey spec = shape.createContent(getLayerContext(), false);
            float startAngle = startRotation;
            float endAngle = spec.angle;
            double time = startTime;
            // Pairs with onRotateStart. An angle change from 10 to 35 is tracked; 35 to 35 is not,
            // though it is still added as an undo step.
            recordUserAction(MaskEditLayer.this, new VertexMoveAction(MaskEditLayer.this.layer, time, spec.index, endAngle, startAngle), startAngle != endAngle);
        }

        @Override
        public void onScaleStart(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            // Reset first, so a missing mask at index getMaskScaleKeyframe leaves hadMask false. Undo then removes
            // the keyframe that the scale created.
            hadMask = false;
            startScale = layer.getMaskScale(shape.getId());
            startTime = layer.getCurrentKeyframeTime(); // double

            // A non-null keyframe means one stood here already, so undo must keep it rather than
            // delete it.
            if (layer.getMaskScaleKeyframe(shape.getId()) != null)
                hadMask = true;
        }

        @Override
        public void onShapeEditEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if (editView.isReleased())
                return;

            ScaleXY start = startScale;
            ScaleXY end = layer.getMaskScale(shape.getId());
            double time = startTime;
            boolean hadMask = this.hadMask;
            Layer layer = MaskEditLayer.this.layer;
            int index = shape.getId();
            // The composition is marked modified before the step is recorded, whether or not the
            // scale changed.
            editor.getComposition().markModified();
            // Tracked only when both scales exist and a component differs. For example, (1, 1) to
            // (1.5, 1) is tracked, and (1, 1) to (1, 1) is not.
            recordUserAction(MaskEditLayer.this, new CurveAdjustAction(layer, time, index, end, shape, start, hadMask),
                    start != null && end != null && (start.getScaleX() != end.getScaleX() || start.getScaleY() != end.getScaleY()));
        }

        @Override
        public void onSetShapes(List<EditableShape> shapes) {

        }

        @Override
        public void onVertexAdded(EditableShape shape, int vertexIndex, float s, CubicCurveData vertex, Layer.LayerChangedFrom changedFrom) {
            if (editView.isReleased())
                return;

            // normalize runs on a new CubicCurveData built from the vertex, not on the caller's
            // object, and uses the layer-context width and height.
            CubicCurveData normal = new CubicCurveData(vertex);
            MySize size = getLayerContext().getSize();
            normal.normalize(size.width, size.height);
            EntityGroupKey spec = shape.createContent(getLayerContext(), true);
            layer.splitMaskSegment(spec.index, vertexIndex, s, normal.vertexNo, changedFrom);

            Mask mask = layer.getMask(shape.getId());
            double time = layer.getCurrentKeyframeTime();
            // Read after the split but before setMaskShape, so it reflects whether a keyframe
            // already stood at this time.
            boolean hadKeyframe = Layer.keyframeAt(mask.getShape(), time) != null;

            editor.getComposition().markModified();

            MaskEditLayer.this.layer.setMaskShape(spec.index, getSessionId(), spec.shapeData, shape.getPosition(), Layer.LayerChangedFrom.UserAction);

            boolean isShape = MaskEditLayer.this.layer.isMaskShapeAnimated(spec.index);
            if (isShape)
                pathEditListeners.dispatch(listener -> {
                    double time1 = layer.getCurrentKeyframeTime();
                    listener.onPathKeyframeAdded(shape, time1);
                });

            // The split parameter s is stored in the action's angle field and passed back to
            // splitMaskSegment on redo.
            MaskEditLayer.this.editor.getUndoManager().add(new VertexEditAction(spec, vertexIndex, s, normal, changedFrom, getSessionId(), shape, isShape, hadKeyframe, spec.index, time));
        }

        @Override
        public void onPointDragEnd(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        /**
         * Every session id read here is first checked by checkMaskCategory, so a null id throws
         * before it reaches the layer.
         */
        public String getSessionId() {
            MaskEditLayer.this.checkMaskCategory();
            return editor.getSessionId();
        }

        public PathEditHandler() {
            hadMask = false;
            hadMaskNow = false;
        }

        /**
         * Undoable mask rotation. perform writes newAngle through i6 at the current time, and undo
         * writes oldAngle through setMaskRotation at the recorded frame.
         */
        public class VertexMoveAction extends UserAction {
            public final Layer layer;
            public final double frame;
            public final int index;
            public final float newAngle;
            public final float oldAngle;

            public VertexMoveAction(Layer layer, double frame, int index, float newAngle, float oldAngle) {
                this.layer = layer;
                this.frame = frame;
                this.index = index;
                this.newAngle = newAngle;
                this.oldAngle = oldAngle;
            }

            @Override
            public void perform() {
                // Both directions first pass the frame, mapped by toTimelineTime, to
                // editor.setZoom, and only then write the value.
                editor.setZoom(layer.toTimelineTime(frame));
                layer.i6(index, newAngle, Layer.LayerChangedFrom.Other);
            }

            @Override
            public void undo() {
                editor.setZoom(layer.toTimelineTime(frame));
                layer.setMaskRotation(index, oldAngle, frame, Layer.LayerChangedFrom.Other);
            }
        }

        /**
         * Undoable vertex insertion. wasShape records whether the mask shape was animated after
         * the insert, and hadKeyframe whether a keyframe stood at frame before it.
         */
        public class VertexEditAction extends UserAction {
            public final EntityGroupKey contentSpec;
            public final int vertexIndex;
            public final float angle;
            public final CubicCurveData curve;
            public final Layer.LayerChangedFrom from;
            public final String sessionId;
            public final EditableShape shape;
            public final boolean wasShape;
            public final boolean hadKeyframe;
            public final int maskIndex;
            public final double frame;

            public VertexEditAction(EntityGroupKey contentSpec, int vertexIndex, float angle, CubicCurveData curve, Layer.LayerChangedFrom from, String sessionId, EditableShape shape, boolean wasShape, boolean hadKeyframe, int maskIndex, double frame) {
                this.contentSpec = contentSpec;
                this.vertexIndex = vertexIndex;
                this.angle = angle;
                this.curve = curve;
                this.from = from;
                this.sessionId = sessionId;
                this.shape = shape;
                this.wasShape = wasShape;
                this.hadKeyframe = hadKeyframe;
                this.maskIndex = maskIndex;
                this.frame = frame;
            }

            @Override
            public void perform() {
                // Redo splits the segment again and writes the shapeData captured when the vertex
                // was first added.
                MaskEditLayer.this.layer.splitMaskSegment(contentSpec.index, vertexIndex, angle, curve.vertexNo, from);
                Layer layer = MaskEditLayer.this.layer;
                EntityGroupKey spec = contentSpec;
                layer.setMaskShape(spec.index, sessionId, spec.shapeData, shape.getPosition(), Layer.LayerChangedFrom.Other);
                if (wasShape)
                    pathEditListeners.dispatch(listener -> {
                        double frame = MaskEditLayer.this.layer.getCurrentKeyframeTime();
                        listener.onPathKeyframeAdded(shape, frame);
                    });
            }

            @Override
            public void undo() {
                // Undo removes the inserted vertex by its vertexNo. It deletes the keyframe at
                // frame only if the insert created it.
                MaskEditLayer.this.layer.removeMaskVertex(contentSpec.index, curve.vertexNo);
                if (wasShape && !hadKeyframe) {
                    MaskEditLayer.this.layer.removeMaskShapeKeyframe(maskIndex, frame);
                    pathEditListeners.dispatch(listener -> listener.onPathKeyframeRemoved(shape, frame));
                }
            }
        }

        /**
         * Undoable result of one vertex drag. Both directions write a full shapeData and anchor at
         * the recorded frame through setMaskShapeAt, not at the current time.
         */
        public class PathTypeAction extends UserAction {
            public final Layer layer;
            public final int index;
            public final double frame;
            public final boolean hadMask;
            public final EntityGroupKey newSpec;
            public final EntityGroupKey oldSpec;
            public final String sessionId;
            public final EditableShape shape;

            public PathTypeAction(Layer layer, double frame, int index, String sessionId, EntityGroupKey spec1, EditableShape shape, EntityGroupKey oldSpec, boolean hadMask) {
                this.layer = layer;
                this.frame = frame;
                this.index = index;
                this.sessionId = sessionId;
                this.newSpec = spec1;
                this.shape = shape;
                this.oldSpec = oldSpec;
                this.hadMask = hadMask;
            }

            @Override
            public void perform() {
                editor.setZoom(layer.toTimelineTime(frame));
                layer.setMaskShapeAt(index, sessionId, newSpec.shapeData, newSpec.anchor, frame, Layer.LayerChangedFrom.Other);
                // Listeners hear of a keyframe only while the shape stays animated.
                if (layer.isMaskShapeAnimated(index))
                    pathEditListeners.dispatch(listener -> listener.onPathKeyframeAdded(shape, frame));
            }

            @Override
            public void undo() {
                editor.setZoom(layer.toTimelineTime(frame));
                layer.setMaskShapeAt(index, sessionId, oldSpec.shapeData, oldSpec.anchor, frame, Layer.LayerChangedFrom.Other);
                boolean finalShape = layer.isMaskShapeAnimated(index);
                // The keyframe is removed only when there was no mask before the gesture and isMaskShapeAnimated
                // still holds after the old content is restored.
                if (!hadMask && finalShape) {
                    layer.removeMaskShapeKeyframe(index, frame);
                    pathEditListeners.dispatch(listener -> listener.onPathKeyframeRemoved(shape, frame));
                }
            }
        }

        /**
         * Undoable mask translation between the point1 values read at translate start and end.
         * Both directions write through h6.
         */
        public class PointMoveAction extends UserAction {
            public final int index;
            public final Layer layer;
            public final double frame;
            public final PointF newPoint;
            public final PointF oldPoint;

            public PointMoveAction(Layer layer, double frame, int index, PointF newPoint, PointF oldPoint) {
                this.layer = layer;
                this.frame = frame;
                this.index = index;
                this.newPoint = newPoint;
                this.oldPoint = oldPoint;
            }

            @Override
            public void perform() {
                editor.setZoom(layer.toTimelineTime(frame));
                layer.h6(index, newPoint.x, newPoint.y, Layer.LayerChangedFrom.Other);
            }

            @Override
            public void undo() {
                editor.setZoom(layer.toTimelineTime(frame));
                layer.h6(index, oldPoint.x, oldPoint.y, Layer.LayerChangedFrom.Other);
            }
        }

        /**
         * Undoable mask scale change recorded by onShapeEditEnd. Both directions write through j6
         * at the current time after moving the editor to the frame.
         */
        public class CurveAdjustAction extends UserAction {
            public final ScaleXY newScale;
            public final boolean hadMask;
            public final int index;
            public final Layer layer;
            public final EditableShape shape;
            public final ScaleXY oldScale;
            public final double frame;

            public CurveAdjustAction(Layer layer, double frame, int index, ScaleXY newScale, EditableShape shape, ScaleXY oldScale, boolean hadMask) {
                this.layer = layer;
                this.frame = frame;
                this.index = index;
                this.newScale = newScale;
                this.shape = shape;
                this.oldScale = oldScale;
                this.hadMask = hadMask;
            }

            @Override
            public void perform() {
                editor.setZoom(layer.toTimelineTime(frame));
                layer.j6(index, newScale.getScaleX(), newScale.getScaleY(), Layer.LayerChangedFrom.Other);
                if (layer.isMaskScaleAnimated(index))
                    pathEditListeners.dispatch(listener -> listener.onScaleKeyframeAdded(shape, frame));
            }

            @Override
            public void undo() {
                // The mapped timeline time goes to setZoom, but the keyframe is removed at the raw
                // frame.
                double scaleFrame = layer.toTimelineTime(frame);
                editor.setZoom(scaleFrame);
                layer.j6(index, oldScale.getScaleX(), oldScale.getScaleY(), Layer.LayerChangedFrom.Other);
                boolean finalShape = layer.isMaskScaleAnimated(index);
                // The scale keyframe is deleted only when there was no mask at scale start and isMaskScaleAnimated
                // holds after restoring.
                if (!hadMask && finalShape) {
                    layer.removeMaskScaleKeyframe(index, frame);
                    pathEditListeners.dispatch(listener -> listener.onScaleKeyframeRemoved(shape, frame));
                }
            }
        }

        /**
         * Undoable vertex removal. Redo removes the same vertexNo values again and writes the
         * shape after removal; undo reinserts each removed vertex at its original index.
         */
        public class PathChangeAction extends UserAction {
            public final double frame;
            public final String sessionId;
            public final List<Pair<CubicCurveData, Integer>> list;
            public final MySize shapeSize;
            public final boolean hadKeyframe;
            public final int index;
            public final boolean wasShape;
            public final EntityGroupKey spec;
            public final EditableShape shape;

            public PathChangeAction(List<Pair<CubicCurveData, Integer>> vertices, int index, EntityGroupKey spec1, String sessionId, EditableShape shape, boolean wasShape, MySize shapeSize,
                                    boolean hadKeyframe, double frame) {
                this.list = vertices;
                this.index = index;
                this.spec = spec1;
                this.sessionId = sessionId;
                this.shape = shape;
                this.wasShape = wasShape;
                this.shapeSize = shapeSize;
                this.hadKeyframe = hadKeyframe;
                this.frame = frame;
            }

            @Override
            public void perform() {
                for (Pair<CubicCurveData, Integer> pair : list)
                    MaskEditLayer.this.layer.removeMaskVertex(index, pair.first.vertexNo);
                // Writes the shapeData captured after removal, so redo ends at the same content
                // the edit produced.
                MaskEditLayer.this.layer.setMaskShape(spec.index, sessionId, spec.shapeData, shape.getPosition(), Layer.LayerChangedFrom.UserAction);
                if (wasShape)
                    pathEditListeners.dispatch(listener -> {
                        double time = MaskEditLayer.this.layer.getCurrentKeyframeTime();
                        listener.onPathKeyframeAdded(shape, time);
                    });
            }

            @Override
            public void undo() {
                for (Pair<CubicCurveData, Integer> pair : list) {
                    // Reinserted in list order, so pairs at 2 and 5 go back at 2 first, then 5.
                    // normalize runs on a new CubicCurveData built from the stored one, using
                    // shapeSize from removal time.
                    CubicCurveData curve = new CubicCurveData(pair.first);
                    curve.normalize(shapeSize.width, shapeSize.height);
                    MaskEditLayer.this.layer.insertMaskVertex(index, pair.second, curve, Layer.LayerChangedFrom.Other);
                }
                // Deletes the keyframe at frame only if the removal created it.
                if (wasShape && !hadKeyframe) {
                    MaskEditLayer.this.layer.removeMaskShapeKeyframe(index, frame);
                    pathEditListeners.dispatch(listener -> listener.onPathKeyframeRemoved(shape, frame));
                }
            }
        }
    }

    /** The shapes of the layer's masks of a category at the current time, as the mask editor shows them. */
    public static List<EntityGroupKey> maskShapes(Layer layer, String category) {
        List<EntityGroupKey> shapes = new ArrayList<>();
        for (Mask mask : layer.getMasks(category)) {
            // Masks without an entity key are skipped, so the list can be shorter than getMasks,
            // and it is empty when the category has none.
            EntityGroupKey spec = layer.getMaskEntityKey(mask.getId());
            if (spec != null)
                shapes.add(spec);
        }
        return shapes;
    }

    /**
     * Static bridge for the inner handler. The status flag only decides feature tracking; the
     * action is added in every case.
     */
    public static void recordUserAction(MaskEditLayer layer, UserAction action, boolean status) {
        layer.addUserAction(action, status);
    }

    /**
     * Static bridge so that posted lambdas only capture the owning editor.
     */
    public static void refreshAfterLayerChange(MaskEditLayer layer) {
        layer.refreshIfEnabled();
    }

    public Layer.ChangeListener layerListener = new LayerChangeListener(this);

    /**
     * Every callback that touches views posts its work with ThreadPools.runOnUiThread. Most only
     * repaint through refreshIfEnabled, which itself skips the repaint once editView is released.
     */
    public static class LayerChangeListener implements Layer.ChangeListener {
        public final MaskEditLayer owner;

        public LayerChangeListener(MaskEditLayer layer) {
            owner = layer;
        }

        @Override
        public void a(Layer layer, Layer.LayerChangedFrom changedFrom) {
            MaskEditLayer layer1 = owner;
            ThreadPools.runOnUiThread(() -> refreshAfterLayerChange(layer1));
        }

        @Override
        public void b(Layer layer) {

        }

        @Override
        public void c(Layer layer, Layer.LayerChangedFrom changedFrom) {
            MaskEditLayer layer1 = owner;
            ThreadPools.runOnUiThread(() -> refreshAfterLayerChange(layer1));
        }

        @Override
        public void d(Layer layer) {
            ThreadPools.runOnUiThread(() -> {
                // Release is checked inside the posted task, at the time it actually runs.
                if (!owner.editView.isReleased())
                    owner.onLayerChanged(layer);
            });
        }

        @Override
        public void f(Layer layer) {

        }

        @Override
        public void g(Layer layer) {
            MaskEditLayer layer1 = owner;
            // Posts a repaint only once scaleView exists.
            if (layer1.scaleView != null)
                ThreadPools.runOnUiThread(() -> refreshAfterLayerChange(layer1));
        }

        @Override
        public void h(Layer layer) {
            ThreadPools.runOnUiThread(() -> {
                // Skipped after release, while the editor is previewing, or while the composition
                // has pending changes.
                if (owner.editView.isReleased() || owner.editor.isPreviewing() || owner.editor.getComposition().hasPendingChanges())
                    return;

                owner.onLayerDirty(layer);
            });
        }

        @Override
        public void i(Layer layer) {

        }

        @Override
        public void j(Layer layer, Layer.LayerChangedFrom changedFrom) {
            MaskEditLayer layer1 = owner;
            ThreadPools.runOnUiThread(() -> refreshAfterLayerChange(layer1));
        }

        @Override
        public void k(Layer layer, Layer.LayerChangedFrom changedFrom) {
            MaskEditLayer layer1 = owner;
            ThreadPools.runOnUiThread(() -> refreshAfterLayerChange(layer1));
        }

        @Override
        public void l(Layer layer, Layer.LayerChangedFrom changedFrom) {
            MaskEditLayer layer1 = owner;
            ThreadPools.runOnUiThread(() -> refreshAfterLayerChange(layer1));
        }

        @Override
        public void e(Layer layer, Layer.LayerChangedFrom changeType) {
            // Changes tagged UserAction are skipped. Only other sources, such as the undo actions
            // above, which pass Other, reload the mask shapes.
            if (changeType == Layer.LayerChangedFrom.UserAction || owner.scaleView == null)
                return;

            ThreadPools.runOnUiThread(() -> {
                if (!owner.editView.isReleased() && owner.scaleView.hasPathEditSelection()) {
                    owner.checkMaskCategory();
                    // Shapes are set now, and set again with no callback when
                    // MaskRefreshCallback.onHide fires.
                    owner.scaleView.setMaskValue(maskShapes(layer, owner.editor.getSessionId()), owner.getLayerContext(), new MaskRefreshCallback(this, layer));
                }
            });
        }

        /**
         * Static and holding explicit references, so it reaches the editor only through
         * listener.owner.
         */
        public static class MaskRefreshCallback implements HideListener {
            public final LayerChangeListener listener;
            public final Layer layer;

            public MaskRefreshCallback(LayerChangeListener listener, Layer layer) {
                this.listener = listener;
                this.layer = layer;
            }

            @Override
            public void onHide() {
                if (listener.owner.editView.isReleased())
                    return;

                // Sets the same shapes a second time with a null callback, so the refresh does not
                // repeat.
                listener.owner.scaleView.setMaskValue(maskShapes(layer, listener.owner.editor.getSessionId()), listener.owner.getLayerContext(), null);
            }
        }
    }

    /**
     * Registered with editor.getSelectionSource. It reloads the shapes only while scaleView has a
     * path-edit selection.
     */
    public MaskStateListener maskListener = new MaskStateListener() {
        @Override
        public void onChanged() {
            if (editView.isReleased())
                return;

            if (scaleView.hasPathEditSelection()) {
                checkMaskCategory();
                scaleView.setMaskValue(maskShapes(layer, editor.getSessionId()), getLayerContext(), null);
            }
        }
    };

    @Override
    public boolean onTouchDown(float x, float y, float rawX, float rawY) {
        // Without mask editing, the base class handles the down, and interactive stays false so
        // later events are consumed here unforwarded.
        if (!maskEditing) {
            interactive = false;
            if (super.onTouchDown(x, y, rawX, rawY))
                return true;
            return false;
        }

        interactive = true;
        // With mask editing on, a down outside the handles is still consumed and not passed on,
        // yet later moves and ups still reach scaleView.
        if (scaleView.hitTestHandles((int) x, (int) y))
            return scaleView.onTouchDown(x, y);

        return true;
    }

    @Override
    public boolean onSingleTap() {
        // Returning true consumes the tap without forwarding when not interactive or when the view
        // is missing or hidden; move and up follow the same rule.
        if (!interactive || scaleView == null || scaleView.getVisibility() != View.VISIBLE)
            return true;
        return scaleView.onSingleTap();
    }

    @Override
    public boolean onTouchMove(float x, float y, float rawX, float rawY) {
        if (!interactive || scaleView == null || scaleView.getVisibility() != View.VISIBLE)
            return true;
        return scaleView.onTouchMove(x, y);
    }

    @Override
    public boolean onTouchUp(float x, float y, float rawX, float rawY) {
        if (!interactive || scaleView == null || scaleView.getVisibility() != View.VISIBLE)
            return true;
        return scaleView.onTouchUp(x, y);
    }

    @Override
    public void setParentMatrix(Matrix matrix) {
        scaleView.setParentMatrix(matrix);
    }

    @Override
    public boolean isTransformVisible() {
        return scaleView.isTransformVisible();
    }

    public PointF getCenterPoint() {
        // The anchor is converted from layer units to frame pixels through the frame-size context
        // from getTransformSpace.
        PointF point = layer.getCurrentAnchor().toPointF();
        return getTransformSpace().toPixelPoint(point);
    }

    public void onLayerDirty(Layer layer) {
        // A null scaleView makes this a no-op. Otherwise it repaints first, then reloads the masks
        // only while path editing is selected.
        if (scaleView != null) {
            invalidateView();
            if (scaleView.hasPathEditSelection()) {
                checkMaskCategory();
                scaleView.setMaskValue(maskShapes(layer, editor.getSessionId()), getLayerContext(), null);
            }
        }
    }

    public void onLayerChanged(Layer layer) {
        // Reloads the masks before repainting. Unlike onLayerDirty, it has no null check on
        // scaleView.
        if (scaleView.hasPathEditSelection()) {
            checkMaskCategory();
            scaleView.setMaskValue(maskShapes(layer, editor.getSessionId()), getLayerContext(), null);
        }
        invalidateView();
    }

    public void checkMaskCategory() {
        String sessionId = editor.getSessionId();
        // Throws NullPointerException with this message when the editor has no session id. It
        // returns nothing, so callers read getSessionId again.
        Preconditions.checkNotNull(sessionId, "mask catagory is null");
    }

    /**
     * Writes the layer's scale, not its position. The first call of a drag captures origin, time,
     * hasKeyframe and live; each call then updates x, y and z and writes the value.
     */
    public void setPosition(float x, float y) {
        double frame = layer.getCurrentKeyframeTime();
        Point3D origin = layer.getCurrentScale();
        if (positionAction == null) {
            positionAction = new PositionAction(layer);
            // Stored as a new Point3D built from the current scale.
            positionAction.origin = new Point3D(origin);
            positionAction.time = frame;
            positionAction.hasKeyframe = layer.isScaleAnimated() && layer.getScaleKeyframe(frame) != null;
            positionAction.live = editView.getEditing();
        }

        if (editView.getEditing()) {
            positionAction.x = x;
            positionAction.y = y;
            // For example, (2, 2) on a 3D layer gives z = 2, while (2, 3) keeps the origin z.
            float z = origin.z;
            // a uniform x/y value is also applied to z on layers where is3D() holds
            if (x == y && layer.is3D()) {
                z = x;
            }
            positionAction.z = z;
            // While editing, the value is written at the keyframe time read at this call.
            layer.setScaleAt(new Point3D(x, y, z), frame, Layer.LayerChangedFrom.UserAction);
        } else {
            float z = origin.z;
            if (x == y && layer.is3D()) {
                z = x;
            }
            positionAction.x = x;
            positionAction.y = y;
            positionAction.z = z;
            layer.l6(new Point3D(x, y, z), Layer.LayerChangedFrom.UserAction);
        }
    }

    /**
     * Only z comes from the gesture. x and y are read from the current rotation on each call and
     * kept as they are.
     */
    public void setRotation(float z) {
        Point3D point = layer.getCurrentRotation();
        double frame = layer.getCurrentKeyframeTime();
        if (rotationAction == null) {
            rotationAction = new RotationAction(layer);
            // The object returned by getCurrentRotation() is kept without copying. If the layer changes it in
            // place while the drag runs, undo sees the changed value.
            rotationAction.origin = point;
            rotationAction.time = frame;
            rotationAction.hasKeyframe = layer.isRotationAnimated() && layer.getRotationKeyframe(frame) != null;
            rotationAction.live = editView.getEditing();
        }

        rotationAction.x = point.x;
        rotationAction.y = point.y;
        rotationAction.z = z;

        if (editView.getEditing()) {
            layer.setRotationAt(new Point3D(point.x, point.y, z), frame, Layer.LayerChangedFrom.UserAction);
        } else {
            layer.k6(new Point3D(point.x, point.y, z), Layer.LayerChangedFrom.UserAction);
        }
    }

    /**
     * Writes the layer's pixel position from the view's integer point. z is kept from the current
     * position on each call.
     */
    public void setAnchor(Point pos) {
        Point3D position = layer.getCurrentPosition();
        double frame = layer.getCurrentKeyframeTime();
        if (pointAction == null) {
            pointAction = new PointAction(layer);
            // Like rotation, the origin is the object returned by getCurrentPosition() itself, not a copy.
            pointAction.origin = position;
            pointAction.time = frame;
            pointAction.live = editView.getEditing();
            pointAction.hasKeyframe = layer.isPositionAnimated() && layer.getPositionKeyframe(frame) != null;
        }
        pointAction.x = pos.x;
        pointAction.y = pos.y;
        pointAction.z = position.z;

        if (editView.getEditing()) {
            layer.setPositionInPixels(new Point3D(pos.x, pos.y, position.z), frame, Layer.LayerChangedFrom.UserAction);
        } else {
            layer.m6(new Point3D(pos.x, pos.y, position.z), Layer.LayerChangedFrom.UserAction);
        }
    }

    public MySize getSize() {
        // Re-measures into the shared field and returns that same object.
        measureSize(size);
        return size;
    }

    /**
     * The frame's space: pixels of the size the frame is laid out at (getSize). The masks' space
     * (getLayerContext) is not it for every layer: a text's masks take the composition's size.
     */
    public AbstractKeyframeContext getTransformSpace() {
        MySize frame = getSize();
        return new SizeKeyframeContext(frame.width, frame.height);
    }

    public ScaleRotateView getScaleView() {
        return scaleView;
    }

    @Override
    public View getView() {
        return scaleView;
    }

    @Override
    public void setActive(boolean enable, Runnable runnable) {
        // Enabling a released editor does nothing, but disabling still reaches scaleView.
        if (enable && editView.isReleased())
            return;

        float scale = Float.NaN;
        if (enable) {
            updateBounds(true, null);
            Matrix matrix = new Matrix();
            computeMatrix(matrix, getLayerTransform(), getTransformSpace());
            scale = MathUtils.getScale(matrix);
        }
        // Disabling, or a NaN scale from MathUtils.getScale, falls back to a scale of 1.
        if (Float.isNaN(scale)) {
            scale = 1;
        }
        scaleView.setTransformEnabled(enable, scale);
    }

    @Override
    public boolean getViewMatrix(View view, Matrix matrix) {
        // Builds scaleView's placement. The layer transform in frame space comes first,
        // pre-shifted by the negated content translate, so (20, 30) gives preTranslate(-20, -30).
        // The result is then moved by where contentMatrix sends (0, 0), plus editView's
        // translation.
        if (view == scaleView) {
            computeMatrix(matrix, getLayerTransform(), getTransformSpace());
            Point contentViewTranslate = scaleView.getContentViewTranslate();
            matrix.preTranslate(-contentViewTranslate.x, -contentViewTranslate.y);
            float[] point = new float[]{0, 0};
            contentMatrix.mapPoints(point);
            matrix.postTranslate(point[0] + editView.getTranslationX(), point[1] + editView.getTranslationY());
            return true;
        }
        // Any other view is left to the caller, with the matrix untouched.
        return false;
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // super.onAttach runs first, then the inherited matrix is computed before listeners are
        // registered and the view scale is taken from it.
        computeMatrix(matrix, getLayerTransform(), getTransformSpace());

        registerListeners();
        float scale = MathUtils.getScale(matrix);
        scaleView.setViewScale(scale, true);
    }

    @UiThread
    public void invalidateView() {
        // Safe to call before createView has run or after scaleView is gone, because of the null
        // check.
        if (scaleView != null)
            scaleView.invalidate();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public PathEditView getPathEditView() {
        return scaleView.getPathEditView();
    }


    // do clear stuff
    @Override
    public void onRelease() {
        // unregisterListeners is in finally so the listeners are removed even if hiding editors or
        // detaching the view throws.
        super.onRelease();

        try {
            scaleView.hideEditors();
            if (scaleView.getParent() instanceof ViewGroup) {
                ((ViewGroup) scaleView.getParent()).removeView(scaleView);
            }
        } finally {
            unregisterListeners();
        }
    }

    /**
     * Removes what registerListeners added, and also clears every listener on the PathEditView.
     */
    public void unregisterListeners() {
        layer.removeChangeListener(layerListener);
        getTransformListeners().removeListener(transformEndListener);
        scaleView.removeOnMaskListener(pathEditHandler);
        editor.getSelectionSource().removeListener(maskListener);
        scaleView.getPathEditView().clearListeners();
    }

    public void registerListeners() {
        // Called from onAttach and paired with unregisterListeners in onRelease.
        getTransformListeners().addListener(transformEndListener);
        scaleView.setOnTransformChange(transformHandler);
        scaleView.setOnMaskListener(pathEditHandler);
        layer.addChangeListener(layerListener);
        editor.getSelectionSource().addListener(maskListener);
    }

    public final void refreshIfEnabled() {
        // Posted repaints do nothing once the container is released.
        if (!editView.isReleased())
            invalidateView();
    }

    public final void addUserAction(UserAction action, boolean traceable) {
        // The action is always added to the undo manager. traceable only decides whether it is
        // also recorded under "mask".
        editor.getUndoManager().add(action);
        if (traceable)
            LayerFeatureTracker.recordFeatureApplied(layer, "mask", action);
    }

    public void createView() {
        // Built with the track container's context and the size already measured in the
        // constructor.
        scaleView = new ScaleRotateView(editor.getTrackContainer().getContext(), editor, size, this);
    }

    @Override
    public void setScrollOffset(float zoomLevel) {
        // Forwards only on change, so a second call with the same value does nothing.
        if (zoomLevel != this.zoomLevel) {
            this.zoomLevel = zoomLevel;
            scaleView.setContainerZoomLevel(zoomLevel);
        }
    }

    @Override
    public void refresh() {
        scaleView.updatePathEditLayout();
        checkMaskCategory();
        // Sets the shapes now, and again with no callback when the view reports onHide, the same
        // pattern MaskRefreshCallback uses.
        scaleView.setMaskValue(maskShapes(layer, editor.getSessionId()), getLayerContext(), new HideListener() {
            @Override
            public void onHide() {
                scaleView.setMaskValue(maskShapes(layer, editor.getSessionId()), getLayerContext(), null);
            }
        });
    }
}
