package app.editor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import java.util.List;

import app.shape.EditableShape;
import app.shape.NodeState;
import app.util2.ActionDispatcher;
import app.util2.ThreadPools;
import callbacks.EditorView;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.view.shape.PathEditView;

/**
 * The handler of one layer on the preview: it owns the layer's edit view in the overlay, gets the
 * touches of the preview while its layer is selected, maps the layer's matrix onto its views and
 * sends the keyframe and transform events of its edits to listeners.
 *
 * Life cycle: activate attaches the handler (listeners, view in the overlay) and shows it;
 * deactivate hides it; release detaches it.
 */
public abstract class LayerEditorBase {
    public final Layer layer;
    public final MyVideoEditView editView;
    public final EditorView editor;
    public final Context context;

    /** Where the composition is drawn inside the preview image (the image view's matrix). */
    public final Matrix contentMatrix = new Matrix();
    /** Scratch matrix the handlers rebuild before each use. */
    public final Matrix matrix = new Matrix();

    /** Keyframes that the canvas edits of this layer add or remove. */
    public final ActionDispatcher<ShapeKeyframeListener> pathEditListeners = new ActionDispatcher<>();
    /** Start and end of the transform gestures on this layer's handles. */
    public final ActionDispatcher<TransformContext> transformListeners = new ActionDispatcher<>();

    /** Touches go to the handles of the edit view; set while the handler is shown as selected. */
    public boolean maskEditing;
    public float scrollOffset = 1;
    public NodeState selectedNode;

    public boolean attached;
    public boolean activated;
    public boolean active;

    /** A drag of the layer itself is under way (between touch down and up). */
    public boolean handling;
    public boolean dragged;
    public float downX;
    public float downY;
    public Point3D dragOrigin;

    public LayerEditorBase(Layer layer, MyVideoEditView editView, EditorView editor) {
        this.layer = layer;
        this.editView = editView;
        this.editor = editor;
        this.context = editView.getContext();
        // Where the preview image draws the composition now.
        contentMatrix.set(editView.imageView.getImageMatrix());
    }

    /** The handler's view in the overlay. */
    public abstract View getView();

    public abstract PathEditView getPathEditView();

    public ActionDispatcher<ShapeKeyframeListener> getCallbacks() {
        return pathEditListeners;
    }

    public ActionDispatcher<TransformContext> getTransformListeners() {
        return transformListeners;
    }

    // ---------------------------------------------------------------------------------------------
    // life cycle

    /**
     * Attaches the handler the first time, shows its view in the overlay and sets whether its
     * transform is shown.
     */
    public void activate(boolean visible, Runnable done) {
        if (!attached) {
            attached = true;
            onAttach();
        }
        if (!activated) {
            activated = true;
            onActivate();
        }
        maskEditing = visible;
        setActive(visible, done);
    }

    public void deactivate(boolean visible, Runnable done) {
        maskEditing = false;
        setActive(visible, done);
        if (activated) {
            activated = false;
            onDeactivate();
        }
    }

    /** Ends a gesture under way and detaches the handler from its layer and the overlay. */
    public void release() {
        cancelTouch();
        if (activated) {
            activated = false;
            onDeactivate();
        }
        if (attached) {
            attached = false;
            onRelease();
        }
    }

    public void onAttach() {
        registerListeners();
    }

    public void onRelease() {
        unregisterListeners();
        View view = getView();
        ViewGroup overlay = editor.getOverlayContainer();
        if (view != null && overlay != null && view.getParent() == overlay) {
            overlay.removeView(view);
        }
    }

    /** Puts the handler's view into the overlay, which lays it over the layer. */
    public void onActivate() {
        View view = getView();
        if (view != null && view.getParent() == null) {
            editor.getOverlayContainer().addView(view);
        }
    }

    public void onDeactivate() {
        cancelTouch();
    }

    /** Shows or hides the handler's transform while it stays attached. */
    public void setActive(boolean active, Runnable done) {
        this.active = active;
        invalidateView();
        if (done != null) {
            done.run();
        }
    }

    public boolean isActive() {
        return isTransformVisible();
    }

    public boolean isTransformVisible() {
        return active;
    }

    /** The handler is in the overlay, so the overlay maps its views. */
    public boolean isLayerActive() {
        return activated;
    }

    public boolean supportsTouchEvents() {
        return !editor.isLayerLocked(layer);
    }

    // ---------------------------------------------------------------------------------------------
    // layer listener

    public final Layer.ChangeListener baseLayerListener = new Layer.ChangeListener() {
        @Override
        public void a(Layer layer, Layer.LayerChangedFrom from) {
            postDirty(layer);
        }

        @Override
        public void b(Layer layer) {
            postDirty(layer);
        }

        @Override
        public void c(Layer layer, Layer.LayerChangedFrom from) {
            postDirty(layer);
        }

        @Override
        public void d(Layer layer) {
            postChanged(layer);
        }

        @Override
        public void e(Layer layer, Layer.LayerChangedFrom from) {
            postDirty(layer);
        }

        @Override
        public void f(Layer layer) {
            postChanged(layer);
        }

        @Override
        public void g(Layer layer) {
            postDirty(layer);
        }

        @Override
        public void h(Layer layer) {
            postDirty(layer);
        }

        @Override
        public void i(Layer layer) {
            postDirty(layer);
        }

        @Override
        public void j(Layer layer, Layer.LayerChangedFrom from) {
            postDirty(layer);
        }

        @Override
        public void k(Layer layer, Layer.LayerChangedFrom from) {
            postDirty(layer);
        }

        @Override
        public void l(Layer layer, Layer.LayerChangedFrom from) {
            postDirty(layer);
        }
    };

    /** Layer callbacks may come from any thread: the views are updated on the UI thread. */
    public void postDirty(Layer changed) {
        ThreadPools.runOnUiThread(() -> {
            if (!editView.isReleased()) {
                onLayerDirty(changed);
            }
        });
    }

    public void postChanged(Layer changed) {
        ThreadPools.runOnUiThread(() -> {
            if (!editView.isReleased()) {
                onLayerChanged(changed);
            }
        });
    }

    public void registerListeners() {
        layer.addChangeListener(baseLayerListener);
    }

    public void unregisterListeners() {
        layer.removeChangeListener(baseLayerListener);
    }

    /** The layer's size or content changed. */
    public void onLayerChanged(Layer layer) {
        invalidateView();
    }

    /** The layer shows something else at the current time (a transform or a value changed). */
    public void onLayerDirty(Layer layer) {
        invalidateView();
    }

    public void refresh() {
        onLayerChanged(layer);
    }

    /** Redraws the view and has the overlay map it again. */
    public void invalidateView() {
        View view = getView();
        if (view != null) {
            view.invalidate();
        }
        ViewGroup overlay = editor.getOverlayContainer();
        if (overlay != null) {
            overlay.invalidate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // geometry

    /** Values of the layer's masks and shapes are normalised to the layer rect. */
    public AbstractKeyframeContext getLayerContext() {
        return layer.getMaskContext();
    }

    /** The layer's 2D matrix at the current time, in composition pixels. */
    public Matrix getLayerTransform() {
        return layer.computeMatrix();
    }

    /**
     * The matrix from the given space (pixels of its size, the origin at the layer rect's top left)
     * to composition pixels: the space is stretched onto the layer rect, which the layer matrix
     * then places.
     */
    public void computeMatrix(Matrix out, Matrix layerMatrix, AbstractKeyframeContext space) {
        out.set(layerMatrix);
        RectF rect = layer.getLayerRect();
        out.preTranslate(rect.left, rect.top);
        MySize size = space.getSize();
        if (size.width > 0 && size.height > 0) {
            out.preScale(rect.width() / size.width, rect.height() / size.height);
        }
    }

    public void measureSize(MySize size) {
        MySize layerSize = layer.getLayerSize();
        size.set(layerSize.width, layerSize.height);
    }

    /** Where the composition's origin is in the preview. */
    public PointF getContentOrigin() {
        float[] origin = {0, 0};
        contentMatrix.mapPoints(origin);
        return new PointF(origin[0], origin[1]);
    }

    /**
     * The matrix the overlay draws a view of this handler with: the layer's matrix, moved to where
     * the composition is drawn. False for views that are not this handler's.
     */
    public boolean getViewMatrix(View view, Matrix out) {
        if (view == null || view != getView()) {
            return false;
        }
        computeMatrix(out, getLayerTransform(), getLayerContext());
        out.postConcat(contentMatrix);
        return true;
    }

    /** The preview image moved or was scaled inside the preview. */
    public void updateMatrix(Matrix imageMatrix) {
        contentMatrix.set(imageMatrix);
        invalidateView();
    }

    /** Re-reads the layer's size and hands the view its matrix again. */
    public void updateBounds(boolean force, Runnable done) {
        View view = getView();
        if (view instanceof TransformView && (force || attached)) {
            Matrix viewMatrix = new Matrix();
            if (getViewMatrix(view, viewMatrix)) {
                ((TransformView) view).setTransformMatrix(viewMatrix);
            }
        }
        invalidateView();
        if (done != null) {
            done.run();
        }
    }

    public void setParentMatrix(Matrix parent) {
        updateMatrix(parent);
    }

    /** Scale of the preview on screen; the handles keep their size on screen. */
    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
        invalidateView();
    }

    /** The point, in preview pixels, lies on the layer. */
    public boolean hitTest(float x, float y) {
        Matrix viewMatrix = new Matrix();
        computeMatrix(viewMatrix, getLayerTransform(), getLayerContext());
        viewMatrix.postConcat(contentMatrix);
        Matrix inverse = new Matrix();
        if (!viewMatrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        MySize size = getLayerContext().getSize();
        return point[0] >= 0 && point[1] >= 0 && point[0] <= size.width && point[1] <= size.height;
    }

    /** Where the matrix puts the origin lies on the layer. */
    public boolean hitTestMatrix(Matrix m) {
        float[] point = {0, 0};
        m.mapPoints(point);
        return hitTest(point[0], point[1]);
    }

    // ---------------------------------------------------------------------------------------------
    // touches: a drag on the layer moves it

    public boolean isHandling() {
        return handling;
    }

    /**
     * x and y are where the touch is in the view that got it; viewX and viewY the same point in
     * the preview. A touch on the layer starts a drag of it.
     */
    public boolean onTouchDown(float x, float y, float viewX, float viewY) {
        if (editor.isLayerLocked(layer) || !hitTest(viewX, viewY)) {
            handling = false;
            return false;
        }
        handling = true;
        dragged = false;
        downX = viewX;
        downY = viewY;
        dragOrigin = new Point3D(layer.getCurrentPosition());
        return true;
    }

    public boolean onTouchMove(float x, float y, float viewX, float viewY) {
        if (!handling) {
            return false;
        }
        dragged = true;
        float[] delta = {viewX - downX, viewY - downY};
        Matrix inverse = new Matrix();
        if (contentMatrix.invert(inverse)) {
            inverse.mapVectors(delta);
        }
        Point3D position = new Point3D(dragOrigin.x + delta[0], dragOrigin.y + delta[1], dragOrigin.z);
        if (layer.isPositionAnimated()) {
            layer.setPositionInPixels(position, layer.getCurrentKeyframeTime(), Layer.LayerChangedFrom.UserAction);
        } else {
            layer.m6(position, Layer.LayerChangedFrom.UserAction);
        }
        return true;
    }

    /** Ends the drag; a layer that moved gets one undo step. */
    public boolean onTouchUp(float x, float y, float viewX, float viewY) {
        if (!handling) {
            return false;
        }
        handling = false;
        if (dragged) {
            Point3D moved = new Point3D(layer.getCurrentPosition());
            if (moved.x != dragOrigin.x || moved.y != dragOrigin.y) {
                editor.getUndoManager().add(new MoveAction(layer, dragOrigin, moved, layer.isPositionAnimated(), layer.getCurrentKeyframeTime()));
            }
        }
        dragged = false;
        return true;
    }

    public boolean onSingleTap() {
        return handling;
    }

    /** Stops a drag where it is; true when one was under way. */
    public boolean cancelTouch() {
        boolean was = handling;
        handling = false;
        dragged = false;
        return was;
    }

    /** A drag of the layer: its position before and after, as a keyframe or the static value. */
    public static class MoveAction extends UserAction {
        public final Layer layer;
        public final Point3D from;
        public final Point3D to;
        public final boolean animated;
        public final double time;

        public MoveAction(Layer layer, Point3D from, Point3D to, boolean animated, double time) {
            this.layer = layer;
            this.from = from;
            this.to = to;
            this.animated = animated;
            this.time = time;
        }

        @Override
        public void perform() {
            set(to);
        }

        @Override
        public void undo() {
            set(from);
        }

        public void set(Point3D position) {
            if (animated) {
                layer.setPositionInPixels(new Point3D(position), time, Layer.LayerChangedFrom.Other);
            } else {
                layer.m6(new Point3D(position), Layer.LayerChangedFrom.Other);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // masks edited on the canvas

    /** Writes the shapes of the path editor back to the layer's masks of the category. */
    public void applyShapes(String category, List<EditableShape> shapes) {
        for (EditableShape shape : shapes) {
            EntityGroupKey spec = shape.createContent(getLayerContext(), true);
            layer.setMaskShape(spec.index, category, spec.shapeData, shape.getPosition(), Layer.LayerChangedFrom.UserAction);
        }
        invalidateView();
    }

    /** A mask shape was moved as a whole. */
    public void updateShape(EditableShape shape) {
        EntityGroupKey spec = shape.createContent(getLayerContext(), false);
        layer.h6(spec.index, spec.point1.x, spec.point1.y, Layer.LayerChangedFrom.UserAction);
    }

    /** A mask shape was deleted on the canvas: the mask goes, with an undo step that brings it back. */
    public void removeShape(EditableShape shape) {
        Mask removed = layer.removeMask(shape.getId());
        if (removed == null) {
            return;
        }
        editor.getUndoManager().add(new UserAction() {
            @Override
            public void perform() {
                layer.removeMask(removed.getId());
            }

            @Override
            public void undo() {
                layer.addMask(removed, Layer.LayerChangedFrom.Other);
            }
        });
        invalidateView();
    }

    /** The vertex or handle picked on the path editor. */
    public void selectNode(NodeState node) {
        selectedNode = node;
        invalidateView();
    }
}
