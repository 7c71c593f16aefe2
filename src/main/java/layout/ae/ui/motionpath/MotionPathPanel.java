/*
 * A full-screen editing screen, pushed on a view stack, lets the user redraw the selected layer's
 * motion path as one editable shape and commit it as an undoable action. The constructor seeds a
 * canvas view from the layer's position keyframes and builds a header with cancel, redraw and OK
 * buttons above a shape-tool layout. The first activation adds the canvas to the host's overlay
 * container and registers selection listeners; later activations only resume it. Each layout
 * refresh and layer-selection change checks that the composition, undo manager, selection version
 * and layer selection still match the state captured at construction, and tears the screen down if
 * they do not. Commit reruns that check, converts the single drawn shape to path vertices and
 * hands them to the preset generator.
 */
package layout.ae.ui.motionpath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;
import com.elrirel.utils.undos.MyUndoManager;

import app.anim.LayerSelection;
import resource.EffectListItem;
import app.shape.EditableShape;
import app.shape.Transformable;

import callbacks.EditorView;
import callbacks.MaskStateListener;

import java.util.Collections;
import java.util.List;

import layout.ae.ui.shape.DIYShapeLayout;
import layout.ae.ui.view.TouchListener;
import layout.ae.ui.view.motionpath.MotionPathEditView;
import layout.ae.ui.view.shape.PathEditView;
import layout.common.ZoomableRelativeLayout;

public final class MotionPathPanel extends LinearLayout implements ViewStack.Screen {
    public final Layer layer;
    public final EditorView host;
    public final LottieComposition composition;
    public final MyUndoManager undoManager;
    public final MotionPathCanvasView pathView;
    public final DIYShapeLayout shapeLayout;
    public final EffectListItem shapeChecker;
    public final long sessionId;
    public final int canvasWidth;
    public final int canvasHeight;
    public final double offsetX;
    public final double offsetY;
    /**
     * Passed to the host's selection source while active, so host layout changes re-fit the
     * canvas; it must be removed in destroy or the host keeps calling a dead screen.
     */
    public final MaskStateListener layoutListener = this::updateEditorLayout;
    public final LayerSelection.SelectionListener layersListener = this::onLayersChanged;
    /**
     * Edit mode saved across pause and resume; onPause copies the canvas's current mode here and
     * both activation paths write it back.
     */
    public int editMode = 2;
    /**
     * Set on the first setActive, before the canvas is added to the overlay; commitPath refuses to
     * run until it is true.
     */
    public boolean attached;
    /**
     * Set only after a preset was applied and recorded for undo, so a second OK tap or a later
     * redraw does nothing.
     */
    public boolean committed;
    /**
     * Once true, every lifecycle and editing method returns early; destroy sets it first, so it
     * runs at most once.
     */
    public boolean destroyed;

    public MotionPathPanel(Context context, Layer layer, EditorView host) {
        super(context);
        this.layer = layer;
        this.host = host;
        this.composition = host.getComposition();
        this.undoManager = host.getUndoManager();
        this.shapeChecker = EffectListItem.of(layer);
        // Snapshot of the global selection version; isStillCurrent compares against it, so any
        // selection change after construction makes the screen stale.
        this.sessionId = LayerSelection.getInstance().getVersion();
        MySize size = composition.getSize();
        this.canvasWidth = size.width;
        this.canvasHeight = size.height;
        MotionPathPresetGenerator.PathEndpoints endpoints
                = MotionPathPresetGenerator.readEndpoints(layer);
        // The generator's startTime and endTime, or 0 and 0 when no endpoints can be read; they
        // are only passed on to buildPresetPath on commit.
        this.offsetX = endpoints == null ? 0 : endpoints.startTime;
        this.offsetY = endpoints == null ? 0 : endpoints.endTime;

        setOrientation(VERTICAL);
        setBackgroundResource(R.color.blockcolor);
        // The canvas is not a child of this panel; setActive adds it to the host's overlay
        // container so it draws over the composition.
        pathView = new MotionPathCanvasView(context, host, layer);
        pathView.setShapeMustClose(false);
        pathView.setHasPendingUpdate(false);
        pathView.setShowPathOutline(false);
        // A null result, such as with fewer than two position keyframes or a non-finite value,
        // leaves the canvas without a starting shape.
        EntityGroupKey current = MotionPathShapes.buildShapeLayer(layer);
        if (current != null) {
            pathView.setShapeValues(Collections.singletonList(current),
                    (com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext) layer.getKeyframeContext(), new PointF(), null);
        }

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Header order is cancel, centred title taking the leftover width through weight 1,
        // redraw, then OK.
        addTextButton(header, R.string.cancel, this::cancelEditing);
        TextView title = new TextView(context);
        title.setText(R.string.diy_shape);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        addTextButton(header, R.string.motion_path_redraw, this::redrawPath);
        // The screen is popped only if the commit succeeded; on failure it stays open with the
        // toast shown by commitPath.
        addTextButton(header, R.string.ok, () -> {
            if (commitPath()) {
                host.getSettings().popIfTop(this);
            }
        });

        // The two no-op overrides turn off the layout's own reactions to shape selection and its
        // empty-shape check for this screen.
        shapeLayout = new DIYShapeLayout(context, false, pathView, layer, host) {
            @Override
            public void onSelectedShapeChanged(EditableShape selected) {
            }

            @Override
            public void scheduleEmptyCheck() {
            }
        };
        addView(shapeLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        shapeLayout.findViewById(R.id.hide_bt).setOnClickListener(v -> cancelEditing());
        // Tool choices in the shape layout switch the canvas's edit mode directly.
        shapeLayout.setiAddShapeListener(mode -> pathView.setEditMode(mode));
    }

    public final void addTextButton(LinearLayout header, int text, Runnable action) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        // 12 dp in pixels, rounded; on a density-2 screen this gives 24 px side padding and,
        // below, a minimum height of 96 px (48 dp).
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        button.setMinHeight(padding * 4);
        button.setOnClickListener(v -> action.run());
        header.addView(button, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns true only when the vertices were applied and the action was added to the undo
     * manager; any false return leaves the layer unchanged by this method.
     */
    public boolean commitPath() {
        // Silently refuses when the screen is gone, already committed, never attached, or not the
        // top screen of the host's stack.
        if (destroyed || committed || !attached
                || host.getSettings().getTopScreen() != this) {
            return false;
        }
        MySize currentSize = composition.getSize();
        // The canvas size, the selection state and the layer's shape checker must all still match
        // their values from construction; otherwise the user is asked to retry instead of writing
        // a path computed against stale state.
        if (!isStillCurrent() || currentSize.width != canvasWidth
                || currentSize.height != canvasHeight || !shapeChecker.matches(layer)) {
            Toast.makeText(getContext(), R.string.motion_path_path_changed_retry,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        List<EditableShape> shapes = pathView.getShapeItems();
        // Exactly one shape is accepted; zero or several shapes give null and the invalid-path
        // toast.
        List<MotionPathPresetGenerator.PathVertex> vertices
                = shapes.size() == 1 ? MotionPathShapes.buildPresetPath(
                shapes.get(0), offsetX, offsetY) : null;
        if (vertices == null) {
            Toast.makeText(getContext(), R.string.motion_path_custom_invalid,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // A null action from the generator aborts without a toast and without touching the undo
        // stack.
        UserAction action = MotionPathPresetGenerator.applyPreset(layer, vertices);
        if (action == null) {
            return false;
        }
        undoManager.add(action);
        committed = true;
        return true;
    }

    public final void cancelEditing() {
        host.getSettings().popIfTop(this);
    }

    /**
     * True only while the host still shows the same composition and undo manager, the layer still
     * belongs to that composition, the selection version is unchanged and the layer is still
     * selected.
     */
    public final boolean isStillCurrent() {
        return host.getComposition() == composition
                && layer.getComposition() == composition
                && undoManager != null
                && host.getUndoManager() == undoManager
                && LayerSelection.getInstance().getVersion() == sessionId
                && composition.getSelectedLayers().contains(layer);
    }

    /**
     * Tears down in a fixed order: detach the shape layout, lock the canvas so it cannot create a
     * new shape, drop canvas and selection listeners, then remove the canvas from whatever parent
     * holds it. resetShape is forwarded to the shape layout's detach.
     */
    public final void destroy(boolean resetShape) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        shapeLayout.detach(resetShape);
        pathView.lockEditing();
        pathView.clearListeners();
        host.getSelectionSource().removeListener(layoutListener);
        LayerSelection.getInstance().getListeners().removeListener(layersListener);
        if (pathView.getParent() instanceof ViewGroup) {
            ((ViewGroup) pathView.getParent()).removeView(pathView);
        }
    }

    @Override
    public void setActive(boolean active) {
        if (destroyed) {
            return;
        }
        // The first activation attaches and wires up everything; any later one only runs onResume.
        if (!attached) {
            attached = true;
            host.getOverlayContainer().addView(pathView);
            // updateEditorLayout can destroy this screen when it is already stale, so the
            // destroyed flag is checked again before enabling editing or registering listeners.
            updateEditorLayout();
            if (destroyed) {
                return;
            }
            pathView.setShapeEditEnable(true);
            pathView.setEditMode(editMode);
            shapeLayout.setActive(true);
            host.getSelectionSource().addListener(layoutListener);
            LayerSelection.getInstance().getListeners().addListener(layersListener);
        } else {
            onResume();
        }
        // Guard again because onResume may also have destroyed the screen through
        // updateEditorLayout.
        if (!destroyed) {
            pathView.setVisibility(VISIBLE);
            pathView.bringToFront();
        }
    }

    @Override
    public void onPause() {
        if (destroyed) {
            return;
        }
        // Saved before hiding so the same tool is active when the screen comes back.
        editMode = pathView.getEditMode();
        shapeLayout.onPause();
        pathView.setVisibility(GONE);
    }

    @Override
    public void onResume() {
        if (destroyed) {
            return;
        }
        // Re-fits the canvas first; it may destroy the screen, hence the second check.
        updateEditorLayout();
        if (destroyed) {
            return;
        }
        pathView.setEditMode(editMode);
        pathView.setShapeEditEnable(true);
        pathView.setVisibility(VISIBLE);
        pathView.bringToFront();
    }

    @Override
    public void onDestroy() {
        // The shape layout is asked to reset its shape only when the editing context is still
        // valid; a stale screen is detached without a reset.
        destroy(isStillCurrent());
    }

    @Override
    public Object getIdentifier() {
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    /**
     * Sizes the canvas to the host's track container and sets its scale to the zoom level times
     * the host's scroll offset, floored at 0.01 so the product never reaches zero; a stale context
     * destroys the screen instead.
     */
    public final void updateEditorLayout() {
        if (destroyed) {
            return;
        }
        if (!isStillCurrent()) {
            destroy(false);
            return;
        }
        View container = host.getTrackContainer();
        ViewGroup.LayoutParams params = pathView.getLayoutParams();
        params.width = container.getWidth();
        params.height = container.getHeight();
        pathView.setLayoutParams(params);
        pathView.setViewScaleXY(pathView.getViewScale()
                * Math.max(0.01f, host.getScrollOffset()));
        pathView.invalidate();
    }

    /**
     * Any change in the layer selection re-runs the validity check and tears the screen down when
     * it fails.
     */
    public final void onLayersChanged(List<Layer> added, List<Layer> removed) {
        if (!isStillCurrent()) {
            destroy(false);
        }
    }

    /**
     * Clears all shapes on the canvas and starts a fresh one; ignored after destroy or a
     * successful commit.
     */
    public void redrawPath() {
        if (destroyed || committed) {
            return;
        }
        pathView.setShapeValues(java.util.Collections.emptyList(),
                (com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext) layer.getKeyframeContext(), new PointF(), null);
        pathView.createInitialShape();
        pathView.setShapeEditEnable(true);
    }

    /**
     * Path editor drawn in composition space: it centres the composition in the track container,
     * scales by the editor zoom, then offsets by the layer anchor. Touch input is mapped back
     * through the same steps by the transform built in the first constructor.
     */
    public static final class MotionPathCanvasView extends PathEditView {
        public final EditorView editorView;
        public final Layer layer;
        public final Transformable matrixProvider;
        /**
         * Once set by lockEditing it is never cleared, so touches are refused and no shape is
         * created again.
         */
        public boolean editLocked;

        public MotionPathCanvasView(Context context, EditorView editorView, Layer layer) {
            this(context, editorView, layer, new Transformable() {
                // An identity matrix that is never changed, so the parent transform is a no-op and
                // only setTranslation maps points.
                public final Matrix matrix = new Matrix();

                @Override
                public Matrix getParentMatrix() {
                    return matrix;
                }

                @Override
                public boolean isAnimating() {
                    return true;
                }

                // Converts a touch point in container coordinates to layer space.
                @Override
                public void setTranslation(PointF translation) {
                    // Mirrors getViewScale: zero, negative, NaN and infinite zoom all fall back to
                    // 1 so the division below stays finite.
                    float scale = editorView.getZoomLevel();
                    if (!(scale > 0) || !Float.isFinite(scale)) {
                        scale = 1;
                    }
                    MySize layerSize = editorView.getComposition().getSize();
                    View container = editorView.getTrackContainer();
                    PointF anchor = MotionPathEditView.getLayerAnchor(layer);
                    MySize compSize = layer.getComposition().getSize();
                    // Inverse of onDraw. With a 1000 px wide container, an 800 px wide
                    // composition, zoom 2, anchor x 0.5 and composition width 800, a touch at x
                    // 300 maps to (300 - 100) / 2 - 400 = -300. The centring offset uses integer
                    // division when both sizes are ints.
                    translation.set(
                            (translation.x - (container.getWidth()
                                    - layerSize.width) / 2) / scale
                                    - anchor.x * compSize.width,
                            (translation.y - (container.getHeight()
                                    - layerSize.height) / 2) / scale
                                    - anchor.y * compSize.height);
                }
            });
        }

        public MotionPathCanvasView(Context context, EditorView editorView, Layer layer,
                                    Transformable matrixProvider) {
            super(context, matrixProvider);
            this.editorView = editorView;
            this.layer = layer;
            this.matrixProvider = matrixProvider;
        }

        /**
         * Mode 0 and disabled shape editing stop further changes; ensureShapeExists and
         * onTouchEvent then check the flag.
         */
        public void lockEditing() {
            editLocked = true;
            setEditMode(0);
            setShapeEditEnable(false);
        }

        @Override
        public void ensureShapeExists() {
            if (editLocked) {
                return;
            }
            super.ensureShapeExists();
        }

        /**
         * Editor zoom level, or 1 when it is not a positive finite number.
         */
        public float getViewScale() {
            float scale = editorView.getZoomLevel();
            return scale > 0 && Float.isFinite(scale) ? scale : 1;
        }

        /**
         * Left empty so points are not clamped to the canvas bounds.
         */
        @Override
        public void clampPointToCanvas(Canvas canvas) {
        }

        @Override
        public void onDraw(Canvas canvas) {
            int saveCount = canvas.save();
            MySize layerSize = editorView.getComposition().getSize();
            View container = editorView.getTrackContainer();
            // First centres the composition in the container, then scales, then shifts by anchor
            // times composition size, the reverse of setTranslation's order; save and
            // restoreToCount keep these transforms from leaking to later drawing.
            canvas.translate((container.getWidth() - layerSize.width) / 2,
                    (container.getHeight() - layerSize.height) / 2);
            float scale = getViewScale();
            canvas.scale(scale, scale);
            PointF anchor = MotionPathEditView.getLayerAnchor(layer);
            MySize compSize = layer.getComposition().getSize();
            canvas.translate(anchor.x * compSize.width, anchor.y * compSize.height);
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false lets the touch go to views below while editing is locked or
            // disabled.
            if (editLocked || !isShapeEditEnabled()) {
                return false;
            }
            PointF point = new PointF(event.getX(), event.getY());
            ViewGroup container = editorView.getTrackContainer();
            // When the container is zoomed, the raw view coordinates are first mapped to its
            // unzoomed content.
            if (container instanceof ZoomableRelativeLayout
                    && ((ZoomableRelativeLayout) container).isZoomed()) {
                point = ((ZoomableRelativeLayout) container).mapToContent(
                        point.x, point.y, false);
            }
            TouchListener listener = getTouchListener();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops parents from stealing the rest of the gesture, such as for scrolling,
                    // once a stroke starts here.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return listener.onDown(point.x, point.y);
                case MotionEvent.ACTION_MOVE:
                    return listener.onMove(point.x, point.y);
                case MotionEvent.ACTION_UP:
                    return listener.onUp(point.x, point.y);
                case MotionEvent.ACTION_CANCEL:
                    return listener.onCancel();
            }
            // Other actions, such as extra pointers, are consumed without being forwarded.
            return true;
        }
    }
}
