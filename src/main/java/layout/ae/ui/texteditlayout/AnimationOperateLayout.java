/*
 * Shows a keyframe timeline for one layer and lets the user move the playhead and add, move or
 * delete keyframes on it. AnimationOperateLayout holds the views: a ruler, a horizontal scroller,
 * a seek-bar thumb, a line seek bar and two vertical lists, one of property names and one of
 * keyframe rows. Times become ruler x positions through RulerView, and scrollToTime is the single
 * place that turns a time into a thumb and scroll position. The main constructor must set the edit
 * view and model before initViews, because initViews registers a listener on the edit view's
 * composition. Listeners on the layer, composition, edit view and NotificationCenter are added in
 * bindLayer, setActive and setmOperateModel, and onDestroy removes them. Each keyframe edit calls
 * Layer methods and records an undo or redo entry. TimeListener feeds playback times back into
 * setTime on the UI thread.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.animatable.AnimatableValue;
import app.animation.animatable.BaseAnimatableValue;
import app.animation.animatable.WrapperAnimatable;

import app.calsario.GradientPropertyView;
import app.calsario.KeyframeTextProvider;
import app.calsario.LayerPropertyItem;
import app.calsario.MaskPropertiesLayer;
import app.calsario.ShapeLayerEditor;
import app.calsario.VaryPropertyController;

import app.async.HideListener;

import app.editor.ShapeKeyframeListener;
import app.editor.DurationDialog;

import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;

import app.shape.EditableShape;

import app.ui.ToastUtils;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import analytics.NotificationCenter;

import animation.AnimatableBinder;

import fensano.KeyframeListUndoAction;

import callbacks.EditorView;

import app.callback.ActionCallback;

import debug.DebugLog;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.CurveShapeData;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.utils.UserAction;
import com.elrirel.utils.undos.ViewBaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import layout.ae.ui.EditOperateItemLayout;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.animationassistlayout.EditKeyFrameMenuLayout;
import layout.ae.ui.common_animation.AllKeyframeUI;
import layout.ae.ui.view.KeyFrameItemView;
import layout.ae.ui.view.MyLineSeekBar;
import layout.ae.ui.view.MyOverScrollerView;
import layout.ae.ui.view.MyVideoSeekBar;
import layout.ae.ui.view.RulerView;
import layout.ae.ui.view.TimeLineHost;
import layout.common.scrollview.ObservableLinearLayout;

/**
 * A ViewStack screen, cached (isCacheable is true) and identified by the layer it edits, that
 * edits the keyframes of one layer through the GradientPropertyView held in operateModel.
 */
public class AnimationOperateLayout extends FrameLayout implements ViewStack.CacheableScreen, TimeLineHost {
    public FragmentActivity activity;
    public Layer layer;
    /**
     * Scene id handed to DurationDialog when the time text is tapped.
     */
    public int sceneId;
    /**
     * Taken from editView.getWorkspace() in the main constructor; the playhead (setZoom), crop
     * region, undo stacks and screen stack all go through it.
     */
    public EditorView workspace;
    public MyVideoEditView editView;

    public final String TAG = "AnimationOperationLayout";

    public RecyclerView keyFrameList;
    public MyVideoSeekBar videoSeekBar;
    public MyOverScrollerView scrollerView;
    public ImageView reduceButton;
    public ImageView addButton;
    public RulerView rulerView;
    public TextView currentTimeText;
    public MyLineSeekBar lineSeekBar;
    public RecyclerView operateNameList;
    /**
     * Adapter for the property-name list, built in initViews over the keyframeNames list.
     */
    public KeyframeBuilder nameAdapter;
    /**
     * Created lazily by the first updateRuler call, which is why bindLayer and updateRuler test it
     * for null; setmOperateModel(null) needs it to exist already.
     */
    public KeyFrameAdapter keyFrameAdapter;
    /**
     * The main constructor replaces this with operateModel.getKeys() before initViews, so the name
     * adapter starts with the model's keys.
     */
    public List<String> keyframeNames = new ArrayList<>();
    /**
     * Which listeners are registered depends on its concrete type: mask models get mask listeners,
     * while layer and shape editors get the shape keyframe listener.
     */
    public GradientPropertyView operateModel;

    /**
     * The shape whose keyframe-added events the listener field acts on; set through
     * setCurrentModel.
     */
    public ShapeContent currentModel;

    /**
     * Receives each time the playhead is moved to from the seek bar, scroller, dialog, keyframe
     * clicks and seekToTime.
     */
    public SeekBarChangeListener seekBarListener;


    /**
     * Ties operateModel to both adapters; setmOperateModel rebuilds it on every call, and dismiss
     * unbinds it.
     */
    public AnimatableBinder modelBinding;

    // Extra time shown after the layer end on the ruler, in ms.
    public static long TAIL_DURATION = 1 * 1000;


    /**
     * Maps a ruler fraction to a time. The span is the layer duration plus TAIL_DURATION, counted
     * from getInPoint(). For example, with getInPoint()=0, getRulerDuration()=4000 and ratio 0.5, the span is 5000, the tick is
     * 2500, and roundDownToFrame then maps that tick.
     */
    public static double fractionToTime(float ratio, Layer c) {
        return c.roundDownToFrame(Math.round(c.getInPoint() + ratio * (c.getRulerDuration() +
                TAIL_DURATION)));
    }

    /**
     * This is the inverse of fractionToTime. A time before getInPoint() gives a negative value; that is
     * logged and still returned, not clamped.
     */
    public static float timeToFraction(double time, Layer c) {
        float val = ((float) (c.roundDownToFrame(time) - c.getInPoint()))
                / (float) (c.getRulerDuration() + TAIL_DURATION);
        if (val < 0) {
            AppLogger.error("aminmation edit", "val ratio < 0:%f", val);
        }
        return val;
    }

    /**
     * This is the same mapping as fractionToTime but without the roundDownToFrame conversion. Math.round sends
     * half-ticks upward, so 0.5 rounds to 1.
     */
    public static long fractionToTick(float ratio, Layer c) {
        return Math.round(c.getInPoint() + ratio * (c.getRulerDuration() +
                TAIL_DURATION));
    }

    /**
     * Debounced hook: the seek bar and scroller call removeMainCallbacks first and then post it
     * with a 100 ms delay, so a fast run of scroll events ends in one onScrollTimeChanged call.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            onScrollTimeChanged(layer.getClampedCurrentTime(), getSeekBarPos());
        }
    };

    /**
     * Empty here; receives the clamped current time and the thumb position from getSeekBarPos
     * after zooming or when a drag or scroll has settled.
     */
    public void onScrollTimeChanged(double time, int lineLocation) {

    }

    /**
     * getDrawingRect puts the scroller's scrollX in rect.left, so the result is mThumbOffset minus
     * the scroll; for example 300 - 120 = 180.
     */
    public int getSeekBarPos() {
        Rect rect = new Rect();
        scrollerView.getDrawingRect(rect);
        return videoSeekBar.mThumbOffset - rect.left;
    }

    /**
     * Answers the "AnimationOperateHide" notification, which layerListener and maskListener post
     * when the shape or mask being edited is removed.
     */
    public NotificationCenter.NamedObserver hideListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name,
                                   Map<String, Object> parameters) {
            // Listeners are dropped at once, so no more shape or mask events reach this screen;
            // dismiss itself is posted and runs on a later turn of the main loop.
            removeListeners();
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });


        }
    };
    /**
     * Set to false around scrolls made by code (scrollToTime, zoom out), so the scroller listener
     * does not treat them as user scrolls and post time changes back.
     */
    public boolean syncScroll = true;
    /**
     * Registered through editView.addListener only for LayerPropertyItem and ShapeLayerEditor
     * models. Each "Added" callback looks up the shape by id and acts only when it is
     * currentModel.
     */
    public ShapeKeyframeListener listener = new ShapeKeyframeListener() {

        @Override
        public void onPositionKeyframeAdded(EditableShape shape, double r) {
            // The cast assumes this listener is only registered when the layer is an ShapeLayer. A
            // ShapeLayerEditor or LayerPropertyItem on another kind of layer would throw
            // ClassCastException here.
            ShapeLayer shapeLayer = (ShapeLayer) layer;
            // The lookup must find the content; a null result would make content.equals throw.
            ShapeContent content = (ShapeContent) shapeLayer.findShapeContentById(shape
                    .getId());
            if (content.equals(currentModel)) {
                // The incoming value r is passed to the ShapeLayer together with the matched
                // content.
                shapeLayer.getShapeAnchorKeyframe(
                        content, r);
                ShapeGroup model = ((ShapeLayer) layer).findShapeGroup(currentModel);
                if (model != null) {
                    model
                            .transform
                            .getAnchor();
                }
            }
        }

        @Override
        public void onRotationKeyframeRemoved(EditableShape shape, double r) {
            ShapeContent content = (ShapeContent) ((ShapeLayer) layer).findShapeContentById(shape
                    .getId());

        }

        @Override
        public void onPositionKeyframeRemoved(EditableShape shape, double i) {
            ShapeContent content = (ShapeContent) ((ShapeLayer) layer).findShapeContentById(shape
                    .getId());

        }

        @Override
        public void onScaleKeyframeRemoved(EditableShape shape, double r) {
            ShapeContent content = (ShapeContent) ((ShapeLayer) layer).findShapeContentById(shape
                    .getId());

        }

        @Override
        public void onScaleKeyframeAdded(EditableShape shape, double roundness) {
            // Same pattern as the position case, routed to the scale keyframe method with the
            // incoming value.
            ShapeLayer shapeLayer = (ShapeLayer) layer;
            ShapeContent content = (ShapeContent) shapeLayer.findShapeContentById(shape
                    .getId());
            if (content.equals(currentModel)) {
                shapeLayer.getShapeScaleKeyframe(
                        content, roundness);
                ShapeGroup model = ((ShapeLayer) layer).findShapeGroup(currentModel);
                if (model != null) {
                    model
                            .transform
                            .getScale();
                }
            }
        }

        @Override
        public void onTranslationKeyframeAdded(EditableShape shape, double size) {
            // Same pattern, routed to the position keyframe method.
            ShapeLayer shapeLayer = (ShapeLayer) layer;
            ShapeContent content = (ShapeContent) shapeLayer.findShapeContentById(shape
                    .getId());
            if (content.equals(currentModel)) {
                shapeLayer.getShapePositionKeyframe(
                        content, size);
                ShapeGroup model = ((ShapeLayer) layer).findShapeGroup(currentModel);
                if (model != null) {
                    model
                            .transform
                            .getTranslate();
                }
            }
        }

        @Override
        public void onPathKeyframeAdded(EditableShape shape, double r) {
            ShapeLayer shapeLayer = (ShapeLayer) layer;
            ShapeContent content = (ShapeContent) shapeLayer.findShapeContentById(shape
                    .getId());
            // A curve change goes through the CurveShapeData path instead of Ac. The content must really be
            // an CurveShapeData, or the cast fails.
            if (content.equals(currentModel)) {
                shapeLayer.getShapePathKeyframe(
                        (CurveShapeData) content, r);
                ((CurveShapeData) currentModel).getPathAnimation();
            }
        }

        @Override
        public void onTranslationKeyframeRemoved(EditableShape shape, double r) {
            ShapeContent content = (ShapeContent) ((ShapeLayer) layer).findShapeContentById(shape
                    .getId());

        }

        @Override
        public void onPathKeyframeRemoved(EditableShape shape, double outerRadius) {
            ShapeContent content = (ShapeContent) ((ShapeLayer) layer).findShapeContentById(shape
                    .getId());

        }

        @Override
        public void onRotationKeyframeAdded(EditableShape shape, double sides) {
            // Same pattern, routed to the rotation keyframe method.
            ShapeLayer shapeLayer = (ShapeLayer) layer;
            ShapeContent content = (ShapeContent) shapeLayer.findShapeContentById(shape.getId());
            if (content.equals(currentModel)) {
                shapeLayer.getShapeRotationKeyframe(
                        content, sides);
                ShapeGroup model = ((ShapeLayer) layer).findShapeGroup(currentModel);
                if (model != null) {
                    model
                            .transform
                            .getRotation();
                }
            }
        }
    };
    /**
     * Added to the ShapeLayer in addLayerListeners and removed in removeListeners; only
     * onShapeRemoved does anything.
     */
    public ShapeLayer.ShapeChangeListener layerListener = new ShapeLayer.ShapeChangeListener() {

        @Override
        public void onShapeChanged(ShapeLayer layer, ShapeContent model, Layer.LayerChangedFrom changedFrom) {
        }

        @Override
        public void onShapeSizeOrVertexChanged(ShapeLayer layer, ShapeContent model, Layer.LayerChangedFrom changedFrom) {
        }

        @Override
        public void onShapeRemoved(ShapeLayer layer, ShapeContent model, Layer.LayerChangedFrom changedFrom) {
            // Posts a hide only when the removed shape is the edited one and this screen is
            // visible; a cached screen that is hidden is left alone.
            if (model.equals(currentModel)) {
                if (getVisibility() == VISIBLE) {
                    NotificationCenter.postNotification("AnimationOperateHide", null);
                }
            }
        }

        @Override
        public void onShapeTransformChanged(ShapeLayer layer, ShapeContent model, Layer.LayerChangedFrom changedFrom, Layer.eTransformType transType) {

        }

        @Override
        public void onNewShape(ShapeLayer layer, ShapeContent model, Layer.LayerChangedFrom changedFrom) {

        }
    };
    /**
     * Registered only for MaskPropertiesLayer models, in addMaskListeners; only the path-added
     * callback changes anything, and only for the mask whose id is editingId.
     */
    public ShapeKeyframeListener maskAppListener = new ShapeKeyframeListener() {
        @Override
        public void onPositionKeyframeAdded(EditableShape shape, double r) {

        }

        @Override
        public void onRotationKeyframeRemoved(EditableShape shape, double r) {

        }

        @Override
        public void onPositionKeyframeRemoved(EditableShape shape, double i) {

        }

        @Override
        public void onScaleKeyframeRemoved(EditableShape shape, double r) {

        }

        @Override
        public void onScaleKeyframeAdded(EditableShape shape, double roundness) {

        }

        @Override
        public void onTranslationKeyframeAdded(EditableShape shape, double size) {

        }

        @Override
        public void onPathKeyframeAdded(EditableShape shape, double r) {
            int id = shape.getId();
            if (id == editingId) {
                // The incoming value r is stored as the corner radius of the mask being edited.
                layer.setMaskCornerRadius(editingId, r);
                Mask mask = layer.getMask(editingId);
                if (mask != null) {
                    mask.getShape();
                }
            }
        }

        @Override
        public void onTranslationKeyframeRemoved(EditableShape shape, double r) {
            int id = shape.getId();
            if (id == editingId) {
            }
        }

        @Override
        public void onPathKeyframeRemoved(EditableShape shape, double outerRadius) {

        }

        @Override
        public void onRotationKeyframeAdded(EditableShape shape, double sides) {

        }
    };
    /**
     * Added to layer.getMaskListeners() next to maskAppListener. Its callback a posts the same
     * hide notification as shape removal when the reported mask is the one being edited and this
     * screen is visible.
     */
    public Layer.z_2 maskListener = new Layer.z_2() {
        @Override
        public void a(Mask mask, Layer.LayerChangedFrom changedFrom) {
            if (mask.getId() == editingId) {
                if (getVisibility() == VISIBLE) {
                    NotificationCenter.postNotification("AnimationOperateHide", null);
                }
            }
        }

        @Override
        public void b(Mask mask, Layer.LayerChangedFrom changedFrom) {

        }

        @Override
        public void c(Mask mask, Layer.LayerChangedFrom changedFrom) {

        }
    };
    /**
     * Mask id copied from MaskPropertiesLayer.maskId in addMaskListeners; it stays 0 for other
     * models.
     */
    public int editingId;
    /**
     * Added to the composition's play listeners. On each callback it attaches timeListener to the
     * edit view, as an update listener while playing and as a progress listener otherwise.
     */
    public LottieComposition.m_2 compositionListener = new LottieComposition.m_2() {
        @Override
        public void a(LottieComposition composition) {
            if (composition.isPlaying()) {
                editView.addUpdateListener(timeListener);
            } else {
                editView.addProgressListener(timeListener);
            }
        }
    };

    /**
     * Layout-inflation constructors; they leave activity, sceneId, layer, editView and workspace
     * unset.
     */
    public AnimationOperateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnimationOperateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates the layout, looks up the views, wires both ruler buttons and sets up both lists. It
     * then registers the composition listener, which needs editView to be set already, and binds
     * the remaining listeners.
     */
    private void initViews() {
        inflate(getContext(), R.layout.video_editor_animation_operate_view,
                this);
        bringToFront();
        // The back button pops this screen only if it is the top screen.
        findViewById(R.id.animation_back_bt).setOnClickListener(v -> workspace.getSettings().popIfTop(this));
        currentTimeText = (TextView) findViewById(R.id.cur_time);

        videoSeekBar = (MyVideoSeekBar) findViewById(R.id.seekBar);
        scrollerView = (MyOverScrollerView) findViewById(R.id.over_scroller_view);
        rulerView = (RulerView) findViewById(R.id.ruler_view);
        reduceButton = (ImageView) findViewById(R.id.reduce_bt);
        addButton = (ImageView) findViewById(R.id.add_bt);
        lineSeekBar = (MyLineSeekBar) findViewById(R.id.lineseekbar);
        // The ruler's left offset becomes the smallest thumb offset, so the thumb's lowest x is
        // the ruler's left edge offset.
        int indicatePadding = rulerView.leftOffset;
        videoSeekBar.setMinThumbOffset(indicatePadding);
        lineSeekBar
                .setOnLeftAndRightButtonListener(new MyLineSeekBar.LineSeekBarListener() {

                    @Override
                    public void onLeftButtonClick() {
                        // Previous keyframe time before the clamped current time; auto clamps it
                        // and moves there.
                        double t = workspace.getComposition().prevKeyframeTime(layer.getClampedCurrentTime(), null);
                        auto(t);
                    }

                    // Clamps a jump target into [0, getPlaybackEnd()). A time at or past getPlaybackEnd() is moved back by
                    // getFrameDuration(), which keeps the seek inside the layer.
                    private void auto(double t) {
                        if (t < 0)
                            t = 0;
                        if (t >= layer.getPlaybackEnd()) {
                            t = layer.getPlaybackEnd() - layer.getFrameDuration();
                        }
                        // The ruler moves first, and setZoom is given the same time, as every
                        // other jump in this class does.
                        scrollToTime(t);
                        workspace.setZoom(t);
                        // The preview refresh is posted rather than run inline.
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                workspace.updatePreview();
                            }
                        });
                    }

                    @Override
                    public void onRightButtonClick() {
                        double t = workspace.getComposition().nextKeyframeTime(layer.getClampedCurrentTime(), null);
                        if (t < 0)
                            t = 0;
                        scrollToTime(t);
                        workspace.setZoom(t);
                    }

                });
        operateNameList = findViewById(R.id.operate_name_list);
        operateNameList.bringToFront();
        keyFrameList = findViewById(R.id.key_frame_list);
        // Both lists use vertical managers, so each name row lines up with its keyframe row.
        LinearLayoutManager ll = new LinearLayoutManager(getContext());
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        operateNameList.setLayoutManager(ll);
        keyFrameList.setLayoutManager(new LinearLayoutManager(getContext()) {
            {
                setOrientation(VERTICAL);
            }
        });

        nameAdapter = new KeyframeBuilder(getContext(), keyframeNames);
        operateNameList.setAdapter(nameAdapter);
        // Must run after the fields are set; it uses editView.getComposition().
        registerCompositionListener();
        bindListeners();
    }

    /**
     * Closes the model but keeps the reference; onPause and onDestroy both call it.
     */
    public void clearOperateModel() {
        if (operateModel != null) {
            operateModel.close();
        }
    }

    /**
     * Reads the time under the thumb line. In frame mode (range 1) the ruler value is a frame
     * index, so it is multiplied by the frame duration and cut to a long before snapToFrame. For
     * example, a value of 12 with a frame duration of 33.33 gives 399.96, then 399.
     */
    public double getLineTime() {
        // Content x of the line: scroll offset plus the thumb offset.
        int x = getLineLocation();
        double r;
        if (rulerView.getmIndicateRange() == 1) {
            r = (long) (rulerView.xToValue(x) * workspace.getComposition().getFrameDuration());
        } else {
            r = rulerView.xToValue(x);
        }
        return workspace.getComposition().snapToFrame(r);
    }

    /**
     * Undoes what addMaskListeners and addLayerListeners registered, chosen by the model's type.
     * VaryPropertyController models never registered editView listeners, so they are skipped. The
     * ShapeLayer model listener is removed whatever the model type.
     */
    public void removeListeners() {

        // The listener sets removed here mirror the ones addLayerListeners and addMaskListeners
        // add for each model type.
        if (!(operateModel instanceof VaryPropertyController)) {
            if (operateModel instanceof LayerPropertyItem) {
                editView.removeListener(layer, listener);
            } else if (operateModel instanceof ShapeLayerEditor) {
                editView.removeListener(layer, listener);
            } else if (operateModel instanceof MaskPropertiesLayer) {
                editView.removeListener(layer, maskAppListener);
                layer.getMaskListeners().remove(maskListener);
            }
        }
        if (layer instanceof ShapeLayer) {
            ((ShapeLayer) layer).removeShapeListener(layerListener);
        }
    }

    /**
     * Undoes registerCompositionListener on the edit view's current composition.
     */
    public void removeCompositionListener() {
        editView.getComposition().getPlayListeners().remove(compositionListener);
    }

    /**
     * Snaps currTime to the selected layer (getSelectedLayers always yields this one layer). If
     * snapping leaves the time unchanged, it seeks there and returns false; if the time moved, it
     * returns true without seeking.
     */
    public boolean snapToSelection(double currTime) {
        if (getSelectedLayers().size() < 1) {
            return false;
        }
        double inTime;
        inTime = EditOperateItemLayout.snapTimeToLayers(currTime, getSelectedLayers(), true);
        if (currTime == inTime) {
            seekToTime(inTime);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reused single-entry list; getSelectedLayers clears and refills it on each call, so a caller
     * must not keep it across calls.
     */
    public List<Layer> selectedLayers = new ArrayList<>(1);

    /**
     * Allocation-free accessor: the returned list always holds exactly the current layer.
     */
    private List<Layer> getSelectedLayers() {
        selectedLayers.clear();
        selectedLayers.add(layer);
        return selectedLayers;
    }

    /**
     * Ruler end and duration captured in setActive for track-matte layers. Zero means unset, and
     * getLayerEndTime and getTotalDuration then fall back to live values; resetDragState puts both
     * back to zero.
     */
    public double savedEndTime, savedDuration;

    /**
     * Rebinds a cached screen. The keyframe adapter is pointed at the layer only when it changed,
     * but its entries are cleared every time. Then the model is swapped, the composition listener
     * is added again and the hide notification is observed again.
     */
    public void bindLayer(Layer layer, GradientPropertyView model) {
        if (this.layer != layer) {
            this.layer = layer;
            if (null != keyFrameAdapter) {
                keyFrameAdapter.setLayer(layer);
            }
        }
        if (null != keyFrameAdapter) {
            keyFrameAdapter.clear();
        }

        setmOperateModel(model);
        registerCompositionListener();
        NotificationCenter.observe("AnimationOperateHide",
                hideListener);
    }

    public void resetDragState() {
        savedDuration = savedEndTime = 0;
    }

    public ActionCallback<Boolean> lockSubscription;

    /**
     * Unregisters first, so repeated activation keeps a single subscription. Layer change events
     * are moved to the UI thread. For track-matte layers the refresh is skipped, which keeps the
     * ruler built from the saved end and duration.
     */
    public void registerLayerListener() {
        unregisterLayerListener();
        layerSubscription = new ActionCallback<Layer>() {
                    @Override
                    public void doAction(Layer layer1) {
                        ThreadPools.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!hasTrackMatte()) {
                                    onCompositionTimeChanged();
                                }
                            }
                        });

                    }
                };
        layer.getChangeListeners().add(layerSubscription);
    }

    /**
     * Leaves layerSubscription in place after removing it from the layer.
     */
    public void unregisterLayerListener() {
        if (layerSubscription != null) {
            layer.getChangeListeners()
                    .remove(layerSubscription);
        }
    }

    /**
     * At range 1 the time is shown as a frame index, converted by nearestFrameIndex with the composition Z().
     * Otherwise the raw time is formatted.
     */
    public void updateTimeText(double min) {
        if (rulerView.getmIndicateRange() == 1) {
            long ttt = (long) Layer.nearestFrameIndex(min,
                    (float) layer.getComposition().getFrameDuration());
            String txt = rulerView.formatTimecode(ttt);
            currentTimeText.setText(txt);
        } else {
            String txt = rulerView.formatTimecode(min);
            currentTimeText.setText(txt);
        }
    }

    /**
     * A layer with an owner layer counts as a track matte. This decides the saved ruler bounds,
     * the mapped playback end and the flag 8 used in keyframe moves.
     */
    public boolean hasTrackMatte() {
        return layer.getOwnerLayer() != null;
    }

    /**
     * Nothing blocks popping this screen.
     */
    @Override
    public boolean isReadyToPop() {
        return true;
    }

    /**
     * Closes the model and leaves editing mode; registered listeners stay in place until
     * onDestroy.
     */
    @Override
    public void onPause() {
        clearOperateModel();
        editView.setEditing(false);
    }

    @Override
    public void onResume() {

    }

    /**
     * On activation, a track-matte layer is held with setTrackMatteEnabled(false) while this screen is up.
     * wrapCondition lets the workspace switch it, and its end and duration are saved so the ruler
     * stays fixed. Then the ruler is laid out once now and again after the first global layout,
     * when the real widths are known. The remaining steps run whether or not the screen is active.
     */
    @Override
    public void setActive(boolean active) {
        if (active) {
            registerLayerListener();
            if (hasTrackMatte()) {
                lockSubscription = workspace.wrapCondition(new ActionCallback<Boolean>() {
                    @Override
                    public void doAction(Boolean value) {
                        layer.setTrackMatteEnabled(value);
                    }
                });
                layer.setTrackMatteEnabled(false);
                savedDuration = layer.getRulerDuration();
                savedEndTime = layer.roundToFrame(layer.getLastFrameTime());
            }
            updateRuler();
            // The same model is passed back in, so it is not closed, but its binder is rebuilt and
            // both adapters are refilled against the new ruler.
            setmOperateModel(operateModel);
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateRuler();
                }
            });
        }
        updateRuler();
        if (operateModel != null)
            workspace.setTitle(operateModel.getTitle2());
        // For a track matte, the playback end is mapped through the owner layer's effect timeline
        // before it becomes the crop region's end.
        double end = layer.getPlaybackEnd();
        if (hasTrackMatte()) {
            end = (layer.getOwnerLayer() != null ? layer.getOwnerLayer() : layer).getEffectTimeline().mapTime(end);
        }
        workspace.setCropRegion(layer.getInPoint(), end);
        // The playhead is clamped to the crop end; for example, with an end of 4000 a current time
        // of 4200 becomes 4000.
        double curtime = layer.getClampedCurrentTime();
        if (curtime >= end) {
            curtime = end;
        }
        workspace.setZoom(curtime);
    }

    /**
     * The order matters here. The layer is released and its lock callback is given back before
     * playback resumes. setmOperateModel(null) empties both adapters. Finally the playhead is
     * aligned with snapTimeToAllLayers, and it only moves if alignment changed the time.
     */
    @Override
    public void onDestroy() {
        unregisterLayerListener();
        if (hasTrackMatte()) {
            layer.setTrackMatteEnabled(true);
            workspace.wrapCondition(lockSubscription);
        }
        workspace.play();
        workspace.setMuted(false);
        clearOperateModel();
        resetDragState();
        editView.setEditing(false);
        // The hide observer goes before removeListeners, so a late hide notification cannot start
        // a second dismiss.
        NotificationCenter.removeObserver(hideListener);
        removeCompositionListener();
        removeListeners();
        // Needs keyFrameAdapter to exist, which updateRuler guarantees once the screen has been
        // active.
        setmOperateModel(null);
        workspace.refreshPreview();
        double t = layer.getCurrentFrameTime();
        double nt = EditOperateItemLayout.snapTimeToAllLayers(t, true);
        if (nt != t) {
            workspace.setZoom(nt);
        }
        operateModel = null;
    }

    /**
     * Only logs when the object is collected.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        DebugLog.error("AnimationOperationLayout", "animatation operate finalize");
    }

    /**
     * Built on the first keyframe click and then reused; later clicks only update its keyframe and
     * layer.
     */
    public EditKeyFrameMenuLayout menuLayout;

    /**
     * When the menu already exists, it is updated and pushed unless it is already the top screen.
     * Otherwise the menu type is fixed at creation: holder.index for a plain layer, 8 for a layer
     * with an owner.
     */
    public void showKeyFrameMenu(String name, KeyFrameAdapter.KeyFrameData holder) {
        if (menuLayout != null) {
            menuLayout.setKeyFrame(name, holder);
            menuLayout.layer = layer;
            if (workspace.getSettings().getTopScreen() == menuLayout) {
                return;
            }
            workspace.getSettings().push(menuLayout);
            return;
        }
        int type;
        if (layer.getOwnerLayer() == null) {
            type = holder.index;
        } else {
            type = 8;
        }
        menuLayout = new EditKeyFrameMenuLayout(getContext(),
                workspace, type, name, holder, layer);
        menuLayout.setiEditMenuAction(
                new EditKeyFrameMenuLayout.IEditMenuAction() {
                    // Keyframe list and value captured by beginEdit for the undo entry built in
                    // previewLeft.
                    public List<Keyframe> r;
                    public AnimatableValue<?, ?> anv;

                    // Keeps the keyframe list from before the edit so previewLeft can record one
                    // undo step. It is stored from the holder, not as a copy.
                    @Override
                    public void beginEdit(String keyFrameText, KeyFrameItemView.KeyframeHolder holder) {
                        if (holder != null && holder.getAnimatableValue() != null) {
                            r = holder.getAnimatableValue().getKeyframes();
                            anv = holder.getAnimatableValue();
                        } else {
                            r = null;
                            anv = null;
                        }
                    }

                    @Override
                    public void updateKeyFrame(String name,
                                            KeyFrameItemView.KeyframeHolder holder) {
                        // Moves the playhead to the keyframe and opens the model's control screen
                        // for that property at the keyframe's start time.
                        if (operateModel == null) {
                            AppLogger.error("AnimationOperationLayout", "mOperateModel is " +
                                    "null");
                            return;
                        }
                        // Start time in keyframe time; toTimelineTime converts it for display.
                        double time = holder.getKeyframe()
                                .getStartTime();

                        // A keyframe time is converted into layer display time by toTimelineTime and then roundDownToFrame.
                        // A mismatch with getEditingTime() is only logged.
                        double cur = layer.toTimelineTime(time);
                        cur = layer.roundDownToFrame(cur);
                        workspace.setZoom(cur);
                        double myTime = layer.getEditingTime();

                        if (!Layer.isSameTime(myTime, time)) {
                            AppLogger.error("AnimationOperationLayout",
                                    "edittime:%f,keyframetime:%f,is not equal",
                                    myTime, time);
                        }
                        scrollToTime(cur);

                        AppLogger.error("AnimationOperationLayout", "update, " +
                                        "mapped show time:%f,edittime:%f", cur
                                , time);
                        // Selection is cleared before the control is created; a null control
                        // leaves the playhead moved but pushes nothing.
                        keyFrameAdapter.clearSelection(name);
                        final ViewStack.Screen model = operateModel.createControl(name,
                                time);
                        if (model == null) {
                            return;
                        }
                        workspace.getSettings().push(model);
                        NotificationCenter
                                .postNotification("AnimationStopPreview", null);
                    }

                    @Override
                    public void previewLeft(String name, KeyFrameItemView.KeyframeHolder holder) {
                        // One undo entry is added per press, pairing the saved list with a fresh
                        // copy of the current keyframes. When nothing was saved, the fields are
                        // reset instead.
                        if (r != null && anv != null) {
                            AnimatableValue<Object, Object> newOne = (AnimatableValue<Object, Object>) anv;
                            workspace.getRedoManager()
                                    .add(new KeyframeListUndoAction(r, newOne, newOne.isAnimating()));
                        } else {
                            r = null;
                            anv = null;
                        }
                    }

                    @Override
                    public void cancelEdit(String name) {
                        // Closes the menu only if it is on top, then clears that row's selection.
                        workspace.getSettings()
                                .popIfTop(menuLayout);
                        keyFrameAdapter
                                .clearSelection(name);
                    }

                    // Nudges the keyframe to the next or previous stop, with the direction chosen
                    // by isReversed(). No undo is recorded; compare commitRight.
                    @Override
                    public void commitLeft(final String name, final KeyFrameItemView.KeyframeHolder holder) {
                        final Keyframe keyframe = holder.getKeyframe();
                        double time = keyframe.getStartTime();
                        double tttt;
                        if (layer.isReversed()) {
                            tttt = workspace.getComposition().prevKeyframeTime(time, layer);
                        } else {
                            tttt = workspace.getComposition().nextKeyframeTime(time, layer);
                        }
                        final Layer ll = layer;
                        final AnimatableValue animatable = holder.getAnimatableValue();
                        // A layer with an owner moves the keyframe by its old start time with flag
                        // 8; other layers move the keyframe object itself with flag 1.
                        if (ll.getOwnerLayer() == null) {
                            ll.moveKeyframeTo(animatable, keyframe, tttt, 1);
                        } else {
                            ll.moveKeyframeFromTo(animatable, time, tttt, 8);
                        }
                        // The target is converted from keyframe time to timeline time and
                        // frame-floored before the playhead and ruler follow it.
                        tttt = layer.toTimelineTime(tttt);
                        tttt = layer.roundDownToFrame(tttt);
                        workspace.setZoom(tttt);
                        scrollToTime(tttt);
                        keyFrameAdapter.refreshKeyframe(name, (KeyFrameAdapter.KeyFrameData) holder);

                    }

                    // Uses the opposite direction from commitLeft for the same isReversed() flag. A
                    // target at or past getEndTime() is clamped to the rounded getKeyframeRangeEnd(). The undo step
                    // restores the keyframe's original start time.
                    @Override
                    public void commitRight(final String keyName, final KeyFrameItemView.KeyframeHolder holder) {
                        final Keyframe keyframe = holder.getKeyframe();
                        double time = keyframe.getStartTime();
                        double myTime;
                        if (layer.isReversed()) {
                            myTime = workspace.getComposition().nextKeyframeTime(time, layer);
                        } else {
                            myTime = workspace.getComposition().prevKeyframeTime(time, layer);
                        }

                        final Layer ll = layer;
                        if (myTime >= ll.getEndTime()) {
                            // Math.round makes the range end whole; for example, 4999.6 becomes
                            // 5000.
                            myTime = Math.round(ll.getKeyframeRangeEnd());
                        }
                        final AnimatableValue animatable = holder.getAnimatableValue();
                        if (ll.getOwnerLayer() == null) {
                            ll.moveKeyframeTo(animatable, keyframe, myTime, 1);
                        } else {
                            ll.moveKeyframeTo(animatable, keyframe, myTime, 8);
                        }
                        // Copied into a final local so the redo closure can capture it.
                        final double newTime = myTime;
                        double showTime = layer.toTimelineTime(myTime);
                        showTime = layer.roundDownToFrame(showTime);
                        workspace.setZoom(showTime);
                        scrollToTime(showTime);
                        keyFrameAdapter.refreshKeyframe(keyName, (KeyFrameAdapter.KeyFrameData) holder);
                        // The move has already been applied above, so perform repeats it with the
                        // same target and flag, while undo moves the keyframe back to time.
                        workspace.getRedoManager()
                                .add(new UserAction() {
                                    @Override
                                    public void perform() {
                                        if (ll.getOwnerLayer() == null) {
                                            ll.moveKeyframeTo(animatable, keyframe, newTime, 1);
                                        } else {
                                            ll.moveKeyframeTo(animatable, keyframe, newTime, 8);
                                        }
                                    }

                                    @Override
                                    public void undo() {
                                        if (ll.getOwnerLayer() == null) {
                                            ll.moveKeyframeTo(animatable, keyframe, time, 1);
                                        } else {
                                            ll.moveKeyframeTo(animatable, keyframe, time, 8);
                                        }
                                    }
                                });
                    }

                    // A value with one keyframe or fewer keeps it and shows a toast, so the last
                    // keyframe cannot be deleted. Without an animatable value, the row is handed
                    // to operateModel.setListener instead.
                    @Override
                    public void deleteKeyFrame(final String name, KeyFrameItemView.KeyframeHolder holder) {
                        if (holder.getAnimatableValue() != null) {
                            if (holder.getAnimatableValue()
                                    .keyframeCount() <= 1) {
                                ToastUtils.showShortToast(getContext(),
                                        R.string.onlyonekeyframe);
                                return;
                            }
                            layer.removeKeyframeAt(holder.getAnimatableValue(),
                                    holder.getKeyframe().getStartTime(), 1);
                        } else {
                            operateModel.setListener(name, (KeyFrameAdapter.KeyFrameData) holder);
                        }
                        keyFrameAdapter.removeKeyframe(name, (KeyFrameAdapter.KeyFrameData) holder);
                        workspace.getSettings().popIfTop(menuLayout);

                        // Start value and interpolator are read from the holder's keyframe object
                        // after removal, so undo can put the same keyframe back.
                        Object end = holder.getKeyframe().getStartValue();
                        InterpolatorItem item = holder.getKeyframe().getInterpolator();
                        final Layer owner = layer;
                        List<String> names = keyframeNames;
                        // The entry is added even when the holder had no animatable value; perform
                        // and undo then do nothing.
                        workspace.getUndoManager().add(new UserAction() {
                            @Override
                            public void perform() {
                                if (holder.getAnimatableValue() != null) {
                                    owner.removeKeyframeAt(holder.getAnimatableValue(),
                                            holder.getKeyframe().getStartTime(), 1);
                                }
                            }

                            @Override
                            public void undo() {
                                if (holder.getAnimatableValue() != null) {
                                    // Undo rebuilds the keyframe at its old time with the stored
                                    // value, interpolator and the layer's keyframe creator, then
                                    // notifies keyframe listeners.
                                    owner.putKeyframe(holder.getAnimatableValue(), end, holder.getKeyframe().getStartTime(),
                                            item, owner.getKeyframeCreator(holder.getKeyframe()), 1);
                                    owner.notifyKeyframesChanged();
                                }
                            }
                        });
                    }


                });
        workspace.getSettings()
                .push(menuLayout);

    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    /**
     * Records the mask id and adds both mask listeners; removeListeners takes them off again for
     * MaskPropertiesLayer models.
     */
    public void addMaskListeners() {
        if (operateModel instanceof MaskPropertiesLayer) {
            editingId = ((MaskPropertiesLayer) operateModel).maskId;
            editView.addListener(layer, maskAppListener);
            layer.getMaskListeners().add(maskListener);
        }
    }

    /**
     * Adds the shape keyframe listener for layer and shape editors. The cast requires the layer to
     * be a ShapeLayer, since layerListener is added whatever the model type.
     */
    public void addLayerListeners() {
        if (operateModel instanceof LayerPropertyItem) {
            editView.addListener(layer, listener);
        } else if ((operateModel instanceof ShapeLayerEditor)) {
            editView.addListener(layer, listener);
        }
        ((ShapeLayer) layer).addShapeListener(layerListener);
    }

    /**
     * Uses the end saved for a track matte when one exists; otherwise the live end mapped by roundToFrame.
     */
    public double getLayerEndTime() {
        if (hasTrackMatte() && savedEndTime > 0) {
            return savedEndTime;
        }
        return layer.roundToFrame(layer.getLastFrameTime());
    }

    /**
     * For example, a ruler duration of 4000 plus TAIL_DURATION of 1000 gives 5000.
     */
    public double getTotalDuration() {
        return (hasTrackMatte() && savedDuration > 0 ? savedDuration : layer.getRulerDuration()) + TAIL_DURATION;
    }

    /**
     * Callback through which this screen reports playhead times it has moved to.
     */
    public interface SeekBarChangeListener {
        void onTimeChanged(double time);
    }

    /**
     * Re-entry guard for setTime: a call made while one is still running returns at once, and
     * finally clears the flag even if scrollToTime throws.
     */
    public boolean isSettingTime = false;

    /**
     * Clamps an incoming playback time to [getInPoint(), layer end] before moving the thumb.
     */
    public void setTime(double t) {
        if (isSettingTime) {
            return;
        }
        isSettingTime = true;
        try {
            if (t < layer.getInPoint()) {
                t = layer.getInPoint();
            }
            // Holds the layer end, not an offset; for example, with in-point 0 and end 4000, a
            // time of 4500 becomes 4000 and -10 becomes 0.
            double offset = getLayerEndTime();

            if (t >= offset) {
                t = offset;
            }
            scrollToTime(t);
        } finally {
            isSettingTime = false;
        }
    }

    /**
     * Runs the beforeDismiss hook, pops every screen above and including this one via popUntil,
     * then unbinds the model binder.
     */
    public void dismiss() {
        beforeDismiss();
        workspace.getSettings().popUntil(this);
        AnimatableBinder binder = modelBinding;
        if (binder != null) {
            binder.unbindAll();
            modelBinding = null;
        }
    }

    /**
     * Empty hook; dismiss calls it before popping.
     */
    public void beforeDismiss() {

    }

    /**
     * Snaps to a frame, seeks there, then lets snapToSelection align it with the layer, and
     * returns the frame-snapped time.
     */
    public double applyTime(double currTime) {
        double inTime = workspace.getComposition().snapToFrame(currTime);
        seekToTime(inTime);
        snapToSelection(inTime);
        return inTime;
    }

    /**
     * Does nothing when o equals the clamped current time. Otherwise it sets the playhead, writes
     * the time text (a frame index in frame mode, whole milliseconds otherwise), moves the ruler
     * and notifies seekBarListener.
     */
    public void seekToTime(double o) {
        if (o != layer.getClampedCurrentTime()) {
            workspace.setZoom(o);
            if (rulerView.getmIndicateRange() == 1) {
                long ttt = (long) Layer.nearestFrameIndex(o,
                        (float) workspace.getComposition().getFrameDuration());
                String txt = rulerView.formatTimecode(ttt);
                currentTimeText.setText(txt);
            } else {
                String txt = rulerView.formatTimecode((long) o);
                currentTimeText.setText(txt);
            }
            scrollToTime(o);
            if (seekBarListener != null) {
                seekBarListener.onTimeChanged(o);
            }
        }
    }

    /**
     * Returns non-wrapper values unchanged; a wrapper is resolved through getQuery().get(), which
     * may give null, and callers check for that.
     */
    public AnimatableValue unwrapKeyframeData(AnimatableValue obj) {
        if (!(obj instanceof WrapperAnimatable)) {
            return obj;
        }
        AnimatableValue animatableValue = (AnimatableValue) ((WrapperAnimatable) obj).getQuery().get();
        if (animatableValue == null) {
            return null;
        }
        return animatableValue;
    }

    /**
     * A null content only clears the field; a non-null one also registers the layer listeners.
     */
    public void setCurrentModel(ShapeContent curcontent) {
        this.currentModel = curcontent;
        if (null != currentModel) {
            addLayerListeners();
        }
    }

    /**
     * Same display rule as updateTimeText, but it takes the frame duration from the layer.
     */
    public void setCurrentTimeText(double progress) {
        if (rulerView.getmIndicateRange() == 1) {
            double ttt = Layer.nearestFrameIndex(progress, layer
                    .getFrameDuration());
            String txt = rulerView.formatTimecode(ttt);
            currentTimeText
                    .setText(txt);
        } else {
            String txt = rulerView.formatTimecode(progress);
            currentTimeText.setText(txt);
        }
    }

    /**
     * Fires the new listener at once with the current time, so it starts in sync with the
     * playhead.
     */
    public void setiMyVideoSeekBarChange(SeekBarChangeListener l) {
        this.seekBarListener = l;
        if (seekBarListener != null) {
            seekBarListener.onTimeChanged(layer.getClampedCurrentTime());
        }
    }

    public void setmOperateModel(GradientPropertyView mOperateModel) {
        // The old model is closed only when it is being replaced; passing the same model again
        // keeps it open.
        if (operateModel != mOperateModel && null != operateModel) {
            operateModel.close();
        }

        if (null != modelBinding) {
            modelBinding.unbindAll();
            modelBinding = null;
        }
        if (null != mOperateModel) {
            modelBinding = new AnimatableBinder(mOperateModel, nameAdapter, keyFrameAdapter);
        }
        this.operateModel = mOperateModel;
        if (mOperateModel == null) {
            // A null model empties both lists with scratch lists; keyFrameAdapter must already
            // exist here.
            keyFrameAdapter.setKeys(ListUtils.getScratchList());
            nameAdapter.setNames(ListUtils.getScratchList());
        } else {
            workspace.setTitle(operateModel.getTitle2());
            // Sound stays muted while a model is bound; onDestroy unmutes.
            workspace.setMuted(true);
            operateModel.release();
            addMaskListeners();
            // Zoom padding goes back to 1 before updateRuler recomputes the ranges and widths that
            // the adapter config below reads.
            rulerView.setmPaddingScale(1);
            updateRuler();
            keyFrameAdapter.setConfig(rulerView.getmInnerWidth(), operateModel,
                    rulerView.leftOffset, rulerView.rightOffset);
            nameAdapter.setNames(operateModel
                    .getKeys());
            keyFrameAdapter.setKeys(mOperateModel.getKeys());
            // The keyframe list is made as wide as the ruler content, so keyframe x positions
            // match ruler positions.
            LinearLayout.LayoutParams
                    lp = (LinearLayout.LayoutParams) keyFrameList.getLayoutParams();
            lp.width = rulerView.getmInnerWidth();
            keyFrameList.setLayoutParams(lp);
            mOperateModel.bindLayer(nameAdapter, keyFrameAdapter);
        }
    }


    /**
     * Wires the zoom buttons, seek bar, edge auto-scroll, scroller, time text and the paired list
     * scrolling.
     */
    public void bindListeners() {
        reduceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zoom out. At padding scale 1 the range steps to the next coarser preset and the
                // scale becomes 2; at scale 2 only the scale returns to 1, so each range has two
                // paddings.
                int lineLocation = getSeekBarPos();

                if (rulerView.getmPaddingScale() == 1) {

                    int rg = rulerView.getmIndicateRange();
                    if (rg == 1) {
                        // Leaving frame mode: the ruler bounds go back to milliseconds before the
                        // range is stepped.
                        rulerView.setmBeginRange(layer.getInPoint());
                        rulerView.setmEndRange(getLayerEndTime() + TAIL_DURATION);
                        // Presets work in tenths of the label range, so the range is scaled by 10,
                        // stepped, then divided back; for example, a range of 5 is looked up as
                        // 50.
                        rg = rg * 10;

                        rg = EditOperateItemLayout.nextTimeStep(rg);
                        rulerView.setmIndicateRange(rg / 10);
                        rulerView.setmPaddingScale(2);
                    } else {

                        int rge = rg * 10;
                        rge = EditOperateItemLayout.nextTimeStep(rge);
                        rulerView.setmIndicateRange(rge / 10);
                        rulerView.setmPaddingScale(2);
                    }
                } else {
                    rulerView.setmPaddingScale(1);
                }
                // After the ruler width shrinks, a scroll past the new maximum is pulled back,
                // with syncScroll off so the move is not treated as a user seek.
                scrollerView.setmMaximumScroll(rulerView
                        .getmInnerWidth());

                if (scrollerView.getScrollX() > scrollerView
                        .getMaximumScroll()) {
                    syncScroll = false;
                    scrollerView.scrollTo(rulerView
                            .getmInnerWidth(), 0);
                    syncScroll = true;
                }

                // Keyframe rows follow the new ruler width.
                LinearLayout.LayoutParams
                        lp = (LinearLayout.LayoutParams) keyFrameList.getLayoutParams();
                lp.width = rulerView.getmInnerWidth();
                keyFrameList.setLayoutParams(lp);
                keyFrameAdapter.setItemWidth(rulerView
                        .getmInnerWidth());
                // The thumb is placed at the current time, and the hook gets the thumb position
                // from before the zoom.
                double time = layer.getClampedCurrentTime();

                scrollToTime(time);
                onScrollTimeChanged(time, lineLocation);
            }

        });

        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int lineLocation = getSeekBarPos();

                // Zoom in. At scale 1 and range 1 it is already at the finest level and does
                // nothing. When previousTimeStep returns the same value, the table has no finer
                // step, so the ruler switches to frame units (range 1) with its bounds divided by
                // Z().
                if (rulerView.getmPaddingScale() == 1) {
                    if (rulerView.getmIndicateRange() == 1) {
                        return;
                    } else {
                        rulerView.setmPaddingScale(2);
                    }
                } else {
                    // The range is scaled to preset units for the lookup.
                    int rge = rulerView.getmIndicateRange() * 10;
                    rge = EditOperateItemLayout.previousTimeStep(rge);
                    if (rge == rulerView.getmIndicateRange() * 10) {
                        rulerView.setmIndicateRange(1);

                        // Frame-mode bounds are frame counts; for example, with in-point 0, end
                        // 4000 plus a 1000 tail and a frame duration of 40, the ruler spans 0 to
                        // 125.
                        rulerView.setmBeginRange((long) (layer.getInPoint() / layer
                                .getComposition().getFrameDuration()));
                        rulerView.setmEndRange((long) ((getLayerEndTime() + TAIL_DURATION)
                                / layer.getComposition()
                                .getFrameDuration()));
                        rulerView.setmPaddingScale(1);
                    } else {

                        rulerView.setmIndicateRange(rge / 10);
                        rulerView.setmPaddingScale(1);
                    }
                }

                scrollerView.setmMaximumScroll(rulerView
                        .getmInnerWidth());

                LinearLayout.LayoutParams
                        lp = (LinearLayout.LayoutParams) keyFrameList.getLayoutParams();
                lp.width = rulerView.getmInnerWidth();
                keyFrameList.setLayoutParams(lp);
                keyFrameAdapter.setItemWidth(rulerView
                        .getmInnerWidth());
                double time = layer.getClampedCurrentTime();
                scrollToTime(time);
                onScrollTimeChanged(time, lineLocation);


            }
        });

        // The line seek bar always mirrors the thumb; a time is only computed and applied while
        // the drag flag is set.
        videoSeekBar
                .setListener(new MyVideoSeekBar.VideoSeekListener() {

                    @Override
                    public void onProgressChanged(float oldProgress, boolean isDragingForever) {
                        lineSeekBar.setProgress(oldProgress);
                        if (isDragingForever) {
                            lineSeekBar.setProgress(oldProgress);
                            // The listener receives currTime as read from the line, before
                            // applyTime's frame snap.
                            double currTime = getLineTime();
                            applyTime(currTime);
                            if (seekBarListener != null) {
                                seekBarListener.onTimeChanged(currTime);
                            }
                        }
                    }

                    @Override
                    public void onDragStart() {

                    }

                    // On release: preview stops, the time under the line is snapped to the layer
                    // and applied, the debounced hook is rescheduled and a preview refresh is
                    // posted.
                    @Override
                    public void onDragEnd(float progress) {
                        NotificationCenter.postNotification("AnimationStopPreview", null);
                        lineSeekBar.setProgress(progress);
                        double currTime = getLineTime();
                        currTime = EditOperateItemLayout.snapTimeToLayers(currTime,
                                getSelectedLayers(), true);
                        applyTime(currTime);
                        ThreadPools.removeMainCallbacks(runnable);
                        ThreadPools.postOnMainWithDelay(runnable, 100);

                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                workspace.updatePreview();
                            }
                        });

                    }
                });

        // At either edge the scroller auto-scrolls in 5 dp steps, left at the minimum and right at
        // the maximum; touch end stops it.
        videoSeekBar
                .setmOnOnTouchEndListener(new MyVideoSeekBar.VideoTouchListener() {

                    @Override
                    public void onStop() {
                        scrollerView.stopAutoScroll(true);
                    }

                    @Override
                    public void onMinReached() {
                        scrollerView.startAutoScroll(-AppUtils.dpToPxWithContext(5, getContext()));
                    }

                    @Override
                    public void onMaxReached() {
                        scrollerView.startAutoScroll(AppUtils.dpToPxWithContext(5, getContext()));
                    }
                });

        // Reacts only while syncScroll is true. It reads the time under the line, snaps it to the
        // layer, updates the text, reschedules the debounced hook and notifies, but does not move
        // the playhead itself.
        scrollerView.setScrollViewListener(new ObservableLinearLayout.OnScrollChangedListener() {

            @Override
            public void onScrollChanged2(ObservableLinearLayout scrollView, int x, int y,
                                         int oldX, int oldY) {

                if (syncScroll) {
                    NotificationCenter.postNotification("AnimationStopPreview", null);
                    double time = getLineTime();
                    time = EditOperateItemLayout.snapTimeToLayers(time,
                            getSelectedLayers(), true);

                    setCurrentTimeText(time);
                    ThreadPools.removeMainCallbacks(runnable);
                    ThreadPools.postOnMainWithDelay(runnable, 100);
                    if (seekBarListener != null) {
                        seekBarListener.onTimeChanged(time);
                    }
                }
            }
        });

        // Opens a time entry dialog seeded with the frame duration and current time; the entered
        // value comes back through doAction.
        currentTimeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DurationDialog.show(activity, sceneId, layer.getFrameDuration(), true,
                        layer.getClampedCurrentTime(), new ActionCallback<Double>() {
                            @Override
                            public void doAction(Double time2) {
                                // Clamps a typed time into [getInPoint(), end]. At or past getPlaybackEnd() it takes
                                // the saved or live layer end.
                                double time = workspace.getComposition().snapToFrame(time2);
                                if (time < layer.getInPoint()) {
                                    time = layer.getInPoint();
                                }
                                if (time >= layer.getPlaybackEnd()) {
                                    time = getLayerEndTime();
                                }
                                scrollToTime(time);
                                if (seekBarListener != null) {
                                    seekBarListener.onTimeChanged(time);
                                }
                            }
                        });
            }
        });

        // Keep the name list and the keyframe list scrolled together while the user drags either one.
        operateNameList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // True only while this list is being dragged by the user; scrollBy on the other list
            // fires that list's onScrolled with its own flag false, so the scroll does not echo
            // back.
            public boolean requestingScroll;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        requestingScroll = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        requestingScroll = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (requestingScroll)
                    keyFrameList.scrollBy(dx, dy);
            }
        });

        keyFrameList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Mirror of the name list's flag, for drags that start on the keyframe list.
            public boolean requestingScroll;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        requestingScroll = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        requestingScroll = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (requestingScroll) {
                    operateNameList.scrollBy(dx, dy);
                }
            }
        });
        // Name-row actions go to keyframeShowListener.
        nameAdapter.setListener(keyframeShowListener);
    }

    /**
     * For type 0 it applies checked to property kind at the layer's editing time, inside one undo
     * group whose entry re-applies value or applies !value. Any other type opens the model's
     * control screen for kind instead.
     */
    public KeyframeBuilder.OperateNameListener keyframeShowListener = new KeyframeBuilder.OperateNameListener() {
        @Override
        public void onOperate(int type, String kind, boolean checked) {
            if (operateModel == null) {
                AppLogger.error("AnimationOperationLayout", "mOperateModel is null");
                return;
            }

            // curTime is the clamped display time used for the playhead; time is the layer's
            // editing time used for the edit.
            double curTime = layer.getClampedCurrentTime(), time = layer.getEditingTime();
            workspace.setZoom(curTime);
            AppLogger.error("AnimationOperationLayout", "show time:%f,editcurtime:%f", curTime, time);
            if (type == 0) {
                final String name = kind;
                final double editTime = time;
                final boolean value = checked;
                // Both type-0 branches close the group they open here after adding their entry.
                workspace.getUndoManager().beginUndoGroup();
                if (operateModel instanceof KeyframeTextProvider) {
                    // The returned list is kept as oldkey and handed back to resolveKeyframes on
                    // undo.
                    List<Keyframe<?>> oldkey = ((KeyframeTextProvider) operateModel).resolveKeyframes(kind, time, checked, null,
                            keyFrameAdapter);
                    final KeyframeTextProvider drawer = ((KeyframeTextProvider) operateModel);
                    final KeyFrameAdapter adapter = keyFrameAdapter;
                    final Layer owner = layer;
                    workspace.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            // Both perform and undo first move the playhead to the edit time
                            // mapped through toTimelineTime.
                            workspace.setZoom(owner.toTimelineTime(editTime));
                            drawer.resolveKeyframes(name, editTime, value, null,
                                    adapter);
                        }

                        @Override
                        public void undo() {
                            workspace.setZoom(owner.toTimelineTime(editTime));
                            drawer.resolveKeyframes(name, editTime, !value, oldkey, adapter);
                        }
                    });
                    workspace.getUndoManager().endUndoGroup();
                } else {
                    operateModel.setValue2(kind,
                            time, checked, keyFrameAdapter);
                    final GradientPropertyView model = operateModel;
                    final KeyFrameAdapter adapter = keyFrameAdapter;
                    final Layer owner = layer;
                    workspace.getUndoManager().add(new UserAction() {

                        @Override
                        public void perform() {
                            workspace.setZoom(owner.toTimelineTime(editTime));
                            model.setValue2(name, editTime, value, adapter);
                        }

                        @Override
                        public void undo() {
                            workspace.setZoom(owner.toTimelineTime(editTime));
                            model.setValue2(name, editTime, !value, adapter);
                        }
                    });
                    workspace.getUndoManager().endUndoGroup();
                }
            } else {
                final ViewStack.Screen model = operateModel.createControl(kind, time);
                if (model == null) {
                    return;
                }
                workspace.getSettings().push(model);
                NotificationCenter
                        .postNotification("AnimationStopPreview", null);
            }
        }
    };


    /**
     * -1 means not yet computed; computeStepWidth fills this and usableWidth once.
     */
    public int stepWidth = -1;
    public int usableWidth;

    // Number of ruler steps that fit in the usable width; computed once.
    public void computeStepWidth() {
        if (stepWidth > 0) {
            return;
        }
        // Screen width less the ruler padding, two fixed margins and half the thumb, in px. With
        // 30 dp per step, 900 px usable at 90 px per step gives 10 steps by integer division.
        usableWidth = BitmapUtils.getScreenSize(getContext()).width
                - AppUtils.dpToPxWithContext(RulerView.DEFAULT_PADDING_DP + 37 + 20
                + MyVideoSeekBar.thumbWidthDp / 2, getContext());

        int goodWidth = AppUtils.dpToPxWithContext(30, getContext());
        stepWidth = usableWidth / goodWidth;
    }


    /**
     * Called from initViews and bindLayer; removeCompositionListener in onDestroy removes it.
     */
    public void registerCompositionListener() {
        editView.getComposition().getPlayListeners()
                .add(compositionListener);
    }

    /**
     * Picks a tick range so the full span fits about stepWidth ticks. For example, 5000 / 8 = 625,
     * which ceilTimeStep rounds to a preset, and the label range is that value / 10. The
     * indicator padding spreads the usable width over the ticks, minus 1 dp.
     */
    public void updateRuler() {
        double duration = getTotalDuration();
        computeStepWidth();
        // Integer cast truncates; for example, 5000 / 8 gives 625 before ceilTimeStep.
        int range = (int) (duration / stepWidth);
        range = EditOperateItemLayout.ceilTimeStep(range);
        // Number of ticks the chosen range gives; for example, 5000 / 625 = 8.
        float ratio = (float) duration / range;
        rulerView.setmBeginRange(layer.getInPoint());
        double all = getLayerEndTime() + TAIL_DURATION;
        rulerView.setmEndRange(all);
        rulerView.setmIndicateRange(range / 10, true);
        double currentTime = layer.getClampedCurrentTime();
        // The current time is clamped into the ruler span for the text and the final scroll; for
        // example, 7000 with a span end of 5000 becomes 5000.
        if (currentTime < layer.getInPoint()) {
            currentTime = layer.getInPoint();
        }

        if (currentTime > all) {
            currentTime = all;
        }

        String txt = rulerView.formatTimecode(currentTime);
        currentTimeText.setText(txt);
        // With fewer ticks than fit, padding spreads the width over the actual tick count; for
        // example, 900 / 8 / 10 = 11.25 px, less 1 dp.
        if (duration / range < stepWidth) {
            rulerView
                    .setIndicatePadding((usableWidth / ratio / 10.0f) - AppUtils.dpToPxWithContext(1, getContext()));
        } else {
            rulerView
                    .setIndicatePadding((usableWidth / stepWidth / 10.0f) - AppUtils.dpToPxWithContext(1, getContext()));
        }
        scrollerView.setmMaximumScroll(rulerView
                .getmInnerWidth());
        // The adapter and its listener are created once; later calls only update its width and
        // config.
        if (null == keyFrameAdapter) {
            keyFrameAdapter = new KeyFrameAdapter(getContext(), layer, keyframeNames,
                    rulerView
                            .getmInnerWidth(), rulerView.leftOffset,
                    rulerView.rightOffset);
            keyFrameAdapter.setConfig(rulerView.getmInnerWidth(), operateModel, rulerView.leftOffset,
                    rulerView.rightOffset);
            keyFrameList.setAdapter(keyFrameAdapter);
            keyFrameAdapter
                    .setListener(new KeyFrameAdapter.KeyFrameListener() {
                        public KeyFrameItemView lastItem;

                        @Override
                        public void onValueChanged(String animatableName, KeyFrameAdapter.KeyFrameData holder, double curtime) {
                            double time = holder.toPixel(curtime);
                            double showTime = layer.roundToFrame(time);
                            updateTimeText(showTime);
                        }


                        @Override
                        public void onPositionChanged(String animatableName, float progress, KeyFrameAdapter.KeyFrameData holder) {
                            if (holder.animatable != null) {
                                Layer owner = layer;
                                double right = owner.getKeyframeRangeEnd();
                                double keyframedTime = holder.getPixelPosition();
                                double playTime = owner.roundToFrame(keyframedTime);
                                double oldTime = holder.keyframe
                                        .getStartTime();
                                double result = owner.toKeyframeTime(playTime);
                                if (result < layer.getInPoint()) {
                                    result = layer.getInPoint();
                                    playTime = layer.toTimelineTime(result);
                                } else if (result >= right) {
                                    result = right;
                                    playTime = layer.toTimelineTime(result);
                                }
                                holder.setPosition(playTime);
                                keyFrameAdapter.refreshItem(animatableName);
                                updateTimeText(layer.roundDownToFrame(playTime));
                                Keyframe data = holder.keyframe;
                                // The keyframe is moved after the row and text are updated; the
                                // undo entry moves it between oldTime and newTime.
                                layer.moveKeyframeTo(holder.animatable, data, result, 1);
                                final double newTime = result;
                                final Keyframe keyframe = data;
                                workspace.getUndoManager().add(new UserAction() {

                                    @Override
                                    public void perform() {
                                        if (keyframe != null) {
                                            owner.moveKeyframeTo(holder.animatable, keyframe, newTime, 1);
                                        }
                                    }

                                    @Override
                                    public void undo() {
                                        if (keyframe != null) {
                                            owner.moveKeyframeTo(holder.animatable, keyframe, oldTime, 1);
                                        } else {
                                            AppLogger.error("AnimationOperationLayout", "undo modify time, failed find keyframe at:%f", oldTime);
                                        }
                                    }
                                });

                            }

                        }

                        @Override
                        public boolean onKeyframeToggled(final String keyName, KeyFrameAdapter.KeyFrameData holder, boolean download) {
                            AppLogger.error("AnimationOperationLayout", "keyfream click:%s", download);
                            if (download) {
                                NotificationCenter
                                        .postNotification("AnimationStopPreview", null);
                                double time = holder.getPixelPosition();
                                if (rulerView.getmIndicateRange() == 1) {
                                    long ttt = (long) Layer.nearestFrameIndex(time,
                                            (float) layer.getComposition()
                                                    .getFrameDuration());
                                    String txt = rulerView.formatTimecode(ttt);
                                    currentTimeText.setText(txt);
                                } else {
                                    String txt = rulerView.formatTimecode(time);
                                    currentTimeText.setText(txt);
                                }
                                scrollToTime(time);
                                if (seekBarListener != null) {
                                    seekBarListener.onTimeChanged(time);
                                }
                                showKeyFrameMenu(keyName, holder);
                                return true;
                            } else {
                                workspace.getSettings().popIfTop(menuLayout);
                            }
                            return true;
                        }


                        // Keeps one selected row. It then opens an AllKeyframeUI for the row's
                        // value, or for the value operateModel returns for the row's name. Nothing
                        // is pushed when the top screen already shows the same object.
                        @Override
                        public void onItemSelected(KeyFrameItemView itemView) {
                            if (lastItem != itemView) {
                                if (lastItem != null) {
                                    lastItem.setSelected(false);
                                }
                                lastItem = itemView;
                            }


                            workspace.getSettings().popIfTop(menuLayout);
                            if (!TextUtils.isEmpty(itemView.animatableName)) {
                                if (itemView.animatableValue != null) {

                                    ViewStack.Screen topScreen = workspace.getSettings().getTopScreen();
                                    if (topScreen instanceof AllKeyframeUI) {
                                        // The identity check uses the value before unwrapping.
                                        if (((AllKeyframeUI) topScreen).getObj() == itemView.animatableValue) {
                                            AppLogger.error("AnimationOperationLayout", "is same ,no push a new kf ui");
                                            return;
                                        }
                                    }
                                    Object realObj = unwrapKeyframeData(itemView.animatableValue);
                                    if (realObj != null) {

                                        ViewBaseImpl ui = new AllKeyframeUI<>(itemView.animatableName, layer.a,
                                                layer.getFrameDuration(), workspace, (BaseAnimatableValue) realObj, timeCallback);
                                        ui.addOnpopCallback(new HideListener() {
                                            @Override
                                            public void onHide() {
                                                // Clears the row's all-selected state when the
                                                // keyframe screen is popped.
                                                itemView.setAllSelected(false);
                                            }
                                        });
                                        workspace.getSettings().pushScreen(ui, true);
                                        itemView.setAllSelected(true);
                                    } else {
                                        AppLogger.error("AnimationOperationLayout", "real obj is null,do not show allui");
                                    }
                                } else {
                                    // Rows without a value fall back to the value operateModel
                                    // returns for the row's name.
                                    if (operateModel != null) {
                                        AnimatableValue realObj = operateModel.getItem(itemView.animatableName);
                                        if (realObj != null) {
                                            // 此处判断新的kfui是否和当前kfui为同一对象，是的话就不创建了
                                            ViewStack.Screen topScreen = workspace.getSettings().getTopScreen();
                                            if (topScreen instanceof AllKeyframeUI) {
                                                if (((AllKeyframeUI) topScreen).getObj() == realObj) {
                                                    AppLogger.error("AnimationOperationLayout", "is same ,no push a new kf ui");
                                                    return;
                                                }
                                            }
                                            realObj = unwrapKeyframeData(realObj);
                                            if (realObj != null) {
                                                ViewBaseImpl ui = new AllKeyframeUI<>(itemView.animatableName, layer.a,
                                                        layer.getFrameDuration(), workspace, (BaseAnimatableValue) realObj, timeCallback);
                                                ui.addOnpopCallback(new HideListener() {
                                                    @Override
                                                    public void onHide() {
                                                        itemView.setAllSelected(false);
                                                    }
                                                });
                                                workspace.getSettings().pushScreen(ui, true);
                                                itemView.setAllSelected(true);
                                                AppLogger.error("AnimationOperationLayout", "animatable or name is null");
                                            } else {
                                                AppLogger.error("AnimationOperationLayout", "real obj is null,do not show allui");
                                            }
                                        } else {
                                            AppLogger.error("AnimationOperationLayout", "failed to get animate obj by name:%s", itemView.animatableName);
                                        }

                                    } else {
                                        AppLogger.error("AnimationOperationLayout", "operate model is null on nonkeyframe");
                                    }
                                }
                            } else {
                                AppLogger.error("AnimationOperationLayout", "animate name is null for nonkeyframe");
                            }
                        }

                    });


        } else {
            keyFrameAdapter.setItemWidth(rulerView
                    .getmInnerWidth());
            keyFrameAdapter.setConfig(rulerView.getmInnerWidth(), operateModel, rulerView.leftOffset,
                    rulerView.rightOffset);
        }


        scrollToTime(currentTime);
    }

    /**
     * Used by AllKeyframeUI to move the playhead. The value goes through toTimelineTime and roundDownToFrame to give display
     * time.
     */
    public ActionCallback<Double> timeCallback = new ActionCallback<Double>() {
        @Override
        public void doAction(Double value) {
            double curtime = layer.toTimelineTime(value);
            double time = layer.roundDownToFrame(curtime);
            scrollToTime(time);
            workspace.setZoom(time);
        }
    };


    /**
     * Set by registerLayerListener and removed from the layer by unregisterLayerListener.
     */
    public ActionCallback<Layer> layerSubscription;

    /**
     * Attached to the edit view by compositionListener; it calls setTime with each playback
     * update.
     */
    public LottieComposition.n_2 timeListener = new TimeListener(this);


    /**
     * Rebuilds the ruler and crop region after a layer change, using the same steps setActive
     * runs, and clamps the playhead to the end.
     */
    public void onCompositionTimeChanged() {
        AppLogger.error("AnimationOperationLayout", "onCompositionTimeChange");
        updateRuler();
        double end = layer.getPlaybackEnd();
        if (hasTrackMatte()) {
            end = (layer.getOwnerLayer() != null ? layer.getOwnerLayer() : layer).getEffectTimeline().mapTime(end);
        }
        workspace.setCropRegion(layer.getInPoint(), end);
        double curtime = layer.getClampedCurrentTime();
        if (curtime >= end) {
            curtime = end;
        }
        workspace.setZoom(curtime);

    }



    /**
     * In frame mode the time becomes a frame index first. The thumb goes where the time's x lands,
     * and the content scrolls when that would put the thumb outside [min, max] thumb offset. For
     * example, x 1200 with scroll 0 and max 800 scrolls to 400 and puts the thumb at 800.
     */
    public void scrollToTime(double time) {
        int indicateRange = rulerView.getmIndicateRange();
        if (indicateRange == 1) {
            time = Layer.nearestFrameIndex(time, (float) workspace
                    .getComposition().getFrameDuration());
        }
        float offset = rulerView.valueToX(time);
        int bias = (int) (offset - scrollerView.getScrollX());
        if (bias < videoSeekBar.mMinThumbOffset) {
            // syncScroll is off during this programmatic scroll, so the scroller listener does not
            // report it back as a user seek.
            syncScroll = false;
            scrollerView.setScrollX((int) (offset
                    - videoSeekBar.mMinThumbOffset));
            syncScroll = true;
            bias = videoSeekBar.mMinThumbOffset;
        }
        // A maximum of 0 or less means no upper limit.
        if (videoSeekBar.mMaxThumbOffset > 0
                && bias > videoSeekBar.mMaxThumbOffset) {
            syncScroll = false;
            scrollerView.setScrollX((int) (offset
                    - videoSeekBar.mMaxThumbOffset));
            syncScroll = true;
            bias = videoSeekBar.mMaxThumbOffset;
        }
        videoSeekBar.setCurrentThumbOffset(bias,
                false);
        lineSeekBar.setProgress(videoSeekBar
                .getmCurProgress());

        String text;

        if (indicateRange == 1) {
            text = rulerView.formatTimecode(time);
            currentTimeText.setText(text);
        } else {
            text = rulerView.formatTimecode(time);
            currentTimeText.setText(text);
        }
    }

    /**
     * For example, a scroll of 400 plus a thumb offset of 800 gives 1200, the content x that
     * getLineTime reads from the ruler.
     */
    public int getLineLocation() {
        return scrollerView.getScrollX() + videoSeekBar.mThumbOffset;
    }

    /**
     * Main constructor. Fields are set before initViews because it uses editView and the
     * keyframeNames taken from operateModel.getKeys(), so operateModel must be non-null.
     */
    public AnimationOperateLayout(@NonNull FragmentActivity activity, int sceneId, Layer
            model, MyVideoEditView editView, GradientPropertyView operateModel) {
        super(activity);
        this.activity = activity;
        this.sceneId = sceneId;
        workspace = editView.getWorkspace();
        this.operateModel = operateModel;
        this.layer = model;
        this.editView = editView;
        keyframeNames = operateModel.getKeys();
        initViews();
        NotificationCenter.observe("AnimationOperateHide",
                hideListener);
    }
}
