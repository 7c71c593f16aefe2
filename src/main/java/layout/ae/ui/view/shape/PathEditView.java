/*
 * Provides an Android view for editing mask shapes. It keeps a list of EditableShape items and one
 * NodeState selection (curClickResult), turns touch events from its TouchHandler into vertex,
 * control-point, translate, scale and rotate edits, and reports each step to ShapeEditListener
 * callbacks through an ActionDispatcher. Shapes are loaded by setShapeValues or seeded by
 * createInitialShape, and vertex positions are also recorded in two integer-keyed maps so onDraw
 * can draw dashed alignment guides, which a ResetTimerTask hides two seconds after the latest
 * showGuideAt call. editMode and addMode decide whether touches transform the selected shape, move
 * its nodes, or extend an open path from a preview line. The parent Transformable supplies the
 * matrix applied to shapes and is held only weakly, so it must stay reachable while the view is
 * used.
 */
package layout.ae.ui.view.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.airbnb.lottie.model.content.CircleShapeData;
import com.airbnb.lottie.model.content.RectShapeData;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.persist.MutipleCubicShapeDatas;
import com.elrirel.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CanvasHelper;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import layout.ae.persist.IdGenerator;
import layout.ae.ui.view.TouchListener;

import app.async.HideListener;

import app.geometry.MathUtils;

import app.shape.CircleShape;
import app.shape.EditableShape;
import app.shape.ImageShape;
import app.shape.MaskItem;
import app.shape.NodeState;
import app.shape.RectShape;
import app.shape.ShapePath;
import app.shape.Transformable;
import app.shape.VertexIds;

public class PathEditView extends View {

    /**
     * Dashed green stroke for the alignment guides; onDraw sets its stroke width on every frame
     * from viewScale, so the width set here is never the one drawn.
     */
    public static final Paint alignPaint;
    /**
     * Red stroke used for the cross drawn at the end of the add-vertex preview line.
     */
    public static final Paint handlePaint;
    /**
     * Light gray stroke for the preview line drawn from addLineStart to addLineEnd while a vertex
     * is being added.
     */
    public static final Paint linePaint;
    /**
     * Distance a pointer must travel from the touch-down point before a drag starts; with a
     * density of 2 this is 6 pixels in each axis.
     */
    public static final float touchSlop;

    static {
        alignPaint = new Paint();
        alignPaint.setStyle(Paint.Style.STROKE);
        alignPaint.setColor(Color.GREEN);
        // Dash and gap are both 5 dp, so the guide line alternates equal drawn and empty runs.
        float length = 5 * AppUtils.getDensity();
        float space = 5 * AppUtils.getDensity();
        alignPaint.setStyle(Paint.Style.STROKE);
        alignPaint.setPathEffect(new DashPathEffect(new float[] { length, space }, 0));
        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.STROKE);
        int v = Color.rgb(218, 31, 38);
        handlePaint.setColor(v);
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);
        touchSlop = 3 * AppUtils.getDensity();
    }

    /**
     * Plain value with a getter and setter; nothing in this view reads it.
     */
    public int vertexType = 0;
    /**
     * Diagonal offset between the last added vertex and the preview end point: with a density of
     * 2, a vertex at (100,100) puts addLineEnd at (120,120).
     */
    public static final float DEFAULT_OFFSET = 10 * AppUtils.getDensity();
    /**
     * Pending hide of the guides; showGuideAt replaces it on every call and clearGuides or
     * ResetTimerTask cancels it and sets it back to null.
     */
    public Timer resetTimer;
    /**
     * Last pointer position that passed the slop check; handleTouch compares new moves against it
     * before any drag has started.
     */
    public float lastTouchX;
    public float lastTouchY;
    public boolean showPathOutline;
    /**
     * Mode 0 makes a touch-down go to startTouchAction (transform handles); any other value goes
     * to selectVertexAt, and the value is also passed to the shapes for picking and drawing.
     */
    public int editMode = 2;
    public final List<EditableShape> shapeItems = new ArrayList<>();
    public boolean hasPendingUpdate;
    /**
     * The single current selection: the shape being edited, its selected curve and point, and a
     * state flag read by the touch and drag code; null means nothing is selected.
     */
    public NodeState curClickResult;
    /**
     * Curve parameter of the split preview, or -1 when there is none; cancelSplitPreview and
     * computeSplitPoint rely on that sentinel.
     */
    public float splitParam = -1.0F;
    public PointF splitPoint;
    /**
     * When true, removeVertex refuses to take a vertex from a closed shape that has exactly three.
     */
    public boolean shapeMustClose = true;
    public boolean showVertexHandles = true;
    /**
     * 0 means no vertex is being added; 1 appends at addLineEnd and 2 prepends there, as used by
     * addVertexAtCurrent and setAddMode.
     */
    public int addMode = 0;
    /**
     * Gates handleTouch, hitTest and onDraw; setEditMode turns it on for every non-zero mode.
     */
    public boolean shapeEditEnabled = false;
    public OnVertexClickListener clickListener;
    public boolean showTransformBorder;
    public TouchHandler touchListener;
    /**
     * Start and end of the add-vertex preview line; addLineEnd is nudged by moveAddEndPoint and
     * clamped to the canvas in onDraw.
     */
    public PointF addLineStart = new PointF();
    public PointF addLineEnd = new PointF();
    /**
     * Weak reference to the parent; every getShapeParent caller dereferences the result directly,
     * so the parent must outlive this view.
     */
    public WeakReference<Transformable> shapeParentRef;
    public ActionDispatcher<OnPathEditViewListener> pathEditListenerWrapper = new ActionDispatcher<>();
    public ActionDispatcher<ShapeEditListener> shapeEditListenerWrapper = new ActionDispatcher<>();
    /**
     * Id of the shape to select after a reload; setShapeValues falls back to the first shape when
     * it is still -1.
     */
    public int pendingShapeId = -1;
    /**
     * Zoom factor passed to shapes as their width and used to keep guide strokes thin when zoomed
     * in.
     */
    public float viewScale = 1.0f;

    /**
     * Snapshots for the current gesture, created lazily on first use and reused for later gestures
     * rather than cleared.
     */
    public DragState dragState;
    public RotateState rotateState;
    public ScaleState scaleState;
    public final RectF bounds = new RectF();
    /**
     * Reused holder for the drag position of the state-three branch, so no PointF is allocated per
     * move.
     */
    public final PointF touchPoint = new PointF();
    // guide points bucketed by their integer x and y coordinates
    public Map<Integer, List<PointF>> pointsByX = new HashMap();
    public Map<Integer, List<PointF>> pointsByY = new HashMap();
    /**
     * When true onDraw draws guides through guidePoint; showGuideAt sets it and the timer or
     * clearGuides clears it.
     */
    public boolean showGuides = false;
    public PointF guidePoint = new PointF();
    /**
     * Chosen on touch-down by startTouchAction: 2 translate, 3 uniform scale, 4 rotate, 5
     * horizontal scale, 6 vertical scale; 0 means no handle was hit.
     */
    public int dragMode = 0;
    /**
     * Set on the first move past touchSlop; the end-of-gesture callbacks on release only fire when
     * it is true.
     */
    public boolean hasMoved = false;
    public boolean isTouching = false;
    public boolean smoothCurves = true;

    public PathEditView(Context context, Transformable shapeParent) {
        super(context);
        this.touchListener = new TouchHandler();
        this.shapeParentRef = new WeakReference<>(shapeParent);
        this.init();
        setSoftwareLayer(this);
    }

    public static boolean isSamePoint(PointF a, PointF b) {
        return Math.abs(a.x - b.x) < 1 && Math.abs(a.y - b.y) < 1;
    }

    /**
     * Switches the view to a software layer, so its drawing happens on the CPU rather than in a
     * hardware layer.
     */
    public static void setSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public final void init() {
    }

    /**
     * Routes one pointer event; nothing happens while editing is disabled. A down starts the
     * gesture, moves drive dragSelection once past the slop, and the release sends hit and end
     * callbacks for the current selection.
     */
    public void handleTouch(float x, float y, int action) {
        if (!this.shapeEditEnabled) {
            return;
        } else {
            if (action == android.view.MotionEvent.ACTION_DOWN) {
                this.isTouching = true;
                this.hasMoved = false;
                this.onTouchDown(x, y);
            }

            if (action == android.view.MotionEvent.ACTION_MOVE) {
                // Small jitter after touch-down is dropped: with touchSlop 6, a move from
                // (100,100) to (104,103) is ignored, while (107,100) starts the drag; after that
                // every move passes.
                if (!this.hasMoved && Math.abs(this.lastTouchX - x) < touchSlop && Math.abs(this.lastTouchY - y) < touchSlop) {
                    return;
                } else {
                    this.hasMoved = true;
                    this.lastTouchX = x;
                    this.lastTouchY = y;
                    this.dragSelection(x, y);
                    return;
                }
            } else {
                if (action == android.view.MotionEvent.ACTION_UP) {
                    this.isTouching = false;

                    // onHitChanged fires for every release with a selection, even without
                    // movement. The shape is committed before the end callbacks run.
                    if (this.curClickResult != null) {
                        this.shapeEditListenerWrapper.forEachListener((l) -> l.onHitChanged(this.curClickResult));

                        // A state-three selection has its path rebuilt and is reported with
                        // onShapeChanged on every release, before the end callbacks below.
                        if (this.curClickResult.isStateThree()) {
                            this.curClickResult.shape.updatePath();
                            this.curClickResult.shape.invalidate();
                            EditableShape shape = this.curClickResult.shape;
                            this.shapeEditListenerWrapper.forEachListener((l) -> l.onShapeChanged(shape, Layer.LayerChangedFrom.UserAction));
                        }
                    }

                    // Picks one end callback from the selection state: three gives onPointDragEnd,
                    // four onTranslateEnd, seven onCurveEditEnd, zero, control point or two give
                    // onEndChangeVertex, and five, six, eight, nine, ten, eleven or twelve give
                    // onShapeEditEnd; each only after real movement.
                    if (this.curClickResult != null) {
                        EditableShape shape = this.curClickResult.shape;
                        if (this.curClickResult.isStateThree()) {
                            if (this.hasMoved) {
                                this.shapeEditListenerWrapper.forEachListener((l) -> l.onPointDragEnd(shape, Layer.LayerChangedFrom.UserAction));
                            }
                        } else if (this.curClickResult.isStateFour()) {
                            if (this.hasMoved) {
                                this.shapeEditListenerWrapper.forEachListener((l) -> l.onTranslateEnd(shape, Layer.LayerChangedFrom.UserAction));
                            }
                        } else if (!this.curClickResult.isStateFive() && !this.curClickResult.isStateEleven() && !this.curClickResult.isStateNine() && !this.curClickResult.isStateSix() && !this.curClickResult.isStateTen() && !this.curClickResult.isStateTwelve() && !this.curClickResult.isStateEight()) {
                            if (this.curClickResult.isStateSeven()) {
                                if (this.hasMoved) {
                                    this.shapeEditListenerWrapper.forEachListener((l) -> l.onCurveEditEnd(shape, Layer.LayerChangedFrom.UserAction));
                                }
                            } else if (this.curClickResult.isStateZero() || this.curClickResult.isControlPointActive() || this.curClickResult.isStateTwo()) {
                                if (this.hasMoved) {
                                    this.shapeEditListenerWrapper.forEachListener((l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                                }
                            }
                        } else if (this.hasMoved) {
                            this.shapeEditListenerWrapper.forEachListener((l) -> l.onShapeEditEnd(shape, Layer.LayerChangedFrom.UserAction));
                        }
                    }
                }

            }
        }
    }

    /**
     * Applies one move to the current selection according to its state and dragMode; it does
     * nothing unless a gesture is active and something is selected, and finishes by invalidating
     * the selected shape.
     */
    public void dragSelection(float x, float y) {
        if (this.curClickResult == null || !this.isTouching) {
            return;
        }

        // Dragging a vertex only works outside mode 0 and on curved shapes; the guide entry is
        // removed before the node moves and re-added after, so the guide maps track its new
        // position.
        if (this.curClickResult.isStateZero()) {
            if (this.editMode != 0) {
                if (this.curClickResult.shape.isCurved()) {
                    this.removeGuidePoint(this.curClickResult.point.x, this.curClickResult.point.y);
                    this.curClickResult.shape.updateNode(this.curClickResult.point, x, y, this.curClickResult);
                    this.addGuidePoint(this.curClickResult.point);
                    this.showGuideAt(this.curClickResult.point.x, this.curClickResult.point.y);
                    EditableShape shape = this.curClickResult.shape;
                    // Vertex-change events are sent only once the shape has at least two vertices.
                    if (shape.getVertexCount() >= 2) {
                        this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeVertexChange"), (l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
                    }
                }
            }
        } else if (this.curClickResult.isStateThree()) {
            this.touchPoint.set(x, y);
            this.curClickResult.shape.moveTo(this.touchPoint);
            this.curClickResult.shape.setPosition(this.touchPoint.x, this.touchPoint.y);
            return;
        } else if (this.curClickResult.isControlPointActive()) {
            // Control handles move only in edit mode 2; smoothCurves is passed through to the
            // shape.
            if (this.editMode == 2 && this.curClickResult.shape.isCurved()) {
                ((MaskItem) this.curClickResult.shape).moveNode(this.curClickResult.point, x, y, this.curClickResult, this.smoothCurves);
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeVertexChange"), (l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
            }
        } else if (this.curClickResult.isStateFour()) {
            // The state is created here only when startTouchAction did not prepare it for this
            // gesture.
            if (this.dragState == null) {
                this.dragState = new DragState();
                this.dragState.lastX = x;
                this.dragState.lastY = y;
                this.dragState.startX = this.curClickResult.shape.getCenter().x;
                this.dragState.startY = this.curClickResult.shape.getCenter().y;
            }

            float deltaX = x - this.dragState.lastX;
            float deltaY = y - this.dragState.lastY;
            this.dragState.lastX = x;
            this.dragState.lastY = y;
            float newX = this.curClickResult.shape.getCenter().x + deltaX;
            float newY = this.curClickResult.shape.getCenter().y + deltaY;
            this.curClickResult.shape.setPointXY(newX, newY);
            EditableShape shape = this.curClickResult.shape;
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onTranslate"), (l) -> l.onTranslate(shape, Layer.LayerChangedFrom.UserAction));
        } else {
            float ratio;
            // Scale factors are always relative to the snapshot taken on touch-down, so the result
            // does not drift over many moves; e.g. a base scale of 2 and a ratio of 1.5 give 3.
            if (this.dragMode == 3 && this.scaleState != null) {
                ratio = this.getScaleRatio(this.scaleState.origin, this.scaleState.touchStart, x, y);
                float scaleX = this.scaleState.baseScaleX * ratio;
                float scaleY = this.scaleState.baseScaleY * ratio;
                this.curClickResult.shape.offsetBy(scaleX, scaleY);
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onScale"), (l) -> l.onScale(shape, Layer.LayerChangedFrom.UserAction));
            } else if (this.dragMode == 6 && this.scaleState != null) {
                ratio = this.getVerticalScale(this.scaleState.origin, this.scaleState.touchStart, x, y);
                float scaleY = this.scaleState.baseScaleY * ratio;
                this.curClickResult.shape.offsetBy(this.scaleState.baseScaleX, scaleY);
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onScale"), (l) -> l.onScale(shape, Layer.LayerChangedFrom.UserAction));
            } else if (this.dragMode == 5 && this.scaleState != null) {
                ratio = this.getHorizontalScale(this.scaleState.origin, this.scaleState.touchStart, x, y);
                float scaleX = this.scaleState.baseScaleX * ratio;
                this.curClickResult.shape.offsetBy(scaleX, this.scaleState.baseScaleY);
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onScale"), (l) -> l.onScale(shape, Layer.LayerChangedFrom.UserAction));
            } else if (this.dragMode == 4 && this.rotateState != null) {
                float angle = this.computeRotation(this.rotateState.startAngle, this.rotateState.center, this.rotateState.startTouch, x, y);
                this.curClickResult.shape.setRotation(angle);
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onRotate"), (layer) -> layer.onRotate(shape, Layer.LayerChangedFrom.UserAction));
            }
        }

        this.curClickResult.shape.invalidate();
    }

    /**
     * Records the touch-down point as the slop reference, clears the drag mode and movement flag,
     * then lets mode 0 pick a transform handle and other modes pick a vertex or control point.
     */
    public void onTouchDown(float x, float y) {
        this.lastTouchX = x;
        this.lastTouchY = y;
        this.dragMode = 0;
        this.hasMoved = false;
        if (this.editMode == 0) {
            this.startTouchAction(x, y);
        } else {
            this.selectVertexAt(x, y);
        }

    }

    /**
     * Hides the guides immediately and cancels any pending hide so an old timer cannot fire later.
     */
    public void clearGuides() {
        if (this.resetTimer != null) {
            this.resetTimer.cancel();
            this.resetTimer = null;
        }

        this.showGuides = false;
        this.invalidate();
    }

    /**
     * In edit mode 2 the current selection is returned without testing the point; otherwise only
     * the selected shape is tested, and null comes back when editing is off or nothing is
     * selected.
     */
    public NodeState hitTest(float x, float y) {
        if (!this.shapeEditEnabled) {
            return null;
        } else if (this.editMode == 2) {
            return this.curClickResult;
        } else {
            return this.curClickResult == null ? null : this.hitTestShape(this.curClickResult.shape, x, y);
        }
    }

    public NodeState hitTestShape(EditableShape shape, float x, float y) {
        return shape.pickVertex(x, y, this.editMode);
    }

    /**
     * Locks the shape in every mode except 0 before drawing it with the current selection.
     */
    public void drawShape(Canvas canvas, EditableShape shape) {
        shape.setLocked(this.editMode != 0);
        shape.drawShape(canvas, this.curClickResult, this.editMode);
    }

    public boolean isAddModeActive() {
        return this.addMode != 0;
    }

    public boolean isShapeEditEnabled() {
        return this.shapeEditEnabled;
    }

    /**
     * Moves the preview end point by a delta only while adding to an open shape; clamping to the
     * canvas happens later in onDraw.
     */
    public void moveAddEndPoint(float deltaX, float deltaY) {
        if (this.curClickResult != null && this.curClickResult.shape != null && !this.curClickResult.shape.isClosed() && this.addMode != 0) {
            this.addLineEnd.x += deltaX;
            this.addLineEnd.y += deltaY;
            this.showGuideAt(this.addLineEnd.x, this.addLineEnd.y);
            this.invalidate();
        }
    }

    /**
     * Moves one of the two control handles of the selected curve; a straight-line segment is left
     * alone.
     */
    public void adjustCurveControl(boolean isControlPoint1, float x, float y) {
        if (this.curClickResult != null && this.curClickResult.curveData != null && !this.curClickResult.curveData.isLine()) {
            this.curClickResult.shape.applyNode(this.curClickResult, isControlPoint1, x, y);
            EditableShape shape = this.curClickResult.shape;
            this.shapeEditListenerWrapper.forEachListener((l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
            this.invalidate();
        }
    }

    /**
     * Moves a vertex of the shape with this id to (x,y): any split preview is cancelled first, the
     * guide entry at the mapped old vertex position is dropped, and the new position is added as a
     * guide and shown.
     */
    public void moveVertexById(int id, CubicCurveData oldCurve, float x, float y) {
        EditableShape shape = this.getShapeById(id);
        this.cancelSplitPreview(false);
        if (shape != null) {
            PointF oldPoint = shape.mapPoint(oldCurve.getVertex().x, oldCurve.getVertex().y);
            this.removeGuidePoint(oldPoint.x, oldPoint.y);
            shape.setCurveData(oldCurve, x, y);
            PointF newPoint = new PointF(x, y);
            shape.setOrigin(newPoint);
            this.addGuidePoint(newPoint);
            this.showGuideAt(newPoint.x, newPoint.y);
            this.shapeEditListenerWrapper.forEachListener((l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
            this.invalidate();
        } else {
            AppLogger.error("MaskEditView", "failed find shape by id:%d", id);
        }

    }

    /**
     * Returns the result of copyCurve on the selected curve; with no selected curve it shows a
     * toast asking for a vertex and returns null.
     */
    public CubicCurveData getPreviousVertex() {
        if (this.curClickResult != null && this.curClickResult.curveData != null) {
            CubicCurveData curveData = this.curClickResult.curveData;
            return this.curClickResult.shape.copyCurve(curveData);
        } else {
            Toast toast = Toast.makeText(this.getContext(), R.string.pathedit_selectvertexfirst, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return null;
        }
    }

    /**
     * Opens a closed selected shape by calling reset() between onStartChangeVertex and
     * onEndChangeVertex; an already open shape is only logged.
     */
    public void openShape() {
        NodeState result = this.getCurClickResult();
        if (result != null && result.shape != null) {
            if (!result.shape.isClosed()) {
                AppLogger.error("MaskEditView", "shape is open");
            } else {
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onStartChangeVertex"), (l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                result.shape.reset();
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeVertexChange"), (l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onEndChangeVertex"), (l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                this.invalidate();
            }
        } else {
            AppLogger.error("MaskEditView", "hitest or shape is null");
        }
    }

    /**
     * Returns the result of flipCurve on the selected curve; with no selected curve it shows the
     * same toast and returns null.
     */
    public CubicCurveData getNextVertex() {
        if (this.curClickResult != null && this.curClickResult.curveData != null) {
            CubicCurveData curveData = this.curClickResult.curveData;
            return this.curClickResult.shape.flipCurve(curveData);
        } else {
            Toast toast = Toast.makeText(this.getContext(), R.string.pathedit_selectvertexfirst, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return null;
        }
    }

    /**
     * Deletes the selected vertex; a shape with a single vertex is removed from the list
     * altogether and the selection cleared.
     */
    public void deleteSelectedVertex() {
        if (this.curClickResult == null || this.curClickResult.curveData == null) {
            Toast toast = Toast.makeText(this.getContext(), R.string.pathedit_selectvertexfirst, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        if (this.curClickResult != null) {
            PointF point = this.curClickResult.point;
            this.removeGuidePoint(point.x, point.y);
            int vertexNo = this.curClickResult.curveData.vertexNo;
            if (this.curClickResult.shape.getVertexCount() == 1) {
                EditableShape shape = this.curClickResult.shape;
                this.shapeItems.remove(shape);
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeRemoved"), (l) -> l.onShapeRemoved(shape));
                this.curClickResult = null;
                this.invalidate();
            } else {
                this.removeVertex(this.curClickResult.shape, vertexNo, point);
            }

            // Re-running setAddMode with the current mode re-anchors the preview line at the
            // shape's new end, or drops to mode 0 when the selection is gone or the shape is
            // closed.
            this.setAddMode(this.addMode);
        }

    }

    public void addListener(ShapeEditListener listener) {
        this.shapeEditListenerWrapper.addListener(listener);
    }

    /**
     * With shapeMustClose, a closed shape with exactly three vertices refuses the deletion and
     * shows a toast.
     */
    public void removeVertex(EditableShape shape, int vertexIndex, PointF point) {
        if (this.shapeMustClose && shape.getVertexCount() == 3 && shape.isClosed()) {
            Toast toast = Toast.makeText(this.getContext(), R.string.atleast3vertex, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The curves found near the point are reported to listeners through onVerticesRemoved;
            // when none are found no event fires but the view still redraws.
            List pairs = shape.findCurvesNear(point);
            if (pairs != null && pairs.size() > 0) {
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onVerticesRemoved"), (l) -> l.onVerticesRemoved(shape, pairs));
            }

            this.invalidate();
        }
    }

    /**
     * Removes one stored guide point from both maps; buckets are found by truncating to int (10.9
     * gives 10) and entries must match x and y exactly, so only the first exact match per bucket
     * goes.
     */
    public void removeGuidePoint(float x, float y) {
        List<PointF> points = (List) this.pointsByX.get((int) x);
        int index;
        if (points != null) {
            index = 0;
            Iterator vertexX = points.iterator();

            while (vertexX.hasNext()) {
                PointF point = (PointF) vertexX.next();
                if (point.x == x && y == point.y) {
                    points.remove(index);
                    break;
                }

                ++index;
            }
        }

        points = (List) this.pointsByY.get((int) y);
        if (points != null) {
            index = 0;
            Iterator vertexY = points.iterator();

            while (vertexY.hasNext()) {
                PointF point = (PointF) vertexY.next();
                if (point.x == x && y == point.y) {
                    points.remove(index);
                    break;
                }

                ++index;
            }
        }

    }

    /**
     * Empties the shape list and the selection but leaves the guide maps untouched.
     */
    public void clearShapes() {
        this.shapeItems.clear();
        this.curClickResult = null;
    }

    public void createDefaultShape() {
        this.createInitialShape();
    }

    /**
     * Uses getPreviousVertex to find the vertex to move to and selects it by shape id and number,
     * then marks the selection state one; nothing happens while control point 1 is active.
     */
    public void selectNextVertex() {
        if (this.curClickResult != null) {
            if (!this.curClickResult.isControlPoint1Active()) {
                CubicCurveData curveData = this.getPreviousVertex();
                if (curveData != null) {
                    this.selectVertex(this.curClickResult.shape.getId(), curveData.vertexNo);
                    this.curClickResult.setStateOne();
                    this.invalidate();
                } else {
                    AppLogger.error("MaskEditView", "select ctr0 ,but nextvertex is not found");
                }
            }
        }
    }

    /**
     * When control point 1 is active the selection moves to the curve returned by getNextVertex;
     * afterwards any state other than one is set to thirteen.
     */
    public void selectPreviousVertex() {
        if (this.curClickResult != null) {
            if (this.curClickResult.isControlPoint1Active()) {
                CubicCurveData curveData = this.getNextVertex();
                if (curveData != null) {
                    this.selectVertex(this.curClickResult.shape.getId(), curveData.vertexNo);
                }
            }

            if (!this.curClickResult.isStateOne()) {
                this.curClickResult.setStateThirteen();
                this.invalidate();
            }
        }
    }

    /**
     * Re-selects a shape while keeping the selected vertex number if that shape is already
     * selected; otherwise -1 is passed, which selects the shape without a vertex.
     */
    public boolean selectShape(int shapeId) {
        int vertexIndex = -1;
        if (this.curClickResult != null && this.curClickResult.shape.getId() == shapeId && this.curClickResult.curveData != null) {
            vertexIndex = this.curClickResult.curveData.vertexNo;
        }

        return this.selectVertex(shapeId, vertexIndex);
    }

    /**
     * Finds the shape with this id and makes a node of it the selection. A missing id clears the
     * selection, remembers the id as pending and returns false.
     */
    public boolean selectVertex(int shapeId, int vertexIndex) {
        EditableShape targetShape = null;
        Iterator vertices = this.shapeItems.iterator();

        while (vertices.hasNext()) {
            EditableShape targetVertex = (EditableShape) vertices.next();
            if (targetVertex.getId() == shapeId) {
                targetShape = targetVertex;
                break;
            }
        }

        if (targetShape == null) {
            AppLogger.error("MaskEditView", "failed to find shape for id:%d", shapeId);
            this.pendingShapeId = shapeId;
            this.curClickResult = null;
            this.invalidate();
            return false;
        } else {
            // Selecting a vertex stops adding; picking the vertex already selected only resets its
            // state.
            if (vertexIndex >= 0) {
                this.setAddMode(0);
                if (this.curClickResult != null && this.curClickResult.shape != null && this.curClickResult.shape.getId() == shapeId && this.curClickResult.curveData != null && this.curClickResult.curveData.vertexNo == vertexIndex) {
                    this.curClickResult.setStateIdle();
                    AppLogger.error("MaskEditView", "current vertex is the selected ,just click");
                    return true;
                }
            }

            this.pendingShapeId = shapeId;
            // For a shape that is already selected, the existing selection is reused and returned
            // early when its state matches the mode: idle or editable outside mode 0, any other
            // state in mode 0.
            if (this.curClickResult != null && this.curClickResult.shape.getId() == shapeId) {
                AppLogger.error("MaskEditView", "current shape is selected, just try to select vertex");
                if (vertexIndex != -1) {
                    this.curClickResult = this.curClickResult.shape.getNode(vertexIndex);
                }

                if (this.curClickResult.isIdleOrEditable()) {
                    if (this.editMode != 0) {
                        this.invalidate();
                        return true;
                    }
                } else if (this.editMode == 0) {
                    this.invalidate();
                    return true;
                }
            }

            // Otherwise the selection is rebuilt from the shape's getNode for the requested vertex
            // index.
            this.curClickResult = null;
            vertices = this.shapeItems.iterator();

            while (vertices.hasNext()) {
                EditableShape shape = (EditableShape) vertices.next();
                if (shape.getId() == shapeId) {
                    targetShape = shape;
                    break;
                }
            }

            this.curClickResult = targetShape.getNode(vertexIndex);
            this.invalidate();
            return true;
        }
    }

    /**
     * Splits at the point stored by computeSplitPoint; returns false when there is no preview
     * point.
     */
    public boolean splitAtSelectedPoint() {
        if (this.splitPoint == null) {
            AppLogger.error("MaskEditView", "splitVVertex is null");
            return false;
        } else {
            this.splitShapeAt(this.splitParam, this.splitPoint);
            return true;
        }
    }

    /**
     * Computes and stores the point at parameter param on the selected curve for the split
     * preview; asking again for the same parameter returns null without recomputing.
     */
    public PointF computeSplitPoint(float param) {
        if (this.splitParam == param) {
            return null;
        } else {
            this.splitPoint = null;
            this.splitParam = param;
            if (this.curClickResult != null && this.curClickResult.curveData != null) {
                PointF result = this.curClickResult.shape.getPointOnCurve(param, this.curClickResult.curveData, true);
                this.splitPoint = result;
                this.invalidate();
                return result;
            } else {
                Toast toast = Toast.makeText(this.getContext(), R.string.pathedit_selectvertexfirst, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return null;
            }
        }
    }

    /**
     * Adds a vertex at the preview end point, only for MaskItem shapes: addMode 1 appends it with
     * addLine and addMode 2 prepends it with prependVertex. The new vertex becomes the selection
     * and a guide, and the preview restarts there with its end DEFAULT_OFFSET away on both axes.
     */
    public void addVertexAtCurrent() {
        if (this.curClickResult != null && this.curClickResult.shape != null) {
            if (!(this.curClickResult.shape instanceof MaskItem)) {
                AppLogger.error("MaskEditView", "only pathitem support addvertex");
            } else {
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onStartChangeVertex"), (l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                MaskItem pathItem = (MaskItem) this.curClickResult.shape;
                if (1 == this.addMode) {
                    this.curClickResult.curveData = pathItem.addLine(new PointF(this.addLineEnd.x, this.addLineEnd.y));
                    this.curClickResult.point = new PointF(this.curClickResult.curveData.getVertex().x, this.curClickResult.curveData.getVertex().y);
                    this.curClickResult.shape.setOrigin(this.curClickResult.point);
                    this.curClickResult.setStateNone();
                    this.addGuidePoint(new PointF(this.curClickResult.point.x, this.curClickResult.point.y));
                    this.addLineStart.set(this.addLineEnd.x, this.addLineEnd.y);
                    this.addLineEnd.set(this.addLineStart.x + DEFAULT_OFFSET, this.addLineStart.y + DEFAULT_OFFSET);
                } else if (2 == this.addMode) {
                    this.curClickResult.curveData = pathItem.prependVertex(this.addLineEnd.x, this.addLineEnd.y);
                    this.curClickResult.point = new PointF(this.curClickResult.curveData.getVertex().x, this.curClickResult.curveData.getVertex().y);
                    this.curClickResult.shape.setOrigin(this.curClickResult.point);
                    this.curClickResult.setStateNone();
                    this.addGuidePoint(new PointF(this.curClickResult.point.x, this.curClickResult.point.y));
                    this.addLineStart.set(this.addLineEnd.x, this.addLineEnd.y);
                    this.addLineEnd.set(this.addLineStart.x + DEFAULT_OFFSET, this.addLineStart.y + DEFAULT_OFFSET);
                }

                // These events are sent even when addMode is 0 and no vertex was added.
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeVertexChange"), (l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onEndChangeVertex"), (l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                NodeState result = this.curClickResult;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeSelected"), (l) -> l.onShapeSelected(shape, true, result));
                this.invalidate();
            }
        } else {
            AppLogger.error("MaskEditView", "curClickResult or shape is null ");
        }
    }

    /**
     * Shows guides through (x,y) and restarts the hide countdown, so repeated calls keep the
     * guides visible until two seconds after the last one.
     */
    public void showGuideAt(float x, float y) {
        this.guidePoint.set(x, y);
        this.showGuides = true;
        if (this.resetTimer != null) {
            this.resetTimer.cancel();
        }

        // guides hide themselves after two seconds
        this.resetTimer = new Timer();
        this.resetTimer.schedule(new ResetTimerTask(this), 2000L);
    }

    public void registerListener(ShapeEditListener listener) {
        this.shapeEditListenerWrapper.registerListener(listener);
    }

    public void removeListener(ShapeEditListener listener) {
        this.shapeEditListenerWrapper.remove(listener);
    }

    /**
     * With keepPreview false the split parameter is reset to -1, the shape is asked for a point
     * with a null curve, and the selection returns to idle; with true the preview stays and the
     * selection is set to state two.
     */
    public void cancelSplitPreview(boolean keepPreview) {
        if (this.splitParam != -1.0F) {
            if (!keepPreview) {
                this.splitParam = -1.0F;
                if (this.curClickResult != null && this.curClickResult.shape != null) {
                    this.curClickResult.shape.getPointOnCurve(0.0F, null, false);
                    this.curClickResult.setStateIdle();
                    this.invalidate();
                }
            } else if (this.curClickResult != null) {
                this.curClickResult.setStateTwo();
            }
        }

    }

    /**
     * Splits the selected curve at param and point when the shape is editable. When splitCurve
     * returns a curve it becomes the selected vertex and a guide, and listeners get onVertexAdded
     * with the vertex number from transformCurve (0 if that returns null) followed by
     * onShapeSelected.
     */
    public void splitShapeAt(float param, PointF point) {
        if (this.curClickResult != null && this.curClickResult.curveData != null) {
            if (!this.curClickResult.shape.isEditable()) {
                Toast.makeText(this.getContext(), R.string.shape_notsupportsplit, Toast.LENGTH_SHORT).show();
            } else {
                this.curClickResult.curveData = this.curClickResult.shape.splitCurve(param, point, this.curClickResult.curveData);
                if (this.curClickResult.curveData != null) {
                    this.curClickResult.setStateIdle();
                    this.curClickResult.point = new PointF(this.curClickResult.curveData.getVertex().x, this.curClickResult.curveData.getVertex().y);
                    this.curClickResult.shape.setOrigin(this.curClickResult.point);
                    this.addGuidePoint(new PointF(this.curClickResult.point.x, this.curClickResult.point.y));
                    CubicCurveData newCurve = this.curClickResult.shape.transformCurve(this.curClickResult.curveData);
                    int vertexNo = newCurve != null ? newCurve.vertexNo : 0;
                    NodeState result = this.curClickResult;
                    this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(result.shape, "onVertexAdded"), (l) -> l.onVertexAdded(result.shape, vertexNo, param, result.curveData, Layer.LayerChangedFrom.UserAction));
                    this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(result.shape, "onShapeSelected"), (l) -> l.onShapeSelected(result.shape, true, result));
                }
            }
        } else {
            Toast toast = Toast.makeText(this.getContext(), R.string.pathedit_selectvertexfirst, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Stores the flag and passes it to the selected shape through setMirrored; onDraw applies it
     * to every shape on the next frame.
     */
    public void setShowVertexHandles(boolean visible) {
        this.showVertexHandles = visible;
        if (this.curClickResult != null) {
            this.curClickResult.shape.setMirrored(visible);
        }

        this.invalidate();
    }

    /**
     * Stores a copy of the point in both maps, keyed by the truncated x and y; the same copy
     * object is shared by the two buckets. An exact duplicate already in a bucket is not added
     * again.
     */
    public void addGuidePoint(PointF point) {
        List<PointF> toFlag = (List) this.pointsByX.get((int) point.x);
        PointF copy = new PointF(point.x, point.y);
        boolean exists;
        Iterator iterator;
        PointF p;
        if (toFlag == null) {
            toFlag = new ArrayList();
            this.pointsByX.put((int) point.x, toFlag);
            toFlag.add(copy);
        } else {
            exists = false;
            iterator = toFlag.iterator();

            while (iterator.hasNext()) {
                p = (PointF) iterator.next();
                if (p.equals(point)) {
                    exists = true;
                }
            }

            if (!exists) {
                toFlag.add(copy);
            }
        }

        toFlag = (List) this.pointsByY.get((int) point.y);
        if (toFlag == null) {
            toFlag = new ArrayList();
            this.pointsByY.put((int) point.y, toFlag);
            toFlag.add(copy);
        } else {
            exists = false;
            iterator = toFlag.iterator();

            while (iterator.hasNext()) {
                p = (PointF) iterator.next();
                if (p.equals(point)) {
                    exists = true;
                }
            }

            if (!exists) {
                toFlag.add(copy);
            }
        }

    }

    /**
     * Sends onStartChangeVertex for the shape with this id, or logs when no such shape exists; the
     * curve argument is not read.
     */
    public void notifyVertexEdit(int id, CubicCurveData curve) {
        EditableShape shape = this.getShapeById(id);
        if (shape == null) {
            AppLogger.error("MaskEditView", "failed find shape by id:%d", id);
        } else {
            this.shapeEditListenerWrapper.forEachListener((l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
        }
    }

    /**
     * Drops every guide point; setShapeValues calls it before registering the points of the new
     * shapes.
     */
    public void clearGuidePoints() {
        this.pointsByX.clear();
        this.pointsByY.clear();
    }

    /**
     * Same behaviour as notifyVertexEdit: onStartChangeVertex for the shape with this id, or a log
     * line.
     */
    public void notifyVertexEditStart(int id, CubicCurveData curve) {
        EditableShape shape = this.getShapeById(id);
        if (shape == null) {
            AppLogger.error("MaskEditView", "failed find shape by id:%d", id);
        } else {
            this.shapeEditListenerWrapper.forEachListener((l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
        }
    }

    public void clearListeners() {
        this.pathEditListenerWrapper.clear();
        this.shapeEditListenerWrapper.clear();
    }

    public void setHasPendingUpdate(boolean hasUpdate) {
        this.hasPendingUpdate = hasUpdate;
    }

    public int getAddMode() {
        return this.addMode;
    }

    public NodeState getCurClickResult() {
        return this.curClickResult;
    }

    /**
     * Returns the live preview end point, so changes by the caller move the preview directly.
     */
    public PointF getCurrentAddEndPos() {
        return this.addLineEnd;
    }

    public CubicCurveData getCurrentSelectedVertex() {
        return this.curClickResult != null ? this.curClickResult.curveData : null;
    }

    public EditableShape getCurrentShape() {
        return this.curClickResult != null ? this.curClickResult.shape : null;
    }

    public int getEditMode() {
        return this.editMode;
    }

    public ActionDispatcher<OnPathEditViewListener> getOnPathEditViewListenerWrapper() {
        return this.pathEditListenerWrapper;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<EditableShape> getShapeItems() {
        return this.shapeItems;
    }

    public Transformable getShapeParent() {
        return this.shapeParentRef != null ? this.shapeParentRef.get() : null;
    }

    public TouchListener getTouchListener() {
        return this.touchListener;
    }

    public int getVertexType() {
        return this.vertexType;
    }

    /**
     * Closes an open selected shape: adding stops and edit mode 2 is set before closePath, and the
     * change is wrapped in start, change and end vertex events; an already closed shape is only
     * logged.
     */
    public void closeShape() {
        NodeState result = this.getCurClickResult();
        if (result != null && result.shape != null) {
            if (result.shape.isClosed()) {
                AppLogger.error("MaskEditView", "shape is closed");
            } else {
                EditableShape shape = this.curClickResult.shape;
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onStartChangeVertex"), (l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                this.setAddMode(0);
                this.setEditMode(2);
                result.shape.closePath();
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeVertexChange"), (l) -> l.onShapeVertexChange(shape, Layer.LayerChangedFrom.UserAction));
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onEndChangeVertex"), (l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                this.invalidate();
            }
        } else {
            AppLogger.error("MaskEditView", "hitest or shape is null");
        }
    }

    public void setShowPathOutline(boolean showPathOutline) {
        this.showPathOutline = showPathOutline;
    }

    /**
     * Keeps the preview end inside the canvas: on a 1080-pixel-wide canvas x 1200 becomes 1079 and
     * x -5 becomes 0; the same is done for y with the height.
     */
    public void clampPointToCanvas(Canvas canvas) {
        if (this.addLineEnd.x > (float) canvas.getWidth()) {
            this.addLineEnd.x = (float) (canvas.getWidth() - 1);
        }

        if (this.addLineEnd.x < 0.0F) {
            this.addLineEnd.x = 0.0F;
        }

        if (this.addLineEnd.y > (float) canvas.getHeight()) {
            this.addLineEnd.y = (float) (canvas.getHeight() - 1);
        }

        if (this.addLineEnd.y < 0.0F) {
            this.addLineEnd.y = 0.0F;
        }

    }

    /**
     * Sends start and end vertex events around a check of the selected vertex number with
     * hasVertex; only when that check passes are listeners told of a vertex change, the view
     * redrawn, and true returned.
     */
    public boolean convertSelectedVertex() {
        if (this.curClickResult != null && this.curClickResult.curveData != null) {
            boolean hasChanges = false;
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(this.curClickResult.shape, "onStartChangeVertex"), (l) -> l.onStartChangeVertex(this.curClickResult.shape, Layer.LayerChangedFrom.Other));
            if (this.curClickResult.shape.hasVertex(this.curClickResult.curveData.vertexNo)) {
                this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(this.curClickResult.shape, "onShapeVertexChange"), (l) -> l.onShapeVertexChange(this.curClickResult.shape, Layer.LayerChangedFrom.UserAction));
                this.invalidate();
                hasChanges = true;
            }

            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(this.curClickResult.shape, "onEndChangeVertex"), (l) -> l.onEndChangeVertex(this.curClickResult.shape, Layer.LayerChangedFrom.Other));
            return hasChanges;
        } else {
            Toast toast = Toast.makeText(this.getContext(), R.string.pathedit_selectvertexfirst, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
    }

    /**
     * Starts a new MaskItem at (x,y) with a fresh id, makes its first point the selection, adds it
     * to the list and registers that point as a guide; the parent matrix is applied before the
     * subpath starts.
     */
    public NodeState createShapeAt(float x, float y) {
        this.curClickResult = new NodeState();
        this.curClickResult.shape = new MaskItem(IdGenerator.nextId(), this.getContext());
        this.curClickResult.shape.setSelected(true);
        PointF newPoint = new PointF(x, y);
        this.curClickResult.shape.applyMatrix(this.getShapeParent().getParentMatrix());
        this.curClickResult.curveData = ((MaskItem) this.curClickResult.shape).startSubpath(newPoint);
        this.curClickResult.point = new PointF(this.curClickResult.curveData.getVertex().x, this.curClickResult.curveData.getVertex().y);
        this.curClickResult.shape.setOrigin(this.curClickResult.point);
        this.shapeItems.add(this.curClickResult.shape);
        this.curClickResult.shape.setWidth(this.viewScale);
        this.addGuidePoint(this.curClickResult.point);
        return this.curClickResult;
    }

    /**
     * Returns startAngle plus the signed angle between the start and current touch vectors around
     * center, using acos of their normalized dot product. Example: center (0,0), start (10,0),
     * touch (0,10) give cos 0, 90 degrees, and a cross product of 100, so startAngle 30 becomes
     * 120.
     */
    public float computeRotation(float startAngle, PointF center, PointF startTouch, float x, float y) {
        float v1x = startTouch.x - center.x;
        float v1y = startTouch.y - center.y;
        float v2x = x - center.x;
        float v2y = y - center.y;
        float dotProduct = v1x * v2x + v1y * v2y;
        float magnitude1 = (float) Math.sqrt((double) (v1x * v1x + v1y * v1y));
        float magnitude2 = (float) Math.sqrt((double) (v2x * v2x + v2y * v2y));
        float cosValue = dotProduct / (magnitude1 * magnitude2);
        // acos is only taken for a cosine within [-1,1]; any other value, including NaN from a
        // zero-length vector, keeps the start angle.
        if (cosValue <= 1.0 && cosValue >= -1.0) {
            float angle = (float) Math.toDegrees(Math.acos((double) cosValue));
            // the cross product sign tells the rotation direction
            int sign = (v1x * v2y - v2x * v1y > 0.0F) ? 1 : -1;
            return startAngle + angle * (float) sign;
        } else {
            return startAngle;
        }
    }

    /**
     * Seeds the first shape once the view has a size: a 1080x1920 view gives the start point
     * (540,1440). The new shape is announced, then editing switches to mode 1 with appending on,
     * so later taps extend the path. Returns false before layout.
     */
    public boolean createInitialShape() {
        if (this.getWidth() > 0 && this.getHeight() > 0) {
            PointF initPoint = new PointF(this.getWidth() / 2, this.getHeight() * 3 / 4);
            AppLogger.error("MaskEditView", "create shape with initpoint:[%f,%f]", initPoint.x, initPoint.y);
            this.getShapeParent().setTranslation(initPoint);
            NodeState result = this.createShapeAt(initPoint.x, initPoint.y);
            this.invalidate();
            EditableShape shape = result.shape;
            result.setStateIdle();
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onStartChangeVertex"), (l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapesChanged"), (l) -> l.onShapesChanged(ListUtils.listOf(new EditableShape[]{shape})));
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onEndChangeVertex"), (l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shape, "onShapeSelected"), (l) -> l.onShapeSelected(shape, true, result));
            this.setEditMode(1);
            this.setAddMode(1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the first shape if the list is empty; while the view has no size yet, it retries on
     * the main thread every 50 ms until creation succeeds.
     */
    public void ensureShapeExists() {
        if (this.shapeItems.size() < 1) {
            AppLogger.error("MaskEditView", "need create shape");
            if (!this.createInitialShape()) {
                AppLogger.error("MaskEditView", "failed to create newshap ,retry later");
                ThreadPools.postOnMainWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        PathEditView.this.ensureShapeExists();
                    }
                }, 50L);
            }
        } else {
            AppLogger.error("MaskEditView", "not need to create shape");
        }

    }

    /**
     * Linear search returning the first shape with the id, or null.
     */
    public EditableShape findShape(int id) {
        for (EditableShape shape : this.shapeItems) {
            if (shape.getId() == id) {
                return shape;
            }
        }

        return null;
    }

    public EditableShape getShapeById(int id) {
        for (EditableShape shape : this.shapeItems) {
            if (shape.getId() == id) {
                return shape;
            }
        }

        return null;
    }

    /**
     * Returns the properties map of the shape with this id, or null with a log line when no shape
     * matches.
     */
    public Map<String, Object> getShapeInfo(int viewId) {
        EditableShape shape = this.findShape(viewId);
        if (shape != null) {
            return shape.getProperties();
        } else {
            AppLogger.error("MaskEditView", "failed to find shape by id:%d", viewId);
            return null;
        }
    }

    /**
     * Draws only while editing is enabled and the parent reports isAnimating(). The multiply fill
     * is applied first, then each shape, the outline in mode 0, the add preview line, and the
     * guides.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (this.shapeEditEnabled && this.getShapeParent().isAnimating()) {
            BitmapUtils.fillCanvasMultiply(canvas);
            if (this.shapeItems.size() >= 1) {
                Iterator pts = this.shapeItems.iterator();

                while (pts.hasNext()) {
                    EditableShape point = (EditableShape) pts.next();
                    point.setMirrored(this.showVertexHandles);
                    // Outside mode 0 the transform border is hidden; in mode 0 it follows
                    // showTransformBorder.
                    if (this.editMode != 0) {
                        point.setStroked(false);
                    } else {
                        point.setStroked(this.showTransformBorder);
                    }

                    this.drawShape(canvas, point);
                }

                if (this.editMode == 0 && this.showPathOutline && this.curClickResult != null && this.curClickResult.shape.getVertexCount() > 1) {
                    this.curClickResult.shape.drawOutline(canvas);
                }

                // The preview line needs a selected curve on an open shape with adding on and a
                // mode other than 0; clamping here changes the stored end point, not just the
                // drawn one.
                if (this.curClickResult != null && this.curClickResult.curveData != null && !this.curClickResult.shape.isClosed() && this.addMode != 0 && this.getEditMode() != 0) {
                    this.clampPointToCanvas(canvas);
                    canvas.drawLine(this.addLineStart.x, this.addLineStart.y, this.addLineEnd.x, this.addLineEnd.y, linePaint);
                    CanvasHelper.drawCross(canvas, this.addLineEnd.x, this.addLineEnd.y, 10.0F * AppUtils.getDensity(), handlePaint);
                }

                Pair viewX;
                if (this.showGuides) {
                    viewX = this.findVerticalGuidePair((int) this.guidePoint.x, (int) this.guidePoint.y);
                    if (viewX != null) {
                        // Guide strokes are divided by the zoom so they stay thin on screen, and
                        // doubled from scale 5 upward: with unit u, scale 2 gives 0.5u and scale 8
                        // gives 0.25u.
                        float lineWidth = this.viewScale < 5.0F ? 1.0F * MathUtils.getStrokeUnit() / this.viewScale : 2.0F * MathUtils.getStrokeUnit() / this.viewScale;
                        alignPaint.setStrokeWidth(lineWidth);
                        // The vertical guide runs from the topmost to the bottommost point of the
                        // bucket across the full canvas height; the two ends can differ by less
                        // than a pixel in x.
                        canvas.drawLine(((PointF) viewX.first).x, 0.0F, ((PointF) viewX.second).x, (float) canvas.getHeight(), alignPaint);
                    }

                    viewX = this.findHorizontalGuidePair((int) this.guidePoint.x, (int) this.guidePoint.y);
                    if (viewX != null) {
                        float lineWidth = this.viewScale < 5.0F ? 1.0F * MathUtils.getStrokeUnit() / this.viewScale : 2.0F * MathUtils.getStrokeUnit() / this.viewScale;
                        alignPaint.setStrokeWidth(lineWidth);
                        canvas.drawLine(0.0F, ((PointF) viewX.first).y, (float) canvas.getWidth(), ((PointF) viewX.second).y, alignPaint);
                    }
                }

            }
        }
    }

    /**
     * Finds the vertical extent of guide points sharing column x, trying columns x, x+1 then x-1
     * in that order. The search starts from the guide point itself, so (100,50) with stored
     * (100.4,20) and (100.2,300) gives the pair (100.4,20) and (100.2,300). A pair closer than one
     * pixel in both axes yields null.
     */
    public Pair<PointF, PointF> findVerticalGuidePair(int x, int y) {
        Object pair = this.pointsByX.get(x);
        PointF up;
        PointF down;
        PointF p;
        Iterator iterator;
        if (pair != null && ((List) pair).size() > 0) {
            down = new PointF((float) x, (float) y);
            up = down;
            iterator = ((List) pair).iterator();

            while (iterator.hasNext()) {
                p = (PointF) iterator.next();
                if (p.y > up.y) {
                    up = p;
                } else if (p.y < down.y) {
                    down = p;
                }
            }

            return isSamePoint(down, up) ? null : new Pair(down, up);
        } else {
            pair = this.pointsByX.get(x + 1);
            if (pair != null && ((List) pair).size() > 0) {
                up = new PointF((float) x, (float) y);

                down = up;
                iterator = ((List) pair).iterator();

                while (iterator.hasNext()) {
                    p = (PointF) iterator.next();
                    if (p.y > down.y) {
                        down = p;
                    } else if (p.y < up.y) {
                        up = p;
                    }
                }

                return isSamePoint(up, down) ? null : new Pair(up, down);
            } else {
                pair = this.pointsByX.get(x - 1);
                if (pair != null && ((List) pair).size() > 0) {
                    up = new PointF((float) x, (float) y);

                    down = up;
                    iterator = ((List) pair).iterator();

                    while (iterator.hasNext()) {
                        p = (PointF) iterator.next();
                        if (p.y > down.y) {
                            down = p;
                        } else if (p.y < up.y) {
                            up = p;
                        }
                    }

                    return isSamePoint(up, down) ? null : new Pair(up, down);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Same search along row y, trying rows y, y+1 then y-1 and returning the leftmost and
     * rightmost points; a span shorter than one pixel yields null.
     */
    public Pair<PointF, PointF> findHorizontalGuidePair(int x, int y) {
        Object pair = this.pointsByY.get(y);
        PointF left;
        PointF right;
        PointF p;
        Iterator iterator;
        if (pair != null && ((List) pair).size() > 0) {
            right = new PointF((float) x, (float) y);

            left = right;
            iterator = ((List) pair).iterator();

            while (iterator.hasNext()) {
                p = (PointF) iterator.next();
                if (p.x > right.x) {
                    right = p;
                } else if (p.x < left.x) {
                    left = p;
                }
            }

            if (isSamePoint(left, right)) {
                return null;
            } else {
                return new Pair(left, right);
            }
        } else {
            pair = this.pointsByY.get(y + 1);
            if (pair != null && ((List) pair).size() > 0) {
                left = new PointF((float) x, (float) y);

                right = left;
                iterator = ((List) pair).iterator();

                while (iterator.hasNext()) {
                    p = (PointF) iterator.next();
                    if (p.x > right.x) {
                        right = p;
                    } else if (p.x < left.x) {
                        left = p;
                    }
                }

                return isSamePoint(left, right) ? null : new Pair(left, right);
            } else {
                pair = this.pointsByY.get(y - 1);
                if (pair != null && ((List) pair).size() > 0) {
                    left = new PointF((float) x, (float) y);

                    right = left;
                    iterator = ((List) pair).iterator();

                    while (iterator.hasNext()) {
                        p = (PointF) iterator.next();
                        if (p.x > right.x) {
                            right = p;
                        } else if (p.x < left.x) {
                            left = p;
                        }
                    }

                    return isSamePoint(left, right) ? null : new Pair(left, right);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Closes a vertex move for the shape with this id by sending onEndChangeVertex; the curve
     * argument is not read.
     */
    public void endVertexMove(int id, CubicCurveData oldCurve) {
        EditableShape shape = this.getShapeById(id);
        if (shape == null) {
            AppLogger.error("MaskEditView", "failed find shape by id:%d", id);
        } else {
            this.shapeEditListenerWrapper.forEachListener((l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
        }
    }

    /**
     * Same as endVertexMove: sends onEndChangeVertex for the shape with this id or logs a miss.
     */
    public void endVertexSmooth(int id, CubicCurveData oldCurve) {
        EditableShape shape = this.getShapeById(id);
        if (shape == null) {
            AppLogger.error("MaskEditView", "failed find shape by id:%d", id);
        } else {
            this.shapeEditListenerWrapper.forEachListener((l) -> l.onEndChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
        }
    }

    /**
     * Turns adding on or off for the selected open shape; with no selection or a closed shape the
     * mode is forced to 0 whatever was asked.
     */
    public void setAddMode(int addMode) {
        if (this.curClickResult != null && this.curClickResult.shape != null && !this.curClickResult.shape.isClosed()) {
            this.curClickResult.setStateNone();
            this.addMode = addMode;
            CubicCurveData node;
            // Mode 1 anchors the preview at the shape's getCurveData vertex and mode 2 at its
            // getFirst vertex; the end starts DEFAULT_OFFSET away on both axes.
            if (addMode == 1) {
                node = this.curClickResult.shape.getCurveData();
                if (node != null) {
                    this.addLineStart.set(node.getVertex());
                    this.curClickResult.shape.setOrigin(this.addLineStart);
                    this.addLineEnd.set(this.addLineStart.x + DEFAULT_OFFSET, this.addLineStart.y + DEFAULT_OFFSET);
                }
            } else if (addMode == 2) {
                node = this.curClickResult.shape.getFirst();
                if (node != null) {
                    this.addLineStart.set(node.getVertex());
                    this.curClickResult.shape.setOrigin(this.addLineStart);
                    this.addLineEnd.set(this.addLineStart.x + DEFAULT_OFFSET, this.addLineStart.y + DEFAULT_OFFSET);
                }
            }

            this.invalidate();
        } else {
            this.addMode = 0;
        }

    }

    /**
     * Changing mode hides guides and re-applies the parent matrix to every shape; any non-zero
     * mode also enables editing. Setting the current mode again does nothing and sends no event.
     */
    public void setEditMode(int mode) {
        if (this.editMode != mode) {
            this.editMode = mode;
            this.clearGuides();
            Iterator iterator = this.shapeItems.iterator();

            while (iterator.hasNext()) {
                EditableShape shape = (EditableShape) iterator.next();
                shape.applyMatrix(this.getShapeParent().getParentMatrix());
            }

            if (mode != 0) {
                this.setShapeEditEnable(true);
            }

            this.invalidate();
            this.pathEditListenerWrapper.dispatch(Layer.dispatchKey(mode, "onEditModeChange"), (l) -> l.onEditModeChange(this, mode));
        }
    }

    public void setOnClickShape(OnVertexClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Enabling re-applies the parent matrix to all shapes and, when the transform border is shown,
     * re-selects the current shape; listeners hear of every real change.
     */
    public void setShapeEditEnable(boolean enable) {
        if (enable != this.shapeEditEnabled) {
            this.shapeEditEnabled = enable;
            if (enable) {
                Iterator iterator = this.shapeItems.iterator();

                while (iterator.hasNext()) {
                    EditableShape shape = (EditableShape) iterator.next();
                    shape.applyMatrix(this.getShapeParent().getParentMatrix());
                }

                if (this.showTransformBorder && this.curClickResult != null && this.curClickResult.shape != null) {
                    this.selectShape(this.curClickResult.shape.getId());
                }
            }

            this.pathEditListenerWrapper.dispatch(Layer.dispatchKey(enable, "onEnableChange"), (l) -> l.onEnableChange(this, enable));
            this.invalidate();
        }

    }

    public void setShapeMustClose(boolean shapeMustClose) {
        this.shapeMustClose = shapeMustClose;
    }

    /**
     * Replaces all shapes with ones built from shapeSpecs and restores the previous selection. The
     * current shape id and vertex number are saved first, since clearShapes drops the selection.
     */
    public void setShapeValues(List<EntityGroupKey> shapeSpecs, com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext context, PointF initOffset, HideListener runnable) {
        this.clearGuidePoints();
        if (shapeSpecs != null && shapeSpecs.size() >= 1) {
            // Starts at 1, so the stored maximum vertex number is never below 1, even with no
            // paths.
            int count = 1;
            int selectedVertexIndex = -1;
            if (this.curClickResult != null) {
                this.pendingShapeId = this.curClickResult.shape.getId();
                if (this.curClickResult.curveData != null) {
                    selectedVertexIndex = this.curClickResult.curveData.vertexNo;
                }
            }

            List<EditableShape> spaceSpec = new ArrayList();
            Iterator iterator = shapeSpecs.iterator();

            while (iterator.hasNext()) {
                EntityGroupKey rectSpec = (EntityGroupKey) iterator.next();
                // Path data becomes a MaskItem and rectangle data a RectShape, both skipped when
                // creation returns null; circle and image data are added as returned. Other data
                // types are ignored.
                if (rectSpec.shapeData instanceof MutipleCubicShapeDatas) {
                    MaskItem circleShape = MaskItem.fromContent(rectSpec, this.getShapeParent().getParentMatrix(), context, this.getContext(), initOffset);
                    if (circleShape != null) {
                        spaceSpec.add(circleShape);
                        List<ShapePath> shapePaths = circleShape.getVertices();
                        if (shapePaths != null) {
                            // track the highest vertex number in use
                            for (ShapePath shapePath : shapePaths) {
                                if (shapePath.curve.vertexNo > count) {
                                    count = shapePath.curve.vertexNo;
                                }

                                for (CubicCurveData curveData : shapePath.curves) {
                                    if (curveData.vertexNo > count) {
                                        count = curveData.vertexNo;
                                    }
                                }
                            }
                        }
                    }
                } else if (rectSpec.shapeData instanceof RectShapeData) {
                    RectShape rectShape = RectShape.createFromData(rectSpec, context, this.getContext(), initOffset);
                    if (rectShape != null) {
                        spaceSpec.add(rectShape);
                    }
                } else if (rectSpec.shapeData instanceof CircleShapeData) {
                    CircleShape circle = CircleShape.fromProperties(rectSpec, context, this.getContext(), initOffset);
                    spaceSpec.add(circle);
                } else if (rectSpec.shapeData instanceof ImageMaskShapeData) {
                    ImageShape imageShape = ImageShape.createFromData(rectSpec, context, this.getContext(), initOffset);
                    spaceSpec.add(imageShape);
                }
            }

            // Only MaskItem vertex numbers count toward this maximum.
            VertexIds.setMaxVertexNo(count);
            this.clearShapes();
            this.shapeItems.addAll(spaceSpec);

            // Each shape gets the parent matrix and zoom, and every anchor and curve vertex of its
            // paths is registered as a guide point.
            for (EditableShape spec : spaceSpec) {
                spec.applyMatrix(this.getShapeParent().getParentMatrix());
                spec.setWidth(this.viewScale);
                List<ShapePath> shapePaths = spec.getVertices();
                if (shapePaths != null) {
                    for (ShapePath shapePath : shapePaths) {
                        PointF anchor = new PointF(shapePath.curve.getVertex().x, shapePath.curve.getVertex().y);
                        spec.setOrigin(anchor);
                        this.addGuidePoint(anchor);

                        for (CubicCurveData curve : shapePath.curves) {
                            PointF controlPoint = new PointF(curve.getVertex().x, curve.getVertex().y);
                            spec.setOrigin(controlPoint);
                            this.addGuidePoint(controlPoint);
                        }
                    }
                }
            }

            // With no remembered shape the first loaded shape is selected; a remembered id missing
            // from the new list leaves nothing selected.
            if (this.pendingShapeId < 0 && this.shapeItems.size() > 0) {
                this.pendingShapeId = this.shapeItems.get(0).getId();
            }

            if (this.pendingShapeId >= 0) {
                this.selectVertex(this.pendingShapeId, selectedVertexIndex);
            }

            this.invalidate();
            List<EditableShape> shapes = this.shapeItems;
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shapes, "onSetShapes"), (l) -> l.onSetShapes(shapes));
        } else {
            this.clearShapes();
            this.shapeItems.clear();
            this.invalidate();
            List<EditableShape> shapes = this.shapeItems;
            this.curClickResult = null;
            this.shapeEditListenerWrapper.dispatch(Layer.dispatchKey(shapes, "onSetShapes"), (l) -> l.onSetShapes(shapes));
            if (runnable != null) {
                AppLogger.error("MaskEditView", "retry to get shapevalues later");
                ThreadPools.postOnMainWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        runnable.onHide();
                    }
                }, 100L);
            }

        }
    }

    /**
     * Stores the flag and applies it to the selected shape at once; onDraw applies it to all
     * shapes in mode 0.
     */
    public void setShowTransformBorder(boolean showTransformBorder) {
        this.showTransformBorder = showTransformBorder;
        if (this.curClickResult != null) {
            this.curClickResult.shape.setStroked(showTransformBorder);
        }

        this.invalidate();
    }

    public void setVertexType(int vertexType) {
        this.vertexType = vertexType;
    }

    /**
     * Hit-tests the selected shape on touch-down in mode 0 and prepares the matching gesture. A
     * miss leaves dragMode 0, so later moves change nothing.
     */
    public void startTouchAction(float x, float y) {
        if (this.curClickResult != null) {
            NodeState state = this.hitTestShape(this.curClickResult.shape, x, y);
            if (state != null) {
                // Translate keeps the existing selection and only marks it state four,
                // snapshotting the touch and the shape center.
                if (state.isStateFour()) {
                    this.curClickResult.setStateFour();
                    if (this.dragState == null) {
                        this.dragState = new DragState();
                    }

                    this.dragState.lastX = x;
                    this.dragState.lastY = y;
                    this.dragState.startX = state.shape.getCenter().x;
                    this.dragState.startY = state.shape.getCenter().y;
                    this.dragMode = 2;
                    EditableShape shape = this.curClickResult.shape;
                    this.shapeEditListenerWrapper.forEachListener((l) -> l.onTranslateStart(shape, Layer.LayerChangedFrom.UserAction));
                } else if (!state.isStateFive() && !state.isStateEleven() && !state.isStateNine()) {
                    if (!state.isStateSix() && !state.isStateTen()) {
                        // Hits on states twelve or eight start a horizontal scale, states six or
                        // ten a vertical one, and five, eleven or nine a uniform one; each
                        // captures both base scales, uses the shape position as origin and records
                        // the touch.
                        if (state.isStateTwelve() || state.isStateEight()) {
                            this.dragMode = 5;
                            this.curClickResult = state;
                            if (this.scaleState == null) {
                                this.scaleState = new ScaleState();
                            }

                            this.scaleState.baseScaleX = state.shape.getScale();
                            this.scaleState.baseScaleY = state.shape.getScaleY();
                            this.scaleState.origin.set(state.shape.getPosition());
                            state.shape.setOrigin(this.scaleState.origin);
                            this.scaleState.touchStart.set(x, y);
                            EditableShape shape = this.curClickResult.shape;
                            this.shapeEditListenerWrapper.forEachListener((l) -> l.onScaleStart(shape, Layer.LayerChangedFrom.UserAction));
                        } else if (state.isStateSeven()) {
                            this.dragMode = 4;
                            this.curClickResult = state;
                            if (this.rotateState == null) {
                                this.rotateState = new RotateState();
                            }

                            this.rotateState.center.set(state.shape.getPosition());
                            state.shape.setOrigin(this.rotateState.center);
                            this.rotateState.startTouch.set(x, y);
                            this.rotateState.startAngle = state.shape.getAngle();
                            EditableShape shape = this.curClickResult.shape;
                            this.shapeEditListenerWrapper.forEachListener((l) -> l.onRotateStart(shape, Layer.LayerChangedFrom.UserAction));
                        }
                    } else {
                        this.dragMode = 6;
                        this.curClickResult = state;
                        if (this.scaleState == null) {
                            this.scaleState = new ScaleState();
                        }

                        this.scaleState.baseScaleX = state.shape.getScale();
                        this.scaleState.baseScaleY = state.shape.getScaleY();
                        this.scaleState.origin.set(state.shape.getPosition());
                        state.shape.setOrigin(this.scaleState.origin);
                        this.scaleState.touchStart.set(x, y);
                        EditableShape shape = this.curClickResult.shape;
                        this.shapeEditListenerWrapper.forEachListener((l) -> l.onScaleStart(shape, Layer.LayerChangedFrom.UserAction));
                    }
                } else {
                    this.dragMode = 3;
                    this.curClickResult = state;
                    if (this.scaleState == null) {
                        this.scaleState = new ScaleState();
                    }

                    this.scaleState.baseScaleX = state.shape.getScale();
                    this.scaleState.baseScaleY = state.shape.getScaleY();
                    this.scaleState.origin.set(state.shape.getPosition());
                    state.shape.setOrigin(this.scaleState.origin);
                    this.scaleState.touchStart.set(x, y);
                    EditableShape shape = this.curClickResult.shape;
                    this.shapeEditListenerWrapper.forEachListener((l) -> l.onScaleStart(shape, Layer.LayerChangedFrom.UserAction));
                }
            }

        }
    }

    /**
     * Picks a vertex or control point of the selected shape outside mode 0. A hit becomes the
     * selection, the click listener is told which kind it was, and onStartChangeVertex plus
     * onShapeSelected are sent; the matching end event on release needs movement.
     */
    public void selectVertexAt(float x, float y) {
        if (this.curClickResult != null) {
            NodeState result = this.hitTestShape(this.curClickResult.shape, x, y);
            if (result != null && (result.isStateZero() || result.isControlPointActive())) {
                this.curClickResult = result;
                if (this.clickListener != null) {
                    if (result.isControlPointActive()) {
                        this.clickListener.onControlPointClick(this.curClickResult.shape, this.curClickResult.curveData, result.isControlPoint1Active());
                    } else {
                        this.clickListener.onVertexClick(this.curClickResult.shape, this.curClickResult.curveData);
                    }
                }

                EditableShape shape = this.curClickResult.shape;
                NodeState result2 = this.curClickResult;
                this.shapeEditListenerWrapper.forEachListener((l) -> l.onStartChangeVertex(shape, Layer.LayerChangedFrom.UserAction));
                this.shapeEditListenerWrapper.forEachListener((l) -> l.onShapeSelected(shape, true, result2));
            } else {
                this.curClickResult.setStateNone();
                if (this.clickListener != null) {
                    this.clickListener.onClickEmpty();
                }
            }

        }
    }

    /**
     * Stores a new zoom and passes it to every shape as its width; the same value again is
     * ignored.
     */
    public void setViewScaleXY(float scale) {
        if (this.viewScale != scale) {
            this.viewScale = scale;

            EditableShape shape;
            for (Iterator iterator = this.shapeItems.iterator(); iterator.hasNext(); shape.setWidth(this.viewScale)) {
                shape = (EditableShape) iterator.next();
            }

            this.invalidate();
        }

    }

    /**
     * Returns the distance from origin to (x,y) divided by the distance from origin to the
     * touch-down point: origin (0,0), start (10,0) and touch (15,0) give 1.5.
     */
    public float getScaleRatio(PointF origin, PointF touchStart, float x, float y) {
        float v1x = touchStart.x - origin.x;
        float v1y = touchStart.y - origin.y;
        float v2x = x - origin.x;
        float v2y = y - origin.y;
        float len1 = (float) Math.sqrt((double) (v1x * v1x + v1y * v1y));
        float len2 = (float) Math.sqrt((double) (v2x * v2x + v2y * v2y));
        float ratio = len2 / len1;
        if (len1 < 1.0F) {
            Log.d("0", "");
        }

        return ratio;
    }

    /**
     * Same distance ratio, negated when the touch has crossed the origin horizontally: origin
     * (0,0), start (10,0) and touch (-20,0) give -2, which mirrors the shape.
     */
    public float getHorizontalScale(PointF origin, PointF touchStart, float x, float y) {
        float v1x = touchStart.x - origin.x;
        float v1y = touchStart.y - origin.y;
        float v2x = x - origin.x;
        float v2y = y - origin.y;
        float len1 = (float) Math.sqrt((double) (v1x * v1x + v1y * v1y));
        float len2 = (float) Math.sqrt((double) (v2x * v2x + v2y * v2y));
        float ratio = len2 / len1;
        // negative when the touch has crossed to the other side of the origin
        if (touchStart.x > origin.x) {
            if (x >= origin.x) {
                return ratio;
            }
        } else if (x <= origin.x) {
            return ratio;
        }

        return -ratio;
    }

    /**
     * Vertical counterpart: the ratio is negated when the touch is on the other side of the origin
     * in y; a start exactly level with the origin counts as below it.
     */
    public float getVerticalScale(PointF origin, PointF touchStart, float x, float y) {
        float v1x = touchStart.x - origin.x;
        float v1y = touchStart.y - origin.y;
        float v2x = x - origin.x;
        float v2y = y - origin.y;
        float len1 = (float) Math.sqrt((double) (v1x * v1x + v1y * v1y));
        float len2 = (float) Math.sqrt((double) (v2x * v2x + v2y * v2y));
        float ratio = len2 / len1;
        if (touchStart.y >= origin.y) {
            if (y >= origin.y) {
                return ratio;
            }
        } else if (y <= origin.y) {
            return ratio;
        }

        return -ratio;
    }

    /**
     * Adapts down, move and up to handleTouch with the matching MotionEvent action and redraws
     * after each. The reused point is handed to the parent's setTranslation first, so handleTouch
     * receives it as it is after that call.
     */
    public class TouchHandler implements TouchListener {
        public PointF tempPoint = new PointF();

        public TouchHandler() {
        }

        @Override
        public boolean onDown(float x, float y) {
            this.tempPoint.set(x, y);
            PathEditView.this.getShapeParent().setTranslation(this.tempPoint);
            PathEditView.this.handleTouch(this.tempPoint.x, this.tempPoint.y, android.view.MotionEvent.ACTION_DOWN);
            PathEditView.this.invalidate();
            return true;
        }

        @Override
        public boolean onMove(float x, float y) {
            this.tempPoint.set(x, y);
            PathEditView.this.getShapeParent().setTranslation(this.tempPoint);
            PathEditView.this.handleTouch(this.tempPoint.x, this.tempPoint.y, android.view.MotionEvent.ACTION_MOVE);
            PathEditView.this.invalidate();
            return true;
        }

        @Override
        public boolean onUp(float x, float y) {
            this.tempPoint.set(x, y);
            PathEditView.this.getShapeParent().setTranslation(this.tempPoint);
            PathEditView.this.handleTouch(this.tempPoint.x, this.tempPoint.y, android.view.MotionEvent.ACTION_UP);
            PathEditView.this.invalidate();
            return true;
        }

        /**
         * Cancel only redraws; no up reaches handleTouch, so isTouching stays set until the next
         * down resets the gesture.
         */
        @Override
        public boolean onCancel() {
            PathEditView.this.invalidate();
            return true;
        }
    }

    /**
     * Callbacks for every selection, vertex and transform change made in this view; the last
     * argument tells whether the change came from the user.
     */
    public interface ShapeEditListener {
        void onShapeVertexChange(EditableShape shape, Layer.LayerChangedFrom from);

        void onShapeSelected(EditableShape shape, boolean selected, NodeState state);

        void onVertexAdded(EditableShape shape, int vertexNo, float param, CubicCurveData curve, Layer.LayerChangedFrom from);

        void onHitChanged(NodeState state);

        void onVerticesRemoved(EditableShape shape, List<Pair<CubicCurveData, Integer>> removed);

        void onShapeEditEnd(EditableShape shape, Layer.LayerChangedFrom from);

        void onTranslate(EditableShape shape, Layer.LayerChangedFrom from);

        void onShapeChanged(EditableShape shape, Layer.LayerChangedFrom from);

        void onShapeRemoved(EditableShape shape);

        void onPointDragEnd(EditableShape shape, Layer.LayerChangedFrom from);

        void onStartChangeVertex(EditableShape shape, Layer.LayerChangedFrom from);

        void onEndChangeVertex(EditableShape shape, Layer.LayerChangedFrom from);

        void onSetShapes(List<EditableShape> shapes);

        void onCurveEditEnd(EditableShape shape, Layer.LayerChangedFrom from);

        void onScale(EditableShape shape, Layer.LayerChangedFrom from);

        void onRotate(EditableShape shape, Layer.LayerChangedFrom from);

        void onScaleStart(EditableShape shape, Layer.LayerChangedFrom from);

        void onTranslateStart(EditableShape shape, Layer.LayerChangedFrom from);

        void onTranslateEnd(EditableShape shape, Layer.LayerChangedFrom from);

        void onShapesChanged(List<EditableShape> shapes);

        void onRotateStart(EditableShape shape, Layer.LayerChangedFrom from);
    }

    /**
     * Told which node a touch-down in vertex mode picked, or that it picked none.
     */
    public interface OnVertexClickListener {
        void onVertexClick(EditableShape shape, CubicCurveData curve);

        void onClickEmpty();

        void onControlPointClick(EditableShape shape, CubicCurveData curve, boolean isControlPoint1);
    }

    /**
     * Snapshot taken on touch-down for scaling: the origin shared with the shape through
     * setOrigin, both base scales, and the touch start.
     */
    public static class ScaleState {
        public final PointF origin;
        public float baseScaleX;
        public float baseScaleY;
        public final PointF touchStart;

        public ScaleState() {
            this.origin = new PointF();
            this.touchStart = new PointF();
        }
    }

    /**
     * Snapshot taken on touch-down for rotation: pivot, starting angle and starting touch.
     */
    public static class RotateState {
        public final PointF startTouch;
        public float startAngle;
        public final PointF center;

        public RotateState() {
            this.center = new PointF();
            this.startTouch = new PointF();
        }
    }

    /**
     * Last pointer position for incremental translation, plus the shape center when the drag
     * began.
     */
    public class DragState {
        public float startY;
        public float lastX;
        public float startX;
        public float lastY;

        public DragState() {
        }
    }

    /**
     * Notified when editing is enabled or disabled and when the edit mode changes.
     */
    public interface OnPathEditViewListener {
        void onEnableChange(PathEditView view, boolean enabled);

        void onEditModeChange(PathEditView view, int mode);
    }
}
