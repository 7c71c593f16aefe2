package layout.ae.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.persist.LottieCompositionState;
import com.elrirel.MyBaseActivity;
import com.elrirel.R;
import com.elrirel.analytics.CreationAnalytics;
import com.elrirel.analytics.ProductAnalytics;
import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.data.maker_entity.VideoToGifItem;
import com.elrirel.gifmaker.MyGifMaker;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.undos.MyUndoManager;
import com.sellelix.math.Matrix4;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceRegistry;
import ae.melvinor.ResourceManager;
import analytics.AppSetting;
import app.album.ImagePicker;
import app.analytics.OperationSpan;
import app.anim.LayerSelection;
import app.ae.audioselect.AudioFragments;
import app.async.HideListener;
import app.dialog3.SearchLauncher;
import layout.ae.goods.aeeditor.UseResourceUI;
import app.async.TextInputCallback;
import app.calsario.GradientPropertyView;
import app.callback.ActionCallback;
import app.config.IntentResultHandler;
import app.editor.NamedEntry;
import app.editor.PlayerCallback;
import app.editor.TextBuilder;
import app.editor.UndoStack;
import app.encode.GifWriter;
import app.encode.MediaWriter;
import app.encode.Mp4Writer;
import app.export.VideoExporter;
import app.goods.GoodsManageLocator;
import app.picker.DialogHelper;
import app.picker.LoadingDialog;
import app.publish.PubAETemplateUtilsKt;
import app.publish.PublishInfoUtils;
import app.publish.PublishItemSettingLauncherKt;
import app.publish.TemplateUseHelper;
import app.resource2.ResourceTabFactory;
import app.timeline.TransitionEditorPresenter;
import app.ui.InputDialogs;
import app.ui.ToastUtils;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.Md5Utils;
import app.util2.ThreadPools;
import callbacks.EditorView;
import callbacks.GifExportCallback;
import callbacks.MaskStateListener;
import callbacks.PicListCallback;
import callbacks.ResCallback;
import download.DownloadListener;
import layout.ae.goods.template.AETemplateItem;
import layout.ae.persist.PersistFactory;
import layout.ae.persist.WorkSpaceState;
import layout.ae.ui.cutmp3.MusicCutItem;
import layout.ae.ui.pure3d.PureModelUploader;
import layout.ae.ui.setting.VideoEditSettingLayout;
import layout.ae.ui.texteditlayout.AnimationOperateLayout;
import layout.aftereffects.ui.works.WorkItem2;
import layout.aftereffects.ui.works.WorksResultFragment;
import layout.common.activity.ChooseImageFrom;
import layout.common.ZoomableRelativeLayout;
import layout.aftereffects.ui.works.WorkUtils;
import ui.viewstack.ViewStack;

/**
 * The editor: a fragment of the main activity that opens a work (or a template, an effect or a
 * model to publish), shows it in the preview (MyVideoEditView) over the timeline
 * (EditOperateItemLayout), hosts the panels on its settings stack and exports or saves the work.
 * Panels reach it through EditorView.
 */
public class EditorActivity extends Fragment implements EditorView, EditOperateItemLayout.LayerMenuListener {

    public static final String TAG = "VideoEditorActivity";

    /**
     * Setting that names the folder of the work open in the editor until it is saved or
     * discarded, so that the next start can offer to resume it.
     */
    public static final String UNFINISHED_WORK_KEY = "k_unfinish_aeworkspace_1";

    /** Request code of the resource chooser (ChooseImageFrom) started for a panel. */
    public static final int REQUEST_RESOURCE = 7002;

    /** Result code with which ChooseImageFrom answers a chosen resource ("resid"). */
    public static final int RESULT_RESOURCE = 7003;

    /** The one editor that is open, if any. */
    public static WeakReference<EditorActivity> currentRef = new WeakReference<>(null);

    /**
     * The work being left: busy while its save or discard runs; file is the workspace to save or
     * discard.
     */
    public static class EditTarget {
        public final Context context;
        public final WorkSpaceState file;
        public boolean busy;

        public EditTarget(Context context, WorkSpaceState file) {
            this.context = context;
            this.file = file;
        }
    }

    public int containerId;
    public AEStartupData editSession = new AEStartupData();
    public WorkItem2 currentWork;
    public WorkSpaceState workSpace;
    public MyVideoEditView videoEditView;
    public EditOperateItemLayout operateItemLayout;
    public MyEditLayer editLayer;
    public ViewStack settings;
    public final UndoStack undoStack = new UndoStack();
    public PlayerCallback playerCallback;

    public View rootView;
    public ViewGroup trackContainer;
    public FrameLayout previewContainer;
    public RelativeLayout timelineContainer;
    public RecyclerView topMenuView;
    public TextView progressText;
    public TextView titleView;

    public volatile boolean released;
    public volatile boolean inBackground;
    public boolean loaded;
    /** Counts the compositions shown, so listeners of an earlier one can tell they are stale. */
    public long loadId;
    public boolean previewShowing;
    public boolean ditherEnabled;
    public int similarityValue;
    public boolean projectDirty;
    public boolean sizeChanged;
    public boolean uploadingEffect;
    public boolean muted;
    public Timer frameTimer;
    public boolean showRangeActive;

    public final String editorId = ProductAnalytics.getCreationSessionId();
    public EditTarget activeTarget;
    public LoadingDialog savingDialog;
    public LoadingDialog loadingDialog;
    public Runnable onSaved;
    public CancelToken exportToken;

    public List<NamedEntry> topMenuItems = new ArrayList<>();
    public ResCallback resourceResultCallback;
    public HideListener playbackStartListener;
    public HideListener playbackStopListener;
    public final ActionDispatcher<MaskStateListener> selectionSource = new ActionDispatcher<>();
    public final List<ActionCallback<Boolean>> trackMatteConditions = new ArrayList<>();
    public double cropStart = -1;
    public double cropEnd = -1;

    // ---------------------------------------------------------------- opening the editor

    /**
     * Opens a work: a new one (isNew) is started empty, an existing one is loaded from its
     * folder; recover reopens the state an earlier session left unsaved.
     */
    public static EditorActivity openWork(FragmentActivity activity, int containerId, boolean isNew, WorkItem2 work, boolean recover) {
        AEStartupData data = new AEStartupData();
        data.setMode(isNew ? AEStartupData.NEW_PROJECT : AEStartupData.OPEN_PROJECT);
        data.setWorkItem(work);
        data.setRecover(recover);
        return open(activity, containerId, data);
    }

    public static EditorActivity openEditor(FragmentActivity activity, int containerId, boolean isNew, WorkItem2 work, boolean recover) {
        return openWork(activity, containerId, isNew, work, recover);
    }

    public static EditorActivity start(FragmentActivity activity, int containerId, AEStartupData data) {
        return open(activity, containerId, data);
    }

    public static EditorActivity startEditor(FragmentActivity activity, int containerId, AEStartupData data) {
        return open(activity, containerId, data);
    }

    /**
     * Adds the editor for the startup data to the container, on the back stack.
     */
    public static EditorActivity open(FragmentActivity activity, int containerId, AEStartupData data) {
        if (activity == null || data == null || data.getWorkItem() == null) {
            AppLogger.error(TAG, "cannot open the editor without an activity and a work");
            return null;
        }
        EditorActivity editor = new EditorActivity();
        editor.containerId = containerId;
        editor.editSession = data;
        editor.currentWork = data.getWorkItem();
        String tag = "EditorActivity" + System.currentTimeMillis();
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(containerId, editor, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        return editor;
    }

    /**
     * At start up: when a work was left open in the editor (the app ended before it was saved or
     * discarded), offers to resume it. The listener runs once the question is answered, or at once
     * when there is nothing to resume.
     */
    public static void checkOnStartup(FragmentActivity activity, int containerId, HideListener listener) {
        String workDir = AppSetting.getInstance().getString(UNFINISHED_WORK_KEY);
        if (workDir == null || workDir.isEmpty() || !WorkUtils.hasWorkConfig(workDir)) {
            AppSetting.getInstance().removeSetting(UNFINISHED_WORK_KEY);
            listener.onHide();
            return;
        }
        DialogHelper.showConfirmDialog(activity, false, activity.getString(R.string.pendingopen),
                activity.getString(R.string.haspendingsavecontent), activity.getString(R.string.openunsavecontent),
                activity.getString(R.string.openorignalanddiscardunsaved), new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        WorkItem2 work = WorkUtils.loadWorkItem(workDir);
                        if (work != null) {
                            openEditor(activity, containerId, false, work, true);
                        }
                        listener.onHide();
                    }

                    @Override
                    public void onCancel() {
                        AppSetting.getInstance().removeSetting(UNFINISHED_WORK_KEY);
                        WorkItem2 work = WorkUtils.loadWorkItem(workDir);
                        if (work == null) {
                            listener.onHide();
                            return;
                        }
                        openSavedVersion(activity, containerId, work, listener::onHide);
                    }
                });
    }

    /**
     * Opens a work as last saved: its unsaved state is dropped on a worker thread, then the editor
     * opens it on the main thread, and opened (if any) runs.
     */
    public static void openSavedVersion(FragmentActivity activity, int containerId, WorkItem2 work, Runnable opened) {
        ThreadPools.submitNonNetwork(() -> {
            PersistFactory.INSTANCE.deleteModified(work.work_dir);
            ResourceRegistry.resetModifiedResources(work.work_dir);
            ThreadPools.postOnMain(() -> {
                openEditor(activity, containerId, false, work, false);
                if (opened != null) {
                    opened.run();
                }
            });
        });
    }

    // ---------------------------------------------------------------- state shared with the helpers

    public static boolean isReleased(EditorActivity activity) {
        return activity == null || activity.released;
    }

    /**
     * True while the editor still shows the composition a listener was made for.
     */
    public static boolean isCurrentComposition(EditorActivity activity, long loadId, LottieComposition composition) {
        return !isReleased(activity) && activity.loadId == loadId && activity.videoEditView != null
                && activity.videoEditView.getComposition() == composition;
    }

    /**
     * The work finished loading: it is recorded as open (so a crash can resume it) and the mode's
     * own start runs.
     */
    public static void notifyLoaded(EditorActivity activity) {
        if (isReleased(activity)) {
            return;
        }
        activity.loaded = true;
        AppSetting.getInstance().setString(UNFINISHED_WORK_KEY, activity.workSpace.getRootDir());
        if (activity.playerCallback != null) {
            activity.playerCallback.onCancel();
        }
    }

    public static String getEditorId(EditorActivity activity) {
        return activity == null ? null : activity.editorId;
    }

    public static Runnable getOnSaved(EditorActivity activity) {
        return activity.onSaved;
    }

    public static EditTarget getActiveTarget(EditorActivity activity) {
        return activity.activeTarget;
    }

    public static void setActiveTarget(EditorActivity activity, EditTarget target) {
        activity.activeTarget = target;
    }

    /**
     * Only one save or discard runs at a time: the lock is had when no other target is active.
     */
    public static boolean tryLockTarget(EditorActivity activity, EditTarget target) {
        if (isReleased(activity)) {
            return false;
        }
        if (activity.activeTarget != null && activity.activeTarget != target) {
            return false;
        }
        activity.activeTarget = target;
        return true;
    }

    /**
     * The save or discard of the target is over: the editor closes.
     */
    public static void releaseTarget(EditorActivity activity, EditTarget target) {
        target.busy = false;
        if (activity.activeTarget == target) {
            activity.activeTarget = null;
        }
        activity.close();
    }

    public static LoadingDialog getSavingDialog(EditorActivity activity) {
        return activity.savingDialog;
    }

    public static void setSavingDialog(EditorActivity activity, LoadingDialog dialog) {
        activity.savingDialog = dialog;
    }

    /**
     * An export ended (success tells how): its spans are closed and, on success, onDone runs.
     */
    public static void finishMakeGif(EditorActivity activity, OperationSpan span, OperationSpan parentSpan, boolean success,
                                     CancelToken cancelToken, String outputPath, Runnable onDone) {
        CreationAnalytics.reportOutcome(span, success, cancelToken.isCancelled(), outputPath, "encode_failed");
        CreationAnalytics.reportOutcome(parentSpan, success, cancelToken.isCancelled(), outputPath, "encode_failed");
        if (success && onDone != null) {
            ThreadPools.postOnMain(onDone);
        }
    }

    public static void reportMakeError(EditorActivity activity, OperationSpan parentSpan, OperationSpan span,
                                       CancelToken cancelToken, String reason) {
        String outcome = cancelToken.isCancelled() ? "cancel" : "failure";
        span.finishWithReason(outcome, reason);
        parentSpan.finishWithReason(outcome, reason);
    }

    // ---------------------------------------------------------------- life cycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_video_editor, container, false);
        rootView.setClickable(true);
        trackContainer = rootView.findViewById(R.id.imageRelativeLayout);
        previewContainer = rootView.findViewById(R.id.notify_container);
        timelineContainer = rootView.findViewById(R.id.bottom_container);
        topMenuView = rootView.findViewById(R.id.topmenu);
        progressText = rootView.findViewById(R.id.progress_text);
        titleView = rootView.findViewById(R.id.animationtop);
        settings = new ViewStack((RelativeLayout) rootView.findViewById(R.id.assist_view));
        topMenuView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        undoStack.push(new MyUndoManager());
        bindButtons();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentRef = new WeakReference<>(this);
        if (getActivity() instanceof MyBaseActivity) {
            ((MyBaseActivity) getActivity()).addActivityResultListener(resultHandler);
        }
        if (currentWork != null && currentWork.title != null) {
            setTitle(currentWork.title);
        }
        loadWorkspace();
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        inBackground = true;
    }

    @Override
    public void onDestroyView() {
        releaseEditor();
        super.onDestroyView();
    }

    /**
     * Loads the workspace of the work on a pool thread; LoadListener builds the editor when it is
     * there.
     */
    public void loadWorkspace() {
        loadingDialog = LoadingDialog.create(getContext());
        loadingDialog.show();
        String rootDir = currentWork.work_dir;
        boolean isNew = editSession.isNewProject() || editSession.isCreateEffect() || editSession.isUploadModel()
                || editSession.isNewTemplate() || editSession.isImportTemplate();
        workSpace = new WorkSpaceState(this, editSession.getMode(), isNew, rootDir, editSession.isRecover(),
                new LoadListener(this, loadingDialog));
    }

    /**
     * Runs the setup once the workspace has loaded; the editor views are built first, on the main
     * thread, and then the task.
     */
    public void runLoadTask(Runnable task) {
        buildEditorViews();
        task.run();
    }

    /**
     * Builds the preview and the timeline for the loaded workspace.
     */
    public void buildEditorViews() {
        FragmentActivity activity = requireActivity();
        videoEditView = new MyVideoEditView(activity, this, workSpace);
        trackContainer.addView(videoEditView);
        // One finger on the preview goes to the selected layer's editor (at the unzoomed point);
        // two fingers zoom the preview.
        trackContainer.setOnTouchListener((v, e) -> {
            PointF p = ((ZoomableRelativeLayout) v).mapToContent(e.getX(), e.getY(), false);
            if (e.getPointerCount() > 1) {
                return false;
            } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return videoEditView.onDown(v, p.x, p.y);
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                return videoEditView.onScroll(v, p.x, p.y);
            }
            return videoEditView.onUp(v, p.x, p.y);
        });
        editLayer = new MyEditLayer(activity, (RelativeLayout) trackContainer, this);
        if (editSession.isUploadModel()) {
            playerCallback = new PureModelUploader(new WeakReference<>(this));
        } else if (editSession.getEffectRes() != null && editSession.getEffectRes().getTransition() != null) {
            playerCallback = new TransitionEditorPresenter(new WeakReference<>(this));
        }
    }

    /**
     * The loaded composition is shown: its layers get their handlers, the timeline is built and
     * the composition's listeners report to this editor.
     */
    public void applyLoadedComposition() {
        loadId++;
        LottieComposition composition = videoEditView.getComposition();
        operateItemLayout = new EditOperateItemLayout(requireActivity(), this, containerId, videoEditView,
                editSession.isNewProject() && composition.getLayerCount() < 1);
        operateItemLayout.setOnClickLayerListener(this);
        timelineContainer.removeAllViews();
        timelineContainer.addView(operateItemLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        composition.getPreRenderListeners().add(new CompositionRangeListener(this, loadId, composition));
    }

    /**
     * The timeline takes the composition's length (ms) once loading is over.
     */
    public void applyDuration(double durationMs) {
        if (operateItemLayout != null && durationMs > 0) {
            operateItemLayout.setTotalDuration();
        }
    }

    public void showError(Exception e) {
        AppLogger.error(TAG, e);
        Context context = getContext();
        if (context != null) {
            ToastUtils.showShortToast(context, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    public void setShowRangeActive(boolean active) {
        showRangeActive = active;
        if (operateItemLayout != null) {
            operateItemLayout.notifyAdapters();
        }
    }

    public WorkItem2 getWorkItem() {
        return currentWork;
    }

    public ResourceManager getResourceManager() {
        if (videoEditView != null) {
            return videoEditView.getComposition().getResourceManager();
        }
        return null;
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public int getWorkspaceId() {
        return containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    /**
     * The preview (and the playing clock) of the work.
     */
    public MyVideoEditView getPlayer() {
        return videoEditView;
    }

    /**
     * Writes the work as a template (state, layers, models, and the resources the layers use, as
     * the template's upload packs them from its folder) into a folder; returns the editor version
     * the template needs.
     */
    public int saveTemplates(String destWorkDir) throws Exception {
        int version = workSpace.saveForTemplate(destWorkDir);
        getResourceManager().copyToDirectory(destWorkDir, true);
        return version;
    }

    /**
     * Draws the frame the preview shows into preview.png of the work's folder (on the main
     * thread) and returns its path, or null when it could not be written.
     */
    public String savePreviewImage() {
        MySize size = getCanvasSize();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size.width), Math.max(1, size.height), Bitmap.Config.ARGB_8888);
        videoEditView.getDrawable().draw(new Canvas(bitmap));
        String path = FileUtils.joinFilePath(workSpace.getRootDir(), "preview.png");
        BitmapUtils.saveAsPng(path, bitmap);
        bitmap.recycle();
        return FileUtils.isReadableFile(path) ? path : null;
    }

    public EditorView getEditorView() {
        return this;
    }

    /**
     * Removes the editor: the settings stack is emptied, the views and the workspace are released
     * and the fragment leaves the back stack.
     */
    public void close() {
        releaseEditor();
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * A panel is shown again: the play range another panel held (setCropRegion) is let go, so the
     * preview plays the whole work.
     */
    @Override
    public void release() {
        cropStart = -1;
        cropEnd = -1;
    }

    /** Tears the editor down: exports stop, the views and the workspace are released. */
    public void releaseEditor() {
        if (released) {
            return;
        }
        released = true;
        if (exportToken != null) {
            exportToken.cancel();
        }
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        if (settings != null) {
            settings.clear();
        }
        if (operateItemLayout != null) {
            operateItemLayout.release();
        }
        if (videoEditView != null) {
            videoEditView.release();
        }
        if (workSpace != null) {
            workSpace.exit();
        }
        if (currentRef.get() == this) {
            currentRef = new WeakReference<>(null);
        }
        if (getActivity() instanceof MyBaseActivity) {
            ((MyBaseActivity) getActivity()).removeActivityResultListener(resultHandler);
        }
    }

    // ---------------------------------------------------------------- buttons

    public void bindButtons() {
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(v -> showExitDialog());
        rootView.findViewById(R.id.btn_ok).setOnClickListener(v -> onOkClick());
        rootView.findViewById(R.id.btn_setting).setOnClickListener(v -> showSettings());
        rootView.findViewById(R.id.undo).setOnClickListener(v -> {
            if (getUndoManager().canUndo()) {
                getUndoManager().undoTop();
            }
        });
        rootView.findViewById(R.id.redo).setOnClickListener(v -> {
            if (getUndoManager().canRedo()) {
                getUndoManager().redo();
            }
        });
        rootView.findViewById(R.id.icon_video_play).setOnClickListener(v -> {
            if (isPlaying()) {
                pausePlayback();
            } else {
                play();
            }
        });
        rootView.findViewById(R.id.add_layer).setOnClickListener(v -> {
            if (operateItemLayout != null) {
                operateItemLayout.showChooseLayerMenu();
            }
        });
        // The work's resources: rename, replace or delete them.
        rootView.findViewById(R.id.calvivo).setOnClickListener(v -> {
            if (isReady()) {
                app.calvivo.ResourceManageHelper.INSTANCE.addResourceManageFragment(getCurrentIndex(), requireActivity(), this, getEffectsController());
            }
        });
        rootView.findViewById(R.id.publish).setOnClickListener(v -> publishTemplate());
    }

    /**
     * Publishes the work as a template: the person picks the media, texts and transitions that
     * users may replace, then the template's info; the work is saved into the template's folder,
     * its upload task is handed to the goods manager, which starts it, and "My publishes" shows it.
     */
    public void publishTemplate() {
        if (!isReady()) {
            return;
        }
        List<TextLayer> texts = new ArrayList<>();
        List<TransitionLayer> transitions = new ArrayList<>();
        for (Layer layer : getComposition().getActiveComposite().getLayers()) {
            if (layer instanceof TextLayer) {
                texts.add((TextLayer) layer);
            } else if (layer instanceof TransitionLayer) {
                transitions.add((TransitionLayer) layer);
            }
        }
        FragmentActivity activity = requireActivity();
        PublishItemSettingLauncherKt.openPublishItemSettings(getCurrentIndex(), activity, this, getResourceManager().getResourcesSorted(),
                texts, transitions, (media, replacedTexts, replacedTransitions) -> {
                    AETemplateItem item = new AETemplateItem();
                    item.resId = Md5Utils.GenerateRandomId();
                    item.setDecodePwd(Md5Utils.GenerateRandomId());
                    for (ResourceHolder holder : media) {
                        item.getReplacedResIds().add(holder.getId());
                    }
                    for (TextLayer text : replacedTexts) {
                        item.getReplacedTextLayerIds().add(new kotlin.Pair<>(text.kc().text, text.getLayerId()));
                    }
                    for (TransitionLayer transition : replacedTransitions) {
                        item.getTransitions().add(transition.getLayerId());
                    }
                    PublishInfoUtils.INSTANCE.showPublishInfo(getCurrentIndex(), activity, 0.8f, item, () -> { }, () -> {
                        try {
                            item.setTemplateVersion(saveTemplates(TemplateUseHelper.INSTANCE.getTemplateLocalPath(item)));
                        } catch (Exception e) {
                            ToastUtils.showShortToast(activity, e.getMessage());
                            return;
                        }
                        GoodsManageLocator.getGoodsManage().addLocalRes(PubAETemplateUtilsKt.createFromItem(activity, item));
                        ResourceTabFactory.INSTANCE.createMyWorksTab(getCurrentIndex(), activity, SearchLauncher.templateType);
                    });
                }, () -> { });
    }

    /**
     * OK ends the special modes through their callback (publish the effect or model); for a work
     * it exports the video.
     */
    public void onOkClick() {
        if (!isReady()) {
            return;
        }
        if (playerCallback != null) {
            playerCallback.onFinish();
            return;
        }
        exportWork();
    }

    /**
     * Asks whether to save or discard the work before the editor closes.
     */
    public void showExitDialog() {
        if (!isReady()) {
            close();
            return;
        }
        EditTarget target = new EditTarget(requireContext(), workSpace);
        onSaved = () -> ToastUtils.showShortToast(target.context, R.string.save_success);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.pendingopen)
                .setMessage(R.string.haspendingsavecontent)
                .setPositiveButton(R.string.editor_save, null)
                .setNegativeButton(R.string.editor_discard, null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SaveClickListener(this, target, dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DiscardClickListener(this, target, dialog));
    }

    // ---------------------------------------------------------------- settings

    public MySize getCanvasSize() {
        return videoEditView.getComposition().getSize();
    }

    public void applyCanvasSize(int width, int height) {
        videoEditView.getComposition().resize(width, height);
        videoEditView.updateLayout();
        projectDirty = true;
    }

    /** Frame rate and size of the work can be changed once the editor is ready. */
    public boolean isFrameRateEditable() {
        return isReady();
    }

    public boolean isResolutionEditable() {
        return isReady();
    }

    /** Rate and size before the first uncommitted change of an edit, so its undo entry restores them. */
    private Float frameRateBeforeEdit;
    private MySize sizeBeforeEdit;

    /**
     * Changes the frame rate from an attribute editor: uncommitted values only show, the committed
     * one is applied as in the settings screen, with one undo entry back to the rate before the edit.
     */
    public void changeFrameRate(float frameRate, boolean commit) {
        if (!commit) {
            if (frameRateBeforeEdit == null) {
                frameRateBeforeEdit = videoEditView.getFrameRate();
            }
            videoEditView.setFrameRate(frameRate);
            return;
        }
        if (frameRateBeforeEdit != null) {
            videoEditView.setFrameRate(frameRateBeforeEdit);
            frameRateBeforeEdit = null;
        }
        new FrameRateListener(this, new WeakReference<>(null), getCanvasSize()).onFrameRateChanged(frameRate);
    }

    /** Changes the canvas size from an attribute editor, as changeFrameRate does the rate. */
    public void changeResolution(int width, int height, boolean commit) {
        if (!commit) {
            if (sizeBeforeEdit == null) {
                sizeBeforeEdit = getCanvasSize();
            }
            applyCanvasSize(width, height);
            return;
        }
        if (sizeBeforeEdit != null) {
            applyCanvasSize(sizeBeforeEdit.width, sizeBeforeEdit.height);
            sizeBeforeEdit = null;
        }
        new SizeChangeListener(this, new WeakReference<>(null), getCanvasSize()).onSizeChanged(width, height);
    }

    /**
     * Output size, frame rate, dither and similarity of the work, each change undoable.
     */
    public void showSettings() {
        if (!isReady()) {
            return;
        }
        MySize size = getCanvasSize();
        VideoEditSettingLayout layout = new VideoEditSettingLayout(requireContext(), this, null, size.width, size.height,
                videoEditView.getFrameRate(), ditherEnabled, similarityValue, false);
        WeakReference<VideoEditSettingLayout> ref = new WeakReference<>(layout);
        layout.setOnSizeChangeListener(new SizeChangeListener(this, ref, size));
        layout.setOnFrameRateChangeListener(new FrameRateListener(this, ref, size));
        layout.setOnDitherChange(new DitherListener(this, ref));
        layout.setOnSimilaryChange(new SimilarityListener(this, ref));
        layout.setOnClickHideListener(() -> settings.popUntil(layout));
        settings.push(layout);
    }

    // ---------------------------------------------------------------- export

    /**
     * Exports the work to a GIF (or MP4 when the work is saved as video) in the cache, on a pool
     * thread; MakeGifRunnable reports the outcome.
     */
    public void exportWork() {
        LottieComposition composition = videoEditView.getComposition();
        boolean toMp4 = workSpace.isSaveToMp4();
        String outputPath = FileUtils.joinFilePath(FileUtils.getCacheDirPath(requireContext()),
                currentWork.workId + (toMp4 ? ".mp4" : ".gif"));
        exportToken = new CancelToken();
        OperationSpan parentSpan = CreationAnalytics.startSpan("export", "total", editorId,
                Collections.singletonMap("format", toMp4 ? "mp4" : "gif"));
        OperationSpan span = CreationAnalytics.startSpan("export", "encode", editorId,
                Collections.singletonMap("format", toMp4 ? "mp4" : "gif"));
        stopPreviewForRender();
        progressText.setVisibility(View.VISIBLE);
        ThreadPools.submitNonNetwork(new MakeGifRunnable(this, composition, false, new Matrix(), new Matrix4(),
                outputPath, exportToken, parentSpan, span, null));
    }

    public void stopPreviewForRender() {
        videoEditView.stopPreview();
        videoEditView.disablePreviewCache();
    }

    /**
     * Renders every frame of the composition into the output file; true when the file was
     * written.
     */
    public boolean makeGif(boolean trimmed, Matrix transform, Matrix4 matrix4, String outputPath,
                           CancelToken cancelToken, OperationSpan parentSpan) {
        LottieComposition composition = videoEditView.getComposition();
        boolean toMp4 = workSpace.isSaveToMp4();
        MediaWriter writer = toMp4 ? new Mp4Writer(false)
                : new GifWriter(workSpace.getSavedMediaFormat() == WorkSpaceState.kMedia_HQGif, ditherEnabled, similarityValue);
        VideoExporter exporter = new VideoExporter(outputPath, toMp4, cancelToken, new ExportProgress(this), writer, null);
        MySize maxSize = trimmed ? composition.getSize() : null;
        return exporter.encode(composition, maxSize, transform, matrix4, outputPath, null, writer);
    }

    /**
     * Shows the export's progress in the editor.
     */
    public static class ExportProgress implements DownloadListener {
        public final WeakReference<EditorActivity> ref;

        public ExportProgress(EditorActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onBegin() {
            show(0);
        }

        @Override
        public void onProgress(long current, long total) {
            show(total > 0 ? (int) (current * 100 / total) : 0);
        }

        @Override
        public void onFinish() {
            show(100);
        }

        @Override
        public void onError(String reason) {
            EditorActivity activity = ref.get();
            if (!isReleased(activity)) {
                activity.progressText.setText(reason);
            }
        }

        public void show(int percent) {
            EditorActivity activity = ref.get();
            if (!isReleased(activity)) {
                activity.progressText.setText(percent + "%");
            }
        }
    }

    public void endRender() {
        ThreadPools.postOnMain(() -> {
            if (!released && videoEditView != null) {
                videoEditView.enablePreviewCache();
            }
        });
    }

    public void onMakeFinished() {
        exportToken = null;
        if (progressText != null) {
            progressText.setVisibility(View.GONE);
        }
    }

    /**
     * The exported file is shown in the result screen, which offers to keep or share it.
     */
    public void saveGifAfterMake(String outputPath, MyGifMaker.eGeneratePictureType type, MySize size) {
        if (released || getActivity() == null) {
            return;
        }
        AppLogger.info(TAG, "exported %s %s %dx%d", type, outputPath, size.width, size.height);
        WorksResultFragment.show(requireActivity(), outputPath, containerId);
    }

    /**
     * Saves a preview image of the current frame for the works list; the callback hears whether
     * it was written.
     */
    public void savePreview(String rootDir, ActionCallback<Boolean> callback) {
        if (released || videoEditView == null) {
            callback.doAction(false);
            return;
        }
        String path = FileUtils.joinFilePath(rootDir, "preview.png");
        videoEditView.captureBitmap(new PreviewBitmapCallback(this, callback, path));
    }

    // ---------------------------------------------------------------- adding layers (LayerMenuListener)

    public double currentTime() {
        LottieComposition composition = getComposition();
        return composition.snapToFrame(composition.getCurrentTime());
    }

    @Override
    public void onAddAdjustment() {
        double start = currentTime();
        Layer layer = videoEditView.addAdjustmentLayer(start, start + getDefaultDuration());
        recordAdd(layer);
    }

    @Override
    public void onAddShape() {
        double start = currentTime();
        Layer layer = videoEditView.addShapeLayer(start, start + getDefaultDuration());
        recordAdd(layer);
    }

    @Override
    public void onAddResource() {
        showDialogWithOptions(1, Integer.MAX_VALUE, true, new PicListCallback() {
            @Override
            public void onPicsLoaded(@NonNull List<? extends ItemIsStringOrVideo> picList) {
                addMediaItems(picList);
            }

            @Override
            public void onError(@NonNull Exception ex) {
                showError(ex);
            }
        });
    }

    /**
     * Each picked image or video becomes a layer at the current time, fitted into the canvas.
     */
    public void addMediaItems(List<? extends ItemIsStringOrVideo> items) {
        ResourceManager resources = getResourceManager();
        ThreadPools.submitNonNetwork(() -> {
            List<ResourceHolder> holders = new ArrayList<>();
            for (ItemIsStringOrVideo item : items) {
                VideoToGifItem media = item.toImageVideoToGifItem();
                if (media != null) {
                    holders.add(resources.createFromMediaList(java.util.Collections.singletonList(media)));
                }
            }
            ThreadPools.postOnMain(() -> {
                if (released) {
                    return;
                }
                for (ResourceHolder holder : holders) {
                    // A video keeps its own length; a still picture gets the default one.
                    double start = currentTime();
                    double length = holder.getResource().getDuration();
                    Layer layer = videoEditView.addImageLayer(holder, start, start + (length > 0 ? length : getDefaultDuration()));
                    recordAdd(layer);
                }
            });
        });
    }

    /**
     * The text input answers the text, its alignment (a Gravity, as the text panel hands it back
     * to the input) and whether it runs vertically; the new layer takes them at 24dp.
     */
    @Override
    public void onAddText(String lastText, int lastTextSize, boolean showProgress, boolean showVideo) {
        DocumentData data = new DocumentData(lastText, FontNameAndPath.createDefault(), lastTextSize,
                24 * getResources().getDisplayMetrics().density, false);
        data.isVerticalText = showVideo;
        TextBuilder.getInstance().layoutTextAsync(data, () -> {
            if (released) {
                return;
            }
            double start = currentTime();
            Layer layer = videoEditView.addTextDocumentLayer(data, start, start + getDefaultDuration());
            recordAdd(layer);
        });
    }

    @Override
    public void onColorGradient(GradientColor color, PointF linearGradientStart, PointF linearGradientEnd) {
        double start = currentTime();
        Layer layer = videoEditView.addGradientLayer(color, linearGradientStart, linearGradientEnd, start, start + getDefaultDuration());
        recordAdd(layer);
    }

    @Override
    public void onAddPrecomp() {
        List<Layer> selected = LayerSelection.getInstance().getSelectedLayers();
        if (selected.size() == 1) {
            settings.push(new layout.ae.ui.precomp.AddLayerToPrecompUI(selected.get(0), this));
        } else {
            ToastUtils.showShortToast(requireContext(), R.string.calvivo_selectresourcefirst);
        }
    }

    @Override
    public void onColorSelected(int color) {
        double start = currentTime();
        Layer layer = videoEditView.addSolidLayer(color, start, start + getDefaultDuration());
        recordAdd(layer);
    }

    /**
     * The new layer shows on the timeline, selected, and its adding is undoable.
     */
    public void recordAdd(Layer layer) {
        if (layer == null) {
            return;
        }
        operateItemLayout.addLayerToTimeline(layer);
        LayerSelection.getInstance().selectOnly(layer);
    }

    // ---------------------------------------------------------------- EditorView

    @Override
    public boolean isReady() {
        return !released && workSpace != null && workSpace.isReady() && videoEditView != null && operateItemLayout != null;
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = LoadingDialog.create(requireContext());
                loadingDialog.show();
            }
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The mask panel names the mask category it edits here ("layermask"; null when it closes);
     * the mask editor reads it back as getSessionId, the category its shapes join.
     */
    @Override
    public void showToast(String message) {
        maskCategory = message;
    }

    private String maskCategory;

    /**
     * A panel: shown on the settings stack.
     */
    @Override
    public void addView(View view) {
        if (view instanceof ViewStack.Screen) {
            settings.push((ViewStack.Screen) view);
        } else {
            settings.getContainer().addView(view);
        }
    }

    @Override
    public RelativeLayout getTimelineContainer() {
        return timelineContainer;
    }

    @Override
    public ViewGroup getTrackContainer() {
        return trackContainer;
    }

    @Override
    public FrameLayout getPreviewContainer() {
        return previewContainer;
    }

    @Override
    public ViewGroup getOverlayContainer() {
        return editLayer;
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setLayerLocked(Layer layer, boolean locked) {
        layer.locked = locked;
        onLayerChanged(layer);
    }

    @Override
    public boolean isLayerLocked(Layer layer) {
        return layer.locked;
    }

    /**
     * Scales the layer about its centre by the factor.
     */
    @Override
    public void scaleLayer(Layer layer, float scaleMultip) {
        RectF box = layer.getLayerRect();
        float cx = box.centerX();
        float cy = box.centerY();
        float w = box.width() * scaleMultip / 2;
        float h = box.height() * scaleMultip / 2;
        layer.setLayerRect(new RectF(cx - w, cy - h, cx + w, cy + h), true);
        onLayerChanged(layer);
    }

    @Override
    public void setLayerVisible(Layer layer, boolean visible) {
        layer.setVisible(visible);
        getComposition().invalidate();
    }

    @Override
    public ViewStack getSettings() {
        return settings;
    }

    @Override
    public WorkSpaceState getWorkspaceState() {
        return workSpace;
    }

    /**
     * Puts the layer at the index of the root composition, taking it out of where it was.
     */
    @Override
    public void moveLayerTo(Layer layer, int targetIndex) {
        if (layer.getContainerParent() != null && layer.getIndexInParent() >= 0) {
            videoEditView.detachLayer(layer, false);
        }
        videoEditView.insertLayer(layer, targetIndex);
        operateItemLayout.setLayerList();
    }

    /**
     * True while the preview plays, when overlays that follow edits are hidden.
     */
    @Override
    public boolean hasChanges() {
        return videoEditView != null && videoEditView.isPreviewing();
    }

    @Override
    public void saveState() {
        workSpace.runSave(false);
    }

    /**
     * Selects the layer and brings its row into view.
     */
    @Override
    public void bringLayerToFront(Layer layer) {
        LayerSelection.getInstance().selectOnly(layer);
        operateItemLayout.scrollToLayer(layer, layer.getIndexFromTop());
    }

    @Override
    public MyVideoEditView getVideoEditView() {
        return videoEditView;
    }

    @Override
    public MyUndoManager getUndoManager() {
        return undoStack.peek();
    }

    @Override
    public MyUndoManager getRedoManager() {
        return undoStack.peek();
    }

    /**
     * The layers of the model take their handlers in the preview and their rows in the timeline
     * again (after layers moved between compositions).
     */
    @Override
    public void attachLayerListener(CompositionModel model) {
        videoEditView.setLayers(model.getLayerList());
        operateItemLayout.setLayerList();
    }

    @Override
    public void clearSelection() {
        LayerSelection.getInstance().clearSelection();
    }

    /**
     * Runs when the preview starts playing; null clears it.
     */
    @Override
    public void addPlaybackListener(HideListener listener) {
        playbackStartListener = listener;
    }

    /**
     * Runs when the preview stops playing; null clears it.
     */
    @Override
    public void removePlaybackListener(HideListener listener) {
        playbackStopListener = listener;
    }

    @Override
    public List<NamedEntry> getTrackList() {
        return topMenuItems;
    }

    @Override
    public long getCurrentPositionMs() {
        return (long) getComposition().getCurrentTime();
    }

    @Override
    public LottieComposition getComposition() {
        return videoEditView == null ? null : videoEditView.getComposition();
    }

    /**
     * The menu of the selected layer over the preview; null or empty hides it.
     */
    @Override
    public void setTrackItems(List<NamedEntry> items) {
        topMenuItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        topMenuView.setAdapter(new TopMenuAdapter(topMenuItems));
        topMenuView.setVisibility(topMenuItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Scale of the preview on screen.
     */
    @Override
    public float getZoomLevel() {
        return trackContainer == null ? 1f : trackContainer.getScaleX();
    }

    @Override
    public float getScrollOffset() {
        return getZoomLevel();
    }

    /**
     * Fragments of the editor go to the container it was opened in.
     */
    @Override
    public int getCurrentIndex() {
        return containerId;
    }

    /**
     * Lets the user choose a resource (the album, stickers or the work's own resources); the
     * listener hears about the one chosen, once.
     */
    @Override
    public void setSelectionListener(ResCallback listener) {
        resourceResultCallback = listener;
        stickerPicker = () -> openStickerPicker(listener);
        ChooseImageFrom.stickerRef = new WeakReference<>(stickerPicker);
        ChooseImageFrom.launchForAE(this, REQUEST_RESOURCE, true);
    }

    /** The chooser's sticker option (the chooser holds it weakly). */
    private HideListener stickerPicker;

    /** The stickers over the editor: the one picked becomes the chosen resource. */
    private void openStickerPicker(ResCallback callback) {
        getSettings().push(new UseResourceUI(SearchLauncher.stickerType, "", getCurrentFragmentManage(), getSettings(),
                getCurrentIndex(), getActivity(), sticker -> {
            getSettings().pop();
            String path = sticker.getDataUri();
            ThreadPools.submitNonNetwork(() -> {
                ResourceHolder holder = getResourceManager().getOrCreateResource(path, false);
                ThreadPools.postOnMain(() -> callback.onResult(holder, false));
            });
        }, null, true, ""));
    }

    @Override
    public void setOnChangeListener(ResCallback listener) {
        setSelectionListener(listener);
    }

    /** Hears the host activity's results; it takes the resource chooser's. */
    public final IntentResultHandler resultHandler = this::onChooserResult;

    /**
     * The chooser's answer: the id of a resource of the work, or the address of a new image.
     */
    public boolean onChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_RESOURCE) {
            return false;
        }
        ResCallback callback = resourceResultCallback;
        resourceResultCallback = null;
        if (callback == null || resultCode != RESULT_RESOURCE || data == null) {
            return true;
        }
        String url = data.getStringExtra("imageUrl");
        if (url != null) {
            ResourceManager resources = getResourceManager();
            ThreadPools.submitNonNetwork(() -> {
                ResourceHolder holder = resources.getOrCreateResource(url, false);
                ThreadPools.postOnMain(() -> callback.onResult(holder, false));
            });
            return true;
        }
        ResourceHolder holder = getResourceManager().findResourceById(data.getLongExtra("resid", -1));
        if (holder == null) {
            callback.onError(new Exception(getString(R.string.exception_retry)));
        } else {
            callback.onResult(holder, true);
        }
        return true;
    }

    /**
     * Registers a switch of the track mattes; passing the same one again removes it. The switch
     * hears false while timing is edited, so mattes do not follow the layers being moved.
     */
    @Override
    public ActionCallback<Boolean> wrapCondition(ActionCallback<Boolean> condition) {
        if (condition == null) {
            return null;
        }
        if (trackMatteConditions.remove(condition)) {
            condition.doAction(true);
        } else {
            trackMatteConditions.add(condition);
        }
        return condition;
    }

    @Override
    public ActionDispatcher<MaskStateListener> getSelectionSource() {
        return selectionSource;
    }

    @Override
    public void pickMusic(FragmentActivity activity, int request, ActionCallback<MusicCutItem> onMusicSelected) {
        AudioFragments.INSTANCE.showAudioEditor(request, activity, onMusicSelected);
    }

    /**
     * The cut music becomes an audio layer from the current time.
     */
    @Override
    public void applyMusicCut(MusicCutItem item) {
        ResourceManager resources = getResourceManager();
        ThreadPools.submitNonNetwork(() -> {
            ResourceHolder holder = resources.createClipResource(item.path, item.start, item.end, false);
            ThreadPools.postOnMain(() -> {
                if (released) {
                    return;
                }
                LottieComposition composition = getComposition();
                ImageLayer layer = new ImageLayer(composition, composition.getRootModel(), holder, new RectF(composition.getBounds()), true, item.musicName);
                double start = currentTime();
                layer.setTimeRange(start, start + (item.end - item.start));
                addLayer(layer, 0);
            });
        });
    }

    @Override
    public boolean isEditMode() {
        return !editSession.isTemplate();
    }

    /**
     * Moves the playhead (and the preview) to a time of the composition.
     */
    @Override
    public void setZoom(double scale) {
        if (videoEditView != null) {
            videoEditView.seekTo(scale);
        }
        if (operateItemLayout != null) {
            operateItemLayout.updateCurrentTimeLabel(scale);
            operateItemLayout.seekToTimeInternal(scale);
        }
    }

    @Override
    public void selectLayer(Layer layer) {
        LayerSelection.getInstance().selectOnly(layer);
    }

    @Override
    public void onLayerChanged(Layer layer) {
        List<Layer> layers = new ArrayList<>();
        layers.add(layer);
        operateItemLayout.updateLayerAdapters(layers);
        getComposition().invalidate();
    }

    /**
     * Asks for a line of text; keyListener runs when the input closes.
     */
    @Override
    public void requestInput(ActionCallback<String> value, HideListener keyListener) {
        InputDialogs.show(requireActivity(), containerId, "", 1, false, new TextInputCallback() {
            @Override
            public void onInput(Object text, Object textSize, Object showVideo) {
                value.doAction(text == null ? null : text.toString());
                if (keyListener != null) {
                    keyListener.onHide();
                }
            }
        });
    }

    /**
     * A video from the album, cut and converted to frames for the callback.
     */
    @Override
    public void setExportCallback(GifExportCallback callback) {
        ImagePicker.openVideoPicker(containerId, requireActivity(), getString(R.string.custom_add), true, list -> {
            try {
                List<VideoToGifItem> items = new ArrayList<>();
                for (ItemIsStringOrVideo item : list) {
                    items.add(item.toImageVideoToGifItem());
                }
                callback.onSuccess(items);
            } catch (Exception e) {
                callback.onFailed(e);
            }
        });
    }

    /**
     * Time of the layer's next keyframe after the time, -1 when there is none.
     */
    @Override
    public double computeLayerX(Layer fLayer, double fFrameNum) {
        double next = getComposition().nextKeyframeTime(fFrameNum, fLayer);
        return next > fFrameNum ? next : -1;
    }

    /**
     * Time of the layer's keyframe before the time, -1 when there is none.
     */
    @Override
    public double computeLayerY(Layer fLayer, double fFrameNum) {
        double previous = getComposition().prevKeyframeTime(fFrameNum, fLayer);
        return previous < fFrameNum ? previous : -1;
    }

    /**
     * Width over height of a new work's canvas: the one of the template it starts from, else
     * square.
     */
    @Override
    public float getAspectRatio() {
        if (editSession.getTemplateParameter() != null && editSession.getTemplateParameter().getHeight() > 0) {
            return (float) editSession.getTemplateParameter().getWidth() / editSession.getTemplateParameter().getHeight();
        }
        return 1f;
    }

    /**
     * Size in pixels of the preview: the composition fitted into the preview area. The preview
     * draws the composition 1:1, centred in it.
     */
    @Override
    public MySize getScreenSize() {
        if (trackContainer == null || trackContainer.getWidth() < 1 || trackContainer.getHeight() < 1) {
            return new MySize(0, 0);
        }
        LottieComposition composition = getComposition();
        MySize size = composition == null ? new MySize(trackContainer.getWidth(), trackContainer.getHeight()) : composition.getSize();
        return BitmapUtils.fitInside(size, trackContainer.getWidth(), trackContainer.getHeight());
    }

    /**
     * Marks the time the scrubbed playhead snaps to on the timeline; -1 clears the mark.
     */
    @Override
    public void setDuration(double durationSeconds) {
        operateItemLayout.updateLineMarker(durationSeconds);
    }

    /**
     * The preview plays only this range until it is cleared.
     */
    @Override
    public void setCropRegion(double startSeconds, double endSeconds) {
        cropStart = startSeconds;
        cropEnd = endSeconds;
        videoEditView.setPlayRange(startSeconds, endSeconds);
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        videoEditView.keepSound = !muted;
    }

    @Override
    public String getSessionId() {
        return maskCategory;
    }

    /**
     * Picks between minCount and maxCount images (and videos when withVideo) from the album.
     */
    @Override
    public void showDialogWithOptions(int minCount, int maxCount, boolean withVideo, PicListCallback callback) {
        ImagePicker.openPickerWithOptions(containerId, requireActivity(), getString(R.string.custom_add), list -> {
            if (list == null) {
                callback.onError(new Exception(getString(R.string.cancel)));
            } else {
                callback.onPicsLoaded(list);
            }
        }, R.string.custom_add, minCount, maxCount, true, withVideo, true);
    }

    @Override
    public ResourceManager getEffectsController() {
        return getResourceManager();
    }

    /**
     * Picks images (and videos) from the album for the callback; multiple allows several.
     */
    @Override
    public void setPanelVisible(boolean panelVisible, PicListCallback picListCallback) {
        showDialogWithOptions(1, panelVisible ? Integer.MAX_VALUE : 1, true, picListCallback);
    }

    /**
     * True while a panel that edits layer timing holds the track mattes off.
     */
    @Override
    public boolean isTrimming() {
        return !trackMatteConditions.isEmpty();
    }

    @Override
    public void seekTo(double currentTime, boolean smooth) {
        if (smooth) {
            operateItemLayout.setCurrentTimeAndSeek(currentTime);
        } else {
            videoEditView.seekTo(currentTime);
        }
    }

    @Override
    public void updatePreview() {
        getComposition().invalidate();
    }

    @Override
    public void pausePlayback() {
        videoEditView.stopPreview();
        if (playbackStopListener != null) {
            playbackStopListener.onHide();
        }
    }

    @Override
    public void play() {
        if (!isReady() || videoEditView.isPreviewing()) {
            return;
        }
        if (playbackStartListener != null) {
            playbackStartListener.onHide();
        }
        double start = cropStart >= 0 ? cropStart : currentTime();
        videoEditView.startPreviewWithCallback(start, cropStart >= 0 ? cropEnd : -1, () -> {
            if (playbackStopListener != null) {
                playbackStopListener.onHide();
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return videoEditView != null && videoEditView.isPreviewing();
    }

    /**
     * A panel changed the work (or closed): the preview is taken down and shown again, drawn from
     * the current state, with the selected layer's handles back.
     */
    @Override
    public void refreshPreview() {
        videoEditView.refreshPreview();
        videoEditView.restoreSelection();
    }

    @Override
    public void resetView() {
        videoEditView.updateLayout();
        if (operateItemLayout != null) {
            operateItemLayout.refreshTimeline();
        }
    }

    @Override
    public void loadMusic(ActionCallback<MusicCutItem> onMusicLoaded, ActionCallback<Exception> actionCallback) {
        try {
            AudioFragments.INSTANCE.showAudioEditor(containerId, requireActivity(), onMusicLoaded);
        } catch (Exception e) {
            actionCallback.doAction(e);
        }
    }

    @Override
    public boolean canUndo() {
        return getUndoManager().canUndo();
    }

    /**
     * Plays the range once.
     */
    @Override
    public void seekPreview(double start, double end) {
        videoEditView.stopPreview();
        videoEditView.startPreview(start, end);
    }

    /**
     * Opens the keyframe panel of the layer's properties that the model lists, seeking with the
     * preview.
     */
    @Override
    public void bindLayerView(GradientPropertyView model, Layer layer) {
        AnimationOperateLayout panel = new AnimationOperateLayout(requireActivity(), containerId, layer, videoEditView, model);
        panel.setiMyVideoSeekBarChange(timeMs -> videoEditView.seekTo(timeMs));
        settings.push(panel);
    }

    @Override
    public void addLayer(Layer layer, int index) {
        videoEditView.insertLayer(layer, index);
        recordAdd(layer);
    }

    /**
     * The first layer of an empty work sets its frame rate.
     */
    @Override
    public void addLayerAtFrameRate(Layer layer, float frameRate) {
        videoEditView.setFrameRate(frameRate);
        addLayer(layer, 0);
    }

    @Override
    public void removeLayer(Layer layer) {
        operateItemLayout.removeLayer(layer);
    }

    /**
     * Works of the GIF app run at 10 frames a second, videos at 25.
     */
    @Override
    public boolean isLowFrameRateMode() {
        return !workSpace.isSaveToMp4();
    }

    @Override
    public int getEditMode() {
        return containerId;
    }

    @Override
    public boolean isPreviewing() {
        return isPlaying();
    }

    @Override
    public void setTopMenuItems(List<NamedEntry> items) {
        setTrackItems(items);
    }

    /**
     * Buttons of the top menu.
     */
    public static class TopMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<NamedEntry> items;

        public TopMenuAdapter(List<NamedEntry> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            NamedEntry entry = items.get(position);
            // getName(): a toggling entry (hide/show others) shows its current label.
            ((TextView) holder.itemView).setText(entry.getName());
            holder.itemView.setOnClickListener(v -> {
                entry.ref.doAction(entry);
                notifyItemChanged(holder.getBindingAdapterPosition());
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
