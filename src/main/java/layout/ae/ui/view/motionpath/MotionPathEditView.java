/*
 * An Android overlay view that draws a layer's position keyframes as a motion path and lets the
 * user edit them by touch. Touches arrive through touchListener in onTouchDown, onTouchMove and
 * onTouchUp, which use dragMode and dragIndex to choose whether an anchor, a handle or the whole
 * path moves. Before an edit the keyframes are captured by snapshotKeyframes, and recordHistory
 * turns the before and after states into one undo step. Values are stored as fractions of the
 * composition size; toViewPoint and scaleHandle turn them into view pixels using the editor zoom
 * and the layer anchor offset. editPlane selects XY, two side planes that show z vertically, or a
 * 3D mode handled by pointEditor, and most public actions first settle unfinished edits through
 * commitPending.
 */
package layout.ae.ui.view.motionpath;

import app.animation.animatable.AnimatableValue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.geometry.BezierUtils;
import app.geometry.KeyframeCurves;
import geometry.MotionPathActions;
import app.geometry.SpatialPath;
import app.animation.wrap.SpatialTextUtils;
import app.util2.AppUtils;
import app.util2.ThreadPools;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageRenderLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.model.layer.TextRenderLayer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import callbacks.EditorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import layout.ae.ui.view.TouchListener;

import pointeditor.AttributeBinding;

/**
 * 运动路径编辑覆盖视图。
 */
public class MotionPathEditView extends View {
    /** 3D 点编辑器：负责轴箭头命中、拖动和绘制。 */
    public final AttributeBinding pointEditor = new AttributeBinding(this);
    /**
     * Index of the axis arrow that pointEditor.hitAxis reported at touch down in 3D mode, or -1
     * when no arrow was hit; cancelTouch resets it.
     */
    public int pressedPointIndex = -1;

    /**
     * Forwards to the listener only when one is set, so calls made before setOnMotionPathListener
     * do nothing.
     */
    public void notifySelection(int index, Keyframe<Point3D> kf) {
        if (motionPathListener != null) motionPathListener.onSelectionChanged(index, kf);
    }

    public void notifyChanged() {
        if (motionPathListener != null) motionPathListener.onChanged();
    }

    /**
     * onChanged follows any edit or refresh; onSelectionChanged gets the new index and keyframe,
     * or (-1, null) when the selection is cleared.
     */
    public interface MotionPathListener {
        void onChanged();
        void onSelectionChanged(int index, Keyframe<Point3D> kf);
    }

    /**
     * Source of the composition, zoom level, undo manager, track container and seeking used
     * throughout.
     */
    public final EditorView editorView;

    /**
     * Layer whose position animatable supplies the keyframes; while it is null getKeyframes is
     * empty and canEdit is false.
     */
    public Layer layer;
    public MotionPathListener motionPathListener;

    /**
     * Value 3 is accepted only for layers whose is3D() is true; setEditPlane refuses it otherwise.
     */
    public int editPlane = 0; // 0=XY, 1=XZ, 2=YZ, 3=3D 箭头
    public boolean motionPathEnabled = false;
    /**
     * Drawing sizes and hit radii are divided by this so they keep a constant size on screen; 0 is
     * read as 1 and negative values by their absolute value.
     */
    public float viewScale = 1.0f;
    /**
     * When true, dragging one handle writes its exact negation into the handle on the other side
     * of the same keyframe.
     */
    public boolean symmetricHandles = true;

    /**
     * Index into getKeyframes, or -1 for no selection; refreshLater resets it when keyframe
     * removal leaves it past the end of the list.
     */
    public int selectedIndex = -1;
    // 0=无 1=拖锚点 2=拖出方向柄 3=拖入方向柄 4=整路径平移
    public int dragMode = 0;
    /**
     * Keyframe being dragged in modes 1 to 3; -1 for no drag and for the whole-path drag (mode 4).
     */
    public int dragIndex = -1;

    // 触摸拖动追踪
    public float touchStartX, touchStartY;
    /**
     * Set only by an accepted onTouchDown; onTouchMove and onTouchUp ignore events while it is
     * false.
     */
    public boolean touchStarted;
    /**
     * Becomes true only once the pointer leaves a radius of 6 density units around the touch
     * start, so small jitter is treated as a tap.
     */
    public boolean dragMoved;

    // 合成状态变化时在主线程刷新可见性。
    public final LottieComposition.m_2 compositionListener =
        composition -> ThreadPools.runOnUiThread(() -> {
            // Identity check against the current layer's composition, so callbacks from a
            // composition of a previously shown layer are ignored.
            if (layer != null && layer.getComposition() == composition) {
                updateVisibility();
            }
        });

    /**
     * Adapter from the generic touch interface; a cancelled gesture goes to finishTouch, so a drag
     * that already moved is still recorded for undo.
     */
    public final TouchListener touchListener = new TouchListener() {
        @Override
        public boolean onDown(float x, float y) {
            return MotionPathEditView.this.onTouchDown(x, y);
        }

        @Override
        public boolean onMove(float x, float y) {
            return MotionPathEditView.this.onTouchMove(x, y);
        }

        @Override
        public boolean onUp(float x, float y) {
            return MotionPathEditView.this.onTouchUp(x, y);
        }

        @Override
        public boolean onCancel() {
            return MotionPathEditView.this.finishTouch();
        }
    };

    // 记录拖动前关键帧值快照
    public static class KeyframeSnapshot {
        /**
         * Keyframe reference kept so applySnapshots can write back into the same object.
         */
        public final com.airbnb.lottie.value.Keyframe<com.airbnb.lottie.persist.Point3D> kf;
        public final com.airbnb.lottie.persist.Point3D startValue;
        public final PointF inHandle;
        public final PointF outHandle;
        public KeyframeSnapshot(com.airbnb.lottie.value.Keyframe<com.airbnb.lottie.persist.Point3D> kf) {
            this.kf = kf;
            // Cloned so later edits to the keyframe do not change the saved value; a null start
            // value stays null.
            this.startValue = kf.getStartValue() == null ? null : kf.getStartValue().clone();
            // inHandle holds pathCp1 and outHandle pathCp2; applySnapshots writes them back in the
            // same order.
            this.inHandle = copyPoint(kf.getPathCp1());
            this.outHandle = copyPoint(kf.getPathCp2());
        }
    }
    /**
     * Shared by anchor and handle drags, whole-path drags, scaling, point-type changes and
     * keyframe edits; filled by snapshotKeyframes and consumed by recordHistory or cleared.
     */
    public final List<KeyframeSnapshot> snapshots = new ArrayList<>();

    public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint keyframePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint motionDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint motionStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rotatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint axisStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density factor; every size below is a count of density units multiplied by it.
     */
    public final float baseSize = AppUtils.getDensity();
    /**
     * Reused for every frame and reset at the start of path drawing.
     */
    public final Path curvePath = new Path();

    /**
     * Each keyframe event defers the update through refreshLater, so changes made off the UI
     * thread or in the middle of a touch are applied on the next pass of the view's message queue.
     */
    public final AnimatableValue.AnimatableListener<com.airbnb.lottie.persist.Point3D> keyframeListener =
        new AnimatableValue.AnimatableListener<com.airbnb.lottie.persist.Point3D>() {
            @Override public void onAddKeyframe(com.airbnb.lottie.value.Keyframe<com.airbnb.lottie.persist.Point3D> keyframe) { refreshLater(); }
            @Override public void onRemoveKeyframe(com.airbnb.lottie.value.Keyframe<com.airbnb.lottie.persist.Point3D> keyframe) { refreshLater(); }
            @Override public void onOtherKeyframeChanges() { refreshLater(); }
            @Override public void onAnimatableChange(boolean value) { refreshLater(); }
        };

    /**
     * Only styles and colours are set here; stroke widths depend on zoom and are set in onDraw.
     */
    public MotionPathEditView(Context context, EditorView view) {
        super(context);
        this.editorView = view;

        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(0xFFFFFFFF);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(0xFFFFC400);
        keyframePaint.setStyle(Paint.Style.FILL);
        keyframePaint.setColor(0xFFFFFFFF);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(0xFF00C8FF);
        handleDotPaint.setStyle(Paint.Style.FILL);
        handleDotPaint.setColor(0xFFFFC400);
        motionDotPaint.setStyle(Paint.Style.FILL);
        motionDotPaint.setColor(0xFFFF4040);
        motionStrokePaint.setStyle(Paint.Style.STROKE);
        motionStrokePaint.setColor(0xFFFF4040);
        rotatePaint.setStyle(Paint.Style.FILL);
        rotatePaint.setColor(0xB33F8CFF);
        axisStrokePaint.setStyle(Paint.Style.STROKE);
        axisStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        axisStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        axisStrokePaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0x99FFFFFF);
    }

    // ============ 公开接口 ============

    public void setEditPlane(int plane) {
        // Values outside 0..3 are ignored, as is 3D mode for a layer that is not 3D.
        if (plane < 0 || plane > 3) return;
        if (plane == 3 && (layer == null || !layer.is3D())) return;
        // Unfinished drags or scaling are committed while the old plane is still active, because
        // their snapshots and coordinates belong to it.
        commitPending();
        editPlane = plane;
        if (plane == 3) {
            // 3D 编辑时退出整路径移动和起点拾取。
            wholePathMoveEnabled = false;
            startPointPicking = false;
            pointEditor.resetView();
        }
        // updateLayout is needed because 3D mode fills the track container while the other planes
        // are sized to the composition.
        updateLayout();
        updateVisibility();
        notifySelection(selectedIndex, getSelectedKeyframe());
        invalidate();
    }

    public int getEditPlane() { return editPlane; }

    public void setViewScale(float scale) {
        // A scale of 0 is ignored and the previous value kept, but the view still redraws.
        if (scale != 0) this.viewScale = scale;
        invalidate();
    }

    public void setLayer(Layer layer) {
        commitPending();
        // Same layer: the listeners stay attached, a non-3D layer is forced back to XY, a 3D layer
        // keeps its current plane, and the selection is cleared.
        if (this.layer == layer) {
            if (layer == null || !layer.is3D()) editPlane = 0;
            updateLayout();
            selectedIndex = -1;
            updateVisibility();
            invalidate();
            return;
        }
        // Listeners are removed from the old layer before it is replaced so its keyframe and
        // playback events no longer reach this view.
        detachListeners();
        wholePathMoveEnabled = false;
        startPointPicking = false;
        this.layer = layer;
        // A 3D layer opens in the 3D arrow mode, any other layer in XY.
        editPlane = layer != null && layer.is3D() ? 3 : 0;
        updateLayout();
        pointEditor.clear();
        selectedIndex = -1;
        // Listeners are attached only while motion path editing is on; setMotionPathEditEnable
        // attaches them later otherwise.
        if (motionPathEnabled) attachListeners();
        updateVisibility();
        invalidate();
    }

    public Layer getLayer() { return layer; }

    public void setMotionPathEditEnable(boolean on) {
        // Turning editing off commits pending work and leaves both special modes, even when
        // editing was already off.
        if (!on) {
            commitPending();
            wholePathMoveEnabled = false;
            startPointPicking = false;
        }
        if (this.motionPathEnabled == on) return;
        this.motionPathEnabled = on;
        if (on) {
            attachListeners();
            updateVisibility();
        } else {
            detachListeners();
            selectedIndex = -1;
            dragMode = 0;
        }
        invalidate();
    }

    public void setOnMotionPathListener(MotionPathListener listener) {
        this.motionPathListener = listener;
    }

    public int getSelectedIndex() { return selectedIndex; }

    public Keyframe<Point3D> getSelectedKeyframe() {
        List<Keyframe<Point3D>> keyframes = getKeyframes();
        if (selectedIndex >= 0 && selectedIndex < keyframes.size()) {
            return keyframes.get(selectedIndex);
        }
        return null;
    }

    /**
     * Classifies the selected keyframe: 0 corner, 1 smooth, 2 free bezier, and 0 when nothing is
     * selected. inH is the selected keyframe's pathCp1 and outH the previous keyframe's pathCp2;
     * at the ends the missing one is null and counts as zero. The keyframe is smooth when both
     * handles match computeHandles within 0.0001, a missing side counting as a match. Example:
     * neighbours at x 0.2 and 0.8 give tangents of 0.1 and -0.1, so pathCp1.x 0.1 with a previous
     * pathCp2.x of -0.1 returns 1.
     */
    public int getSelectedPointType() {
        List<Keyframe<Point3D>> keyframes = getKeyframes();
        if (selectedIndex < 0 || selectedIndex >= keyframes.size()) return 0;

        PointF inH = getNextPathCp1(keyframes, selectedIndex);
        PointF outH = getPreviousPathCp2(keyframes, selectedIndex);
        boolean inZero = isZeroPoint(inH);
        boolean outZero = isZeroPoint(outH);

        if (inZero && outZero) return 0; // 角点

        PointF[] tangentHandles = computeHandles(keyframes, selectedIndex);
        PointF smoothIn = tangentHandles[1];
        PointF smoothOut = tangentHandles[0];
        boolean inSmooth = selectedIndex >= keyframes.size() - 1 || isSamePoint(inH, smoothIn);
        boolean outSmooth = selectedIndex <= 0 || isSamePoint(outH, smoothOut);

        if (inSmooth && outSmooth) return 1; // 平滑
        return 2; // 正常贝塞尔
    }

    public TouchListener getTouchListener() {
        return touchListener;
    }

    // ============ 触摸处理 ============

    public boolean canEdit() {
        // Editing also requires that the 3D editor is not hidden by playback.
        return motionPathEnabled && layer != null && !isEditHidden();
    }

    public final boolean isEditHidden() {
        // The 3D editor is hidden only while the composition plays; the planar modes stay usable
        // during playback.
        return editPlane == 3 && layer != null && layer.getComposition().isPlaying();
    }

    /**
     * The two modes exclude each other: turning one on turns the other off and clears the
     * selection.
     */
    public boolean wholePathMoveEnabled;
    public boolean startPointPicking;

    public void setWholePathMoveEnabled(boolean enabled) {
        // Refused in 3D mode. Pending work is committed even when the flag does not change.
        if (enabled && editPlane == 3) return;
        commitPending();
        if (wholePathMoveEnabled == enabled) return;
        wholePathMoveEnabled = enabled;
        if (enabled) {
            startPointPicking = false;
            selectedIndex = -1;
            notifySelection(-1, null);
        }
        invalidate();
    }

    public boolean isWholePathMove() { return wholePathMoveEnabled; }

    public void setStartPointPicking(boolean enabled) {
        // Same rules as setWholePathMoveEnabled: refused in 3D mode, and pending work is committed
        // first.
        if (enabled && editPlane == 3) return;
        commitPending();
        if (startPointPicking == enabled) return;
        startPointPicking = enabled;
        if (enabled) {
            wholePathMoveEnabled = false;
            selectedIndex = -1;
            notifySelection(-1, null);
        }
        invalidate();
    }

    public boolean isStartPointPicking() { return startPointPicking; }

    /** 在图层当前时间所在的路径段处插入关键帧。 */
    public boolean splitAtTime() {
        commitPending();
        List<Keyframe<Point3D>> kfs = getKeyframes();
        // Fewer than two keyframes, including when no layer is set, leaves nothing to split.
        if (kfs.size() < 2) return false;
        double tMs = layer.getEditingTime();
        for (int i = 0; i < kfs.size() - 1; i++) {
            double t0 = kfs.get(i).getStartTime();
            double t1 = kfs.get(i + 1).getStartTime();
            // The time must lie more than 1 ms inside a segment, so a time on or next to a
            // keyframe does nothing. u is the time fraction: keyframes at 0 and 1000 ms with an
            // editing time of 250 give u = 0.25.
            if (tMs > t0 + 1 && tMs < t1 - 1) return splitSegment(i, (float) ((tMs - t0) / (t1 - t0)));
        }
        return false;
    }

    public boolean splitSegment(int segmentIndex, float u) {
        // Splitting is refused while whole-path move or start-point picking is active.
        if (wholePathMoveEnabled || startPointPicking) return false;
        List<Keyframe<Point3D>> kfs = getKeyframes();
        if (segmentIndex < 0 || segmentIndex >= kfs.size() - 1) return false;
        Keyframe<Point3D> kf0 = kfs.get(segmentIndex), kf1 = kfs.get(segmentIndex + 1);
        Point3D p0 = kf0.getStartValue(), p1 = kf1.getStartValue();
        // u is read as a fraction of arc length and converted to the bezier parameter used by
        // splitCubic, so the new point sits at that share of the drawn length.
        float lengthU = computeArcLengthFraction(kf0, p0, p1, u);
        PointF a = new PointF(p0.x, p0.y), b=new PointF(p1.x,p1.y), out=new PointF(), lo1=new PointF(), lo2=new PointF(), ro1=new PointF(), ro2=new PointF();
        // 按弧长比例切分贝塞尔段，同时得到两侧的新控制柄。
        BezierUtils.splitCubic(a,b,kf0.getPathCp1(),kf0.getPathCp2(),lengthU,out,lo1,lo2,ro1,ro2);
        // The new time is placed linearly by u between the two keyframe times; z is interpolated
        // linearly by u as well.
        double t = kf0.getStartTime() + u * (kf1.getStartTime() - kf0.getStartTime());
        // A split closer than 1 ms to either keyframe is rejected before anything is changed.
        if (t <= kf0.getStartTime() + 1 || t >= kf1.getStartTime() - 1) return false;
        Point3D value = new Point3D(out.x, out.y, p0.z + u * (p1.z - p0.z));
        // Copies of kf0's handles, taken before the split, which undo writes back.
        PointF oc1 = copyPoint(kf0.getPathCp1()), oc2 = copyPoint(kf0.getPathCp2());
        // With both handles zero the segment is straight, so the new point already lies on it and
        // no handles need to be rewritten.
        boolean hadHandles = !isZeroPoint(oc1) || !isZeroPoint(oc2);
        // Captured so that undo and redo act on this layer even after setLayer switches to
        // another.
        Layer targetLayer = layer;
        UserAction action = new UserAction() {
            @Override public void perform() {
                targetLayer.setPositionValueAt(value.clone(), t, Layer.LayerChangedFrom.UserAction);
                if (hadHandles) {
                    // The inserted keyframe can only be found by its time once setPositionValueAt has run. kf0's
                    // handles are then replaced with the left half of the split and the new
                    // frame's with the right half. The curve's shape therefore stays the same.
                    Keyframe<Point3D> inserted = targetLayer.getPositionAnimatable().findKeyframeAt(t);
                    targetLayer.setMotionPathControlPoints(kf0, lo1, lo2, 32);
                    if (inserted != null) targetLayer.setMotionPathControlPoints(inserted, ro1, ro2, 32);
                }
            }
            // Undo finds the inserted keyframe by its time, removes it and restores kf0's original
            // handles.
            @Override public void undo() { targetLayer.removePositionKeyframe(t); targetLayer.setMotionPathControlPoints(kf0, oc1, oc2, 32); }
        };
        // The action is performed here and then handed to the undo manager; the new keyframe is
        // then selected by its time, within 1 ms.
        action.perform();
        editorView.getUndoManager().add(action);
        selectKeyframeAtTime(t);
        notifyChanged();
        invalidate();
        return true;
    }

    public boolean finishTouch() {
        // In 3D mode values were written straight to the keyframe, so the 3D path ends without
        // history.
        if (editPlane == 3) return cancelTouch();
        // Only a drag that moved produces an undo step; a tap or an unmoved press discards its
        // snapshot.
        if (dragMoved && dragMode != 0) {
            recordHistory();
            notifyChanged();
        } else {
            snapshots.clear();
        }
        touchStarted = false;
        dragMode = 0;
        dragIndex = -1;
        dragMoved = false;
        invalidate();
        return true;
    }

    /** Ends a 3D axis drag: its values are already on the keyframe, so no history is kept. */
    public boolean cancelTouch() {
        boolean moved = dragMoved;
        touchStarted = false;
        dragMode = 0;
        dragIndex = -1;
        dragMoved = false;
        pressedPointIndex = -1;
        // The listener hears of a change only when the pointer actually moved during the gesture.
        if (moved) {
            notifyChanged();
        }
        invalidate();
        return true;
    }

    // touch handlers
    public boolean onTouchDown(float x, float y) {
        // Returns false so the touch is not consumed when editing is off or there is no path of at
        // least two keyframes.
        if (!canEdit()) return false;
        // Any unfinished edit or scaling is committed before a new gesture takes the snapshot
        // list.
        commitPending();
        List<Keyframe<Point3D>> keyframes = getKeyframes();
        if (keyframes.size() < 2) return false;

        touchStarted = true;
        touchStartX = x;
        this.touchStartY = y;
        dragMoved = false;
        dragMode = 0;
        dragIndex = -1;

        // 3D mode: a hit on an axis arrow starts a value drag from a clone of the selected
        // keyframe's value, and any other press tries to pick a keyframe. lastTouchX and
        // lastTouchY seed the view rotation in onTouchMove.
        if (editPlane == 3) {
            pointEditor.beginDrag();  // 开始新拖动
            lastTouchX = x; lastTouchY = y;
            pressedPointIndex = pointEditor.hitAxis(x, y);
            dragStartValue = null;
            if (pressedPointIndex >= 0 && getSelectedKeyframe() != null) {
                dragStartValue = getSelectedKeyframe().getStartValue().clone();
                snapshotKeyframes();
            } else {
                // 未命中轴箭头时尝试选中关键帧。
                int lastPoint = pointEditor.hitPoint(x, y);
                if (lastPoint >= 0) { selectedIndex = lastPoint; notifySelection(lastPoint, keyframes.get(lastPoint)); }
            }
            return true;
        }

        // In start-point picking the press is only consumed; the pick happens in onTouchUp through
        // selectPointAt.
        if (startPointPicking) return true;
        float hitR = getHitRadius();
        float hitR2 = hitR * hitR;

        // 整路径移动：命中中心手柄、关键帧或曲线时开始整路径平移。
        PointF c = getWholePathCenter();
        float rr = getHandleRadius();
        if (c != null && squaredDistance(x, y, c.x, c.y) <= rr * rr) {
            beginWholePathDrag(x, y);
            return true;
        }
        // In whole-path mode a hit on any keyframe or on the curve starts the drag; a press
        // elsewhere is still consumed but starts nothing.
        if (wholePathMoveEnabled) {
            for (Keyframe<Point3D> kf : keyframes) {
                PointF pt = toViewPoint(kf.getStartValue());
                if (squaredDistance(x, y, pt.x, pt.y) < hitR2) {
                    beginWholePathDrag(x, y);
                    return true;
                }
            }
            if (findNearestSegment(x, y) != null) beginWholePathDrag(x, y);
            return true;
        }

        // Handle hits are tested only in XY and only for the selected keyframe. The handle leaving
        // it (its pathCp1) is tested before the one arriving (previous pathCp2), so where they
        // overlap the leaving handle wins.
        if (editPlane == 0) {
            if (selectedIndex >= 0 && selectedIndex < keyframes.size()) {
                Keyframe<Point3D> selectedKf = keyframes.get(selectedIndex);
                PointF center = toViewPoint(selectedKf.getStartValue());
                PointF outH = getNextPathCp1(keyframes, selectedIndex);
                PointF inH = getPreviousPathCp2(keyframes, selectedIndex);

                if (selectedIndex < keyframes.size() - 1 && !isZeroPoint(outH)) {
                    PointF scaledOut = scaleHandle(outH);
                    float outX = center.x + scaledOut.x;
                    float outY = center.y + scaledOut.y;
                    if (squaredDistance(x, y, outX, outY) < hitR2) {
                        dragMode = 2;
                        dragIndex = selectedIndex;
                        snapshotKeyframes();
                        return true;
                    }
                }

                if (selectedIndex > 0 && !isZeroPoint(inH)) {
                    PointF scaledIn = scaleHandle(inH);
                    float inX = center.x + scaledIn.x;
                    float inY = center.y + scaledIn.y;
                    if (squaredDistance(x, y, inX, inY) < hitR2) {
                        dragMode = 3;
                        dragIndex = selectedIndex;
                        snapshotKeyframes();
                        return true;
                    }
                }
            }
        }

        // The threshold starts at the hit radius. The selected keyframe is tested first and the
        // loop uses a strict less-than, so when two anchors are equally close the selected one
        // keeps priority.
        int nearestIdx = -1;
        float nearestDist2 = hitR2;

        if (selectedIndex >= 0 && selectedIndex < keyframes.size()) {
            PointF ac = toViewPoint(keyframes.get(selectedIndex).getStartValue());
            float d2 = squaredDistance(x, y, ac.x, ac.y);
            if (d2 < nearestDist2) { nearestDist2 = d2; nearestIdx = selectedIndex; }
        }
        for (int i = 0; i < keyframes.size(); i++) {
            PointF ap = toViewPoint(keyframes.get(i).getStartValue());
            float d2 = squaredDistance(x, y, ap.x, ap.y);
            if (d2 < nearestDist2) { nearestDist2 = d2; nearestIdx = i; }
        }

        // Pressing an anchor selects it at once and starts an anchor drag (mode 1).
        if (nearestIdx >= 0) {
            dragMode = 1;
            dragIndex = nearestIdx;
            snapshotKeyframes();
            selectedIndex = nearestIdx;
            notifySelection(nearestIdx, keyframes.get(nearestIdx));
            return true;
        }

        // Nothing was hit; the touch is still consumed so onTouchUp can treat it as a tap that
        // selects, splits or clears.
        dragMode = 0;
        dragIndex = -1;
        return true;
    }

    public boolean onTouchMove(float x, float y) {
        if (!canEdit() || !touchStarted) return false;
        if (!dragMoved) {
            float d2 = squaredDistance(x, y, touchStartX, touchStartY);
            // Example: at a density of 3 the threshold is 18 px, so the squared distance must
            // exceed 324.
            if (d2 > (baseSize * 6f) * (baseSize * 6f)) dragMoved = true;
        }
        if (!dragMoved) return true;

        if (editPlane == 3) {
            if (pressedPointIndex >= 0 && dragStartValue != null && getSelectedKeyframe() != null) {
                // The start value goes in as composition pixels for x and y and as raw z, together
                // with the total pointer offset from the touch start. Since each move is measured
                // from the start rather than from the previous move, rounding does not pile up.
                float delta = pointEditor.projector.dragAlongAxis(
                    dragStartValue.x * getCompositionWidth(), getCompositionHeight() * dragStartValue.y, dragStartValue.z,
                    pressedPointIndex, x - touchStartX, y - touchStartY);
                if (!Float.isFinite(delta)) return true;
                // Only the pressed axis changes; the x and y deltas are divided by the composition
                // size back into fractions and the z delta is added unchanged.
                Point3D next = new Point3D(
                    pressedPointIndex == 0 ? dragStartValue.x + delta / getCompositionWidth() : dragStartValue.x,
                    pressedPointIndex == 1 ? dragStartValue.y + delta / getCompositionHeight() : dragStartValue.y,
                    pressedPointIndex == 2 ? dragStartValue.z + delta : dragStartValue.z);
                // Non-finite results are skipped so a degenerate projection cannot write NaN into
                // the keyframe.
                if (Float.isFinite(next.x) && Float.isFinite(next.y) && Float.isFinite(next.z)) {
                    getSelectedKeyframe().setValue(next);
                    layer.markChanged(true, 32);
                    notifySelection(selectedIndex, getSelectedKeyframe());
                }
            } else {
                // 拖动空白处旋转 3D 视角。
                pointEditor.projector.rotate((x - lastTouchX) / pointEditor.getUnitSize() * 0.45f, (y - lastTouchY) / pointEditor.getUnitSize() * 0.45f);
            }
            lastTouchX = x;
            lastTouchY = y;
            invalidate();
            return true;
        }

        List<Keyframe<Point3D>> keyframes = getKeyframes();

        // Anchor drag: fromViewPoint removes only the zoom, giving composition pixels.
        if (dragMode == 1 && dragIndex >= 0 && dragIndex < keyframes.size()) {
            Keyframe<Point3D> kf = keyframes.get(dragIndex);
            PointF dragPt = fromViewPoint(x, y);
            Point3D sv = kf.getStartValue();
            // Side planes: the vertical pixel minus half the composition height is z, the inverse
            // of toViewPointPath. Example: height 1000 and a pointer at 700 give z = 200. The
            // horizontal pixel becomes x in XZ or y in YZ, and the other coordinate is kept.
            if (editPlane != 0) {
                float zPx = dragPt.y - getCompositionHeight() / 2f;
                float newX = (editPlane == 1) ? dragPt.x / getCompositionWidth() : sv.x;
                float newY = (editPlane == 2) ? dragPt.x / getCompositionHeight() : sv.y;
                kf.setValue(new Point3D(newX, newY, zPx));
                layer.markChanged(true, 32);
                selectedIndex = dragIndex;
                notifySelection(selectedIndex, kf);
                invalidate();
                return true;
            }
            PointF offset = getLayerOffset();
            // In the XY plane, view points include the layer anchor offset, so it is taken off
            // again before the point is stored as a fraction of the composition. Example: with a
            // width of 1000 and an offset x of 0.1, a pointer at x=600 px stores 0.5.
            layer.setPositionKeyframeValue(kf, new Point3D(dragPt.x / getCompositionWidth() - offset.x, dragPt.y / getCompositionHeight() - offset.y, kf.getStartValue().z), Layer.LayerChangedFrom.UserAction);
            invalidate();
            return true;
        }

        // Whole-path drag uses incremental deltas: dragAnchorX and dragAnchorY are moved to the
        // pointer after each step.
        if (dragMode == 4) {
            // Side planes: the horizontal delta moves x (XZ) or y (YZ) as a fraction, the vertical
            // delta moves z in pixels, and every keyframe is written directly.
            if (editPlane != 0) {
                float dx = (x - dragAnchorX) / getScale();
                float dy = (y - dragAnchorY) / getScale();
                dragAnchorX = x; dragAnchorY = y;
                for (Keyframe<Point3D> kf : keyframes) {
                    Point3D p = kf.getStartValue();
                    kf.setValue(new Point3D(p.x + (editPlane == 1 ? dx / getCompositionWidth() : 0), p.y + (editPlane == 2 ? dx / getCompositionHeight() : 0), p.z + dy));
                }
                layer.markChanged(true, 32);
                invalidate();
                return true;
            }
            float sc = getScale();
            // XY example: zoom 2, width 1000 and a 40 px move give dx = 0.02; zero moves are
            // skipped.
            float dx = (x - dragAnchorX) / sc / getCompositionWidth();
            float dy = (y - dragAnchorY) / sc / getCompositionHeight();
            dragAnchorX = x; dragAnchorY = y;
            if (dx != 0 || dy != 0) {
                layer.moveMotionPath(dx, dy, 32);
            }
            invalidate();
            return true;
        }

        // Handle drag: the new handle is the pointer's offset from the anchor, converted from view
        // pixels to composition fractions.
        if (dragIndex >= 0 && dragIndex < keyframes.size()) {
            Keyframe<Point3D> curKf = keyframes.get(dragIndex);
            PointF center = toViewPoint(curKf.getStartValue());
            PointF newHandle = new PointF((x - center.x) / getScale() / getCompositionWidth(), (y - center.y) / getScale() / getCompositionHeight());

            // Mode 2 writes the selected keyframe's pathCp1. With symmetric handles the previous
            // keyframe's pathCp2 becomes its exact negation, keeping both sides on one line
            // through the anchor.
            if (dragMode == 2) {
                layer.setMotionPathControlPoints(curKf, newHandle, curKf.getPathCp2(), 32);
                if (symmetricHandles && dragIndex > 0) {
                    Keyframe<Point3D> prevKf = keyframes.get(dragIndex - 1);
                    layer.setMotionPathControlPoints(prevKf, prevKf.getPathCp1(), new PointF(-newHandle.x, -newHandle.y), 32);
                }
            } else if (dragMode == 3) {
                if (dragIndex > 0) {
                    Keyframe<Point3D> prevKf = keyframes.get(dragIndex - 1);
                    layer.setMotionPathControlPoints(prevKf, prevKf.getPathCp1(), newHandle, 32);
                }
                if (symmetricHandles && dragIndex < keyframes.size() - 1) {
                    layer.setMotionPathControlPoints(curKf, new PointF(-newHandle.x, -newHandle.y), curKf.getPathCp2(), 32);
                }
            }

            invalidate();
        }

        return true;
    }

    public boolean onTouchUp(float x, float y) {
        if (!canEdit() || !touchStarted) return false;
        if (editPlane == 3) {
            // 未拖动时按点击处理关键帧选中。
            if (!dragMoved) {
                int p = pointEditor.hitPoint(x, y);
                if (p >= 0 || pressedPointIndex < 0) { selectedIndex = p; notifySelection(p, getSelectedKeyframe()); if (getSelectedKeyframe() != null) editorView.seekTo(getSelectedKeyframe().getStartTime(), true); }
            }
            return cancelTouch();
        }
        // A moved drag becomes one undo step. Otherwise the snapshot is dropped and an unmoved tap
        // goes to selectPointAt, which can select, split, pick a start point or clear.
        if (dragMoved && dragMode != 0) {
            recordHistory();
            notifyChanged();
        } else {
            snapshots.clear();
            if (!dragMoved) selectPointAt(x, y);
        }
        touchStarted = false; dragMode = 0; dragIndex = -1; dragMoved = false; invalidate();
        return true;
    }

    public float getHitRadius() {
        // 22 density units divided by the view zoom: at density 2 and viewScale 2 the radius is 22
        // px.
        float scale = viewScale == 0 ? 1f : Math.abs(viewScale);
        return baseSize * 22f / scale;
    }

    public SegmentHit findNearestSegment(float x, float y) {
        // 非 XY 平面按空间曲线采样查找最近点。
        if (editPlane != 0) {
            SegmentHit hit = null; float bestD2 = getHitRadius() * getHitRadius();
            SpatialPath[] curves = getCurves();
            for (int c=0;c<curves.length;c++) for (int j=0;j<=64;j++) { float u=j/64f; float[] p=curves[c].sampleAt(u); if(p==null)continue; PointF point=toViewPointPath(p[0],p[1],p[2]); float d2=squaredDistance(x,y,point.x,point.y); if(d2<bestD2){bestD2=d2;hit=new SegmentHit();hit.segmentIndex=c;hit.fraction=u;} }
            return hit;
        }
        List<Keyframe<Point3D>> kfs = getKeyframes(); float bestD2 = getHitRadius() * getHitRadius();
        SegmentHit hit = null;
        // XY: 32 samples per segment in view pixels. The cumulative lengths make the fraction an
        // arc-length share of the nearest sample. Sample 0, the start anchor, is never a
        // candidate, and the closest sample over all segments within the hit radius wins.
        for (int i = 0; i < kfs.size() - 1; i++) {
            Keyframe<Point3D> kf0 = kfs.get(i);
            PointF a = toViewPoint(kf0.getStartValue()), b = toViewPoint(kfs.get(i + 1).getStartValue());
            PointF h1 = scaleHandle(kf0.getPathCp1()), h2 = scaleHandle(kf0.getPathCp2());
            PointF c1 = new PointF(h1.x, h1.y), c2 = new PointF(h2.x, h2.y);
            float[] lengths = new float[33]; PointF p = a; float length = 0; int bestSample = -1; float localBest = Float.MAX_VALUE;
            // 沿曲线采样，记录累计弧长与最近采样点，命中位置以弧长比例表示。
            for (int j = 1; j <= 32; j++) { PointF q = cubicBezierPoint(a, b, c1, c2, j / 32f); length += (float)Math.hypot(q.x-p.x, q.y-p.y); lengths[j]=length; float d2 = squaredDistance(x,y,q.x,q.y); if (d2 < localBest) { localBest = d2; bestSample = j; } p = q; }
            if (bestSample > 0 && localBest < bestD2 && length>0) { hit=new SegmentHit(); hit.segmentIndex=i; hit.fraction=lengths[bestSample]/length; bestD2=localBest; }
        }
        return hit;
    }

    public void beginWholePathDrag(float x, float y) {
        // Starts a whole-path drag (mode 4) from the pointer position and snapshots every keyframe
        // for undo.
        dragMode = 4; dragIndex = -1; dragAnchorX = x; dragAnchorY = y; snapshotKeyframes();
    }

    /**
     * Starts a direct edit of the selected keyframe, used by setKeyframeZ; refused while
     * whole-path move or start-point picking is active, or when nothing is selected.
     */
    public boolean beginKeyframeEdit() { commitPending(); if (!canEdit() || wholePathMoveEnabled || startPointPicking) return false; editingKeyframe=getSelectedKeyframe(); if(editingKeyframe==null) return false; snapshotKeyframes(); keyframeEditActive=true; return true; }
    /**
     * Ends the keyframe edit and records every change since beginKeyframeEdit as one undo step;
     * does nothing when no edit is active.
     */
    public void cancelKeyframeEdit() { if(!keyframeEditActive)return; keyframeEditActive=false; editingKeyframe=null; recordHistory(); notifyChanged(); invalidate(); }

    public void moveSelection(int direction) {
        commitPending();
        List<Keyframe<Point3D>> kfs = getKeyframes();
        if (kfs.isEmpty() || wholePathMoveEnabled || startPointPicking) return;
        // With no selection, a negative direction selects the last keyframe and any other value
        // the first; otherwise it steps by one and clamps. Example: 5 keyframes, index 4 and
        // direction +1 stay at 4.
        int target = selectedIndex < 0 ? (direction < 0 ? kfs.size() - 1 : 0) : Math.max(0, Math.min(kfs.size() - 1, selectedIndex + (direction < 0 ? -1 : 1)));
        selectedIndex = target; notifySelection(target, kfs.get(target)); editorView.seekTo(kfs.get(selectedIndex).getStartTime(), true); invalidate();
    }

    public void selectKeyframeAtTime(double time) {
        List<Keyframe<Point3D>> kfs = getKeyframes();
        // Selects the first keyframe within 1 ms of the time; with no match the selection is
        // unchanged.
        for (int i=0;i<kfs.size();i++) if (Math.abs(kfs.get(i).getStartTime()-time)<1) { selectedIndex=i; notifySelection(i,kfs.get(i)); return; }
    }

    /**
     * Segment index plus a position on it, an arc-length share in XY and a curve parameter in the
     * side planes.
     */
    public static class SegmentHit { public int segmentIndex; public float fraction; }

    /**
     * Tap handling order: whole-path mode ignores taps, start-point picking takes over, then the
     * selected anchor, then anchors in list order, then a split of the curve under the finger, and
     * finally clearing the selection.
     */
    public void selectPointAt(float x, float y) {
        if (wholePathMoveEnabled) return;
        if (startPointPicking) {
            pickStartPoint(x, y);
            return;
        }
        List<Keyframe<Point3D>> keyframes = getKeyframes();
        float hitR = getHitRadius();
        float hitR2 = hitR * hitR;

        // A tap on the already selected anchor keeps it and seeks to its time, even when another
        // anchor is equally close.
        if (selectedIndex >= 0 && selectedIndex < keyframes.size()) {
            PointF ac = toViewPoint(keyframes.get(selectedIndex).getStartValue());
            if (squaredDistance(x, y, ac.x, ac.y) < hitR2) {
                notifySelection(selectedIndex, keyframes.get(selectedIndex));
                editorView.seekTo(keyframes.get(selectedIndex).getStartTime(), true);
                return;
            }
        }
        for (int i = 0; i < keyframes.size(); i++) {
            PointF ap = toViewPoint(keyframes.get(i).getStartValue());
            if (squaredDistance(x, y, ap.x, ap.y) < hitR2) {
                selectedIndex = i;
                notifySelection(selectedIndex, keyframes.get(i));
                editorView.seekTo(keyframes.get(i).getStartTime(), true);
                return;
            }
        }
        {
            SegmentHit hit = findNearestSegment(x, y);
            if (hit != null) { splitSegment(hit.segmentIndex, hit.fraction); return; }
        }
        if (selectedIndex != -1) {
            selectedIndex = -1;
            notifySelection(-1, null);
        }
    }

    /** 起点拾取：点中关键帧或曲线后把该位置设为路径起点。 */
    public final void pickStartPoint(float x, float y) {
        List<Keyframe<Point3D>> pickKfs = getKeyframes();
        float pickRange = getHitRadius() * getHitRadius();
        for (int i = 0; i < pickKfs.size(); i++) {
            PointF pp = toViewPoint(pickKfs.get(i).getStartValue());
            if (squaredDistance(x, y, pp.x, pp.y) < pickRange) {
                // The first keyframe is already the start, so it is only selected.
                if (i == 0) {
                    selectFirstKeyframe();
                    return;
                }
                // The last keyframe maps to the end of the final segment and any middle keyframe i
                // to the start of segment i.
                if (i == pickKfs.size() - 1) { applyEase(i - 1, 1f); return; }
                applyEase(i, 0f); return;
            }
        }
        SegmentHit hit = findNearestSegment(x, y); if (hit != null) applyEase(hit.segmentIndex, hit.fraction);
    }

    /** 删除选中的关键帧（至少保留两个），并记录撤销操作。 */
    public boolean deleteSelectedKeyframe() {
        // Requires a valid selection and more than two keyframes, so a path always keeps at least
        // two points.
        if (wholePathMoveEnabled || startPointPicking) return false;
        commitPending();
        List<Keyframe<Point3D>> kfs = getKeyframes();
        if (selectedIndex < 0 || selectedIndex >= kfs.size() || kfs.size() <= 2) return false;
        Keyframe<Point3D> kf = kfs.get(selectedIndex);
        Keyframe<Point3D> prev = selectedIndex > 0 ? kfs.get(selectedIndex - 1) : null;
        double time = kf.getStartTime(); Point3D value = kf.getStartValue().clone();
        PointF c1 = copyPoint(kf.getPathCp1()), c2 = copyPoint(kf.getPathCp2());
        // The previous keyframe's handles are saved too, because removing this keyframe can
        // reshape the segment that led into it.
        PointF pc1 = prev == null ? null : copyPoint(prev.getPathCp1()), pc2 = prev == null ? null : copyPoint(prev.getPathCp2());
        Layer targetLayer = layer;
        UserAction action = new UserAction() {
            @Override public void perform() { targetLayer.removePositionKeyframe(time); }
            // Undo re-creates the keyframe at its old time and value, then restores its handles
            // and the previous keyframe's handles.
            @Override public void undo() { targetLayer.setPositionValueAt(value.clone(), time, Layer.LayerChangedFrom.UserAction); Keyframe<Point3D> restored = targetLayer.getPositionAnimatable().findKeyframeAt(time); if (restored != null) targetLayer.setMotionPathControlPoints(restored, c1, c2, 32); if (prev != null) targetLayer.setMotionPathControlPoints(prev, pc1, pc2, 32); }
        };
        action.perform();
        editorView.getUndoManager().add(action);
        selectedIndex = -1; notifySelection(-1, null); notifyChanged(); invalidate();
        return true;
    }

    public boolean applyEase(int segmentIndex, float influence) {
        List<Keyframe<Point3D>> kfs = getKeyframes();
        // The influence must be finite and within 0..1, and the segment must exist.
        if (!canEdit() || segmentIndex < 0 || segmentIndex >= kfs.size() - 1 ||
            !Float.isFinite(influence) || influence < 0 || influence > 1) return false;
        // The start of the first segment is already the path start, so the first keyframe is only
        // selected.
        if (segmentIndex == 0 && influence == 0) { selectFirstKeyframe(); return true; }
        Keyframe<Point3D> read = kfs.get(segmentIndex);
        // Converts the arc-length share into the bezier parameter before
        // MotionPathActions.createEaseAction receives both values.
        float fraction = computeArcLengthFraction(read, read.getStartValue(), kfs.get(segmentIndex+1).getStartValue(), influence);
        UserAction action = MotionPathActions.createEaseAction(layer, segmentIndex, fraction, influence);
        // A null action means nothing was changed and no undo step is registered.
        if (action == null) return false;
        editorView.getUndoManager().add(action);
        selectFirstKeyframe();
        notifyChanged();
        return true;
    }

    /**
     * Ends start-point picking, selects keyframe 0 and seeks to its time; the keyframe list must
     * not be empty.
     */
    public final void selectFirstKeyframe() {
        startPointPicking = false;
        selectedIndex = 0;
        Keyframe<Point3D> selected = getKeyframes().get(0);
        notifySelection(selectedIndex, selected);
        editorView.seekTo(selected.getStartTime(), true);
        invalidate();
    }

    /** 重绘视图。 */
    public void refresh() {
        invalidate();
    }

    /** The layer moves along a path: its position has two keyframes or more. */
    public boolean hasMotionPath() {
        return getKeyframes().size() >= 2;
    }

    /**
     * Changes the selected keyframe's type in XY only. The keyframes are snapshotted and
     * recordHistory closes the change, so the whole change is one undo step. Any type other than
     * 0, 1 or 2 leaves the keyframes unchanged, and then no undo step is stored.
     */
    public void setSelectedPointType(int type) {
        if (wholePathMoveEnabled || startPointPicking || editPlane != 0) return;
        commitPending();
        List<Keyframe<Point3D>> kfs = getKeyframes();
        if (selectedIndex < 0 || selectedIndex >= kfs.size()) return;
        snapshotKeyframes(); // 快照所有的，以支持 Undo
        Keyframe<Point3D> kf = kfs.get(selectedIndex);
        Keyframe<Point3D> prevKf = selectedIndex > 0 ? kfs.get(selectedIndex - 1) : null;

        if (type == 0) {
            // 角点：清除控制柄
            if (selectedIndex < kfs.size() - 1) layer.setMotionPathControlPoints(kf, null, kf.getPathCp2(), 32);
            if (prevKf != null) layer.setMotionPathControlPoints(prevKf, prevKf.getPathCp1(), null, 32);
        } else if (type == 1) {
            // 平滑：应用由相邻关键帧算出的切线
            PointF[] handles = computeHandles(kfs, selectedIndex);
            if (selectedIndex < kfs.size() - 1) layer.setMotionPathControlPoints(kf, handles[1], kf.getPathCp2(), 32);
            if (prevKf != null) layer.setMotionPathControlPoints(prevKf, prevKf.getPathCp1(), handles[0], 32);
        } else if (type == 2) {
            // 贝塞尔：只给为零的控制柄补上切线
            PointF[] auto = computeHandles(kfs, selectedIndex);
            if (selectedIndex < kfs.size() - 1 && isZeroPoint(kf.getPathCp1())) {
                layer.setMotionPathControlPoints(kf, auto[1], kf.getPathCp2(), 32);
            }
            if (prevKf != null && isZeroPoint(prevKf.getPathCp2())) {
                layer.setMotionPathControlPoints(prevKf, prevKf.getPathCp1(), auto[0], 32);
            }
        }
        recordHistory();
        notifyChanged();
        invalidate();
    }

    // ============ 坐标转换 ============

    public PointF getWholePathCenter() {
        // Exists only in whole-path mode with an editable layer, so the rotate handle and its hit
        // test appear only there.
        if (!canEdit() || !wholePathMoveEnabled) return null;
        List<Keyframe<Point3D>> kfs = getKeyframes();
        return kfs.size() >= 2 ? computeCenter(kfs) : null;
    }

    public PointF computeCenter(List<Keyframe<Point3D>> kfs) {
        if (kfs == null || kfs.size() < 2) return null;
        // Centre of the bounding box of the view points, not their average: (100,50) and (300,250)
        // give (200,150). Null and non-finite points are skipped; if none remain the result is
        // null.
        float left=Float.POSITIVE_INFINITY, top=left, right=Float.NEGATIVE_INFINITY, bottom=right; boolean valid=false;
        for(Keyframe<Point3D> kf : kfs){
            if(kf==null||kf.getStartValue()==null)continue;
            PointF p=toViewPoint(kf.getStartValue());
            if(Float.isFinite(p.x)&&Float.isFinite(p.y)){valid=true;left=Math.min(left,p.x);top=Math.min(top,p.y);right=Math.max(right,p.x);bottom=Math.max(bottom,p.y);}
        }
        return valid?new PointF((left+right)/2f,(top+bottom)/2f):null;
    }

    public void transformSelection(float ds, float degrees) {
        // Active only between beginScaling and finishScaling. ds must be a positive finite scale
        // and degrees a finite rotation.
        if (!scalingActive || !Float.isFinite(ds) || ds <= 0 || !Float.isFinite(degrees)) return;
        // A scale of 1 with a whole number of turns restores the snapshot exactly, avoiding
        // trigonometric rounding.
        if (ds == 1f && degrees % 360f == 0f) { applySnapshots(layer, snapshots); }
        else {
            // Each call transforms the original snapshot values, so repeated calls set an absolute
            // transform instead of compounding. The rotation runs in pixels, keeping non-square
            // compositions undistorted. Example: ds 2, 0 degrees, centerX 0.5, x 0.6 and width
            // 1000 give 0.7.
            double r = Math.toRadians(degrees); float c = (float) Math.cos(r) * ds, s = (float) Math.sin(r) * ds;
            for (KeyframeSnapshot snapshot : snapshots) {
                float ax = (snapshot.startValue.x - centerX) * compositionWidth, ay = (snapshot.startValue.y - centerY) * compositionHeight;
                snapshot.kf.setValue(new Point3D(centerX + (c * ax - s * ay) / compositionWidth, centerY + (ax * s + ay * c) / compositionHeight, snapshot.startValue.z));
                // Handles get the same scale and rotation, so the curve shape transforms with the
                // anchors; z is unchanged.
                layer.setMotionPathControlPoints(snapshot.kf, rotatePoint(snapshot.inHandle, c, s), rotatePoint(snapshot.outHandle, c, s), 32);
            }
        }
        notifyChanged();
        invalidate();
    }

    /**
     * Handles are scaled and rotated in pixels using the size captured by beginScaling and
     * converted back to fractions; a null handle stays null.
     */
    public final PointF rotatePoint(PointF handle, float c, float s) {
        if (handle == null) return null;
        float x = handle.x * compositionWidth, y = handle.y * compositionHeight;
        return new PointF((c * x - s * y) / compositionWidth, (s * x + c * y) / compositionHeight);
    }

    /**
     * compositionWidth and compositionHeight are captured by beginScaling, centerX and centerY are
     * the scaling centre in fractions, and dragAnchorX and dragAnchorY hold the last pointer
     * position of a whole-path drag.
     */
    public float compositionWidth, compositionHeight, centerX, centerY, dragAnchorX, dragAnchorY;
    public boolean scalingActive;
    /**
     * Clone of the selected keyframe's value at the start of a 3D axis drag; each move applies its
     * offset to this value.
     */
    public Point3D dragStartValue;

    public boolean beginScaling() {
        cancelKeyframeEdit();
        finishScaling();
        // Scaling needs XY, at least two keyframes and no drag of a single point or handle in
        // progress, and it closes any keyframe edit or earlier scaling first.
        if (!canEdit() || editPlane != 0 || getKeyframes().size() < 2 || dragMode != 0) return false;
        compositionWidth = getCompositionWidth(); compositionHeight = getCompositionHeight();
        if (compositionWidth <= 0 || compositionHeight <= 0) return false;
        snapshotKeyframes();
        float left = Float.POSITIVE_INFINITY, top = left, right = Float.NEGATIVE_INFINITY, bottom = right;
        for (KeyframeSnapshot snapshot : snapshots) {
            // A missing or non-finite value aborts and drops the snapshot, so transformSelection
            // never sees one.
            if (snapshot.startValue == null || !Float.isFinite(snapshot.startValue.x) || !Float.isFinite(snapshot.startValue.y)) { snapshots.clear(); return false; }
            left = Math.min(left, snapshot.startValue.x); top = Math.min(top, snapshot.startValue.y);
            right = Math.max(right, snapshot.startValue.x); bottom = Math.max(bottom, snapshot.startValue.y);
        }
        // The centre is the bounding-box centre of the stored fractions, without the layer anchor
        // offset.
        centerX = (left + right) / 2f; centerY = (top + bottom) / 2f; scalingActive = true; return true;
    }

    public void finishScaling() {
        // The whole scaling gesture becomes one undo step.
        if (!scalingActive) return; scalingActive = false; recordHistory(); notifyChanged(); invalidate();
    }

    /**
     * Previous pointer position, used only for the 3D view rotation.
     */
    public float lastTouchX, lastTouchY;

    /**
     * Closes the keyframe edit, then scaling, then a touch in progress, each recording its own
     * undo step, so the caller starts from a settled state.
     */
    public void commitPending() {
        cancelKeyframeEdit();
        finishScaling();
        if(touchStarted)finishTouch();
    }

    public void refreshLater() {
        // Runs after the current event; removed keyframes can leave selectedIndex past the end, so
        // it is cleared before listeners are told.
        post(() -> {
            if (!canEdit()) return;
            List<Keyframe<Point3D>> kfs = getKeyframes();
            if (selectedIndex >= kfs.size()) {
                selectedIndex = -1;
                notifySelection(-1, null);
            }
            notifyChanged();
            invalidate();
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while editing is off or the 3D editor is hidden by playback.
        if (!canEdit()) return;

        if (editPlane == 3) {
            pointEditor.draw(canvas);
            return;
        }

        List<Keyframe<Point3D>> keyframes = getKeyframes();
        if (keyframes.size() < 2) return;

        float zoomScale = viewScale == 0 ? 1f : Math.abs(viewScale);
        // Strokes and dashes are divided by the zoom to stay constant on screen; dashes and gaps
        // are in a 1 to 0.7 ratio.
        float pathStroke = 1.5f * baseSize / zoomScale;
        float pathDash = baseSize * 5f / zoomScale;
        pathPaint.setStrokeWidth(pathStroke);
        pathPaint.setPathEffect(new DashPathEffect(new float[]{pathDash, 0.7f * pathDash}, 0f));
        handlePaint.setStrokeWidth(pathStroke);
        selectedPaint.setStrokeWidth(pathStroke);
        motionStrokePaint.setStrokeWidth(pathStroke);

        if (editPlane != 0) {
            // 非 XY 平面绘制中线与轴名称。
            textPaint.setStrokeWidth(pathStroke);
            textPaint.setTextSize(baseSize * 12f / zoomScale);
            // The line marks z = 0: toViewPointPath puts z at half the composition height, scaled
            // by the zoom.
            float lineY = getScale() * (getCompositionHeight() / 2f);
            float lineX = getWidth();
            canvas.drawLine(0, lineY, lineX, lineY, textPaint);
            String axisLabel = getContext().getString(editPlane == 1 ? R.string.motion_path_axes_xz : R.string.motion_path_axes_yz);
            canvas.drawText(axisLabel, 8f * baseSize / zoomScale, baseSize * 18f / zoomScale, textPaint);
        }

        // 绘制贝塞尔路径
        curvePath.reset();
        PointF first = toViewPoint(keyframes.get(0).getStartValue());
        curvePath.moveTo(first.x, first.y);

        // XY 平面直接用控制点绘制，其余平面采样空间曲线。
        final int renderSamples = 32;
        // Side planes draw each segment as 32 straight pieces sampled from getCurves, which must
        // return a curve for every segment index.
        SpatialPath[] space3d = editPlane == 0 ? null : getCurves();
        for (int i = 0; i < keyframes.size() - 1; i++) {
            if (space3d != null) {
                for (int j = 1; j <= renderSamples; j++) {
                    float[] point = space3d[i].sampleAt((float) j / renderSamples);
                    if (point != null) { PointF view=toViewPointPath(point[0], point[1], point[2]); curvePath.lineTo(view.x,view.y); }
                }
                continue;
            }
            Keyframe<Point3D> kf = keyframes.get(i);
            PointF p0 = toViewPoint(kf.getStartValue());
            PointF p1 = toViewPoint(keyframes.get(i + 1).getStartValue());
            PointF sc1 = kf.getPathCp1();
            PointF sc2 = kf.getPathCp2();
            // A segment whose two handles are zero or null is drawn straight. Otherwise each
            // handle is added to its own anchor: pathCp1 to the start, pathCp2 to the end.
            if (isZeroPoint(sc1) && isZeroPoint(sc2)) {
                curvePath.lineTo(p1.x, p1.y);
            } else {
                PointF cp1 = scaleHandle(sc1);
                PointF cp2 = scaleHandle(sc2);
                curvePath.cubicTo(cp1.x + p0.x, p0.y + cp1.y, p1.x + cp2.x, p1.y + cp2.y, p1.x, p1.y);
            }
        }
        canvas.drawPath(curvePath, pathPaint);

        // 选中 anchor 的手柄
        if (editPlane == 0 && selectedIndex >= 0 && selectedIndex < keyframes.size()) {
            Keyframe<Point3D> selectedKf = keyframes.get(selectedIndex);
            PointF center = toViewPoint(selectedKf.getStartValue());
            PointF out = getNextPathCp1(keyframes, selectedIndex);
            PointF in = getPreviousPathCp2(keyframes, selectedIndex);
            float handleDotR = baseSize * 4f / zoomScale;

            if (selectedIndex < keyframes.size() - 1 && !isZeroPoint(out)) {
                PointF scaledOut = scaleHandle(out);
                canvas.drawLine(center.x, center.y, scaledOut.x + center.x, scaledOut.y + center.y, handlePaint);
                canvas.drawCircle(center.x + scaledOut.x, center.y + scaledOut.y, handleDotR, handleDotPaint);
            }

            if (selectedIndex > 0 && !isZeroPoint(in)) {
                PointF scaledIn = scaleHandle(in);
                canvas.drawLine(center.x, center.y, scaledIn.x + center.x, scaledIn.y + center.y, handlePaint);
                canvas.drawCircle(center.x + scaledIn.x, center.y + scaledIn.y, handleDotR, handleDotPaint);
            }
        }

        for (int i = 0; i < keyframes.size(); i++) {
            PointF pt = toViewPoint(keyframes.get(i).getStartValue());
            // The first keyframe is drawn larger to mark the path start, and the selected one 1.4
            // times larger; the last keyframe is always outlined.
            float r = (i == 0 ? 6f : 4.5f) * baseSize / zoomScale;
            boolean selected = i == selectedIndex;
            if (selected) r *= 1.4f;
            if (i == keyframes.size() - 1) {
                canvas.drawCircle(pt.x, pt.y, r, keyframePaint);
                canvas.drawCircle(pt.x, pt.y, r, selectedPaint);
            } else {
                canvas.drawCircle(pt.x, pt.y, r, keyframePaint);
                if (selected) canvas.drawCircle(pt.x, pt.y, r, selectedPaint);
            }
        }

        // The layer's current position is shown as a ring and dot so playback can be followed
        // along the path.
        Point3D motionValue = layer.getStoredPosition();
        if (motionValue != null) {
            PointF motionPt = toViewPoint(motionValue);
            canvas.drawCircle(motionPt.x, motionPt.y, baseSize * 5.5f / zoomScale, motionStrokePaint);
            canvas.drawCircle(motionPt.x, motionPt.y, baseSize * 2.2f / zoomScale, motionDotPaint);
        }

        PointF wholeCenter = getWholePathCenter();
        if (wholeCenter != null) drawRotateHandle(canvas, wholeCenter);
    }

    /**
     * Returns the offset, as composition fractions, that toViewPoint adds to stored keyframe
     * values; (0,0) means none.
     */
    public static PointF getLayerAnchor(Layer layer) {
        if(layer==null) return new PointF(0,0);
        float w = layer.getComposition().getSize().width, h = layer.getComposition().getSize().height;
        // Spatial text laid along its spatial path (wrap) and a ribbon with its own transform draw
        // without an anchor offset.
        if (layer instanceof TextLayer && layer.is3D() && SpatialTextUtils.read(layer).wrap) return new PointF(0,0);
        if (layer.getRenderer() instanceof ImageRenderLayer && ((ImageRenderLayer)layer.getRenderer()).hasCustomTransform()) return new PointF(0,0);
        try {
            // When the text-layer check passes, the point returned by the text renderer is divided
            // by the composition size and returned as it is, without subtracting the stored
            // position.
            if (layer instanceof TextLayer && ((TextLayer)layer).nd() && layer.getRenderer() instanceof TextRenderLayer) {
                PointF c = ((TextRenderLayer)layer.getRenderer()).R1();
                return new PointF(c.x / w, c.y / h);
            }

            Point3D anchor = layer.getAnchorInPixels();
            Matrix matrix = layer.computeMatrix();
            Point3D rotation = layer.getStoredPosition();
            if (anchor == null || matrix == null || rotation == null) return new PointF(0,0);
            // The anchor is mapped through the layer matrix and normalized by the composition
            // size, then the current position getStoredPosition is subtracted. What remains is the offset to add
            // to each stored keyframe value. Any failure falls back to no offset.
            float[] p = {anchor.x, anchor.y}; matrix.mapPoints(p); return new PointF(p[0] / w - rotation.x, p[1] / h - rotation.y);
        } catch(Exception e) { return new PointF(0,0); }
    }


    /**
     * Null counts as zero, so missing handles are treated as straight segments everywhere.
     */
    public static boolean isZeroPoint(PointF p) { return p == null || (p.x == 0 && p.y == 0); }
    /**
     * Null for the first keyframe, which has no segment arriving at it.
     */
    public static PointF getPreviousPathCp2(List<Keyframe<Point3D>> keyframes, int index) {
        return index <= 0 ? null : keyframes.get(index - 1).getPathCp2();
    }
    /**
     * Null for the last keyframe, which has no segment leaving it.
     */
    public static PointF getNextPathCp1(List<Keyframe<Point3D>> keyframes, int index) {
        return index >= keyframes.size() - 1 ? null : keyframes.get(index).getPathCp1();
    }
    public static PointF[] computeHandles(List<Keyframe<Point3D>> keyframes, int index) {
        // The tangent runs from the previous to the next neighbour, clamped at the ends so the
        // keyframe itself stands in for the missing neighbour.
        int n=keyframes.size(); Point3D a=keyframes.get(Math.max(0,index-1)).getStartValue(),b=keyframes.get(Math.min(n-1,index+1)).getStartValue();
        PointF inTan=new PointF((b.x-a.x)*0.16666667f,(b.y-a.y)*0.16666667f), outTan=new PointF(-(b.x-a.x)*0.16666667f,-(b.y-a.y)*0.16666667f);
        // Element 0 is minus a sixth of that vector, for the previous segment's pathCp2; element 1
        // is plus a sixth, for this keyframe's pathCp1.
        return new PointF[]{outTan,inTan};
    }
    public static boolean isSamePoint(PointF a, PointF b) {
        // Null is treated as (0,0), and each axis may differ by less than 0.0001 in fraction
        // units.
        float ax = a == null ? 0 : a.x, ay = a == null ? 0 : a.y;
        float bx = b == null ? 0 : b.x, by = b == null ? 0 : b.y;
        return Math.abs(ax - bx) < 0.0001f && Math.abs(ay - by) < 0.0001f;
    }
    public static PointF copyPoint(PointF point) { return point == null ? null : new PointF(point.x, point.y); }
    public static float squaredDistance(float x1,float y1,float x2,float y2) { float dx=x2-x1,dy=y2-y1; return dx*dx+dy*dy; }

    public static void applySnapshots(Layer layer, List<KeyframeSnapshot> list) {
        for (KeyframeSnapshot s : list) {
            // The value is written only when it differs, but both handles are always rewritten,
            // including null ones.
            if (s.startValue != null && !Objects.equals(s.kf.getStartValue(), s.startValue))
                s.kf.setValue(s.startValue.clone());
            layer.setMotionPathControlPoints(s.kf, s.inHandle, s.outHandle, 32);
        }
    }

    public void snapshotKeyframes() {
        // Replaces any earlier snapshot, so only the most recent gesture can be recorded.
        snapshots.clear();
        for (Keyframe<Point3D> pathKf : getKeyframes()) snapshots.add(new KeyframeSnapshot(pathKf));
    }

    public void recordHistory() {
        // Nothing to record when no gesture took a snapshot.
        if (snapshots.isEmpty()) return;
        List<KeyframeSnapshot> oldSnaps = new ArrayList<>(snapshots);
        snapshots.clear();
        List<KeyframeSnapshot> newSnaps = new ArrayList<>();
        for(Keyframe<Point3D> kf : getKeyframes()) newSnaps.add(new KeyframeSnapshot(kf));
        
        // A change in keyframe count, a different keyframe object at any index, or a value or
        // handle difference counts as a change; otherwise no undo step is added.
        boolean changed = oldSnaps.size() != newSnaps.size();
        if(!changed) {
            for(int i=0; i<oldSnaps.size(); i++){
                KeyframeSnapshot os=oldSnaps.get(i), ns=newSnaps.get(i);
                if(os.kf!=ns.kf||!Objects.equals(os.startValue,ns.startValue)||!isSamePoint(os.inHandle,ns.inHandle)||!isSamePoint(os.outHandle,ns.outHandle)){
                    changed=true;break;
                }
            }
        }
        if(!changed)return;
        Layer targetLayer = layer;
        // The action is not performed on registration, because the layer already holds the
        // newSnaps state; redo and undo reapply the saved states.
        UserAction a = new UserAction() {
            @Override public void perform() { applySnapshots(targetLayer, newSnaps); }
            @Override public void undo() { applySnapshots(targetLayer, oldSnaps); }
        };
        editorView.getUndoManager().add(a);
    }

    public void setKeyframeZ(float z) {
        // Works only during beginKeyframeEdit and ignores non-finite values; the changes are
        // recorded later as one step by cancelKeyframeEdit.
        if (keyframeEditActive && Float.isFinite(z)) { Point3D old=editingKeyframe.getStartValue(); editingKeyframe.setValue(new Point3D(old.x,old.y,z)); layer.markChanged(true, 32); notifyChanged(); invalidate(); }
    }

    // ============ 尺寸 ============

    public float getHandleRadius() { float zoom = viewScale == 0 ? 1f : Math.abs(viewScale); return baseSize * 24f / zoom; }
    public float getRotateRadius() { float zoom = viewScale == 0 ? 1f : Math.abs(viewScale); return baseSize * 12f / zoom; }

    public float computeArcLengthFraction(Keyframe<Point3D> kf, Point3D p0, Point3D p1, float u) {
        // The share is clamped to 0 and 1 at the ends.
        if(u<=0) return 0; if(u>=1) return 1;
        float w=getCompositionWidth(),h=getCompositionHeight();
        PointF a=new PointF(p0.x*w,p0.y*h),b=new PointF(p1.x*w,p1.y*h),c1=kf.getPathCp1()==null?null:new PointF(kf.getPathCp1().x*w,kf.getPathCp1().y*h),c2=kf.getPathCp2()==null?null:new PointF(kf.getPathCp2().x*w,kf.getPathCp2().y*h);
        // 以 64 段累计弧长表把弧长比例换算为曲线参数。
        int n=64; float[] s=new float[n+1]; PointF q=a;
        for(int i=1;i<=n;i++){PointF p=cubicBezierPoint(a,b,c1,c2,i/(float)n); s[i]=s[i-1]+(float)Math.hypot(p.x-q.x,p.y-q.y); q=p;}
        float total=s[n];
        // A segment of zero length returns the share unchanged as the parameter.
        if(total<=1e-6f)return u;
        float length=total*u;
        for(int i=1;i<=n;i++){
            if(s[i]>=length){
                float span=s[i]-s[i-1];
                float part=span>0?(length-s[i-1])/span:0f;
                return ((i-1)+part)/n;
            }
        }
        return 1;
    }

    public void drawRotateHandle(Canvas canvas, PointF c) {
        float zoom = viewScale == 0 ? 1f : Math.abs(viewScale);
        // A filled circle with a cross whose four arms end in arrowheads; all sizes are divided by
        // the zoom.
        float radius = getRotateRadius(), arm = 7f * baseSize / zoom, notch = 3f * baseSize / zoom;
        axisStrokePaint.setStrokeWidth(baseSize * 1.6f / zoom);
        canvas.drawCircle(c.x, c.y, radius, rotatePaint);
        canvas.drawLine(c.x - arm, c.y, c.x + arm, c.y, axisStrokePaint);
        canvas.drawLine(c.x, c.y - arm, c.x, c.y + arm, axisStrokePaint);
        canvas.drawLine(c.x - arm, c.y, c.x - arm + notch, c.y - notch, axisStrokePaint);
        canvas.drawLine(c.x - arm, c.y, c.x - arm + notch, c.y + notch, axisStrokePaint);
        canvas.drawLine(c.x + arm, c.y, c.x + arm - notch, c.y - notch, axisStrokePaint);
        canvas.drawLine(c.x + arm, c.y, c.x + arm - notch, c.y + notch, axisStrokePaint);
        canvas.drawLine(c.x, c.y - arm, c.x - notch, c.y - arm + notch, axisStrokePaint);
        canvas.drawLine(c.x, c.y - arm, c.x + notch, c.y - arm + notch, axisStrokePaint);
        canvas.drawLine(c.x, c.y + arm, c.x - notch, c.y + arm - notch, axisStrokePaint);
        canvas.drawLine(c.x, c.y + arm, c.x + notch, c.y + arm - notch, axisStrokePaint);
    }

    /**
     * Commits pending edits and clears pointEditor's state.
     */
    public void clearEditing() { commitPending(); pointEditor.clear(); invalidate(); }

    /**
     * Commits pending edits and resets pointEditor's view.
     */
    public void resetEditing() { commitPending(); pointEditor.resetView(); invalidate(); }

    /**
     * True between beginKeyframeEdit and cancelKeyframeEdit; editingKeyframe is the keyframe
     * setKeyframeZ writes.
     */
    public boolean keyframeEditActive;
    public Keyframe<Point3D> editingKeyframe;

    /**
     * Curve data from the last build and the SpatialPath built from each row.
     */
    public SpatialPath[] cachedCurves;
    public float[][] cachedCurveData;

    /** 曲线数据未变时复用已构建的空间曲线。 */
    public SpatialPath[] getCurves() {
        // The data is rebuilt on every call; only when it differs is each row wrapped in a new
        // SpatialPath, one per index.
        float[][] data = KeyframeCurves.buildKeyframeCurves(layer);
        if (!Arrays.deepEquals(data, cachedCurveData)) { cachedCurveData=data; cachedCurves=new SpatialPath[data.length]; for (int i=0;i<data.length;i++) cachedCurves[i]=new SpatialPath(new float[][]{data[i]}); }
        return cachedCurves;
    }
    public PointF toViewPointPath(float x, float y, float z) {
        if (editPlane == 3) return pointEditor.projectCoordinates(x, y, z);
        // XZ puts x and YZ puts y horizontally, with z measured down from half the composition
        // height, then the zoom is applied.
        return scalePoint(editPlane == 1 ? x : y, getCompositionHeight()/2f + z);
    }

    public static PointF cubicBezierPoint(PointF p0, PointF p1, PointF c1, PointF c2, float t) {
        // Control points are offsets: c1 from p0 and c2 from p1, with null as zero.
        float cp1x = p0.x + (c1 == null ? 0 : c1.x), cp1y = p0.y + (c1 == null ? 0 : c1.y);
        float cp2x = p1.x + (c2 == null ? 0 : c2.x), cp2y = p1.y + (c2 == null ? 0 : c2.y);
        float mt = 1 - t;
        // Cubic Bernstein weights; at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125.
        float w0 = mt * mt * mt, w1 = mt * (3 * mt) * t, w2 = 3 * mt * t * t, w3 = t * t * t;
        return new PointF(p0.x*w0+cp1x*w1+cp2x*w2+p1.x*w3, w0*p0.y+w1*cp1y+w2*cp2y+w3*p1.y);
    }

    public PointF toViewPoint(com.airbnb.lottie.persist.Point3D pt) {
        if (editPlane == 3) return pointEditor.projectPoint(pt);
        if (editPlane != 0) return toViewPointPath(pt.x * getCompositionWidth(), pt.y * getCompositionHeight(), pt.z);
        PointF offset = getLayerOffset();
        // XY: (fraction + anchor offset) times composition size times zoom. Example: x 0.4, offset
        // 0.1, width 1000 and zoom 0.5 give 250.
        return scalePoint((pt.x + offset.x) * getCompositionWidth(), (pt.y + offset.y) * getCompositionHeight());
    }

    public PointF fromViewPoint(float vx, float vy) {
        // Removes only the zoom; onTouchMove takes the anchor offset off itself.
        float scale = getScale();
        return new PointF(vx / scale, vy / scale);
    }

    public PointF getLayerOffset() {
        return getLayerAnchor(layer);
    }

    public float getScale() {
        float scale = editorView.getZoomLevel();
        // A zoom of 0 is read as 1, so the conversions never divide by zero.
        return scale == 0 ? 1f : scale;
    }

    public PointF scalePoint(float x, float y) {
        float scale = getScale();
        return new PointF(x * scale, y * scale);
    }

    public PointF scaleHandle(PointF handle) {
        // A null handle becomes a zero offset, so callers can add it without a null check.
        if (handle == null) return new PointF(0, 0);
        float scale = getScale();
        return new PointF(handle.x * getCompositionWidth() * scale, handle.y * getCompositionHeight() * scale);
    }

    public float getCompositionWidth() {
        LottieComposition composition = editorView.getComposition();
        // Without a composition the size falls back to 1, which keeps the divisions finite.
        return composition != null ? composition.getSize().width : 1f;
    }

    public float getCompositionHeight() {
        LottieComposition composition = editorView.getComposition();
        return composition != null ? composition.getSize().height : 1f;
    }

    public List<Keyframe<Point3D>> getKeyframes() {
        // Empty without a layer; otherwise whatever the position animatable returns, the list
        // selectedIndex and dragIndex index into.
        if (layer == null) return new ArrayList<>();
        return layer.getPositionAnimatable().getKeyframes();
    }

    public void updateLayout() {
        View container = editorView.getTrackContainer();
        MySize screenSize = new MySize(getCompositionWidth(), getCompositionHeight());
        // Returns early until the view has a parent and the container has been measured.
        if (getParent() == null || container == null || screenSize == null) return;
        if (container.getWidth() <= 0 || container.getHeight() <= 0) return;

        // 3D 模式铺满轨道容器，其余模式使用合成画面尺寸。
        boolean spaceMode = editPlane == 3;
        int width = spaceMode ? container.getWidth() : screenSize.width;
        int height = spaceMode ? container.getHeight() : screenSize.height;

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        } else if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }

        // 非 3D 模式居中于容器。
        setTranslationX(spaceMode ? 0 : (container.getWidth() - screenSize.width) / 2f);
        setTranslationY(spaceMode ? 0 : (container.getHeight() - screenSize.height) / 2f);

        invalidate();
    }

    public final void updateVisibility() {
        // Does nothing while editing is off or no layer is set.
        if (!motionPathEnabled || layer == null) return;
        // Pending edits are committed before the 3D editor is hidden so no gesture is left
        // unfinished.
        if (isEditHidden()) commitPending();
        setVisibility(isEditHidden() ? INVISIBLE : VISIBLE);
        notifyChanged();
        invalidate();
    }

    // ============ 监听管理 ============

    public void detachListeners() {
        // Removes both the keyframe listener and the playback listener; setLayer calls this before
        // it switches layers.
        if (layer != null) {
            layer.getPositionAnimatable().getListeners().remove(keyframeListener);
            layer.getComposition().getPlayListeners().remove(compositionListener);
        }
    }

    public void attachListeners() {
        // Registers both listeners on the current layer; called only while motion path editing is
        // on.
        if (layer != null) {
            layer.getPositionAnimatable().getListeners().add(keyframeListener);
            layer.getComposition().getPlayListeners().add(compositionListener);
        }
    }

}
