/*
 * Edits the position motion path of one layer as a screen on the editor's view stack. It applies
 * presets, shape resources and text-derived paths, and it edits points, scale, rotation and
 * orientation, recording each change as a UserAction in the host's undo manager. setActive and
 * onResume attach the canvas edit view and editListener, and onPause and onDestroy release them.
 * Asynchronous work is checked against counters before its result is used: font loads against
 * resourceRequestId, generationId and pendingPanel, and text-path generation against
 * textRequestId, which invalidatePending bumps so late results are dropped.
 */
package layout.ae.ui.motionpath;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.viewstack.ViewStack;
import ui.viewstack.ViewStack.Screen;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.UserAction;
import com.elrirel.utils.undos.MyUndoManager;

import resource.EffectListItem;
import com.airbnb.lottie.model.content.EntityGroupKey;
import app.resource.TaskRunner;

import app.geometry.BezierUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import fonts.FontResourceLoader;

import app.dialog3.SearchLauncher;
import app.util2.AppLogger;
import app.util2.ThreadPools;
import app.animation.wrap.SpatialTextUtils;

import callbacks.EditorView;

import app.callback.ActionCallback;

import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.goods.data.AECommonResource;
import layout.ae.ui.view.ScaleRotateView;
import layout.ae.ui.view.TimeLineHost;
import layout.ae.ui.view.motionpath.MotionPathEditView;
import layout.maker.myseekbar.MySeekBar2;

/**
 * 运动路径编辑面板。
 * <p>
 * 宿主是 {@link ViewStack}。打开字体选择弹层时，记录该弹层与请求代际 ID；
 * 字体结果只有在该弹层仍位于栈顶时才会应用。
 */
public class MotionPathLayout extends FrameLayout implements ViewStack.Screen, TimeLineHost {
    private static final String TAG = "MotionPathLayout";

    /**
     * Supplies the view stack, undo manager, composition and fragment host that every push, pop
     * and undo record goes through.
     */
    public final @NonNull EditorView editorHost;
    /**
     * The layer whose position keyframes are edited; getIdentifier also returns it as this
     * screen's identity in the stack.
     */
    public final Layer layer;
    public final ScaleRotateView scaleRotateView;
    /**
     * Taken from scaleRotateView in setActive, so it stays null until the panel is first
     * activated, and every use checks for that.
     */
    public MotionPathEditView editView;

    /**
     * 文字路径当前使用的字体。
     */
    public FontNameAndPath fontInfo = FontNameAndPath.createDefault();
    /**
     * Kept in step with fontInfo by applyFont and passed to createTextPreset when a text path is
     * generated.
     */
    public Typeface typeface = Typeface.DEFAULT;
    /**
     * 记录被选中的字体资源；测试可替换。
     */
    @NonNull
    public ResourceCallback fontRecorder = FontResourceLoader::recordSelected;
    /**
     * 执行文字路径生成任务；测试可替换。
     */
    @NonNull
    public TaskRunner taskDispatcher = TaskRunner.DEFAULT;
    /**
     * Token for the current font-picker request: addTextLayer increments it, and cancelling, a
     * successful load or onDestroy increments it again, so callbacks holding an older value fail
     * isCurrentRequest or onUseCancelled.
     */
    public long resourceRequestId;
    /**
     * Token for text-path generation: generateTextPath and invalidatePending increment it, and
     * applyGeneratedPath drops any result whose captured id differs.
     */
    public long textRequestId;
    /**
     * Narrows font loads to the latest selection. With the value at 4, addTextLayer makes it 5, a
     * first selection claims 6 and a quick second selection claims 7, so the load tagged 6 fails
     * the check in onFontLoaded and its resource is released.
     */
    public long generationId;
    /**
     * 当前字体选择弹层；回调只认它和对应的请求代际。
     */
    @Nullable
    public Screen pendingPanel;
    /**
     * 当前形状选择弹层；加载完成后只在它仍位于栈顶时弹出。
     */
    @Nullable
    private Screen shapePicker;
    /**
     * True only while the text panel is shown; isCurrentRequest and applyGeneratedPath both
     * require it, so leaving the text panel voids outstanding font and text results.
     */
    public boolean textPathMode;

    public @NonNull TextView titleView;
    public @NonNull View hideButton;
    /** 普通预设面板内容；文字面板需要占用同一块空间。 */
    public @NonNull LinearLayout mainContent;
    /** 文字来源编辑面板；与普通内容在同一面板内切换显示。 */
    public @NonNull TextPathPanel textPathPanel;

    public @NonNull TextView moveButton;
    public @NonNull TextView startButton;
    public @NonNull View startHintView;
    public @NonNull TextView addPointButton;
    public @NonNull TextView deletePointButton;
    public @NonNull TextView autoSmoothButton;
    public @NonNull TextView uniformSpeedButton;
    public @NonNull TextView scaleButton;
    public @NonNull TextView rotateButton;
    public @NonNull TextView textArrangeButton;
    public @NonNull TextView textRotateButton;
    public @NonNull TextView orientButton;
    public @NonNull View transformRow;
    public @NonNull TextView transformValueView;
    public @NonNull MySeekBar2 transformSeekBar;
    public @NonNull TextView pointCornerButton;
    public @NonNull TextView pointSmoothButton;
    public @NonNull TextView pointFreeButton;
    /**
     * Created in initViews; endEditing, activate, release and refresh are forwarded to it from the
     * panel's own reset and lifecycle methods.
     */
    public MotionPath3DControls controls3d;
    /**
     * Chooses how onTransformChanged maps seek-bar progress: to an angle when true, to a scale
     * percentage when false.
     */
    public boolean rotateMode;
    /**
     * Set at the start of seek-bar tracking from editView.beginScaling(); when it is false,
     * progress changes are ignored.
     */
    public boolean dragEnabled;
    /**
     * touchDown, touchMoved and touchDownX record a seek-bar touch so that progress is ignored
     * until the finger travels past the touch slop, which stops a plain tap from jumping the
     * transform.
     */
    public boolean touchDown;
    public boolean touchMoved;
    public float touchDownX;
    /**
     * Snapshot of the layer taken in onPause; cancelPendingTask compares it with the layer when
     * the panel comes back.
     */
    @Nullable
    public EffectListItem pendingTextTask;

    /**
     * initViews inflates the layout and assigns every view field, so the NonNull view fields are
     * set before the constructor returns.
     */
    public MotionPathLayout(Context context, Layer layer, ScaleRotateView scaleRotateView,
            @NonNull EditorView editorHost) {
        super(context);
        this.editorHost = editorHost;
        this.layer = layer;
        this.scaleRotateView = scaleRotateView;
        initViews(context);
    }

    /**
     * Opens the font picker. invalidatePending cancels any text generation using the old font, and
     * bumping generationId voids loads from an earlier picker. The name shown as current is resId
     * if set, else Path, else Name.
     */
    public void addTextLayer() {
        invalidatePending();
        generationId++;
        final long requestId = ++resourceRequestId;
        final String fontData = TextUtils.isEmpty(fontInfo.resId) ? fontInfo.Path : fontInfo.resId;
        final String fontName = TextUtils.isEmpty(fontData) ? fontInfo.Name : fontData;
        // 回调需要拿到弹层自身，而它在构造完成后才存在。
        final UseResourceUI[] sentPanel = new UseResourceUI[1];
        final UseResourceUI useResourceFragment = new UseResourceUI(SearchLauncher.getFontType(),
                fontName,
                editorHost.getFragmentManager(),
                editorHost.getSettings(),
                editorHost.getCurrentIndex(),
                editorHost.getActivity(),
                resource -> ThreadPools.runOnUiThread(() -> {
                    // 确认请求仍有效后才推进代际，旧的异步字体结果随之失效。
                    long loadId = claimGeneration(requestId, sentPanel[0]);
                    // claimGeneration returns 0 as its rejection value, meaning the picker is no
                    // longer current, so no load starts.
                    if (loadId != 0) {
                        loadFontAsync(requestId, loadId, sentPanel[0], resource);
                    }
                }),
                () -> onUseCancelled(requestId, sentPanel[0]),
                true, "");
        // Filled in before the push so the callbacks, which run only after the picker is on the
        // stack, see the panel reference they compare against.
        sentPanel[0] = useResourceFragment;
        // Set before pushing so that isCurrentRequest matches this picker once it is on top of the
        // stack.
        pendingPanel = useResourceFragment;
        editorHost.getSettings().push(useResourceFragment);
    }

    /**
     * Resets the transform row and edit modes, generates vertices for the preset index (the
     * buttons in initViews use 0 to 5), records the returned action if there is one, and refreshes
     * the canvas only when an action was produced.
     */
    public void applyPresetType(int presetIndex) {
        resetPanel();
        resetEditor();

        List<MotionPathPresetGenerator.PathVertex> vertices = MotionPathPresetGenerator.generatePath(layer, presetIndex);
        UserAction action = MotionPathPresetGenerator.applyPreset(layer, vertices);
        if (action != null) {
            editorHost.getUndoManager().add(action);
        }
        if (action != null) {
            refreshEditor();
        }
        refreshButtons();

    }

    /**
     * invalidatePending runs first so a text path still being built with the previous typeface is
     * discarded rather than applied.
     */
    public void applyFont(@NonNull FontResourceLoader.LoadResult result) {
        invalidatePending();
        fontInfo = result.fontInfo;
        typeface = result.typeface;
        textPathPanel.setFont(fontInfo, typeface);
    }

    /**
     * Returns 0 when the request is stale; otherwise it advances generationId and returns the new
     * value, which the load then carries.
     */
    public long claimGeneration(long requestId, @Nullable Screen sentPanel) {
        if (!isCurrentRequest(requestId, sentPanel)) {
            return 0;
        }
        return ++generationId;
    }

    /**
     * Ends 3D editing and switches off whole-path move and start-point picking, so the next
     * operation starts from plain point editing.
     */
    public void resetEditor() {
        if (controls3d != null) {
            controls3d.endEditing();
        }
        if (editView != null) {
            editView.setWholePathMoveEnabled(false);
            editView.setStartPointPicking(false);
        }
        refreshButtons();
    }

    /**
     * Called from onPause and onDestroy. The edit view's listener is detached before motion-path
     * editing is disabled on scaleRotateView, and resetTransformFlags ends any scaling still in
     * progress.
     */
    public void releaseEditor() {
        if (controls3d != null) {
            controls3d.release();
        }
        resetTransformFlags();
        if (scaleRotateView != null) {
            if (editView != null) {
                editView.setOnMotionPathListener(null);
            }
            scaleRotateView.setMotionPathEditEnable(false, layer);
        }
        if (editView != null) {
            editView.setWholePathMoveEnabled(false);
            editView.setStartPointPicking(false);
        }
        refreshButtons();
    }

    public void createDefaultPath() {
        // Nothing is created when layer.getPositionAnimatable().keyframeCount() is already 2 or more, so re-activating the panel
        // never duplicates a default path.
        if (layer.getPositionAnimatable().keyframeCount() >= 2) {
            return;
        }
        // When a path is needed, start and end keyframes are created at the stored position and
        // 0.25 further along x, applied at once and then recorded for undo.
        double startTime = layer.getEditingTime();
        // 结束时间距起点不超过 100 时，改用起点 + 1000，避免创建几乎为 0 时长的路径。
        double outPoint = layer.getKeyframeRangeEnd();
        // With the editing time at 2000, a range end of 2050 is not more than 2100, so the end
        // becomes 3000; a range end of 5000 is used as it is.
        double endTime = outPoint <= startTime + 100 ? startTime + 1000 : outPoint;
        Point3D start = layer.getStoredPosition();
        Point3D end = new Point3D(start.x + 0.25f, start.y, start.z);
        Layer target = this.layer;
        boolean wasPathEnabled = target.isPositionAnimated();
        UserAction action = new UserAction() {
            @Override
            public void perform() {
                target.setPositionAnimated(true, startTime);
                // Each perform passes a fresh clone() of start and end rather than the captured
                // objects themselves.
                target.setPositionValueAt(start.clone(), startTime, Layer.LayerChangedFrom.UserAction);
                target.setPositionValueAt(end.clone(), endTime, Layer.LayerChangedFrom.UserAction);
            }

            @Override
            public void undo() {
                // Undo removes only the added end keyframe, and it turns animation off only if
                // position was not animated before the action.
                target.removePositionKeyframe(endTime);
                if (!wasPathEnabled) {
                    target.setPositionAnimated(false, startTime);
                }
            }
        };
        action.perform();
        editorHost.getUndoManager().add(action);
    }

    /**
     * Clears the seek-bar drag and touch state, lets the edit view finish any scaling, and
     * recentres the seek bar.
     */
    public void resetTransformFlags() {
        dragEnabled = false;
        touchDown = false;
        touchMoved = false;
        if (editView != null) {
            editView.finishScaling();
        }
        updateTransformSeekBar();
    }

    /**
     * Runs through the task dispatcher's post after generation. Each guard compares the request's
     * snapshot with the current state and stops at the first mismatch.
     */
    public final void applyGeneratedPath(@NonNull GenerateRequest request,
            @Nullable MotionPathPresetGenerator.PathResult generated) {
        // 文字面板已关闭或请求已过期时，不再设置关键帧。
        if (!textPathMode || request.requestId != textRequestId) {
            return;
        }
        // 确认原 composition/layer 与撤销管理器都没有被替换，避免结果落到错误的撤销历史上。
        textPathPanel.setGenerating(false);
        if (editorHost.getComposition() != request.composition) {
            return;
        }
        if (layer != request.layer || request.layer.getComposition() != request.composition
                || request.undoManager == null || editorHost.getUndoManager() != request.undoManager) {
            return;
        }
        // The snapshot was captured when generation started; if the layer has changed since, the
        // user is asked to retry instead of overwriting the change.
        if (!request.fileCache.matches(request.layer)) {
            textPathPanel.showStatus(R.string.motion_path_path_changed_retry);
            return;
        }
        // A usable path needs at least two points; only the NO_OUTLINE failure gets its own
        // message, and every other failure uses the generic one.
        if (generated == null || generated.failure != null || generated.points == null || generated.points.size() < 2) {
            int message = generated != null && generated.failure
                    == MotionPathPresetGenerator.TextPathGenerationFailure.NO_OUTLINE
                    ? R.string.motion_path_text_no_outline : R.string.motion_path_generate_failed;
            textPathPanel.showStatus(message);
            return;
        }
        UserAction action = MotionPathPresetGenerator.applyPreset(request.layer, generated.points);
        if (action == null) {
            textPathPanel.showStatus(R.string.motion_path_generate_failed);
            return;
        }
        // 动作记入发起请求时的撤销管理器。
        request.undoManager.add(action);
        // 把新路径同步到画布。
        refreshEditor();
        refreshButtons();
        textPathPanel.showGeneratedStatus();
    }

    /**
     * If the layer no longer matches the snapshot taken at pause, it changed while this panel was
     * hidden, so the canvas is redrawn; the snapshot is cleared in both cases.
     */
    public final void cancelPendingTask() {
        if (pendingTextTask != null && !pendingTextTask.matches(layer)) {
            refreshEditor();
        }
        pendingTextTask = null;
    }

    /**
     * Voids running text generation, releases the canvas editor, and captures the snapshot that
     * onResume and setActive check.
     */
    @Override
    public void onPause() {
        invalidatePending();
        releaseEditor();
        pendingTextTask = EffectListItem.capture(layer);
    }

    /**
     * Hides the transform row and deselects the scale and rotate buttons, along with ending 3D
     * editing and the seek-bar state.
     */
    public void resetPanel() {
        if (controls3d != null) {
            controls3d.endEditing();
        }
        resetTransformFlags();
        transformRow.setVisibility(GONE);
        scaleButton.setSelected(false);
        rotateButton.setSelected(false);
    }

    /**
     * Runs createDefaultPath before enabling motion-path editing, so the edit view starts with at
     * least two keyframes. The edit view is obtained here and given editListener.
     */
    @Override
    public void setActive(boolean hidden) {
        if (!hidden) {
            invalidatePending();
        }
        createDefaultPath();
        if (scaleRotateView != null) {
            scaleRotateView.setMotionPathEditEnable(true, layer);
            editView = scaleRotateView.getMotionPathEditView();
            if (editView != null) {
                editView.setOnMotionPathListener(editListener);
            }
        }
        if (controls3d != null) {
            controls3d.activate();
        }
        cancelPendingTask();
        refreshButtons();
    }

    /**
     * Clearing textPathMode also makes outstanding font and text callbacks stale through
     * isCurrentRequest and applyGeneratedPath.
     */
    public void showMainContent() {
        invalidatePending();
        textPathMode = false;
        textPathPanel.reset();
        textPathPanel.setVisibility(GONE);
        mainContent.setVisibility(VISIBLE);
        titleView.setText(R.string.motion_path_title);
        hideButton.setVisibility(VISIBLE);
    }

    /**
     * Bumps both font counters and clears pendingPanel so any font picker or load still in flight
     * fails its checks after destruction.
     */
    @Override
    public void onDestroy() {
        invalidatePending();
        resourceRequestId++;
        generationId++;
        pendingPanel = null;
        releaseEditor();
    }

    public void initViews(Context context) {
        inflate(context, R.layout.motion_path_layout, this);

        titleView = findViewById(R.id.title_textview);
        hideButton = findViewById(R.id.hide_bt);
        mainContent = findViewById(R.id.motion_path_main_content);
        textPathPanel = findViewById(R.id.text_path_panel);
        // Pops every screen above this one, so the font or shape pickers pushed from here close
        // too.
        hideButton.setOnClickListener(v -> editorHost.getSettings().popUntil(this));
        textPathPanel.setFont(fontInfo, typeface);
        textPathPanel.setListener(new TextPathPanel.TextPathListener() {
            @Override
            public void onTextSubmitted(@NonNull String text) {
                generateTextPath(text);
            }

            @Override
            public void onFontClicked() {
                addTextLayer();
            }

            @Override
            public void onTextEdited() {
                invalidatePending();
            }

            @Override
            public void onBackClicked() {
                showMainContent();
            }
        });

        addPointButton = findViewById(R.id.add_point_bt);
        deletePointButton = findViewById(R.id.delete_point_bt);
        autoSmoothButton = findViewById(R.id.auto_smooth_bt);
        uniformSpeedButton = findViewById(R.id.uniform_speed_bt);
        pointCornerButton = findViewById(R.id.point_corner_bt);
        pointSmoothButton = findViewById(R.id.point_smooth_bt);
        pointFreeButton = findViewById(R.id.point_free_bt);

        // splitAtTime returns false when no point could be inserted; the toast then explains why.
        addPointButton.setOnClickListener(v -> {
            // 无法加点时提示原因：路径点不足两个，或需要在两点之间加点。
            if (editView != null && !editView.splitAtTime()) {
                // The message depends on the state of layer.getPositionAnimatable().keyframeCount(): below 2 it asks for two
                // points, otherwise it asks the user to add the point between existing points.
                Toast.makeText(getContext(), layer.getPositionAnimatable().keyframeCount() < 2
                        ? R.string.motion_path_need_two_points
                        : R.string.motion_path_add_between_points, Toast.LENGTH_LONG).show();
            }
        });
        deletePointButton.setOnClickListener(v -> {
            if (editView != null) {
                editView.deleteSelectedKeyframe();
            }
            refreshButtons();
        });
        // commitPending runs first so smoothing works on the edit view's uncommitted changes; the
        // view is refreshed afterwards to show the smoothed curve.
        autoSmoothButton.setOnClickListener(v -> {
            if (editView != null) {
                editView.commitPending();
            }
            UserAction action = BezierUtils.smoothPath(layer, 1f);
            if (action != null) {
                editorHost.getUndoManager().add(action);
            }
            if (editView != null) {
                editView.refresh();
            }
            refreshButtons();
        });
        uniformSpeedButton.setOnClickListener(v -> {
            // 先提交编辑视图中未完成的修改。
            if (editView != null) {
                editView.commitPending();
            }
            UserAction action = BezierUtils.retimeKeyframes(layer);
            if (action != null) {
                editorHost.getUndoManager().add(action);
            }
            if (editView != null) {
                editView.refresh();
            }
        });
        // Point types 0, 1 and 2 are the same values refreshButtons compares against to select one
        // of these three buttons.
        pointCornerButton.setOnClickListener(v -> setPointType(0));
        pointSmoothButton.setOnClickListener(v -> setPointType(1));
        pointFreeButton.setOnClickListener(v -> setPointType(2));
        orientButton = findViewById(R.id.orient_bt);
        orientButton.setOnClickListener(v -> toggleOrient());

        initScaleButtons();
        initMoveButtons();

        // The 3D controls container is shown only for 3D layers; refreshButtons reapplies this on
        // every refresh.
        controls3d = new MotionPath3DControls(this);
        LinearLayout motionPathControlsContainer = findViewById(R.id.motion_path_3d_controls);
        motionPathControlsContainer.addView(controls3d);
        findViewById(R.id.motion_path_3d_controls).setVisibility(
                layer.is3D() ? View.VISIBLE : View.GONE);

        // Preset indexes 0 to 5 passed to applyPresetType come from these buttons; text and shape
        // open their own flows instead.
        findViewById(R.id.preset_line_bt).setOnClickListener(v -> applyPresetType(0));
        findViewById(R.id.preset_arc_bt).setOnClickListener(v -> applyPresetType(1));
        findViewById(R.id.preset_circle_bt).setOnClickListener(v -> applyPresetType(2));
        findViewById(R.id.preset_scurve_bt).setOnClickListener(v -> applyPresetType(3));
        findViewById(R.id.preset_zigzag_bt).setOnClickListener(v -> applyPresetType(4));
        findViewById(R.id.preset_heart_bt).setOnClickListener(v -> applyPresetType(5));
        findViewById(R.id.preset_text_bt).setOnClickListener(v -> showTextPanel());
        findViewById(R.id.preset_shape_bt).setOnClickListener(v -> openResourcePicker());
        // Clears panel and editor modes before pushing the custom shape panel on top of this one.
        findViewById(R.id.preset_custom_shape_bt).setOnClickListener(v -> {
            resetPanel();
            resetEditor();
            editorHost.getSettings().push(new MotionPathPanel(getContext(), layer, editorHost));
        });

        if (layer instanceof ImageLayer) {
            TextView ribbonTitle = new TextView(context);
            ribbonTitle.setText(R.string.ribbon_title);
            ribbonTitle.setTextColor(0xFFFFFFFF);
            // Minimum height is 48 density-independent pixels converted to pixels, for example 144
            // px at density 3.
            ribbonTitle.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density));
            ribbonTitle.setGravity(Gravity.CENTER);
            ribbonTitle.setOnClickListener(v -> {
                RibbonScrollPanel.open(context, (ImageLayer) layer, editorHost);
            });
            mainContent.addView(ribbonTitle);
        }
        refreshButtons();
    }

    @Override
    public boolean isTimeLineVisible() {
        return true;
    }

    /**
     * Each toggle resets the panel first and then flips its own mode on the edit view; both do
     * nothing until editView exists.
     */
    public void initMoveButtons() {
        moveButton = findViewById(R.id.motion_path_move_bt);
        startButton = findViewById(R.id.motion_path_start_bt);
        startHintView = findViewById(R.id.motion_path_start_hint);
        textArrangeButton = findViewById(R.id.motion_path_text_arrange_bt);
        textRotateButton = findViewById(R.id.motion_path_text_rotate_bt);
        moveButton.setOnClickListener(v -> {
            if (editView == null) {
                return;
            }
            resetPanel();
            editView.setWholePathMoveEnabled(!editView.isWholePathMove());
            refreshButtons();
        });
        startButton.setOnClickListener(v -> {
            if (editView == null) {
                return;
            }
            resetPanel();
            editView.setStartPointPicking(!editView.isStartPointPicking());
            refreshButtons();
        });
        // false selects the arrange flag and true the rotate flag in toggleTextFlag.
        textArrangeButton.setOnClickListener(v -> toggleTextFlag(false));
        textRotateButton.setOnClickListener(v -> toggleTextFlag(true));
    }

    public void initScaleButtons() {
        scaleButton = findViewById(R.id.motion_path_scale_bt);
        rotateButton = findViewById(R.id.motion_path_rotate_bt);
        transformRow = findViewById(R.id.motion_path_transform_row);
        transformValueView = findViewById(R.id.motion_path_transform_value);
        transformSeekBar = findViewById(R.id.motion_path_transform_seekbar);
        scaleButton.setOnClickListener(v -> setTransformMode(false));
        rotateButton.setOnClickListener(v -> setTransformMode(true));
        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The touch listener always returns false so the seek bar still handles the gesture; it
        // only records whether the finger moved beyond the touch slop.
        transformSeekBar.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchDown = true;
                touchMoved = false;
                touchDownX = event.getX();
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - touchDownX) > touchSlop) {
                touchMoved = true;
            }
            return false;
        });
        transformSeekBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float seekBarProgress) {
                onTransformChanged(seekBarProgress);
                resetTransformFlags();
            }

            @Override
            public void onStartTracking() {
                // Dragging takes effect only if the edit view agrees to begin scaling the
                // selection.
                dragEnabled = editView != null && editView.beginScaling();
            }

            @Override
            public void onProgressChanged(float seekBarProgress) {
                onTransformChanged(seekBarProgress);
            }
        });
        updateTransformSeekBar();
    }

    /**
     * Incrementing textRequestId makes any in-flight text result fail its id check; the panel's
     * generating state is cleared right away.
     */
    public void invalidatePending() {
        textRequestId++;
        if (textPathPanel != null) {
            textPathPanel.setGenerating(false);
        }
    }

    /**
     * A font result counts only while the text panel is open, the id is the latest, the picker is
     * the one recorded in pendingPanel, and that picker is still on top of the stack.
     */
    public final boolean isCurrentRequest(long requestId, @Nullable Screen expectedPanel) {
        return textPathMode
                && requestId == resourceRequestId
                && expectedPanel != null
                && expectedPanel == pendingPanel
                && editorHost.getSettings().getTopScreen() == expectedPanel;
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
        return LayoutParams.WRAP_CONTENT;
    }

    /**
     * Assets URIs are resolved to an asset path; other supported URIs are read as UTF-8 text on a
     * background thread; unsupported ones return without any effect.
     */
    public void applyPresetResource(@NonNull AECommonResource resource) {
        final String originalData = resource.getDataUri();
        final String assets;
        final String svg;
        if (FileUtils.isAssetsUri(originalData)) {
            svg = null;
            assets = FileUtils.toAssetsPath(originalData);
        } else if (!HttpManage.isUnsupportedUri(originalData)) {
            // 非 assets 资源在后台线程读取内容。
            svg = originalData;
            assets = null;
        } else {
            return;
        }
        // Captured now, so a later picker stored in shapePicker does not change which screen this
        // load pops.
        final Screen picker = shapePicker;
        ThreadPools.submitNonNetwork(() -> {
            String loadedSvg = svg == null ? null : FileUtils.readUrlTextUtf8(svg);
            List<MotionPathPresetGenerator.PathVertex> vertices =
                    MotionPathPresetGenerator.generateSvgPath(layer, getContext(), assets, loadedSvg);
            ThreadPools.runOnUiThread(() -> {
                // A null vertex list shows the same need-two-points toast whatever the cause.
                if (vertices == null) {
                    Toast.makeText(getContext(), R.string.motion_path_need_two_points,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                UserAction action = MotionPathPresetGenerator.applyPreset(layer, vertices);
                if (action != null) {
                    editorHost.getUndoManager().add(action);
                }
                // The picker is popped, if it is still the top screen, even when applying produced
                // no undo action, and the editor is refreshed only when something changed.
                if (picker != null) {
                    editorHost.getSettings().popIfTop(picker);
                }
                if (action != null) {
                    refreshEditor();
                }
                refreshButtons();
            });
        });
    }

    /**
     * Acts only for the current picker; bumping both counters makes any load already started for
     * it drop its result.
     */
    public void onUseCancelled(long requestId, @Nullable Screen sentPanel) {
        if (requestId != resourceRequestId || pendingPanel != sentPanel) {
            return;
        }
        resourceRequestId++;
        generationId++;
        pendingPanel = null;
    }

    public void onFontLoaded(long requestId, long loadGenerationId, @Nullable Screen sentPanel,
            @NonNull AECommonResource resource, @Nullable FontResourceLoader.LoadResult result) {
        // A stale load still releases the resource when it loaded something, so fonts are not held
        // for a picker that no longer counts.
        if (!isCurrentRequest(requestId, sentPanel) || loadGenerationId != generationId) {
            if (result != null) FontResourceLoader.release(resource);
            return;
        }
        // On failure the counters are left as they are, so the picker stays current and another
        // font can be chosen.
        if (result == null) {
            Toast.makeText(getContext(), R.string.motion_path_font_load_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Success ends the request: the counters move on and pendingPanel is cleared before the
        // font is applied and recorded.
        resourceRequestId++;
        generationId++;
        pendingPanel = null;
        applyFont(result);
        FontResourceLoader.release(resource);
        fontRecorder.onResourceSelected(resource);
        // 仅当字体弹层仍在栈顶时才把它弹出。
        ViewStack settings = editorHost.getSettings();
        if (settings.getTopScreen() == sentPanel) {
            settings.popIfTop(sentPanel);
        }
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    /**
     * Maps seek-bar progress to a scale or rotation of the edit view's selection, ignoring input
     * until dragging is enabled and the touch has moved.
     */
    public void onTransformChanged(float seekBarProgress) {
        if (!dragEnabled || editView == null || !Float.isFinite(seekBarProgress)) {
            return;
        }
        if (touchDown && !touchMoved) {
            return;
        }
        float progress = Math.max(0f, Math.min(1f, seekBarProgress));
        // Usable track length in pixels; with a range of 400, a progress of 0.502 is 0.8 px from
        // centre, within 1 px, so it snaps to 0.5.
        float range = transformSeekBar.getWidth() - transformSeekBar.getThumbRadius() * 2f;
        if (touchDown && range > 0f && Math.abs(progress - 0.5f) * range <= 1f) {
            progress = 0.5f;
        }
        if (rotateMode) {
            // Centre is 0 degrees: progress 0 gives -180, 0.75 gives 90 and 1 gives 180, with
            // scale held at 1.
            int degrees = Math.round((progress - 0.5f) * 360f);
            transformValueView.setText(getContext().getString(R.string.motion_path_rotate_value, degrees));
            editView.transformSelection(1f, degrees);
            return;
        }
        // Two linear pieces meet at 100% in the centre: progress 0 gives 10%, 0.5 gives 100%, 0.75
        // gives 250% and 1 gives 400%.
        float scale = progress <= 0.5f
                ? 10f + progress * 180f
                : 100f + (progress - 0.5f) * 600f;
        int percent = Math.round(scale);
        transformValueView.setText(getContext().getString(R.string.motion_path_scale_value, percent));
        editView.transformSelection(percent / 100f, 0f);
    }

    /**
     * Redraws the path from the layer; when the edit plane is 3, the edit view's editing state is
     * also reset.
     */
    public final void refreshEditor() {
        if (editView == null) {
            return;
        }
        editView.refresh();
        if (editView.getEditPlane() == 3) {
            editView.resetEditing();
        }
    }

    public void updateTransformSeekBar() {
        if (transformSeekBar == null) {
            return;
        }
        // Progress is reset without notifying listeners, so no transform is applied; the label
        // shows 0 or 100, matching the centre value in onTransformChanged.
        transformSeekBar.setProgress(0f, false);
        transformSeekBar.setProgress(0.5f, false);
        transformSeekBar.setContentDescription(getContext().getString(
                rotateMode ? R.string.motion_path_rotate_hint : R.string.motion_path_scale_hint));
        transformValueView.setText(getContext().getString(rotateMode
                ? R.string.motion_path_rotate_value : R.string.motion_path_scale_value,
                rotateMode ? 0 : 100));
    }

    /**
     * Loads the font on a non-network background thread and hands the result, with the ids
     * captured at claim time, to onFontLoaded on the UI thread.
     */
    public final void loadFontAsync(final long requestId, final long loadGenerationId, final @Nullable Screen sentPanel,
            final @NonNull AECommonResource resource) {
        final Context context = getContext();
        ThreadPools.submitNonNetwork(() -> {
            final FontResourceLoader.LoadResult result = FontResourceLoader.load(context, resource);
            ThreadPools.runOnUiThread(() -> onFontLoaded(requestId, loadGenerationId, sentPanel, resource, result));
        });
    }

    /**
     * Tapping the active mode's button while the row is shown hides the row and deselects both
     * buttons; tapping the other button switches mode and keeps the row visible.
     */
    public void setTransformMode(boolean roatateValue) {
        resetTransformFlags();
        resetEditor();
        boolean same = transformRow.getVisibility() == VISIBLE && rotateMode == roatateValue;
        rotateMode = roatateValue;
        transformRow.setVisibility(same ? GONE : VISIBLE);
        scaleButton.setSelected(!same && !rotateMode);
        rotateButton.setSelected(!same && rotateMode);
        updateTransformSeekBar();
    }

    @Override
    public void onResume() {
        // Editing is re-enabled only if setActive already obtained the edit view.
        if (scaleRotateView != null && editView != null) {
            scaleRotateView.setMotionPathEditEnable(true, layer);
            editView.setOnMotionPathListener(editListener);
            editView.refresh();
        }
        if (controls3d != null) {
            controls3d.activate();
        }
        cancelPendingTask();
        refreshButtons();
    }

    /**
     * Opens the shape-mask picker; its cancel callback does nothing, and a chosen resource goes to
     * applyPresetResource.
     */
    public void openResourcePicker() {
        //shape mask资源选择
        ActionCallback<AECommonResource> onResourceUse = this::applyPresetResource;
        final UseResourceUI useResourceFragment = new UseResourceUI(SearchLauncher.getShapeMaskType(), "",
                editorHost.getFragmentManager(),
                editorHost.getSettings(),
                editorHost.getCurrentIndex(),
                editorHost.getActivity(),
                onResourceUse, () -> {
        }, true, "");
        // 包装后以弹层对象本身作为栈中的标识。
        final Screen picker = new ViewStack.Screen() {
            @Override
            public void onPause() {
                useResourceFragment.onPause();
            }

            @Override
            public void setActive(boolean hidden) {
                useResourceFragment.setActive(hidden);
            }

            @Override
            public void onDestroy() {
                useResourceFragment.onDestroy();
            }

            @Override
            public Object getIdentifier() {
                return useResourceFragment;
            }

            @Override
            public View getView() {
                return useResourceFragment.getView();
            }

            @Override
            public int getViewLayoutHeight() {
                return useResourceFragment.getViewLayoutHeight();
            }

            @Override
            public boolean isReadyToPop() {
                return useResourceFragment.isReadyToPop();
            }

            @Override
            public void onResume() {
                useResourceFragment.onResume();
            }
        };
        shapePicker = picker;
        editorHost.getSettings().push(picker);
    }

    /**
     * Turns on text mode, which isCurrentRequest and applyGeneratedPath require, and hides the
     * hide button so the text panel is left through its back action.
     */
    public void showTextPanel() {
        resetPanel();
        resetEditor();
        resetTransformFlags();
        textPathMode = true;
        mainContent.setVisibility(GONE);
        textPathPanel.setVisibility(VISIBLE);
        titleView.setText(R.string.motion_path_text_title);
        hideButton.setVisibility(GONE);
        textPathPanel.setFont(fontInfo, typeface);
    }

    /**
     * Each call takes a new request id, so a result from an earlier submission is dropped by
     * applyGeneratedPath.
     */
    public void generateTextPath(@NonNull String text) {
        long requestId = ++textRequestId;
        MotionPathPresetGenerator.TextPathSpec params = MotionPathPresetGenerator.createTextPreset(
                layer, text, typeface);
        // No text spec means no outline could be made, so nothing is dispatched and the no-outline
        // status is shown at once.
        if (params == null) {
            textPathPanel.setGenerating(false);
            textPathPanel.showStatus(R.string.motion_path_text_no_outline);
            return;
        }
        // The request records the composition, layer, undo manager and a layer snapshot as they
        // are now, which applyGeneratedPath checks before applying.
        GenerateRequest request = new GenerateRequest(requestId, editorHost.getComposition(),
                layer, editorHost.getUndoManager(), EffectListItem.capture(layer), params);
        textPathPanel.setGenerating(true);
        // Read once into a local, so execution and posting use the same runner even if
        // taskDispatcher is replaced meanwhile.
        TaskRunner dispatcher = taskDispatcher;
        // 字形路径在 dispatcher 上生成，结果再交回 dispatcher 应用。
        dispatcher.execute(() -> {
            MotionPathPresetGenerator.PathResult generated;
            try {
                generated = MotionPathPresetGenerator.buildTextPath(request.generationParams);
            } catch (RuntimeException e) {
                AppLogger.error(TAG, e);
                generated = MotionPathPresetGenerator.PathResult.failed(
                        MotionPathPresetGenerator.TextPathGenerationFailure.GENERATION_FAILED);
            }
            final MotionPathPresetGenerator.PathResult finalGenerated = generated;
            dispatcher.post(() -> applyGeneratedPath(request, finalGenerated));
        });
    }

    /**
     * Changes the selected point's type (0, 1 or 2) and refreshes which type button is selected.
     */
    public void setPointType(int type) {
        if (editView != null) {
            editView.setSelectedPointType(type);
        }
        refreshButtons();
    }

    public void setTextPathFontRecentRecorderForTest(@NonNull ResourceCallback recorder) {
        fontRecorder = recorder;
    }

    public void setTextPathTaskDispatcherForTest(@NonNull TaskRunner dispatcher) {
        taskDispatcher = dispatcher;
    }

    /**
     * Flips orient-along-path as an undoable action. The action holds the panel only through a
     * WeakReference, so the undo history does not keep it alive, and the button refresh is posted
     * to the UI thread.
     */
    public void toggleOrient() {
        if (controls3d != null) {
            controls3d.endEditing();
        }
        boolean value = !layer.isOrientAlongPath();
        Layer target = this.layer;
        WeakReference<MotionPathLayout> self = new WeakReference<>(this);
        UserAction action = new UserAction() {
            private void apply(boolean enabled) {
                target.setOrientAlongPath(enabled);
                MotionPathLayout target = self.get();
                if (target != null) {
                    ThreadPools.runOnUiThread(target::refreshButtons);
                }
            }

            @Override
            public void perform() {
                apply(value);
            }

            @Override
            public void undo() {
                apply(!value);
            }
        };
        action.perform();
        editorHost.getUndoManager().add(action);
    }

    /**
     * Flips one of two text-layer flags as an undoable action: the rotate button's pair when
     * rotate is true, the arrange button's pair otherwise; undo applies the opposite value.
     */
    public void toggleTextFlag(boolean rotate) {
        if (controls3d != null) {
            controls3d.endEditing();
        }
        // These flags exist only on TextLayer layers; for other layers, 3D editing is still ended and
        // nothing else happens.
        if (!(layer instanceof TextLayer)) {
            return;
        }
        TextLayer textLayer = (TextLayer) layer;
        boolean value = !(rotate ? textLayer.md() : textLayer.nd());
        WeakReference<MotionPathLayout> self = new WeakReference<>(this);
        UserAction action = new UserAction() {
            private void apply(boolean enabled) {
                if (rotate) {
                    textLayer.oe(enabled);
                } else {
                    textLayer.qe(enabled);
                }
                MotionPathLayout target = self.get();
                if (target != null) {
                    ThreadPools.runOnUiThread(target::refreshButtons);
                }
            }

            @Override
            public void perform() {
                apply(value);
            }

            @Override
            public void undo() {
                apply(!value);
            }
        };
        action.perform();
        editorHost.getUndoManager().add(action);
    }

    /**
     * Derives every button's enabled, selected and visible state from the edit view's mode and
     * selection and from the layer's keyframe count, 3D state and type.
     */
    public void refreshButtons() {
        // Without an edit view this counts as selection mode, but hasPath is false then, so the
        // buttons gated on both stay disabled.
        boolean selectionMode = editView == null || editView.getEditPlane() == 0;
        boolean wholeMove = editView != null && editView.isWholePathMove();
        boolean startPick = editView != null && editView.isStartPointPicking();
        boolean selectedPoint = !wholeMove && !startPick && editView != null
                && editView.getSelectedKeyframe() != null;
        boolean hasPath = editView != null && layer.getPositionAnimatable().keyframeCount() >= 2;
        boolean threeD = editView != null && editView.getEditPlane() == 3;
        moveButton.setEnabled(hasPath && !threeD);
        moveButton.setSelected(wholeMove);
        startButton.setEnabled(hasPath && !threeD);
        startButton.setSelected(startPick);
        startHintView.setVisibility(startPick ? View.VISIBLE : View.GONE);
        addPointButton.setEnabled(!wholeMove && !startPick && hasPath);
        boolean textLayer = layer instanceof TextLayer;
        findViewById(R.id.motion_path_text_row).setVisibility(textLayer ? VISIBLE : GONE);
        textArrangeButton.setVisibility(textLayer ? VISIBLE : GONE);
        textRotateButton.setVisibility(textLayer ? VISIBLE : GONE);
        textArrangeButton.setEnabled(hasPath);
        if (textLayer) {
            TextLayer textLayer2 = (TextLayer) layer;
            // A hard lock applies only when layer.is3D() is true and the text is laid along its
            // spatial path (wrap).
            boolean hardLocked = layer.is3D() && SpatialTextUtils.read(layer).wrap;
            textArrangeButton.setEnabled(hasPath && !hardLocked);
            textArrangeButton.setSelected(textLayer2.nd());
            textRotateButton.setSelected(textLayer2.md());
            // The rotate button becomes usable only while the flag shown by textArrangeButton is
            // set and the text is not hard locked.
            textRotateButton.setEnabled(hasPath && textLayer2.nd() && !hardLocked);
        }
        scaleButton.setEnabled(hasPath && selectionMode);
        rotateButton.setEnabled(hasPath && selectionMode);
        transformSeekBar.setEnabled(hasPath && selectionMode);
        autoSmoothButton.setEnabled(hasPath && selectionMode);
        uniformSpeedButton.setEnabled(hasPath && selectionMode);
        uniformSpeedButton.setText(layer.is3D()
                ? R.string.motion_path_uniform_speed_xy : R.string.motion_path_uniform_speed);
        orientButton.setText(layer.is3D() ? R.string.motion_path_orient_xy : R.string.motion_path_orient);
        orientButton.setEnabled(hasPath && selectionMode);
        if (orientButton != null) {
            orientButton.setSelected(layer.isOrientAlongPath());
        }
        boolean selectedKeyframe = selectedPoint;
        // Deleting is allowed only while more than two points would remain in layer.getPositionAnimatable().keyframeCount(),
        // which keeps the path drawable.
        deletePointButton.setEnabled(selectedKeyframe && layer.getPositionAnimatable().keyframeCount() > 2);
        pointCornerButton.setEnabled(selectedKeyframe && selectionMode);
        pointSmoothButton.setEnabled(selectedKeyframe && selectionMode);
        pointFreeButton.setEnabled(selectedKeyframe && selectionMode);
        // -1 when no keyframe is selected, so none of the three type buttons is selected.
        int selectedPointType = selectedKeyframe ? editView.getSelectedPointType() : -1;
        pointCornerButton.setSelected(selectedPointType == 0);
        pointSmoothButton.setSelected(selectedPointType == 1);
        pointFreeButton.setSelected(selectedPointType == 2);
        if (controls3d != null) {
            controls3d.refresh();
        }
        findViewById(R.id.motion_path_3d_controls).setVisibility(layer.is3D() ? VISIBLE : GONE);
    }

    /**
     * Receives the font resource after it has loaded and been applied.
     */
    public interface ResourceCallback {
        void onResourceSelected(@NonNull AECommonResource resource);
    }

    /**
     * Captures the state at request time; applyGeneratedPath applies the result only if
     * composition, layer and undo manager are still the same objects and the snapshot still
     * matches.
     */
    public static final class GenerateRequest {
        public final long requestId;
        public final LottieComposition composition;
        public final Layer layer;
        public final MyUndoManager undoManager;
        /**
         * Layer snapshot from EffectListItem.capture, compared with the layer again when the
         * result arrives.
         */
        public final EffectListItem fileCache;
        public final MotionPathPresetGenerator.TextPathSpec generationParams;

        public GenerateRequest(long requestId, LottieComposition composition, Layer layer,
                MyUndoManager undoManager, EffectListItem fileCache,
                MotionPathPresetGenerator.TextPathSpec generationParams) {
            this.requestId = requestId;
            this.composition = composition;
            this.layer = layer;
            this.undoManager = undoManager;
            this.fileCache = fileCache;
            this.generationParams = generationParams;
        }
    }

    /**
     * Attached in setActive and onResume and detached in releaseEditor; any path change or
     * selection change refreshes the buttons.
     */
    public final MotionPathEditView.MotionPathListener editListener =
            new MotionPathEditView.MotionPathListener() {
        @Override
        public void onChanged() {
            refreshButtons();
        }

        @Override
        public void onSelectionChanged(int index, Keyframe<Point3D> selectedKeyframe) {
            refreshButtons();
        }
    };
}
