/*
 * Draws a transform frame around one layer's content box and turns drags on its handles into move,
 * scale, rotation and flip values for a weakly held TransformChangeListener. The handles are four
 * badges (scale, rotate and two flip badges) plus an anchor marker. A touch first goes through
 * hitTestHandles, which picks a touchMode; down, move and up then go to the matching inner
 * listener, while callbackHost's transform listeners get start and end events. Gestures measure
 * from values captured at touch-down (original scale, rotation, touch point), so each move sends
 * an absolute result. The same view also attaches a mask PathEditView and a lazily created
 * MotionPathEditView to the editor's overlay container, and touches go to them in modes 9 and 10.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.RotationValue;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.R;
import com.elrirel.data.MySize;

import java.lang.ref.WeakReference;
import java.util.List;

import app.async.HideListener;
import callbacks.EditorView;
import callbacks.MaskStateListener;
import app.editor.LayerEditorBase;
import app.editor.TransformContext;
import app.editor.TransformView;
import app.geometry.MiscUtils;
import layout.ae.ui.AnchorView;
import layout.ae.ui.view.motionpath.MotionPathEditView;
import layout.ae.ui.view.shape.PathEditView;
import layout.common.SafeImageView;
import app.shape.Transformable;
import app.util2.AppUtils;
import app.view3.TaskRunner;

public class ScaleRotateView extends RelativeLayout implements TransformView, Transformable {

    /**
     * Four density-independent pixels, converted to pixels once at class load from the density
     * AppUtils reports.
     */
    public static int BADGE_PADDING = (int) (4 * AppUtils.getDensity());

    /**
     * Placeholder sizes; the constructor replaces both with 20dp in pixels. paddedWidth and
     * paddedHeight add them to the content size to make this view's own size.
     */
    public int badgeWidth = 20;
    public int badgeHeight = 20;
    /**
     * Raw values of 10 that the constructor converts from dp to pixels. The flip drags use them as
     * the smallest width or height the scaled drawing rectangle may shrink to.
     */
    public int minHeight = 10;
    public int minWidth = 10;
    /**
     * Gesture chosen by hitTestHandles: 0 none, 1 scale badge, 2 rotate badge, 4 up-down flip
     * badge, 5 left-right flip badge, 8 content drag, 9 mask editing, 10 motion path editing.
     * onTouchUp sets it back to 0.
     */
    public int touchMode = 0;
    /**
     * Final and updated in place. It is kept equal to the listener's getSize() by
     * updateBadgeLayout and setTransformMatrix, and a change is what triggers a relayout.
     */
    public final MySize contentSize = new MySize();
    /**
     * setParentMatrix sets this field and its inverse together. getParentMatrix does not read this
     * field; it returns the listener's layer matrix instead.
     */
    public Matrix parentMatrix = new Matrix();
    public Matrix parentInvertMatrix = new Matrix();
    /**
     * Anchor position in this view's coordinates, after mapping through textView and
     * transformMatrix. It places anchorView and becomes this view's pivot in updateAnchorPivot.
     */
    public final PointF anchorPoint = new PointF();

    /**
     * Copy of the listener's anchor point taken before it is mapped into view coordinates.
     */
    public final PointF lastAnchorPoint = new PointF();
    /**
     * Container zoom level from setContainerZoomLevel. It is multiplied with currentScale to give
     * the path editor's scale.
     */
    public float viewScale = 1.0f;

    /**
     * Child sized to the content and centred in the padded frame. Its bounds are the content box
     * used for mapping points and measuring bounds.
     */
    public ImageView textView;

    /**
     * Re-entrancy guard for the pivot update in updateAnchorPivot.
     */
    public boolean updatingPivot = false;
    /**
     * The four badges are children of this layout and are placed by updateBadgeLayout.
     */
    public ImageView scaleBadge;
    public ImageView rotateBadge;
    public ImageView upDownFlipBadge;
    public ImageView leftRightFlipBadge;
    /**
     * Not a child of this view; setAnchorVisible adds it to the editor's overlay container and
     * removes it again.
     */
    public AnchorView anchorView;
    public Context context;
    public EditorView editorHost;
    /**
     * Lives in the overlay container only while setPathEditVisible(true) is in effect; otherwise
     * it is detached.
     */
    public PathEditView pathEditView;
    /**
     * While true, the badges and anchor are hidden and textView is made invisible.
     */
    public boolean perspectiveEditing;
    /**
     * Returned by the getMatrix override. setTransformMatrix keeps invertTransformMatrix as its
     * inverse, and hitTestHandles maps touches through that inverse.
     */
    public Matrix transformMatrix = new Matrix();
    public Matrix invertTransformMatrix = new Matrix();

    /**
     * Replaced by the listener's value at rotate touch-down. rotateByAngle adds the drag angle to
     * its a(), so each rotation is measured from the value at gesture start.
     */
    public RotationValue rotationValue = new RotationValue();
    /**
     * One of four flags (with transformVisible, shape editing and motion path editing) of which at
     * least one must hold for touches to be handled.
     */
    public boolean onlyShowAnchorPoint = false;
    /**
     * Base position for dragging the content. It is handed to onDragStart at touch-down, and
     * translateAnchor adds the scaled finger delta to it; this class itself only reads it.
     */
    public Point initialPoint = new Point();
    /**
     * Finger position at move touch-down; translateAnchor measures its delta from here.
     */
    public PointF touchDownPoint = new PointF();
    /**
     * Layer scale captured at touch-down of the scale and flip gestures. Each move multiplies it
     * by a factor measured from the gesture start, so the scale does not drift across moves.
     */
    public float originalScaleX = 1.0f;
    public float originalScaleY = 1.0f;
    /**
     * Layer scale last passed to setViewScale, reused when only the container zoom changes.
     */
    public float currentScale= 1.0f;

    /**
     * Provides getTransformListeners(), which receives the start and end events for scale, rotate
     * and move gestures.
     */
    public LayerEditorBase callbackHost;
    public TapSlopTouchListener tapListener = new TapSlopTouchListener();
    /**
     * Last uniform factor accepted by scaleUniform.
     */
    public float scaleFactor = 1.0f;
    public TranslateTouchListener translateListener = new TranslateTouchListener();
    public ScaleTouchListener scaleListener = new ScaleTouchListener();
    public RotateTouchListener rotateListener = new RotateTouchListener();
    public LeftRightFlipTouchListener leftRightFlipListener = new LeftRightFlipTouchListener();
    public UpDownFlipTouchListener upDownFlipListener = new UpDownFlipTouchListener();
    /**
     * Registered on the selection source only while the path editor is shown. Each change re-lays
     * out the anchor, the badges and the path editor, and it does nothing once pathEditView is
     * detached.
     */
    public MaskStateListener updateLayoutListener = new MaskStateListener() {
        @Override
        public void onChanged() {
            if (pathEditView.getParent()==null)
                return;
            updateAnchorLayout();
            updateBadgeLayout();
            updatePathEditLayout();
        }
    };

    /**
     * Set by setTransformEnabled. It gates touch handling and the badge hit tests.
     */
    public boolean transformVisible = false;
    /**
     * Held weakly, so this view does not keep the listener alive. getOnTransformChange returns
     * null once the listener is collected, which is why each use checks for null.
     */
    public WeakReference<TransformChangeListener> transformChangeRef;
    public Point movedPoint = new Point();
    /**
     * Centre ratio passed to the path editor together with the mask values.
     */
    public PointF pivotRatio = new PointF(0.5f, 0.5f);
    public MotionPathEditView motionPathEditView;
    /**
     * Registered on the selection source while motion path editing is on, so the path is redrawn
     * whenever the selection changes.
     */
    public MaskStateListener motionPathRefreshListener = new MaskStateListener() {
        @Override
        public void onChanged() {
            refreshMotionPath();
        }
    };

    /**
     * Order matters: the badge and minimum sizes are converted before initBadges uses paddedWidth
     * and paddedHeight, and pathEditView is created before hideEditors touches it. The view starts
     * invisible with transform handles off.
     */
    public ScaleRotateView(Context context, EditorView editorHost, MySize contentSize, LayerEditorBase callbackHost) {
        super(context);
        this.callbackHost = callbackHost;
        this.editorHost = editorHost;
        this.contentSize.set(contentSize.width, contentSize.height);
        this.context = context;
        setId(R.id.scalerotateviewid);
        // Lets children draw outside their layout bounds, which the counter-scaled badges can
        // exceed.
        setClipChildren(false);

        // Both badge sizes become 20dp in pixels, and the minimum sizes are converted from their
        // value of 10. For example, at density 2 badges are 40px and the minimum width is 20px.
        badgeHeight = badgeWidth = AppUtils.dpToPxWithContext(20, context);
        minHeight = AppUtils.dpToPxWithContext(minHeight, context);
        minWidth = AppUtils.dpToPxWithContext(minWidth, context);
        initBadges(context, contentSize.width, contentSize.height);
        initPathEditor();
        hideEditors();
    }

    /**
     * Layout position plus translation, with the unscaled width and height. Scale and rotation of
     * the view are ignored. For example, left 10, translationX 5 and width 20 give left 15 and
     * right 35.
     */
    public static void fillViewBounds(View view, Rect outRect) {
        outRect.left = (int) (view.getLeft() + view.getTranslationX());
        outRect.top = (int) (view.getTop() + view.getTranslationY());
        outRect.right = outRect.left + view.getWidth();
        outRect.bottom = outRect.top + view.getHeight();
    }

    /**
     * Detaches the path editor, turns off the transform handles and hides this view.
     */
    public void hideEditors() {
        setPathEditVisible(false);
        setTransformEnabled(false, 1);
        setVisibility(INVISIBLE);
    }

    /**
     * Configures the mask editor without attaching it; setPathEditVisible adds it to the overlay
     * container.
     */
    public void initPathEditor() {
        pathEditView = new PathEditView(getContext(), this);
        pathEditView.setShowPathOutline(false);
        pathEditView.showGuides = false;
        pathEditView.setShowTransformBorder(true);
        pathEditView.setShowVertexHandles(true);
    }

    public boolean hasPathEditSelection() {
        return pathEditView.isShapeEditEnabled();
    }

    /**
     * All three checks are needed: the editor is created lazily, may hold no path, and only
     * receives touches while attached.
     */
    public boolean isMotionPathEditing() {
        return motionPathEditView!=null
                && motionPathEditView.hasMotionPath()
                && motionPathEditView.getParent()!=null;
    }

    public boolean isTransformVisible() {
        return transformVisible;
    }

    /**
     * The anchor is pinned to its parent's top-left (-1 is RelativeLayout.TRUE), and its actual
     * position comes from the translation set in updateAnchorPivot.
     */
    public void updateAnchorLayout() {
        RelativeLayout.LayoutParams anchorLp = new LayoutParams(badgeWidth, badgeHeight);
        anchorLp.addRule(ALIGN_PARENT_LEFT, -1);
        anchorLp.addRule(ALIGN_PARENT_TOP, -1);
        anchorView.setLayoutParams(anchorLp);
        updateAnchorPivot();
    }

    /**
     * Gives the path editor the editor's screen size and centres it inside the track container by
     * translation.
     */
    public void updatePathEditLayout() {
        View trackContainer = editorHost.getTrackContainer();
        int cw = trackContainer.getWidth();
        int ch = trackContainer.getHeight();
        MySize screenSize = editorHost.getScreenSize();
        // For example, a 1080x1920 container and a 1080x1080 screen give a left of 0 and a top of
        // 420. A screen larger than the container gives a negative offset.
        int pathEditLeft = (cw - screenSize.width) / 2;
        int pathEditTop = (ch - screenSize.height) / 2;
        LayoutParams lp = new RelativeLayout.LayoutParams(screenSize.width, screenSize.height);
        pathEditView.setLayoutParams(lp);
        pathEditView.setTranslationX(pathEditLeft);
        pathEditView.setTranslationY(pathEditTop);

    }

    public void refreshMotionPath() {
        if (motionPathEditView ==null)
            return;
        motionPathEditView.refresh();
    }

    /**
     * Ends whichever gesture touchMode names, pairing with the start events sent in onTouchDown.
     * Flip modes 4 and 5 end as scale gestures. Mask and motion-path gestures are cancelled
     * instead. touchMode itself is not reset here, and the method always reports the tap as
     * consumed.
     */
    public boolean onSingleTap() {
        if (touchMode != 0) {
            if (touchMode == 1) {
                callbackHost.getTransformListeners().dispatch(TransformContext::onScaleEnd);
            } else if (touchMode == 2) {
                callbackHost.getTransformListeners().dispatch(TransformContext::onRotateEnd);
            } else if (touchMode == 4) {
                callbackHost.getTransformListeners().dispatch(TransformContext::onScaleEnd);
            } else if (touchMode == 5) {
                callbackHost.getTransformListeners().dispatch(TransformContext::onScaleEnd);
            } else if (touchMode == 8) {
               callbackHost.getTransformListeners().dispatch(TransformContext::onMoveEnd);
            } else if (touchMode == 9) {
               getMaskTouchListener().onCancel();
            } else if (touchMode == 10) {
                getMotionPathEditView().getTouchListener().onCancel();
            }
        }
        return true;
    }

    /**
     * Returns false without touching touchMode when no editing mode is active. Otherwise the
     * chosen mode's listener receives the down event, after the matching start event is
     * dispatched.
     */
    public boolean onTouchDown(float rawX, float rawY) {
        if (!onlyShowAnchorPoint && !transformVisible && !getPathEditView().isShapeEditEnabled() && !isMotionPathEditing())
            return false;
        // A hit test runs only when no gesture is active; a non-zero touchMode left from an
        // earlier gesture is reused as is.
        if (touchMode==0) {
            if (!hitTestHandles((int) rawX, (int) rawY))
                return false;
        }
        // Motion-path and mask modes are checked before the transform modes and send no start
        // events.
        if (touchMode==10) {
            return dispatchTouch(0, rawX, rawY);
        }
        if (touchMode==9)
        {
            TouchListener touchListener = getMaskTouchListener();
            return touchListener.onDown(rawX, rawY);
        }
        if (touchMode == 1) {
            callbackHost.getTransformListeners().dispatch(TransformContext::onScaleStart);
            return scaleListener.onDown(rawX, rawY);
        } else if (touchMode == 2) {
            callbackHost.getTransformListeners().dispatch(TransformContext::onRotateStart);
            return rotateListener.onDown(rawX, rawY);
        } else if (touchMode == 4) {
            callbackHost.getTransformListeners().dispatch(TransformContext::onScaleStart);
            return leftRightFlipListener.onDown(rawX, rawY);
        } else if (touchMode == 5) {
            callbackHost.getTransformListeners().dispatch(TransformContext::onScaleStart);
            return upDownFlipListener.onDown(rawX, rawY);
        } else if (touchMode == 8) {
            callbackHost.getTransformListeners().dispatch(TransformContext::onMoveStart);
            return translateListener.onDown(rawX, rawY);
        }

        return false;
    }

    /**
     * Reads the listener on every call, so it reflects the layer's current matrix.
     */
    @Override
    public Matrix getParentMatrix() {
        return getOnTransformChange().getLayerMatrix();
    }

    /**
     * Move events carry no start or end notifications. Mode 0 or any unknown mode returns false.
     */
    public boolean onTouchMove(float rawX, float rawY) {
        if (!onlyShowAnchorPoint && !transformVisible && !getPathEditView().isShapeEditEnabled() && !isMotionPathEditing())
            return false;

        if (touchMode==10)
            return dispatchTouch(1, rawX, rawY);
        if (touchMode == 1) {
            return scaleListener.onMove(rawX, rawY);
        } else if (touchMode == 2) {
            return rotateListener.onMove(rawX, rawY);
        } else if (touchMode == 4) {
            return leftRightFlipListener.onMove(rawX, rawY);
        } else if (touchMode == 5) {
            return upDownFlipListener.onMove(rawX, rawY);
        } else if (touchMode == 8) {
            return translateListener.onMove(rawX, rawY);
        } else if (touchMode == 9) {
            TouchListener touchListener = getMaskTouchListener();
            return touchListener.onMove(rawX, rawY);
        }

        return false;
    }

    /**
     * Each transform mode sends its end event after its listener's onUp. Modes 9 and 10 only
     * forward the up event. When the gate at the top fails, touchMode keeps its value.
     */
    public boolean onTouchUp(float rawX, float rawY) {
        if (!onlyShowAnchorPoint && !transformVisible && !getPathEditView().isShapeEditEnabled() && !isMotionPathEditing())
            return false;
        boolean result = false;
        if (touchMode == 1) {
            result = scaleListener.onUp(rawX, rawY);
            callbackHost.getTransformListeners().dispatch(TransformContext::onScaleEnd);
        } else if (touchMode == 2) {
            result = rotateListener.onUp(rawX, rawY);
            callbackHost.getTransformListeners().dispatch(TransformContext::onRotateEnd);
        } else if (touchMode == 4) {
            result = leftRightFlipListener.onUp(rawX, rawY);
            callbackHost.getTransformListeners().dispatch(TransformContext::onScaleEnd);
        } else if (touchMode == 5) {
            result = upDownFlipListener.onUp(rawX, rawY);
            callbackHost.getTransformListeners().dispatch(TransformContext::onScaleEnd);
        } else if (touchMode == 8) {
            result = translateListener.onUp(rawX, rawY);
            callbackHost.getTransformListeners().dispatch(TransformContext::onMoveEnd);
        } else if (touchMode == 9) {
            TouchListener touchListener = getMaskTouchListener();
            result = touchListener.onUp(rawX, rawY);
        } else if (touchMode==10) {
            result = dispatchTouch(2, rawX, rawY);
        }
        // Resetting here means the next down event runs a fresh hit test.
        touchMode = 0;
        return result;
    }

    public TouchListener getMaskTouchListener() {
        return pathEditView.getTouchListener();
    }

    public void setOnMaskListener(PathEditView.ShapeEditListener listener) {
        pathEditView.addListener(listener);
    }

    /**
     * Runs only while this view is VISIBLE and a listener exists, so callers must make the view
     * visible first.
     */
    public void updateBadgeLayout() {
            if (getVisibility()!= VISIBLE || getOnTransformChange()==null)
                return;
            MySize contentSize = getOnTransformChange().getSize();
            if (!contentSize.equals(this.contentSize))
                this.contentSize.set(contentSize.width, contentSize.height);

            // The whole frame is the content size plus one badge size in each direction, and
            // textView is centred in it. This puts each corner badge half over the content edge.
            // For example, content 300x200 with 40px badges gives a 340x240 frame with a 20px
            // margin on each side.
            int contentWidth = this.contentSize.width;
            int contentHeight = this.contentSize.height;
            int newWidth = paddedWidth(contentWidth);
            int newHeight = paddedHeight(contentHeight);

            // -1 is RelativeLayout.TRUE for each rule below.
            LayoutParams lp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            textView.setLayoutParams(lp);

            // Scale badge goes bottom-right and rotate badge top-right.
            LayoutParams snipper1RotateLp = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);
            snipper1RotateLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            snipper1RotateLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            scaleBadge.setLayoutParams(snipper1RotateLp);

            LayoutParams snipper1LeftRightRotateLp = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);
            snipper1LeftRightRotateLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            snipper1LeftRightRotateLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            rotateBadge.setLayoutParams(snipper1LeftRightRotateLp);

            // Flip badges are half a badge longer along their edge. Up-down sits at the bottom
            // centre and left-right at the right middle.
            LayoutParams upDownFlipParams = new RelativeLayout.LayoutParams(badgeWidth+badgeWidth/2, badgeHeight);
            upDownFlipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            upDownFlipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            upDownFlipBadge.setLayoutParams(upDownFlipParams);

            LayoutParams leftRightFlipParams = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight+badgeHeight/2);
            leftRightFlipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            leftRightFlipParams.addRule(RelativeLayout.CENTER_VERTICAL);
            leftRightFlipBadge.setLayoutParams(leftRightFlipParams);


            // Before this view has layout params, centred FrameLayout params are created; after
            // that the existing params are resized in place.
            ViewGroup.LayoutParams rootParam = getLayoutParams();
            ViewGroup.LayoutParams compat;
            if (rootParam == null) {
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(newWidth, newHeight);
                lp1.gravity = Gravity.CENTER;
                compat = lp1;
            } else {
                rootParam.width = newWidth;
                rootParam.height = newHeight;
                compat = rootParam;
            }

            setLayoutParams(compat);
            requestLayout();
    }

    /**
     * Counter-scales the badges by the editor zoom (scrollOffset) and the layer scale so that the
     * two cancel out. A zero, negative or non-finite offset skips the update.
     */
    public void updateBadgeScale() {
        final float scrollOffset = editorHost.getScrollOffset();
        if (!Float.isFinite(scrollOffset) || scrollOffset <= 0f) {
            return;
        }

        float scaleX;
        float scaleY;
        final TransformChangeListener transformChange = getOnTransformChange();
        if (transformChange != null) {
            final ScaleXY scale = transformChange.getScaleValue();
            if (!Float.isFinite(scale.getScaleX()) || !Float.isFinite(scale.getScaleY())) {
                return;
            }
            // For example, offset 2 and layer scale 0.5 give 1/(2×0.5) = 1. A negative layer scale
            // (a flipped layer) gives a negative counter-scale, which mirrors the badge back.
            scaleX = 1f / (scrollOffset * scale.getScaleX());
            scaleY = 1f / (scrollOffset * scale.getScaleY());
        } else {
            scaleX = 1f / scrollOffset;
            scaleY = scaleX;
        }

        // The clamp bounds the result when the product is close to zero.
        if (scaleX > 5000f) {
            scaleX = 5000f;
        } else if (scaleX < -5000f) {
            scaleX = -5000f;
        }
        if (scaleY > 5000f) {
            scaleY = 5000f;
        } else if (scaleY < -5000f) {
            scaleY = -5000f;
        }

        rotateBadge.setScaleX(scaleX);
        rotateBadge.setScaleY(scaleY);
        scaleBadge.setScaleX(scaleX);
        scaleBadge.setScaleY(scaleY);
        upDownFlipBadge.setScaleY(scaleY);
        upDownFlipBadge.setScaleX(scaleX);
        leftRightFlipBadge.setScaleX(scaleX);
        leftRightFlipBadge.setScaleY(scaleY);
        // The anchor sits outside this view, so it only cancels the zoom and not the layer scale.
        // The offset is positive here, so only an upper clamp is needed.
        final float anchorScale = Math.min(1f / scrollOffset, 5000f);
        anchorView.setScaleX(anchorScale);
        anchorView.setScaleY(anchorScale);
    }

    /**
     * Showing adds the anchor to the overlay container only when it has no parent yet, brings it
     * to the front and relayouts it. Hiding removes it again.
     */
    public void setAnchorVisible(boolean visible) {
        if (visible) {
            // The parent check avoids adding a view that is already attached, which
            // ViewGroup.addView rejects.
            if (anchorView.getParent() == null) {
                editorHost.getOverlayContainer().addView(anchorView);
            }
            anchorView.setVisibility(perspectiveEditing ? INVISIBLE : VISIBLE);
            anchorView.bringToFront();
            updateAnchorLayout();
        } else {
            anchorView.setVisibility(INVISIBLE);
            editorHost.getOverlayContainer().removeView(anchorView);
        }
    }

    /**
     * Showing gives textView a transparent-filled border, re-attaches the path editor as the top
     * overlay child and starts listening for selection changes. Hiding undoes each of these.
     */
    public void setPathEditVisible(boolean visible) {
        if (visible) {
            // setColor(0) clears the fill so only the border drawable's stroke shows around the
            // content.
            GradientDrawable border = (GradientDrawable) context.getResources().getDrawable(R.drawable.textview_border);
            border.setColor(0);
            textView.setBackground(border);
            textView.bringToFront();
            // Removing before adding avoids adding an attached child twice and leaves the editor
            // last in the container.
            if (pathEditView.getParent()!=null)
                editorHost.getOverlayContainer().removeView(pathEditView);
            editorHost.getOverlayContainer().addView(pathEditView);
            pathEditView.setVisibility(VISIBLE);
            pathEditView.bringToFront();
            updatePathEditLayout();
            // Keeps the editor laid out whenever the selection changes, until the hide branch
            // removes this listener.
            editorHost.getSelectionSource().addListener(updateLayoutListener);
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
            pathEditView.setVisibility(GONE);
            editorHost.getOverlayContainer().removeView(pathEditView);
            editorHost.getSelectionSource().removeListener(updateLayoutListener);
        }
    }

    /**
     * The containerScale argument is not read.
     */
    public void setEditorVisible(float containerScale, boolean show) {
        if (show) {
            // Must precede updateBadgeLayout, which returns early unless the view is VISIBLE.
            setVisibility(VISIBLE);
            setPathEditVisible(true);
            updateBadgeLayout();
            bringToFront();
        } else {
            setVisibility(GONE);
            setPathEditVisible(false);
        }
    }

    /**
     * Enabling makes the view visible (so updateBadgeLayout runs), shows and raises every badge,
     * scales the badges and attaches the anchor. Disabling hides the badges and detaches the
     * anchor, and any exception there is swallowed.
     */
    public void setTransformEnabled(boolean enable, float containerScale) {
        transformVisible = enable;
        if (enable) {
            setVisibility(VISIBLE);
            updateBadgeLayout();
            scaleBadge.setVisibility(VISIBLE);
            scaleBadge.bringToFront();
            rotateBadge.setVisibility(VISIBLE);
            rotateBadge.bringToFront();
            upDownFlipBadge.setVisibility(VISIBLE);
            upDownFlipBadge.bringToFront();
            leftRightFlipBadge.setVisibility(VISIBLE);
            leftRightFlipBadge.bringToFront();


            // Badges are scaled by the inverse of the container zoom so they keep their on-screen
            // size. For example, containerScale 0.5 gives 2, and a containerScale of 0 gives
            // infinity, which clamps to 5000. Math.abs keeps the value non-negative.
            float sc = Math.abs(1/containerScale);
            if (sc > 5000)
                sc = 5000;
            else if (sc < -5000)
                sc = -5000;
            rotateBadge.setScaleX(sc);
            rotateBadge.setScaleY(sc);
            scaleBadge.setScaleX(sc);
            scaleBadge.setScaleY(sc);

            upDownFlipBadge.setScaleX(sc);
            upDownFlipBadge.setScaleY(sc);
            leftRightFlipBadge.setScaleX(sc);
            leftRightFlipBadge.setScaleY(sc);
            setAnchorVisible(true);
            // The badges are turned on first and then hidden again in these modes; the anchor
            // visibility follows the same rule.
            if (isMotionPathEditing() || perspectiveEditing) {
                setTransformBadgesVisible(false);
            }
        } else {
            // This also runs from the constructor through hideEditors, before the anchor has ever
            // been attached.
            try {
                scaleBadge.setVisibility(GONE);
                rotateBadge.setVisibility(GONE);
                upDownFlipBadge.setVisibility(GONE);
                leftRightFlipBadge.setVisibility(GONE);
                setAnchorVisible(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Content size plus one badge, giving half a badge of margin on each side once textView is
     * centred.
     */
    public int paddedHeight(int currentHeight) {
        return currentHeight + badgeHeight;
    }

    public int paddedWidth(int currentWidth) {
        return currentWidth + badgeWidth;
    }

    /**
     * Centres the anchor marker on anchorPoint, then makes anchorPoint this view's pivot. For
     * example, anchor (100, 60) with 40px badges gives a translation of (80, 40); the halving is
     * integer division.
     */
    public void updateAnchorPivot() {
        anchorView.setTranslationX(anchorPoint.x - badgeWidth / 2);
        anchorView.setTranslationY(anchorPoint.y - badgeHeight / 2);
        // The marker translation above still runs on a nested call; only the pivot update is
        // skipped.
        if (this.updatingPivot)
            return;

        this.updatingPivot = true;

        try {
            float currentPivotX = getPivotX();
            float currentPivotY = getPivotY();

            // The pivot is written only when it differs, which avoids needless property changes.
            if (currentPivotX != anchorPoint.x) {
                setPivotX(anchorPoint.x);
            }
            if (currentPivotY != anchorPoint.y) {
                setPivotY(anchorPoint.y);
            }
        } finally {
            this.updatingPivot = false;
        }
    }

    /**
     * Moves the layer by the finger's total movement since touch-down, converted from screen to
     * layer units.
     */
    public void translateAnchor(float rawX, float rawY) {
        float deltaX = rawX - touchDownPoint.x;
        float deltaY = rawY - touchDownPoint.y;
        if (getOnTransformChange()!=null) {
            // For example, a 30px finger move at view scale 1.5 moves the layer 20 units. The
            // result is truncated to whole units, and without a listener nothing moves.
            deltaX /= getOnTransformChange().getViewScale();
            deltaY /= getOnTransformChange().getViewScale();

            movedPoint.set(initialPoint.x + (int) deltaX, initialPoint.y + (int) deltaY);
            getOnTransformChange().onMove(movedPoint);
        }
        invalidate();
    }


    /**
     * Finds the signed angle the finger has turned around centre since startPoint and sends the
     * captured rotation plus that angle. The startRotation argument is not read.
     */
    public void rotateByAngle(float startRotation, PointF center, PointF startPoint, float rawX, float rawY) {
        float centerX = center.x;
        float centerY = center.y;

        float startX = startPoint.x;
        float startY = startPoint.y;

        float startVectorX = startX - centerX;
        float startVectorY = startY - centerY;
        float endVectorX = rawX - centerX;
        float endVectorY = rawY - centerY;


        // Unsigned angle from the dot product divided by the product of the vector lengths.
        double cosAngle = (startVectorX * endVectorX + startVectorY * endVectorY) / ((float) Math.sqrt(startVectorX * startVectorX + startVectorY * startVectorY) * (float) Math.sqrt(endVectorX * endVectorX + endVectorY * endVectorY));
        // Rounding can push the ratio slightly past ±1, where acos has no real result; such moves
        // are skipped.
        if (cosAngle > 1.0 || cosAngle < -1.0) {
            return;
        }

        float angleBetween = (float) Math.toDegrees(Math.acos(cosAngle));
        // The sign of the 2D cross product gives the turning direction. For example, start (10, 0)
        // and end (0, 10) relative to the centre give cos 0, so 90°, and cross 100 > 0, so +90.
        // With the screen's y axis pointing down, that turn appears clockwise.
        int k = startVectorX * endVectorY - endVectorX * startVectorY > 0.0f ? 1 : -1;
        angleBetween = k * angleBetween;

        if (getOnTransformChange()!=null) {
            // Adds to the rotation captured at touch-down rather than the current one, so each
            // move sends an absolute angle.
            float newAngle = rotationValue.a() + angleBetween;
            getOnTransformChange().onRotate(newAngle);
        }
        invalidate();

    }

    /**
     * Multiplies both captured original scales by one factor. For example, factor 1.5 on originals
     * (2, 1) sends (3, 1.5).
     */
    public void scaleUniform(float scaleFactor) {
        // Factors within 1e-4 of 1 send nothing.
        if (Math.abs(scaleFactor - 1.0f) < 1e-4)
            return;
        float newScaleX = scaleFactor * originalScaleX;
        float newScaleY = scaleFactor * originalScaleY;
        // A non-finite result, for example from a zero-length start vector, is dropped before any
        // state changes.
        if (!Float.isFinite(newScaleX) || !Float.isFinite(newScaleY))
            return;
        this.scaleFactor = scaleFactor;
        if (getOnTransformChange()!=null) {
            getOnTransformChange().onScale(newScaleX, newScaleY);
        }
        invalidate();
    }


    /**
     * Factor is the finger's distance from the centre divided by the touch-down point's distance.
     * For example, 150px now against 100px at the start gives 1.5. A touch-down exactly at the
     * centre produces a non-finite factor, which scaleUniform ignores.
     */
    public void scaleByDrag(PointF center, PointF dragPoint, float rawX, float rawY) {
        Rect drawingRect1 = new Rect();
        getDrawingRect(drawingRect1);
        float dragX = dragPoint.x - center.x;
        float dragY = dragPoint.y - center.y;
        float touchX = rawX - center.x;
        float touchY = rawY - center.y;
        float dragLength = (float) Math.sqrt(dragX * dragX + dragY * dragY);
        float touchLength = (float) Math.sqrt(touchX * touchX + touchY * touchY);
        float scale = touchLength / dragLength;
        if (dragLength < 1) {
            Log.d("0", "");
        }
        scaleUniform(scale);
    }

    /**
     * Only X changes, relative to the scale captured at touch-down; Y is sent back unchanged.
     */
    public void scaleHorizontal(float scaleX) {

        float newScaleX = scaleX * originalScaleX;
        float newScaleY = originalScaleY;


        if (!Float.isFinite(newScaleX) || !Float.isFinite(newScaleY))
            return;
        if (getOnTransformChange()!=null) {
            getOnTransformChange().onScale(newScaleX, newScaleY);
        }
        invalidate();
    }

    /**
     * Only Y changes, relative to the captured scale; X is sent back unchanged.
     */
    public void scaleVertical(float scaleY) {
        float newScaleY =  scaleY * originalScaleY;
        float newScaleX = originalScaleX;
        if (!Float.isFinite(newScaleX) || !Float.isFinite(newScaleY))
            return;
        if (getOnTransformChange()!=null) {
            getOnTransformChange().onScale(newScaleX, newScaleY);
        }
        invalidate();

    }

    /**
     * Distance ratio as in scaleByDrag, negated when the finger crosses the line from the centre
     * through the up-down badge. The result is applied to the horizontal scale through
     * scaleHorizontal.
     */
    public void scaleByUpDownDrag(PointF center, PointF dragPoint, float rawX, float rawY) {
        Rect drawingRect1 = new Rect();
        getDrawingRect(drawingRect1);
        float centerX = center.x;
        float centerY = center.y;
        final RectF viewPos = getUpDownFlipViewViewPos();

        float dragX = dragPoint.x - centerX;
        float dragY = dragPoint.y - centerY;
        float touchX = rawX - centerX;
        float touchY = rawY - centerY;
        float dragLength = (float) Math.sqrt(dragX * dragX + dragY * dragY);
        float touchLength = (float) Math.sqrt(touchX * touchX + touchY * touchY);
        float scaleValue = touchLength / dragLength;

        // The sign of each cross product tells which side of the line from the centre through the
        // badge centre a point lies on. Differing signs mean the finger has crossed that line.
        float startCross = crossProduct(centerX, centerY, viewPos.centerX(), viewPos.centerY(), dragPoint.x, dragPoint.y);
        float endCross = crossProduct(centerX, centerY, viewPos.centerX(), viewPos.centerY(), rawX, rawY);

        // dragging across the badge line flips the content
        if (startCross != 0 && endCross != 0 && startCross / Math.abs(startCross) != endCross / Math.abs(endCross)) {
            scaleValue = -scaleValue;
        }

        // Keeps the scaled drawing width at or above minWidth. For example, width 340 and minWidth
        // 20 turn a factor of 0.02 into 20/340 ≈ 0.059; a below-minimum negative factor is
        // replaced by this positive value.
        float absScaleX = Math.abs(scaleValue * drawingRect1.width());
        float scaleX;
        if (absScaleX < minWidth) {
            scaleX = minWidth / (float) drawingRect1.width();
        } else {
            scaleX = scaleValue;
        }
        scaleX = 1 * scaleX;
        scaleHorizontal(scaleX);
    }


    /**
     * Mirror of scaleByUpDownDrag: the line runs through the left-right badge, the clamp uses
     * height and minHeight, and the result goes to the vertical scale.
     */
    public void scaleByLeftRightDrag(PointF center, PointF dragPoint, float rawX, float rawY) {
        Rect drawingRect1 = new Rect();
        getDrawingRect(drawingRect1);
        final float centerX = center.x;
        final float centerY = center.y;
        final RectF viewPos = getLeftRightFlipViewPos();

        float dragX = dragPoint.x - centerX;
        float dragY = dragPoint.y - centerY;
        float touchX = rawX - centerX;
        float touchY = rawY - centerY;
        float dragLength = (float) Math.sqrt(dragX * dragX + dragY * dragY);
        float touchLength = (float) Math.sqrt(touchX * touchX + touchY * touchY);
        float scaleValue = touchLength / dragLength;
        float startDir = crossProduct(centerX, centerY, viewPos.centerX(), viewPos.centerY(), dragPoint.x, dragPoint.y);
        float endDir = crossProduct(centerX, centerY, viewPos.centerX(), viewPos.centerY(), rawX, rawY);

        // dragging across the badge line flips the content
        if (startDir != 0 && endDir != 0 && startDir / Math.abs(startDir) != endDir / Math.abs(endDir)) {
            scaleValue = -scaleValue;
        }

        // For example, height 240 and minHeight 20 raise any factor whose absolute value is below
        // 20/240 ≈ 0.083 to that value.
        float absScaleY = Math.abs(scaleValue * drawingRect1.height());
        float scaleY;
        if (absScaleY < minHeight) {
            scaleY = minHeight / (float) drawingRect1.height();
        } else {
            scaleY = scaleValue;
        }
        scaleY = 1 * scaleY;
        scaleVertical(scaleY);
    }

    public ImageView getAnchorView() {
        return anchorView;
    }

    /**
     * Centre of this view's drawing rectangle mapped through transformMatrix and truncated to
     * whole pixels.
     */
    public Point getCenterPoint() {
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);
        PointF centerPoint = new PointF(drawingRect.centerX(), drawingRect.centerY());
        MiscUtils.mapPoint(centerPoint, getMatrix());
        return new Point((int) centerPoint.x, (int) centerPoint.y);
    }

    public MySize getContentSize() {
        return contentSize;
    }

    /**
     * mapRect returns the axis-aligned box around the transformed rectangle, so under rotation the
     * result is larger than the content.
     */
    public RectF getContentViewBoundInParent() {
        Rect outRect = new Rect();
        fillViewBounds(textView, outRect);
        Matrix matrix = getMatrix();
        RectF rectF = new RectF(outRect);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Top-left of textView within this view. Before layout gives it a size, the badge size is
     * returned instead.
     */
    public Point getContentViewTranslate() {
        Rect bounds = new Rect();
        textView.getHitRect(bounds);
        // A zero-sized hit rect means textView has not been laid out yet.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return new Point(badgeWidth, badgeHeight);
        }
        return new Point(bounds.left, bounds.top);
    }

    /**
     * Reports 1 when no listener is set; getCurrentScaleY does the same.
     */
    public float getCurrentScaleX() {
        if (getOnTransformChange()!=null)
            return getOnTransformChange().getScaleValue().getScaleX();
        return 1.0f;
    }

    public float getCurrentScaleY() {
        if (getOnTransformChange()!=null)
            return getOnTransformChange().getScaleValue().getScaleY();
        return 1.0f;
    }

    /**
     * Kept in step with transformMatrix by setTransformMatrix.
     */
    public Matrix getInvertMatrix() {
        return this.invertTransformMatrix;
    }

    /**
     * Badge bounds mapped through transformMatrix. scaleByLeftRightDrag uses their centre as the
     * direction of its flip line.
     */
    public RectF getLeftRightFlipViewPos() {
        Rect rect = new Rect();
        fillViewBounds(leftRightFlipBadge, rect);
        Matrix matrix1 = getMatrix();
        RectF rectF3 = new RectF(rect);
        matrix1.mapRect(rectF3);
        return rectF3;
    }

    /**
     * Callers receive the stored transformMatrix instead of a matrix built from the view's
     * translation, rotation and scale properties. The live field is returned, so changes made to
     * it change this view's state.
     */
    @Override
    public Matrix getMatrix() {
        return transformMatrix;
    }

    public Rect getMinBound() {
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);
        mapRectWithMatrix(getMatrix(), drawingRect);
        return drawingRect;
    }


    public PathEditView getPathEditView() {
        return pathEditView;
    }

    /**
     * In textView's own coordinates, so it starts at its scroll position rather than its place in
     * this view.
     */
    public Rect getTextViewDrawingRect() {
        Rect drawingRect = new Rect();
        textView.getDrawingRect(drawingRect);
        return drawingRect;
    }

    public RectF getUpDownFlipViewViewPos() {
        Rect rect = new Rect();
        fillViewBounds(upDownFlipBadge, rect);
        Matrix matrix1 = getMatrix();
        RectF rectF3 = new RectF(rect);
        matrix1.mapRect(rectF3);
        return rectF3;
    }

    @Override
    public boolean isAnimating() {
        // Returns true only when the editor is not playing.
        return !editorHost.isPlaying();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Converts an overlay-container point into the path editor's local coordinates, in place and
     * truncated to whole pixels. The editor's translation is subtracted because the rect offset
     * uses layout positions only. A detached editor leaves the point unchanged.
     */
    @Override
    public void setTranslation(PointF pointF) {
        Rect rect = new Rect();
        rect.left = (int) pointF.x;
        rect.top = (int) pointF.y;
        rect.right = 0;
        rect.bottom = 0;
        if (pathEditView.getParent()!=null) {
            editorHost.getOverlayContainer().offsetRectIntoDescendantCoords(pathEditView, rect);
            // For example, a point at (500, 700) with the editor at layout (0, 0) and translationY
            // 420 becomes (500, 280).
            rect.left -= pathEditView.getTranslationX();
            rect.top -= pathEditView.getTranslationY();
            pointF.set(rect.left, rect.top);
        }
    }

    /**
     * Chooses touchMode for a touch at (rawX, rawY) and returns whether anything was hit.
     * Motion-path and mask editing take the whole touch before any badge is tested.
     */
    public boolean hitTestHandles(int rawX, int rawY) {
        int x = rawX;
        int y = rawY;
        if (!onlyShowAnchorPoint && !transformVisible && !getPathEditView().isShapeEditEnabled() && !isMotionPathEditing()) {
            return false;
        }
        // The motion path is checked first, so it wins when both editors are active.
        if (isMotionPathEditing()) {
            touchMode = 10;
            return true;
        } else if (pathEditView.isShapeEditEnabled()) {
            touchMode = 9;
            return true;
        }
        Rect contentRect = new Rect();
        if (pathEditView.isShapeEditEnabled()) {
            PointF localPoint = new PointF((float) rawX, rawY);
            setTranslation(localPoint);
            if (pathEditView.hitTest(localPoint.x, localPoint.y) != null) {
                touchMode = 9;
                return true;
            }
            return false;
        }


        // The touch is mapped through the inverse transform so it can be compared with unrotated,
        // unscaled local rectangles.
        Matrix mtx = getInvertMatrix();
        PointF transformedPoint = new PointF(x, y);
        MiscUtils.mapPointF(transformedPoint, mtx);
        x = (int) transformedPoint.x;
        y = (int) transformedPoint.y;
        getDrawingRect(contentRect);
        // With only the anchor shown, the badges and content are not hit-tested.
        if (!transformVisible)
            return false;

        Rect b1 = new Rect();
        scaleBadge.getHitRect(b1);
        RectF scaleBadgeBounds = new RectF(b1);
        b1.left = (int) scaleBadgeBounds.left;
        b1.top = (int) scaleBadgeBounds.top;
        b1.right = (int) scaleBadgeBounds.right;
        b1.bottom = (int) scaleBadgeBounds.bottom;
        // Cleared before the badge tests so a miss leaves no gesture selected.
        touchMode = 0;
        if (getParent()!=null) {
            ((ViewGroup) getParent()).offsetDescendantRectToMyCoords(this, b1);
        }
        // Badges are tested in the order scale, rotate, up-down, left-right, and the first
        // rectangle that contains the point wins where they overlap.
        if (b1.contains(x, y)) {
            touchMode = 1;
            return true;
        }
        Rect b2 = new Rect();
        rotateBadge.getHitRect(b2);
        RectF rotateRect = new RectF(b2);
        b2.left = (int) rotateRect.left;
        b2.top = (int) rotateRect.top;
        b2.right = (int) rotateRect.right;
        b2.bottom = (int) rotateRect.bottom;
        if (getParent()!=null) {
            ((ViewGroup) getParent()).offsetDescendantRectToMyCoords(this, b2);
        }
        if (b2.contains(x, y)) {
            touchMode = 2;
            return true;
        }
        Rect b3 = new Rect();
        upDownFlipBadge.getHitRect(b3);
        RectF upDownRect = new RectF(b3);
        b3.left = (int) upDownRect.left;
        b3.top = (int) upDownRect.top;
        b3.right = (int) upDownRect.right;
        b3.bottom = (int) upDownRect.bottom;
        if (getParent()!=null) {
            ((ViewGroup) getParent()).offsetDescendantRectToMyCoords(this, b3);
        }
        if (b3.contains(x, y)) {
            touchMode = 4;
            return true;
        }
        Rect b4 = new Rect();
        leftRightFlipBadge.getHitRect(b4);
        RectF leftRightRect = new RectF(b4);
        b4.left = (int) leftRightRect.left;
        b4.top = (int) leftRightRect.top;
        b4.right = (int) leftRightRect.right;
        b4.bottom = (int) leftRightRect.bottom;
        if (getParent()!=null) {
            ((ViewGroup) getParent()).offsetDescendantRectToMyCoords(this, b4);
        }
        if (b4.contains(x, y)) {
            touchMode = 5;
            return true;
        }
        // A touch inside the frame that hits no badge starts a move.
        if (contentRect.contains(x, y)) {
            touchMode = 8;
            return true;
        }
        return false;
    }
    /**
     * Same conversion as setTranslation, targeting the motion path editor. It does nothing when
     * that editor does not exist or is detached.
     */
    public void mapPointToTouchView(PointF pointF) {
        if(motionPathEditView ==null)
            return;
        if (motionPathEditView.getParent()!=null) {
            Rect rect = new Rect();
            rect.left = (int) pointF.x;
            rect.top = (int) pointF.y;
            rect.right = 0;
            rect.bottom = 0;
            editorHost.getOverlayContainer().offsetRectIntoDescendantCoords(motionPathEditView, rect);
            rect.left -= motionPathEditView.getTranslationX();
            rect.top -= motionPathEditView.getTranslationY();
            pointF.set(rect.left, rect.top);
        }
    }

    /**
     * The scale the layer is shown at: the mask editor's handles are drawn for it, at the
     * container's zoom.
     */
    public void setViewScale(float layerScale, boolean refresh) {
        currentScale = layerScale;
        // For example, layer scale 2 at zoom 0.5 gives the path editor a scale of 1.
        pathEditView.setViewScaleXY(layerScale * viewScale);
        if (refresh) {
            updateBadgeScale();
            invalidate();
        }
    }

    /**
     * Changes the zoom without changing the layer scale. Badges, path editor and motion path
     * editor are all updated; the motion path editor receives the zoom alone.
     */
    public void setContainerZoomLevel(float zoomLevel) {
        this.viewScale = zoomLevel;
        updateBadgeScale();

        pathEditView.setViewScaleXY(currentScale * this.viewScale);
        // The editor may not exist yet; getMotionPathEditView applies the current zoom when it
        // creates it.
        if (motionPathEditView !=null)
            motionPathEditView.setViewScale(this.viewScale);
        invalidate();
    }

    public void setMaskValue(List<EntityGroupKey> maskContentSpecs, AbstractKeyframeContext keyframeContext, HideListener hideListener) {
        pathEditView.setShapeValues(maskContentSpecs, keyframeContext, pivotRatio, hideListener);
    }

    /**
     * Enabling binds the layer, re-attaches the editor as the top overlay child, refreshes it and
     * listens for selection changes, and hides the transform badges. Disabling reverses each step.
     */
    public void setMotionPathEditEnable(boolean enable, Layer layer) {
        MotionPathEditView mpev = getMotionPathEditView();
        if (enable) {
            mpev.setLayer(layer);
            mpev.setMotionPathEditEnable(true);
            // Removing before adding avoids adding an attached child twice.
            if (mpev.getParent()!=null)
                editorHost.getOverlayContainer().removeView(mpev);
            editorHost.getOverlayContainer().addView(mpev);
            mpev.updateLayout();
            // INVISIBLE rather than GONE keeps the editor laid out while the layer has no path.
            mpev.setVisibility(mpev.hasMotionPath() ? VISIBLE : INVISIBLE);
            mpev.bringToFront();
            refreshMotionPath();
            editorHost.getSelectionSource().addListener(motionPathRefreshListener);
            setTransformBadgesVisible(false);
        } else {
            mpev.setMotionPathEditEnable(false);
            mpev.setVisibility(GONE);
            editorHost.getOverlayContainer().removeView(mpev);
            editorHost.getSelectionSource().removeListener(motionPathRefreshListener);
            // The badges come back only if the transform frame was on.
            if (this.transformVisible) {
                setTransformBadgesVisible(true);
            }
        }
    }

    /**
     * Created lazily with the current zoom; it is not attached here.
     */
    public MotionPathEditView getMotionPathEditView() {
        if(motionPathEditView ==null)
        {
            motionPathEditView = new MotionPathEditView(getContext(), editorHost);
            motionPathEditView.setViewScale(viewScale);
        }

        return motionPathEditView;
    }

    public void removeOnMaskListener(PathEditView.ShapeEditListener shapeEditListener) {
        pathEditView.removeListener(shapeEditListener);
    }

    /**
     * The view holds only a weak reference, so the caller must keep its own strong reference for
     * callbacks to keep arriving.
     */
    public void setOnTransformChange(TransformChangeListener transformChangeListener) {
        this.transformChangeRef = new WeakReference<>(transformChangeListener);
    }

    /**
     * Null when no listener was set or when it has been collected.
     */
    public TransformChangeListener getOnTransformChange() {
        if (transformChangeRef!=null)
            return transformChangeRef.get();
        return null;
    }

    public void setOnlyShowAnchorPoint(boolean value) {
        onlyShowAnchorPoint = value;
        invalidate();
    }

    /**
     * Base for the next scale or flip drag; the scale and flip listeners also overwrite it at
     * touch-down.
     */
    public void setOriginalScale(float x, float y) {
        this.originalScaleX = x;
        this.originalScaleY = y;

    }

    /**
     * Copies the values rather than keeping the caller's matrix, so later changes by the caller
     * have no effect here.
     */
    public void setParentMatrix(Matrix parentMatrix) {
        this.parentMatrix.set(parentMatrix);
        this.parentMatrix.invert(this.parentInvertMatrix);
        pathEditView.invalidate();
    }

    /**
     * A repeated value does nothing. Badges reappear only when the transform frame is on and no
     * motion path is being edited.
     */
    public void setPerspectiveEditing(boolean perspectiveEditing) {
        if (this.perspectiveEditing == perspectiveEditing)
            return;
        this.perspectiveEditing = perspectiveEditing;
        textView.setVisibility(perspectiveEditing ? INVISIBLE : VISIBLE);
        setTransformBadgesVisible(transformVisible && !isMotionPathEditing());
    }

    /**
     * Perspective editing overrides the visible argument.
     */
    public void setTransformBadgesVisible(boolean visible) {
        // Hidden badges are GONE, while the anchor is only INVISIBLE.
        boolean showControl = visible && !perspectiveEditing;
        int visibility = showControl ? VISIBLE : GONE;
        scaleBadge.setVisibility(visibility);
        rotateBadge.setVisibility(visibility);
        upDownFlipBadge.setVisibility(visibility);
        leftRightFlipBadge.setVisibility(visibility);
        if (anchorView != null) {
            anchorView.setVisibility(showControl ? VISIBLE : INVISIBLE);
        }
    }


    /**
     * Stores the matrix and its inverse, relayouts the frame only when the content size changed,
     * then re-derives the anchor and refreshes badge scale and anchor position. Hit testing
     * depends on the inverse written here.
     */
    @Override
    public void setTransformMatrix(Matrix matrix) {
        this.transformMatrix.set(matrix);
        this.transformMatrix.invert(this.invertTransformMatrix);
        if (getOnTransformChange()!=null) {
            MySize newContentSize = getOnTransformChange().getSize();
            // A size change alone triggers the heavier layout pass; an equal size skips it.
            if (!newContentSize.equals(this.contentSize)) {
                this.contentSize.set(newContentSize.width, newContentSize.height);
                updateBadgeLayout();
            }
            // The listener's anchor is copied before mapping into lastAnchorPoint and then
            // converted into this view's coordinates.
            anchorPoint.set(getOnTransformChange().getAnchorPoint());
            lastAnchorPoint.set(anchorPoint);
            mapPointToTextView(anchorPoint);
        }
        updateBadgeScale();
        updateAnchorLayout();
    }

    /**
     * Works in place: the point is passed with textView and this view to TaskRunner.convertPoint,
     * then mapped through transformMatrix.
     */
    public void mapPointToTextView(PointF pointF) {
        TaskRunner.convertPoint(pointF, textView, this, pointF);
        MiscUtils.mapPointF(pointF, getMatrix());
    }

    /**
     * Builds every child once: the four badges and textView are added to this layout, and
     * anchorView is only created. The width and height are truncated to whole pixels before
     * padding.
     */
    public void initBadges(Context context, float width, float height) {

        int paddedWidth = paddedWidth((int) width);
        int heightPadded = this.paddedHeight((int) height);
        // FrameLayout params set here are later resized in place by updateBadgeLayout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(paddedWidth, heightPadded);
        setLayoutParams(lp);
        scaleBadge = new SafeImageView(context);
        scaleBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scaleBadge.setImageResource(R.drawable.sticker_scale);
        scaleBadge.setClickable(false);
        addView(scaleBadge);
        rotateBadge = new SafeImageView(context);
        rotateBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rotateBadge.setImageResource(R.drawable.sticker_rotate);
        rotateBadge.setClickable(false);
        addView(rotateBadge);
        upDownFlipBadge = new SafeImageView(context);
        upDownFlipBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        upDownFlipBadge.setImageResource(R.drawable.updown_flip2);
        upDownFlipBadge.setClickable(false);
        addView(upDownFlipBadge);
        leftRightFlipBadge = new SafeImageView(context);
        leftRightFlipBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        leftRightFlipBadge.setImageResource(R.drawable.leftright_flip2);
        leftRightFlipBadge.setClickable(false);
        addView(leftRightFlipBadge);
        setClickable(false);
        // Added after the badges, so it would draw above them until the bringToFront calls below.
        textView = new SafeImageView(this.context);
        addView(textView);
        // Raises each badge above textView so the badges draw on top of the content.
        scaleBadge.bringToFront();
        rotateBadge.bringToFront();
        upDownFlipBadge.bringToFront();
        leftRightFlipBadge.bringToFront();
        // Kept out of this layout; setAnchorVisible attaches it to the overlay container.
        anchorView = new AnchorView(getContext());
        anchorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        anchorView.setImageResource(R.drawable.anchorpt);
        anchorView.setClickable(false);
    }

    // action: 0 = down, 1 = move, anything else = up
    public boolean dispatchTouch(int action, float originalX, float originalY) {
        // motionPathEditView must exist here; mode 10 is only set when isMotionPathEditing found
        // it attached.
        PointF pt = new PointF(originalX, originalY);
        mapPointToTouchView(pt);
        TouchListener tl = motionPathEditView.getTouchListener();

        switch (action) {
            case 0:
                return tl.onDown(pt.x, pt.y);
            case 1:
                return tl.onMove(pt.x, pt.y);
            default:
                return tl.onUp(pt.x, pt.y);
        }
    }

    /**
     * Only the rectangle's size is used, with its origin moved to (0, 0). The result is the
     * bounding box of the transformed rectangle. For example, 100x50 under a 2x scale gives (0, 0,
     * 200, 100).
     */
    public RectF mapRectWithMatrix(Matrix matrix, Rect rect) {
        RectF rectF = new RectF(0.0f, 0.0f, (float) rect.width(), (float) rect.height());
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Cross product of (O − B) and (A − B). Its sign says which side of line OA point B lies on,
     * and it is zero when the three points are collinear. For example, O (0, 0) and A (10, 0) give
     * 50 for B (5, 5) and −50 for B (5, −5).
     */
    public float crossProduct(float originX, float originY, float pointACoordX, float pointACoordY, float pointBCoordX, float pointBCoordY) {
        return (originX - pointBCoordX) * (pointACoordY - pointBCoordY) - (originY - pointBCoordY) * (pointACoordX - pointBCoordX);
    }

    /**
     * Writes both outputs in place, from the transformed drawing rectangle with its origin at (0,
     * 0).
     */
    public void getCenterOfBounds(RectF pointsRect, PointF center) {
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);
        RectF rectF = mapRectWithMatrix(getMatrix(), drawingRect);
        float centerX = rectF.centerX();
        float centerY = rectF.centerY();
        pointsRect.set(rectF);
        center.set(centerX, centerY);
    }

    /**
     * Records the down point and marks moved once the finger strays more than 10px on either axis.
     * onUp and onCancel only report the event as handled.
     */
    public class TapSlopTouchListener implements TouchListener {
        public float downX;
        public float downY;
        public boolean moved;

        @Override
        public boolean onDown(float rawX, float rawY) {
            downX = rawX;
            downY = rawY;
            return true;
        }

        @Override
        public boolean onMove(float rawX, float rawY) {
            // A down point below 0.001 on both axes is treated as unset and replaced by the first
            // move position.
            if (downX < 0.001d && downY < 0.001d) {
                downX = rawX;
                downY = rawY;
            } else if (!moved && (Math.abs(rawX - downX) > 10 || Math.abs(rawY - downY) > 10)) {
                moved = true;
            }
            return true;
        }

        @Override
        public boolean onUp(float rawX, float rawY) {
            return true;
        }

        @Override
        public boolean onCancel() {
            return true;
        }
    }

    /**
     * At touch-down, resets its flags, notifies the listener of the drag start and records
     * touchDownPoint. Moves are ignored until the finger has gone at least 1px on either axis from
     * the start; after that every move translates the layer.
     */
    public class TranslateTouchListener implements TouchListener {
        public float lastX;
        public float lastY;
        public boolean moved = false;
        public float startX;
        public float startY;

        @Override
        public boolean onDown(float x, float y) {
            Log.d("ScaleRotateView", "onTouch: mParentView");
            lastY = y;
            lastX = x;
            startY = y;
            startX = x;
            moved = false;
            dragging = false;
            if (getOnTransformChange()!=null) {
                getOnTransformChange().onDragStart(initialPoint);
            }
            touchDownPoint.set(x, y);
            return true;
        }

        @Override
        public boolean onMove(float x, float y) {
            float deltaX = x - startX;
            float deltaY = y - startY;
            // Once moved is set, even a return to the start position still translates, which puts
            // the layer back where it began.
            if (this.moved || Math.abs(deltaX) >= 1.0f || Math.abs(deltaY) >= 1.0f) {
                translateAnchor(x, y);
                this.moved = true;
            }
            lastX = x;
            this.lastY = y;
            return true;
        }

        @Override
        public boolean onUp(float x, float y) {
            invalidate();
            return true;
        }

        @Override
        public boolean onCancel() {
            return true;
        }
        public boolean dragging = false;
    }

    /**
     * At touch-down, captures the bounds centre, the touch point and the current layer scale.
     * Every move recomputes the uniform factor from those, so the result does not accumulate
     * rounding.
     */
    public class ScaleTouchListener implements TouchListener {
        public float width;
        public float height;
        public PointF center = new PointF();
        public PointF dragPoint = new PointF();

        @Override
        public boolean onDown(float x, float y) {
            width = (float) ScaleRotateView.this.getWidth();
            height = (float) ScaleRotateView.this.getHeight();
            dragPoint.set(x, y);
            RectF rectF = new RectF();
            getCenterOfBounds(rectF, center);
            if (getOnTransformChange()!=null) {
                ScaleXY currentScale = getOnTransformChange().getScaleValue();
                originalScaleX = currentScale.getScaleX();
                originalScaleY = currentScale.getScaleY();
            }

            return true;
        }

        @Override
        public boolean onMove(float rawX, float rawY) {
            ScaleRotateView.this.scaleByDrag(center, dragPoint, rawX, rawY);
            return true;
        }

        @Override
        public boolean onUp(float x, float y) {
            ScaleRotateView.this.invalidate();
            return true;
        }

        @Override
        public boolean onCancel() {
            ScaleRotateView.this.invalidate();
            return true;
        }
    }

    /**
     * At touch-down, captures the bounds centre, the start point and the listener's rotation
     * value, from which every move measures its angle.
     */
    public class RotateTouchListener implements TouchListener {
        public PointF center = new PointF();
        public PointF start = new PointF();
        public float startRotation = 0.0f;

        @Override
        public boolean onDown(float x, float y) {
            // View rotation of this layout, passed to rotateByAngle, which does not read it.
            startRotation = getRotation();
            start.set(x, y);
            RectF rectF = new RectF();
            getCenterOfBounds(rectF, center);
            if (getOnTransformChange()!=null) {
                rotationValue = getOnTransformChange().getRotationValue();
            }
            return true;
        }

        @Override
        public boolean onMove(float x, float y) {
            rotateByAngle(startRotation, center, start, x, y);
            return true;
        }

        @Override
        public boolean onUp(float x, float y) {
            invalidate();
            return true;
        }

        @Override
        public boolean onCancel() {
            invalidate();
            return true;
        }
    }

    /**
     * Captures the centre, start point and current scale at touch-down. Moves go to
     * scaleByLeftRightDrag, which changes the vertical scale.
     */
    public class LeftRightFlipTouchListener implements TouchListener {
        public PointF start = new PointF();
        public PointF center = new PointF();

        @Override
        public boolean onDown(float x, float y) {
            start.set(x, y);
            RectF rectF = new RectF();
            getCenterOfBounds(rectF, center);
            if (getOnTransformChange()!=null) {
                ScaleXY currentScale = getOnTransformChange().getScaleValue();
                originalScaleX = currentScale.getScaleX();
                originalScaleY = currentScale.getScaleY();
            }
            return true;
        }

        @Override
        public boolean onMove(float rawX, float rawY) {
            scaleByLeftRightDrag(center, start, rawX, rawY);
            return true;
        }

        @Override
        public boolean onUp(float x, float y) {
            invalidate();
            return true;
        }

        @Override
        public boolean onCancel() {
            invalidate();
            return true;
        }
    }

    /**
     * Same capture as the left-right listener; moves go to scaleByUpDownDrag, which changes the
     * horizontal scale.
     */
    public class UpDownFlipTouchListener implements TouchListener {
        public PointF start = new PointF();
        public PointF center = new PointF();

        @Override
        public boolean onDown(float x, float y) {
            start.set(x, y);
            RectF rectF = new RectF();
            getCenterOfBounds(rectF, center);
            if (getOnTransformChange()!=null) {
                ScaleXY currentScale = getOnTransformChange().getScaleValue();
                originalScaleX = currentScale.getScaleX();
                originalScaleY = currentScale.getScaleY();
            }
            return true;
        }

        @Override
        public boolean onMove(float rawX, float rawY) {
            scaleByUpDownDrag(center, start, rawX, rawY);
            return true;
        }

        @Override
        public boolean onUp(float x, float y) {
            invalidate();
            return true;
        }

        @Override
        public boolean onCancel() {
            invalidate();
            return true;
        }
    }

    /**
     * Link to the edited layer: the view reads size, scale, rotation, anchor, view scale and layer
     * matrix from it, and sends back absolute scale, absolute rotation, the moved position and the
     * drag start.
     */
    public interface TransformChangeListener {
        Matrix getLayerMatrix();

        void onScale(float x, float y);
        void onRotate(float rotation);
        MySize getSize();
        ScaleXY getScaleValue();
        float getViewScale();
        RotationValue getRotationValue();
        void onMove(Point point);
        void onDragStart(Point point);
        PointF getAnchorPoint();
    }
}
