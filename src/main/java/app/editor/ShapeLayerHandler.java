/*
 * Connects a shape layer to an on-screen path edit view so its shapes can be moved, rotated,
 * scaled and reshaped, with each edit written into the layer and recorded for undo. When the
 * handler is activated, a ShapeView overlay is added to the editor's overlay container. Touches go
 * either to the base layer handler or to the path edit view. The nested ShapeEditListener turns
 * path edit callbacks into layer writes and undo entries, using start values that each start
 * callback stores in shared fields and the matching end callback reads, so a gesture's start must
 * come before its end. LayerChangeListener and the mask listener push fresh shape values to the
 * view when the layer changes from anything other than a user action.
 */
package app.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.CurveShapeData;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.lang.ref.WeakReference;
import java.util.List;

import app.async.HideListener;
import app.geometry.MathUtils;
import app.geometry.MiscUtils;
import app.util2.ActionDispatcher;
import app.util2.AppUtils;
import app.util2.ThreadPools;
import app.view3.TaskRunner;
import callbacks.EditorView;
import callbacks.MaskStateListener;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.view.ShapeView;
import layout.ae.ui.view.shape.PathEditView;
import debug.DebugLog;
import colors.ColorDefaults;
import app.shape.EditableShape;
import app.shape.MaskItem;
import app.shape.NodeState;
import app.shape.Transformable;

/**
 * Layer handler for shape layers. It owns the ShapeView overlay and the listeners that keep that
 * view and the ShapeLayer in step. registerListeners and unregisterListeners attach and detach
 * those listeners as a pair.
 */
public class ShapeLayerHandler extends LayerEditorBase implements Transformable, EditableLayer {

    /**
     * Undo entry that holds one shape group together with its layer. perform takes the group out
     * of the layer and undo puts it back, so undoing a removal restores the shape.
     */
    public static class ShapeKeyframeAction extends UserAction {
        public ShapeLayer layer;
        public ShapeGroup keyframe;

        public ShapeKeyframeAction(ShapeGroup keyframe, ShapeLayer layer) {
            this.keyframe = keyframe;
            this.layer = layer;
        }

        @Override
        public void perform() {
            layer.removeShapeGroup2(keyframe);
        }

        @Override
        public void undo() {
            layer.addShapeGroup2(keyframe);
        }
    }

    /**
     * Receives path edit view callbacks for one shape layer. It applies each live change to the
     * layer with UserAction as the source, and on gesture end pushes an undo entry whose perform
     * and undo pass Other as the source. The dispatcher and the owner are held through weak
     * references, so getListener and getOwner can return null once those objects are gone.
     */
    public static class ShapeEditListener implements PathEditView.ShapeEditListener {

        /**
         * Editor used for the undo manager, for marking the composition modified, and for moving
         * the timeline with setZoom when an entry is replayed.
         */
        public EditorView actionHistory;
        /**
         * Translation value read at the current keyframe time by onTranslateStart; onTranslate
         * takes its z from here, and onTranslateEnd uses it as the undo target.
         */
        public Point3D startInTangent;
        /**
         * Rotation read by onRotateStart; onRotate keeps its x and y, and onCurveEditEnd uses it
         * as the undo target.
         */
        public Point3D startOutTangent;
        /**
         * Scale read by onScaleStart; onScale keeps its z, and onShapeEditEnd uses it as the undo
         * target.
         */
        public Point3D startVertex;
        /**
         * Anchor point read by onShapeChanged before the new position is written; onPointDragEnd
         * restores it on undo.
         */
        public Point3D startAnchor;
        /**
         * Shape content built by onStartChangeVertex. While it is null, the undo entry from
         * onEndChangeVertex removes the whole group instead of restoring a path.
         */
        public EntityGroupKey startShapeData;
        /**
         * These flags record whether a keyframe already existed when the matching gesture began.
         * Undo deletes the keyframe at the gesture time only when the flag is false and the
         * property is animated afterwards, so keyframes that existed before the gesture stay in
         * place.
         */
        public boolean hadInKeyframe = false;
        public boolean hadOutKeyframe = false;
        public boolean hadVertexKeyframe = false;
        public boolean hadKeyframeAtStart = false;
        /**
         * A single start time is shared by every gesture kind, and each start callback overwrites
         * it. An end callback therefore reads the time of whichever start callback ran last.
         */
        public double startTime;
        public boolean hadCurveKeyframe = false;
        /**
         * Weak reference, so this listener does not keep the keyframe dispatcher alive; every
         * dispatch first checks getListener for null.
         */
        public WeakReference<ActionDispatcher<ShapeKeyframeListener>> listenerRef;
        /**
         * Weak reference back to the handler; isEditable treats a cleared reference as not
         * editable.
         */
        public WeakReference<ShapeLayerHandler> ownerRef;
        public ShapeLayer layer;

        public ShapeEditListener(ShapeLayer layer, ActionDispatcher<ShapeKeyframeListener> listener, ShapeLayerHandler owner, EditorView actionHistory) {
            this.layer = layer;
            this.listenerRef = new WeakReference<>(listener);
            this.actionHistory = actionHistory;
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Adds a new filled path to the layer for each MaskItem in the list, using the default
         * colour and a density-scaled value, then places the new group at the item's position on
         * the current frame. Entries that are not MaskItem are skipped.
         */
        public void applyVertexChanges(List<EditableShape> shapes) {
            for(EditableShape shape : shapes) {
                if(shape instanceof MaskItem) {
                    MaskItem item = (MaskItem) shape;
                    EntityGroupKey spec = item.createContent(getOwner().getLayerContext(), true);
                    CurveShapeData shapeData = getLayer()
                            .addShapePathWithFill(shape.getId(),
                                    spec.shapeData,
                                    ColorDefaults.defaultColor,
                                    AppUtils.getDensity() * 1.0f,
                                    Layer.LayerChangedFrom.UserAction);
                    // The position is written in a separate call after the path is added, with z
                    // fixed at 0.
                    PointF t = item.getPosition();
                    getLayer().setShapeGroupPositionAtFrame(shapeData,
                            new Point3D(t, 0.0f), Layer.LayerChangedFrom.UserAction);
                }
            }
        }

        /**
         * The removed group is captured now and recorded on the undo manager; perform removes it
         * again and undo adds it back.
         */
        public void addRemoveAction(EditableShape shape) {
            ShapeGroup group = getLayer().removeShapeGroupById(shape.getId());
            actionHistory.getUndoManager().add(new ShapeKeyframeAction(group, getLayer()));
        }

        public ActionDispatcher<ShapeKeyframeListener> getListener() {
            return listenerRef.get();
        }

        public ShapeLayerHandler getOwner() {
            return ownerRef.get();
        }

        public ShapeLayer getLayer() {
            return layer;
        }

        /**
         * Every callback that does any work checks this first, so callbacks that arrive after the
         * owner is gone or its edit view is released leave the layer untouched.
         */
        public final boolean isEditable() {
            ShapeLayerHandler handler = getOwner();
            return handler != null && !handler.editView.isReleased();
        }

        @Override
        public void onShapesChanged(List<EditableShape> list) {
            if(!isEditable()) {
                return;
            }
            applyVertexChanges(list);
        }

        /**
         * Left empty: setting a whole new shape list writes nothing to the layer and records no
         * undo entry.
         */
        @Override
        public void onSetShapes(List<EditableShape> list) {

        }

        @Override
        public void onShapeRemoved(EditableShape shape) {
            if(!isEditable()) {
                return;
            }
            addRemoveAction(shape);
        }

        @Override
        public void onShapeSelected(EditableShape shape, boolean selected, NodeState state) {

        }

        /**
         * Runs just before onPointDragEnd. It first stores the anchor, the time and whether the
         * anchor was animated, then writes the new position while keeping the stored z.
         */
        @Override
        public void onShapeChanged(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            PointF t = shape.getPosition();
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            // Must be read before the write below; otherwise the undo target would already be the
            // new position.
            startAnchor = getLayer().getShapeAnchorPoint(content);
            startTime = getLayer().getCurrentKeyframeTime();
            hadKeyframeAtStart = getLayer().isShapeAnchorAnimated(content);
            getLayer().setShapeGroupPositionAtFrame(content,
                    new Point3D(t, startAnchor.z), Layer.LayerChangedFrom.UserAction);
            // The check runs after the write, so a keyframe created by the write itself is also
            // reported to the dispatcher.
            if(getLayer().isShapeAnchorAnimated(content) && getListener() != null) {
                getListener().dispatch(action -> action.onPositionKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
            }
        }

        @Override
        public void onHitChanged(NodeState state) {
            if(!isEditable()) {
                return;
            }
            getOwner().onInputEvent(state);
        }

        /**
         * Stores the state before a vertex edit for onEndChangeVertex. When no content matches the
         * shape id, nothing is stored and the fields keep the values from the previous edit.
         */
        @Override
        public void onStartChangeVertex(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            if(content != null) {
                hadCurveKeyframe = false;
                startShapeData = shape.createContent(getOwner().getLayerContext(), true);
                startTime = getLayer().getCurrentKeyframeTime();
                // A non-null path keyframe means the path was keyframed before the edit, so undo
                // will keep that keyframe.
                if (getLayer().getShapePathKeyframeFor((CurveShapeData) content) != null) {
                    hadCurveKeyframe = true;
                }
                DebugLog.log("PathEditView.OnShapeListener", "onStartChangeVertex");
            }
        }

        /**
         * Records the scale gesture begun by onScaleStart: perform reapplies the scale read now,
         * and undo restores startVertex at the gesture time. Example: scale goes from 1 to 2 at a
         * time with no scale keyframe; undo writes 1, and if scale is animated afterwards, removes
         * the keyframe at that time.
         */
        @Override
        public void onShapeEditEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            // The fields are copied into locals so the undo entry keeps this gesture's values even
            // after later gestures overwrite the fields.
            Point3D anchor = startVertex;
            Point3D anchorPoint = getLayer().getShapeScale(content);
            double time = startTime;
            boolean hadKeyframe = hadVertexKeyframe;
            ShapeLayer l = getLayer();
            actionHistory.getComposition().markModified();
            // The entry is added after the change has already been applied; the change itself is
            // not re-run here.
            actionHistory.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapeScale(content, new Point3D(anchorPoint.x, anchorPoint.y, anchorPoint.z),
                            time, Layer.LayerChangedFrom.Other);
                    if(l.isShapeScaleAnimated(content) && getListener() != null) {
                        getListener().dispatch(listener -> listener.onScaleKeyframeAdded(shape, time));
                    }
                }

                @Override
                public void undo() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapeScale(content, anchor, time, Layer.LayerChangedFrom.Other);
                    // clear the keyframe
                    boolean hasKeyframe = l.isShapeScaleAnimated(content);
                    // The keyframe is deleted only if it did not exist before the gesture and
                    // exists now.
                    if(!hadKeyframe && hasKeyframe) {
                        l.removeShapeScaleKeyframe(content, time);
                        if (getListener() != null) {
                            getListener().dispatch(listener -> listener.onScaleKeyframeRemoved(shape, time));
                        }
                    }
                }
            });
        }

        /**
         * Ends a vertex edit. It writes the shape's current position to the layer, then records an
         * undo entry that swaps between the path stored by onStartChangeVertex and the path built
         * now. Returns early when no content matches the shape id.
         */
        @Override
        public void onEndChangeVertex(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            if(content == null) {
                return;
            }
            // The snapshot from onStartChangeVertex and the content built now are both taken
            // before the position write below.
            EntityGroupKey anchor = startShapeData;
            EntityGroupKey newAnchor = shape.createContent(getOwner().getLayerContext(), true);
            double time = startTime;
            boolean hadKeyframe = hadCurveKeyframe;
            ShapeLayer l = getLayer();
            actionHistory.getComposition().markModified();
            // position changes
            PointF t = shape.getPosition();
            getLayer().setShapeGroupPositionAtFrame(content,
                    new Point3D(t, 0.0f), Layer.LayerChangedFrom.UserAction);
            actionHistory.getUndoManager().add(new UserAction() {

                // Set only by undo in the branch without a start snapshot. perform then adds this
                // stored group back instead of reapplying the path.
                public ShapeGroup removedGroup;

                @Override
                public void perform() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    // After an undo without a snapshot, the content was removed as a whole group,
                    // so redo re-adds that group and skips the path update.
                    if(removedGroup != null) {
                        l.addShapeGroup2(removedGroup);
                    } else {
                        l.updateShapePath((CurveShapeData) content, newAnchor.shapeData, time, Layer.LayerChangedFrom.Other);
                        l.setShapeGroupPosition(content, new Point3D(newAnchor.point2, 0.0f), time, Layer.LayerChangedFrom.Other);
                        if (((CurveShapeData) content).isPathAnimated() && getListener() != null) {
                            getListener().dispatch(listener -> listener.onPathKeyframeAdded(shape, time));
                        }
                    }
                }

                @Override
                public void undo() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    // With a snapshot, undo restores the old path and position at the gesture time
                    // and removes a path keyframe only if there was none before.
                    if(anchor != null) {
                        l.updateShapePath((CurveShapeData) content, anchor.shapeData, time, Layer.LayerChangedFrom.Other);
                        l.setShapeGroupPosition(content, new Point3D(anchor.point2, 0.0f), time, Layer.LayerChangedFrom.Other);
                        // clear the keyframe
                        boolean closePath = ((CurveShapeData) content).isPathAnimated();
                        if (!hadKeyframe && closePath) {
                            l.removeShapePathKeyframe(content, time);
                            if(getListener() != null) {
                                getListener().dispatch(listener -> listener.onPathKeyframeRemoved(shape, time));
                            }
                        }
                    } else {
                        // Without a snapshot, undo removes the whole group and keeps it so that
                        // perform can add it back.
                        removedGroup = l.removeShapeGroup2(content);
                    }
                }
            });
        }

        /**
         * Stores the translation at the current keyframe time and whether a position keyframe
         * existed, for onTranslate and onTranslateEnd.
         */
        @Override
        public void onTranslateStart(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            hadInKeyframe = false;
            startTime = getLayer().getCurrentKeyframeTime();
            startInTangent = getLayer().getShapeTranslationValue(content, startTime);
            if(getLayer().getShapePositionKeyframe(content) != null) {
                hadInKeyframe = true;
            }
        }

        /**
         * Writes the dragged position at the time stored by onTranslateStart. It reads
         * startInTangent.z, so onTranslateStart must have run first in the same gesture.
         */
        @Override
        public void onTranslate(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            // The second argument is false here, unlike the other createContent calls; only point1
            // of the result is used.
            EntityGroupKey spec = shape.createContent(getOwner().getLayerContext(), false);
            PointF t = spec.point1;
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            getLayer().setShapePosition(content,
                    new Point3D(t.x, t.y, startInTangent.z), startTime, Layer.LayerChangedFrom.UserAction);
            if(getLayer().isShapePositionAnimated(content) && getListener() != null) {
                getListener().dispatch(listener -> listener.onTranslationKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
            }
        }

        /**
         * Records the translation gesture: perform reapplies the translation read now, and undo
         * restores startInTangent at the gesture time, removing a position keyframe only if there
         * was none before.
         */
        @Override
        public void onTranslateEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            Point3D anchor = startInTangent;
            Point3D anchorPoint = getLayer().getShapeTranslationValue(content);
            double time = startTime;
            boolean hadKeyframe = hadInKeyframe;
            ShapeLayer l = getLayer();
            actionHistory.getComposition().markModified();
            actionHistory.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapePosition(content, anchorPoint, time, Layer.LayerChangedFrom.Other);
                    if(l.isShapePositionAnimated(content) && getListener() != null) {
                        getListener().dispatch(listener -> listener.onTranslationKeyframeAdded(shape, time));
                    }
                }

                @Override
                public void undo() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapePosition(content, anchor, time, Layer.LayerChangedFrom.Other);
                    // clear the keyframe
                    boolean hasKeyframe = l.isShapePositionAnimated(content);
                    if(!hadKeyframe && hasKeyframe) {
                        l.removeShapePositionKeyframe(content, time);
                        if(getListener() != null) {
                            getListener().dispatch(listener -> listener.onTranslationKeyframeRemoved(shape, time));
                        }
                    }
                }
            });
        }

        /**
         * Stores the rotation and whether a rotation keyframe existed, for onRotate and
         * onCurveEditEnd.
         */
        @Override
        public void onRotateStart(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            hadOutKeyframe = false;
            startOutTangent = getLayer().getShapeRotation(content);
            startTime = getLayer().getCurrentKeyframeTime();
            if(getLayer().getShapeRotationKeyframe(content) != null) {
                hadOutKeyframe = true;
            }
        }

        /**
         * The angle goes into the z component, while x and y stay as they were at rotate start;
         * onRotateStart must have run first.
         */
        @Override
        public void onRotate(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            float rv = shape.getAngle();
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            getLayer().setShapeRotationAtFrame(content,
                    new Point3D(startOutTangent.x, startOutTangent.y, rv), Layer.LayerChangedFrom.UserAction);
            if(getLayer().isShapeRotationAnimated(content) && getListener() != null) {
                getListener().dispatch(listener -> listener.onRotationKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
            }
        }

        /**
         * Records the rotation gesture begun by onRotateStart: perform reapplies the rotation read
         * now, and undo restores startOutTangent at the gesture time, removing a rotation keyframe
         * only if there was none before.
         */
        @Override
        public void onCurveEditEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if (!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            Point3D anchor = startOutTangent;
            Point3D anchorPoint = getLayer().getShapeRotation(content);
            double time = startTime;
            boolean hadKeyframe = hadOutKeyframe;
            ShapeLayer l = getLayer();
            actionHistory.getComposition().markModified();
            actionHistory.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapeRotation(content, anchorPoint, time, Layer.LayerChangedFrom.Other);
                    if(l.isShapeRotationAnimated(content) && getListener() != null) {
                        getListener().dispatch(listener -> listener.onRotationKeyframeAdded(shape, time));
                    }
                }

                @Override
                public void undo() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapeRotation(content, anchor, time, Layer.LayerChangedFrom.Other);
                    // clear the keyframe
                    boolean hasKeyframe = l.isShapeRotationAnimated(content);
                    if(!hadKeyframe && hasKeyframe) {
                        l.removeShapeRotationKeyframe(content, time);
                        if(getListener() != null) {
                            getListener().dispatch(listener -> listener.onRotationKeyframeRemoved(shape, time));
                        }
                    }
                }
            });
        }

        /**
         * Stores the scale and whether a scale keyframe existed, for onScale and onShapeEditEnd.
         */
        @Override
        public void onScaleStart(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            hadVertexKeyframe = false;
            startVertex = getLayer().getShapeScale(content);
            startTime = getLayer().getCurrentKeyframeTime();
            if(getLayer().getShapeScaleKeyframe(content) != null) {
                hadVertexKeyframe = true;
            }
        }

        /**
         * The shape's x and y scale are written at the current frame, and z is kept from scale
         * start, so onScaleStart must have run first.
         */
        @Override
        public void onScale(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            float scx = shape.getScaleX();
            float scy = shape.getScaleY();
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            getLayer().setShapeScaleAtFrame(content,
                    new Point3D(scx, scy, startVertex.z), Layer.LayerChangedFrom.UserAction);
            if(getLayer().isShapeScaleAnimated(content) && getListener() != null) {
                getListener().dispatch(listener -> listener.onScaleKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
            }
        }

        /**
         * Records the anchor drag: perform reapplies the anchor read now at the stored time, and
         * undo restores the anchor stored by onShapeChanged.
         */
        @Override
        public void onPointDragEnd(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            // startAnchor and hadKeyframeAtStart are captured by onShapeChanged, which the path
            // edit view sends just before this, before it writes the new position.
            Point3D startPoint = startAnchor;
            Point3D c = getLayer().getShapeAnchorPoint(content);
            double time = startTime;
            boolean hasKeyframeAtStart = this.hadKeyframeAtStart;
            ShapeLayer l = getLayer();

            actionHistory.getComposition().markModified();

            actionHistory.getUndoManager().add(new UserAction() {

                @Override
                public void perform() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapeGroupPosition(content, c, time, Layer.LayerChangedFrom.Other);
                    if(l.isShapeAnchorAnimated(content) && getListener() != null) {
                        getListener().dispatch(listener -> listener.onPositionKeyframeAdded(shape, time));
                    }
                }

                @Override
                public void undo() {
                    actionHistory.setZoom(l.toTimelineTime(time));
                    l.setShapeGroupPosition(content, startPoint, time, Layer.LayerChangedFrom.Other);
                    boolean hasAnchorBefore = l.isShapeAnchorAnimated(content);
                    // As with the other gestures, the anchor keyframe is removed only if it did
                    // not exist at the start and exists after the restore.
                    if(!hasKeyframeAtStart && hasAnchorBefore) {
                        l.removeShapeAnchorKeyframe(content, time);
                        if(getListener() != null) {
                            getListener().dispatch(listener -> listener.onPositionKeyframeRemoved(shape, time));
                        }
                    }
                }
            });
        }

        /**
         * Adds one vertex to curve content. Content of other types is ignored. The vertex is
         * inserted into the path data, the whole path is then replaced from the shape's own
         * content, the position is written, and a VertexMoveAction is recorded that can repeat or
         * reverse the insert.
         */
        @Override
        public void onVertexAdded(EditableShape shape, int type, float t, CubicCurveData data, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            if(content instanceof CurveShapeData) {
                CurveShapeData shapeData = (CurveShapeData) content;
                // A new CubicCurveData is built from the callback's data before normalizing, so
                // the normalization is applied to that new object and not to the passed-in data.
                CubicCurveData c2 = new CubicCurveData(data);
                MySize size = getOwner().getLayerContext().getSize();
                // Normalized against the layer context size; the same size is used again when
                // removed vertices are restored.
                c2.normalize(size.width, size.height);
                shapeData.addVertexAfterVertex(type, t, c2.vertexNo);
                EntityGroupKey spec = shape.createContent(getOwner().getLayerContext(), true);
                // The path built from the shape replaces the one edited in place just above, so
                // the layer ends up matching the edit view.
                getLayer().replaceShapePath(shapeData, spec.shapeData, from);
                PointF t2 = shape.getPosition();
                getLayer().setShapeGroupPositionAtFrame(shapeData,
                        new Point3D(t2, 0.0f), Layer.LayerChangedFrom.UserAction);
                boolean hasClosed = shapeData.isPathAnimated();
                if(hasClosed && getListener() != null) {
                    getListener().dispatch(listener -> listener.onPathKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
                }
                // The path-animated flag read after the insert is stored as the action's keyframe
                // flag.
                actionHistory.getUndoManager().add(new VertexMoveAction(this, shapeData, type, t, c2, spec, t2, hasClosed, shape));
            }
        }

        /**
         * Removes the listed vertices from curve content by vertex number, replaces the path from
         * the shape, and records a CubicCurveAction. Content of other types is ignored.
         */
        @Override
        public void onVerticesRemoved(EditableShape shape, List<Pair<CubicCurveData, Integer>> list) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            if(content instanceof CurveShapeData) {
                CurveShapeData shapeData = (CurveShapeData) content;
                // Keyframe presence is read before the path is changed, so it reflects the state
                // before the removal.
                boolean hadAnimation = getLayer().getShapePathKeyframeFor(shapeData) != null;
                // Vertices are removed in list order; CubicCurveAction goes through the list in
                // the same order on both redo and undo.
                for(Pair<CubicCurveData, Integer> p : list) {
                    shapeData.removeVertex3(p.first.vertexNo);
                }
                EntityGroupKey spec = shape.createContent(getOwner().getLayerContext(), true);
                getLayer().replaceShapePath(shapeData, spec.shapeData, Layer.LayerChangedFrom.Other);
                // Read after the removal; this flag is passed on as the action's closed value.
                boolean hadClosed = shapeData.isPathAnimated();
                ShapeLayer l = getLayer();
                actionHistory.getComposition().markModified();
                MySize size = getOwner().getLayerContext().getSize();
                // The action takes the layer's current keyframe time when it is built, so undo
                // removes a keyframe at the time of this removal.
                actionHistory.getUndoManager().add(new CubicCurveAction(this, list, shapeData, hadClosed, shape, size, hadAnimation, l, content));
                if(hadClosed && getListener() != null) {
                    getListener().dispatch(listener -> listener.onPathKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
                }
            }
        }

        /**
         * Live update during a vertex drag: the path and position are written with no undo entry,
         * since onEndChangeVertex records the change.
         */
        @Override
        public void onShapeVertexChange(EditableShape shape, Layer.LayerChangedFrom from) {
            if(!isEditable()) {
                return;
            }
            ShapeContent content = (ShapeContent) getLayer().findShapeContentById(shape.getId());
            if(content instanceof CurveShapeData) {
                CurveShapeData shapeData = (CurveShapeData) content;
                EntityGroupKey spec = shape.createContent(getOwner().getLayerContext(), true);
                getLayer().replaceShapePath(shapeData, spec.shapeData, from);
                PointF t2 = shape.getPosition();
                getLayer().setShapeGroupPositionAtFrame(shapeData,
                        new Point3D(t2, 0.0f), Layer.LayerChangedFrom.UserAction);
            }
            // This cast runs only when content is curve data.
            if(content instanceof CurveShapeData && ((CurveShapeData) content).isPathAnimated() && getListener() != null) {
                getListener().dispatch(listener -> listener.onPathKeyframeAdded(shape, getLayer().getCurrentKeyframeTime()));
            }
        }

        /**
         * Undo entry for removing vertices. perform removes the listed vertex numbers again; undo
         * re-inserts each one after the vertex id paired with it, normalized to the stored size.
         */
        public static class CubicCurveAction extends UserAction {

            private CurveShapeData curveData;
            /**
             * Raw list of Pair<CubicCurveData, Integer>, cast back on each use. The integer is the
             * vertex id that undo inserts after.
             */
            private List removedVertices;
            /**
             * Whether the path was animated after the removal. Together with hadKeyframe, it
             * decides whether undo deletes a keyframe.
             */
            private boolean closed;
            private EditableShape shape;
            MySize size;
            boolean hadKeyframe;
            ShapeLayer shapeLayer;
            ShapeContent content;
            double time;

            private ShapeEditListener listener;

            public CubicCurveAction(ShapeEditListener listener, List vertices, CurveShapeData shapeData, boolean hadClosed,
                                    EditableShape shape, MySize size, boolean hadAnimation, ShapeLayer shapeLayer, ShapeContent content) {
                this.removedVertices = vertices;
                this.closed = hadClosed;
                this.curveData = shapeData;
                this.shape = shape;
                this.listener = listener;
                this.size = size;
                this.hadKeyframe = hadAnimation;
                this.shapeLayer = shapeLayer;
                this.content = content;
                // Taken once, when the action is built, and used by every undo.
                this.time = shapeLayer.getCurrentKeyframeTime();
            }

            @Override
            public void perform() {
                for(Object o : removedVertices) {
                    Pair<CubicCurveData, Integer> p = (Pair<CubicCurveData, Integer>) o;
                    curveData.removeVertex3(p.first.vertexNo);
                }
                if(closed && listener.getListener() != null) {
                    listener.getListener().dispatch(ac -> ac.onPathKeyframeAdded(shape, listener.getLayer().getCurrentKeyframeTime()));
                }
            }

            @Override
            public void undo() {
                for(Object o : removedVertices) {
                    Pair<CubicCurveData, Integer> p = (Pair<CubicCurveData, Integer>) o;
                    CubicCurveData c2 = new CubicCurveData(p.first);
                    c2.normalize(size.width, size.height);
                    curveData.addVertexAfterVertexId2(p.second, c2);
                }
                // The keyframe is removed only when the path had no keyframe before the removal
                // and was animated right after it.
                if(!hadKeyframe && closed) {
                    // The time is the layer time recorded when the removal was made.
                    shapeLayer.removeShapePathKeyframe(content, time);
                    if(listener.getListener() != null) {
                        listener.getListener()
                            .dispatch(ac -> ac.onPathKeyframeRemoved(shape, time));
                    }
                }
            }
        }

        /**
         * Undo entry for adding a vertex: perform inserts the vertex again and rewrites the path
         * and position, and undo removes the vertex by its number.
         */
        public static class VertexMoveAction extends UserAction {
            private CurveShapeData curveData;
            private ShapeEditListener listener;
            private CubicCurveData data;
            private int vertexIndex;
            private float param;
            private EntityGroupKey spec;
            private PointF point;
            private boolean hadKeyframe;
            private EditableShape shape;

            public VertexMoveAction(ShapeEditListener listener, CurveShapeData shapeData, int type,
                                    float t, CubicCurveData c2, EntityGroupKey spec, PointF t2, boolean hasClosed, EditableShape shape) {
                this.curveData = shapeData;
                this.listener = listener;
                // Holds the callback's type argument, passed as the first argument to
                // addVertexAfterVertex.
                this.vertexIndex = type;
                this.param = t;
                this.data = c2;
                this.spec = spec;
                this.point = t2;
                // Holds whether the path was animated right after the insert, and decides whether
                // perform reports a keyframe.
                this.hadKeyframe = hasClosed;
                this.shape = shape;
            }

            @Override
            public void perform() {
                // The insert is followed by a full path replacement from the stored content, the
                // same order that onVertexAdded uses.
                curveData.addVertexAfterVertex(vertexIndex, param, data.vertexNo);
                listener.getLayer().replaceShapePath(curveData, spec.shapeData, Layer.LayerChangedFrom.Other);
                listener.getLayer().setShapeGroupPositionAtFrame(curveData,
                        new Point3D(point, 0.0f), Layer.LayerChangedFrom.UserAction);
                if(hadKeyframe && listener.getListener() != null) {
                    listener.getListener().dispatch(ac -> ac.onPathKeyframeAdded(shape, listener.getLayer().getCurrentKeyframeTime()));
                }
            }

            @Override
            public void undo() {
                curveData.removeVertex3(data.vertexNo);
                if(hadKeyframe && listener.getListener() != null) {
                    listener.getListener().dispatch(ac -> ac.onPathKeyframeAdded(shape, listener.getLayer().getCurrentKeyframeTime()));
                }
            }
        }

    }

    /**
     * Overlay created once by initShapeView; it carries the path edit view that every editing
     * method works through.
     */
    public ShapeView shapeView;
    /**
     * Zero together with shape editing turned off lets touches go to the base handler; any other
     * value sends them to the path edit view.
     */
    public int editMode;

    /**
     * Vertex editing and whole-shape editing exclude each other: turning on another path edit view
     * turns off shape editing, and so does another view's non-zero edit mode.
     */
    public PathEditView.OnPathEditViewListener pathEditListener = new PathEditView.OnPathEditViewListener() {
        @Override
        public void onEnableChange(PathEditView view, boolean enabled) {
            // Once the edit view is released, changes to enabling are ignored.
            if(editView.isReleased()) {
                return;
            }
            // Only another view's change flips this one: flipping the view from its own change
            // event called this listener again without end.
            if(view != shapeView.pathEditView) {
                if(enabled) {
                    shapeView.pathEditView.setShapeEditEnable(false);
                } else {
                    shapeView.pathEditView.setShapeEditEnable(true);
                }
            }
        }

        @Override
        public void onEditModeChange(PathEditView view, int editMode) {
            if(editView.isReleased()) {
                return;
            }
            // As for onEnableChange, only another view's mode turns this one's editing off: the
            // view's own non-zero mode (the pen's) turns its editing on.
            if(editMode != 0 && view != shapeView.pathEditView) {
                shapeView.pathEditView.setShapeEditEnable(false);
            }
        }
    };

    /**
     * Passed to the ShapeView. It gives an identity parent matrix and forwards animation state and
     * translation to the enclosing handler.
     */
    public Transformable parentMatrixProvider = new Transformable() {
        @Override
        public Matrix getParentMatrix() {
            return MathUtils.identityMatrix;
        }

        @Override
        public boolean isAnimating() {
            // Counts as animating only while the editor is not previewing and the composition is
            // not locked.
            return !ShapeLayerHandler.this.editor.isPreviewing()
                    && !ShapeLayerHandler.this.editor.getComposition().isLocked();
        }

        @Override
        public void setTranslation(PointF shiftedPoint) {
            ShapeLayerHandler.this.setTranslation(shiftedPoint);
        }
    };

    /**
     * The shape view is created at construction, so every other method can use shapeView without a
     * null check.
     */
    public ShapeLayerHandler(ShapeLayer layer, MyVideoEditView renderView, EditorView activity) {
        super(layer, renderView, activity);
        initShapeView();
    }

    /**
     * Example: with editMode 0 and shape editing off, the down event goes to the base handler; if
     * either condition fails, it goes to the path edit view's touch listener. onTouchMove and
     * onTouchUp route the same way.
     */
    @Override
    public boolean onTouchDown(float x, float y, float x2, float y2) {
        if(editMode == 0 && !shapeView.pathEditView.isShapeEditEnabled()) {
            return super.onTouchDown(x, y, x2, y2);
        }
        return shapeView.pathEditView.getTouchListener().onDown(x, y);
    }

    /**
     * Takes the overlay out and turns off the border and shape editing, so the view is cleared
     * before a later onActivate adds it again.
     */
    @Override
    public void onDeactivate() {
        super.onDeactivate();
        editor.getOverlayContainer().removeView(shapeView);
        shapeView.pathEditView.setShowTransformBorder(false);
        shapeView.pathEditView.setShapeEditEnable(false);
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // The view is added only when it has no parent, because Android refuses to add a view that
        // already has one.
        if(shapeView.getParent() == null) {
            editor.getOverlayContainer().addView(shapeView);
        }
        // Sizing, bringing to front and refreshing run after the add so that the view is on top
        // and shows current shapes.
        updateLayoutParams();
        shapeView.bringToFront();
        refreshShape();
    }

    /**
     * The path edit view's gesture is cancelled before the base handler cancels its own.
     */
    @Override
    public boolean cancelTouch() {
        shapeView.pathEditView.getTouchListener().onCancel();
        return super.cancelTouch();
    }

    /**
     * Pushes the layer's current shape infos into the path edit view after the base handler has
     * reacted.
     */
    @Override
    public void onLayerChanged(Layer layer) {
        super.onLayerChanged(layer);
        List<EntityGroupKey> list = getLayer().getShapeInfos();
        shapeView.pathEditView.setShapeValues(list, getLayerContext(), null, null);
    }

    @Override
    public boolean onTouchMove(float x, float y, float x2, float y2) {
        if(editMode == 0 && !shapeView.pathEditView.isShapeEditEnabled()) {
            return super.onTouchMove(x, y, x2, y2);
        }
        return shapeView.pathEditView.getTouchListener().onMove(x, y);
    }

    @Override
    public void onLayerDirty(Layer layer) {
        super.onLayerDirty(layer);
        shapeView.invalidate();

        // The hide callback pushes the values a second time unless the edit view has been released
        // by then.
        shapeView.pathEditView.setShapeValues(
                getLayer().getShapeInfos(), getLayerContext(), null,
                new HideListener() {
                    @Override
                    public void onHide() {
                        if(editView.isReleased()) {
                            return;
                        }
                        shapeView.pathEditView.setShapeValues(
                                getLayer().getShapeInfos(), getLayerContext(), null, null
                        );
                    }
                }
        );
    }

    @Override
    public void setTransformBorderVisible(boolean visible) {
        shapeView.pathEditView.setShowTransformBorder(visible);
    }

    @Override
    public Matrix getParentMatrix() {
        return MathUtils.identityMatrix;
    }

    /**
     * Only selection changes anything here: editing and the border are turned on if the editor is
     * playing and off otherwise. Deselection leaves them as they are.
     */
    @Override
    public void setActive(boolean selected, Runnable callback) {
        super.setActive(selected, callback);
        if (selected) {
            if(!editor.isPlaying()) {
                shapeView.pathEditView.setShapeEditEnable(false);
                setTransformBorderVisible(false);
            } else {
                shapeView.pathEditView.setShapeEditEnable(true);
                setTransformBorderVisible(true);
            }
        }
    }

    @Override
    public boolean onTouchUp(float x, float y, float x2, float y2) {
        if(editMode == 0 && !shapeView.pathEditView.isShapeEditEnabled()) {
            return super.onTouchUp(x, y, x2, y2);
        }
        return shapeView.pathEditView.getTouchListener().onUp(x, y);
    }

    @Override
    public void invalidateView() {
        super.invalidateView();
    }

    @Override
    public boolean isAnimating() {
        return !editor.isPreviewing()
                && !editor.getComposition().isLocked();
    }

    /**
     * The ShapeEditListener is created lazily and set to null by unregisterListeners, so each
     * registration after an unregister starts with fresh start-of-gesture fields.
     */
    @Override
    public void registerListeners() {
        super.registerListeners();
        getPathEditView().getOnPathEditViewListenerWrapper().addListener(pathEditListener);
        if(shapeListener == null) {
            shapeListener = new ShapeEditListener(getLayer(), getCallbacks(), this, editor);
        }
        shapeView.pathEditView.addListener(shapeListener);
        editor.getSelectionSource().addListener(listener);
        getLayer().addShapeListener(layerListener2);
    }

    @Override
    public PathEditView getPathEditView() {
        return shapeView.pathEditView;
    }

    @Override
    public View getView() {
        return shapeView;
    }

    /**
     * Removes the same four listeners that registerListeners adds.
     */
    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
        getPathEditView().getOnPathEditViewListenerWrapper().removeListener(pathEditListener);
        shapeView.pathEditView.removeListener(shapeListener);
        shapeListener = null;
        editor.getSelectionSource().removeListener(listener);
        getLayer().removeShapeListener(layerListener2);
    }

    @Override
    public void selectShape(int type) {
        shapeView.pathEditView.selectShape(type);
    }

    /**
     * Left empty: hit changes forwarded by ShapeEditListener.onHitChanged do nothing here.
     */
    public void onInputEvent(NodeState state) {}

    public ShapeLayer getLayer() {
        return (ShapeLayer) layer;
    }

    /**
     * Returns early once the view exists, so calling it again keeps the first view and its
     * settings.
     */
    public void initShapeView() {
        if(shapeView != null) {
            return;
        }
        shapeView = new ShapeView(context, layer, parentMatrixProvider);
        shapeView.pathEditView.setShowVertexHandles(false);
        shapeView.pathEditView.setShowTransformBorder(true);
        shapeView.pathEditView.setHasPendingUpdate(false);
        shapeView.pathEditView.setShowPathOutline(true);
    }


    /**
     * Stores the mode for touch routing. getPathEditView returns this same view, so a non-zero
     * mode is first reset to 0 and then set, after which the view scale is refreshed.
     */
    @Override
    public void setEditMode(int editMode) {
        this.editMode = editMode;
        if (editMode != 0) {
            getPathEditView().setEditMode(0);
        }
        shapeView.pathEditView.setEditMode(editMode);
        // The view scale is the parent matrix scale times the editor scroll offset; refreshShape,
        // setScrollOffset and setVertexType compute it the same way.
        float scale = MathUtils.getScale(getParentMatrix());
        shapeView.pathEditView.setViewScaleXY(scale * editor.getScrollOffset());
        shapeView.invalidate();
    }

    /**
     * Converts the point in place: first from overlay container coordinates to shape view
     * coordinates, then through the view's inverse matrix, so the caller's object holds the
     * result.
     */
    @Override
    public void setTranslation(PointF floatShiftedPoint) {
        TaskRunner.convertPoint(floatShiftedPoint, editor.getOverlayContainer(), shapeView, floatShiftedPoint);
        MiscUtils.mapPoint(floatShiftedPoint, shapeView.inverseMatrix);
    }

    /**
     * Sizes the overlay to the editor's screen size.
     */
    public void updateLayoutParams() {
        editor.getOverlayContainer();
        MySize videoSize = editor.getScreenSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                videoSize.width, videoSize.height);
        shapeView.setLayoutParams(params);
    }

    /**
     * Refreshes the view scale and then pushes the current shape infos, so the view is drawn at
     * the current zoom.
     */
    public void refreshShape() {
        float scale = MathUtils.getScale(getParentMatrix());
        shapeView.pathEditView.setViewScaleXY(scale * editor.getScrollOffset());
        List<EntityGroupKey> list = getLayer().getShapeInfos();
        shapeView.pathEditView.setShapeValues(list, getLayerContext(), null, null);
    }

    @Override
    public void setScrollOffset(float alpha) {
        super.setScrollOffset(alpha);
        float scale = MathUtils.getScale(getParentMatrix());
        shapeView.pathEditView.setViewScaleXY(scale * editor.getScrollOffset());
        shapeView.invalidate();
    }

    @Override
    public void setVertexType(int markerType) {
        float scale = MathUtils.getScale(getParentMatrix());
        shapeView.pathEditView.setViewScaleXY(scale * editor.getScrollOffset());
        shapeView.pathEditView.setVertexType(markerType);
    }

    /**
     * For the shape view, the layer matrix is post-translated by where contentMatrix maps the
     * origin. Example: if contentMatrix maps (0,0) to (30,40), the matrix is shifted by (30,40).
     * Any other view is handed to the base handler.
     */
    @Override
    public boolean getViewMatrix(View sourceView, Matrix outMatrix) {
        if(sourceView == shapeView) {
            computeMatrix(outMatrix, getLayerTransform(), getLayerContext());
            float[] values = {0.0f, 0.0f};
            contentMatrix.mapPoints(values);
            outMatrix.postTranslate(values[0], values[1]);
            return true;
        }
        return super.getViewMatrix(sourceView, outMatrix);
    }

    /**
     * Refreshes the view when the layer changes from anything other than a user action. Changes
     * from user actions are skipped because ShapeEditListener has already shown them. Each refresh
     * runs on the UI thread and checks for release there.
     */
    public class LayerChangeListener implements ShapeLayer.ShapeChangeListener {

        private final ShapeLayerHandler owner;

        LayerChangeListener(ShapeLayerHandler layerHandler) {
            owner = layerHandler;
        }

        @Override
        public void onShapeChanged(ShapeLayer layer, ShapeContent content, Layer.LayerChangedFrom from) {
        }

        @Override
        public void onShapeSizeOrVertexChanged(ShapeLayer layer, ShapeContent content, Layer.LayerChangedFrom from) {
            if(from == Layer.LayerChangedFrom.UserAction) {
                return;
            }
            // Also returns when the shape view is missing, so no work is queued for the UI thread.
            if(owner.shapeView == null) {
                return;
            }
            // Kept so the hide callback can reach the owner through this listener.
            LayerChangeListener wrapper = this;
            // Queued to the UI thread; the release check inside covers release between queueing
            // and running.
            ThreadPools.runOnUiThread(() -> {
                if (editView.isReleased()) {
                    return;
                }
                owner.shapeView.invalidate();
                owner.shapeView.pathEditView.setShapeValues(
                        owner.getLayer().getShapeInfos(), getLayerContext(), null,
                        new HideListener() {
                    @Override
                    public void onHide() {
                        if(editView.isReleased()) {
                            return;
                        }
                        owner.shapeView.pathEditView.setShapeValues(
                                wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null, null
                        );
                    }
                }
                );
            });
        }

        @Override
        public void onShapeRemoved(ShapeLayer layer, ShapeContent content, Layer.LayerChangedFrom from) {
            if(from == Layer.LayerChangedFrom.UserAction) {
                return;
            }
            if(owner.shapeView == null) {
                return;
            }
            LayerChangeListener wrapper = this;
            ThreadPools.runOnUiThread(() -> {
                if (editView.isReleased()) {
                    return;
                }
                owner.shapeView.invalidate();
                owner.shapeView.pathEditView.setShapeValues(
                        wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null,
                        new HideListener() {
                    @Override
                    public void onHide() {
                        if(editView.isReleased()) {
                            return;
                        }
                        owner.shapeView.pathEditView.setShapeValues(
                                wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null, null
                        );
                    }
                }
                );
            });
        }

        @Override
        public void onShapeTransformChanged(ShapeLayer layer, ShapeContent content,
                      Layer.LayerChangedFrom from, Layer.eTransformType transformType) {
            if(from == Layer.LayerChangedFrom.UserAction) {
                return;
            }
            if(owner.shapeView == null) {
                return;
            }
            LayerChangeListener wrapper = this;
            ThreadPools.runOnUiThread(() -> {
                if (editView.isReleased()) {
                    return;
                }
                owner.shapeView.invalidate();
                owner.shapeView.pathEditView.setShapeValues(
                        wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null,
                        new HideListener() {
                    @Override
                    public void onHide() {
                        if(editView.isReleased()) {
                            return;
                        }
                        owner.shapeView.pathEditView.setShapeValues(
                                wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null, null
                        );
                    }
                }
                );
            });
        }

        /**
         * A shape added from anything other than a user action is pushed to the view and then
         * selected by its id.
         */
        @Override
        public void onNewShape(ShapeLayer layer, ShapeContent content, Layer.LayerChangedFrom from) {
            if(from == Layer.LayerChangedFrom.UserAction) {
                return;
            }
            if(owner.shapeView == null) {
                return;
            }
            LayerChangeListener wrapper = this;
            ThreadPools.runOnUiThread(() -> {
                if (editView.isReleased()) {
                    return;
                }
                owner.shapeView.invalidate();
                owner.shapeView.pathEditView.setShapeValues(
                        wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null,
                        new HideListener() {
                    @Override
                    public void onHide() {
                        if(editView.isReleased()) {
                            return;
                        }
                        owner.shapeView.pathEditView.setShapeValues(
                                wrapper.owner.getLayer().getShapeInfos(), getLayerContext(), null, null
                        );
                        // Selection is applied again after the second push on hide.
                        owner.shapeView.pathEditView.selectShape((int) content.getId());
                    }
                }
                );
                // The id is cast to int for selectShape; this first selection follows the first
                // push.
                owner.shapeView.pathEditView.selectShape((int) content.getId());
            });
        }

    }

    /**
     * Attached to the layer in registerListeners and removed in unregisterListeners.
     */
    public ShapeLayer.ShapeChangeListener layerListener2 = new LayerChangeListener(this);

    /**
     * Null until registerListeners creates it, and null again after unregisterListeners.
     */
    public PathEditView.ShapeEditListener shapeListener = null;


    /**
     * Added to the editor's selection source; on change it resizes the overlay and pushes the
     * current shape infos, unless the edit view has been released.
     */
    public MaskStateListener listener = new MaskStateListener() {
        @Override
        public void onChanged() {
            if(editView.isReleased()) {
                return;
            }
            updateLayoutParams();
            List<EntityGroupKey> list = getLayer().getShapeInfos();
            shapeView.pathEditView.setShapeValues(
                    list, getLayerContext(), null, null);
        }
    };

    public Matrix tempMatrix = new Matrix();
}
