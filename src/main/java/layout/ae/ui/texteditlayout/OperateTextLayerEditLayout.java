/*
 * Builds the bottom option bar shown while exactly one layer is selected in the video editor, and
 * routes each option tap and each numbered ActionDispatcher action to a panel that is pushed on
 * the editor's settings ViewStack or added straight to the editor host. refreshButtons picks the
 * option list from the selected layer's type, unless a SceneLayerController from RendererFactory
 * supplies it, and that controller is then cached in layerUIs. Most edits record a UserAction that
 * captures the starting value, the keyframe time and whether a keyframe already existed, so undo
 * can restore the value and drop a keyframe the edit created. Dispatcher callbacks are wrapped,
 * kept in layerCallbacks and unregistered by release, which must run when the view is discarded.
 * Static helpers add one delta to several layers for multi-layer fine tuning.
 */
package layout.ae.ui.texteditlayout;

import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.PointFAnimatable;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.content.ShapeStroke;
import com.airbnb.lottie.model.content.ShapeFill;
import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.content.GradientStroke;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.Pure3DLayer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.UserAction;

import app.animation.timeline.LayerClip;

import app.layer.renderer.RendererFactory;
import app.layer.renderer.SceneLayerController;

import callback.ResultCallback;
import app.callback.ResultCallback2;

import app.analytics.LayerFeatureTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.persist.IdGenerator;
import layout.ae.ui.MyVideoEditView;
import layout.ae.ui.animationassistlayout.ChooseColorLayout;
import layout.ae.ui.audioeffects.AudioEffectsUI;
import layout.ae.ui.modeltexture.TextureHome;
import layout.ae.ui.precomp.AddLayerToPrecompUI;
import layout.ae.ui.shape.ShapeAddedLayout;
import layout.ae.ui.special_effect.SpecialEffectLayout;
import layout.ae.ui.special_effect.TimeEffectUI;
import layout.ae.ui.textmotion.TextMotionPanel;
import layout.ae.ui.view.TimeLineHost;
import layout.ae.ui.view.shape.PathEditView;


import analytics.AnalyticsTracker;
import analytics.NotificationCenter;

import ae.melvinor.ResourceHolder;

import app.data.TimelineHost;

import app.calvivo.ResourceManageHelper;

import cutout.ImageLayerTool;
import cutout.LayerToolsPanel;
import cutout.RenameLayerTool;
import cutout.ToolMenu;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ErrorReporter;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import render.LayerActionFactory;
import app.editor.ScaleBroadcaster;

import callbacks.EditorView;

import app.keyframe.LayerOptionAdapter;

import app.calsario.AnimatePathProperty;
import app.calsario.AnimationAssistPanel;
import app.calsario.ColorProperty;
import app.calsario.FillColorControls;
import app.calsario.GradientEditor;
import app.calsario.GradientPointKeyframeEditor;
import app.calsario.GradientPropertyItem;
import app.calsario.GradientPropertyView;
import app.calsario.GradientStrokeProperties;
import app.calsario.Layer3DVaryModel;
import app.calsario.LayerAnimationAssist;
import app.calsario.LayerPropertyItem;
import app.calsario.LayerPropertyPanel;
import app.calsario.MaskPropertiesLayer;
import app.calsario.PointValueControl;
import app.calsario.ShapeAttributeControls;
import app.calsario.ShapeLayerEditor;
import app.calsario.SpacingValueControl;
import app.calsario.SpecialEffectEditor;
import app.calsario.SpeedProperty;
import app.calsario.StrokeLayerEditor;
import app.calsario.TextStyleProperty;
import app.calsario.ThicknessPropertyItem;
import app.calsario.VaryPropertyController;

import app.anim.LayerSelection;
import app.anim.ScaledTimeEffect;

import app.geometry.MathUtils;

import app.particle.ParticleLayer;

import app.shape.EditableShape;

import app.ui.InputDialogs;
import app.ui.ToastUtils;

import app.async.BitmapCallback;
import app.async.HideListener;

import colors.ColorDefaults;

import animation.ActionDispatcher;

public class OperateTextLayerEditLayout extends FrameLayout implements ViewStack.Screen, TimeLineHost {
    public FragmentActivity activity;
    /**
     * Host of the editor: supplies the settings ViewStack, the undo and redo managers, the
     * composition and playback control used by nearly every method here.
     */
    public EditorView editorHost;
    public View.OnClickListener btnClickListener;
    /**
     * Weak so a closed tools menu can be collected; getOrCreateToolsMenuUI reuses it only while
     * the referent is still reachable.
     */
    public WeakReference<ToolMenu> toolsMenuRef;
    /**
     * Set by showShapeAdd and read only by isShapeLayoutActive; a null reference or a collected
     * referent both count as no active shape panel.
     */
    public WeakReference<ShapeAddedLayout> shapeAddedLayoutRef;
    /**
     * Set once by release and never cleared; registerCallback, each dispatcher wrapper and
     * backKeyListener check it, and volatile makes the write visible to dispatcher calls made on
     * other threads.
     */
    public volatile boolean released;
    /**
     * Run at the end of every setActive call when not null; set through setOnShowRunnable.
     */
    public Runnable showRunnable;
    /**
     * Defaults to 4000, and setTotalDuration turns a zero argument back into this same value.
     */
    public double totalDuration = 4000;
    public LayerOrderListener layerOrderListener;// 底部菜单的回调
    /**
     * Starts as a MatteTypeSetter, so the matte panel changes the layer even when no owner
     * listener has been installed through setiMatteLayerListener.
     */
    public MatteListener matteListener = new MatteTypeSetter(); // 底部菜单遮罩的回调
    public int workspaceId;
    public MyVideoEditView videoEditView;
    /**
     * Created lazily by the first pushAnimationOperate call and then reused, rebound to a new
     * layer and panel, for every later call.
     */
    public AnimationOperateLayout animationOperateLayout;
    /**
     * Maps each dispatcher action id to the wrapper actually registered, so release and
     * re-registration can unregister exactly that object rather than the caller's callback.
     */
    public final Map<Integer, ResultCallback2<Layer, Integer, Map<String, Object>>> layerCallbacks = new HashMap<>();
    /**
     * Cache searched by getLayerUI; an entry is added only when RendererFactory returns a non-null
     * controller for a layer no cached controller accepts.
     */
    public List<SceneLayerController> layerUIs = new ArrayList<>(6);
    public RecyclerView actionRecycler;
    public LayerOptionAdapter actionAdapter;

    /**
     * Needs a FragmentActivity because several panels built later, such as ColorProperty and
     * Layer3DLayout, take the activity rather than a plain Context.
     */
    public OperateTextLayerEditLayout(@NonNull FragmentActivity activity, EditorView editorHost, int workspaceId, MyVideoEditView videoView) {
        super(activity);
        this.activity = activity;
        this.editorHost = editorHost;
        this.workspaceId = workspaceId;
        this.videoEditView = videoView;
        // Views are built before callbacks are registered so that refreshButtons, called from
        // initViews, finds actionAdapter already assigned; a throw from either step is handled
        // below.
        try {
            initViews();
            registerCallbacks();
        } catch (RuntimeException | Error e) {
            // 若发生错误，先尝试调用清理操作
            try {
                // release unregisters whatever callbacks registerCallbacks had added before the
                // failure, so the dispatcher keeps no reference to a half-built view.
                release();
            } catch (RuntimeException | Error e2) {
                // A failure during cleanup is attached to the first error instead of replacing it,
                // so the original cause is what the caller sees.
                e.addSuppressed(e2);
            }
            throw e;
        }
    }

    /**
     * Adds dz to the z component of getCurrentRotation() on every layer and writes it back with k6 as a user
     * adjustment. Used for the multi-layer rotation path and its undo.
     */
    public static void shiftLayersZ(List<Layer> layers, float dz) {
        for (Layer layer : layers) {
            Point3D anchor = layer.getCurrentRotation();
            // Only the z component receives dz; for example a rotation of (10, 20, 30) with dz 15
            // becomes (10, 20, 45) while x and y stay as they were.
            anchor = anchor.add(new Point3D(0, 0, dz));
            // UserAdjust is also what the single-layer fine tuning listeners use, and the change
            // listener installed by showSingleFineTuning reacts only to UserAction, so writes
            // tagged this way do not echo back into that panel.
            layer.k6(anchor, Layer.LayerChangedFrom.UserAdjust);
        }
    }

    /**
     * Adds dx and dy to the x and y of getCurrentScale() on every layer and writes it back with l6. Used for
     * the multi-layer scale path and its undo.
     */
    public static void translateLayers(List<Layer> layers, float dx, float dy) {
        for (Layer layer : layers) {
            Point3D scale = layer.getCurrentScale();
            // A zero z in the delta leaves the z scale untouched; for example a scale of (1, 1, 1)
            // with dx 0.2 and dy -0.1 becomes (1.2, 0.9, 1).
            scale = scale.add(new Point3D(dx, dy, 0));
            layer.l6(scale, Layer.LayerChangedFrom.UserAdjust);
        }
    }

    /**
     * Adds the delta to getCurrentPosition() on every layer and writes it back with m6. Used for the multi-layer
     * translate path and its undo.
     */
    public static void moveLayers(List<Layer> layers, Point3D delta) {
        for (Layer layer : layers) {
            Point3D pos = layer.getCurrentPosition();
            // All three components of the delta are added, but the multi-layer panel always passes
            // z as 0, so only x and y move there.
            pos = pos.add(delta);
            layer.m6(pos, Layer.LayerChangedFrom.UserAdjust);
        }
    }

    private void initViews() {
        // Inflates into this FrameLayout itself, which is why findViewById on the next line can
        // find the recycler.
        View.inflate(getContext(), R.layout.video_editor_textlayer_edit_layout, this);
        // RecyclerView 设置
        actionRecycler = (RecyclerView) findViewById(R.id.edit_action_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Horizontal, so the options form a single scrolling row under the preview.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        actionRecycler.setLayoutManager(layoutManager);
        // The adapter receives 60 dp already converted to pixels for the current display density.
        actionAdapter = new LayerOptionAdapter(getContext(), AppUtils.dpToPxWithContext(60, getContext()));
        // Fills the adapter before it is attached; without a single selected layer refreshButtons
        // logs and returns, leaving the adapter empty.
        this.refreshButtons();
        // Options are told apart only by their visible label, compared with localized string
        // resources, so labels from LayerActionFactory or a SceneLayerController must match these
        // strings exactly; an unmatched label only stops the preview.
        actionAdapter.setOnOptionClickListener(new LayerOptionAdapter.OnOptionClickListener() {
            // Holds the label of the latest tap; it is overwritten on each call and read only
            // within that call.
            public String text;

            @Override
            public void onOptionClick(LayerOptionAdapter.OptionViewHolder holder, String userText, boolean longClick) {
                text = userText;
                // The preview is stopped before any branch runs, including taps whose label
                // matches no branch.
                videoEditView.stopPreview();
                if (text.equals(getResources().getText(R.string.update_text).toString())) {
                    // getRootLayer returns null when zero or several layers are selected, so the
                    // edit option logs and does nothing in that case.
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        AppLogger.error("OperateTextLayerEditLayout","root layer is null");
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(layer, "编辑");
                    showTextEdit(layer);
                } else if (text.equals(getContext().getString(R.string.tools))) {
                    // The tools branch checks nothing itself; showToolsMenu returns quietly when
                    // no single layer is selected, while the analytics call still receives the
                    // possibly null layer.
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "工具");
                    showToolsMenu();
                } else if (text.equals(getResources().getText(R.string.control_layer_number).toString())) {
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "子层控制");
                    showControlLayer();
                } else if (text.equals(getResources().getText(R.string.text_vary).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        AppLogger.error("OperateTextLayerEditLayout","root layer is null");
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "文字属性");
                    showTextScope(layer);
                } else if (text.equals(getResources().getText(R.string.vary).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "变换");
                    showVary(layer);
                } else if (text.equals(getResources().getText(R.string.fonttype_yangshi).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "字体样式");
                    showFontStyle(layer);
                } else if (text.equals(getResources().getText(R.string.update_color).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "颜色");
                    showColorPicker(layer);
                } else if (text.equals(getResources().getText(R.string.mask).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "遮罩");
                    if (layer.supportsImageEdit()) {
                        showMask(layer);
                    } else {
                        // Only layers for which supportsImageEdit() returns true open the mask editor; all others
                        // get a short toast and nothing is pushed.
                        Toast.makeText(getContext(), R.string.not_support_mask, Toast.LENGTH_SHORT).show();
                    }
                } else if (text.equals(getResources().getText(R.string.order).toString())) {
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "顺序");
                    // A long press on the order option only pauses playback; the order panel opens
                    // on a normal tap.
                    if (longClick) {
                        editorHost.pausePlayback();
                    } else {
                        showLayerOrder();
                    }
                } else if (text.equals(getResources().getText(R.string.ui_copy).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "拷贝");
                    // The field is read once into a local so the null check and the call both see
                    // the same listener even if setiUpdateLayerListener runs in between.
                    LayerOrderListener listener = layerOrderListener;
                    if (listener != null) {
                        listener.copyLayer(layer);
                    }
                } else if (text.equals(getResources().getText(R.string.shape_vary).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "添加形状");
                    showShapeAdd(layer);
                } else if (text.equals(getResources().getText(R.string.special_effect).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "特效");
                    showSpecialEffect(layer);
                } else if (text.equals(getResources().getText(R.string.matte).toString())) {
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "蒙版");
                    showMatte();
                } else if (text.equals(getResources().getText(R.string.mute).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) return;
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "静音");
                    // Mute is offered for image-type layers, so the cast to ImageLayer assumes an audio
                    // or image layer.
                    ImageLayer audioImageLayer = (ImageLayer) layer;
                    // The old state is captured before toggling, so perform always sets the
                    // toggled value and undo always restores the captured one, whatever the
                    // layer's state when the entry runs; for example muted false becomes true,
                    // redo sets true, undo sets false.
                    final boolean muted = audioImageLayer.isMuted();
                    audioImageLayer.setMuted(!muted);
                    editorHost.getRedoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            audioImageLayer.setMuted(!muted);
                            refreshButtons();
                        }

                        @Override
                        public void undo() {
                            audioImageLayer.setMuted(muted);
                            refreshButtons();
                        }
                    });
                } else if (text.equals("3D")) {
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "3D");
                    show3D();
                } else if (text.equals(getResources().getText(R.string.hide).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "隐藏");
                    // The root model's layers are refreshed after every visibility change,
                    // including those made by redo and undo, so the composition picks up the new
                    // state.
                    boolean visible = layer.isVisible();
                    layer.setVisible(!visible);
                    editorHost.getComposition().getRootModel().refreshLayers();
                    editorHost.getRedoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            layer.setVisible(!visible);
                            editorHost.getComposition().getRootModel().refreshLayers();
                            Layer cur = getRootLayer();
                            // The bar is refreshed only when the changed layer is still the single
                            // selection, because otherwise the bar is showing a different layer's
                            // options.
                            if (cur != null && layer == cur) refreshButtons();
                        }

                        @Override
                        public void undo() {
                            layer.setVisible(visible);
                            editorHost.getComposition().getRootModel().refreshLayers();
                            Layer cur = getRootLayer();
                            if (cur != null && layer == cur) refreshButtons();
                        }
                    });
                } else if (text.equals(getResources().getText(R.string.replaceimage).toString())) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "替换");
                    replaceImage(layer);
                } else if (text.equals(getContext().getString(R.string.precomp_addlayer))) {
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "预合成");
                    showAddToPrecomp();
                } else if (text.equals(getContext().getString(R.string.reverse))) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "逆序");
                    boolean reverse = layer.isReversed();
                    layer.setReversed(!reverse);
                    // The tapped item's selected state is updated directly for immediate feedback,
                    // while redo and undo refresh the whole bar through refreshButtons instead of
                    // using this holder.
                    holder.itemView.setSelected(layer.isReversed());
                    editorHost.getRedoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            layer.setReversed(!reverse);
                            refreshButtons();
                        }

                        @Override
                        public void undo() {
                            layer.setReversed(reverse);
                            refreshButtons();
                        }
                    });
                } else if (text.equals(getContext().getString(R.string.speed))) {
                    Layer layer = getRootLayer();
                    if (layer == null) {
                        return;
                    }
                    AnalyticsTracker.INSTANCE.trackEditorAction(getRootLayer(), "速度");
                    showSpeed(layer);
                }
            }
        });
        actionRecycler.setAdapter(actionAdapter);
    }

    public void refreshButtons() {
        List<LayerOptionAdapter.OptionItem> options = new ArrayList<>();
        // Looked up before the null check below; getLayerUI also returns null when no single layer
        // is selected.
        SceneLayerController layerUI = getLayerUI();
        Layer layer = getRootLayer();
        if (layer == null) {
            AppLogger.error("OperateTextLayerEditLayout", "root layer is null");
            return;
        }
        if (layerUI == null) {
            // Without a controller the menu depends on the layer type; a type not listed here,
            // such as PreComp, keeps the empty list created above apart from the matte option.
            if (layer.getLayerType() == Layer.LayerType.Text) {
                options = LayerActionFactory.buildTextMenu(getContext(), this, layer);
            } else if (layer.getLayerType() == Layer.LayerType.Image) {
                ImageLayer imageLayer = (ImageLayer) layer;
                // Image layers have three menus: music layers get the audio menu, layers with
                // playable audio get the image menu and the rest get the video menu.
                if (imageLayer.isMusicLayer()) {
                    options = LayerActionFactory.buildAudioMenu(getContext(), this);
                } else if (imageLayer.hasPlayableAudio()) {
                    options = LayerActionFactory.buildImageMenu(getContext(), layer, this);
                } else {
                    options = LayerActionFactory.buildVideoMenu(getContext(), this, layer);
                }
            } else if (layer.getLayerType() == Layer.LayerType.Shape) {
                options = LayerActionFactory.buildShapeMenu(getContext(), this, layer);
            } else if (layer.getLayerType() == Layer.LayerType.Solid) {
                options = LayerActionFactory.buildColorMenu(getContext(), this, layer);
            } else if (layer.getLayerType() == Layer.LayerType.Adjust) {
                options = LayerActionFactory.buildLayerMenu(getContext(), this, layer);
            }
        } else {
            // A controller supplies its own item list, which replaces every factory menu above.
            options = layerUI.getMenuItems(false);
        }
        // The matte option is added only when the layer is not at index 0, is not audio, and supportsTrackMatte()
        // is true. It is skipped when a SceneLayerController supplies the options.
        int layerIndex = layer.getIndexFromTop();
        if (layerUI == null) {
            // The cast to ImageLayer runs only after the type check, because the && stops on a
            // non-image layer; for example a text layer third from the top that supports track
            // matte gets the matte option, while a music layer never does.
            boolean isAudio = layer.getLayerType() == Layer.LayerType.Image && ((ImageLayer) layer).isMusicLayer();
            // 非首层且支持遮罩时，追加蒙版选项
            if (layerIndex != 0 && !isAudio && layer.supportsTrackMatte()) {
                LayerOptionAdapter.OptionItem item = new LayerOptionAdapter.OptionItem();
                item.text = (String) getResources().getText(R.string.matte);
                item.showBadge = false;
                options.add(item);
            }
        }
        // Guards against a null list from a factory method or a controller before each item is
        // given an action.
        if (options != null) {
            for (LayerOptionAdapter.OptionItem item : options) {
                // Each item's action refreshes only that item in the adapter, so an item can
                // redraw itself without rebuilding the whole row.
                item.action = new Runnable() {
                    @Override
                    public void run() {
                        actionAdapter.refreshItem(item);
                    }
                };
            }
        }
        // The adapter keeps the layer so that item rendering can read it along with the items set
        // next.
        actionAdapter.setLayer(layer);
        actionAdapter.setItems(options);
        boolean hidden = layer.isVisible();
        // Layers that are not ImageLayer always report the mute option as unchecked.
        boolean muted = layer instanceof ImageLayer ? ((ImageLayer) layer).isMuted() : false;
        actionAdapter.setHideChecked(hidden);
        actionAdapter.setMuteChecked(muted);
    }

    @Override
    public boolean isReadyToPop() {
        // This screen never blocks being popped from the ViewStack.
        return true;
    }

    @Override
    public void setActive(boolean isActive) {
        // Runs the same steps whether isActive is true or false: refresh the bar, release and
        // pause the host, then run the show callback if one is set.
        refreshButtons();
        editorHost.release();
        editorHost.pausePlayback();
        Runnable r = showRunnable;
        if (r != null)
            r.run();
    }

    public void refreshOnResume() {
    }

    public void showAddToPrecomp() {
        Layer curLayer = getRootLayer();
        if (curLayer == null) {
            return;
        }
        // childLayerContainsComposition
        if (curLayer instanceof AdjustmentLayer && ((AdjustmentLayer) curLayer).ja()) {
            ToastUtils.showShortToast(getContext(), R.string.notaddtoprecomponchildhasprecomp);
            return;
        }
        // With at least one PreComp layer in the active composite, the picker is pushed so the
        // user chooses a target; with none, a new precomp is created at once and nothing is
        // pushed.
        int precompLayerCount = editorHost.getComposition().getActiveComposite().countLayersOfType(Layer.LayerType.PreComp);
        AddLayerToPrecompUI addLayerToCompositionUI = new AddLayerToPrecompUI(curLayer, editorHost);
        if (precompLayerCount > 0) {
            editorHost.getSettings().push(addLayerToCompositionUI);
        } else {
            addLayerToCompositionUI.createNewPrecomp();
        }
    }

    public void showAudioEffects() {
        final Layer layer =  getRootLayer();
        // The analytics call runs before the type check, so a null or non-image selection is still
        // tracked before the method returns.
        AnalyticsTracker.INSTANCE.trackEditorAction(layer, "音乐特效");
        if (!(layer instanceof ImageLayer)) {
            return;
        }
        ImageLayer imageLayer = (ImageLayer) layer;
        // A muted layer only gets a toast, and the audio effects panel is not opened.
        if (imageLayer.isMuted()) {
            ToastUtils.showShortToast(getContext(), R.string.audioismute);
            return;
        }
        // The panel is pushed from the hide callback, and only when buildAudioTrack returns a
        // non-null track for the layer.
        videoEditView.waitForAudio(new HideListener() {
            @Override
            public void onHide() {
                if (((ImageLayer) layer).buildAudioTrack() != null) {
                    AudioEffectsUI audioEffectsUI = new AudioEffectsUI(getContext(), editorHost, (ImageLayer) layer);
                    editorHost.getSettings().push(audioEffectsUI);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Layer layer = getRootLayer();
        if (layer != null) {
            // Deselection is skipped while the host is trimming, and it also requires exactly one
            // layer to be selected.
            if (!editorHost.isTrimming() && videoEditView.getComposition().getSelectedLayers().size() == 1) {
                LayerSelection.getInstance().deselect(layer);
            }
        }
    }

    @Override
    public void onResume() {
        refreshOnResume();
    }

    @Override
    public void onPause() {
        // Clears the track items the host shows for this screen when it is paused.
        editorHost.setTrackItems(null);
    }

    public void release() {
        // Makes release idempotent: a second call, or the constructor's cleanup after a partial
        // start, returns here without unregistering twice.
        if (released) {
            return;
        }
        released = true;

        // Unregisters the stored wrappers, which are the objects the dispatcher actually holds,
        // then empties the map.
        for (Map.Entry<Integer, ResultCallback2<Layer, Integer, Map<String, Object>>> entry : layerCallbacks.entrySet()) {
            ActionDispatcher.getInstance().unregister(entry.getKey(), entry.getValue());
        }
        layerCallbacks.clear();
        // Also drops the back key observer that showTextScope may have registered.
        NotificationCenter.removeObserver(backKeyListener);
    }

    public List<View> getButtons() {
        // Returns a new empty list on each call, so setBtnClickListener currently just stores the
        // listener.
        return new ArrayList<>();
    }

    public void replaceImage(Layer lay) {
        // The cast assumes an ImageLayer; any other layer type throws ClassCastException here.
        ImageLayer layer = (ImageLayer) lay;
        // Music layers go through the music picker with a CutItemAction; other image layers go
        // through the media replacement flow seeded with their current resource.
        if (layer.isMusicLayer()) {
            editorHost.loadMusic(new CutItemAction(this, layer), null);
        } else {
            ResourceHolder holder = layer.getAudioResource().getResource();
            holder.getResource().bindCalviVo();
            ResourceManageHelper.replaceLayerWithMedia(editorHost, workspaceId, holder, new ResultCallback<ResourceHolder, Boolean>() {
                @Override
                public void onResult(ResourceHolder result1, Boolean notKeepDim) {
                    // The replacement is trimmed to the shorter of the new media's length and the
                    // layer's current getVisibleLength() duration.
                    double duration = Math.min(result1.getResource().getDuration(), layer.getVisibleLength());
                    // The clip is captured before setAudioClip replaces it, so undo can restore
                    // the previous resource through applyAudioResource; for example new media of
                    // 8000 and a visible length of 5000 give a 5000 clip starting at 0.
                    LayerClip layerTime0 = layer.getAudioResource();
                    // The same inverted notKeepDim flag is passed to perform and undo, so both
                    // keep or reset the layer's dimensions in the same way as this first
                    // application.
                    layer.setAudioClip(result1, 0L, duration, !notKeepDim);
                    editorHost.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            layer.setAudioClip(result1, 0L, duration, !notKeepDim);
                        }

                        @Override
                        public void undo() {
                            layer.applyAudioResource(layerTime0, !notKeepDim);
                        }
                    });
                }
            });
        }
    }

    public void registerCallbacks() {
        // Each id below maps a dispatcher action to one of this class's panels, with the affected
        // layer as the first argument; ids 101 to 115 are registered, none twice.
        registerCallback(101, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer layer, Integer code, Map<String, Object> data) {
                // A single-element list makes showFineTuning take the single-layer path for this
                // layer.
                List<Layer> items = ListUtils.listOf(new Layer[]{layer});
                showFineTuning(items);
            }
        });
        registerCallback(102, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showVary(result1);
            }
        });

        registerCallback(103, (result1, result2, result) -> {
            // Unlike the bar's mask option, this path silently ignores layers without image edit
            // support instead of showing a toast.
            if (result1.supportsImageEdit()) {
                showMask(result1);
            }
        });

        registerCallback(104, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showSpecialEffect(result1);
            }
        });

        registerCallback(105, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showFlip(result1, true);
            }
        });

        registerCallback(112, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                replaceImage(result1);
            }
        });

        registerCallback(107, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showColorPicker(result1);
            }
        });

        registerCallback(108, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showTextEdit(result1);
            }
        });

        registerCallback(115, (result1, result2, result) -> {
            // Only text layers open the motion panel; any other layer type leaves this action with
            // no effect.
            if (result1 instanceof TextLayer) {
                videoEditView.stopPreview();
                TextMotionPanel motionPanel = new TextMotionPanel(getContext(), (TextLayer) result1, editorHost);
                editorHost.getSettings().push(motionPanel);
            }
        });

        registerCallback(109, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showTextScope(result1);
            }
        });

        registerCallback(110, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showFontStyle(result1);
            }
        });
        registerCallback(111, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                showShapeAdd(result1);
            }
        });

        registerCallback(113, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                // Action 113 needs a data map with a colorModel entry; a missing map is logged,
                // while a missing entry is skipped silently.
                if (result == null) {
                    AppLogger.error("OperateTextLayerEditLayout","color model is null");
                    return;
                }
                // The cast throws ClassCastException if the entry holds another type; a null entry
                // passes the cast and is then skipped.
                IntegerAnimatable colorModel = (IntegerAnimatable) result.get("colorModel");
                if (colorModel != null) {
                    ColorProperty property = new ColorProperty(activity, result1, editorHost, colorModel);
                    pushAnimationOperate(result1, property, null);
                }
            }
        });

        registerCallback(114, new ResultCallback2<Layer, Integer, Map<String, Object>>() {
            @Override
            public void onResult(Layer result1, Integer result2, Map<String, Object> result) {
                if (result == null) {
                    AppLogger.error("OperateTextLayerEditLayout","gradient model is null");
                    return;
                }

                // Action 114 needs color, start and end entries; each missing one is logged
                // separately and stops the action before any editor is built.
                GradientColorAnimatable color = (GradientColorAnimatable) result.get("color");
                PointFAnimatable startpt = (PointFAnimatable) result.get("start");
                PointFAnimatable endpt = (PointFAnimatable) result.get("end");
                if (color == null) {
                    AppLogger.error("OperateTextLayerEditLayout","gradient color model is null");
                    return;
                }
                if (startpt == null) {
                    AppLogger.error("OperateTextLayerEditLayout","startpt modle is null ");
                    return;
                }

                if (endpt == null) {
                    AppLogger.error("OperateTextLayerEditLayout","endpt modle is null ");
                    return;
                }

                GradientEditor editor = new GradientEditor(getContext(), result1, editorHost, color, startpt, endpt);
                pushAnimationOperate(result1, editor, null);
            }
        });
    }

    public final void registerCallback(int item, ResultCallback2<Layer, Integer, Map<String, Object>> callback) {
        // After release no callback is registered, so nothing re-enters the dispatcher once
        // cleanup has run.
        if (released) {
            return;
        }
        // Registering an id again unregisters the earlier wrapper first, so the dispatcher holds
        // at most one wrapper per id from this view.
        ResultCallback2<Layer, Integer, Map<String, Object>> old = this.layerCallbacks.remove(item);
        if (old != null) {
            ActionDispatcher.getInstance().unregister(item, old);
        }
        ResultCallback2<Layer, Integer, Map<String, Object>> call;
        // The wrapper checks released at call time, so a dispatch that arrives after release has
        // set the flag does not reach the panel code.
        call = (result1, result2, result) -> {
            if (!released) {
                callback.onResult(result1, result2, result);
            }
        };
        // The wrapper, not the caller's callback, is stored so release can unregister the same
        // object the dispatcher holds.
        layerCallbacks.put(item, call);
        ActionDispatcher.getInstance().register(item, call);
    }

    public void setBtnClickListener(View.OnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
        List<View> btns = getButtons();
        for (View btn : btns) {
            btn.setOnClickListener(btnClickListener);
        }
    }

    @Override
    public int getViewLayoutHeight() {
        // 40 dp scaled by the display density and truncated; for example a density of 2.75 gives
        // 110 pixels.
        return (int) (AppUtils.getDensity() * 40);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * 显示精细调整界面
     */
    public void showFineTuning(List<Layer> layers) {
        // Exactly one layer takes the absolute single-layer path; an empty list or several layers
        // take the relative multi-layer path.
        if (layers.size() == 1) {
            showSingleFineTuning(layers.get(0));
        } else {
            showMultiFineTuning(layers);
        }
    }

    public void showMultiFineTuning(List<Layer> layers) {
        // The panel is sized from the composition bounds, while the single-layer path uses the
        // layer's own rect.
        RectF rectf = videoEditView.getComposition().getBounds();
        MySize myVideoViewSize = videoEditView.getResizedWorkspaceSize();
        MySize layerSize = new MySize(rectf.width(), rectf.height());
        // Both sides use the workspace width plus one and a half times the bounds width, so the
        // area is square; for example 1080 and 1920 give 1080 + 2880 = 3960 on each side.
        MySize fineTuningLayoutSize = new MySize(myVideoViewSize.width + layerSize.width * 1.5, myVideoViewSize.width + layerSize.width * 1.5);
        FineTuningLayout fineTuningLayout = new FineTuningLayout(getContext(), fineTuningLayoutSize, false);
        // The controls start at zero translation, 100 percent scale and zero rotation because this
        // panel edits relative deltas rather than one layer's values.
        fineTuningLayout.setTranslateValue(0, 0);
        fineTuningLayout.setScaleValue(100, 100);
        fineTuningLayout.setRotateValue(0);
        editorHost.getSettings().push(fineTuningLayout);
        fineTuningLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                // Closing the panel pops the settings stack down to this panel.
                editorHost.getSettings().popUntil(fineTuningLayout);
            }
        });

        fineTuningLayout.setOnValueChangeListener(new FineTuningLayout.ValueChangeListener() {
            // Values last applied to the layers; they stay at 0 until the matching start callback
            // sets them, so a change arriving before a start measures from 0.
            public float lastScaleX;
            public float lastScaleY;
            public float lastRotation;

            // The last position and the gesture's start position let each change apply only the
            // new part of the movement and let the end record the total.
            public Point3D lastPosition = new Point3D();
            public Point3D startPosition = new Point3D();
            public float startScaleX, startScaleY, startRotation;

            @Override
            public void onTranslateChanged(float transx, float transy, float transz) {
                // Only the difference from the previously applied value is sent to moveLayers; for
                // example moving the control from 0 to 5 and then to 12 applies 5 and then 7.
                float dx = transx - lastPosition.x;
                float dy = transy - lastPosition.y;
                if (dx != 0 || dy != 0) {
                    // The baseline advances only when something moved, and z is stored as 0 so the
                    // z axis is never moved from this panel.
                    lastPosition.set(transx, transy, 0);
                    moveLayers(layers, new Point3D(dx, dy, 0));
                }
            }

            @Override
            public void onTranslateStart() {
                // The baseline comes from the panel's own translation values, not from any layer.
                lastPosition.set(fineTuningLayout.transX, fineTuningLayout.transY, 0);
                startPosition.set(lastPosition);
            }

            @Override
            public void onTranslateEnd(float transx, float transy, float transz) {
                // The whole gesture becomes one redo entry; in the example above start 0 and last
                // 12 record a single delta of 12.
                float dx = lastPosition.x - startPosition.x;
                float dy = lastPosition.y - startPosition.y;
                if (dx != 0 || dy != 0) {
                    // The layers have already moved during the gesture, so the entry is only
                    // recorded here and TranslateAction copies the delta and the layer list.
                    editorHost.getRedoManager().add(new TranslateAction(fineTuningLayout, layers, new Point3D(dx, dy, 0)));
                }
            }

            @Override
            public void onScaleChanged(float scaleX, float scaleY, float scaleZ) {
                // Same incremental scheme as translation. The delta is added to getCurrentScale() of every
                // layer through translateLayers.
                float dx = scaleX - lastScaleX;
                float dy = scaleY - lastScaleY;
                if (dx != 0 || dy != 0) {
                    lastScaleX = scaleX;
                    lastScaleY = scaleY;
                    translateLayers(layers, dx, dy);
                }
            }

            @Override
            public void onScaleStart() {
                // The scale baseline comes from the panel's current scale values, read in the same
                // units that the change callback receives.
                lastScaleX = fineTuningLayout.getCurentScaleX();
                lastScaleY = fineTuningLayout.getCurrentScaleY();
                startScaleX = lastScaleX;
                startScaleY = lastScaleY;
            }

            @Override
            public void onScaleEnd(float scaleX, float scaleY, float scaleZ) {
                // A gesture that ends where it started adds no entry, since both deltas are zero.
                float dx = lastScaleX - startScaleX;
                float dy = lastScaleY - startScaleY;
                if (dx != 0 || dy != 0) {
                    editorHost.getRedoManager().add(new ScaleAction(fineTuningLayout, layers, dx, dy));
                }
            }

            @Override
            public void onRotateChanged(float x, float y, float rotateZ) {
                // Rotation deltas are applied through shiftLayersZ, which adds them to the z of
                // getCurrentRotation() on every layer.
                float delta = rotateZ - lastRotation;
                if (delta != 0) {
                    lastRotation = rotateZ;
                    shiftLayersZ(layers, delta);
                }
            }

            @Override
            public void onRotateStart() {
                // The rotation baseline is the panel's z rotation; x and y rotation are not used
                // in the multi-layer path.
                lastRotation = fineTuningLayout.zRotation;
                startRotation = lastRotation;
            }

            @Override
            public void onRotateEnd(float x, float y, float rotateZ) {
                // For example a start of 30 and a last value of 75 record a RotateAction of 45.
                float dr = lastRotation - startRotation;
                if (dr != 0) {
                    editorHost.getRedoManager().add(new RotateAction(fineTuningLayout, layers, dr));
                }
            }
        });
    }

    public void showToolsMenu() {
        Layer curLayer = getRootLayer();
        if (curLayer == null) {
            return;
        }
        // The cached menu is reused while it is still reachable; the tool panel is rebuilt for the
        // current layer on each call.
        ToolMenu moreToolsMenuUI = getOrCreateToolsMenuUI();
        LayerToolsPanel operateToolsUI = createOperateUI(curLayer);
        // The host state is saved before the menu opens, and the menu is shown in the timeline
        // container with the panel's tool groups.
        editorHost.saveState();
        moreToolsMenuUI.show(editorHost.getTimelineContainer(), operateToolsUI.getToolGroups(getContext()), editorHost);
    }

    public void showVary(Layer layer) {
        // The video view is marked as editing before either panel is pushed.
        videoEditView.setEditing(true);
        // 2D layers get the property controller bound to the video view; 3D layers get the 3D vary
        // model bound to the editor host.
        if (!layer.is3D()) {
            pushAnimationOperate(layer, new VaryPropertyController(getContext(), layer, this.videoEditView), null);
        } else {
            pushAnimationOperate(layer, new Layer3DVaryModel(activity, layer, editorHost), null);
        }
    }

    public void showSingleFineTuning(Layer layer) {
        // The panel is seeded with the layer's current scale, position and rotation, so it starts
        // from the layer's actual values.
        Point3D scale = layer.getCurrentScale();
        Point3D transform = layer.getCurrentPosition();
        Point3D rotation = layer.getCurrentRotation();

        RectF bounds = layer.getLayerRect();
        MySize viewSize = videoEditView.getResizedWorkspaceSize();

        MySize layerSize = new MySize(bounds.width(), bounds.height());
        // Square like the multi-layer panel but based on this layer's width; for example a
        // workspace width of 1080 and a layer width of 400 give 1680 on each side.
        MySize fineTuningLayoutSize = new MySize(viewSize.width + layerSize.width * 1.5, viewSize.width + layerSize.width * 1.5);
        FineTuningLayout fineTuningLayout = new FineTuningLayout(getContext(), fineTuningLayoutSize, layer.is3D());
        fineTuningLayout.setTranslate(transform);
        fineTuningLayout.setRealScale(scale);
        fineTuningLayout.setRotate(rotation);
        editorHost.getSettings().push(fineTuningLayout);
        fineTuningLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(fineTuningLayout);
            }
        });
        // Undo entries and change listeners hold the panel only weakly, so they do not keep a
        // closed panel in memory and must check for null before use.
        final WeakReference<FineTuningLayout> weakLayout = new WeakReference<>(fineTuningLayout);
        fineTuningLayout.setOnValueChangeListener(new FineTuningLayout.ValueChangeListener() {
            // Per-gesture state: the starting value, the keyframe time read at the start and
            // whether a keyframe already existed there.
            public Point3D startPosition;
            public Point3D startScale;
            public Point3D startRotation;
            public double startFrame;
            public boolean translateHasKeyframe = false;
            public boolean rotateHasKeyframe = false;
            public boolean scaleHasKeyframe = false;

            @Override
            public void onTranslateChanged(float transx, float transy, float transz) {
                // Each move writes the absolute value straight to the layer, so the preview
                // follows the drag.
                layer.setPositionInPixels(new Point3D(transx, transy, transz), Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onTranslateStart() {
                translateHasKeyframe = false;
                // Read at gesture start so undo can restore the value, and so it knows whether the
                // gesture created a keyframe.
                startPosition = layer.getCurrentPosition();
                startFrame = layer.getCurrentKeyframeTime();
                if (layer.getCurrentPositionKeyframe() != null) {
                    translateHasKeyframe = true;
                }
            }

            @Override
            public void onTranslateEnd(float transx, float transy, float transz) {
                // The final value is written once more so the layer matches the end event even if
                // the last change callback differed.
                layer.setPositionInPixels(new Point3D(transx, transy, transz), Layer.LayerChangedFrom.UserAdjust);
                // The fields are copied to locals because the next gesture start overwrites them,
                // while this entry may run much later.
                Point3D position = startPosition;
                double frame = startFrame;
                boolean hasKeyFrames = translateHasKeyframe;
                editorHost.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        // Redo writes at the captured keyframe time rather than the current
                        // playhead, so it changes the same keyframe the gesture did.
                        layer.setPositionInPixels(new Point3D(transx, transy, transz), frame, Layer.LayerChangedFrom.UserAdjust);
                        FineTuningLayout fineTuningLayout = weakLayout.get();
                        if (fineTuningLayout != null) {
                            fineTuningLayout.setTranslateValue(transx, transy, transz);
                        }
                    }

                    @Override
                    public void undo() {
                        layer.setPositionInPixels(new Point3D(position.x, position.y, position.z), frame, Layer.LayerChangedFrom.UserAdjust);
                        FineTuningLayout fineTuningLayout = weakLayout.get();
                        if (fineTuningLayout != null) {
                            fineTuningLayout.setTranslateValue(position.x, position.y, position.z);
                        }
                        // When the track had no keyframe before but is animated now, undo also
                        // removes the keyframe at the captured time; a keyframe that already
                        // existed is kept and only its value is restored.
                        boolean hasKeyFrames2 = layer.isPositionAnimated();
                        if (!hasKeyFrames && hasKeyFrames2) {
                            layer.removePositionKeyframe(frame);
                        }
                    }
                });
            }

            @Override
            public void onScaleChanged(float scaleX, float scaleY, float scaleZ) {
                // Same absolute scheme as translation: each move writes the full scale to the
                // layer.
                layer.setScale(new Point3D(scaleX, scaleY, scaleZ), Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onScaleStart() {
                scaleHasKeyframe = false;
                startScale = layer.getCurrentScale();
                startFrame = layer.getCurrentKeyframeTime();
                if (layer.getCurrentScaleKeyframe() != null) {
                    scaleHasKeyframe = true;
                }
            }

            @Override
            public void onScaleEnd(float scaleX, float scaleY, float scaleZ) {
                layer.setScale(new Point3D(scaleX, scaleY, scaleZ), Layer.LayerChangedFrom.UserAdjust);
                Point3D scale = startScale;
                double frame = startFrame;
                boolean hasKeyFrames = scaleHasKeyframe;
                editorHost.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        layer.setScaleAt(new Point3D(scaleX, scaleY, scaleZ), frame, Layer.LayerChangedFrom.UserAdjust);
                        FineTuningLayout fineTuningLayout = weakLayout.get();
                        if (fineTuningLayout != null) {
                            // The panel shows scale as a percentage, so a factor of 1.25 is shown
                            // as 125.
                            fineTuningLayout.setScaleValue(scaleX * 100, scaleY * 100, scaleZ * 100);
                        }
                    }

                    @Override
                    public void undo() {
                        layer.setScaleAt(scale, frame, Layer.LayerChangedFrom.UserAdjust);
                        FineTuningLayout fineTuningLayout = weakLayout.get();
                        if (fineTuningLayout != null) {
                            fineTuningLayout.setScaleValue(scale.x * 100, scale.y * 100, scale.z * 100);
                        }
                        boolean hasKeyFrames2 = layer.isScaleAnimated();
                        if (!hasKeyFrames && hasKeyFrames2) {
                            layer.removeScaleKeyframe(frame, Layer.LayerChangedFrom.UserAdjust);
                        }
                    }
                });
            }

            @Override
            public void onRotateChanged(float x, float y, float rotateZ) {
                // All three rotation axes are written together on every move.
                layer.setRotation(new Point3D(x, y, rotateZ), Layer.LayerChangedFrom.UserAdjust);
            }

            @Override
            public void onRotateStart() {
                rotateHasKeyframe = false;
                startRotation = layer.getCurrentRotation();
                startFrame = layer.getCurrentKeyframeTime();
                if (layer.getCurrentRotationKeyframe() != null) {
                    rotateHasKeyframe = true;
                }
            }

            @Override
            public void onRotateEnd(float x, float y, float rotateZ) {
                layer.setRotation(new Point3D(x, y, rotateZ), Layer.LayerChangedFrom.UserAdjust);
                double frame = startFrame;
                boolean hasKeyFrames = rotateHasKeyframe;
                Point3D rotation = startRotation;
                editorHost.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        layer.setRotationAt(new Point3D(x, y, rotateZ), frame, Layer.LayerChangedFrom.UserAdjust);
                        FineTuningLayout fineTuningLayout = weakLayout.get();
                        if (fineTuningLayout != null) {
                            fineTuningLayout.setRotateValue(x, y, rotateZ);
                        }
                    }

                    @Override
                    public void undo() {
                        layer.setRotationAt(new Point3D(rotation.x, rotation.y, rotation.z), frame, Layer.LayerChangedFrom.UserAdjust);
                        FineTuningLayout fineTuningLayout = weakLayout.get();
                        if (fineTuningLayout != null) {
                            // Undo resets the panel with setRotate from the captured point, while
                            // redo uses setRotateValue with the three end values.
                            fineTuningLayout.setRotate(rotation);
                        }
                        boolean hasKeyFrames2 = layer.isRotationAnimated();
                        if (!hasKeyFrames && hasKeyFrames2) {
                            layer.removeRotationKeyframe(frame);
                        }
                    }
                });
            }
        });
        // Keeps the panel in step with the layer for changes tagged UserAction; the panel's own
        // writes use UserAdjust and are not echoed back.
        layer.addChangeListener(new Layer.ChangeListener() {
            @Override
            public void a(Layer layer, Layer.LayerChangedFrom from) {

            }

            @Override
            public void b(Layer layer) {

            }

            @Override
            public void c(final Layer layer, Layer.LayerChangedFrom from) {
                // c refreshes the panel's translation from the layer's current position, and only
                // for UserAction changes.
                if (from == Layer.LayerChangedFrom.UserAction) {
                    // The panel is updated on the UI thread and only while the weak reference
                    // still holds it.
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FineTuningLayout fineTuningLayout = weakLayout.get();
                            if (fineTuningLayout != null) {
                                fineTuningLayout.setTranslate(layer.getCurrentPosition());
                            }
                        }
                    });
                }
            }

            @Override
            public void d(Layer layer) {

            }

            @Override
            public void e(Layer layer, Layer.LayerChangedFrom from) {

            }

            @Override
            public void f(Layer layer) {

            }

            @Override
            public void g(Layer layer) {

            }

            @Override
            public void h(Layer layer) {

            }

            @Override
            public void i(Layer layer) {

            }

            @Override
            public void j(final Layer layer, Layer.LayerChangedFrom from) {
                // j refreshes the panel's scale the same way, from the layer's current scale.
                if (from == Layer.LayerChangedFrom.UserAction) {
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FineTuningLayout fineTuningLayout = weakLayout.get();
                            if (fineTuningLayout != null) {
                                fineTuningLayout.setRealScale(layer.getCurrentScale());
                            }
                        }
                    });
                }
            }

            @Override
            public void k(final Layer layer, Layer.LayerChangedFrom from) {
                // k refreshes the panel's rotation from the layer's current rotation; the
                // remaining callbacks do nothing.
                if (from == Layer.LayerChangedFrom.UserAction) {
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FineTuningLayout fineTuningLayout = weakLayout.get();
                            if (fineTuningLayout != null) {
                                fineTuningLayout.setRotate(layer.getCurrentRotation());
                            }
                        }
                    });
                }
            }

            @Override
            public void l(Layer layer, Layer.LayerChangedFrom from) {

            }
        });
    }

    /**
     * 显示速度轨道条
     */
    public void showSpeed(Layer layer) {
        // The speed property is bound to the host's layer view rather than pushed on the settings
        // stack.
        editorHost.bindLayerView(new SpeedProperty(layer, editorHost), layer);
    }

    public void show3D() {
        Layer rootLayer = getRootLayer();
        if (rootLayer == null) {
            return;
        }
        // The 3D panel is built for the layer selected when it opens, and closing it pops the
        // stack down to this panel.
        Layer3DLayout layer3DLayout = new Layer3DLayout(activity, rootLayer, workspaceId, editorHost);
        editorHost.getSettings().push(layer3DLayout);
        layer3DLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(layer3DLayout);
            }
        });
        layer3DLayout.setiClickAnimationListener(new Layer3DLayout.AnimationClickListener() {
            @Override
            public void onDepthClick(Layer layer) {
                // The thickness item edits the clicked layer's 3D model, while the animation panel
                // is bound to the layer captured when the 3D panel opened.
                ThicknessPropertyItem thickness = new ThicknessPropertyItem(activity, workspaceId, layer, layer.getModel3D(), editorHost);
                pushAnimationOperate(rootLayer, thickness, null);
            }

            @Override
            public void onTextureClick(Layer layer) {
                // Both branches build and push the same TextureHome with the clicked layer's
                // texture tracks.
                TimelineHost timeline = layer.getTextureTracks();
                if (layer.is3DHidden()) {
                    TextureHome textureHome = new TextureHome(activity, editorHost, videoEditView.getComposition(), getContext(), workspaceId, layer, timeline);
                    editorHost.getSettings().push(textureHome);
                } else {
                    TextureHome textureHome = new TextureHome(activity, editorHost, videoEditView.getComposition(), getContext(), workspaceId, layer, timeline);
                    editorHost.getSettings().push(textureHome);
                }
            }
        });
    }

    public void showControlLayer() {
        Layer layer = getRootLayer();
        if (layer == null) {
            return;
        }
        boolean useDefault = true;
        // subLayerCount is the size of the list Qb returns for this layer; the cast there throws
        // before the one below for any other layer type.
        int subLayerCount = videoEditView.getComposition().getRootModel().Qb((AdjustmentLayer) layer).size();
        // The cast assumes the selected layer is an AdjustmentLayer. Any other type throws a
        // ClassCastException here.
        AdjustmentLayer precompLayer = (AdjustmentLayer) layer;
        int current = precompLayer.ga();
        // -1 表示未设置，使用全部子层数量
        if (current == -1) {
            // The full sub-layer count is shown and useDefault stays true; any other ga() value is
            // shown as is with useDefault false; for example -1 with 5 sub-layers shows 5, while 3
            // shows 3.
            current = subLayerCount;
        } else {
            useDefault = false;
        }
        AdjustLayerControlLayout controlLayout = new AdjustLayerControlLayout(getContext(), precompLayer);
        controlLayout.setValue(current, subLayerCount, useDefault);
        controlLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(controlLayout);
            }
        });
        // Start captures the old value, each change applies ua live and commit applies the final
        // value once more and records one undo entry from the old value to the new one.
        controlLayout.setiChangeListener(new AdjustLayerControlLayout.ValueChangeListener() {
            public int startValue;

            @Override
            public void onChangeStart() {
                // The type checks repeat the earlier cast as a guard; for a non-AdjustmentLayer
                // the cast above has already thrown.
                if (layer instanceof AdjustmentLayer) {
                    startValue = ((AdjustmentLayer) layer).ga();
                }
            }

            @Override
            public void onValueChanged(int value) {
                if (layer instanceof AdjustmentLayer) {
                    ((AdjustmentLayer) layer).ua(value);
                }
            }

            @Override
            public void onValueCommitted(int value) {
                if (layer instanceof AdjustmentLayer) {
                    ((AdjustmentLayer) layer).ua(value);
                    // Captured into a local so the entry keeps this gesture's starting value after
                    // the next onChangeStart overwrites the field.
                    int oldValue = startValue;
                    AdjustmentLayer target = (AdjustmentLayer) layer;
                    editorHost.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            target.ua(value);
                            if (target.equals(layer)) {
                                // Redo and undo move the slider too, so the panel shows the
                                // restored value while it is open.
                                controlLayout.setCurrentValue(value);
                            }
                        }

                        @Override
                        public void undo() {
                            target.ua(oldValue);
                            if (target.equals(layer)) {
                                controlLayout.setCurrentValue(oldValue);
                            }
                        }
                    });
                }
            }
        });
        // Added straight to the host view rather than pushed on the settings stack.
        editorHost.addView(controlLayout);
    }

    public void showFlip(Layer layer, boolean fullscreen) {
        LayerFlipLayout layerFlipLayout = new LayerFlipLayout(getContext(), layer);
        // A fullscreen request, which action 105 makes, adds the panel to the host; otherwise it
        // is pushed as a screen on the settings stack.
        if (fullscreen) {
            editorHost.addView(layerFlipLayout);
        } else {
            ViewStack settings = editorHost.getSettings();
            settings.pushScreen(layerFlipLayout, true);
        }
        layerFlipLayout.setBtnClickListener(new OnClickListener() {
            // Shared across taps; each button resets and refills its own fields before use.
            public Point3D startRotation;
            public Point3D startScale;
            public double startFrame;
            public boolean rotateHasKeyframe = false;
            public boolean scaleHasKeyframe = false;

            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.rotate_left) {
                    rotateHasKeyframe = false;
                    startRotation = layer.getCurrentRotation();
                    startFrame = layer.getCurrentKeyframeTime();
                    if (layer.getCurrentRotationKeyframe() != null) {
                        rotateHasKeyframe = true;
                    }
                    // Rotates 90 degrees counterclockwise on z with no wrapping; for example a z
                    // of 30 becomes -60 and a z of -60 becomes -150.
                    final float rotation = startRotation.z - 90;
                    // The new value is written at the composition's current frame, while the undo
                    // entry uses the frame taken from getCurrentKeyframeTime(). These can differ.
                    double frame = videoEditView.getComposition().getCurrentTime();
                    layer.setRotationAt(new Point3D(startRotation.x, startRotation.y, rotation), frame, Layer.LayerChangedFrom.UserAdjust);
                    Point3D rotation1 = startRotation;
                    double frame1 = startFrame;
                    boolean hasKeyFrames = rotateHasKeyframe;
                    editorHost.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            // Redo keeps the captured x and y and writes the new z at the start
                            // keyframe time.
                            layer.setRotationAt(new Point3D(rotation1.x, rotation1.y, rotation), frame1, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            layer.setRotationAt(rotation1, frame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean hasKeyFrames2 = layer.isRotationAnimated();
                            // As in fine tuning, undo removes the keyframe at the start time when
                            // the rotation was not keyframed there before the tap but is animated
                            // now.
                            if (!hasKeyFrames && hasKeyFrames2) {
                                layer.removeRotationKeyframe(frame1);
                            }
                        }
                    });

                } else if (view.getId() == R.id.rotate_right) {
                    rotateHasKeyframe = false;
                    startRotation = layer.getCurrentRotation();
                    startFrame = layer.getCurrentKeyframeTime();
                    if (layer.getCurrentRotationKeyframe() != null) {
                        rotateHasKeyframe = true;
                    }
                    // Adds 90 degrees on z, so four right taps add 360 to the stored value rather
                    // than returning it to the start.
                    final float rotation = startRotation.z + 90;
                    double frame = videoEditView.getComposition().getCurrentTime();
                    layer.setRotationAt(new Point3D(startRotation.x, startRotation.y, rotation), frame, Layer.LayerChangedFrom.UserAdjust);
                    Point3D rotation1 = startRotation;
                    double frame1 = startFrame;
                    boolean hasKeyFrames = rotateHasKeyframe;
                    editorHost.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            layer.setRotationAt(new Point3D(rotation1.x, rotation1.y, rotation), frame1, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            layer.setRotationAt(rotation1, frame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean hasKeyFrames2 = layer.isRotationAnimated();
                            if (!hasKeyFrames && hasKeyFrames2) {
                                layer.removeRotationKeyframe(frame1);
                            }
                        }
                    });
                } else if (view.getId() == R.id.flip_horizontally) {
                    scaleHasKeyframe = false;
                    startScale = layer.getCurrentScale();
                    startFrame = layer.getCurrentKeyframeTime();
                    if (layer.getCurrentScaleKeyframe() != null) {
                        scaleHasKeyframe = true;
                    }
                    Point3D scale = layer.getCurrentScale();
                    // Negating x mirrors the layer horizontally; for example a scale x of 1.0
                    // becomes -1.0, and a second tap returns it to 1.0.
                    float value = -1 * scale.x;
                    double frame = videoEditView.getComposition().getCurrentTime();
                    layer.setScaleAt(new Point3D(value, scale.y, scale.z), frame, Layer.LayerChangedFrom.UserAdjust);
                    Point3D scale1 = startScale;
                    double frame1 = startFrame;
                    boolean hasKeyFrames = scaleHasKeyframe;
                    editorHost.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            // Redo rewrites the mirrored x with the y from the tap and the z from
                            // the captured start scale.
                            layer.setScaleAt(new Point3D(value, scale.y, scale1.z), frame1, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            layer.setScaleAt(scale1, frame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean hasKeyFrames2 = layer.isScaleAnimated();
                            if (!hasKeyFrames && hasKeyFrames2) {
                                layer.removeScaleKeyframe(frame1, Layer.LayerChangedFrom.UserAdjust);
                            }
                        }
                    });
                } else if (view.getId() == R.id.flip_vertically) {
                    scaleHasKeyframe = false;
                    startScale = layer.getCurrentScale();
                    startFrame = layer.getCurrentKeyframeTime();
                    if (layer.getCurrentScaleKeyframe() != null) {
                        scaleHasKeyframe = true;
                    }
                    Point3D scale = layer.getCurrentScale();
                    // Negating y mirrors the layer vertically; x and z keep their current values.
                    float value = -1 * scale.y;
                    double frame = videoEditView.getComposition().getCurrentTime();
                    layer.setScaleAt(new Point3D(scale.x, value, scale.z), frame, Layer.LayerChangedFrom.UserAdjust);
                    Point3D scale1 = startScale;
                    double frame1 = startFrame;
                    boolean hasKeyFrames = scaleHasKeyframe;
                    editorHost.getUndoManager().add(new UserAction() {
                        @Override
                        public void perform() {
                            layer.setScaleAt(new Point3D(scale.x, value, scale.z), frame1, Layer.LayerChangedFrom.UserAdjust);
                        }

                        @Override
                        public void undo() {
                            layer.setScaleAt(scale1, frame1, Layer.LayerChangedFrom.UserAdjust);
                            boolean hasKeyFrames2 = layer.isScaleAnimated();
                            if (!hasKeyFrames && hasKeyFrames2) {
                                layer.removeScaleKeyframe(frame1, Layer.LayerChangedFrom.UserAdjust);
                            }
                        }
                    });
                }
            }
        });
    }

    public void showLayerOrder() {
        Layer layer = getRootLayer();
        if (layer == null) {
            return;
        }
        LayerOrderLayout layerOrderLayout = new LayerOrderLayout(getContext(), layer);
        layerOrderLayout.setBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the four buttons forwards to the owner listener when one is set; no undo
                // entry is recorded here, so the listener handles that.
                if (v.getId() == R.id.uplayer_ly) {
                    LayerOrderListener listener = layerOrderListener;
                    if (listener != null) {
                        listener.moveLayerUp(layer);
                    }
                } else if (v.getId() == R.id.downlayer_ly) {
                    LayerOrderListener listener = layerOrderListener;
                    if (listener != null) {
                        listener.moveLayerDown(layer);
                    }
                } else if (v.getId() == R.id.toplayer_ly) {
                    LayerOrderListener listener = layerOrderListener;
                    if (listener != null) {
                        listener.moveLayerToTop(layer);
                    }
                } else if (v.getId() == R.id.bottomlayer_ly) {
                    LayerOrderListener listener = layerOrderListener;
                    if (listener != null) {
                        listener.moveLayerToBottom(layer);
                    }
                }
            }
        });
        // Added straight to the host view rather than pushed on the settings stack.
        editorHost.addView(layerOrderLayout);
    }

    //显示蒙版编辑界面
    public void showMask(Layer layer) {
        // The mask panel opens at the composition's current time and shares the layermask tag with
        // the mask property panel opened from it.
        MaskLayout maskLayoutUI = new MaskLayout(getContext(), "layermask", editorHost, videoEditView, layer, videoEditView.getComposition().getCurrentTime());
        editorHost.getSettings().push(maskLayoutUI);
        maskLayoutUI.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(maskLayoutUI);
                // Closing the panel also cancels the mask feature session for this layer after
                // popping the stack.
                LayerFeatureTracker.cancelFeatureSession(layer, "mask");
            }
        });

        maskLayoutUI.setOnClickMaskAnimationListener(new MaskLayout.MaskAnimationListener() {
            @Override
            public void onMaskAnimationClick(int maskIndex) {
                // Each mask animation tap opens a property panel for that mask index through the
                // shared animation panel.
                MaskPropertiesLayer maskFensaNo = new MaskPropertiesLayer(getContext(), "layermask", videoEditView, layer, maskIndex);
                pushAnimationOperate(layer, maskFensaNo, null);
            }
        });
    }

    //显示蒙版效果
    public void showMatte() {
        Layer layer = getRootLayer();
        if (layer == null) {
            return;
        }

        // Added to the host view, and each button maps to one matte mode through matteListener.
        MatteLayout matteLayout = new MatteLayout(getContext(), layer);
        editorHost.addView(matteLayout);
        matteLayout.setBtnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.none_ly) {
                    // The listener is read once per tap, so a listener set after the panel opened
                    // is still used; with the default MatteTypeSetter the layer changes
                    // immediately and no undo entry is recorded.
                    MatteListener listener = matteListener;
                    if (listener != null) {
                        listener.clearMatte(layer);
                    }
                } else if (v.getId() == R.id.alpha_ly) {
                    MatteListener listener = matteListener;
                    if (listener != null) {
                        listener.applyAlphaAdd(layer);
                    }
                } else if (v.getId() == R.id.alpha_change_ly) {
                    MatteListener listener = matteListener;
                    if (listener != null) {
                        listener.applyAlphaInvert(layer);
                    }
                } else if (v.getId() == R.id.light_ly) {
                    MatteListener listener = matteListener;
                    if (listener != null) {
                        listener.applyLuminanceAdd(layer);
                    }
                } else if (v.getId() == R.id.light_change_ly) {
                    MatteListener listener = matteListener;
                    if (listener != null) {
                        listener.applyLuminanceInvert(layer);
                    }
                }
            }
        });
    }

    //显示颜色选择
    public void showColorPicker(Layer layer) {
        // Closing the picker pops the stack down to it and cancels the color feature session for
        // the layer.
        ChooseColorLayout chooseColorLayout = new ChooseColorLayout(getContext());
        editorHost.getSettings().push(chooseColorLayout);
        chooseColorLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(chooseColorLayout);
                LayerFeatureTracker.cancelFeatureSession(layer, "color");
            }
        });

        // Color taps are handled by ColorPickAction, which receives this view, the picker and the
        // layer.
        chooseColorLayout.setiClickListener(new ColorPickAction(this, chooseColorLayout, layer));
    }

    //显示文本的范围编辑
    public void showTextScope(Layer layer) {
        // The back key notification is observed before the panel opens, so a back press clears the
        // layer flag through backKeyListener instead of through this hide listener.
        NotificationCenter.observe("KEYCODEBACK_HideTextScopeLayout", backKeyListener);
        videoEditView.setLayerFlag(layer,true);
        TextScopeAddedLayout textScopeAddedLayout = new TextScopeAddedLayout(getContext(), layer, editorHost);
        textScopeAddedLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                // Closing through the panel undoes both setup steps: it drops the observer and
                // clears the layer flag before popping the stack.
                NotificationCenter.removeObserver(backKeyListener);
                videoEditView.setLayerFlag(layer,false);
                editorHost.getSettings().popUntil(textScopeAddedLayout);
            }
        });

        textScopeAddedLayout.setAnimationListener(new TextScopeAddedLayout.AnimationListener() {
            @Override
            public void onVaryClick() {
                // Every callback below casts the layer to TextLayer, so this panel assumes a text
                // layer and reads its Xb() model on each tap.
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties model = textLayer.Xb();
                // 2D and 3D layers get different assist panels; both turn on text range anchor
                // mode for the panel's layer after being pushed.
                if (!layer.is3D()) {
                    AnimationAssistPanel animationAssistPanel = new AnimationAssistPanel(getContext(), layer, model, editorHost);
                    pushAnimationOperate(layer, animationAssistPanel, null);
                    videoEditView.setTextRangeAnchorMode((TextLayer) animationAssistPanel.layer, true);
                } else {
                    LayerAnimationAssist layerAnimationAssist = new LayerAnimationAssist(getContext(), layer, model, editorHost);
                    pushAnimationOperate(layer, layerAnimationAssist, null);
                    videoEditView.setTextRangeAnchorMode((TextLayer) layerAnimationAssist.layer, true);
                }
            }

            @Override
            public void onScopeUpdated() {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties model = textLayer.Xb();
                PointValueControl pointValueControl = new PointValueControl(getContext(), layer, model, editorHost);
                pushAnimationOperate(layer, pointValueControl, null);
            }

            @Override
            public void onColorClick() {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties model = textLayer.Xb();
                TextStyleProperty textProperty = new TextStyleProperty(getContext(), layer, model, editorHost);
                pushAnimationOperate(layer, textProperty, null);
            }

            @Override
            public void onGradualClick() {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties model = textLayer.Xb();
                // Only this callback checks the model for null, logging and reporting an error
                // instead of opening the editor.
                if (model != null) {
                    GradientPointKeyframeEditor gradientPointModify = new GradientPointKeyframeEditor(getContext(), layer, model, editorHost);
                    pushAnimationOperate(layer, gradientPointModify, null);
                } else {
                    AppLogger.error("OperateTextLayerEditLayout","failed to find textproperties on clickTextGradual");
                    ErrorReporter.report(new Exception("failed to find textproperties on clickTextGradual"));
                }
            }

            @Override
            public void onSpacingClick() {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties model = textLayer.Xb();
                SpacingValueControl pointValueControl = new SpacingValueControl(getContext(), layer, model, editorHost);
                pushAnimationOperate(layer, pointValueControl, null);
            }

            @Override
            public void onUpdateClick() {
                TextLayer textLayer = (TextLayer) layer;
                AnimatableTextProperties model = textLayer.Xb();
                // Opens the same PointValueControl panel as onScopeUpdated.
                PointValueControl pointValueControl = new PointValueControl(getContext(), layer, model, editorHost);
                pushAnimationOperate(layer, pointValueControl, null);
            }
        });
        // Pushed after all listeners are set, so taps handled by the panel already reach them.
        editorHost.getSettings().push(textScopeAddedLayout);
    }

    //显示文本编辑对话框
    public void showTextEdit(Layer result1) {
        // The cast assumes a text layer; any other type throws ClassCastException before the
        // dialog opens.
        final TextLayer layer = (TextLayer) result1;
        // A clone of the layer's current document is taken before the dialog opens and handed to
        // DocumentApplyAction together with the layer.
        DocumentData oldDoc = layer.kc().clone();
        String text = oldDoc.text;
        // The dialog is seeded with the clone's text, alignment and vertical flag.
        InputDialogs.show(activity, workspaceId, text, oldDoc.textAlign, oldDoc.isVerticalText,
                new DocumentApplyAction(this, oldDoc, layer, result1));
    }

    //显示特效效果
    public void showSpecialEffect(Layer layer) {
        SpecialEffectLayout specialEffectLayout = new SpecialEffectLayout(getContext(), layer, editorHost);
        editorHost.getSettings().push(specialEffectLayout);
        specialEffectLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(specialEffectLayout);
            }
        });
        specialEffectLayout.setClickVaryListener(new BitmapCallback() {
            @Override
            public void doAction(Object object) {
                // Only ScaledTimeEffect objects open the effect editor; any other object passed by
                // the panel is ignored.
                if (!(object instanceof ScaledTimeEffect)) {
                    return;
                }
                ScaledTimeEffect effect = (ScaledTimeEffect) object;
                SpecialEffectEditor specialEffectEditor = new SpecialEffectEditor(getContext(), layer, effect, editorHost);
                pushAnimationOperate(layer, specialEffectEditor, null);
            }
        });
    }

    public void showTimeEffect(Layer result1) {
        // Pushed on the settings stack, and closing it pops the stack down to this panel.
        TimeEffectUI timeEffectUI = new TimeEffectUI(getContext(), result1, editorHost);
        editorHost.getSettings().push(timeEffectUI);
        timeEffectUI.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(timeEffectUI);
            }
        });
        timeEffectUI.setClickVaryListener(new BitmapCallback() {
            @Override
            public void doAction(Object object) {

            }
        });
    }

    //显示图形的编辑
    public void showShapeAdd(Layer layer) {
        // The cast assumes a shape layer; the panel also needs the video view's PathEditView for
        // it.
        ShapeLayer shapeLayer = (ShapeLayer) layer;
        PathEditView pathEditView = videoEditView.getPathEditView(shapeLayer);
        if (pathEditView == null) {
            // Without a PathEditView the method logs and returns before anything is pushed or
            // stored.
            AppLogger.error("OperateTextLayerEditLayout","failed to find patheditview for layer");
            return;
        }
        ShapeAddedLayout shapeAddedLayout = new ShapeAddedLayout(getContext(), videoEditView, shapeLayer, pathEditView);
        // Stored weakly so isShapeLayoutActive can check the panel without keeping it in memory.
        shapeAddedLayoutRef = new WeakReference<>(shapeAddedLayout);
        editorHost.getSettings().push(shapeAddedLayout);
        shapeAddedLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(shapeAddedLayout);
            }
        });
        shapeAddedLayout.setOnSelectShapeListener(new ShapeAddedLayout.ShapeSelectListener() {
            @Override
            public void onShapeSelected(ShapeGroup shape) {
                if (shape != null) {
                    // A selected shape is identified by the id of its first path, cast to int; a
                    // null selection passes IdGenerator.InvalidId instead.
                    videoEditView.setShapeStyle((ShapeLayer) layer, (int) shape.getFirstPath().getId());
                } else {
                    videoEditView.setShapeStyle((ShapeLayer) layer, IdGenerator.InvalidId);
                }
            }
        });
        shapeAddedLayout.setAnimationListener(new ShapeAddedLayout.ShapeOperationListener() {
            @Override
            public void onFillChanged(ShapeContent model) {
                // Each callback below casts the content to the type its editor expects and passes
                // the content on, so the shared animation panel knows which content is being
                // edited.
                FillColorControls fillColorControl = new FillColorControls(getContext(), layer, (ShapeFill) model, editorHost);
                pushAnimationOperate(layer, fillColorControl, model);
            }

            @Override
            public void onFillStyleChanged(ShapeContent model) {
                GradientPropertyItem listener = new GradientPropertyItem(getContext(), layer, (com.airbnb.lottie.model.content.GradientFillContent) model, editorHost);
                pushAnimationOperate(layer, listener, model);
            }

            @Override
            public void onStrokeChanged(ShapeContent model) {
                ShapeAttributeControls shapeAttributeControl = new ShapeAttributeControls(getContext(), layer, (BaseStrokeContent) model, editorHost);
                pushAnimationOperate(layer, shapeAttributeControl, model);
            }

            @Override
            public void onStrokeRawChanged(ShapeContent model) {
                StrokeLayerEditor listener = new StrokeLayerEditor(getContext(), layer, (ShapeStroke) model, editorHost);
                pushAnimationOperate(layer, listener, model);
            }

            @Override
            public void onPath(ShapeContent model) {
                ShapeLayerEditor shapeLayerEditor = new ShapeLayerEditor(getContext(), videoEditView, layer, model);
                pushAnimationOperate(layer, shapeLayerEditor, model);
            }

            @Override
            public void onVary(ShapeContent model) {
                // 2D layers get the property item and 3D layers the property panel, both for the
                // given content.
                if (!layer.is3D()) {
                    LayerPropertyItem layerPropertyModify = new LayerPropertyItem(getContext(), layer, model, editorHost);
                    pushAnimationOperate(layer, layerPropertyModify, model);
                } else {
                    LayerPropertyPanel layerAnimationAssist = new LayerPropertyPanel(getContext(), layer, model, editorHost);
                    pushAnimationOperate(layer, layerAnimationAssist, model);
                }
            }

            @Override
            public void onStrokeWidthChanged(ShapeContent model) {
                GradientStrokeProperties layerPropertyModify = new GradientStrokeProperties(getContext(), layer, (GradientStroke) model, editorHost);
                pushAnimationOperate(layer, layerPropertyModify, model);
            }

            @Override
            public void onAnimatePath(ShapeContent model) {
                AnimatePathProperty animatePathProperty = new AnimatePathProperty(getContext(), layer, model, editorHost);
                pushAnimationOperate(layer, animatePathProperty, model);
            }
        });
        shapeAddedLayout.setiAddShapeListener(new ShapeAddedLayout.ShapeAddListener() {
            @Override
            public void onAddShape(int modelId) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                // Puts the video view in pen mode for the given model id on this shape layer.
                videoEditView.setDuringShapePenMode(shapeLayer, modelId);
            }

            @Override
            public Map<String, Object> getShapeParams(int shapeId) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                return videoEditView.getPathEditView(shapeLayer).getShapeInfo(shapeId);
            }

            @Override
            public ShapeGroup getShapeAt(int index) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                return shapeLayer.findShapeGroupByContentId(index);
            }

            @Override
            public ShapeGroup getShapeById(int shapeId) {
                // Passes the id to removeShapeGroupById on the layer and returns its result.
                return ((ShapeLayer) layer).removeShapeGroupById(shapeId);
            }

            @Override
            public int addShapeWithParams(EditableShape shape, int fillColor, Map<String, Object> args) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                // The shape builds its content for the layer's screen context before it is added
                // with a stroke and the default color.
                EntityGroupKey shapeSpec = shape.createContent(shapeLayer.getScreenContext(), true);
                com.airbnb.lottie.model.content.ShapeContent shapeContent = shapeLayer.addShapePathWithStroke(shape.getId(), fillColor, shapeSpec.shapeData,
                        -1, ColorDefaults.DEFAULT_COLOR, Layer.f0, Layer.LayerChangedFrom.UserAction);
                PointF position = shape.getPosition();
                // The group is first placed at the shape's own position.
                shapeLayer.setShapeGroupPositionAtFrame(shapeContent, new Point3D(position.x, position.y, 0), Layer.LayerChangedFrom.Other);
                RectF bounds = shape.getBounds();
                MySize workspace = shapeLayer.getLayerSize();
                // Offset that moves the shape's bounds center to the layer center; for example a
                // layer of 1080 by 1920 and a center of (300, 400) give (240, 560).
                float x = workspace.width / 2 - bounds.centerX();
                float y = workspace.height / 2 - bounds.centerY();
                shapeLayer.setShapePositionAtFrame(shapeContent, new Point3D(x, y, 0), Layer.LayerChangedFrom.Other);

                PathEditView pathEditView = videoEditView.getPathEditView(shapeLayer);
                // The new shape is selected in the path editor, and its id, cast to int, is
                // returned to the panel.
                pathEditView.selectShape((int) shapeContent.getId());
                return (int) shapeContent.getId();
            }

            @Override
            public MySize getCanvasSize() {
                return layer.getLayerSize();
            }

            @Override
            public float getScale() {
                // Combines the broadcast view scale with the scale of the layer's own matrix.
                float scale = ScaleBroadcaster.getScale() * MathUtils.getMatrixScale(layer.computeMatrix());
                return scale;
            }

            @Override
            public Matrix getParentMatrix() {
                // Shapes are treated as having no parent transform.
                return MathUtils.IDENTITY_MATRIX;
            }

            @Override
            public int createShape(Map<String, Object> args) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                RectF bounds = videoEditView.getComposition().getBounds();

                // A zero scale is replaced by 1 so the size division below cannot divide by zero.
                float itemScale = ScaleBroadcaster.getScale() * MathUtils.getMatrixScale(shapeLayer.computeMatrix());
                if (itemScale == 0) {
                    itemScale = 1;
                }
                // Half the shorter side of the composition bounds, divided by the scale and
                // truncated; for example bounds of 1080 by 1920 at scale 1 give 540.
                int width = (int) ((bounds.width() > bounds.height() ? bounds.height() : bounds.width()) / 2 / itemScale);
                if (width == 0) {
                    // A side that truncates to 0 falls back to 10.
                    width = 10;
                }
                com.airbnb.lottie.model.content.ShapeContent shapeContent = shapeLayer.addRectangleWithRadius(-1, width, width, ColorDefaults.DEFAULT_COLOR,
                        Layer.f0, Layer.LayerChangedFrom.UserAdjust);
                // Centers the square in the composition bounds using integer halving; 540 gives
                // (270, 690).
                shapeLayer.setShapePositionAtFrame(shapeContent, new Point3D(bounds.width() / 2 - width / 2, bounds.height() / 2 - width / 2, 0), Layer.LayerChangedFrom.Other);
                return (int) shapeContent.getId();
            }

            @Override
            public int removeShape(Map<String, Object> args) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                RectF bounds = videoEditView.getComposition().getBounds();
                float itemScale = ScaleBroadcaster.getScale() * MathUtils.getMatrixScale(shapeLayer.computeMatrix());
                int width = (int) ((bounds.width() > bounds.height() ? bounds.height() : bounds.width()) / 2 / itemScale);
                // Adds a circle with the same side computed as in createShape, centered the same
                // way.
                com.airbnb.lottie.model.content.ShapeContent shapeContent = shapeLayer.addCircleWithStroke(width, width, -1, ColorDefaults.DEFAULT_COLOR,
                        Layer.f0, Layer.LayerChangedFrom.UserAdjust);
                shapeLayer.setShapePositionAtFrame(shapeContent, new Point3D(bounds.width() / 2 - width / 2, bounds.height() / 2 - width / 2, 0), Layer.LayerChangedFrom.Other);
                return (int) shapeContent.getId();
            }

            @Override
            public int insertShape(Map<String, Object> args) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                RectF bounds = videoEditView.getComposition().getBounds();
                float itemScale = ScaleBroadcaster.getScale() * MathUtils.getMatrixScale(shapeLayer.computeMatrix());
                if (itemScale == 0) {
                    itemScale = 1;
                }
                int width = (int) ((bounds.width() > bounds.height() ? bounds.height() : bounds.width()) / 2 / itemScale);
                // The rectangle is three quarters as high as wide; 540 gives 405, and since 405 /
                // 2 truncates to 202 the position is (270, 758).
                int height = (int) (width * 0.75F);
                com.airbnb.lottie.model.content.ShapeContent shapeContent = shapeLayer.addRectangleWithRadius(-1, width,height, ColorDefaults.DEFAULT_COLOR,
                        Layer.f0, Layer.LayerChangedFrom.UserAdjust);
                shapeLayer.setShapePositionAtFrame(shapeContent, new Point3D(bounds.width() / 2 - width / 2, bounds.height() / 2 - height / 2, 0), Layer.LayerChangedFrom.Other);
                return (int) shapeContent.getId();
            }

            @Override
            public int updateShape(Map<String, Object> args) {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                RectF bounds = videoEditView.getComposition().getBounds();

                float itemScale = ScaleBroadcaster.getScale() * MathUtils.getMatrixScale(shapeLayer.computeMatrix());
                int width = (int) ((bounds.width() > bounds.height() ? bounds.height() : bounds.width()) / 2 / itemScale);
                int height = (int) (width * 0.75F);
                com.airbnb.lottie.model.content.ShapeContent shapeContent;
                // Adds a circle with the three-quarter height, centered the same way as the
                // rectangle above.
                shapeContent = shapeLayer.addCircleWithStroke(width, height, -1, ColorDefaults.DEFAULT_COLOR,
                        Layer.f0, Layer.LayerChangedFrom.UserAdjust);

                shapeLayer.setShapePositionAtFrame(shapeContent, new Point3D(bounds.width() / 2 - width / 2, bounds.height() / 2 - height / 2, 0), Layer.LayerChangedFrom.Other);
                return (int) shapeContent.getId();
            }

            @Override
            public void onFinish() {
                ShapeLayer shapeLayer = (ShapeLayer) layer;
                PathEditView pathEditView = videoEditView.getPathEditView(shapeLayer);
                // Finishing the panel asks the path editor to create its default shape.
                pathEditView.createDefaultShape();
            }
        });
    }

    public void showShadow(Layer layer) {
        // Pushes a ShadowOptionUI built from the layer's B and A fields with no hide listener.
        ShadowOptionUI optionUI = new ShadowOptionUI(layer.B, layer.A, editorHost);
        editorHost.getSettings().push(optionUI);
    }

    //显示文本的字体和样式
    public void showFontStyle(Layer layer) {
        FontTypeAndStyleLayout fontTypeAndStyleModify = new FontTypeAndStyleLayout(getContext(), layer, editorHost);
        // Pushed on the settings stack, and closing it pops the stack down to this panel.
        editorHost.getSettings().push(fontTypeAndStyleModify);
        fontTypeAndStyleModify.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editorHost.getSettings().popUntil(fontTypeAndStyleModify);
            }
        });
    }

    public void setOnShowRunnable(Runnable showRunnable) {
        this.showRunnable = showRunnable;
    }

    public void setTotalDuration(double totalDuration) {
        // Zero is replaced by the 4000 default; for example 0 stores 4000, while a negative value
        // is stored unchanged.
        if (totalDuration == 0) {
            totalDuration = 4000;
        }
        this.totalDuration = totalDuration;
    }

    public void setiMatteLayerListener(MatteListener iMatteLayerListener) {
        this.matteListener = iMatteLayerListener;
    }

    public void setiUpdateLayerListener(LayerOrderListener iUpdateLayerListener) {
        this.layerOrderListener = iUpdateLayerListener;
    }

    public boolean isShapeLayoutActive() {
        // Both a null reference and a collected panel give false.
        if (shapeAddedLayoutRef == null) {
            return false;
        }
        ShapeAddedLayout shapeAddedLayout = shapeAddedLayoutRef.get();
        if (shapeAddedLayout == null) {
            return false;
        }
        // True only while the panel is reachable and its editing flag is false.
        return !shapeAddedLayout.editing;
    }

    //-----------------------动画-----------------------------------

    public void pushAnimationOperate(Layer layer, GradientPropertyView animationAssist, ShapeContent model) {
        // The notification is posted before the panel is bound or created, on every call.
        NotificationCenter.postNotification("AnimationOperateShow", null);
        if (animationOperateLayout != null) {
            // The cached panel is rebound to the new layer and assist view and pushed again; the
            // model may be null, for example for non-shape panels.
            animationOperateLayout.bindLayer(layer, animationAssist);
            animationOperateLayout.setCurrentModel(model);
            editorHost.getSettings().push(animationOperateLayout);
        } else {
            animationOperateLayout = new AnimationOperateLayout(activity, workspaceId, layer, videoEditView, animationAssist);
            animationOperateLayout.setCurrentModel(model);
            // The seek listener is attached only when the panel is first created and keeps seeking
            // the video view for every later rebinding.
            animationOperateLayout.setiMyVideoSeekBarChange(new AnimationOperateLayout.SeekBarChangeListener() {
                @Override
                public void onTimeChanged(double timeMs) {
                    if (videoEditView != null) {
                        videoEditView.seekTo(timeMs);
                    }
                }
            });
            editorHost.getSettings().push(animationOperateLayout);
        }
    }

    /**
     * 获取当前主要的层，若是多选则返回null
     */
    public Layer getRootLayer() {
        List<Layer> layers = videoEditView.getComposition().getSelectedLayers();
        // Also null when nothing is selected, because only a size of exactly one returns a layer.
        if (layers.size() == 1) {
            return layers.get(0);
        } else {
            return null;
        }
    }

    public ToolMenu getOrCreateToolsMenuUI() {
        // A new menu is created, and the weak reference replaced, only when none was created yet
        // or the earlier one was collected.
        if (toolsMenuRef != null) {
            ToolMenu target = toolsMenuRef.get();
            if (target != null) {
                return target;
            }
        }
        ToolMenu toolMenuUI = new ToolMenu();
        toolsMenuRef = new WeakReference<>(toolMenuUI);
        return toolMenuUI;
    }

    /**
     * Image layers get the image tool. ShapeLayer, AdjustmentLayer, CompositionModel, Pure3DLayer and particle layers get the rename tool.
     * Every other layer gets the base panel.
     */
    public LayerToolsPanel createOperateUI(Layer layer) {
        // Checks run in this order, so a layer matching several types gets the tool of the first
        // match.
        if (layer instanceof ImageLayer) {
            return new ImageLayerTool((ImageLayer) layer, editorHost, getContext());
        } else if (layer instanceof ShapeLayer) {
            return new RenameLayerTool(layer, editorHost, getContext());
        } else if (layer instanceof AdjustmentLayer) {
            return new RenameLayerTool(layer, editorHost, getContext());
        } else if (layer instanceof CompositionModel) {
            return new RenameLayerTool(layer, editorHost, getContext());
        } else if (layer instanceof Pure3DLayer) {
            return new RenameLayerTool(layer, editorHost, getContext());
        }else if(layer instanceof ParticleLayer){
            return new RenameLayerTool(layer, editorHost, getContext());
        }else{
            return new LayerToolsPanel(layer, editorHost, getContext());
        }
    }

    public SceneLayerController getLayerUI() {
        Layer layer = getRootLayer();
        // No single selection means no controller, which makes refreshButtons fall back to the
        // type menus.
        if (layer == null) {
            return null;
        }
        for (SceneLayerController layerUI : layerUIs) {
            // The first cached controller accepting the layer is rebound to it and returned, so
            // one controller can serve several layers in turn.
            if (layerUI.acceptsLayer(layer)) {
                layerUI.bindLayer(layer);
                return layerUI;
            }
        }
        // A null result is not cached, so the factory is asked again on each call for such a
        // layer.
        SceneLayerController result = RendererFactory.INSTANCE.createRenderer(layer, editorHost, this);
        if (result != null) {
            result.bindLayer(layer);
            layerUIs.add(result);
            return result;
        }
        return null;
    }

    @Override
    public Object getIdentifier() {
        // This screen supplies no identifier to the ViewStack.
        return null;
    }

    /**
     * Default matte handler: each method writes one matte type straight to the layer and records
     * no undo entry.
     */
    public class MatteTypeSetter implements MatteListener{

        @Override
        public void clearMatte(Layer layer) {
            layer.setMatteType(Layer.MatteType.None);
        }

        @Override
        public void applyAlphaAdd(Layer layer) {
            layer.setMatteType(Layer.MatteType.AlphaAdd);
        }

        @Override
        public void applyAlphaInvert(Layer layer) {
            layer.setMatteType(Layer.MatteType.AplhaInvert);
        }

        @Override
        public void applyLuminanceAdd(Layer layer) {
            layer.setMatteType(Layer.MatteType.LuminanceAdd);
        }

        @Override
        public void applyLuminanceInvert(Layer layer) {
            layer.setMatteType(Layer.MatteType.LuminanceInvert);
        }
    }
    /**
     * Five matte actions, one per button of the matte panel.
     */
    public interface MatteListener {
        void clearMatte(Layer layer);

        void applyAlphaAdd(Layer layer);

        void applyAlphaInvert(Layer layer);

        void applyLuminanceAdd(Layer layer);

        void applyLuminanceInvert(Layer layer);
    }

    /**
     * Implemented by the owner; the bar calls copyLayer and the order panel calls the four move
     * methods.
     */
    public interface LayerOrderListener {
        void removeLayer(Layer layer);

        void moveLayerUp(Layer layer);

        void moveLayerDown(Layer layer);

        void moveLayerToTop(Layer layer);

        void copyLayer(Layer layer);

        void moveLayerToBottom(Layer layer);
    }

    /**
     * Redo entry for one multi-layer rotation gesture, holding the total z delta.
     */
    public static class RotateAction extends UserAction {
        public List<Layer> layers;
        public float dr;
        public WeakReference<FineTuningLayout> layoutRef;

        public RotateAction(FineTuningLayout layout, List<Layer> layers1, float r) {
            // The layer list is copied so later changes to the caller's list do not change which
            // layers the entry moves.
            layers = new ArrayList<>(layers1);
            dr = r;
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void perform() {
            shiftLayersZ(layers, dr);
            FineTuningLayout layout = layoutRef.get();
            if (layout != null) {
                // The panel's z rotation advances by the same delta; for example 30 with dr 45
                // shows 75, and undo brings it back to 30.
                layout.setRotateValue(layout.zRotation + dr);
            }
        }

        @Override
        public void undo() {
            shiftLayersZ(layers, -dr);
            FineTuningLayout layout = layoutRef.get();
            if (layout != null) {
                layout.setRotateValue(layout.zRotation - dr);
            }
        }
    }

    public static class TranslateAction extends UserAction {
        public List<Layer> layers;
        public Point3D delta;
        public WeakReference<FineTuningLayout> layoutRef;

        /**
         * Both the list and the delta are copied, so the entry keeps its own values after the
         * gesture's objects change.
         */
        public TranslateAction(FineTuningLayout layout, List<Layer> layers1, Point3D delta1) {
            layers = new ArrayList<>(layers1);
            delta = new Point3D(delta1);
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void perform() {
            moveLayers(layers, delta);
            FineTuningLayout layout = layoutRef.get();
            if (layout != null) {
                // The panel's translation moves by the delta with z shown as 0; for example (10,
                // 20) with a delta of (5, -5) shows (15, 15).
                layout.setTranslateValue(layout.transX + delta.x, layout.transY + delta.y, 0);
            }
        }

        @Override
        public void undo() {
            // Undo negates all three components, including z, which the multi-layer panel always
            // records as 0.
            moveLayers(layers, new Point3D(-delta.x, -delta.y, -delta.z));
            FineTuningLayout layout = layoutRef.get();
            if (layout != null) {
                layout.setTranslateValue(layout.transX - delta.x, layout.transY - delta.y, 0);
            }
        }
    }

    /**
     * Redo entry for one multi-layer scale gesture, holding the total x and y deltas.
     */
    public static class ScaleAction extends UserAction {

        public List<Layer> layers;
        public float deltaScaleX, deltaScaleY;
        public WeakReference<FineTuningLayout> layoutRef;

        public ScaleAction(FineTuningLayout layout, List<Layer> layers1, float dx, float dy) {
            layers = new ArrayList<>(layers1);
            deltaScaleX = dx;
            deltaScaleY = dy;
            layoutRef = new WeakReference<>(layout);
        }

        @Override
        public void perform() {
            translateLayers(layers, deltaScaleX, deltaScaleY);
            FineTuningLayout layout = layoutRef.get();
            if (layout != null) {
                // The panel shows percentages, so a current scale of 1.0 with a delta of 0.2 is
                // shown as 120.
                layout.setScaleValue((layout.getCurentScaleX() + deltaScaleX) * 100,
                        (layout.getCurrentScaleY() + deltaScaleY) * 100);
            }
        }

        @Override
        public void undo() {
            translateLayers(layers, -deltaScaleX, -deltaScaleY);
            FineTuningLayout layout = layoutRef.get();
            if (layout != null) {
                layout.setScaleValue((layout.getCurentScaleX() - deltaScaleX) * 100,
                        (layout.getCurrentScaleY() - deltaScaleY) * 100);
            }
        }
    }


    /**
     * 监听返回键处理
     */
    public NotificationCenter.NamedObserver backKeyListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> data) {
            // Once released, a late back key notification does nothing.
            if(OperateTextLayerEditLayout.this.released){
                return;
            }
            // The observer removes itself first, so it reacts to a single back press per
            // showTextScope call.
            NotificationCenter.removeObserver(OperateTextLayerEditLayout.this.backKeyListener);
            // The flag is cleared on the layer selected now, and only when exactly one layer is
            // selected.
            Layer layer = getRootLayer();
            if(layer != null){
                videoEditView.setLayerFlag(layer,false);
            }
        }
    };
}
