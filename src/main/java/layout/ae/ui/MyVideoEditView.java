/*
 * Hosts an editable Lottie composition inside an Android view. It keeps one LazyLayerHolder per
 * layer, whose supplier builds that layer's editor handler, and switches between editing and
 * preview playback. Layers come in through the add, attach, insert and set methods; changes in the
 * shared LayerSelection then reach onLayersChanged, which activates or drops handlers through the
 * TouchHandler. startPreviewWithCallback picks one of three previews: frame rendering
 * (startPlayback), audio-only playback (startAudioPreview) or full player preview
 * (startPreviewImpl), each first waiting behind a progress dialog while effected audio is built.
 * finishPreview and handleError undo the preview state and give the previously active handler back
 * its saved state. release must come last: it detaches every listener before it disposes the
 * drawable and the composition.
 */
package layout.ae.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TransitionNode;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.model.layer.SolidLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.airbnb.lottie.persist.LottieCompositionState;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.R;
import com.elrirel.data.MySize;
import com.elrirel.utils.ColorPickerView;

import app.picker.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.persist.WorkSpaceState;
import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.ui.view.ScaleRotateView;
import layout.ae.ui.view.shape.PathEditView;
import layout.common.SafeImageView;
import layout.maker.MyEraserView;

import drawing.CompositionDrawable;

import analytics.AppSetting;
import analytics.BitmapPool;
import analytics.NotificationCenter;

import ae.melvinor.ResourceHolder;

import app.anim.LayerSelection;

import app.audio.AudioClip;

import app.media.renderer.EffectUI;
import app.media.renderer.ScreenEffect;

import app.ui.ToastUtils;

import callbacks.EditorView;

import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import app.callback.ActionCallback;

import app.async.BitmapCallback;
import app.async.Cancelable;
import app.async.HideListener;
import app.async.Predicate;

import colors.ColorDefaults;

import pl.droidsonroids.gif.GifLockPausable;

import app.editor.ShapeKeyframeListener;
import app.editor.LayerEditorBase;
import app.editor.LayerPreviewPlayer;
import app.editor.LayerViewController;
import app.editor.LazyLayerHolder;
import app.editor.MaskEditLayer;
import app.editor.EditableLayer;
import app.editor.ShapeLayerHandler;
import app.editor.TouchHandler;
import app.editor.VideoAudioPriorityDialog;

import ui.viewstack.ViewStack;

/**
 * Registered with GifDrawable in initialize and unregistered in finalize. As a Handler.Callback it
 * receives the what == 1 poll messages that startPlayback posts.
 */
public class MyVideoEditView extends RelativeLayout implements GifLockPausable, Handler.Callback {

    /**
     * setTheme applies the light theme only for 1 inside the video AE setting; every other value
     * gets the dark theme.
     */
    public int theme = 0;//0黑主题，1白主题

    /**
     * Links one startPlayback run to its delayed poll messages, so a later run or a stopped
     * preview can void the polls of an earlier one.
     */
    public static class PreviewState {
        /**
         * Counts the stages of one run; handleMessage waits for it to reach 2.
         */
        public int progress;
        /**
         * Cancelled when a newer run replaces this one or the preview ends; polls and the render
         * callback then ignore this state.
         */
        public CancelToken cancelToken = new CancelToken();
    }

    public ImageView imageView;
    public LottieComposition composition;
    public CompositionDrawable compositionDrawable;
    /**
     * One holder per editable layer, including the sub-layers of transition layers. findLayerInfo
     * searches it by reference, and setLayers rebuilds it from scratch.
     */
    public List<LazyLayerHolder> layerInfos = new ArrayList<>();
    /**
     * Reused buffer that getAllCreatedViewSupportOnTouchEventLayer refills, so a later call
     * overwrites the list an earlier caller still holds.
     */
    public List<LayerEditorBase> touchableLayers = new ArrayList<>();
    /**
     * Canvas size of a new work, and the fallback size addImageLayer applies when the composition
     * has no area.
     */
    public final int defaultWidth = 800;
    public final int defaultHeight = 800;
    /**
     * Set once by release. Listeners and posted runnables check it so they stop touching the
     * composition afterwards; volatile makes the write visible to other threads that read it.
     */
    public volatile boolean released;
    public Activity activity;
    public EditorView workspace;

    /**
     * Routes touches to one active handler. setActiveHandler(handler, false) is how every path
     * here deactivates a handler before its holder drops it.
     */
    public TouchHandler gestureHandler = new TouchHandler(this);
    /**
     * Handler that was active when a preview began; finishPreviewImpl and restoreSelection
     * reactivate it with savedState.
     */
    public LayerEditorBase selectedView;
    /**
     * Single selected layer, set by onLayersChanged when exactly one layer is selected and cleared
     * on removal, on multi-selection or deselection, and on release.
     */
    public Layer selectedLayer;
    /**
     * Created lazily by startPlayback and set back to null by handleMessage once rendering
     * completes, so the next run makes a fresh one.
     */
    public Handler previewHandler;
    /**
     * Last error accepted by handleError; the same instance arriving again is ignored.
     */
    public TextMotionCompatibilityException lastError;
    /**
     * True only while handleError runs. seekTo, finishPreview, onLayersChanged, startPlayRange and
     * startPreviewWithCallback return early meanwhile, so none re-enters the cleanup.
     */
    public boolean handlingError;
    /**
     * State of the current startPlayback run, or null when none is running.
     */
    public PreviewState previewState;
    /**
     * Shared by waitForAudio, startAudioPreview and startPlayback while effected audio is built.
     * If it has been dismissed, the next poll sees it not showing, drops it and abandons the
     * start.
     */
    public LoadingDialog progressDialog;

    /**
     * Builds the view and composition through initialize. If that throws, release tears down
     * whatever was already set up, and a failure inside release is attached as suppressed so that
     * the original error is the one rethrown.
     */
    public MyVideoEditView(final Activity ctx, EditorView workspace, WorkSpaceState settings) {
        super(ctx);
        activity = ctx;
        this.workspace = workspace;
        try {
            initialize(settings);
        } catch (RuntimeException | Error ex) {
            try {
                release();
            } catch (RuntimeException | Error suppressed) {
                ex.addSuppressed(suppressed);
            }
            throw ex;
        }
    }

    public LottieComposition.q_2 compositionLayerListener = new LottieComposition.q_2() {

        @Override
        public void a(List<Layer> added) {
        }

        @Override
        public void b(List<Layer> removed) {
            // Removal callbacks after release are ignored, because the composition is disposed by
            // then.
            if (released)
                return;
            // When removing layers moves the composition end before the playhead, the playhead is
            // pulled back to the new end. E.g. an end of 8.0 s with the current time at 9.5 s
            // seeks to 8.0.
            if (composition.getEndTime() < getComposition().getCurrentTime())
                MyVideoEditView.this.seekTo(composition.getEndTime());
        }
    };

    public LottieComposition.v_2 boundsListener = new LottieComposition.v_2() {
        @Override
        public void a(RectF oldBounds, RectF newBounds) {

        }
    };

    /**
     * Errors are handed to handleError on the UI thread, because it touches views, dialogs and
     * toasts.
     */
    public final LottieComposition.u_2 updateListener =
            error -> ThreadPools.runOnUiThread(() -> handleError(error));

    /**
     * Forwards selection changes from the process-wide LayerSelection, ignoring them once this
     * view is released.
     */
    public final LayerSelection.SelectionListener selectionListener = (selected, deselected) -> {
        if (!released)
            onLayersChanged(selected, deselected);
    };

    /**
     * Reacts to the AnimationSuckerModeChange notification. A true isSucker shows the eraser view
     * in picker mode over a snapshot of the canvas; false removes the eraser view.
     */
    public NotificationCenter.NamedObserver suckerModeListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> info) {
            if (released) return;
            // The info map must carry a Boolean under isSucker: a missing key fails when the null
            // is unboxed.
            boolean isSucker = (boolean) info.get("isSucker");
            if (isSucker) {
                if (eraserView == null) {
                    createEraserView();
                }
                eraserView.setVisibility(View.VISIBLE);
                eraserView.setSucker(isSucker);
                // The magnifier gets the drawable as currently shown, scaled to the image view's
                // measured size.
                Bitmap magnifierBitmap = BitmapUtils.drawableToBitmap(imageView.getDrawable());
                magnifierBitmap = BitmapUtils.scaleToFitSize(magnifierBitmap, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                eraserView.setMagnifierBitmap(magnifierBitmap);
                eraserView.setVisibility(View.VISIBLE);
            } else {
                if (eraserView != null && eraserView.getVisibility() == View.VISIBLE) {
                    // Leaving picker mode removes the eraser view and recycles its bitmaps rather
                    // than only hiding it.
                    setEraserShow(false);
                }
            }
        }
    };

    /**
     * True from the start of any preview path until finishPreviewImpl or handleError; the touch
     * entry points return false meanwhile.
     */
    public boolean previewing;
    public boolean editing;
    /**
     * Active state of selectedView when a preview began, given back to it afterwards.
     */
    public boolean savedState;
    public boolean enabled = true;
    public int mode;

    public LottieComposition.n_2 progressListener = new LottieComposition.n_2() {
        @Override
        public void a(double progress) {
        }

        @Override
        public void b(double progress) {
        }

        @Override
        public void c(double progress) {
        }
    };
    /**
     * Set true only by startPreviewImpl and false by the other start paths. stopAudio seeks to the
     * player's time only when it is false.
     */
    public boolean playingAudio = false;
    /**
     * True while the full preview started by startPreviewImpl owns the image view;
     * finishPreviewImpl then copies its last frame back into the drawable.
     */
    public boolean previewStarted = false;
    /**
     * Range of the last full preview, which refreshPreviewTime reuses to restart it at a new time.
     * previewEnd starts at -1.
     */
    public double previewStart = 0;
    public double previewEnd = -1;
    /**
     * True for the audio-only path; finishPreviewImpl and refreshPreviewTime then leave the
     * drawable's playback range untouched.
     */
    public boolean audioMode = false;
    /**
     * Whether full preview plays layer sound. startPreviewWithCallback chooses it, and
     * startPreview passes it on to the player.
     */
    public boolean keepSound = true;

    /**
     * The image view is added before the composition exists. The drawable has to be built before
     * updateLayout, which sets its bounds and re-attaches it to the image view. Listeners are
     * registered only after the view is set up.
     */
    public void initialize(WorkSpaceState settings) {
        setClickable(false);
        MySize screenSize = getResizedWorkspaceSize();

        imageView = new SafeImageView(getContext());
        // CENTER draws the drawable at its own bounds, which equal the screen size. Full preview
        // switches to FIT_CENTER, and finish or error handling switches back.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(false);
        AppLogger.error("MyVideoEditView", "doInit,imageView,w:%d,h:%d", screenSize.width, screenSize.height);
        imageView.setClickable(false);

        addView(imageView);

        composition = new LottieComposition(getContext(), false, settings.getRootDir(), settings.compositionMode);
        // The composition's save-to-video flag mirrors the work settings.
        if (settings.isSaveToMp4()) {
            composition.setSaveToVideo(true);
        } else {
            composition.setSaveToVideo(false);
        }
        // A new work starts with an 800x800 canvas at the workspace's aspect ratio; otherwise
        // load() restores the existing composition.
        if (settings.isNewWork) {
            composition.createNew(
                    new Rect(0, 0, defaultWidth, defaultHeight),
                    workspace.getAspectRatio());
        } else {
            composition.load();
        }
        // The second argument is the inverse of the save-to-MP4 setting.
        compositionDrawable = new CompositionDrawable(composition, !settings.isSaveToMp4(), false);
        composition.y = compositionDrawable;
        compositionDrawable.setBounds(new Rect(0, 0, screenSize.width, screenSize.height));
        imageView.setImageDrawable(compositionDrawable);
        updateLayout();
        // Added here and again in registerListeners after a removal, so it ends up registered
        // once.
        composition.getErrorListeners().add(updateListener);
        compositionDrawable.show();
        // Paired with the unregisterAnimation call in finalize.
        pl.droidsonroids.gif.GifDrawable.registerAnimation(this);
        onInitView();
        registerListeners();
        // Removed again in release.
        NotificationCenter.observe("AnimationSuckerModeChange", suckerModeListener);

    }

    /**
     * Empty hook that initialize runs after the drawable is shown and before listeners are
     * registered.
     */
    public void onInitView() {
    }

    public void onLayoutReady() {

    }

    public void setEditing(boolean value) {
        editing = value;
    }

    public boolean getEditing() {
        return editing;
    }

    /**
     * Does nothing after release. Each composition listener is removed before it is added, so
     * calling this again keeps one copy of each. The selection is cleared before selectionListener
     * is added to the shared LayerSelection.
     */
    public void registerListeners() {
        if (released) return;
        composition.getErrorListeners().remove(updateListener);
        composition.getErrorListeners().add(updateListener);

        composition.getLayerListeners().remove(compositionLayerListener);
        composition.getLayerListeners().add(compositionLayerListener);

        composition.removeBoundsListener(boundsListener);
        composition.addBoundsListener(boundsListener);

        composition.getAudioListeners().remove(playStateListener);
        composition.getAudioListeners().add(playStateListener);
        LayerSelection.getInstance().clearSelection();
        LayerSelection.getInstance().getListeners().add(selectionListener);
    }

    /**
     * Delegates to the composition with the layer's container parent; hasPlayableAudio and
     * prepareAudio skip layers for which it is false.
     */
    public boolean isLayerVisible(LazyLayerHolder layerInfo) {
        return composition.isActiveOrContainer(layerInfo.layer.getContainerParent());
    }

    /**
     * Does nothing while the preview cache is off. A negative start is clamped to 0, and the
     * drawable's time is placed at the start of the range.
     */
    public void setPlayRange(double rangeStart, double rangeEnd) {
        if (composition.isPreviewCacheOff())
            return;
        if (rangeStart < 0)
            rangeStart = 0;
        compositionDrawable.setPlaybackRange(rangeStart, rangeEnd, rangeStart);
    }

    /**
     * Runs on the UI thread. No selection and multi-selection both drop the previously selected
     * layer's handler. A single new layer gets its handler activated unless a preview is running,
     * and becomes selectedLayer. Compatibility errors raised here go to handleError; any other
     * runtime exception propagates.
     */
    public void onLayersChanged(List<Layer> selected, final List<Layer> unselected) {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (handlingError) {
                    return;
                }
                if (released)
                    return;
                try {
                    // selectedLayer is cleared only when its holder and handler are found.
                    if (selected.size() < 1) {
                        if (selectedLayer != null) {
                            LazyLayerHolder layerInfo = findLayerInfo(selectedLayer);
                            if (layerInfo != null && layerInfo.getHandler() != null) {
                                gestureHandler.setActiveHandler(layerInfo.getHandler(), false);
                                layerInfo.clearHandler();
                                selectedLayer = null;
                            }
                        }
                    } else if (selected.size() > 1) {
                        // A multi-selection is treated like no selection, so no single handler
                        // stays active.
                        if (selectedLayer != null) {
                            LazyLayerHolder layerInfo = findLayerInfo(selectedLayer);
                            if (layerInfo != null && layerInfo.getHandler() != null) {
                                gestureHandler.setActiveHandler(layerInfo.getHandler(), false);
                                layerInfo.clearHandler();
                                selectedLayer = null;
                            }
                        }
                    } else if (selected.get(0) != selectedLayer) {
                        LazyLayerHolder layerInfo = findLayerInfo(selected.get(0));
                        if (layerInfo != null) {
                            // During preview the handler is not activated; finishPreviewImpl later
                            // activates the selected layer's handler.
                            if (!previewing && layerInfo.getHandler() != null)
                                gestureHandler.setActiveHandler(layerInfo.getHandler(), true);
                            // The handler's matrix is synced to the image view's matrix whether or
                            // not the handler was activated.
                            if (layerInfo.getHandler() != null)
                                layerInfo.getHandler().updateMatrix(imageView.getImageMatrix());
                        } else if (selectedLayer != null) {
                            // When the new layer has no holder, the old layer's handler is still
                            // dropped, and selectedLayer moves to the new layer anyway.
                            LazyLayerHolder oldInfo = findLayerInfo(selectedLayer);
                            if (oldInfo != null && oldInfo.getHandler() != null) {
                                gestureHandler.setActiveHandler(oldInfo.getHandler(), false);
                                oldInfo.clearHandler();
                            }
                        }
                        selectedLayer = selected.get(0);
                    }
                } catch (RuntimeException ex) {
                    // Only exceptions that wrap a TextMotionCompatibilityException are handled;
                    // the rest are rethrown.
                    TextMotionCompatibilityException error = TextMotionCompatibilityException.find(ex);
                    if (error != null) {
                        MyVideoEditView.this.handleError(error);
                        return;
                    }
                    throw ex;
                }
            }
        });
    }

    /**
     * Registers a holder without adding the layer to the root model. A layer that already has a
     * holder is only reselected, and only when addToComp is true. An unnamed shape or adjustment
     * layer gets a numbered default name; e.g. with shapeCount at 3 it takes the shape string plus
     * 3, and the counter moves to 4.
     */
    public void addLayer(Layer layer, boolean addToComp) {
        LazyLayerHolder layerInfo = ListUtils.find(layerInfos, new Predicate<Boolean, LazyLayerHolder>() {
            @Override
            public Boolean Func1(LazyLayerHolder item) {
                return item.layer == layer;
            }
        });
        if (layerInfo != null) {
            if (addToComp)
                LayerSelection.getInstance().selectOnly(layer);
        } else {
            layerInfo = new LazyLayerHolder();
            layerInfo.layer = layer;
            layerInfos.add(layerInfo);
            // Text layers get a LayerViewController, shapes get a ShapeLayerHandler and every
            // other type gets a MaskEditLayer. The supplier runs later, and each handler starts at
            // the workspace's scroll offset.
            if (layer instanceof TextLayer) {
                layerInfo.setSupplier(() -> {
                    LayerEditorBase handler = new LayerViewController((TextLayer) layer, MyVideoEditView.this, workspace);
                    handler.setScrollOffset(workspace.getScrollOffset());
                    return handler;
                });
            } else if (layer instanceof ShapeLayer) {
                if (layer.getLayerName() == null) {
                    layer.setLayerName(getResources().getString(R.string.shape) + shapeCount);
                    shapeCount++;
                }
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new ShapeLayerHandler((ShapeLayer) layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            } else if (layer instanceof AdjustmentLayer) {
                if (layer.getLayerName() == null) {
                    layer.setLayerName(getResources().getString(R.string.adjustment_layer) + adjustmentCount);
                    adjustmentCount++;
                }
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            } else {
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            }
            layer.addVisibilityListener(layerChangeListener);
            // Selecting goes through LayerSelection, whose listener calls onLayersChanged to
            // activate the handler. It is skipped while previewing or before the workspace has an
            // edit view.
            if (addToComp && !previewing && workspace.getVideoEditView() != null) {
                LayerSelection.getInstance().selectOnly(layer);
            }
        }
    }

    /**
     * Stops any preview before the layer leaves the composition, then drops its holder and
     * deactivates its handler.
     */
    public void detachLayer(Layer layer, boolean updatePlayState) {
        stopPreview();
        layer.removeFromComposition(true, updatePlayState);
        removeLayerInfo(layer);
    }

    /**
     * Like addLayer, but always makes a new holder and appends the layer to the root model. If the
     * layer already has a holder, a second one is added, and findLayerInfo keeps returning the
     * first.
     */
    public void attachLayer(Layer layer, boolean addToComp) {
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        composition.getRootModel().addLayer(layer);
        if (layer instanceof TextLayer) {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new LayerViewController((TextLayer) layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else if (layer instanceof ShapeLayer) {
            if (layer.getLayerName() == null) {
                layer.setLayerName(getResources().getString(R.string.shape) + shapeCount);
                shapeCount++;
            }
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new ShapeLayerHandler((ShapeLayer) layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else if (layer instanceof AdjustmentLayer) {
            if (layer.getLayerName() == null) {
                layer.setLayerName(getResources().getString(R.string.adjustment_layer) + adjustmentCount);
                adjustmentCount++;
            }
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        }

        layer.addVisibilityListener(layerChangeListener);

        if (addToComp && !previewing && workspace.getVideoEditView() != null) {
            LayerSelection.getInstance().selectOnly(layer);
        }
    }

    /**
     * The layer goes in at index in the root model, but its holder is appended to the end of
     * layerInfos, so holder order need not match layer order. No default names are assigned here,
     * and the layer is selected whenever no preview is running.
     */
    public void insertLayer(final Layer layer, int index) {
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        composition.getRootModel().insertLayer(layer, index);
        if (layer instanceof TextLayer) {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new LayerViewController((TextLayer) layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else if (layer instanceof ShapeLayer) {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new ShapeLayerHandler((ShapeLayer) layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        }

        layer.addVisibilityListener(layerChangeListener);
        if (!previewing) {
            LayerSelection.getInstance().selectOnly(layerInfo.layer);
        }
    }

    /**
     * Registers a holder only: the layer is not added to the root model, no visibility listener is
     * attached and nothing is selected. setLayers uses it for transition sub-layers and attaches
     * the listeners itself.
     */
    public void addLayerInfo(Layer layer) {
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        if (layer instanceof TextLayer) {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new LayerViewController((TextLayer) layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else if (layer instanceof ShapeLayer) {
            if (layer.getLayerName() == null) {
                layer.setLayerName(getResources().getString(R.string.shape) + shapeCount);
                shapeCount++;
            }
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new ShapeLayerHandler((ShapeLayer) layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else if (layer instanceof AdjustmentLayer) {
            if (layer.getLayerName() == null) {
                layer.setLayerName(getResources().getString(R.string.adjustment_layer) + adjustmentCount);
                adjustmentCount++;
            }
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        } else {
            layerInfo.setSupplier(() -> {
                LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                ltmView.setScrollOffset(workspace.getScrollOffset());
                return ltmView;
            });
        }
    }

    /**
     * Always asks removeFromComposition to update the play state.
     */
    public void removeLayer(Layer layer) {
        detachLayer(layer, true);
    }

    public void addExistingLayer(Layer layer) {
        attachLayer(layer, true);
    }

    /**
     * The visibility listener is detached even when no holder exists. A built handler is
     * deactivated before clearHandler, and selectedLayer is cleared when it pointed at this layer.
     */
    public void removeLayerInfo(Layer layer) {
        layer.removeVisibilityListener(layerChangeListener);
        LazyLayerHolder info = findLayerInfo(layer);
        if (info != null) {
            layerInfos.remove(info);
            if (info.hasHandler()) {
                gestureHandler.setActiveHandler(info.getHandler(), false);
                info.clearHandler();
            }
        }
        if (selectedLayer == layer)
            selectedLayer = null;
    }

    /**
     * Same as finishPreview, with its result discarded.
     */
    public void stopPreview() {
        finishPreview();
    }

    /**
     * Ignored during error handling. Stops this view's preview and the workspace composition's
     * playback, seeks, and narrows the drawable to a one-frame range; e.g. with a frame duration
     * of 0.04 s, a seek to 2.0 sets the range 2.0 to 2.04.
     */
    public void seekTo(double sec) {
        if (handlingError)
            return;
        refreshComposition();
        // Only the local preview stop depends on isPlaying; the workspace composition is told to
        // stop every time.
        if (composition.isPlaying())
            stopPreview();
        workspace.getComposition().stopPlaying();
        composition.seekTo(sec);
        setPlayRange(sec, sec + composition.getFrameDuration());
    }


    public LottieComposition getComposition() {
        return composition;
    }

    public LottieDrawable getDrawable() {
        return compositionDrawable;
    }

    /**
     * Does nothing without a composition.
     */
    public void refreshComposition() {
        if (getComposition() != null && getComposition().R() == null)
            getComposition().getRootModel().xb();
    }

    @Override
    public boolean a() {
        return false;
    }

    /**
     * Hides the drawable when called through the GifDrawable registration made in initialize.
     */
    @Override
    public void b() {
        compositionDrawable.hide();
    }

    /**
     * Draws on the UI thread into a pooled ARGB_8888 bitmap sized to the composition and hands it
     * to the callback. Once the drawable is gone, the callback gets null instead.
     */
    public void captureBitmap(final BitmapCallback<Bitmap> callback) {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (compositionDrawable != null) {
                    Bitmap bmp = BitmapPool.obtainArgb8888(composition.getSize().width, getComposition().getHeight());
                    Canvas canvas = new Canvas(bmp);
                    compositionDrawable.draw(canvas);
                    callback.doAction(bmp);
                } else {
                    callback.doAction(null);
                }
            }
        });
    }

    /**
     * Rebuilds every holder from the root model's layer list and then resets the workspace view;
     * onStateLoaded calls it after a state is restored.
     */
    public void reloadLayers() {
        setLayers(composition.getRootModel().getLayerList());
        workspace.resetView();
    }

    /**
     * Rebuilds every entry from the given list. Old entries go through removeLayerInfo so their
     * handlers are deactivated. Sub-layer entries are appended directly after their transition layer parent,
     * and the first entry ends up selected.
     */
    public void setLayers(List<Layer> layers) {
        // Each pass removes index 0 through removeLayerInfo, which finds that same holder by
        // reference, so the list shrinks every time until it is empty.
        while (layerInfos.size() > 0)
            removeLayerInfo(layerInfos.get(0).layer);
        for (final Layer layer : layers) {
            LazyLayerHolder layerInfo = new LazyLayerHolder();
            layerInfo.layer = layer;
            layerInfos.add(layerInfo);
            if (layer instanceof TextLayer) {
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new LayerViewController((TextLayer) layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            } else if (layer instanceof ShapeLayer) {
                if (layer.getLayerName() == null) {
                    layer.setLayerName(getResources().getString(R.string.shape) + shapeCount);
                    shapeCount++;
                }
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new ShapeLayerHandler((ShapeLayer) layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            } else if (layer instanceof AdjustmentLayer) {
                if (layer.getLayerName() == null) {
                    layer.setLayerName(getResources().getString(R.string.adjustment_layer) + adjustmentCount);
                    adjustmentCount++;
                }
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            } else {
                layerInfo.setSupplier(() -> {
                    LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
                    ltmView.setScrollOffset(workspace.getScrollOffset());
                    return ltmView;
                });
            }
            // sub-layers of a transition layer get their own entries
            if (layer instanceof TransitionLayer) {
                List<TransitionNode> entries = ((TransitionLayer) layer).getSublayers();
                for (TransitionNode entry : entries) {
                    addLayerInfo(entry.getMainLayer());
                }
            }
        }

        // Listeners go on every holder here, including the sub-layer holders from addLayerInfo,
        // which attaches none.
        for (LazyLayerHolder layerInfo : layerInfos) {
            layerInfo.layer.addVisibilityListener(layerChangeListener);
        }
        if (layerInfos.size() > 0) {
            LayerSelection.getInstance().selectOnly(layerInfos.get(0).layer);
        }
    }

    public void setRenderSize(int width, int height) {
        composition.setSize(width, height);
    }

    public boolean isReleased() {
        return released;
    }

    public boolean hasLayers() {
        return layerInfos.size() > 0;
    }

    /**
     * Writes the static ColorDefaults, so the new colors reach everything that reads them, not
     * only this view.
     */
    public void applyDarkTheme() {
        ColorDefaults.primaryColor = Color.BLACK;
        ColorDefaults.secondaryColor = Color.WHITE;
        ColorDefaults.tertiaryColor = Color.BLACK;
        ColorDefaults.accentColor = Color.WHITE;
        compositionDrawable.setDarkTheme(true);
        this.setBackgroundResource(R.drawable.repeat_bg);

    }

    /**
     * Clears the background resource and paints opaque black behind the canvas, and tells the
     * drawable it is not dark-themed.
     */
    public void applyLightTheme() {
        ColorDefaults.primaryColor = Color.WHITE;
        ColorDefaults.secondaryColor = Color.GRAY;
        ColorDefaults.tertiaryColor = Color.GRAY;
        ColorDefaults.accentColor = Color.WHITE;
        compositionDrawable.setDarkTheme(false);
        this.setBackgroundResource(0);
        this.setBackgroundColor(0xff000000);
    }

    @Override
    public void setVisibleInLayer(boolean visible) {
        if (!visible)
            compositionDrawable.hide();
        else
            compositionDrawable.show();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        pl.droidsonroids.gif.GifDrawable.unregisterAnimation(this);
    }

    public EditorView getWorkspace() {
        return workspace;
    }

    /**
     * Sizes this view to the workspace screen size and centres it over the track container by
     * translation. E.g. a 1080x1500 container with a 1080x1080 screen gives dx 0 and dy 210. It
     * returns early while the screen size is empty.
     */
    public void updateLayout() {
        MySize screenSize = workspace.getScreenSize();
        if (screenSize.width < 1 || screenSize.height < 1)
            return;
        View parent = workspace.getTrackContainer();
        int w = parent.getWidth();
        int h = parent.getHeight();
        int dx = (w - screenSize.width) / 2;
        int dy = (h - screenSize.height) / 2;
        LayoutParams params = new LayoutParams(screenSize.width, screenSize.height);
        setLayoutParams(params);
        setTranslationX(dx);
        setTranslationY(dy);
        compositionDrawable.setBounds(new Rect(0, 0, screenSize.width, screenSize.height));
        // ImageView ignores a call that passes the drawable it already has, so clearing it first
        // makes the view take the new bounds.
        imageView.setImageDrawable(null);
        imageView.setImageDrawable(compositionDrawable);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        imageView.setLayoutParams(lp);
    }


    /**
     * A change to a layer drops its handler unless isVisible() holds for the layer or it is the selected
     * layer, whose editor screens such as the pen use while they hide the layer. A running preview
     * is restarted from the current time, posted so the stop completes first.
     */
    public Layer.VisibilityListener layerChangeListener = new Layer.VisibilityListener() {

        @Override
        public void a(Layer layer) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LazyLayerHolder layerInfo = findLayerInfo(layer);
                    if (layerInfo != null && layer != selectedLayer && layerInfo.getHandler() != null && !layer.isVisible()) {
                        gestureHandler.setActiveHandler(layerInfo.getHandler(), false);
                        layerInfo.clearHandler();
                    }
                    if (previewing) {
                        stopPreview();
                        double newTime = composition.getCurrentTime();
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // The restart keeps the current time and an open end. Its null
                                // callback replaces any earlier pendingCallback.
                                startPreviewWithCallback(newTime, -1, null);
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Reverses refreshPreview: redraws resume and the drawable is shown. Then, on the UI thread,
     * the selected layer's handler is reactivated with the active state saved earlier. A selected
     * layer without a holder leaves the handlers as they are.
     */
    public void restoreSelection() {
        if (released)
            return;
        composition.setHoldRedraw(false);
        compositionDrawable.show();
        ThreadPools.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (released)
                    return;
                if (selectedLayer != null) {
                    LazyLayerHolder layerInfo = findLayerInfo(selectedLayer);
                    if (layerInfo == null)
                        return;
                    selectedView = layerInfo.getHandler();
                    if (selectedView != null) {
                        gestureHandler.setActiveHandler(selectedView, true);
                        selectedView.setActive(savedState, null);
                    }
                }
            }
        });
    }

    /**
     * Adds the callback to the dispatcher of the layer's handler; a layer without a holder is
     * ignored.
     */
    public void addListener(Layer layer, ShapeKeyframeListener callback) {
        ActionDispatcher<ShapeKeyframeListener> dispatch = getListener(layer);
        if (dispatch != null)
            dispatch.add(callback);
    }

    public void removeListener(Layer layer, ShapeKeyframeListener callback) {
        ActionDispatcher<ShapeKeyframeListener> dispatch = getListener(layer);
        if (dispatch != null)
            dispatch.remove(callback);
    }

    /**
     * Returns the callbacks of the layer's handler, or null when the layer has no holder.
     */
    public ActionDispatcher<ShapeKeyframeListener> getListener(Layer layer) {

        LazyLayerHolder layerInfo = findLayerInfo(layer);
        if (layerInfo != null)
            return layerInfo.getHandler().getCallbacks();
        return null;
    }

    /**
     * Returns the live list, so changes made by callers affect this view.
     */
    public List<LazyLayerHolder> getLottieLayerInfos() {
        return layerInfos;
    }

    /**
     * Collects one audio track from each visible, unmuted ImageLayer whose container the
     * composition reports as an active composite. A null from buildAudioTrack is skipped, and the
     * result follows layerInfos order.
     */
    public List<AudioClip> getAudiosForMaker() {
        List<AudioClip> result = new ArrayList<>();
        for (LazyLayerHolder layerInfo : layerInfos) {
            if (!composition.isActiveComposite(layerInfo.layer.getContainerParent()))
                continue;
            if (layerInfo.layer instanceof ImageLayer && layerInfo.layer.isVisible()) {
                ImageLayer l = (ImageLayer) layerInfo.layer;
                AudioClip item = l.buildAudioTrack();
                if (item != null && !l.isMuted())
                    result.add(item);
            }
        }
        return result;
    }

    /**
     * Only holders whose handler has been built (hasHandler) are considered, so layers whose
     * handler was never built are left out.
     */
    public List<LayerEditorBase> getAllCreatedViewSupportOnTouchEventLayer() {
        touchableLayers.clear();
        for (LazyLayerHolder h : layerInfos) {
            if (h.hasHandler() && h.getHandler().supportsTouchEvents()) {
                touchableLayers.add(h.getHandler());
            }
        }
        return touchableLayers;
    }

    /**
     * Turning the cache off also refreshes the root model's layers; enabling it does not.
     * setPlayRange returns early when isPreviewCacheOff reports true.
     */
    public void disablePreviewCache() {
        composition.setPreviewCacheEnabled(false);
        composition.getRootModel().refreshLayers();
    }

    public void enablePreviewCache() {
        composition.setPreviewCacheEnabled(true);
    }

    public void addUpdateListener(LottieComposition.n_2 listener) {
        composition.addFrameListener(listener);
    }

    public void addProgressListener(LottieComposition.n_2 listener) {
        composition.removeFrameListener(listener);
    }

    /**
     * Full preview using the current keepSound choice; startPlayback hands over to it when
     * playable audio is present.
     */
    public final void startPreview(double start, double end) {
        startPreviewImpl(start, end, this.keepSound);
    }

    /**
     * Polls prepareAudio once a second while effected audio is built, showing the average
     * percentage in an audio-style dialog. If the dialog has been dismissed, polling stops and the
     * callback never runs. Once nothing is pending, the dialog closes and the callback runs.
     */
    public void waitForAudio(final HideListener callback) {
        int progress[] = new int[1];
        // A one-element array lets prepareAudio return the average percentage alongside its
        // boolean result.
        if (prepareAudio(progress)) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(getContext());
                progressDialog.setStyle(LoadingDialog.STYLE_AUDIO);
                progressDialog.show();
            }

            if (!progressDialog.isShowing()) {
                progressDialog = null;
                return;
            }

            progressDialog.setProgress(progress[0]);

            ThreadPools.postOnMainWithDelay(new Runnable() {
                @Override
                public void run() {
                    waitForAudio(callback);
                }
            }, 1000);
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (callback != null) {
            callback.onHide();
        }
    }


    /**
     * Told true when a preview is requested, and false when the preview ends, fails or is
     * cancelled in the priority dialog.
     */
    public ActionCallback<Boolean> previewCallback = null;

    /**
     * Installs the new preview callback and returns the one it replaces.
     */
    public ActionCallback<Boolean> swapPreviewCallback(ActionCallback<Boolean> newCallback) {
        ActionCallback<Boolean> result = previewCallback;
        previewCallback = newCallback;
        return result;
    }

    /**
     * Chooses the preview path and does nothing during error handling or while a preview runs.
     * Without playable audio it renders frames through startPlayback. When every considered layer
     * is an audio ImageLayer it plays audio only. Otherwise the top screen decides: an EffectUI
     * screen plays without sound, a screen other than ScreenEffect plays with sound, and a
     * ScreenEffect or no screen asks the user.
     */
    public void startPreviewWithCallback(double start, double end, final HideListener callback) {
        if (handlingError || previewing)
            return;
        // Stored before any path starts, so onPreviewFinished and handleError can call it later.
        pendingCallback = callback;
        if (previewCallback != null)
            previewCallback.doAction(true);
        if (!hasPlayableAudio()) {
            startPlayback(start, end);
            return;
        }
        if (isAllSupported()) {
            startAudioPreview(start, end);
            return;
        }

        ViewStack.Screen top = workspace.getSettings().getTopScreen();
        if (top != null && top instanceof EffectUI) {
            keepSound = false;
            startPlayback(start, end);
            return;
        }

        if (top != null && !(top instanceof ScreenEffect)) {
            keepSound = true;
            startPlayback(start, end);
            return;
        }

        // The three actions are keep sound, drop sound, and cancel. Cancel reports false to
        // previewCallback and runs the callback without playing.
        VideoAudioPriorityDialog.INSTANCE.showPriorityDialog(this.getContext(),
                () -> {
                    keepSound = true;
                    startPlayback(start, end);
                }, () -> {
                    keepSound = false;
                    startPlayback(start, end);
                }, () -> {
                    if (previewCallback != null) previewCallback.doAction(false);
                    if (callback != null) callback.onHide();
                });
    }

    /**
     * Empty hook that addTextDocumentLayer calls with the canvas size before it builds the layer.
     */
    public void prepareDocumentBounds(DocumentData data, int width, int height) {

    }

    /**
     * Compares by reference, not equals, and returns the first match or null.
     */
    public LazyLayerHolder findLayerInfo(Layer layer) {
        for (LazyLayerHolder h : layerInfos) {
            if (layer == h.layer) {
                return h;
            }
        }
        return null;
    }

    /**
     * Numbers for default layer names. They start at 1 and only grow, so deleting a layer never
     * frees its number.
     */
    public int adjustmentCount = 1;
    public int shapeCount = 1;

    /**
     * Clamps the time range to the composition: a start at or past the duration moves back one
     * frame, and an end past it is cut to the duration. E.g. with duration 10 s and frame 0.04 s,
     * start 12 and end 15 become 9.96 and 10. The layer is not selected here.
     */
    public TextLayer addTextDocumentLayer(DocumentData data, double startTime, double endTime) {

        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (endTime > composition.getDuration())
            endTime = composition.getDuration();
        RectF boundsF = composition.getBounds();
        prepareDocumentBounds(data, (int) boundsF.width(), (int) boundsF.height());
        TextLayer layer = new TextLayer(composition, composition.getRootModel(),
                data, startTime, endTime);
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        composition.getRootModel().addLayer(layer);
        layerInfo.setSupplier(() -> {
            LayerEditorBase handler = new LayerViewController(layer, MyVideoEditView.this, workspace);
            handler.setScrollOffset(workspace.getScrollOffset());
            return handler;
        });

        layer.setTimeRange(startTime, endTime);
        // The text is centred horizontally, with its bottom one fifth of the canvas height above
        // the bottom edge. E.g. a 1080x1920 canvas with 400x100 text gives x 340 and y 1920 - 100
        // - 384 = 1436.
        Rect bounds = data.getBound();
        int height = bounds.height();
        float x = (boundsF.width() - bounds.width()) / 2;
        int y = (int) (boundsF.height() - height - boundsF.height() / 5);

        Point3D p3d = new Point3D(x, y, 0);
        layer.setPositionInPixels(p3d, Layer.LayerChangedFrom.Other);

        layer.Qa(0, 100, 0);
        MySize size = layer.getLayerSize();
        // The anchor goes to the centre of the layer's own size at startTime.
        layer.setAnchorInPixels(
                new Point3D(size.width / 2, size.height / 2, 0),
                startTime, Layer.LayerChangedFrom.Other
        );

        layer.addVisibilityListener(layerChangeListener);
        return layer;
    }

    /**
     * Clamps the range like addTextDocumentLayer, then builds an ImageLayer from the font resource
     * and the text over the full canvas bounds. It adds the layer to the root model and appends a
     * holder that carries only the layer.
     */
    public Layer addTextLayer(ResourceHolder font, String text, double startTime, double endTime) {
        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (endTime > composition.getDuration())
            endTime = composition.getDuration();
        RectF boundsF = composition.getBounds();
        ImageLayer layer = new ImageLayer(composition, composition.getRootModel(), font,
                0.0, 0.0, boundsF, true, text);
        layer.setTimeRange(startTime, endTime);
        composition.getRootModel().addLayer(layer);
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        return layer;
    }

    /**
     * Creates a canvas-sized layer filled with the color, registers a MaskEditLayer supplier and
     * centres its anchor on the canvas at startTime. A start at or past the duration moves back
     * one frame.
     */
    public SolidLayer addSolidLayer(int color, double startTime, Double endTime) {
        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (startTime > composition.getDuration())
            startTime = composition.getDuration();
        RectF boundsF = composition.getBounds();
        SolidLayer layer = new SolidLayer(composition, composition.getRootModel(), startTime, endTime, (int) boundsF.width(), (int) boundsF.height());
        layer.ia(color);
        layer.ka(layer.getKeyframeContext().toNormalizedX(boundsF.width()));
        layer.ja(layer.getKeyframeContext().toNormalizedY(boundsF.height()));

        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        composition.getRootModel().addLayer(layer);
        layerInfo.setSupplier(() -> {
            LayerEditorBase handler = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
            handler.setScrollOffset(workspace.getScrollOffset());
            return handler;
        });
        layer.setTimeRange(startTime, endTime);
        layer.setAnchorInPixels(
                new Point3D(composition.getBounds().width() / 2, composition.getBounds().height() / 2, 0),
                startTime, Layer.LayerChangedFrom.Other
        );
        layer.addVisibilityListener(layerChangeListener);
        return layer;
    }

    /**
     * Built the same way as addSolidLayer, but filled with a gradient running from start to end
     * instead of one flat color.
     */
    public SolidLayer addGradientLayer(GradientColor gradient, PointF start, PointF end, double startTime, Double endTime) {
        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (startTime > composition.getDuration())
            startTime = composition.getDuration();
        RectF boundsF = composition.getBounds();
        SolidLayer layer = new SolidLayer(composition, composition.getRootModel(), startTime, endTime, (int) boundsF.width(), (int) boundsF.height());
        layer.ha(gradient, start, end);
        layer.ka(layer.getKeyframeContext().toNormalizedX(boundsF.width()));
        layer.ja(layer.getKeyframeContext().toNormalizedY(boundsF.height()));

        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfo.setSupplier(() -> {
            LayerEditorBase handler = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
            handler.setScrollOffset(workspace.getScrollOffset());
            return handler;
        });
        layerInfos.add(layerInfo);
        composition.getRootModel().addLayer(layer);
        layer.setTimeRange(startTime, endTime);
        layer.setAnchorInPixels(
                new Point3D(composition.getBounds().width() / 2, composition.getBounds().height() / 2, 0),
                startTime, Layer.LayerChangedFrom.Other
        );
        layer.addVisibilityListener(layerChangeListener);
        return layer;
    }

    public Layer addImage(ResourceHolder resource, double startTime, double endTime) {
        return addImageLayer(resource, startTime, endTime);
    }

    /**
     * Places a resource at its fitted size, centred on the canvas. A canvas with no area is first
     * resized to the 800x800 default. E.g. a fitted size of 800x400 on a 1080x1080 canvas gives
     * left 140 and top 340.
     */
    public Layer addImageLayer(ResourceHolder resource, double startTime, Double endTime) {
        RectF boundsF = composition.getBounds();
        if (boundsF.width() < 1 || boundsF.height() < 1) {
            setCompositionBound(defaultWidth, defaultHeight);
            boundsF = composition.getBounds();
        }
        MySize size = getLayerSize(resource);
        float fps = resource.getResource().getSource().getRender().getFrameRate();
        // layerInfos is checked before the new holder is added, so only an animated resource with
        // more than one frame, arriving as the first layer, can set the composition's frame rate.
        if (fps > 0 && resource.getResource().getSource().getRender().getFrameCount2() > 1 && layerInfos.size() == 0)
            composition.setFrameRate(fps);
        // Centres the fitted size on the canvas. Note that boundsF is read again after any resize
        // above.
        int left = (int) (boundsF.width() - size.width) / 2;
        int top = (int) (boundsF.height() - size.height) / 2;
        RectF layerBounds = new RectF(left, top, left + size.width, top + size.height);
        ImageLayer pngLayer = createImageLayer(resource, startTime, endTime, layerBounds);
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = pngLayer;
        layerInfo.setSupplier(() -> {
            LayerEditorBase handler = new MaskEditLayer(pngLayer, MyVideoEditView.this, workspace);
            handler.setScrollOffset(workspace.getScrollOffset());
            return handler;
        });
        layerInfos.add(layerInfo);
        // A size of 1 after adding means this is the only holder. The drawable range then becomes
        // one frame at startTime so that frame shows.
        if (layerInfos.size() == 1) {
            double end = startTime + composition.getFrameDuration();
            compositionDrawable.setPlaybackRange(startTime, end, startTime);
        }
        pngLayer.setAnchorInPixels(
                new Point3D(size.width / 2, size.height / 2, 0),
                startTime, Layer.LayerChangedFrom.Other
        );
        pngLayer.addVisibilityListener(layerChangeListener);
        return pngLayer;
    }

    /**
     * Clamps the range like the other add methods, marks the layer as music when the resource is
     * audio, and appends it to the root model; the caller registers the holder. endTime must not
     * be null, because the comparison unboxes it.
     */
    public ImageLayer createImageLayer(ResourceHolder resource, double startTime,
                                Double endTime, RectF bounds) {
        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (endTime > composition.getDuration())
            endTime = composition.getDuration();
        boolean isMusic = resource.isAudio();
        ImageLayer layer = new ImageLayer(composition, composition.getRootModel(), resource,
                bounds, isMusic, null);
        layer.setTimeRange(startTime, endTime);
        composition.getRootModel().addLayer(layer);
        return layer;
    }

    /**
     * Fits the resource's render size into the canvas. When the result is under 1 pixel in either
     * dimension, e.g. for a resource reporting 0x0, it falls back to 600x600.
     */
    public MySize getLayerSize(ResourceHolder resource) {
        MySize canvasSize = composition.getSize();
        MySize size = BitmapUtils.fitSize(
                new MySize(resource.getResource().getSource().getRender().getWidth(), resource.getResource().getSource().getRender().getHeight()),
                canvasSize.width, canvasSize.height);
        if (size.width >= 1 && size.height >= 1)
            return size;
        size.width = 600;
        size.height = 600;
        return size;
    }

    /**
     * Always gives the new shape the next numbered name, whether or not it has one, and positions
     * it at the canvas centre at startTime. A start at or past the duration moves back one frame.
     */
    public ShapeLayer addShapeLayer(double startTime, double endTime) {
        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (startTime > composition.getDuration())
            startTime = composition.getDuration();
        MySize screenSize = new MySize(composition.getBounds().width(), composition.getBounds().height());
        ShapeLayer layer = new ShapeLayer(composition, composition.getRootModel());
        layer.setTimeRange(startTime, endTime);
        layer.setLayerName(getResources().getString(R.string.shape) + shapeCount);
        shapeCount++;
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfo.setSupplier(() -> {
            LayerEditorBase ltmView = new ShapeLayerHandler(layer, MyVideoEditView.this, workspace);
            ltmView.setScrollOffset(workspace.getScrollOffset());
            return ltmView;
        });
        layerInfos.add(layerInfo);
        composition.getRootModel().addLayer(layer);
        layer.setPositionInPixels(
                new Point3D(screenSize.width / 2, screenSize.height / 2, 0),
                startTime, Layer.LayerChangedFrom.Other
        );
        layer.addVisibilityListener(layerChangeListener);
        return layer;
    }


    /**
     * Always assigns the next numbered adjustment name, clamps the start like addShapeLayer and
     * centres the anchor on the canvas at startTime.
     */
    public Layer addAdjustmentLayer(double startTime, Double endTime) {
        if (startTime >= composition.getDuration())
            startTime = composition.getDuration() - composition.getFrameDuration();
        if (startTime > composition.getDuration())
            startTime = composition.getDuration();
        AdjustmentLayer layer = new AdjustmentLayer(composition, composition.getRootModel());
        layer.setLayerName(getResources().getString(R.string.adjustment_layer) + adjustmentCount);
        adjustmentCount++;
        layer.setTimeRange(startTime, endTime);
        LazyLayerHolder layerInfo = new LazyLayerHolder();
        layerInfo.layer = layer;
        layerInfos.add(layerInfo);
        composition.getRootModel().addLayer(layer);
        layerInfo.setSupplier(() -> {
            LayerEditorBase ltmView = new MaskEditLayer(layer, MyVideoEditView.this, workspace);
            ltmView.setScrollOffset(workspace.getScrollOffset());
            return ltmView;
        });
        layer.setAnchorInPixels(
                new Point3D(composition.getBounds().width() / 2, composition.getBounds().height() / 2, 0),
                startTime, Layer.LayerChangedFrom.Other
        );
        layer.addVisibilityListener(layerChangeListener);
        return layer;
    }


    /**
     * The handler is cast to EditableLayer, so the shape's handler must implement it; i is passed
     * straight to setVertexType.
     */
    public void setDuringShapePenMode(ShapeLayer shapeLayer, int i) {
        LazyLayerHolder info = findLayerInfo(shapeLayer);
        if (info != null)
            ((EditableLayer) info.getHandler()).setVertexType(i);
    }


    /**
     * Dispatches to the pre-render listeners: a() under the begin name when preRender is true, b()
     * under the finish name otherwise.
     */
    public void setPreRender(final boolean preRender) {
        if (preRender) {
            composition.getPreRenderListeners().dispatch("onBeginPreviewPreRender", state -> state.a());
        } else {
            composition.getPreRenderListeners().dispatch("onFinishPreviewPreRender", state -> state.b());
        }
    }

    /**
     * False when the layer has no holder or its handler is not a LayerEditorBase; otherwise the
     * handler tests the matrix.
     */
    public boolean isMatrixHit(Layer layer, Matrix m) {
        LazyLayerHolder info = findLayerInfo(layer);
        return info != null && info.getHandler() instanceof LayerEditorBase
                && info.getHandler().hitTestMatrix(m);
    }

    public void setTheme(int theme) {
        this.theme = theme;
        if (AppSetting.isVideoAE() && this.theme == 1) {//白主题
            applyLightTheme();
        } else {//黑主题
            applyDarkTheme();
        }

    }

    /**
     * A picked color is broadcast as AnimationSuckerColorChange with end set to false. Picker mode
     * then ends, the eraser view is removed, and the color joins the recent colors. eraserView
     * must exist, which is why createEraserView calls this right after building it.
     */
    public void setupColorPicker() {
        ColorPickerView.OnColorChangedListener listener = new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onTouchStart() {
            }

            @Override
            public void onColorChanged(int color) {
            }

            @Override
            public void onColorSelected(int color) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("end", false);
                map.put("suckerColor", color);
                NotificationCenter.postNotification("AnimationSuckerColorChange", map);
                if (eraserView != null) {
                    eraserView.setSucker(false);
                }
                setEraserShow(false);
                AppSetting.getInstance().addRecentColor(color);
            }
        };
        eraserView.setOnColorChangedListenner(listener);
    }

    /**
     * Hiding fully disposes the view: it is removed and its bitmaps are recycled, so the next show
     * builds a new one.
     */
    public void setEraserShow(boolean isShow) {
        if (isShow) {
            if (eraserView == null) {
                createEraserView();
            }
            eraserView.setVisibility(View.VISIBLE);
        } else {
            if (eraserView != null) {
                eraserView.setVisibility(View.GONE);
                removeView(eraserView);
                eraserView.recycleBitmaps();
                eraserView = null;
            }
        }
    }

    /**
     * Replaces any existing eraser view, recycling its bitmaps first. The new view is backed by a
     * pooled bitmap at the workspace screen size.
     */
    public void createEraserView() {
        if (eraserView != null) {
            eraserView.recycleBitmaps();
            removeView(eraserView);
        }
        MySize size = getResizedWorkspaceSize();
        eraserView = new MyEraserView(getContext());
        eraserView.setVisibility(VISIBLE);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        eraserView.setLayoutParams(layoutParams);
        Bitmap previewBackgroundBitmap = BitmapPool.obtainArgb8888(size.width, size.height);
        eraserView.setBackgroundBitmap(previewBackgroundBitmap);
        addView(eraserView);
        setupColorPicker();
    }

    /**
     * Only text layers react; all other layer types are ignored.
     */
    public void setLayerFlag(Layer layerViewHandler, boolean visible) {
        if (layerViewHandler instanceof TextLayer)
            ((TextLayer) layerViewHandler).we(visible);
    }

    /**
     * Turns mask path editing on or off for the layer's handler. When it is turned on, the handler
     * is refreshed after the frame is updated.
     */
    public void setMaskEditEnable(Layer layer, boolean selected) {
        PathEditView shapeView = getPathView(layer);
        if (shapeView != null)
            shapeView.setShapeEditEnable(selected);
        // The mask's path editor is shown over the layer while its masks are edited. Hiding it hides
        // the whole frame, so the selected layer's frame is shown again as its selection shows it.
        ScaleRotateView scaleView = getScaleRotateView(layer);
        if (scaleView != null) {
            scaleView.setEditorVisible(1f, selected);
            if (!selected && layer == selectedLayer)
                setLayerSelected(layer, true);
        }
        if (selected) {
            LazyLayerHolder layerInfo = findLayerInfo(layer);
            if (layerInfo != null)
                layerInfo.getHandler().refresh();
        }
    }

    public PathEditView getPathView(Layer layer) {
        LazyLayerHolder info = findLayerInfo(layer);
        if (info != null)
            return info.getHandler().getPathEditView();
        return null;
    }

    /**
     * Only MaskEditLayer handlers have a scale view; any other handler gives null.
     */
    public ScaleRotateView getScaleRotateView(Layer layer) {
        LazyLayerHolder info = findLayerInfo(layer);
        if (info != null && info.getHandler() instanceof MaskEditLayer)
            return ((MaskEditLayer) info.getHandler()).getScaleView();
        return null;
    }

    /**
     * Changes the handler's active state directly, without going through LayerSelection, so
     * selectedLayer stays as it is.
     */
    public void setLayerSelected(Layer layer, boolean selected) {
        LazyLayerHolder layerInfo = findLayerInfo(layer);
        if (layerInfo != null && layerInfo.getHandler() != null)
            layerInfo.getHandler().setActive(selected, null);
    }

    public int getLayerIndex(Layer layer, boolean includeAll) {
        return composition.getRootModel().uc(layer, includeAll);
    }

    /**
     * The cast fails with ClassCastException when the layer's handler is not a ShapeLayerHandler.
     */
    public ShapeLayerHandler getShapeLayerView(ShapeLayer shape) {
        LazyLayerHolder info = findLayerInfo(shape);
        if (info != null)
            return ((ShapeLayerHandler) info.getHandler());
        return null;
    }

    public LayerViewController getTextLayerView(TextLayer textLayer) {
        LazyLayerHolder info = findLayerInfo(textLayer);
        if (info != null)
            return ((LayerViewController) info.getHandler());
        return null;
    }

    public void setTextRangeAnchorMode(TextLayer layer, boolean anchor) {
        LayerViewController textView = getTextLayerView(layer);
        if (textView != null)
            textView.setHighlighted(anchor);
    }

    /**
     * This and the touch entry points below return false while previewing and otherwise pass the
     * event to gestureHandler.
     */
    public boolean canHandleTouch() {
        if (!previewing)
            return gestureHandler.isHandlingTouch();
        else
            return false;
    }

    public boolean onUp(View view, final float x, final float y) {
        if (!previewing) {
            return gestureHandler.onTouchUp(view, x, y);
        } else {
            return false;
        }
    }

    public boolean onScroll(View view, final float x, final float y) {
        if (!previewing) {
            return gestureHandler.onTouchMove(view, x, y);
        } else {
            return false;
        }
    }

    public boolean onDown(View view, final float x, final float y) {
        if (!previewing) {
            return gestureHandler.onTouchDown(view, x, y);
        } else {
            return false;
        }
    }

    /**
     * A layer without a holder or without a handler counts as disabled.
     */
    public boolean isLayerEnabled(Layer layer) {
        LazyLayerHolder layerInfo = findLayerInfo(layer);
        if (layerInfo != null && layerInfo.getHandler() != null)
            return layerInfo.getHandler().isActive();
        else
            return false;
    }

    /**
     * A change on any ImageLayer layer restarts a running preview from time 0. d() stops the preview
     * regardless of state.
     */
    public LottieComposition.l_2 playStateListener = new LottieComposition.l_2() {

        @Override
        public void a(ImageLayer layer) {
            if (released)
                return;

            if (previewing) {
                stopPreview();
                // Restarts from time 0 with no callback, which replaces pendingCallback.
                startPreviewWithCallback(0, -1, null);
            }
        }

        @Override
        public void b(ImageLayer layer) {
            if (released)
                return;
            if (previewing) {
                stopPreview();
                startPreviewWithCallback(0, -1, null);
            }
        }

        @Override
        public void c(ImageLayer layer) {
            if (released)
                return;
            if (previewing) {
                stopPreview();
                startPreviewWithCallback(0, -1, null);
            }
        }

        @Override
        public void d(ImageLayer layer) {
            if (released)
                return;
            stopPreview();
        }
    };

    public void onStateLoaded(LottieCompositionState state) {
        reloadLayers();
    }

    /**
     * Holds the composition's redraws while several changes are made; endBatch lets them through.
     */
    public void beginBatch() {
        composition.setHoldRedraw(true);
    }

    public void endBatch() {
        composition.setHoldRedraw(false);
    }

    /**
     * Upgrades the layers of a work saved by an older editor version.
     */
    public void migrateVersion(int fromVersion, int toVersion) {
        composition.getRootModel().migrateData(fromVersion, toVersion);
    }

    /**
     * Player of the audio-only or full preview. Each start releases the previous one before it
     * builds a new one, so only one is held here.
     */
    public LayerPreviewPlayer audioPlayer;
    public MyEraserView eraserView;

    public boolean hasNoLayers() {
        return layerInfos.size() == 0;
    }

    /**
     * Releases the player. When playingAudio is false, the player's last playback time is passed
     * to a posted seekTo, which moves the editor's playhead there unless the view has been
     * released by then.
     */
    public final void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
            if (!playingAudio) {
                final double currentTime = audioPlayer.getPlaybackTime();
                AppLogger.error("MyVideoEditView", "stop audio at curtime:%f",
                        currentTime);
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (released)
                            return;
                        seekTo(currentTime);
                    }
                });

            }
            audioPlayer = null;
        }
    }

    /**
     * Only enabled layers that U0 accepts are examined. Any such layer that is not an ImageLayer, or is
     * an ImageLayer failing Pa(), rules out the audio-only preview path.
     */
    public boolean isAllSupported() {
        for (LazyLayerHolder layerInfo : layerInfos) {
            if (!layerInfo.layer.isVisible())
                continue;
            if (!composition.isActiveComposite(layerInfo.layer.getContainerParent()))
                continue;
            if (!(layerInfo.layer instanceof ImageLayer))
                return false;
            if (!((ImageLayer) layerInfo.layer).isMusicLayer())
                return false;
        }
        // An empty list, or one where every layer is skipped, gives true. startPreviewWithCallback
        // only reaches this after hasPlayableAudio has found a layer.
        return true;
    }

    /**
     * True when at least one enabled, visible ImageLayer layer passes Ha() and is not excluded by Oa().
     */
    public boolean hasPlayableAudio() {
        for (LazyLayerHolder layerInfo : layerInfos) {
            if (!layerInfo.layer.isVisible())
                continue;
            // Uses isLayerVisible, while isAllSupported and getAudiosForMaker use
            // isActiveComposite.
            if (!isLayerVisible(layerInfo))
                continue;
            if (!(layerInfo.layer instanceof ImageLayer))
                continue;
            if (((ImageLayer) layerInfo.layer).isMuted())
                continue;
            if (((ImageLayer) layerInfo.layer).hasPlayableAudio())
                return true;
        }
        return false;
    }

    /**
     * Sums the load percentages of enabled, visible ImageLayer layers that pass Ha() and isAudible() and whose
     * effected audio is still being built, then averages them. For example, 40 and 80 give 60. It
     * returns false with progress set to 100 when nothing is pending. The count only grows
     * together with hasAudio, so the division never sees zero.
     */
    public boolean prepareAudio(int[] progress) {
        boolean hasAudio = false;
        progress[0] = 0;
        int audioCount = 0;
        for (LazyLayerHolder layerInfo : layerInfos) {
            if (!layerInfo.layer.isVisible())
                continue;
            if (!isLayerVisible(layerInfo))
                continue;
            if (!(layerInfo.layer instanceof ImageLayer))
                continue;
            if (((ImageLayer) layerInfo.layer).isMuted())
                continue;
            if (!((ImageLayer) layerInfo.layer).hasPlayableAudio())
                continue;
            ImageLayer l = (ImageLayer) layerInfo.layer;
            if (!l.hasPlayableAudio() || !l.isAudible())
                continue;
            // A build of the effected audio is requested for every qualifying layer before its
            // processing state is checked, whether or not it then counts as pending.
            l.waveform.requestBuild(false);
            if (l.isWaveformReady()) {
                progress[0] += l.getEffectTimeline().exportProgress;
                audioCount++;
                hasAudio = true;
            }
        }
        if (hasAudio) {
            // Integer division drops the remainder; e.g. 33 and 50 average to 41.
            progress[0] = progress[0] / audioCount;
            return true;
        }
        progress[0] = 100;
        return false;
    }


    /**
     * Audio-only preview path, taken when every enabled, visible layer is an ImageLayer that passes Pa().
     * It uses the same one-second retry with a progress dialog as startPlayback.
     */
    public final void startAudioPreview(double start, double end) {
        // When the root model's Va() check fails, the start is abandoned with a log entry and a
        // short toast.
        if (!composition.getRootModel().Va()) {
            AppLogger.error("MyVideoEditView", "no visible layer has audio");
            ToastUtils.showShortToast(getContext(),
                    R.string.no_audio_layer);
            return;
        }

        audioMode = true;
        playingAudio = false;
        final int progress[] = new int[1];
        // Set before waiting; finishPreviewImpl and handleError clear it.
        compositionDrawable.loading = true;
        if (prepareAudio(progress)) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(getContext());
                progressDialog.setStyle(LoadingDialog.STYLE_AUDIO);
                progressDialog.show();
            }

            if (!progressDialog.isShowing()) {
                progressDialog = null;
                return;
            }

            // Each retry calls prepareAudio again, which requests the builds again.
            ThreadPools.postOnMainWithDelay(new Runnable() {
                @Override
                public void run() {
                    startAudioPreview(start, end);
                }
            }, 1000);
            progressDialog.setProgress(progress[0]);

            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        NotificationCenter.postNotification("StartPreview", null);
        workspace.setLoading(true);
        if (audioPlayer != null)
            audioPlayer.release();

        // An end below 0 or past the composition end plays to the end. E.g. end -1 with an end
        // time of 12 s plays to 12.
        double endTime = composition.getEndTime();
        if (end >= 0 && end <= endTime)
            endTime = end;
        audioPlayer = new LayerPreviewPlayer(getComposition(), imageView, true, false, start, Double.valueOf(endTime));
        audioPlayer.setLayers(composition.getRootModel().getVisibleLayers());

        audioPlayer.setEndAction(() -> ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPreviewFinished();
            }
        }));

        composition.setPreviewing(true);
        // The handler active before preview is remembered and its active state saved before it is
        // deactivated, so finishPreviewImpl can restore it. startPlayback and startPreviewImpl
        // repeat these steps.
        selectedView = gestureHandler.handler;
        if (selectedView != null) {
            savedState = selectedView.isActive();
            gestureHandler.setActiveHandler(selectedView, false);
        } else
            savedState = false;
        gestureHandler.cancel();

        previewing = true;

        // Playback resumes from the current time when it lies inside the range; otherwise it
        // begins at start. E.g. with a range of 2 to 6 and the current time at 7, playback starts
        // at 2.
        double newTime = composition.getCurrentTime();
        if (newTime < start || newTime > endTime)
            newTime = start;
        audioPlayer.seek(newTime);
        audioPlayer.play(true);
    }

    /**
     * Tears down any preview after a compatibility error. It releases the player, resets the
     * drawable and, if a full preview was running, shows the error on it. Poll state is cancelled,
     * preview flags cleared, the dialog dismissed, both callbacks notified and a long toast shown.
     * Repeats of the last error, obsolete errors and errors raised while one is already being
     * handled are ignored.
     */
    public final void handleError(final TextMotionCompatibilityException error) {
        if (released)
            return;
        if (handlingError || lastError == error)
            return;
        if (error.isObsolete())
            return;

        lastError = error;
        handlingError = true;
        try {
            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer = null;
            }
            if (compositionDrawable != null) {
                compositionDrawable.loading = false;
                compositionDrawable.reset();
                if (previewStarted) {
                    compositionDrawable.showError(error);
                    if (imageView != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setImageDrawable(compositionDrawable);
                    }
                }
            }

            // Cancelling the state voids the render callback and any queued poll still carrying
            // it; removeMessages drops the queued polls outright.
            if (previewState != null) {
                previewState.cancelToken.cancel();
                previewState = null;
            }
            if (previewHandler != null)
                previewHandler.removeMessages(1);

            previewing = false;
            previewStarted = false;
            playingAudio = false;
            composition.setPreviewing(false);
            workspace.setLoading(false);
            setPreRender(false);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Compatibility errors thrown by the callbacks are only logged, since handlingError is
            // still true; any other exception propagates after the finally block resets the flag.
            try {
                if (previewCallback != null)
                    previewCallback.doAction(false);
                if (pendingCallback != null) {
                    pendingCallback.onHide();
                }
            } catch (RuntimeException ex2) {
                TextMotionCompatibilityException subError = TextMotionCompatibilityException.find(ex2);
                if (subError != null) {
                    AppLogger.logError("MyVideoEditView", ex2);
                } else
                    throw ex2;
            }
            Toast.makeText(getContext(), R.string.tm_thickness, Toast.LENGTH_LONG).show();
        } finally {
            // Cleared in finally so that a throw during cleanup does not leave seeks and previews
            // blocked.
            handlingError = false;
        }
    }

    /**
     * Callback of the current preview request. onPreviewFinished runs it when playback reaches its
     * end, and handleError runs it after an error.
     */
    public HideListener pendingCallback = null;

    /**
     * With no preview running, it only resets the drawable to one frame, and only when the current
     * range spans at least two frames. Otherwise it notifies the preview callback, stops audio and
     * hands the full preview's last bitmap back to the drawable. It then clears loading, dialog,
     * poll state and flags, narrows the range to one frame unless in audio mode, and reactivates
     * the selected layer's handler with savedState.
     */
    public final void finishPreviewImpl() {
        compositionDrawable.loading = false;
        if (!previewing) {
            // E.g. with a frame duration of 0.04 s, a range of 2.00 to 2.08 spans two frames and
            // is reset, while the one-frame range left by seekTo is not.
            if (compositionDrawable.rangeEnd - compositionDrawable.rangeStart
                    >= (getComposition().getFrameDuration()) * 2) {
                startPlayRange();
            }
            return;
        }

        if (previewCallback != null)
            previewCallback.doAction(false);

        stopAudio();

        if (previewStarted) {
            previewStarted = false;
            playingAudio = false;
            // During full preview the image view shows the player's bitmaps. The last one becomes
            // the drawable's preview frame at the current time before the drawable is put back.
            Drawable previewDrawable = imageView.getDrawable();
            if (previewDrawable instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) previewDrawable).getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    compositionDrawable.setPreviewFrame(bmp, getComposition().getCurrentTime());
                }
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(compositionDrawable);
            {
                double time = getComposition().getCurrentTime();
                compositionDrawable.setPreviewRange(time,
                        time + composition.getFrameDuration());
            }
        }
        workspace.setLoading(false);
        setPreRender(false);
        composition.setPreviewing(false);
        if (progressDialog != null)
            progressDialog.dismiss();
        NotificationCenter.postNotification("FinishPreview", null);
        if (previewHandler != null)
            previewHandler.removeMessages(1);

        if (previewState != null) {
            previewState.cancelToken.cancel();
            previewState = null;
        }
        // previewing stays true until here, so the touch entry points keep refusing input during
        // cleanup.
        previewing = false;
        composition.invalidate();

        if (!audioMode) {
            double time = getComposition().getCurrentTime();
            compositionDrawable.setPlaybackRange(time,
                    time + composition.getFrameDuration(), time);
        }
        if (!released) {
            if (selectedLayer != null) {
                LazyLayerHolder layerInfo = findLayerInfo(selectedLayer);
                if (layerInfo != null) {
                    selectedView = layerInfo.getHandler();
                    if (selectedView != null) {
                        gestureHandler.setActiveHandler(selectedView, true);
                        selectedView.setActive(savedState, null);
                    }
                }
            }
        }
    }

    /**
     * Returns false when an error is being handled or a compatibility error stopped the cleanup; a
     * new error of that kind then goes to handleError.
     */
    public boolean finishPreview() {
        if (handlingError)
            return false;
        try {
            finishPreviewImpl();
            return true;
        } catch (RuntimeException e) {
            TextMotionCompatibilityException p = TextMotionCompatibilityException.find(e);
            if (p == null)
                throw e;
            handleError(p);
            return false;
        }

    }

    /**
     * Runs when the player reaches its end. pendingCallback runs only if a preview was still
     * active, so an end that arrives after another path has stopped the preview does not run it.
     */
    public final void onPreviewFinished() {
        boolean isPreviewWrong = previewing;
        stopPreview();
        if (isPreviewWrong && pendingCallback != null) {
            pendingCallback.onHide();
        }
    }

    /**
     * Resets the drawable to a one-frame range at the current time; ignored during error handling.
     */
    public void startPlayRange() {
        if (handlingError)
            return;

        double time = getComposition().getCurrentTime();
        compositionDrawable.setPlaybackRange(time,
                time + composition.getFrameDuration(), time);

    }

    /**
     * Frame-rendering preview. It first waits, with a playback-style dialog and one-second
     * retries, while effected audio is built. With no playable audio left, it renders the range
     * through the drawable and polls every 100 ms through previewHandler until the render callback
     * fires. With audio, it hands over to startPreview for a full preview.
     */
    public final void startPlayback(double start, double end) {
        audioMode = false;
        refreshComposition();
        final int progress[] = new int[1];

        if (prepareAudio(progress)) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(getContext());
                progressDialog.setStyle(LoadingDialog.STYLE_PLAYBACK);
                progressDialog.show();
            }

            if (!progressDialog.isShowing()) {
                progressDialog = null;
                return;
            }

            ThreadPools.postOnMainWithDelay(new Runnable() {
                @Override
                public void run() {
                    startPlayback(start, end);
                }
            }, 1000);

            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (!hasPlayableAudio()) {
            NotificationCenter.postNotification("StartPreview", null);
            workspace.setLoading(true);
            // The previous run's queued polls and render callback see their token cancelled and do
            // nothing.
            if (previewState != null) {
                previewState.cancelToken.cancel();
            }
            previewState = new PreviewState();

            if (previewHandler == null)
                previewHandler = new Handler(this);

            composition.setPreviewing(true);
            selectedView = gestureHandler.handler;
            if (selectedView != null) {
                savedState = selectedView.isActive();
                gestureHandler.setActiveHandler(selectedView, false);
            } else
                savedState = false;
            gestureHandler.cancel();

            previewing = true;

            double newTime;
            double endV, startV;
            endV = composition.getEndTime();
            // A negative end, or one past the composition end, keeps the composition end.
            if (end >= 0 && end <= endV)
                endV = end;
            newTime = composition.getCurrentTime();
            startV = start;
            if (newTime < start || newTime > endV)
                newTime = start;
            compositionDrawable.setPlaybackRange(startV, endV, newTime);
            final PreviewState state = previewState;
            // progress becomes 1 here and 2 when the render callback runs on the UI thread, the
            // value handleMessage waits for.
            state.progress++;
            setPreRender(true);
            compositionDrawable.startRendering(new Runnable() {
                @Override
                public void run() {
                    ThreadPools.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (state.cancelToken.isCancelled()) {
                                return;
                            }
                            state.progress++;
                        }
                    });
                }
            }, new Cancelable() {
                // The drawable's rendering counts as cancelled whenever previewing is false.
                @Override
                public boolean isCancelled() {
                    return !previewing;
                }
            });
            // The first poll goes out after 100 ms, carrying this run's state.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = state;
            previewHandler.sendMessageDelayed(msg, 100);
        } else {
            startPreview(start, end);
        }
    }

    /**
     * Handles the what == 1 poll from startPlayback; any other code is left unconsumed. A
     * cancelled state is dropped. Once progress reaches 2, it ends pre-render, drops
     * previewHandler, shows the drawable if the composition is playing and sets the composition
     * time to the drawable's frame. Before that, it posts itself again after 100 ms.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 1)
            return false;
        Object obj = message.obj;
        if (obj == null) {
            AppLogger.error("MyVideoEditView", "msg obj is null,should not happen for preview");
            return true;
        }
        PreviewState state = (PreviewState) obj;
        if (state.cancelToken.isCancelled())
            return true;
        if (state.progress == 2) {
            setPreRender(false);
            previewHandler = null;
            if (composition.isPlaying())
                compositionDrawable.show();
            composition.setCurrentTime(compositionDrawable.getCurrentFrame());
        } else {
            Message next = new Message();
            next.what = 1;
            next.obj = message.obj;
            previewHandler.sendMessageDelayed(next, 100);
        }
        return true;
    }

    /**
     * restart preview playback with new time
     */
    public void refreshPreviewTime() {
        if (previewing) {
            double time = getComposition().getCurrentTime();
            // A full preview rebuilds the player over the saved range at the new time. A frame
            // preview only moves the drawable's time within its range. An audio-only preview is
            // left alone.
            if (previewStarted) {
                startPreviewRange(previewStart, previewEnd, keepSound, time);
            } else {
                if (!audioMode) {
                    compositionDrawable.setPlaybackRange(compositionDrawable.rangeStart,
                            compositionDrawable.rangeEnd, time);
                }
            }
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Full preview through a player that draws into the image view. It hides the drawable,
     * switches to FIT_CENTER, starts pre-render and records the range for refreshPreviewTime.
     * Pre-render ends when the player reports that it has started.
     */
    public final void startPreviewImpl(double start, double end, boolean keepSound) {
        previewStarted = true;
        playingAudio = true;
        NotificationCenter.postNotification("StartPreview", null);
        workspace.setLoading(true);

        composition.setPreviewing(true);
        selectedView = gestureHandler.handler;
        if (selectedView != null) {
            savedState = selectedView.isActive();
            gestureHandler.setActiveHandler(selectedView, false);
        } else
            savedState = false;
        gestureHandler.cancel();
        previewing = true;

        double endV, startV;
        endV = composition.getEndTime();
        if (end >= 0 && end <= endV)
            endV = end;
        double newTime = composition.getCurrentTime();
        startV = start;
        if (newTime < start || newTime > endV)
            newTime = start;


        compositionDrawable.hide();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setPreRender(true);
        previewStart = start;
        previewEnd = endV;
        startPreviewRange(startV, endV, keepSound, newTime);
    }


    /**
     * Replaces any existing player. Its start action ends pre-render and its end action finishes
     * the preview, both on the UI thread.
     */
    public final void startPreviewRange(double startV, double endV, boolean keepSound, double newTime) {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = new LayerPreviewPlayer(getComposition(), imageView, true, true, startV, Double.valueOf(endV), keepSound);
        audioPlayer.setLayers(composition.getRootModel().getVisibleLayers());
        audioPlayer.setStartAction(() -> ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreRender(false);
            }
        }));
        audioPlayer.setEndAction(() -> ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPreviewFinished();
            }
        }));

        audioPlayer.seek(newTime);
        audioPlayer.play(true);
    }

    /**
     * Runs only once. Listeners come off first, then this composition's layers are deselected from
     * the shared selection, a running preview is stopped and every built handler deactivated.
     * Last, the drawable and the composition are released. The nested finally blocks make each
     * later step run even if an earlier one throws.
     */
    public void release() {
        if (released)
            return;
        released = true;
        LayerSelection.getInstance().getListeners().remove(selectionListener);
        NotificationCenter.removeObserver(suckerModeListener);
        LayerSelection selection = LayerSelection.getInstance();
        List<Layer> selectedLayers;
        // Copied while holding the selection's monitor; deselecting from the copy leaves the set
        // being copied untouched.
        synchronized (selection) {
            selectedLayers = new ArrayList<>(selection.getSelectedLayers());
        }
        for (Layer layer : selectedLayers) {
            // Only layers of this composition are deselected; selections belonging to other
            // compositions remain.
            if (composition != null && layer != null && layer.getComposition() == composition) {
                selection.deselect(layer);
            }
        }
        if (composition != null) {
            composition.getErrorListeners().remove(updateListener);
            composition.getLayerListeners().remove(compositionLayerListener);
            composition.getAudioListeners().remove(playStateListener);
            composition.removeBoundsListener(boundsListener);
        }
        try {
            // compositionDrawable and composition are null when initialize failed before creating
            // them, which is why each step is null-checked.
            if (compositionDrawable != null)
                stopPreview();
        } finally {
            try {
                gestureHandler.setActiveHandler(gestureHandler.handler, false);
                for (LazyLayerHolder info : layerInfos) {
                    if (info.hasHandler())
                        gestureHandler.setActiveHandler(info.getHandler(), false);
                }
                selectedLayer = null;
                selectedView = null;
            } finally {
                try {
                    if (compositionDrawable != null)
                        compositionDrawable.dispose();
                } finally {
                    if (composition != null)
                        composition.release();
                }
            }
        }
    }

    public MySize getResizedWorkspaceSize() {
        return new MySize(workspace.getScreenSize());
    }

    public boolean isLayerListEmpty() {
        return layerInfos.isEmpty();
    }

    /**
     * Like the other shape helpers here, casts the handler to EditableLayer and does nothing when
     * the shape has no holder.
     */
    public void setShapeStyle(ShapeLayer oldLayer, int penMode) {
        LazyLayerHolder info = findLayerInfo(oldLayer);
        if (info != null)
            ((EditableLayer) info.getHandler()).selectShape(penMode);
    }

    public void setShapePenMode(ShapeLayer layer, int mode) {
        LazyLayerHolder info = findLayerInfo(layer);
        if (info != null)
            ((EditableLayer) info.getHandler()).setEditMode(mode);
    }

    public PathEditView getPathEditView(ShapeLayer layer) {
        LazyLayerHolder info = findLayerInfo(layer);
        if (info != null)
            return ((EditableLayer) info.getHandler()).getPathEditView();
        return null;
    }

    /**
     * Shows or hides the transform border together with the path-editing state.
     */
    public void setShapeEditEnable(ShapeLayer layer, boolean newValue) {
        LazyLayerHolder info = findLayerInfo(layer);
        PathEditView pathEditView = getPathEditView(layer);
        if (pathEditView != null)
            pathEditView.setShapeEditEnable(newValue);
        ((EditableLayer) info.getHandler()).setTransformBorderVisible(newValue);
    }

    /**
     * Current laid-out size of this view, which is 0x0 before the first layout.
     */
    public MySize getEditViewSize() {
        return new MySize(MyVideoEditView.this.getWidth(), MyVideoEditView.this.getHeight());
    }

    public float getFrameRate() {
        return composition.getFrameRate();
    }

    /**
     * Refreshes the drawable after the composition's rate changes.
     */
    public void setFrameRate(float value) {
        composition.setFrameRate(value);
        compositionDrawable.refresh();
    }

    /**
     * Prepares for edits without preview. It stops any preview, saves the selected handler's
     * active state and deactivates it, hides the drawable and holds redraws; restoreSelection
     * undoes all of this.
     */
    public void refreshPreview() {
        if (previewing)
            stopPreview();
        LazyLayerHolder selInfo = findLayerInfo(selectedLayer);
        savedState = false;
        if (selInfo != null) {
            selectedView = selInfo.getHandler();
            if (selectedView != null) {
                savedState = selectedView.isActive();
                gestureHandler.setActiveHandler(selectedView, false);
            }
        }
        gestureHandler.cancel();
        compositionDrawable.hide();
        composition.setHoldRedraw(true);
    }

    /**
     * Resizes the composition and sets the drawable's bounds to match; addImageLayer uses it for
     * the 800x800 fallback.
     */
    public void setCompositionBound(int width, int height) {
        if (composition != null) {
            composition.resize(width, height);
        }
        compositionDrawable.setBounds(new Rect(0, 0, width, height));
    }

    /**
     * Frame count of the drawable's duration, rounded; e.g. 3.0 s at 0.04 s per frame gives 75.
     */
    public long getShowRangeFrames() {
        return Math.round(compositionDrawable.getDuration() / composition.getFrameDuration());
    }

}
