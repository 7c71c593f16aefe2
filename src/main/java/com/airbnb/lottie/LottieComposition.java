package com.airbnb.lottie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.IntDef;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.animation.keyframe.SizeKeyframeContext;
import com.airbnb.lottie.model.layer.CompositionLayerRenderer;
import com.airbnb.lottie.model.layer.CompositionModeState;
import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.model.layer.TransitionLayer;
import com.airbnb.lottie.model.layer.Pure3DLayer;
import com.airbnb.lottie.model.layer.Scene3DLayer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.AdjustModeState;
import com.airbnb.lottie.persist.ImageLayerState;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.LottieCompositionState;
import com.airbnb.lottie.persist.ParticleLayerState;
import com.airbnb.lottie.persist.Pure3DLayerState;
import com.airbnb.lottie.persist.ShapeLayerState;
import com.airbnb.lottie.persist.SolidLayerState;
import com.airbnb.lottie.persist.TextLayerState;
import com.airbnb.lottie.persist.TransitionLayerState;
import com.elrirel.data.MySize;
import com.elrirel.utils.FileUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import app.audio.AudioClip;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ae.melvinor.ResourceManager;
import app.particle.ParticleLayer;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.persist.IdGenerator;

/**
 * One open work: its persisted LottieCompositionState, the root composition model with all layers
 * (L()), the composition being edited (z0()), the playback clock, the selection, the resources of
 * its work folder (x0()) and the listeners told about changes. Times are in ms.
 */
public class LottieComposition {

  public static final String TAG = "LottieComposition";

  /** What a change needs redrawn: 1 the layer, 8 its 3D material, 16 text, 32 the motion path, 128 masks. */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef(value = {1, 8, 16, 32, 128}, flag = true)
  public @interface RedrawType {
  }

  /** Makes the grabber that reads a layer's saved audio. */
  public interface i_2 {
    Object a(String rootPath, byte[] preData);
  }

  /** Audio layers: a range changed, b added, c removed, d muted or unmuted. */
  public interface l_2 {
    void a(com.airbnb.lottie.model.layer.ImageLayer layer);

    void b(com.airbnb.lottie.model.layer.ImageLayer layer);

    void c(com.airbnb.lottie.model.layer.ImageLayer layer);

    void d(com.airbnb.lottie.model.layer.ImageLayer layer);
  }

  /** Playing started or stopped. */
  public interface m_2 {
    void a(LottieComposition composition);
  }

  /** Clock: a playing started at a time, b stopped at a time, c the time moved. */
  public interface n_2 {
    void a(double time);

    void b(double time);

    void c(double time);
  }

  /** The work changed in a way that is saved. */
  public interface o_2 {
    void a(LottieComposition composition);
  }

  /** The selected layers changed. */
  public interface p_2 {
    void a(List<Layer> layers);
  }

  /** Layers were added (a) or removed (b). */
  public interface q_2 {
    void a(List<Layer> added);

    void b(List<Layer> removed);
  }

  /** The number of layers or the composition's length changed. */
  public interface r_2 {
    void a();
  }

  /** A pre-render of the preview range began (a) or finished (b). */
  public interface s_2 {
    void a();

    void b();
  }

  /** A frame was rendered while playing. */
  public interface t_2 {
    void a(double elapsedTime);

    void b(double elapsedTime, Bitmap current);
  }

  /** A layer could not be drawn as it was saved. */
  public interface u_2 {
    void a(TextMotionCompatibilityException error);
  }

  /** The composition was resized. */
  public interface v_2 {
    void a(RectF oldBounds, RectF newBounds);
  }

  /** Folder, inside a work folder, that holds the work's 3D models. */
  public static String getModelFolderName() {
    return "models";
  }

  /** Model folder of a work folder. */
  public static String getModelDir(String workDir) {
    return FileUtils.joinFilePath(workDir, getModelFolderName());
  }

  /** Progress [0, 1] of a time in a composition of the given length, in whole frames. */
  public static float timeToProgress(double time, double length, float frameDuration) {
    double frames = frameDuration > 0 ? Math.round(length / frameDuration) : length;
    if (length <= 0 || frames <= 0) {
      return 0;
    }
    double frame = frameDuration > 0 ? Math.round(time / frameDuration) : time;
    return (float) Math.max(0, Math.min(1, frame / frames));
  }

  /** Time of a progress in a composition of the given length, on a whole frame. */
  public static double progressToTime(float progress, double length, float frameDuration) {
    double time = progress * length;
    if (frameDuration > 0) {
      time = Math.round(time / frameDuration) * (double) frameDuration;
    }
    return Math.max(0, Math.min(length, time));
  }

  /** Whole frames in a length, rounded as v0 counts them; 0 without a frame duration. */
  public static long frameCount(double length, float frameDuration) {
    return frameDuration > 0 ? Math.round(length / frameDuration) : 0;
  }

  public final Context e;
  public final boolean isTemplate;
  public final String rootDir;
  public final LottieCompositionState state;
  /** Maps keyframe values to and from fractions of the composition size. */
  public KeyframeContext keyframeContext;
  /** Layer lists are read on the main thread only while this is set. */
  public boolean n = true;
  /** The work is opened only to share it (its audio is not prepared). */
  public boolean P;
  /** Drawable that shows the composition, set while a view shows it. */
  public Object y;

  public final ActionDispatcher<u_2> errorListeners = new ActionDispatcher<>();
  public final ActionDispatcher<l_2> audioListeners = new ActionDispatcher<>();
  public final ActionDispatcher<q_2> layerListeners = new ActionDispatcher<>();
  public final ActionDispatcher<r_2> countListeners = new ActionDispatcher<>();
  public final ActionDispatcher<m_2> playListeners = new ActionDispatcher<>();
  public final ActionDispatcher<o_2> changeListeners = new ActionDispatcher<>();
  public final ActionDispatcher<p_2> selectionListeners = new ActionDispatcher<>();
  public final ActionDispatcher<s_2> preRenderListeners = new ActionDispatcher<>();
  public final ActionDispatcher<t_2> renderListeners = new ActionDispatcher<>();
  public final ActionDispatcher<app.anim.TimeEffectListener> timeListeners = new ActionDispatcher<>();
  public final List<n_2> frameListeners = new CopyOnWriteArrayList<>();
  public final List<v_2> boundsListeners = new CopyOnWriteArrayList<>();

  private CompositionModel root;
  private CompositionModel active;
  private final List<CompositionModel> compositions = new CopyOnWriteArrayList<>();
  private final Set<Long> activeIds = new HashSet<>();
  private ResourceManager resources;
  private volatile double currentTime;
  private volatile boolean playing;
  private volatile boolean previewing;
  private volatile boolean released;
  private volatile boolean loaded;
  /** The work is being written to a video file rather than shown. */
  public boolean saveToVideo;
  private boolean previewCache = true;
  private boolean holdRedraw;

  public LottieComposition(Context context, boolean isTemplate, String rootDir, LottieCompositionState state) {
    this.e = context;
    this.isTemplate = isTemplate;
    this.rootDir = rootDir;
    this.state = state != null ? state : new LottieCompositionState(IdGenerator.nextId());
    RectF bounds = this.state.getBounds();
    this.keyframeContext = new SizeKeyframeContext((int) Math.max(1, bounds.width()), (int) Math.max(1, bounds.height()));
  }

  public LottieComposition(Context context, boolean isTemplate, String rootDir) {
    this(context, isTemplate, rootDir, null);
  }

  // ---------------------------------------------------------------------------------------------
  // loading and the composition tree

  /** Starts a new work of the given size. */
  public void createNew(Rect bounds, float aspectRatio) {
    int width = bounds.width();
    int height = bounds.height();
    if (aspectRatio > 0 && width > 0) {
      height = Math.round(width / aspectRatio);
    }
    state.setSize(width, height);
    if (state.getFrameRate() <= 0) {
      state.setFrameRate(30);
    }
    updateKeyframeContext();
    CompositionModeState rootState = new CompositionModeState(IdGenerator.nextId(), true);
    rootState.initForNewCreate();
    state.rootModelState = rootState;
    state.rootModeStateId = rootState.getId();
    state.setModified(true);
    setRoot(new CompositionModel(this, rootState));
    loaded = true;
  }

  /** Opens the saved work: the root composition and its layers are built from the state. */
  public void load() {
    state.migrateFromOldIfNeed();
    updateKeyframeContext();
    setRoot(new CompositionModel(this, state.rootModelState));
    loaded = true;
  }

  private void setRoot(CompositionModel model) {
    root = model;
    active = model;
    if (!compositions.contains(model)) {
      compositions.add(0, model);
    }
    activeIds.clear();
    activeIds.add(model.getLayerId());
  }

  private void updateKeyframeContext() {
    RectF bounds = state.getBounds();
    keyframeContext = new SizeKeyframeContext((int) Math.max(1, bounds.width()), (int) Math.max(1, bounds.height()));
  }

  /** Audio clips of the shown, unmuted audio layers of the composition being edited, for export. */
  public List<AudioClip> getAudioClips() {
    List<AudioClip> clips = new ArrayList<>();
    for (Layer layer : getActiveComposite().getLayers()) {
      if (layer instanceof com.airbnb.lottie.model.layer.ImageLayer && layer.isVisible()
          && !((com.airbnb.lottie.model.layer.ImageLayer) layer).isMuted()) {
        AudioClip clip = ((com.airbnb.lottie.model.layer.ImageLayer) layer).buildAudioTrack();
        if (clip != null) {
          clips.add(clip);
        }
      }
    }
    return clips;
  }

  /**
   * The work is sound only: the composition being edited shows music layers and no layer that
   * draws (hidden layers do not count), so an export writes the sound without a picture.
   */
  public boolean isAudioOnly() {
    boolean hasSound = false;
    for (Layer layer : getActiveComposite().getLayers()) {
      if (!layer.isVisible()) {
        continue;
      }
      if (layer instanceof com.airbnb.lottie.model.layer.ImageLayer
          && ((com.airbnb.lottie.model.layer.ImageLayer) layer).isMusicLayer()) {
        hasSound = true;
        continue;
      }
      return false;
    }
    return hasSound;
  }

  /** The root composition model. */
  public CompositionModel getRootModel() {
    return root;
  }

  /** The composition model being edited (the root, or a pre-composition opened inside it). */
  public CompositionModel getActiveComposite() {
    return active != null ? active : root;
  }

  /** Opens a composition model for editing. */
  public void setActiveComposite(CompositionModel model) {
    active = model;
    activeIds.clear();
    for (CompositionModel m = model; m != null; m = m.getContainerParent()) {
      activeIds.add(m.getLayerId());
    }
    changeListeners.dispatch(Layer.dispatchKey(this, "onActiveChange"), l -> l.a(this));
  }

  /** The 3D scene (lights and cameras) of the composition being edited. */
  public Scene3DLayer getScene3D() {
    return getActiveComposite().getScene3D();
  }

  /** Every composition model of the work, the root first. */
  public List<CompositionModel> getComposites() {
    return new ArrayList<>(compositions);
  }

  /** Registers a pre-composition model of the work. */
  public void addComposite(CompositionModel model) {
    if (!compositions.contains(model)) {
      compositions.add(model);
    }
  }

  /** Forgets a pre-composition model that was removed. */
  public void removeComposite(CompositionModel model) {
    compositions.remove(model);
    activeIds.remove(model.getLayerId());
    if (active == model) {
      active = root;
    }
  }

  /** The composition model is the one being edited or one of its containers. */
  public boolean isActiveOrContainer(CompositionModel model) {
    return model != null && activeIds.contains(model.getLayerId());
  }

  /** The composition model is the one being edited, so its layers take edits. */
  public boolean isActiveComposite(CompositionModel model) {
    return model != null && model == getActiveComposite();
  }

  /** The layer belongs to a composition model that is shown. */
  public boolean isInShownComposite(Layer layer) {
    return layer != null && isActiveOrContainer(layer.getContainerParent());
  }

  /** The composition model that holds a resource clip, or null. */
  public CompositionModel findCompositeByClipId(long clipId) {
    for (CompositionModel model : compositions) {
      if (model.getResId() == clipId) {
        return model;
      }
    }
    return null;
  }

  /** Builds the layer a saved state describes, owned by container. */
  public Layer createLayer(CompositionModel container, LayerState layerState) {
    if (layerState instanceof CompositionModeState) {
      CompositionModel model = new CompositionModel(this, container, (CompositionModeState) layerState);
      addComposite(model);
      return model;
    } else if (layerState instanceof ImageLayerState) {
      return new com.airbnb.lottie.model.layer.ImageLayer(this, container, (ImageLayerState) layerState);
    } else if (layerState instanceof TextLayerState) {
      return new TextLayer(this, container, (TextLayerState) layerState);
    } else if (layerState instanceof ShapeLayerState) {
      return new ShapeLayer(this, container, (ShapeLayerState) layerState);
    } else if (layerState instanceof SolidLayerState) {
      return new com.airbnb.lottie.model.layer.SolidLayer(this, container, (SolidLayerState) layerState);
    } else if (layerState instanceof AdjustModeState) {
      return new AdjustmentLayer(this, container, (AdjustModeState) layerState);
    } else if (layerState instanceof TransitionLayerState) {
      return new TransitionLayer(this, container, (TransitionLayerState) layerState);
    } else if (layerState instanceof Pure3DLayerState) {
      return new Pure3DLayer(container, (Pure3DLayerState) layerState);
    } else if (layerState instanceof ParticleLayerState) {
      return ParticleLayer.Companion.createFromState(container, (ParticleLayerState) layerState);
    }
    AppLogger.error(TAG, "no layer for state %s", layerState);
    return null;
  }

  /** Every resource of the work has its file in place (nothing is left to fetch). */
  public boolean isResourceReady() {
    return getResourceManager().getResourcesWithMissingFiles().isEmpty();
  }

  /** The work's resources (media, fonts, pre-compositions) in its folder. */
  public ResourceManager getResourceManager() {
    if (resources == null) {
      resources = new ResourceManager(rootDir, isTemplate);
      RectF bounds = state.getBounds();
      resources.setCompSize((int) bounds.width(), (int) bounds.height());
    }
    return resources;
  }

  /** The work is open and not released. */
  public boolean isOpen() {
    return loaded && !released;
  }

  /** The work was released, or is not open yet. */
  public boolean isReleased() {
    return released || !loaded;
  }

  /** The renderer that draws its frames: the root model's render queue, null until it is made. */
  public CompositionLayerRenderer R() {
    return loaded && root != null ? root.Ec() : null;
  }

  /** Releases the work: rendering stops and its models free what they hold. */
  public void release() {
    if (released) {
      return;
    }
    released = true;
    playing = false;
    if (root != null) {
      root.releaseRenderer();
    }
  }

  /** Saves the work's resources so a reopened work finds them. */
  public void saveResources() {
    getResourceManager().saveAll(true);
  }

  /** Copies the work's model files into another work folder. */
  public void copyModelsTo(String destWorkDir) {
    try {
      File src = new File(getModelDir());
      if (src.isDirectory()) {
        FileUtils.copyFilesFromDir(src.getPath(), getModelDir(destWorkDir));
      }
    } catch (Exception ex) {
      AppLogger.error(TAG, "failed to copy models to %s", destWorkDir);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // files of the work

  /** Folder of the work's effect files. */
  public String getEffectsDir() {
    return FileUtils.joinDirPath(rootDir, "effects");
  }

  /** Folder of the work's 3D models. */
  public String getModelDir() {
    return getModelDir(rootDir);
  }

  /** Path, in the model folder, for a file name. */
  public String getModelPath(String fileName) {
    return FileUtils.joinFilePath(getModelDir(), fileName);
  }

  /** Absolute path of a path saved relative to the work folder. */
  public String toAbsolutePath(String uri) {
    if (uri == null || uri.startsWith("/") || uri.contains("://") || FileUtils.isAssetsUri(uri)) {
      return uri;
    }
    return FileUtils.joinFilePath(rootDir, uri);
  }

  /** Path relative to the work folder, as saved; paths outside it stay as they are. */
  public String deconstructToRelPath(String path) {
    if (path == null) {
      return null;
    }
    String base = rootDir.endsWith("/") ? rootDir : rootDir + "/";
    if (path.startsWith(base)) {
      return path.substring(base.length());
    }
    return path;
  }

  // ---------------------------------------------------------------------------------------------
  // size

  public RectF getBounds() {
    return new RectF(state.getBounds());
  }

  public MySize getSize() {
    RectF bounds = state.getBounds();
    return new MySize(Math.round(bounds.width()), Math.round(bounds.height()));
  }

  public int getWidth() {
    return (int) state.getBounds().width();
  }

  public int getHeight() {
    return (int) state.getBounds().height();
  }

  /**
   * A length saved by a version-1 work, as a share of the work's larger side, in pixels: thickness
   * is now edited in px up to that side, and the same side sizes the pre-3 camera migration.
   */
  public float shareToPixels(float share) {
    return share * Math.max(getWidth(), getHeight());
  }

  /** Resizes the composition; every layer keeps its place relative to the screen. */
  public void resize(int width, int height) {
    RectF old = getBounds();
    if (old.width() == width && old.height() == height) {
      return;
    }
    state.setSize(width, height);
    updateKeyframeContext();
    getResourceManager().setCompSize(width, height);
    RectF bounds = getBounds();
    for (CompositionModel model : compositions) {
      for (Layer layer : model.getLayers()) {
        layer.onCompositionResized(old, bounds);
      }
    }
    for (v_2 l : boundsListeners) {
      l.a(old, bounds);
    }
  }

  /** Sets the size of a work whose layers are not built yet. */
  public void setSize(int width, int height) {
    state.setSize(width, height);
    updateKeyframeContext();
  }

  public void addBoundsListener(v_2 listener) {
    if (listener != null && !boundsListeners.contains(listener)) {
      boundsListeners.add(listener);
    }
  }

  public void removeBoundsListener(v_2 listener) {
    boundsListeners.remove(listener);
  }

  // ---------------------------------------------------------------------------------------------
  // clock

  /** Duration of a frame in ms. */
  public double getFrameDuration() {
    return state.getDurationPerFrame();
  }

  /** Frames per second. */
  public float getFrameRate() {
    return 1000f / (float) getFrameDuration();
  }

  /** One frame as a share of the work's progress (0..1); a whole work of no length is one frame. */
  public float frameEpsilon() {
    double length = O();
    return length > 0 ? (float) (getFrameDuration() / length) : 1f;
  }

  public void setFrameRate(float fps) {
    if (fps > 0) {
      state.setFrameRate(fps);
      timeListeners.dispatch(Layer.dispatchKey(this, "onFpsChanged"), l -> l.onFpsChanged(fps));
    }
  }

  /** Time of a frame index. */
  public double frameToTime(long frame) {
    return frame * getFrameDuration();
  }

  /** Rounds a time to the nearest frame. */
  public double snapToFrame(double time) {
    return Layer.nearestFrameIndex(time, (float) getFrameDuration()) * (double) (float) getFrameDuration();
  }

  /** Current time. */
  public double getCurrentTime() {
    return currentTime;
  }

  /** Moves the clock to a time and tells the frame listeners. */
  public void setCurrentTime(double time) {
    currentTime = Math.max(0, time);
    for (n_2 l : frameListeners) {
      l.c(currentTime);
    }
    double now = currentTime;
    renderListeners.dispatch(Layer.dispatchKey(this, "onFrameStart"), l -> l.a(now));
    timeListeners.dispatch(Layer.dispatchKey(this, "onTimeChanged"), l -> l.onTimeChanged(now));
  }

  /** Seeks to a time: the clock moves and playing stops there. */
  public void seekTo(double time) {
    setCurrentTime(snapToFrame(time));
  }

  /** Stops playing at the current time. */
  public void stopPlaying() {
    if (playing) {
      playing = false;
      previewing = false;
      for (n_2 l : frameListeners) {
        l.b(currentTime);
      }
      playListeners.dispatch(Layer.dispatchKey(this, "onPlayState"), l -> l.a(this));
    }
  }

  /** Length of the work: the end of its last layer, at least the root's out point (its set end, or DEFAULT_DURATION). */
  public double getDuration() {
    return root != null ? Math.max(root.getContentDuration(), root.getOutPoint()) : getFrameDuration();
  }

  /** End of playing: the work's set end, or its length. */
  public double getEndTime() {
    if (root != null && root.getLayerState().fEndTime != null && root.getLayerState().fEndTime > 0) {
      return root.getLayerState().fEndTime;
    }
    return getDuration();
  }

  /** Length of the exported video, in ms. */
  public long getExportDuration() {
    return Math.round(getEndTime());
  }

  /** Length used when the work is looked at as a whole. */
  public double O() {
    return getEndTime();
  }

  /** Number of layers of the composition being edited. */
  public int getLayerCount() {
    return getActiveComposite().getLayers().size();
  }

  /** The composition being edited has 3D layers, so its 3D scene applies. */
  public boolean has3DLayers() {
    for (Layer layer : getActiveComposite().getLayers()) {
      if (layer.is3D()) {
        return true;
      }
    }
    return false;
  }

  /** Loading finished: listeners of the layer count hear about the layers and the view redraws. */
  public void finishLoading() {
    loaded = true;
    countListeners.dispatch(Layer.dispatchKey(this, "onLayerCountChange"), r_2::a);
    invalidate();
  }

  /** Fonts used by the text layers of the work. */
  public List<com.elrirel.data.maker_entity.FontNameAndPath> getFonts() {
    List<com.elrirel.data.maker_entity.FontNameAndPath> fonts = new ArrayList<>();
    if (root != null) {
      root.getFontsInfoList(fonts);
    }
    return fonts;
  }

  /** Time of a composition progress in a composition of the given length. */
  public double progressToTime(float progress, double length) {
    return progressToTime(progress, length, (float) getFrameDuration());
  }

  /** The clock runs (preview or playback). */
  public boolean isPlaying() {
    return playing;
  }

  /** The work is being previewed in the editor (set by x1). */
  public boolean isPreviewing() {
    return previewing;
  }

  /** Frames are rendered without the preview cache (while exporting), so the view must not move the clock. */
  public boolean isPreviewCacheOff() {
    return !previewCache;
  }

  /** Whether the work is being written to a video. */
  public void setSaveToVideo(boolean toVideo) {
    saveToVideo = toVideo;
  }

  /** Switches the preview cache on, or off while frames are exported. */
  public void setPreviewCacheEnabled(boolean enabled) {
    previewCache = enabled;
  }

  /** Holds redraw requests (while the view is resized), or lets them through again. */
  public void setHoldRedraw(boolean hold) {
    holdRedraw = hold;
    if (!hold) {
      invalidate();
    }
  }

  /** Starts or stops previewing; the play listeners hear about it. */
  public void setPreviewing(boolean preview) {
    if (previewing != preview) {
      previewing = preview;
      playing = preview;
      for (n_2 l : frameListeners) {
        if (preview) {
          l.a(currentTime);
        } else {
          l.b(currentTime);
        }
      }
      playListeners.dispatch(Layer.dispatchKey(this, "onPlayState"), l -> l.a(this));
    }
  }

  /** Redraws are held while a batch of changes is made (w1), so the state may be partial. */
  public boolean hasPendingChanges() {
    return holdRedraw;
  }

  /** The clock runs or frames are exported: edit overlays are hidden, as in Model3DLayer's T0/S0 check. */
  public boolean isLocked() {
    return isPlaying() || isPreviewCacheOff();
  }

  /** Asks the view that shows the work to draw it again. */
  public void invalidate() {
    if (!holdRedraw && y instanceof android.graphics.drawable.Drawable) {
      app.util2.ThreadPools.runOnUiThread(((android.graphics.drawable.Drawable) y)::invalidateSelf);
    }
  }

  /** Marks the work changed so it is saved. */
  public void markModified() {
    state.setModified(true);
    changeListeners.dispatch(Layer.dispatchKey(this, "onChange"), l -> l.a(this));
  }

  /** The pre-composition of the active composition changed its timing. */
  public void notifyTimingChanged(CompositionModel model) {
    countListeners.dispatch(Layer.dispatchKey(model, "onTimeChange"), r_2::a);
  }

  /** Tells the error listeners that a layer could not be drawn as saved. */
  public void notifyError(TextMotionCompatibilityException error) {
    errorListeners.dispatch(Layer.dispatchKey(error, "onError"), l -> l.a(error));
  }

  // keyframe navigation over the layers of the composition being edited

  /** Time of the nearest keyframe before time, on the layer (or on every layer for null); time when there is none. */
  public double prevKeyframeTime(double time, Layer layer) {
    double best = Double.NEGATIVE_INFINITY;
    for (double t : keyframeTimes(layer)) {
      if (t < time - Layer.TIME_EPSILON && t > best) {
        best = t;
      }
    }
    return best == Double.NEGATIVE_INFINITY ? time : best;
  }

  /** Time of the nearest keyframe after time, on the layer (or on every layer for null); time when there is none. */
  public double nextKeyframeTime(double time, Layer layer) {
    double best = Double.POSITIVE_INFINITY;
    for (double t : keyframeTimes(layer)) {
      if (t > time + Layer.TIME_EPSILON && t < best) {
        best = t;
      }
    }
    return best == Double.POSITIVE_INFINITY ? time : best;
  }

  /** Time of the keyframe before the current time on the selected layers (all when none is selected). */
  public double prevSelectedKeyframeTime(Layer layer) {
    return layer != null ? prevKeyframeTime(getCurrentTime(), layer) : selectionTime(true);
  }

  /** Time of the keyframe after the current time on the selected layers (all when none is selected). */
  public double nextSelectedKeyframeTime(Layer layer) {
    return layer != null ? nextKeyframeTime(getCurrentTime(), layer) : selectionTime(false);
  }

  private double selectionTime(boolean before) {
    List<Layer> selection = getSelectedLayers();
    if (selection.isEmpty()) {
      return before ? prevKeyframeTime(getCurrentTime(), null) : nextKeyframeTime(getCurrentTime(), null);
    }
    double result = getCurrentTime();
    for (Layer l : selection) {
      double t = before ? prevKeyframeTime(getCurrentTime(), l) : nextKeyframeTime(getCurrentTime(), l);
      if (before ? (t < getCurrentTime() && (result == getCurrentTime() || t > result)) : (t > getCurrentTime() && (result == getCurrentTime() || t < result))) {
        result = t;
      }
    }
    return result;
  }

  private List<Double> keyframeTimes(Layer layer) {
    List<Double> times = new ArrayList<>();
    List<Layer> layers = layer != null ? Collections.singletonList(layer) : getActiveComposite().getLayers();
    for (Layer l : layers) {
      for (app.animation.animatable.AnimatableValue<?, ?> value : l.animatables()) {
        for (Object keyframe : value.getKeyframes()) {
          times.add(l.toTimelineTime(((com.airbnb.lottie.value.Keyframe<?>) keyframe).getStartTime()));
        }
      }
    }
    return times;
  }

  // ---------------------------------------------------------------------------------------------
  // selection

  /** Selected layers: the editor's selection (LayerSelection), which the timeline and the preview set. */
  public List<Layer> getSelectedLayers() {
    return app.anim.LayerSelection.getInstance().getSelectedLayers();
  }

  public void setSelection(List<Layer> layers) {
    app.anim.LayerSelection selection = app.anim.LayerSelection.getInstance();
    selection.clearSelection();
    if (layers != null) {
      for (Layer layer : layers) {
        selection.select(layer);
      }
    }
    selectionListeners.dispatch(Layer.dispatchKey(this, "onSelection"), l -> l.a(new ArrayList<>(getSelectedLayers())));
  }

  // ---------------------------------------------------------------------------------------------
  // listeners

  public ActionDispatcher<u_2> getErrorListeners() {
    return errorListeners;
  }

  public ActionDispatcher<l_2> getAudioListeners() {
    return audioListeners;
  }

  public ActionDispatcher<q_2> getLayerListeners() {
    return layerListeners;
  }

  public ActionDispatcher<r_2> getCountListeners() {
    return countListeners;
  }

  public ActionDispatcher<m_2> getPlayListeners() {
    return playListeners;
  }

  public ActionDispatcher<o_2> getChangeListeners() {
    return changeListeners;
  }

  public ActionDispatcher<p_2> getSelectionListeners() {
    return selectionListeners;
  }

  public ActionDispatcher<s_2> getPreRenderListeners() {
    return preRenderListeners;
  }

  /** Adds a listener of the clock. */
  public void addFrameListener(n_2 listener) {
    if (listener != null && !frameListeners.contains(listener)) {
      frameListeners.add(listener);
    }
  }

  /** Removes a listener of the clock. */
  public void removeFrameListener(n_2 listener) {
    frameListeners.remove(listener);
  }

  /** Listeners of rendered frames: a when the clock moves to a frame, b once it is drawn. */
  public ActionDispatcher<t_2> getRenderListeners() {
    return renderListeners;
  }

  /** Listeners of the current time and of the frame rate. */
  public ActionDispatcher<app.anim.TimeEffectListener> getTimeListeners() {
    return timeListeners;
  }

  /** Called by the renderer once the frame at a time is drawn; the render listeners hear it. */
  public void onFrameRendered(double time, Bitmap frame) {
    renderListeners.dispatch(Layer.dispatchKey(this, "onFrameRendered"), l -> l.b(time, frame));
  }

  @Override
  public String toString() {
    return "LottieComposition{" + rootDir + ", " + getBounds().toShortString() + ", " + getFrameRate() + " fps}";
  }
}
