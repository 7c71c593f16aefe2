/*
 * Drives the timeline panel of the layer editor: a ruler in a horizontal scroller, a seek thumb,
 * zoom buttons, and two vertically synchronised RecyclerViews of layer names and time bars. The
 * constructor subscribes to the composition, the LayerSelection singleton and per-layer
 * dispatchers. Their callbacks refresh the adapters, move the thumb and pass selection changes to
 * updateSelection, which decides what the view stack and the top menu show. Layer actions reorder,
 * copy, delete, align or hide layers and record UserAction objects so undo and redo can replay
 * them. The destroyed flag, set by release(), makes late callbacks return early.
 */
package layout.ae.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.data.maker_entity.VideoToGifItem;
import com.elrirel.utils.Tuple;
import com.elrirel.utils.UserAction;

import app.callback.ActionCallback;

import app.picker.DialogHelper;
import app.picker.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.transitions.ImageLayerTransitions;
import layout.ae.transitions.TransitionPlanner;
import layout.ae.ui.animationassistlayout.ChooseColorLayout;
import layout.ae.ui.pure3d.SelectModelUI;
import layout.ae.ui.texteditlayout.LayerSerializeLayout;
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout;
import layout.ae.ui.view.MyLineSeekBar;
import layout.ae.ui.view.MyOverScrollerView;
import layout.ae.ui.view.MyVideoSeekBar;
import layout.ae.ui.view.RulerView;
import layout.common.scrollview.ObservableLinearLayout;

import callbacks.EditorView;
import callbacks.PicListCallback;

import app.apprentice.UserDataLayer;
import app.apprentice.VideoTipDialog;

import analytics.AppSetting;
import analytics.MediaFrameCache;
import analytics.NotificationCenter;

import org.jetbrains.annotations.NotNull;

import app.anim.LayerSelection;

import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.ListenerCenter;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import app.editor.DurationDialog;
import app.editor.NamedEntry;

import app.keyframe.LayerListAdapter;
import app.keyframe.LayerTimelineAdapter;

import app.async.HideListener;
import app.async.Predicate;
import app.async.TextInputCallback;

import app.ui.InputDialogs;
import app.ui.ToastUtils;

import app.select.MultiSelectDialog;
import app.particle.ParticleLayer;
import ae.melvinor.ResourceHolder;
import ui.viewstack.ViewStack;

/**
 * Timeline editor for manipulating layers.
 * <p>
 * Supports ruler scrollviews, layer selection, and editing operations.
 */
public class EditOperateItemLayout extends FrameLayout {
    /**
     * Used as the log tag when the fine-tuning action finds no selection or no edit layout.
     */
    public static final String TAG = EditOperateItemLayout.class.getSimpleName();
    /**
     * The three step helpers below scan this array from the front or the back, so the values must
     * stay in ascending order. The ruler draws ten ticks per step, so a step divided by ten
     * becomes its indicate range; 1000 ms gives 100.
     */
    public static int[] TIME_STEPS_MS = {500, 1000, 2000, 5000, 15000, 30000, 60000};
    public EditorView editor;
    public FragmentActivity activity;
    public int editMode;
    public RecyclerView itemListView;
    public RecyclerView itemOperateListView;
    public LayerListAdapter itemAdapter;
    public LayerTimelineAdapter operateAdapter;
    public RulerView rulerView;
    public MyVideoEditView videoEditView;
    /**
     * Set to true only by release(). Every callback and posted runnable checks it first, because
     * work queued before release can still run afterwards.
     */
    public volatile boolean destroyed;
    public TextView currentTimeText;
    public OnTimeChangeListener seekBarListener;
    public MyVideoSeekBar videoSeekBar;
    public MyOverScrollerView overScrollerView;
    public MyLineSeekBar lineSeekBar;
    public ImageView zoomOutButton;
    public ImageView zoomInButton;
    /**
     * Cleared around programmatic setScrollX calls so the scroll listener ignores them. A user
     * scroll instead reaches onTimelineScrolled, which stops preview and schedules a debounced
     * seek.
     */
    public boolean autoScrollEnabled = true;
    /**
     * A copy of totalDuration taken by refreshTimeline. The ruler's end range is totalDuration
     * plus this copy, so a 4000 ms composition gives an end range of 8000 ms, or 200 frames at 40
     * ms per frame.
     */
    public double durationSnapshot;
    public LayerMenuListener layerMenuListener;
    public LottieComposition composition;
    /**
     * Timeline length in ms. The constructor and setTotalDuration replace it with the
     * composition's end time and fall back to 4000 when that is zero or negative.
     */
    public double totalDuration = 4000.0;
    /**
     * Only c(time) does any work. It hops to the UI thread and moves the thumb to the playback
     * time, while a and b are empty. playStateListener attaches it, and release() detaches it with
     * removeFrameListener.
     */
    public LottieComposition.n_2 frameListener = new LottieComposition.n_2() {
        @Override
        public void b(double scale) {
        }

        @Override
        public void c(double time) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because it runs later on the UI thread, possibly
                    // after release().
                    if (destroyed) {
                        return;
                    }

                    seekToTimeInternal(time);
                }
            });
        }

        @Override
        public void a(double time) {
        }
    };
    /**
     * Filled by trackListener and emptied by release(), which removes each listener from its
     * dispatcher. It keeps one entry per dispatcher, so a later trackListener call on the same
     * dispatcher replaces the stored listener.
     */
    public final Map<Object, Object> trackedListeners = new HashMap<>();
    /**
     * Registered in the constructor before initViews. If setup then throws, release() can still
     * remove it.
     */
    public final LottieComposition.o_2 compositionChangeListener = state -> {
        if (destroyed) {
            return;
        }
        notifyAdapters();
    };
    /**
     * While the composition plays, frameListener is attached as an update listener so the thumb
     * follows playback. When playback stops, it is attached as a progress listener instead, and
     * the current time is pulled back into the selected layers' range.
     */
    public final LottieComposition.m_2 playStateListener = pComposition -> {
        if (destroyed) {
            return;
        }
        if (pComposition.isPlaying()) {
            videoEditView.addUpdateListener(frameListener);
        } else {
            videoEditView.addProgressListener(frameListener);
            seekToTimeIfSelected(getCurrentCompTime());
        }
    };
    /**
     * Forwards the composition's selection list to the timeline adapter. destroyed is tested again
     * inside the posted lambda because release() may run in between.
     */
    public final LottieComposition.p_2 layerListListener = layers -> {
        if (destroyed) {
            return;
        }
        ThreadPools.runOnUiThread(() -> {
            if (destroyed) {
                return;
            }
            operateAdapter.onLayerSelectionChanged(layers);
        });
    };
    /**
     * Added and removed layers are merged so rows that gained or lost selection are both
     * refreshed. updateSelection then reads the composition's own selected list rather than the
     * lists passed in.
     */
    public final LayerSelection.SelectionListener layerChangeListener = (added, removed) -> {
        if (destroyed) {
            return;
        }
        List<Layer> changedLayers = new ArrayList<>();
        changedLayers.addAll(added);
        changedLayers.addAll(removed);
        updateLayerAdapters(changedLayers);
        updateSelection(videoEditView.getComposition().getSelectedLayers());
    };
    /**
     * Registered on the composition's count listeners in registerCompositionListeners and removed
     * in release().
     */
    public LottieComposition.r_2 timeChangeListener = new LayerListLoader(this);
    /**
     * Posted 200 ms after the latest user scroll; onTimelineScrolled removes the previous post, so
     * only the last scroll runs it. With nothing selected, the editor seeks to the thumb's ruler
     * time. Otherwise the timeline is re-scrolled so the current time lands inside the selection's
     * range.
     */
    public Runnable seekUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (getSelectedLayers().size() < 1) {
                double seekTime = getCurrentRullerTime();
                editor.seekTo(seekTime, false);
                return;
            }

            scrollTimelineToTime(getCurrentCompTime(), getSeekBarPos());
        }
    };
    /**
     * Milliseconds per major ruler step. The value 1 means the ruler counts frames instead of
     * milliseconds, and the seek and label code switches to frame indices.
     */
    public int rulerStep;
    /**
     * Written by createTopMenuItems and read later by headTailAlignAction, so the align dialog
     * uses the selection that built the visible menu.
     */
    public List<Layer> lastSelectedLayers;
    /**
     * syncingItemScroll and syncingOperateScroll mark a scroll that one list is forwarding to the
     * other. The receiving listener skips its own forward, so the two lists do not bounce scrolls
     * back and forth.
     */
    public boolean syncingItemScroll = false;
    public boolean syncingOperateScroll = false;
    /**
     * The totalDuration that computeRulerStep last used. While it matches, computeRulerStep
     * returns rulerStep without touching the ruler; null forces the first computation.
     */
    public Double cachedRulerDuration = null;
    // 用户手动缩放时的时间步长（ms）
    public int manualStepMs = 0;
    // 倍率
    public int paddingScale = 1;
    /**
     * Set by zoomIn and zoomOut. Once true, computeRulerStep stops deriving rulerStep from the
     * duration and keeps the step chosen by zooming.
     */
    public boolean manualZoom = false;
    /**
     * setLayerList attaches this to each visible layer's time listeners. a() also re-seeks,
     * because a layer's timing change can move the selection range the thumb is clamped to; the
     * other callbacks only rebind the rows.
     */
    public Layer.c0_2 layerChangeObserver = new Layer.c0_2() {
        @Override
        public void a(Layer layer, double time) {
            if (destroyed) {
                return;
            }
            notifyAdapters();
            seekToTime(getCurrentCompTime());
        }

        @Override
        public void b(Layer layer) {
            if (destroyed) {
                return;
            }
            notifyAdapters();
        }

        @Override
        public void c(Layer layer) {
            if (destroyed) {
                return;
            }
            notifyAdapters();
        }

        @Override
        public void d(Layer layer) {
            if (destroyed) {
                return;
            }
            notifyAdapters();
        }
    };
    public OperateTextLayerEditLayout textEditLayout;
    /**
     * A single list that createTopMenuItems clears and refills on each call, so any list returned
     * earlier changes with the next call.
     */
    public List<NamedEntry> topMenuItems = new ArrayList<>();
    /**
     * Opens the fine-tuning panel for the whole current selection. On an empty selection or a
     * missing edit layout it only logs.
     */
    public ActionCallback<NamedEntry> textEditAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            List<Layer> selectLayers = getSelectedLayers();
            if (selectLayers == null || selectLayers.size() < 1) {
                AppLogger.error(TAG, "current selected layers is empty");
                return;
            }

            if (textEditLayout != null) {
                textEditLayout.showFineTuning(selectLayers);
            } else {
                AppLogger.error(TAG, "editlayout is null");
            }
        }
    };
    /**
     * The selection is copied, so the list deleteLayers walks and stores in its undo entry does
     * not depend on the composition's live selection list.
     */
    public ActionCallback<NamedEntry> deleteAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            List<Layer> selectLayers = getSelectedLayers();
            if (selectLayers != null && selectLayers.size() > 0) {
                deleteLayers(new ArrayList<>(selectLayers));
            }
        }
    };
    /**
     * Copying runs only when exactly one layer is selected; other selection sizes do nothing.
     */
    public ActionCallback<NamedEntry> copyAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            List<Layer> selectLayers = getSelectedLayers();
            if (selectLayers != null && selectLayers.size() == 1) {
                copyLayer(selectLayers.get(0));
            }
        }
    };
    /**
     * Opens the serialize editor for the current selection; the top menu offers it only for
     * multi-selection.
     */
    public ActionCallback<NamedEntry> orderModeAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            showLayerSerializeEditor();
        }
    };
    /**
     * Shows the layer order panel inside the text edit layout, which ensureTextEditLayout creates
     * during initViews.
     */
    public ActionCallback<NamedEntry> orderAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            textEditLayout.showLayerOrder();
        }
    };
    /**
     * Needs exactly one selected layer, which becomes the new layer's position reference and its
     * redo anchor.
     */
    public ActionCallback<NamedEntry> addParentAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            List<Layer> selectLayersList = getSelectedLayers();
            if (selectLayersList == null || selectLayersList.size() != 1) {
                return;
            }
            Layer selectedLayer = selectLayersList.get(0);
            // The new AdjustmentLayer layer is added at the selected layer's getIndexInParent() index, and a
            // DuplicateLayerAction is recorded so redo re-adds it at the source layer's current
            // index.
            com.airbnb.lottie.model.layer.AdjustmentLayer newLayer = new com.airbnb.lottie.model.layer.AdjustmentLayer(
                    editor.getEditView().getComposition(), editor.getEditView().getComposition().getRootModel());
            newLayer.ua(1);
            int index = selectedLayer.getIndexInParent();
            editor.addLayer(newLayer, index);
            // The anchor is set to the centre point (0.5, 0.5) after the layer is added, at time
            // 0.
            newLayer.setAnchor(new Point3D(0.5, 0.5, 0.0), 0.0, Layer.LayerChangedFrom.Other);
            // The layer is already added at this point, so DuplicateLayerAction.perform only runs
            // on redo.
            editor.getActionManager().add(new DuplicateLayerAction(editor, newLayer, selectedLayer));
        }
    };

    /**
     * One LayerAlignAction covers the whole selection and uses the first layer's current keyframe
     * time for every layer. The action is recorded before the loop, and alignLayerToReference
     * appends each layer's offset to that same object, so undo sees all offsets.
     */
    public ActionCallback<NamedEntry> alignPositionAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            List<Layer> layers = getSelectedLayers();
            if (layers.size() > 0) {
                LayerAlignAction userAction = new LayerAlignAction(editor, layers.get(0).getCurrentKeyframeTime(), layers.get(0));
                editor.getActionManager().add(userAction);
                for (Layer l : layers) {
                    alignLayerToReference(l, userAction);
                }
            }
        }

    };
    public ActionCallback<NamedEntry> hideOthersAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            // lc() on the root model decides the direction of the toggle, and Md(true) or
            // Md(false) flips it. The label change makes the same menu entry read as the opposite
            // action next time.
            boolean inShowOrHide = editor.getComposition().getRootModel().lc();
            if (!inShowOrHide) {
                // Only ToggleOthersMenuItem entries carry this action in createTopMenuItems, so
                // the cast holds for menus built there.
                ToggleOthersMenuItem toggleOthersMenuItem = (ToggleOthersMenuItem) obj;
                editor.getComposition().getRootModel().Md(true);

                // change menu to showothers
                toggleOthersMenuItem.label = getContext().getString(R.string.ui_showothers);

                // hide all other layers
                List<Layer> layers = getSelectedLayers();
                if (layers.size() > 0) {
                    List<Layer> tempList = editor.getComposition().getRootModel().getModelList();
                    // HideOthersAction is built before any visibility changes, so its backup holds
                    // the states from before hiding for undo.
                    editor.getActionManager().add(new HideOthersAction(layers, tempList));
                    // keep the selected layer visible
                    for (Layer layer : layers) {
                        layer.setVisible(true);
                        layer.setRenderEnabled(true);
                    }
                    // Example: with a selected AdjustmentLayer A where A.ka(B) is true, layer B
                    // stays visible, as does an AdjustmentLayer C with C.ka(A) true. Every other
                    // unselected layer is hidden and its rendering disabled.
                    for (Layer j : tempList) {
                        // A layer stays visible if it is selected, is contained by a selected AdjustmentLayer,
                        // or is an AdjustmentLayer containing a selected layer. ka() is checked in both
                        // directions.
                        boolean toHide = true;
                        for (Layer k : layers) {
                            if (k == j) {
                                toHide = false;
                                break;
                            }
                            if (k instanceof com.airbnb.lottie.model.layer.AdjustmentLayer
                                    && ((com.airbnb.lottie.model.layer.AdjustmentLayer) k).ka(j)) {
                                toHide = false;
                                break;
                            }
                            if (j instanceof com.airbnb.lottie.model.layer.AdjustmentLayer
                                    && ((com.airbnb.lottie.model.layer.AdjustmentLayer) j).ka(k)) {
                                toHide = false;
                                break;
                            }
                        }
                        if (toHide) {
                            j.setVisible(false);
                            j.setRenderEnabled(false);
                        }
                    }
                    editor.getComposition().getRootModel().refreshLayers();
                }
            } else {
                // all layers should be visible
                boolean noRedoAction = true;
                editor.getComposition().getRootModel().Md(false);
                // change menu to hideothers
                ToggleOthersMenuItem toggleOthersMenuItem = (ToggleOthersMenuItem) obj;
                toggleOthersMenuItem.label = getContext().getString(R.string.ui_hideothers);
                List<Layer> tempList = editor.getComposition().getRootModel().getModelList();
                // Created before the loop below, so it records each layer's visibility before
                // everything is shown.
                ShowAllLayersAction showAllAction = new ShowAllLayersAction(tempList);
                for (Layer l : tempList) {
                    if (!l.isVisible() || !l.isRenderEnabled()) {
                        noRedoAction = false;
                    }
                    l.setVisible(true);
                    l.setRenderEnabled(true);
                }

                if (!noRedoAction) {
                    editor.getActionManager().add(showAllAction);
                }

                editor.getComposition().getRootModel().refreshLayers();
            }
        }

    };
    /**
     * Needs at least two layers in the menu's selection: one becomes the benchmark and the rest
     * are stretched to match it.
     */
    public ActionCallback<NamedEntry> headTailAlignAction = new ActionCallback<NamedEntry>() {
        @Override
        public void doAction(NamedEntry obj) {
            List<Layer> layersSelected = lastSelectedLayers;
            if (layersSelected == null || layersSelected.size() <= 1) {
                return;
            }
            // select dialog to choose a benchmark layer
            List<MultiSelectDialog.SelectItem<Layer>> selectItems = new ArrayList<>(lastSelectedLayers.size());
            getContext().getString(R.string.layer);
            // Labels count from the top: with 5 layers, the layer at index 0 in its parent is
            // shown as "5" and index 4 as "1".
            for (Layer layer : lastSelectedLayers) {
                // show reverse order
                String name = Integer.toString(layer.getComposition().getRootModel().getLayerCount() - layer.getIndexInParent());
                selectItems.add(new MultiSelectDialog.SelectItem<>(layer, name, null));
            }

            MultiSelectDialog dialog = new MultiSelectDialog<>(getContext(), selectItems, new ActionCallback<List<Layer>>() {
                @Override
                public void doAction(List<Layer> layers) {
                    if (layers.size() > 0) {
                        // Only the first chosen layer is used as the benchmark. Alignment covers
                        // the whole stored selection, and LayerStretchAction skips the benchmark
                        // itself.
                        alignLayersTo(lastSelectedLayers, layers.get(0));
                    }
                }
            }, 1, new HideListener() {
                @Override
                public void onHide() {

                }
            });
            dialog.setMessage(getContext().getString(R.string.topmenu_selectlayertoalign));
            dialog.setShowUnselected(false);
            dialog.setShowSelectedIcon(true);
            dialog.show();
        }

    };
    /**
     * The last selection updateSelection acted on. The next call compares it element by element by
     * identity to tell whether the selection really changed.
     */
    public final List<Layer> previousSelection = new ArrayList<>();
    /**
     * showTextLayerEditor attaches this to the single selected layer's keyframe listeners. Each
     * callback only refreshes the edit panel's buttons.
     */
    public Layer.e0_2 keyframeChangeListener = new Layer.e0_2() {
        @Override
        public void a(Layer layer) {
            if (destroyed) {
                return;
            }

            if (textEditLayout != null) {
                textEditLayout.refreshButtons();
            }
        }

        @Override
        public void b(Layer layer) {
            if (destroyed) {
                return;
            }

            if (textEditLayout != null) {
                textEditLayout.refreshButtons();
            }
        }

        @Override
        public void c(Layer layer) {
            if (destroyed) {
                return;
            }

            if (textEditLayout != null) {
                textEditLayout.refreshButtons();
            }
        }
    };
    /**
     * Besides refreshing buttons, it re-notifies LayerSelection listeners, which runs
     * layerChangeListener and updateSelection again. All of this is skipped when the edit layout
     * is absent.
     */
    public Layer.v_2 layerStateListener = new Layer.v_2() {
        @Override
        public void a(boolean enable3DSetting) {
            if (destroyed) {
                return;
            }

            if (textEditLayout != null) {
                textEditLayout.refreshButtons();
                LayerSelection.getInstance().notifyListeners();
            }
        }
    };
    /**
     * Created on first use by showChooseLayerMenu and reused afterwards; addLayerToTimeline
     * removes it from the stack when it is on top.
     */
    public OperateChooseLayerLayout chooseLayerLayout;

    /**
     * Setup order matters: the change listener is added before initViews, so that on any
     * RuntimeException or Error, release() can unregister everything added so far. Failures inside
     * release are attached to the original exception as suppressed, and the original is rethrown.
     */
    public EditOperateItemLayout(@NonNull FragmentActivity contex, EditorView editorView, int editMode, MyVideoEditView videoEditView, boolean initialState) {
        super(contex);
        this.activity = contex;
        this.editor = editorView;
        this.editMode = editMode;
        // The cast to long drops fractional milliseconds, so an end time of 4000.7 becomes 4000.
        totalDuration = (long) videoEditView.getComposition().getEndTime();
        if (totalDuration <= 0) {
            totalDuration = 4000;
        }
        this.composition = videoEditView.getComposition();
        this.videoEditView = videoEditView;
        try {
            composition.getChangeListeners().addListener(compositionChangeListener);
            initViews(initialState);
        } catch (RuntimeException | Error e) {
            try {
                release();
            } catch (RuntimeException | Error suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Inflation constructors. No editor, composition or video view is passed, so the fields the
     * main constructor sets keep their defaults when initViews runs.
     */
    public EditOperateItemLayout(Context context, AttributeSet set) {
        super(context, set);
        initViews(true);
    }

    public EditOperateItemLayout(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        initViews(true);
    }

    public static int ceilTimeStep(int stepSec) {
        // Returns the smallest step at or above the argument, which is compared against
        // millisecond values. For example, 1200 gives 2000, 500 gives 500, 0 gives 500, and
        // anything above 60000 falls back to 60000.
        int retVal = 0;
        for (int i = 0; i < TIME_STEPS_MS.length; i++) {
            int timeMs = TIME_STEPS_MS[i];
            if (stepSec <= timeMs) {
                retVal = timeMs;
                break;
            }
        }

        if (retVal == 0) {
            retVal = TIME_STEPS_MS[TIME_STEPS_MS.length - 1];
        }

        return retVal;
    }

    /**
     * Retrieve the next time step, or the largest one if none is greater.
     */
    public static int nextTimeStep(int stepSec) {
        // Uses a strict comparison, so a value equal to a step moves on to the next one: 500 gives
        // 1000 and 1200 gives 2000.
        int retVal = 0;
        for (int i = 0; i < TIME_STEPS_MS.length; i++) {
            int timeMs = TIME_STEPS_MS[i];
            if (stepSec < timeMs) {
                retVal = timeMs;
                break;
            }
        }

        if (retVal == 0) {
            retVal = TIME_STEPS_MS[TIME_STEPS_MS.length - 1];
        }

        return retVal;
    }

    public static int previousTimeStep(int stepSec) {
        // Walks down from the largest step and returns the first one strictly below the argument:
        // 2000 gives 1000 and 1000 gives 500. When none is smaller, the argument comes back
        // unchanged (500 gives 500), which zoomIn uses to detect the bottom step.
        for (int i = TIME_STEPS_MS.length - 1; i >= 0; i--) {
            int timeMs = TIME_STEPS_MS[i];
            if (stepSec > timeMs) {
                return timeMs;
            }
        }

        return stepSec;
    }

    /**
     * Fully rebinds both lists. It is the shared response to composition and layer changes and
     * does nothing after release().
     */
    public final void notifyAdapters() {
        if (destroyed) {
            return;
        }

        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
        if (this.itemOperateListView != null) {
            this.operateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the composition's selected list. snapTimeToAllLayers reads the LayerSelection
     * singleton's list instead.
     */
    private List<Layer> getSelectedLayers() {
        return videoEditView.getComposition().getSelectedLayers();
    }

    /**
     * Builds one range from the layers: the earliest in-point up to the latest end, where the end
     * is the playback end when snapToStartTime is set and the end time otherwise. A time inside
     * the range is returned as is, and a time before it becomes the start. Any other time is
     * pulled to just inside the end.
     */
    public static double snapTimeToLayers(double src, List<Layer> layers, boolean snapToStartTime) {
        if (layers.size() < 1) {
            return src;
        }

        // -1 marks "not set yet", so the first layer always initialises both bounds.
        double startTime = -1;
        double endTime = -1;
        for (Layer child : layers) {
            double layerStart = child.getInPoint();
            if (startTime == -1 || startTime > layerStart) {
                startTime = layerStart;
            }
            double layerEnd = 0.0d;
            if (snapToStartTime) {
                layerEnd = child.getPlaybackEnd();
            } else {
                layerEnd = child.getEndTime();
            }
            if (endTime == -1 || endTime < layerEnd) {
                endTime = layerEnd;
            }
        }

        if (Layer.isTimeInRange(src, startTime, endTime)) {
            return src;
        }

        Layer firstLayer = layers.get(0);
        if (src < startTime) {
            return startTime;
        }

        // Example: layers [1000, 3000] and [2000, 5000] with src 6000 give endTime 5000. If
        // roundToFrame returns 5000, the gap is 0, which is not over 2, so the result is 5000
        // minus one 40 ms frame, 4960.
        double inPoint = firstLayer.roundToFrame(endTime);
        if (endTime - inPoint > 2) {
            return inPoint;
        } else {
            return endTime - firstLayer.getFrameDuration();
        }
    }

    /**
     * Snaps against the LayerSelection singleton's selection. An empty selection returns src
     * unchanged.
     */
    public static double snapTimeToAllLayers(double src, boolean snapToStartTime) {
        List<Layer> layers = LayerSelection.getInstance().getSelectedLayers();
        return snapTimeToLayers(src, layers, snapToStartTime);
    }

    public int computeTimeStep(int duration, int windowSize) {
        // Integer division gives the raw step, with a floor of 1; a windowSize of 0 throws
        // ArithmeticException.
        long step = duration / windowSize;
        if (step < 1) {
            step = 1;
        }

        double endTime = getMinEndTimeOfLayer();
        // When the shortest layer ends before one step, the step shrinks to that end time.
        // Example: duration 4000, window 10 gives 400; a minimum end of 300 makes 300 / 400 = 0,
        // so the step becomes 300.
        if (endTime != duration) {
            if ((long) (endTime / step) < 1) {
                step = (long) endTime;
            }
        }

        // Capped at 10000 before rounding up to a table step, so the result is at most 15000.
        return ceilTimeStep((int) (step > 10000 ? 10000 : step));
    }

    /**
     * Despite its name, this moves the layer to the end of the order. The full order is copied
     * first, so undo restores it with reinsertLayers, and redo calls moveToEnd again.
     */
    public final void toggleLayerLock(Layer layer) {
        List previousOrder = videoEditView.getComposition().getRootModel().copyLayers();
        // An undo entry is recorded only when moveToEnd() returns true. Otherwise nothing is refreshed or
        // recorded.
        if (layer.moveToEnd()) {
            updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            editor.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    layer.moveToEnd();
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }

                @Override
                public void undo() {
                    videoEditView.getComposition().getRootModel().reinsertLayers(previousOrder);
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }
            });
        }
    }

    /**
     * Centres the layer on its adjust parent, or on the composition when it has none, and records
     * what undo needs in the shared action.
     */
    public void alignLayerToReference(Layer layer, LayerAlignAction action) {
        Layer parent = layer.getAdjustParent();
        double time = layer.getCurrentKeyframeTime();
        // A layer counts as new when the getPositionKeyframe lookup at its current time returns null. Undo then
        // calls removePositionKeyframe at that time instead of restoring the saved origin.
        boolean isNewLayer = layer.isPositionAnimated() && layer.getPositionKeyframe(time) == null;
        Point3D origin = layer.getCurrentPosition();
        // align to the parent layer, or to the composition when there is none
        RectF referenceBox = parent != null ? parent.getLayerRect() : editor.getComposition().getBounds();
        // Example: box centre (300, 200) and reference centre (250, 250) give an offset of (50,
        // -50), so (-50, 50) is passed to setPositionInPixels.
        RectF box = layer.getLayerRect();
        // The offset is the distance between the box centre and the reference centre. setPositionInPixels applies
        // its negation, so the layer's centre lands on the reference centre.
        float offsetX = box.centerX() - referenceBox.centerX();
        float offsetY = box.centerY() - referenceBox.centerY();
        layer.setPositionInPixels(new Point3D(-offsetX, -offsetY, 0.0F), Layer.LayerChangedFrom.Other);
        // The saved origin and the isNewLayer flag let undo either restore the old position or
        // drop the keyframe the alignment created.
        action.addOffset(new LayerOffset(layer, offsetX, offsetY, origin.x, origin.y, isNewLayer));
    }

    /**
     * For an AdjustmentLayer with children, the group and each child are cloned and added as one
     * batch recorded with the action manager. Any other layer is cloned alone and recorded with
     * the undo manager.
     */
    public void copyLayer(Layer layer) {
        if (layer instanceof com.airbnb.lottie.model.layer.AdjustmentLayer) {
            com.airbnb.lottie.model.layer.AdjustmentLayer group = (com.airbnb.lottie.model.layer.AdjustmentLayer) layer;
            // An AdjustmentLayer for which ja() is true is refused with a toast and nothing is copied.
            if (group.ja()) {
                ToastUtils.showShortToast(getContext(), R.string.nocopyonhasprecomplayer);
                return;
            }
            // The list Qb returns for the group decides the path; an empty list falls through to
            // the single-layer copy below.
            List<Layer> children = videoEditView.getComposition().getRootModel().Qb(group);
            if (children.size() > 0) {
                // The preview cache is on only for the batch of additions. The finally block turns
                // it off and refreshes the layers even if an add throws.
                videoEditView.getComposition().setPreviewCacheEnabled(true);
                List<Layer> childCopies = new ArrayList<>(children.size());
                com.airbnb.lottie.model.layer.AdjustmentLayer groupCopy = (com.airbnb.lottie.model.layer.AdjustmentLayer) layer.clone();
                for (Layer child : children) {
                    childCopies.add(child.clone());
                }
                try {
                    // Children go in from last to first and the group copy goes in after them;
                    // redo replays the same order, and undo removes the group copy first.
                    for (int i = childCopies.size() - 1; i >= 0; i--) {
                        videoEditView.addExistingLayer(childCopies.get(i));
                    }
                    videoEditView.addExistingLayer(groupCopy);
                } finally {
                    videoEditView.getComposition().setPreviewCacheEnabled(false);
                    videoEditView.getComposition().getRootModel().refreshLayers();
                }
                editor.getActionManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        for (int i = childCopies.size() - 1; i >= 0; i--) {
                            videoEditView.addExistingLayer(childCopies.get(i));
                        }
                        videoEditView.addExistingLayer(groupCopy);
                    }

                    @Override
                    public void undo() {
                        videoEditView.removeLayer(groupCopy);
                        for (Layer child : childCopies) {
                            videoEditView.removeLayer(child);
                        }
                    }
                });
                return;
            }
        }
        // This path is for a non-AdjustmentLayer layer, or an AdjustmentLayer with no children.
        Layer copy = layer.clone();
        if (copy != null) {
            videoEditView.addExistingLayer(copy);
            // The copy is selected and both lists are scrolled to the top row.
            scrollToLayer(copy, 0);
            // The time is read from the original layer, not the copy. Redo and undo both set the
            // zoom through layer.toTimelineTime of that saved value.
            double timeOnCopy = layer.getCompositionTime();
            editor.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    editor.setZoom(layer.toTimelineTime(timeOnCopy));
                    videoEditView.addExistingLayer(copy);
                    scrollToLayer(copy, 0);
                }

                @Override
                public void undo() {
                    editor.setZoom(layer.toTimelineTime(timeOnCopy));
                    removeLayer(copy);
                }
            });
        }
    }

    /**
     * The removal runs inside the editor's edit transaction, not immediately on the caller's
     * stack.
     */
    public void deleteLayers(List<Layer> layers) {
        editor.getTransactionRunner().runEditTransaction(() -> deleteLayersNow(layers));
    }

    public final void deleteLayersNow(List<Layer> layers) {
        // Transition links touching the deleted layers are collected before any removal, so undo
        // can reapply them with applyLinks.
        Map<Layer, TransitionPlanner.Transition> transitions = ImageLayerTransitions.collectRemovedLinks(layers);
        List<Pair<Layer, Layer>> previousPairs = new ArrayList<>(layers.size());
        for (Layer layer : layers) {
            // Each layer's getPreviousLayer() predecessor is recorded before removal. Undo reinserts the layer
            // after that predecessor, or at index 0 when there is none.
            Layer prev = layer.getPreviousLayer();
            // Per-layer removal skips selection refresh and the removed notification; one
            // updateSelection runs after the whole batch.
            removeLayer(layer, false, false);
            // When the layer has an getAdjustParent() value, that value's count is lowered by one. Undo raises
            // it again.
            if (layer.getAdjustParent() != null) {
                layer.getAdjustParent().va(layer.getAdjustParent().ga() - 1, true);
            }
            previousPairs.add(new Pair<>(layer, prev));
        }
        // refreshLayers() runs once after the whole batch instead of once per removed layer.
        videoEditView.getComposition().getRootModel().refreshLayers();
        updateSelection(videoEditView.getComposition().getSelectedLayers());
        // The undo entry receives the same layer list and predecessor pairs; its perform repeats
        // the removal for redo.
        editor.getUndoManager().add(new LayerMoveAction(layers, previousPairs, transitions));
    }

    /**
     * moveDown returns a non-negative value on success. -6 shows the "already at the bottom of the
     * adjust layer" toast, and any other negative result is ignored without a message.
     */
    public final void lowerLayer(Layer layer) {
        // The whole layer order is copied before moving, so undo restores it in one reinsertLayers
        // call instead of moving the layer back.
        List previousOrder = videoEditView.getComposition().getRootModel().copyLayers();
        int result = layer.moveDown();
        if (result >= 0) {
            updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            editor.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    layer.moveDown();
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }

                @Override
                public void undo() {
                    videoEditView.getComposition().getRootModel().reinsertLayers(previousOrder);
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }
            });
            return;
        }
        if (result == -6) {
            Toast.makeText(getContext(), R.string.layerseq_alreadybottomofadjust, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Raises (or lowers) the layer step by step as far as it goes, as one undoable change.
     */
    public final void moveLayerToEdge(Layer layer, boolean top) {
        // The order is copied before stepping. Zero steps means the layer was already at that
        // edge, so nothing is refreshed or recorded.
        List previousOrder = videoEditView.getComposition().getRootModel().copyLayers();
        if (stepLayerToEdge(layer, top) == 0) {
            return;
        }
        updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
        editor.getUndoManager().add(new UserAction() {
            @Override
            public void perform() {
                // Redo steps again until the move fails, so it reaches the edge of whatever order
                // exists at redo time.
                stepLayerToEdge(layer, top);
                updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            }

            @Override
            public void undo() {
                videoEditView.getComposition().getRootModel().reinsertLayers(previousOrder);
                updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            }
        });
    }

    /**
     * Number of steps the layer moved up (or down) before it could go no further.
     */
    public static int stepLayerToEdge(Layer layer, boolean top) {
        // Counts successful moves until moveUp or moveDown returns a negative value. Example: a
        // layer two below the top moves up twice, then the third call fails, giving 2. The loop
        // relies on the move eventually failing.
        int steps = 0;
        while ((top ? layer.moveUp() : layer.moveDown()) >= 0) {
            steps++;
        }
        return steps;
    }

    /**
     * The label and thumb update first. The editor zoom and the external listener are told only
     * when the time differs from the composition's current time, so re-seeking to the current time
     * notifies no one.
     */
    public void setCurrentTimeAndSeek(double time) {
        updateCurrentTimeLabel(time);
        seekToTimeInternal(time);

        if (time != getCurrentCompTime()) {
            editor.setZoom(time);
            if (seekBarListener != null) {
                seekBarListener.onTimeChanged(time);
            }
        }
    }

    /**
     * Moves the layer to the start of the order with the same snapshot-and-restore undo as
     * toggleLayerLock. Nothing is recorded when moveToStart returns false.
     */
    public final void toggleLayerSolo(Layer layer) {
        List previousOrder = videoEditView.getComposition().getRootModel().copyLayers();
        if (layer.moveToStart()) {
            updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            editor.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    layer.moveToStart();
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }

                @Override
                public void undo() {
                    videoEditView.getComposition().getRootModel().reinsertLayers(previousOrder);
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }
            });
        }
    }

    /**
     * moveUp returns a non-negative value on success. -4 shows the "already at the top of the
     * adjust layer" toast; any other failure is silent.
     */
    public final void raiseLayer(Layer layer) {
        List previousOrder = videoEditView.getComposition().getRootModel().copyLayers();
        int result = layer.moveUp();
        if (result >= 0) {
            updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            editor.getUndoManager().add(new UserAction() {
                @Override
                public void perform() {
                    layer.moveUp();
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }

                @Override
                public void undo() {
                    videoEditView.getComposition().getRootModel().reinsertLayers(previousOrder);
                    updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
                }
            });
            return;
        }
        if (result == -4) {
            Toast.makeText(getContext(), R.string.layerseq_alreadytopofadjust, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This also stores the list in lastSelectedLayers, which the head-tail align action reads
     * later. An Scene3DLayer single selection gets an empty menu, and a null list returns an empty menu.
     */
    public List<NamedEntry> createTopMenuItems(List<Layer> layerList) {
        lastSelectedLayers = layerList;
        topMenuItems.clear();
        if (lastSelectedLayers != null) {
            boolean inShowOrHide = editor.getComposition().getRootModel().lc();
            // Single selection menu: delete, delete-all for an AdjustmentLayer, fine tuning, copy,
            // hide or show others, order and add parent. Multi-selection menu: delete, delete-all
            // when any AdjustmentLayer is included, fine tuning, order mode, head-tail align and
            // hide or show others.
            if (lastSelectedLayers.size() == 1) {
                Layer layer = lastSelectedLayers.get(0);
                if (layer instanceof Scene3DLayer) {
                    return topMenuItems;
                }
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.delete), deleteAction));
                if (layer instanceof com.airbnb.lottie.model.layer.AdjustmentLayer) {
                    topMenuItems.add(new NamedEntry(getContext().getString(R.string.deletealllayers), new ActionCallback<NamedEntry>() {
                        @Override
                        public void doAction(NamedEntry obj) {
                            deleteSelectedLayersWithChildren();
                        }
                    }));
                }
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.fine_tuning), textEditAction));
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.ui_copy), copyAction));
                // The toggle's first label follows the root model's lc() state, and
                // hideOthersAction relabels it after each use.
                if (!inShowOrHide) {
                    topMenuItems.add(new ToggleOthersMenuItem(getContext().getString(R.string.ui_hideothers), hideOthersAction));
                } else {
                    topMenuItems.add(new ToggleOthersMenuItem(getContext().getString(R.string.ui_showothers), hideOthersAction));
                }
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.order), orderAction));
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.topmenu_addparent), addParentAction));
            } else if (lastSelectedLayers.size() > 1) {
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.delete), deleteAction));
                if (hasGroupLayer(lastSelectedLayers)) {
                    topMenuItems.add(new NamedEntry(getContext().getString(R.string.deletealllayers), new ActionCallback<NamedEntry>() {
                        @Override
                        public void doAction(NamedEntry obj) {
                            deleteSelectedLayersWithChildren();
                        }
                    }));
                }
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.fine_tuning), textEditAction));
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.topmenu_ordermode), orderModeAction));
                topMenuItems.add(new NamedEntry(getContext().getString(R.string.topmenu_head_tail_align), headTailAlignAction));
                if (!inShowOrHide) {
                    topMenuItems.add(new ToggleOthersMenuItem(getContext().getString(R.string.ui_hideothers), hideOthersAction));
                } else {
                    topMenuItems.add(new ToggleOthersMenuItem(getContext().getString(R.string.ui_showothers), hideOthersAction));
                }
            }
            // Position align is added for any non-null list, so an empty selection yields a menu
            // with this one entry.
            topMenuItems.add(new NamedEntry(getContext().getString(R.string.ui_posalign), alignPositionAction));
        }
        return topMenuItems;
    }

    public final void initViews(boolean initialState) {
        // The views, both adapters and the listeners are created in this order: the timeline
        // adapter comes from refreshTimeline, and bindListeners needs both lists to exist.
        View.inflate(getContext(), R.layout.video_editor_operate_item_view, this);
        currentTimeText = findViewById(R.id.cur_time);
        videoSeekBar = findViewById(R.id.seekBar);
        overScrollerView = findViewById(R.id.over_scroller_view);
        rulerView = findViewById(R.id.ruler_view);
        zoomOutButton = findViewById(R.id.reduce_bt);
        zoomInButton = findViewById(R.id.add_bt);
        lineSeekBar = findViewById(R.id.lineseekbar);
        lineSeekBar.setOnLeftAndRightButtonListener(new MyLineSeekBar.LineSeekBarListener() {
            @Override
            public void onLeftButtonClick() {
                seekToPreviousKeyframe();
            }

            @Override
            public void onRightButtonClick() {
                seekToNextKeyframe();
            }
        });
        int padding = rulerView.leftOffset;
        // The thumb's minimum offset equals the ruler's left offset, so the thumb cannot sit left
        // of the ruler's zero mark.
        videoSeekBar.setMinThumbOffset(padding);
        lineSeekBar.setProgress(videoSeekBar.getmCurProgress());

        itemListView = (RecyclerView) findViewById(R.id.item_list);
        itemOperateListView = (RecyclerView) findViewById(R.id.item_operate_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        itemListView.setLayoutManager(layoutManager);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getContext());
        layoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        itemOperateListView.setLayoutManager(layoutManager1);
        itemAdapter = new LayerListAdapter(getContext(), composition, editor);
        itemListView.setAdapter(itemAdapter);
        refreshTimeline();
        bindListeners();
        // With initialState set, the layer chooser opens 300 ms later. Otherwise the thumb is
        // placed at the current time after the first layout pass, and the layout listener removes
        // itself so it runs only once.
        if (initialState) {
            ThreadPools.postOnMainWithDelay(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    showChooseLayerMenu();
                }
            }, 300L);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (destroyed) {
                        return;
                    }

                    seekToTime(getCurrentCompTime());
                }
            });
        }

        // Composition and selection listeners are registered only after every view and adapter
        // they touch exists.
        registerCompositionListeners();
        ensureTextEditLayout();
    }

    public void bindListeners() {
        zoomOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });
        zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });
        // Dragging stops preview at the start, updates the label while moving, and seeks only at
        // drag end.
        videoSeekBar.setListener(new MyVideoSeekBar.VideoSeekListener() {
            @Override
            public void onDragEnd(float percent) {
                onSeekBarDragged(percent);
            }

            @Override
            public void onDragStart() {
                // stop preview
                NotificationCenter.postNotification("AnimationStopPreview", null);
            }

            @Override
            public void onProgressChanged(float percent, boolean fromUser) {
                onSeekBarScrubbed(percent, fromUser);
            }
        });

        videoSeekBar.setmOnOnTouchEndListener(new MyVideoSeekBar.VideoTouchListener() {
            // When the thumb is pushed against either edge, the timeline auto-scrolls 5 dp per
            // step in that direction until the touch stops.
            @Override
            public void onMaxReached() {
                overScrollerView.startAutoScroll(AppUtils.dpToPxWithContext(5, getContext()));
            }

            @Override
            public void onMinReached() {
                overScrollerView.startAutoScroll(-AppUtils.dpToPxWithContext(5, getContext()));
            }

            @Override
            public void onStop() {
                overScrollerView.stopAutoScroll(true);
            }
        });

        overScrollerView.setScrollViewListener(new ObservableLinearLayout.OnScrollChangedListener() {
            @Override
            public void onScrollChanged2(ObservableLinearLayout who, int x, int y, int oldx, int oldy) {
                // Programmatic scrolls clear autoScrollEnabled, so only user scrolling triggers
                // the seek logic.
                if (!autoScrollEnabled) {
                    return;
                }

                onTimelineScrolled();
            }
        });
        overScrollerView.setOnTouchUpListener(new MyOverScrollerView.OnTouchUpListener() {
            @Override
            public boolean onTouchUp() {
                if (videoEditView.previewing) {
                    return false;
                }
                return false;
            }
        });

        currentTimeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the time label opens a duration dialog starting at the current time. The
                // chosen value is snapped to a frame before use.
                DurationDialog.show(activity, editMode, (float) editor.getComposition().getFrameDuration(), true, editor.getComposition().getCurrentTime(), new ActionCallback<Double>() {
                    @Override
                    public void doAction(Double value) {
                        double time = editor.getComposition().snapToFrame(value);
                        editor.setZoom(time);
                        // false means either nothing is selected or the time already lay inside
                        // the selection. In both cases the thumb is moved directly, capped at
                        // totalDuration.
                        if (seekToTimeIfSelected(time)) {
                            return;
                        }

                        seekToTimeInternal(time > totalDuration ? totalDuration : time);
                    }
                });
            }
        });

        itemListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrolling = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Forwards this list's scroll to the other list unless this scroll was itself
                // forwarded. Example: with both lists at scrollY 0, dy = 30 scrolls the timeline
                // list by 30.
                if (!syncingOperateScroll && (dx != 0 || dy != 0)) {
                    // keep same alignment
                    int scrollx = itemListView.getScrollX() + dx - itemOperateListView.getScrollX();
                    int scrolly = itemListView.getScrollY() + dy - itemOperateListView.getScrollY();

                    syncingItemScroll = true;
                    itemOperateListView.scrollBy(scrollx, scrolly);
                    syncingItemScroll = false;
                }
            }
        });

        itemOperateListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrolling = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        scrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The mirror of the name list's listener: the timeline list's scroll is forwarded
                // to the name list, and syncingOperateScroll stops the echo.
                if (!syncingItemScroll && (dx != 0 || dy != 0)) {
                    // keep same alignment
                    int scrollx = itemOperateListView.getScrollX() + dx - itemListView.getScrollX();
                    int scrolly = itemOperateListView.getScrollY() + dy - itemListView.getScrollY();

                    syncingOperateScroll = true;
                    itemListView.scrollBy(scrollx, scrolly);
                    syncingOperateScroll = false;
                }
            }
        });
    }

    /**
     * Skipped after release(), so nothing is added that release() would not remove. release()
     * unregisters all four listeners.
     */
    public void registerCompositionListeners() {
        if (destroyed) {
            return;
        }

        composition.getPlayListeners().addListener(playStateListener);
        composition.getSelectionListeners().addListener(layerListListener);
        composition.getCountListeners().addListener(timeChangeListener);
        LayerSelection.getInstance().getListeners().addListener(layerChangeListener);
    }

    public int computeRulerStep() {
        // While the duration is unchanged, the cached step is returned and the ruler view is left
        // as it is.
        if (cachedRulerDuration == null || cachedRulerDuration != totalDuration) {
            cachedRulerDuration = totalDuration;
        } else {
            return rulerStep;
        }

        // w is the usable ruler width in pixels and count is how many 40 dp cells fit in it. For
        // example, w = 800 px with 40 dp = 120 px gives count 6.
        int w = BitmapUtils.getScreenSize(getContext()).width
                - AppUtils.dpToPxWithContext(RulerView.DEFAULT_PADDING_DP + 57 + MyVideoSeekBar.thumbWidthDp / 2, getContext());
        int count = w / AppUtils.dpToPxWithContext(40, getContext());
        // Automatic step: duration per cell, replaced by manualStepMs when set, at least 1,
        // shortened to the smallest layer end when that end is under one step, capped at 10000 and
        // rounded up to a table step. Example: 4000 / 6 ≈ 667, which rounds up to 1000.
        if (!manualZoom) {
            double step = totalDuration / count;
            if (manualStepMs > 0) {
                step = manualStepMs;
            }
            if (step < 1) {
                step = 1;
            }
            double endTime = getMinEndTimeOfLayer();
            if (endTime != totalDuration && (endTime / step) < 1) {
                step = endTime;
            }

            rulerStep = ceilTimeStep((int) (step > 10000 ? 10000 : step));
        }

        double duration = totalDuration / (float) rulerStep;

        // adjust
        if (duration < 1) {
            int step = computeTimeStep((int) totalDuration, count);

            rulerStep = step;
            if (manualZoom) {
                manualStepMs = step;
            }

            duration = (totalDuration) / (float) rulerStep;
            if (duration < 1) {
                duration = 1;
            }
        }

        // Frame mode applies when the step is 1, or in automatic mode when the whole timeline is
        // shorter than one step. Ranges are then counted in frames: 8000 ms at 40 ms per frame
        // gives an end range of 200.
        if ((manualZoom && rulerStep == 1) || (manualZoom == false && totalDuration > 0 && totalDuration < rulerStep) || rulerStep == 1) {
            // frame-based ruler
            rulerView.setmIndicateRange(1);
            rulerView.setmEndRange((totalDuration + durationSnapshot) / composition.getFrameDuration());
            rulerView.setmPaddingScale(paddingScale);

            double pointRuleWidth = composition.getRootModel().getInOutDuration() / composition.getFrameDuration();

            if (totalDuration / rulerStep < count && pointRuleWidth != 0) {
                // Tick spacing is the width per step divided by ten ticks, minus 1 dp. It uses the
                // real step count when fewer steps than cells fit and falls back to the cell count
                // otherwise.
                rulerView.setIndicatePadding((w / pointRuleWidth) / 10.0 - AppUtils.dpToPxWithContext(1, getContext()));
            } else {
                rulerView.setIndicatePadding((w / count) / 10.0f - AppUtils.dpToPxWithContext(1, getContext()));
            }
        } else {
            // In millisecond mode, the indicate range is a tenth of the step, so a 1000 ms step
            // gives 100.
            rulerView.setmIndicateRange(rulerStep / 10);
            rulerView.setmEndRange(durationSnapshot + totalDuration);
            if (totalDuration / rulerStep < count && duration != 0) {
                rulerView.setIndicatePadding((w / duration) / 10.0 - AppUtils.dpToPxWithContext(1, getContext()));
            } else {
                rulerView.setIndicatePadding((w / count) / 10.0f - AppUtils.dpToPxWithContext(1, getContext()));
            }

            rulerView.setmPaddingScale(paddingScale);
        }

        return rulerStep;
    }

    public void refreshTimeline() {
        // The snapshot is taken before computeRulerStep, which reads it when setting the ruler's
        // end range.
        durationSnapshot = totalDuration;
        int duration = computeRulerStep();
        double endTime = editor.getComposition().getCurrentTime();
        // && binds tighter than ||, so frame labels are used when the timeline is shorter than one
        // step, or whenever the step is 1.
        if (totalDuration > 0 && totalDuration < duration || duration == 1) {
            long frameAt = (long) Layer.nearestFrameIndex(endTime, (float) composition.getFrameDuration());
            String text = rulerView.formatTimecode(frameAt);
            currentTimeText.setText(text);
        } else {
            String text = rulerView.formatTimecode(editor.getComposition().getCurrentTime());
            currentTimeText.setText(text);
        }

        overScrollerView.setmMinimumScroll(0);
        overScrollerView.setmMaximumScroll(rulerView.getmInnerWidth());
        // The timeline adapter is created on the first call and keeps its selection listener.
        // Later calls only push the new offset and width and move the thumb back to the current
        // time.
        if (operateAdapter == null) {
            operateAdapter = new LayerTimelineAdapter(getContext(), durationSnapshot, rulerView.getmInnerWidth(), rulerView.leftOffset, rulerView.rightOffset, composition, editor);
            operateAdapter.setSeekAction(new ActionCallback<Double>() {
                @Override
                public void doAction(Double arg) {
                    updateCurrentTimeLabel(arg);
                }
            });
            itemOperateListView.setAdapter(operateAdapter);
            operateAdapter.setSelectionListener(new LayerTimelineAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(Layer layer, boolean selected, int index) {
                    // The current time is snapped against the existing selection first, then the
                    // tapped layer becomes the only selection, or the selection is cleared.
                    double time = getCurrentCompTime();
                    seekToTimeIfSelected(time);
                    if (selected) {
                        LayerSelection.getInstance().selectOnly(layer);
                    } else {
                        LayerSelection.getInstance().clearSelection();
                    }
                }
            });
        } else {
            operateAdapter.setTimeOffset(durationSnapshot);
            operateAdapter.setPixelWidth(rulerView.getmInnerWidth());
            seekToTimeInternal(endTime);
        }

        // The maximum scroll is reset to the adapter's item width, and the timeline list is made
        // exactly that wide, so the scroller and rows cover the same span.
        overScrollerView.setmMaximumScroll(operateAdapter.itemWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemOperateListView.getLayoutParams();
        layoutParams.width = operateAdapter.itemWidth();
        itemOperateListView.setLayoutParams(layoutParams);
    }

    /**
     * Creates the edit panel once and wires its callbacks to this class's undoable reorder and
     * copy methods.
     */
    public void ensureTextEditLayout() {
        if (textEditLayout != null) {
            return;
        }

        textEditLayout = new OperateTextLayerEditLayout(activity, editor, editMode, videoEditView);
        textEditLayout.setTotalDuration(totalDuration);
        textEditLayout.setOnShowRunnable(new Runnable() {
            @Override
            public void run() {
                double time = getCurrentCompTime();

                seekToTimeInternal(snapTimeToAllLayers(time, true));
                // Back on top (a panel above it closed): the layer's menu, hidden while covered, shows again.
                editor.setTopMenuItems(createTopMenuItems(getSelectedLayers()));
            }
        });
        textEditLayout.setiUpdateLayerListener(new OperateTextLayerEditLayout.LayerOrderListener() {
            // Told of a layer whose content changed (its document, its colours): its rows are
            // brought up to date; the layer stays.
            @Override
            public void removeLayer(Layer layer) {
                updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
            }

            // Each reorder request goes through the methods above, so it refreshes rows and
            // records an undo entry like a direct call.
            @Override
            public void moveLayerUp(Layer layer) {
                raiseLayer(layer);
            }

            @Override
            public void moveLayerDown(Layer layer) {
                lowerLayer(layer);
            }

            @Override
            public void moveLayerToTop(Layer layer) {
                moveLayerToEdge(layer, true);
            }

            @Override
            public void copyLayer(Layer layer) {
                // The outer class is named explicitly because a plain copyLayer(layer) here would
                // call this anonymous class's own method again.
                EditOperateItemLayout.this.copyLayer(layer);
            }

            @Override
            public void moveLayerToBottom(Layer layer) {
                moveLayerToEdge(layer, false);
            }
        });
    }

    public void onLayoutUpdated() {
    }

    /**
     * Adds no layer itself. It records the undo entry whose redo re-adds and reselects the layer
     * and whose undo removes it, then closes the chooser if it is on top and selects the layer.
     */
    public void addLayerToTimeline(final Layer layer) {
        // The time is captured now, so undo and redo restore the zoom to the moment the layer was
        // added.
        double timeOnAdd = layer.getCurrentKeyframeTime();
        editor.getUndoManager().add(new UserAction() {
            @Override
            public void perform() {
                editor.setZoom(layer.toTimelineTime(timeOnAdd));
                videoEditView.addExistingLayer(layer);
                scrollToLayer(layer, 0);
            }

            @Override
            public void undo() {
                editor.setZoom(layer.toTimelineTime(timeOnAdd));
                removeLayer(layer);
            }
        });

        if (editor.getViewStack().getTop() == chooseLayerLayout) {
            editor.getViewStack().remove(chooseLayerLayout);
        }

        updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
        itemListView.scrollToPosition(0);
        itemOperateListView.scrollToPosition(0);

        LayerSelection.getInstance().selectOnly(layer);
    }

    /**
     * The rows are refreshed before scrolling, so the position exists in both lists, and the layer
     * then becomes the only selection.
     */
    public void scrollToLayer(Layer layer, int position) {
        updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
        itemListView.scrollToPosition(position);
        itemOperateListView.scrollToPosition(position);

        LayerSelection.getInstance().selectOnly(layer);
    }

    public void zoomIn() {
        // The time and the thumb's on-screen position are captured before rescaling, so
        // scrollTimelineToTime can place the thumb back at the same time afterwards.
        double timeSecs = getCurrentCompTime();
        int pos = getSeekBarPos();
        int paddingScale = rulerView.getmPaddingScale();
        manualZoom = true;
        // At padding scale 1, zooming in only switches to scale 2 with the same step. At frame
        // level, indicate range 1, there is nothing further, and manualZoom stays set.
        if (paddingScale == 1) {
            if (rulerView.getmIndicateRange() == 1) {
                return;
            }

            this.paddingScale = 2;
            rulerView.setmPaddingScale(2);
        } else {
            // At scale 2, the current step is ten times the indicate range. The next smaller table
            // step is used at scale 1; for example, 2000 becomes 1000. At 500 there is none
            // smaller, so the ruler switches to frames and the label shows a frame index.
            int indicateRange = rulerView.getmIndicateRange() * 10;
            int nextTimeStep = previousTimeStep(indicateRange);
            if (nextTimeStep == indicateRange) {
                rulerView.setmIndicateRange(1);
                rulerStep = 1;
                rulerView.setmEndRange((long) ((totalDuration + durationSnapshot) / composition.getFrameDuration()));
                rulerView.setmPaddingScale(1);
                manualStepMs = 1;
                this.paddingScale = 1;
                long frameAt = (long) Layer.nearestFrameIndex(editor.getComposition().getCurrentTime(), (float) composition.getFrameDuration());
                String text = rulerView.formatTimecode(frameAt);
                currentTimeText.setText(text);
            } else {
                this.manualStepMs = nextTimeStep;
                this.paddingScale = 1;
                rulerView.setmIndicateRange(nextTimeStep / 10);
                rulerStep = nextTimeStep;
                rulerView.setmPaddingScale(1);
            }
        }

        // After any ruler change, the adapter width, the scroll bounds and the list width are
        // refreshed together so all three match.
        overScrollerView.setmMinimumScroll(0);
        operateAdapter.setPixelWidth(rulerView.getmInnerWidth());
        overScrollerView.setmMaximumScroll(operateAdapter.itemWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemOperateListView.getLayoutParams();
        layoutParams.width = operateAdapter.itemWidth();
        itemOperateListView.setLayoutParams(layoutParams);

        seekToTimeInternal(timeSecs);
        scrollTimelineToTime(timeSecs, pos);
    }

    public void seekToNextKeyframe() {
        // A negative result from the composition becomes 0, then it is snapped into the selected
        // layers' range before seeking.
        double time = editor.getComposition().nextSelectedKeyframeTime(null);
        time = time < 0 ? 0 : time;
        time = snapTimeToAllLayers(time, true);
        seekToTimeInternal(time);
        editor.setZoom(time);

        // The preview refresh is posted to the main thread, so it runs after the current seek has
        // been handled.
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                editor.refreshPreview();
            }
        });
    }

    /**
     * The mirror of seekToNextKeyframe, stepping to the previous selected keyframe with the same
     * clamping and snapping.
     */
    public void seekToPreviousKeyframe() {
        double time = editor.getComposition().prevSelectedKeyframeTime(null);
        time = time < 0 ? 0 : time;
        time = snapTimeToAllLayers(time, true);
        seekToTimeInternal(time);
        editor.setZoom(time);

        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                editor.refreshPreview();
            }
        });
    }

    /**
     * Each selected AdjustmentLayer contributes the list returned by its ea(), and the adjustment
     * layer itself is not put in the list. Other layers are deleted as they are. The result goes
     * through the same undoable delete.
     */
    public void deleteSelectedLayersWithChildren() {
        List<Layer> selectedLayers = getSelectedLayers();
        if (selectedLayers.size() < 1) {
            return;
        }

        List<Layer> delLayers = new ArrayList<>();
        for (Layer layer : selectedLayers) {
            if (layer instanceof com.airbnb.lottie.model.layer.AdjustmentLayer) {
                List<Layer> children = ((com.airbnb.lottie.model.layer.AdjustmentLayer) layer).ea();
                delLayers.addAll(children);
                continue;
            }
            delLayers.add(layer);
        }

        deleteLayers(delLayers);
    }

    public void release() {
        // Idempotent. destroyed is set first, so callbacks already queued return at their own
        // checks.
        if (destroyed) {
            return;
        }

        destroyed = true;
        LayerSelection.getInstance().getListeners().removeListener(layerChangeListener);
        if (composition != null) {
            composition.getChangeListeners().removeListener(compositionChangeListener);
            composition.getPlayListeners().removeListener(playStateListener);
            composition.getSelectionListeners().removeListener(layerListListener);
            composition.getCountListeners().removeListener(timeChangeListener);
            composition.removeFrameListener(frameListener);
        }

        // Each tracked pair is removed through its dispatcher; the unchecked cast holds because
        // trackListener stores matching types.
        for (Map.Entry<Object, Object> entry : trackedListeners.entrySet()) {
            ((ActionDispatcher<Object>) entry.getKey()).removeListener(entry.getValue());
        }
        trackedListeners.clear();
        if (textEditLayout != null) {
            textEditLayout.release();
        }
        if (itemAdapter != null) {
            itemAdapter.dispose();
        }

        if (operateAdapter != null) {
            operateAdapter.release();
        }
    }

    /**
     * The scale factor is not used; the timeline rows are simply rebound.
     */
    public void onTimelineScaleChanged(float scaleFactor) {
        if (operateAdapter != null) {
            operateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The timeline adapter reloads all layers, while the name adapter gets only the changed ones.
     */
    public void updateLayerAdapters(List<Layer> updateLayers) {
        operateAdapter.refreshLayers();
        itemAdapter.updateLayers(updateLayers);
    }

    public void onTimelineScrolled() {
        NotificationCenter.postNotification("AnimationStopPreview", null);
        // The label shows the thumb line's time snapped into the selection. The real seek waits
        // for the debounced seekUpdateRunnable.
        double time = snapTimeToAllLayers(getLineTime(), true);
        setCurrentTimeText(time);
        ThreadPools.removeCallbacks(seekUpdateRunnable);
        ThreadPools.postOnMainWithDelay(seekUpdateRunnable, 200L);
        if (seekBarListener != null) {
            seekBarListener.onTimeChanged(time);
        }
    }

    public void zoomOut() {
        // The reverse of zoomIn. The sequence runs (1000 ms, scale 1), then (2000, 2), then (2000,
        // 1), then (5000, 2), capped at the 60000 step. From frame level, it goes to the 500 ms
        // step at scale 2 and the end range in milliseconds.
        double timeSecs = getCurrentCompTime();
        int pos = getSeekBarPos();
        manualZoom = true;
        if (rulerView.getmPaddingScale() == 1) {
            int indicateRange = rulerView.getmIndicateRange();
            if (indicateRange == 1) {
                rulerView.setmEndRange(totalDuration + durationSnapshot);
                int nextTimeStep = nextTimeStep(indicateRange * 10);
                rulerView.setmIndicateRange(nextTimeStep / 10);
                rulerStep = nextTimeStep;
                rulerView.setmPaddingScale(2);
                manualStepMs = 1;
                paddingScale = 2;
            } else {
                int nextTimeStep = nextTimeStep(indicateRange * 10);
                manualStepMs = nextTimeStep;
                paddingScale = 2;
                rulerView.setmIndicateRange(nextTimeStep / 10);
                rulerStep = nextTimeStep;
                rulerView.setmPaddingScale(2);
            }
        } else {
            rulerView.setmPaddingScale(1);
            paddingScale = 1;
        }

        overScrollerView.setmMinimumScroll(0);
        operateAdapter.setPixelWidth(rulerView.getmInnerWidth());
        overScrollerView.setmMaximumScroll(operateAdapter.itemWidth());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemOperateListView.getLayoutParams();
        layoutParams.width = operateAdapter.itemWidth();
        itemOperateListView.setLayoutParams(layoutParams);
        // After zooming out, the content can be narrower than the current scroll. The view then
        // jumps to the ruler's inner width with the scroll listener muted.
        if (overScrollerView.getScrollX() > overScrollerView.getMaximumScroll()) {
            autoScrollEnabled = false;
            overScrollerView.scrollTo(rulerView.getmInnerWidth(), 0);
            autoScrollEnabled = true;
        }

        seekToTimeInternal(timeSecs);
        scrollTimelineToTime(timeSecs, pos);
    }

    public double getCurrentCompTime() {
        getSelectedLayers();
        return editor.getComposition().getCurrentTime();
    }

    public double getCurrentRullerTime() {
        return getLineTime();
    }

    public List<NamedEntry> getCurrentSelectedLayerTopMenuItems() {
        return createTopMenuItems(getSelectedLayers());
    }

    /**
     * The thumb's x in ruler content coordinates: the scroll offset plus the thumb's offset in the
     * visible area.
     */
    public int getLineLocation() {
        return overScrollerView.getScrollX() + videoSeekBar.mThumbOffset;
    }

    /**
     * Builds the chooser entries in display order. The precomp entry appears only when the
     * composition has 3D layers, and the pure 3D and particle entries require membership,
     * otherwise showing a tip dialog.
     */
    public List<OperateChooseLayerLayout.MenuItem2> getMenuItems() {
        ArrayList<OperateChooseLayerLayout.MenuItem2> list = new ArrayList<>();
        OperateChooseLayerLayout.MenuItem2 resourceItem = new OperateChooseLayerLayout.MenuItem2();
        resourceItem.title = (String) getResources().getText(R.string.addlayer_resource);
        resourceItem.iconRes = R.drawable.add_res;
        resourceItem.action = new Runnable() {
            @Override
            public void run() {
                // The resource, transition, pure 3D and particle entries pop the chooser before
                // acting; the precomp, text, shape and adjustment entries leave it open.
                editor.getViewStack().pop();
                if (layerMenuListener != null) {
                    layerMenuListener.onAddResource();
                }
            }
        };
        list.add(resourceItem);
        if (videoEditView.getComposition().has3DLayers()) {
            OperateChooseLayerLayout.MenuItem2 precompItem = new OperateChooseLayerLayout.MenuItem2();
            precompItem.title = (String) getResources().getText(R.string.calvivo_precomp);
            precompItem.iconRes = R.drawable.add_precom;
            precompItem.action = new Runnable() {
                @Override
                public void run() {
                    if (layerMenuListener != null) {
                        layerMenuListener.onAddPrecomp();
                    }
                }
            };
            list.add(precompItem);
        }
        OperateChooseLayerLayout.MenuItem2 textItem = new OperateChooseLayerLayout.MenuItem2();
        textItem.title = (String) getResources().getText(R.string.text);
        textItem.iconRes = R.drawable.layer_text;
        textItem.action = new Runnable() {
            @Override
            public void run() {
                InputDialogs.show(activity, editMode, "", 1, false, new TextInputCallback() {
                    @Override
                    public void onInput(Object text, Object textSize, Object showVideo) {
                        // Each value arrives as Object. A failed cast is swallowed and no text
                        // layer is requested, and showProgress is always passed as true.
                        try {
                            String textValue = (String) text;
                            int sizeValue = (Integer) textSize;
                            boolean showVideoValue = (Boolean) showVideo;
                            if (layerMenuListener != null) {
                                layerMenuListener.onAddText(textValue, sizeValue, true, showVideoValue);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        list.add(textItem);
        OperateChooseLayerLayout.MenuItem2 colorItem = new OperateChooseLayerLayout.MenuItem2();
        colorItem.title = (String) getResources().getText(R.string.color_layer);
        colorItem.iconRes = R.drawable.layer_color;
        colorItem.action = new Runnable() {
            @Override
            public void run() {
                showColorLayerPicker();
            }
        };
        list.add(colorItem);
        OperateChooseLayerLayout.MenuItem2 shapeItem = new OperateChooseLayerLayout.MenuItem2();
        shapeItem.title = (String) getResources().getText(R.string.shape);
        shapeItem.iconRes = R.drawable.layer_shape;
        shapeItem.action = new Runnable() {
            @Override
            public void run() {
                if (layerMenuListener != null) {
                    layerMenuListener.onAddShape();
                }
            }
        };
        list.add(shapeItem);
        OperateChooseLayerLayout.MenuItem2 adjustmentItem = new OperateChooseLayerLayout.MenuItem2();
        adjustmentItem.title = (String) getResources().getText(R.string.adjustment_layer);
        adjustmentItem.iconRes = R.drawable.layer_adjust;
        adjustmentItem.action = new Runnable() {
            @Override
            public void run() {
                if (layerMenuListener != null) {
                    layerMenuListener.onAddAdjustment();
                }
            }
        };
        list.add(adjustmentItem);
        OperateChooseLayerLayout.MenuItem2 transitionItem = new OperateChooseLayerLayout.MenuItem2();
        transitionItem.title = (String) getResources().getText(R.string.transitionlayer);
        transitionItem.iconRes = R.drawable.transition_layer;
        transitionItem.action = new Runnable() {
            @Override
            public void run() {
                editor.getViewStack().pop();
                addMediaLayers();
            }
        };
        list.add(transitionItem);
        OperateChooseLayerLayout.MenuItem2 pure3dItem = new OperateChooseLayerLayout.MenuItem2();
        pure3dItem.title = (String) getResources().getText(R.string.pure3dlayer);
        pure3dItem.iconRes = R.drawable.pure3dmodel;
        pure3dItem.action = new Runnable() {
            @Override
            public void run() {
                if (UserDataLayer.hasMembership()) {
                    editor.getViewStack().pop();
                    addPure3DLayer();
                    return;
                }
                VideoTipDialog.VideoTipParams params = new VideoTipDialog.VideoTipParams();
                params.videoUrl = "asset:///image3dedeg.mp4";
                params.title = getContext().getString(R.string.vip_imageedge3d_title);
                params.description = getContext().getString(R.string.vip_imageedge3d_desc);
                VideoTipDialog.show(editor.getActivity().getSupportFragmentManager(), editor.getEditMode(), params);
            }
        };
        list.add(pure3dItem);
        OperateChooseLayerLayout.MenuItem2 particleItem = new OperateChooseLayerLayout.MenuItem2();
        particleItem.title = (String) getResources().getText(R.string.particle);
        particleItem.iconRes = R.drawable.particle_system;
        particleItem.action = new Runnable() {
            @Override
            public void run() {
                if (UserDataLayer.hasMembership()) {
                    editor.getViewStack().pop();
                    addParticleLayer();
                    return;
                }
                VideoTipDialog.VideoTipParams params = new VideoTipDialog.VideoTipParams();
                params.videoUrl = "asset:///image3dedeg.mp4";
                params.title = particleItem.title;
                params.description = getContext().getString(R.string.vip_remind);
                VideoTipDialog.show(editor.getActivity().getSupportFragmentManager(), editor.getEditMode(), params);
            }
        };
        list.add(particleItem);
        return list;
    }

    /**
     * computeTimeStep and computeRulerStep use the value to shrink the ruler step below the
     * shortest layer.
     */
    public double getMinEndTimeOfLayer() {
        // This returns 4000 when there is no adapter or no layer. Otherwise it returns the
        // smallest getPlaybackEnd() among the adapter's layers.
        double minEndTime = 4000.0;
        if (operateAdapter == null) {
            return 4000.0;
        }
        List<Layer> layers = operateAdapter.getLayers();
        if (layers != null && layers.size() >= 1) {
            minEndTime = Double.MAX_VALUE;
            for (Layer layer : layers) {
                double endTime = layer.getPlaybackEnd();
                if (endTime < minEndTime) {
                    minEndTime = endTime;
                }
            }
        }
        return minEndTime;
    }

    /**
     * The thumb's offset from the visible left edge; the zoom methods restore it after rescaling.
     */
    public int getSeekBarPos() {
        Rect rect = new Rect();
        overScrollerView.getDrawingRect(rect);
        return videoSeekBar.mThumbOffset - rect.left;
    }

    public void seekToTimeInternal(double time) {
        int indicateRange = rulerView.getmIndicateRange();
        // In frame units, time is first passed through nearestFrameIndex with Z() before it is converted to a
        // position.
        if (indicateRange == 1) {
            time = Layer.nearestFrameIndex(time, (float) editor.getComposition().getFrameDuration());
        }
        // The ruler maps the time, or the frame index, to an x position; the thumb offset is that
        // x minus the current scroll.
        float position = rulerView.valueToX((float) time);
        int thumbOffset = (int) (position - overScrollerView.getScrollX());
        int minOffset = videoSeekBar.mMinThumbOffset;
        // keep the thumb inside the visible bounds by scrolling the timeline
        if (thumbOffset < minOffset) {
            autoScrollEnabled = false;
            overScrollerView.setScrollX(Math.max((int) (position - minOffset), 0));
            autoScrollEnabled = true;
            thumbOffset = videoSeekBar.mMinThumbOffset;
        }
        int maxOffset = videoSeekBar.mMaxThumbOffset;
        if (maxOffset > 0 && thumbOffset > maxOffset) {
            autoScrollEnabled = false;
            int scrollX = (int) position - maxOffset;
            int clampedScrollX = scrollX > rulerView.getMaximumScroll() ? rulerView.getMaximumScroll() : scrollX;
            overScrollerView.setScrollX(clampedScrollX);
            autoScrollEnabled = true;
            thumbOffset = videoSeekBar.mMaxThumbOffset;
        }
        videoSeekBar.setCurrentThumbOffset(thumbOffset, false);
        lineSeekBar.setProgress(videoSeekBar.getmCurProgress());
        // The label is formatted from the same truncated value, so in frame mode it shows the
        // frame index.
        String text = rulerView.formatTimecode((long) time);
        currentTimeText.setText(text);
    }

    public void refreshSelection() {
        updateSelection(getSelectedLayers());
    }

    /**
     * The timeline adapter always gets the new list. The stack and menu are touched only when the
     * selection really changed, apart from reopening the editor for an unchanged single selection.
     */
    public void updateSelection(List<Layer> layerList) {
        operateAdapter.setLayers(layerList);
        // check whether the selection changed
        boolean noChanged = previousSelection.size() == layerList.size();
        if (noChanged) {
            for (int i = 0; i < previousSelection.size(); i++) {
                Layer layer = previousSelection.get(i);
                if (layer != layerList.get(i)) {
                    noChanged = false;
                    break;
                }
            }
        }

        if (!noChanged) {
            previousSelection.clear();
            previousSelection.addAll(layerList);
        } else {
            // An unchanged single selection reopens the edit panel when the stack is empty or
            // already shows it, and not during preview.
            if (previousSelection.size() == 1 && (editor.getViewStack().getCount() == 0 || editor.getViewStack().getTop() == textEditLayout) && !editor.isPreviewing()) {
                showTextLayerEditor();
            }

            return;
        }

        // Two or more layers close all panels and get the multi-layer menu. An empty selection
        // clears the menu and closes everything.
        if (layerList.size() != 1) {
            if (layerList.size() > 1) {
                editor.getViewStack().hideAll();
                List<NamedEntry> items = createTopMenuItems(layerList);
                editor.setTopMenuItems(items);
            } else {
                editor.setTopMenuItems(ListUtils.emptyList());
                editor.getViewStack().hideAll();
            }
            return;
        }

        // The time is pulled into the newly selected layer's range before its editor opens.
        seekToTimeIfSelected(getCurrentCompTime());

        if (editor.getViewStack().getCount() == 0 || editor.getViewStack().getTop() == textEditLayout) {
            showTextLayerEditor();
        }

        ViewStack.Screen topScreen = editor.getViewStack().getTop();
        if (topScreen == textEditLayout) {
            List<NamedEntry> items = createTopMenuItems(layerList);
            editor.setTopMenuItems(items);
        } else if (topScreen != null) {
            Object identifier = topScreen.getIdentifier();
            // Another panel is on top that belongs to a different layer or to none, so the stack
            // is popped back to the edit panel.
            if (identifier == null || identifier != layerList.get(0)) {
                editor.getViewStack().popUntil(new Predicate<Boolean, ViewStack.Screen>() {
                    @Override
                    public Boolean Func1(ViewStack.Screen screen) {
                        return screen == textEditLayout;
                    }
                });
            }
        }
    }

    /**
     * At drag end, the time comes from the composition, not from percent; it is snapped into the
     * selection and then becomes the new zoom time.
     */
    public void onSeekBarDragged(float percent) {
        lineSeekBar.setProgress(percent);
        double videoPointerProgress = getCurrentCompTime();
        videoPointerProgress = snapTimeToAllLayers(videoPointerProgress, true);

        seekToTime(videoPointerProgress);
        editor.setZoom(videoPointerProgress);
    }

    /**
     * During a drag, only the label and the external listener follow the thumb; the composition is
     * not seeked until the drag ends.
     */
    public void onSeekBarScrubbed(float percent, boolean fromUser) {
        lineSeekBar.setProgress(percent);
        if (fromUser) {
            double lineTime = getLineTime();
            setCurrentTimeText(lineTime);
            if (seekBarListener != null) {
                seekBarListener.onTimeChanged(lineTime);
            }
        }
    }

    /**
     * Shows a frame index at frame level and milliseconds otherwise.
     */
    public void updateCurrentTimeLabel(double timeSecs) {
        if (rulerView.getmIndicateRange() == 1) {
            long frameAt = (long) Layer.nearestFrameIndex(timeSecs, (float) composition.getFrameDuration());
            String text = rulerView.formatTimecode(frameAt);
            currentTimeText.setText(text);
            return;
        }
        String text = rulerView.formatTimecode(timeSecs);
        currentTimeText.setText(text);
    }

    /**
     * Default opens a solid colour picker starting at the last used colour, which is then saved
     * for next time. DIY opens the gradient dialog with no initial values. Both pop the chooser
     * layout first.
     */
    public void showColorLayerPicker() {
        ChooseColorLayout layout = new ChooseColorLayout(getContext());
        layout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                editor.getViewStack().pop();
            }
        });
        layout.setiClickListener(new ChooseColorLayout.ColorChooseListener() {
            @Override
            public void onDefaultClick() {
                editor.getViewStack().pop();
                DialogHelper.showColorPicker(editor.getActivity(), AppSetting.getInstance().getLastColor(), new ActionCallback() {
                    @Override
                    public void doAction(Object value) {
                        int color = (Integer) value;
                        AppSetting.getInstance().setLastColor(color);
                        if (layerMenuListener != null) {
                            layerMenuListener.onColorSelected(color);
                        }
                    }
                });
            }

            @Override
            public void onDiyClick() {
                editor.getViewStack().pop();
                DialogHelper.showGradientPickerDialog(editor.getActivity(), null, null, null, new DialogHelper.GradientApplyCallback() {
                    @Override
                    public void onApply(GradientColor color, PointF start, PointF end) {
                        if (layerMenuListener != null) {
                            layerMenuListener.onColorGradient(color, start, end);
                        }
                    }
                });
            }
        });
        editor.getViewStack().push(layout);
    }

    public double getLineTime() {
        int lineLocation = getLineLocation();
        // At frame level, the ruler value is a frame count, so it is multiplied by the frame
        // duration: frame 30 at 40 ms gives 1200 ms, then the result is snapped to a frame.
        double time = rulerView.getmIndicateRange() == 1
                ? rulerView.xToValue(lineLocation) * composition.getFrameDuration()
                : rulerView.xToValue(lineLocation);
        return composition.snapToFrame(time);
    }

    /**
     * The layout is reused, but its items are rebuilt each time, because the precomp entry depends
     * on the composition's current content.
     */
    public void showChooseLayerMenu() {
        if (chooseLayerLayout == null) {
            chooseLayerLayout = new OperateChooseLayerLayout(activity, editMode);
            chooseLayerLayout.setOnClickHideListener(new HideListener() {
                @Override
                public void onHide() {
                    editor.getViewStack().remove(chooseLayerLayout);
                }
            });
        }
        List<OperateChooseLayerLayout.MenuItem2> menuItems = getMenuItems();
        chooseLayerLayout.setMenuItems(menuItems);
        editor.getViewStack().push(chooseLayerLayout);
    }

    /**
     * The full form, with selection refresh and the removed notification.
     */
    public void removeLayer(Layer layer) {
        removeLayer(layer, true, true);
    }

    /**
     * Does nothing after release(), so no listener is added that release() would not remove.
     */
    public final <T> void trackListener(ActionDispatcher<T> dispatcher, T listener) {
        if (destroyed) {
            return;
        }

        dispatcher.addListener(listener);
        trackedListeners.put(dispatcher, listener);
    }

    public void removeLayer(Layer layer, boolean refreshSelection, boolean notifyRemoved) {
        // When nothing is selected and the edit panel is showing, all panels close and a hide
        // notification is posted.
        if (getSelectedLayers().size() < 1) {
            View textLayout = textEditLayout;
            if (textLayout != null && textLayout.getVisibility() == View.VISIBLE) {
                editor.getViewStack().hideAll();
                NotificationCenter.postNotification("AnimationOperateHide", null);
            }
        }
        // With at most one layer left, the label is reset to the composition's current time.
        if (videoEditView.getComposition().getRootModel().getLayerCount() <= 1) {
            setCurrentTimeText(editor.getComposition().getCurrentTime());
        }
        NotificationCenter.postNotification("AnimationStopPreview", null);
        videoEditView.detachLayer(layer, notifyRemoved);
        updateLayerAdapters(ListUtils.asList(new Layer[]{layer}));
        if (refreshSelection) {
            updateSelection(getSelectedLayers());
        }
    }

    public void addParticleLayer() {
        // The particle layer starts at the current time snapped to a frame, lasts 4000 ms and
        // covers the whole composition size. In an empty composition it is added at 10 or 25 fps,
        // depending on low frame rate mode; otherwise it goes to index 0.
        com.airbnb.lottie.model.layer.CompositionModel model = editor.getComposition().getRootModel();
        ParticleLayer layer = ParticleLayer.Companion.create(model);
        double startTime = editor.getComposition().snapToFrame(editor.getComposition().getCurrentTime());
        layer.setTimeRange(startTime, 4000.0 + startTime);
        MySize size = editor.getComposition().getSize();
        layer.setLayerRect(new RectF(0.0F, 0.0F, size.width, size.height), true);
        if (editor.getComposition().getLayerCount() < 1) {
            float frameRate = editor.isLowFrameRateMode() ? 10.0F : 25.0F;
            editor.addLayerAtFrameRate(layer, frameRate);
        } else {
            editor.addLayer(layer, 0);
        }
        // showIxneTia is called half a second later with the new layer; its body here is empty.
        ThreadPools.postOnMainWithDelay(new Runnable() {
            @Override
            public void run() {
                showIxneTia(layer);
            }
        }, 500L);
    }

    /**
     * Returns true only when snapping moved the time. Example: with a selection spanning 1000 to
     * 3000, 500 seeks to 1000 and returns true, while 2000 seeks to 2000 and returns false. With
     * no selection nothing happens and false is returned.
     */
    public boolean seekToTimeIfSelected(double time) {
        if (getSelectedLayers().size() < 1) {
            return false;
        }
        double snappedTime = snapTimeToAllLayers(time, true);
        setCurrentTimeAndSeek(snappedTime);
        return time != snappedTime;
    }

    /**
     * Same placement rules as addParticleLayer, but the model picker opens 500 ms later for the
     * new 3D layer.
     */
    public void addPure3DLayer() {
        com.airbnb.lottie.model.layer.CompositionModel model = editor.getComposition().getRootModel();
        com.airbnb.lottie.model.layer.Pure3DLayer layer = com.airbnb.lottie.model.layer.Pure3DLayer.Companion.create(model);
        double startTime = editor.getComposition().snapToFrame(editor.getComposition().getCurrentTime());
        layer.setTimeRange(startTime, 4000.0 + startTime);
        MySize size = editor.getComposition().getSize();
        layer.setLayerRect(new RectF(0.0F, 0.0F, size.width, size.height), true);
        if (editor.getComposition().getLayerCount() < 1) {
            float frameRate = editor.isLowFrameRateMode() ? 10.0F : 25.0F;
            editor.addLayerAtFrameRate(layer, frameRate);
        } else {
            editor.addLayer(layer, 0);
        }
        ThreadPools.postOnMainWithDelay(new Runnable() {
            @Override
            public void run() {
                showSelectModel(layer);
            }
        }, 500L);
    }

    public void scrollTimelineToTime(double time, int seekBarPos) {
        double snappedTime = snapTimeToAllLayers(time, true);
        double rulerTime = rulerView.getmIndicateRange() == 1 ? (long) (snappedTime / composition.getFrameDuration()) : snappedTime;
        // Example: x 1200 with scroll 400 gives thumb offset 800, and seekBarPos 300 makes the new
        // scroll 500. seekToTimeInternal then keeps the thumb inside its bounds.
        int thumbOffset = (int) (rulerView.valueToX(rulerTime) - overScrollerView.getScrollX());
        if (thumbOffset < 0) {
            thumbOffset = 0;
        }
        Rect rect = new Rect();
        overScrollerView.getDrawingRect(rect);
        int scrollX = thumbOffset - seekBarPos;
        int clampedScrollX = scrollX < 0 ? 0 : scrollX;
        videoSeekBar.setCurrentThumbOffset(thumbOffset, false);
        lineSeekBar.setProgress(videoSeekBar.getmCurProgress());
        autoScrollEnabled = false;
        overScrollerView.setScrollX(clampedScrollX);
        autoScrollEnabled = true;
        seekToTimeInternal(snappedTime);
    }

    /**
     * Added straight to the editor view, not pushed on the view stack, so stack operations such as
     * hideAll do not close it.
     */
    public void showLayerSerializeEditor() {
        LayerSerializeLayout layout = new LayerSerializeLayout(getContext(), editor);
        layout.setLayers(getSelectedLayers());
        editor.addView(layout);
    }

    public void showSelectModel(com.airbnb.lottie.model.layer.Pure3DLayer layer) {
        SelectModelUI ui = new SelectModelUI(getContext(), layer, editor);
        editor.getViewStack().push(ui);
    }

    /**
     * In millisecond mode, the time is rounded to whole milliseconds before formatting, so 1234.6
     * shows as 1235.
     */
    public void setCurrentTimeText(double timeSecs) {
        if (rulerView.getmIndicateRange() == 1) {
            double frameAt = Layer.nearestFrameIndex(timeSecs, (float) composition.getFrameDuration());
            String text = rulerView.formatTimecode(frameAt);
            currentTimeText.setText(text);
            return;
        }
        String text = rulerView.formatTimecode(Math.round(timeSecs));
        currentTimeText.setText(text);
    }

    /**
     * The name list is reset to an empty update while the timeline reloads. Each visible layer
     * then gets the time observer through trackListener, with any earlier registration removed
     * first so repeated calls leave one registration.
     */
    public void setLayerList() {
        if (destroyed) {
            return;
        }

        List<Layer> list = videoEditView.getComposition().getRootModel().getVisibleLayers();
        operateAdapter.refreshLayers();
        itemAdapter.updateLayers(ListUtils.emptyList());

        for (Layer layer : list) {
            layer.getTimeListeners().removeListener(layerChangeObserver);
            trackListener(layer.getTimeListeners(), layerChangeObserver);
        }

        updateSelection(getSelectedLayers());
    }

    public void setOnClickLayerListener(LayerMenuListener listener) {
        layerMenuListener = listener;
    }

    public void setSeekbarPos(double time) {
        seekToTimeInternal(time);
    }

    /**
     * Changing totalDuration invalidates the cached ruler step, so refreshTimeline recomputes the
     * ruler. The edit panel and timeline rows receive the new length.
     */
    public void setTotalDuration() {
        double duration = videoEditView.getComposition().getEndTime();
        if (duration <= 0.0) {
            duration = 4000.0;
        }
        totalDuration = duration;
        refreshTimeline();
        if (textEditLayout != null) {
            textEditLayout.setTotalDuration(duration);
        }
        if (operateAdapter != null) {
            operateAdapter.notifyDataSetChanged();
        }
    }

    public void setiMyVideoSeekBarChange(OnTimeChangeListener listener) {
        seekBarListener = listener;
    }

    /**
     * Zero or several selected layers close all panels. A single layer gets the keyframe and state
     * listeners re-attached once, then the edit panel is pushed, or only refreshed when it is
     * already on top.
     */
    public void showTextLayerEditor() {
        if (destroyed) {
            return;
        }
        List<Layer> selectedLayers = getSelectedLayers();
        if (selectedLayers.size() < 1) {
            editor.getViewStack().hideAll();
            return;
        }
        if (selectedLayers.size() > 1) {
            editor.getViewStack().hideAll();
            return;
        }
        Layer layer = selectedLayers.get(0);
        layer.getKeyframeListeners().removeListener(keyframeChangeListener);
        trackListener(layer.getKeyframeListeners(), keyframeChangeListener);
        layer.getStateListeners().removeListener(layerStateListener);
        trackListener(layer.getStateListeners(), layerStateListener);
        if (textEditLayout != null) {
            if (editor.getViewStack().getTop() != textEditLayout) {
                editor.getViewStack().push(textEditLayout);
                return;
            }
            textEditLayout.refreshButtons();
            return;
        }
        ensureTextEditLayout();
        editor.getViewStack().push(textEditLayout);
    }

    public void showIxneTia(ParticleLayer layer) {
    }

    /**
     * Media conversion runs on a background thread behind a loading dialog. The first picked item
     * sets the box size; if it cannot be converted, the dialog closes and nothing is added. Later
     * items that fail conversion are skipped.
     */
    public void addMediaLayers() {
        editor.pickMedia(1, 100, true, new PicListCallback() {
            @Override
            public void onError(@NotNull Exception ex) {

            }

            @Override
            public void onPicsLoaded(@NotNull List<? extends ItemIsStringOrVideo> list) {
                if (list == null || list.size() < 1) {
                    return;
                }

                LoadingDialog dialog = LoadingDialog.create(getContext());
                dialog.show();
                ThreadPools.submitNonNetwork(new Runnable() {
                    @Override
                    public void run() {
                        VideoToGifItem mainItem = list.get(0).toImageVideoToGifItem();
                        if (mainItem == null) {
                            ThreadPools.postOnMain(() -> dialog.dismiss());
                            return;
                        }
                        int mainW = mainItem.width;
                        int mainH = mainItem.height;
                        List<VideoToGifItem> items = new ArrayList<>(list.size());
                        items.add(mainItem);
                        for (int i = 1; i < list.size(); i++) {
                            ItemIsStringOrVideo object = list.get(i);
                            VideoToGifItem item = object.toImageVideoToGifItem();
                            if (item != null) {
                                items.add(item);
                            }
                        }

                        List<ResourceHolder> holders = new ArrayList<>(list.size());
                        for (VideoToGifItem videoToGifItem : items) {
                            // Audio is turned off on each item before its resource holder is
                            // created.
                            videoToGifItem.hasAudio = false;
                            holders.add(editor.getResourceManager().createFromMediaList(java.util.Collections.singletonList(videoToGifItem)));
                        }

                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                com.airbnb.lottie.model.layer.CompositionModel model = editor.getComposition().getRootModel();
                                TransitionLayer transitionLayer = new TransitionLayer(editor.getComposition(), model);
                                transitionLayer.initLayerType();

                                double time = editor.getComposition().snapToFrame(editor.getComposition().getCurrentTime());

                                transitionLayer.setTimeRange(time, 4000.0 + time);
                                // In an empty composition, the media is fitted to the frame size
                                // limit at the origin and added at its own frame rate, falling
                                // back to 10 or 25 fps. Otherwise it is fitted inside the
                                // composition and centred; for example, 1080×608 in 1080×1920 sits
                                // at y = 656.
                                boolean fitFullVideo = editor.getComposition().getLayerCount() < 1;
                                MySize mediaSize;
                                int pasterX;
                                int pasterY;
                                if (fitFullVideo) {
                                    mediaSize = BitmapUtils.fitInside(new MySize(mainW, mainH), MediaFrameCache.frameSizeLimit, MediaFrameCache.frameSizeLimit);
                                    pasterY = 0;
                                    pasterX = 0;
                                } else {
                                    MySize finalSize = editor.getComposition().getSize();
                                    mediaSize = BitmapUtils.fitInside(new MySize(mainW, mainH), finalSize.width, finalSize.height);
                                    pasterX = (finalSize.width - mediaSize.width) / 2;
                                    pasterY = (finalSize.height - mediaSize.height) / 2;
                                }

                                RectF box = new RectF(pasterX, pasterY, mediaSize.width + pasterX, mediaSize.height + pasterY);
                                transitionLayer.setLayerRect(box, false);

                                if (fitFullVideo) {
                                    float frameRate = mainItem.frameRate;
                                    if (frameRate < 1) {
                                        if (editor.isLowFrameRateMode()) {
                                            frameRate = 10;
                                        } else {
                                            frameRate = 25;
                                        }
                                    }
                                    editor.addLayerAtFrameRate(transitionLayer, frameRate);
                                } else {
                                    editor.addLayer(transitionLayer, 0);
                                }

                                List<Layer> layers = new ArrayList<>();
                                double startSecs = 0;
                                for (ResourceHolder holder : holders) {
                                    MySize layerSize = new MySize(holder.getResource().getSource().getRender().getWidth(), holder.getResource().getSource().getRender().getHeight());
                                    layerSize = BitmapUtils.fitSize(layerSize, mediaSize.width, mediaSize.height);
                                    // handle video duration
                                    double videoDurationSecs = holder.getResource().getSource().getRender().getDurationMs();
                                    // Durations under 500 ms, such as still images, are treated as
                                    // 4000 ms.
                                    if (videoDurationSecs < 500) {
                                        videoDurationSecs = 4000;
                                    }

                                    // new layer is centered
                                    int x = (mediaSize.width - layerSize.width) / 2;
                                    int y = (mediaSize.height - layerSize.height) / 2;
                                    RectF layerBox = new RectF(x, y, x + layerSize.width, y + layerSize.height);
                                    ImageLayer layer = new ImageLayer(editor.getComposition(), model, holder, layerBox, false, "");
                                    layer.onAttached();
                                    double endSecs = startSecs + videoDurationSecs;
                                    layer.setTimeRange(startSecs, endSecs);
                                    // consecutive layers overlap by half of the duration
                                    startSecs = endSecs - videoDurationSecs / 2.0;
                                    editor.getEditView().addLayerInfo(layer);
                                    layers.add(layer);
                                }
                                // The layers are handed to the transition layer with appendLayers() after
                                // every layer has been added through addLayerInfo.
                                transitionLayer.appendLayers(layers);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A negative time hides the marker by passing -1. At frame level, the time is truncated to a
     * whole frame before it is mapped to the seek bar.
     */
    public void updateLineMarker(double time) {
        if (time < 0.0) {
            lineSeekBar.setLinePosition(-1.0F);
            return;
        }
        double rulerTime = rulerView.getmIndicateRange() == 1 ? (long) (time / composition.getFrameDuration()) : time;
        int offset = (int) (rulerView.valueToX(rulerTime) - overScrollerView.getScrollX());
        int clampedOffset = offset < 0 ? 0 : offset;
        lineSeekBar.setLinePosition(videoSeekBar.xToProgress(clampedOffset));
    }

    /**
     * The time is snapped to a frame and the label set, but the playhead moves only with a
     * selection. The snapped value is returned either way.
     */
    public double seekToTime(double time) {
        time = editor.getComposition().snapToFrame(time);
        setCurrentTimeText(time);
        seekToTimeIfSelected(time);
        return time;
    }

    /**
     * The stretch is applied immediately and then recorded; perform runs again on redo.
     */
    public void alignLayersTo(List<Layer> layers, Layer benchmarkLayer) {
        LayerStretchAction layerAction = new LayerStretchAction(layers, benchmarkLayer);
        layerAction.perform();
        editor.getActionManager().add(layerAction);
    }

    /**
     * True when any layer in the list is an AdjustmentLayer; an empty list gives false.
     */
    public boolean hasGroupLayer(List<Layer> layers) {
        for (Layer layer : layers) {
            if (layer instanceof com.airbnb.lottie.model.layer.AdjustmentLayer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Told of each time change made by scrolling, scrubbing or explicit seeks.
     */
    public interface OnTimeChangeListener {
        void onTimeChanged(double timeSecs);
    }

    /**
     * One layer's alignment record: the offset that redo reapplies, the origin that undo restores,
     * and whether undo should delete the keyframe instead.
     */
    public static class LayerOffset {

        public final Layer layer;
        public final float offsetX;
        public final float offsetY;
        public final boolean isNewLayer;
        public final float originX;
        public final float originY;

        public LayerOffset(Layer layer, float offsetX, float offsetY, float originX, float originY, boolean isNewLayer) {
            this.layer = layer;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.isNewLayer = isNewLayer;
            this.originX = originX;
            this.originY = originY;
        }
    }

    /**
     * Shared by all layers aligned in one step. Both directions first zoom the editor to the saved
     * time, then act at that time for every recorded offset.
     */
    public static class LayerAlignAction extends UserAction {

        public final List<LayerOffset> offsets = new ArrayList<>();
        public final double time;
        public final EditorView editor;
        public final Layer layer;

        public LayerAlignAction(EditorView editor, double time, Layer layer) {
            this.time = time;
            this.editor = editor;
            this.layer = layer;
        }

        public void addOffset(LayerOffset layerOffset) {
            offsets.add(layerOffset);
        }

        @Override
        public void perform() {
            editor.setZoom(layer.toTimelineTime(time));
            for (LayerOffset offset : offsets) {
                offset.layer.setPositionInPixels(new Point3D(-offset.offsetX, -offset.offsetY, 0.0F), time, Layer.LayerChangedFrom.Other);
            }
        }

        @Override
        public void undo() {
            editor.setZoom(layer.toTimelineTime(time));
            for (LayerOffset offset : offsets) {
                if (offset.isNewLayer) {
                    offset.layer.removePositionKeyframe(time);
                    continue;
                }
                offset.layer.setPositionInPixels(new Point3D(offset.originX, offset.originY, 0.0F), time, Layer.LayerChangedFrom.Other);
            }
        }
    }

    /**
     * getName returns the mutable label, so hideOthersAction can relabel the entry in place after
     * each toggle.
     */
    public static class ToggleOthersMenuItem extends NamedEntry {
        public String label;

        public ToggleOthersMenuItem(String name, ActionCallback<NamedEntry> action) {
            super(name, action);
            label = name;
        }

        @Override
        public String getName() {
            return label;
        }
    }

    /**
     * Makes every recorded layer start at the anchor's in-point with a length converted from the
     * anchor's. The original in and out points are kept for undo.
     */
    public static class LayerStretchAction extends UserAction {

        public final List<Tuple<Layer, Double, Double>> stretchRecords = new ArrayList<>();
        public final Layer anchorLayer;

        public LayerStretchAction(List<Layer> layerList, Layer lastSelectedLayers) {
            for (Layer layer : layerList) {
                if (layer == lastSelectedLayers) {
                    continue;
                }

                // getInPoint() and getOutPoint() are saved for undo.
                stretchRecords.add(new Tuple<Layer, Double, Double>(layer, layer.getInPoint(), layer.getOutPoint()));
            }
            anchorLayer = lastSelectedLayers;
        }

        @Override
        public void perform() {
            double inPoint = anchorLayer.getInPoint();
            // Every other layer starts at the anchor's getInPoint(), and its end comes from toKeyframeLength() of the
            // anchor's length.
            double duration = anchorLayer.getPlaybackEnd() - inPoint;
            for (Tuple<Layer, Double, Double> r : stretchRecords) {
                double r2 = r.first.toKeyframeLength(duration) + inPoint;
                if (inPoint < r2) {
                    r.first.setInPoint(inPoint);
                    r.first.setOutPoint(r2);
                } else {
                    r.first.setOutPoint(r2);
                    r.first.setInPoint(inPoint);
                }
            }
        }

        @Override
        public void undo() {
            // The setter order depends on how the saved in-point compares with the layer's current
            // out-point.
            for (Tuple<Layer, Double, Double> r : stretchRecords) {
                Double inpoint = r.second;
                Double outpoint = r.third;
                if (inpoint < r.first.getOutPoint()) {
                    r.first.setInPoint(inpoint);
                    r.first.setOutPoint(outpoint);
                } else {
                    r.first.setOutPoint(outpoint);
                    r.first.setInPoint(inpoint);
                }
            }
        }
    }

    /**
     * Inner class, so redo and undo use the panel's removeLayer, scrollToLayer and
     * updateSelection. Redo rebuilds the predecessor pairs from scratch while removing the layers
     * again.
     */
    public class LayerMoveAction extends UserAction {
        public List<Layer> movedLayers;
        public final Map<Layer, TransitionPlanner.Transition> transitionMap;
        public List<Pair<Layer, Layer>> previousPairs;

        public LayerMoveAction(List<Layer> movedLayers, List<Pair<Layer, Layer>> previousPairs, Map<Layer, TransitionPlanner.Transition> transitionMap) {
            this.movedLayers = new ArrayList<>();
            this.transitionMap = transitionMap;
            this.movedLayers.addAll(movedLayers);
            this.previousPairs = previousPairs;
        }

        @Override
        public void perform() {
            editor.getTransactionRunner().runEditTransaction(() -> {
                previousPairs.clear();
                ImageLayerTransitions.collectRemovedLinks(movedLayers);

                for (Layer l : movedLayers) {
                    Layer prev = l.getPreviousLayer();
                    removeLayer(l, false, false);
                    if (l.getAdjustParent() != null) {
                        l.getAdjustParent().va(l.getAdjustParent().ga() - 1, true);
                    }
                    previousPairs.add(new Pair<>(l, prev));
                }
                // The first moved layer's getContainerParent() is refreshed, so the list must not be empty.
                movedLayers.get(0).getContainerParent().refreshLayers();
                updateSelection(videoEditView.getComposition().getSelectedLayers());
            });
        }

        @Override
        public void undo() {
            editor.getTransactionRunner().runEditTransaction(() -> {
                if (previousPairs != null) {
                    // restore in reverse order
                    for (int i = previousPairs.size() - 1; i >= 0; i--) {
                        Pair<Layer, Layer> pair = previousPairs.get(i);
                        if (pair.second == null) {
                            Layer layer = pair.first;
                            if (layer.getAdjustParent() != null) {
                                layer.getAdjustParent().va(layer.getAdjustParent().ga() + 1, true);
                            }
                            videoEditView.insertLayer(pair.first, 0);
                            scrollToLayer(pair.first, 0);
                        } else {
                            // The layer goes in one index after its predecessor's getIndexFromTop(), or at
                            // index 0 when it had none.
                            int index = pair.second.getIndexFromTop() + 1;
                            Layer layer1 = pair.first;
                            if (layer1.getAdjustParent() != null) {
                                layer1.getAdjustParent().va(layer1.getAdjustParent().ga() + 1, true);
                            }
                            videoEditView.insertLayer(pair.first, index);
                            scrollToLayer(pair.first, index);
                        }
                    }

                    // restore transition
                    ImageLayerTransitions.applyLinks(transitionMap);
                    movedLayers.get(0).getContainerParent().refreshLayers();
                    updateSelection(videoEditView.getComposition().getSelectedLayers());
                }
            });
        }
    }

    /**
     * Implemented by the host. The chooser entries and colour pickers call it to create the chosen
     * kind of layer.
     */
    public interface LayerMenuListener {

        void onAddAdjustment();

        void onAddShape();

        void onAddResource();

        void onAddText(String lastText, int lastTextSize, boolean showProgress, boolean showVideo);

        void onColorGradient(GradientColor color, PointF linearGradientStart, PointF linearGradientEnd);

        void onAddPrecomp();

        void onColorSelected(int color);
    }

    /**
     * Keeps each layer's visible and render-enabled flags from before showing all. Undo restores
     * only layers that have a saved entry.
     */
    public class ShowAllLayersAction extends UserAction {

        public final List<Layer> layers = new ArrayList<>();
        public final Map<Layer, Pair<Boolean, Boolean>> previousVisibility = new HashMap<>();

        public ShowAllLayersAction(List<Layer> tempList) {
            layers.addAll(tempList);
            for (Layer layer : tempList) {
                previousVisibility.put(layer, new Pair<Boolean, Boolean>(layer.isVisible(), layer.isRenderEnabled()));
            }
        }

        @Override
        public void perform() {
            for (Layer l : layers) {
                l.setVisible(true);
                l.setRenderEnabled(true);
            }
            editor.getComposition().getRootModel().refreshLayers();
        }

        @Override
        public void undo() {
            for (Layer l : layers) {
                Pair<Boolean, Boolean> boo = previousVisibility.get(l);
                if (boo != null) {
                    l.setVisible(boo.first);
                    l.setRenderEnabled(boo.second);
                }
            }

            editor.getComposition().getRootModel().refreshLayers();
        }
    }

    /**
     * perform repeats hideOthersAction's keep rule on the saved lists. undo restores every saved
     * layer's flags from the backup taken at construction.
     */
    public class HideOthersAction extends UserAction {

        public final List<Layer> layers = new ArrayList<>();
        public final List<Layer> otherLayers = new ArrayList<>();
        public final Map<Layer, Pair<Boolean, Boolean>> visibilityBackup = new HashMap<>();

        public HideOthersAction(List<Layer> theLayers, List<Layer> tempList) {
            otherLayers.addAll(tempList);
            layers.addAll(theLayers);
            for (Layer layer : tempList) {
                visibilityBackup.put(layer, new Pair<>(layer.isVisible(), layer.isRenderEnabled()));
            }

        }

        @Override
        public void perform() {
            for (Layer l : layers) {
                l.setVisible(true);
                l.setRenderEnabled(true);
            }

            for (Layer child : otherLayers) {
                boolean toHide = true;
                for (Layer k : layers) {
                    if (k == child) {
                        toHide = false;
                        break;
                    }
                    if (k instanceof com.airbnb.lottie.model.layer.AdjustmentLayer
                            && ((com.airbnb.lottie.model.layer.AdjustmentLayer) k).ka(child)) {
                        toHide = false;
                        break;
                    }
                    if (child instanceof com.airbnb.lottie.model.layer.AdjustmentLayer
                            && ((com.airbnb.lottie.model.layer.AdjustmentLayer) child).ka(k)) {
                        toHide = false;
                        break;
                    }
                }
                if (toHide) {
                    child.setVisible(false);
                    child.setRenderEnabled(false);
                }
            }

            editor.getComposition().getRootModel().refreshLayers();
        }

        @Override
        public void undo() {
            for (Layer child : otherLayers) {
                Pair<Boolean, Boolean> boo = visibilityBackup.get(child);
                if (boo != null) {
                    child.setVisible(boo.first);
                    child.setRenderEnabled(boo.second);
                }
            }

            editor.getComposition().getRootModel().refreshLayers();
        }
    }

    /**
     * Recorded by addParentAction after the adjustment layer is added. Undo removes that layer
     * through the editor.
     */
    public static class DuplicateLayerAction extends UserAction {

        public com.airbnb.lottie.model.layer.AdjustmentLayer newLayer;
        public Layer sourceLayer;
        public EditorView editor;

        public DuplicateLayerAction(EditorView editorView, com.airbnb.lottie.model.layer.AdjustmentLayer newLayer, Layer sourceLayer) {
            this.newLayer = newLayer;
            this.sourceLayer = sourceLayer;
            this.editor = editorView;
        }

        @Override
        public void perform() {
            // Redo sets ua(1) again and inserts at the source layer's current getIndexInParent() index, which
            // can differ from the first insertion.
            newLayer.ua(1);
            int index = sourceLayer.getIndexInParent();
            editor.addLayer(newLayer, index);
        }

        @Override
        public void undo() {
            editor.removeLayer(newLayer);
        }
    }
}
