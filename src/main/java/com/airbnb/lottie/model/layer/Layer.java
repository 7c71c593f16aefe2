package com.airbnb.lottie.model.layer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext;
import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.animation.keyframe.LayerKeyframeContext;
import com.airbnb.lottie.animation.keyframe.SizeKeyframeContext;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.content.EntityGroupKey;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.persist.CubicCurveData;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.animation.keyframe.ShapePathKeyframeAnimation;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.FilterState;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.MaskState;
import com.airbnb.lottie.persist.PerspectiveValue;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ScaleXY;
import com.elrirel.data.MySize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ae.melvinor.ResourceHolder;
import animation.keyframe.WorldCoordinates;
import app.anim.CurveTimeEffect;
import app.anim.EffectTimeline;
import app.anim.FilterEffect;
import app.anim.ScaledTimeEffect;
import app.anim.TimeEffect;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.BaseAnimatableValue;
import app.animation.animatable.FloatAnimatable;
import app.animation.timeline.SpeedMapper;
import app.animation.animatable.PerspectiveAnimatable;
import app.animation.animatable.Point3DAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.animation.animatable.ShapeValue;
import app.animation.animatable.TransformValue;
import app.callback.ActionCallback;
import app.lottie.LayerAdapter;
import app.lottie.LayerInfo;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import interpolation.Interpolators;
import layout.ae.persist.IdGenerator;
import layout.maker.gifedit.services.ImageEditState;

/**
 * Model of one layer of a composition: its persisted LayerState (c), the keyframe owner handed to
 * its animatables (a), the transform (f), masks, time effects and the listeners told about
 * changes. The renderer registers itself in o, the owning composition model is getContainerParent(), and all
 * times are composition times in ms unless a method says otherwise.
 */
public abstract class Layer implements Cloneable {

  public static final String TAG = "Layer";

  /** Length given to a layer whose state has no end time. */
  public static final double DEFAULT_DURATION = 4000;

  /** Two times closer than this count as the same keyframe time. */
  public static final double TIME_EPSILON = 0.5;

  public enum LayerType {
    Unknown,
    Null,
    Camera,
    Text,
    Image,
    Shape,
    Adjust,
    Solid,
    Pure3D,
    Particle,
    Transition,
    Scene3D,
    PreComp
  }

  /** Who made a change: a drag in progress, a finished user action, or code (undo, load, sync). */
  public enum LayerChangedFrom {
    UserAdjust,
    UserAction,
    Other
  }

  public enum MatteType {
    None,
    AlphaAdd,
    AplhaInvert,
    LuminanceAdd,
    LuminanceInvert,
    Unknown
  }

  public enum eTransformType {
    Anchor,
    Translate,
    Scale,
    Rotate,
    Skew
  }

  /**
   * Turns a keyframe made for a value into the keyframe type the layer stores (for example shape
   * keyframes normalised to the screen size); the identity creator g0 keeps it as it is.
   */
  public interface IKeyframeCreator<T> {
    Keyframe<T> a(LayerInfo layerInfo, Keyframe<T> keyframe);
  }

  /** Transform changes: a anchor, c position, e masks, j scale, k rotation, l opacity and skew. */
  public interface ChangeListener {
    void a(Layer layer, LayerChangedFrom from);

    /** Name changed. */
    void b(Layer layer);

    void c(Layer layer, LayerChangedFrom from);

    /** 3D settings changed. */
    void d(Layer layer);

    void e(Layer layer, LayerChangedFrom from);

    /** Size or bounds changed. */
    void f(Layer layer);

    /** Time range changed. */
    void g(Layer layer);

    /** Matte or blend changed. */
    void h(Layer layer);

    /** Texture or material changed. */
    void i(Layer layer);

    void j(Layer layer, LayerChangedFrom from);

    void k(Layer layer, LayerChangedFrom from);

    void l(Layer layer, LayerChangedFrom from);
  }

  /** Visibility changed. */
  public interface VisibilityListener {
    void a(Layer layer);
  }

  /** Mask list and mask property changes: a removed, b added, c changed. */
  public interface z_2 {
    void a(Mask mask, LayerChangedFrom from);

    void b(Mask mask, LayerChangedFrom from);

    void c(Mask mask, LayerChangedFrom from);
  }

  /** Time changes: a shifted by an offset, b in point moved, c out point moved, d speed changed. */
  public interface c0_2 {
    void a(Layer layer, double offset);

    void b(Layer layer);

    void c(Layer layer);

    void d(Layer layer);
  }

  /** The mapping from composition time to layer time changed. */
  public interface d0_2 {
    void a(Layer layer);
  }

  /** Keyframes of the layer: a added, b removed, c changed. */
  public interface e0_2 {
    void a(Layer layer);

    void b(Layer layer);

    void c(Layer layer);
  }

  /** The 3D setting of the layer was switched. */
  public interface v_2 {
    void a(boolean enable3D);
  }

  /** Time effects of the layer: a changed, b removed, c added. */
  public interface EffectListener {
    void a(TimeEffect effect);

    void b(TimeEffect effect);

    void c(TimeEffect effect);
  }

  /**
   * 3D model data carried by a layer: the texture tracks of its faces (TimelineHost), moved along
   * with the layer's progress.
   */
  public interface Model3DHost extends app.data.TimelineHost {
    /** Moves the model's keyframe animations to the progress. */
    void a(float progress);
  }

  /** The creator that keeps a keyframe unchanged. */
  public static final IKeyframeCreator g0 = new IKeyframeCreator() {
    @Override
    public Keyframe a(LayerInfo layerInfo, Keyframe keyframe) {
      return keyframe;
    }
  };

  // ---------------------------------------------------------------------------------------------
  // static helpers

  /** Key for a coalesced dispatch: the event name with the value, or the identity of an object. */
  public static String dispatchKey(Object source, String event) {
    String id;
    if (source == null) {
      id = "null";
    } else if (source instanceof Number || source instanceof Boolean || source instanceof CharSequence) {
      id = source.toString();
    } else {
      id = source.getClass().getSimpleName() + Integer.toHexString(System.identityHashCode(source));
    }
    return event + "@" + id;
  }

  /** Same time within TIME_EPSILON. */
  public static boolean isSameTime(double t1, double t2) {
    return Math.abs(t1 - t2) < TIME_EPSILON;
  }

  /** time lies before reference by more than TIME_EPSILON. */
  public static boolean isTimeBefore(double reference, double time) {
    return time < reference - TIME_EPSILON;
  }

  /** time lies after reference by more than TIME_EPSILON. */
  public static boolean isTimeAfter(double reference, double time) {
    return time > reference + TIME_EPSILON;
  }

  /** time lies before reference by more than TIME_EPSILON; isTimeBefore with the arguments the other way round. */
  public static boolean isEarlierThan(double time, double reference) {
    return isTimeBefore(reference, time);
  }

  /** time inside [start, end). */
  public static boolean isTimeInRange(double time, double start, double end) {
    return time >= start && time < end;
  }

  /** The number of the frame nearest a time, for the given frame duration. */
  public static double nearestFrameIndex(double time, float frameDuration) {
    if (frameDuration <= 0) {
      return time;
    }
    return Math.round(time / frameDuration);
  }

  /**
   * The keyframe of a start-time sorted list that holds the time: one starting at it, or one
   * starting before it whose next keyframe starts after it. Null before the first keyframe and
   * after the start of the last one.
   */
  public static <V> Keyframe<V> findKeyframeHolding(List<Keyframe<V>> keyframes, double time) {
    for (int i = 0; i < keyframes.size(); i++) {
      Keyframe<V> keyframe = keyframes.get(i);
      if (isSameTime(keyframe.getStartTime(), time)) {
        return keyframe;
      }
      if (i + 1 < keyframes.size() && keyframe.getStartTime() < time
          && time < keyframes.get(i + 1).getStartTime()) {
        return keyframe;
      }
    }
    return null;
  }

  /** Keyframes of a value; an empty list for null. */
  public static <V> List<Keyframe<V>> keyframesOf(AnimatableValue<V, ?> value) {
    if (value == null) {
      return new ArrayList<>();
    }
    return value.getKeyframes();
  }

  /** The keyframe of a value that starts at the time, or null. */
  public static <V> Keyframe<V> keyframeAt(AnimatableValue<V, ?> value, double time) {
    if (value == null) {
      return null;
    }
    return value.findKeyframeAt(time);
  }

  /**
   * Stops animating a value of the layer: the value keeps what it shows at the layer's current
   * time as its one static value, and the layer redraws with the given type.
   */
  public static <V> void stopAnimating(Layer layer, AnimatableValue<V, ?> value, int redrawType) {
    if (value == null) {
      return;
    }
    V current = value.getValueAtTime(layer.getCurrentKeyframeTime());
    value.setAnimated(false, layer.getCurrentKeyframeTime(), redrawType);
    if (current != null) {
      value.setStaticValue(current);
    }
    layer.markChanged(true, redrawType);
  }

  /** Translation between where two matrices put the origin: after minus before. */
  public static PointF originShift(Matrix before, Matrix after) {
    float[] p0 = new float[]{0, 0};
    float[] p1 = new float[]{0, 0};
    before.mapPoints(p0);
    after.mapPoints(p1);
    return new PointF(p1[0] - p0[0], p1[1] - p0[1]);
  }

  /** Stroke width, in pixels, that new strokes start with. */
  public static final int f0 = 10;

  // ---------------------------------------------------------------------------------------------
  // fields

  /** Keyframe owner handed to every animatable of this layer. */
  public LayerInfo a;
  /** Persisted state of the layer. */
  public LayerState c;
  public LottieComposition composition;
  /** Transform: anchor, position, scale, rotation, opacity, skew, perspective. */
  public TransformValue f;
  /** Renderer of this layer; it registers itself here when created. */
  public BaseLayer o;
  /** Lighting switch of the layer's 3D material. */
  public com.airbnb.lottie.model.ObservableProperty<Boolean> C;
  /** Shadow settings: cast (A) and receive (B). */
  public com.airbnb.lottie.model.ObservableProperty<Boolean> A;
  public com.airbnb.lottie.model.ObservableProperty<Boolean> B;
  /** The layer's 3D model casts shadows. */
  public boolean castsShadow() {
    Boolean value = A.w();
    return value != null && value;
  }

  /** The layer's 3D model receives shadows. */
  public boolean receivesShadow() {
    Boolean value = B.w();
    return value != null && value;
  }

  /** View offsets of the 3D texture preview, in px. */
  public float l;
  public float m;
  /** Pivot of the layer in layer pixels; NaN uses the anchor point. */
  public float pivotX = Float.NaN;
  public float pivotY = Float.NaN;

  /** Masks by category ("layermask" and the named mask groups). */
  public Map<String, List<Mask>> maskGroups = new LinkedHashMap<>();
  /** Special (scaled time) effects in the order they apply. */
  public List<ScaledTimeEffect> filters = new CopyOnWriteArrayList<>();

  public ActionDispatcher<c0_2> timeListeners = new ActionDispatcher<>();
  public ActionDispatcher<d0_2> timeMapListeners = new ActionDispatcher<>();
  public ActionDispatcher<EffectListener> effectListeners = new ActionDispatcher<>();
  public ActionDispatcher<z_2> maskListeners = new ActionDispatcher<>();
  public ActionDispatcher<ActionCallback<Layer>> changeListeners = new ActionDispatcher<>();
  public ActionDispatcher<v_2> stateListeners = new ActionDispatcher<>();
  public ActionDispatcher<e0_2> keyframeListeners = new ActionDispatcher<>();
  /** Told after the marked times (beats) were added, removed or replaced. */
  public ActionDispatcher<Runnable> beatListeners = new ActionDispatcher<>();
  public List<ChangeListener> layerListeners = new CopyOnWriteArrayList<>();
  public List<VisibilityListener> visibilityListeners = new CopyOnWriteArrayList<>();

  public CompositionModel containerParent;
  public AdjustmentLayer adjustParent;
  public Layer ownerLayer;

  public KeyframeContext keyframeContext;
  public volatile boolean dirty = true;
  public volatile boolean resourcesDirty;
  public volatile boolean attached;
  public boolean locked;
  public boolean userMovable = true;
  public boolean trackMatteEnabled = true;
  /** Time effects (speed curves, freeze, repeat) of the layer; created by getEffectTimeline(). */
  public EffectTimeline n;
  /** Guards the layer's render queue and cached render data. */
  public final Object layerLock = new Object();
  /** Set while a redraw request walks up the container chain, so it does not re-enter. */
  public boolean S;
  public Matrix matrix = new Matrix();
  public final Map<Object, Double> keyframeTimes = new HashMap<>();
  /** The speed curve the speed editor works on, and its animation; built on first use. */
  private FloatAnimatable speedAnimatable;
  private com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation speedAnimation;
  /** Maps timeline time through the speed curve; made with the curve, rebuilt after an edit. */
  private SpeedMapper speedMapper;
  /** The speed curve as the mapper last saw it (see speedCurveShape). */
  private List<Object> speedCurveSeen;

  // ---------------------------------------------------------------------------------------------
  // construction

  /**
   * A new layer of the given type, with a default state from createDefaultState(), the bound as its rect and, when
   * addEffects is set, the composition's default effects attached.
   */
  public Layer(LottieComposition composition, CompositionModel owner, LayerType type, RectF bound, boolean addEffects) {
    this(composition, owner);
    initNewLayer(owner, type);
    if (bound != null) {
      c.layerRect = new RectF(bound);
      c.intricBoundRatio = ratioOf(bound);
    }
    if (addEffects) {
      getEffectTimeline();
    }
  }

  /** A layer of the given type with a default state. */
  public Layer(LottieComposition composition, CompositionModel owner, LayerType type) {
    this(composition, owner);
    initNewLayer(owner, type);
  }

  /** A layer without state yet; initNewLayer or restoreState gives it one. */
  public Layer(LottieComposition composition, CompositionModel owner) {
    this.composition = composition;
    this.containerParent = owner;
    this.a = new LayerAdapter(this);
    this.keyframeContext = new LayerKeyframeContext(this);
    this.C = new com.airbnb.lottie.model.ObservableProperty<>(value -> {
      if (c.enableLight != value) {
        c.enableLight = value;
        c.setModified(true);
        markChanged(true, 8);
      }
      return value;
    }, () -> c.enableLight);
    this.A = new com.airbnb.lottie.model.ObservableProperty<>(value -> {
      if (c.setCastShadow(value)) {
        markChanged(true, 8);
      }
      return value;
    }, () -> c.castShadow);
    this.B = new com.airbnb.lottie.model.ObservableProperty<>(value -> {
      if (c.setReceiveShadow(value)) {
        markChanged(true, 8);
      }
      return value;
    }, () -> c.receiveShadow);
  }

  private RectF ratioOf(RectF bound) {
    RectF screen = composition != null ? composition.getBounds() : null;
    if (screen == null || screen.width() <= 0 || screen.height() <= 0) {
      return new RectF();
    }
    return new RectF(bound.left / screen.width(), bound.top / screen.height(),
        bound.right / screen.width(), bound.bottom / screen.height());
  }

  /** Initialises a new layer: default state of the given type, owned by container, full-screen rect. */
  public void initNewLayer(CompositionModel container, LayerType type) {
    containerParent = container;
    LayerState state = createDefaultState();
    state.layerType = type;
    if (state.layerRect == null && composition != null && composition.getBounds() != null) {
      state.layerRect = new RectF(composition.getBounds());
    }
    bindState(state);
  }

  /** A new default state for this kind of layer. */
  public LayerState createDefaultState() {
    LayerState state = new LayerState(IdGenerator.nextId(), true);
    state.initForNewCreate();
    return state;
  }

  /** Restores the layer from a saved state. */
  public void restoreState(LayerState state) {
    if (state == null) {
      AppLogger.error(TAG, "restore from null state");
      return;
    }
    state.migrateOld();
    bindState(state);
  }

  /** Builds the runtime objects (transform, masks, effects) of the state and keeps it as c. */
  private void bindState(LayerState state) {
    this.c = state;
    if (c.speedState == null) {
      c.speed = c.speed <= 0 ? 1f : c.speed;
    }
    this.f = TransformValue.createFromState(this, state);
    f.addAnimatableStates(state);
    synchronized (maskGroups) {
      maskGroups.clear();
      for (MaskState maskState : new ArrayList<>(state.maskStates)) {
        Mask mask = new Mask(this, maskState);
        groupOf(mask.getMaskCatagory()).add(mask);
      }
    }
    dirty = true;
  }

  private List<Mask> groupOf(String category) {
    String key = TextUtils.isEmpty(category) ? "layermask" : category;
    List<Mask> list = maskGroups.get(key);
    if (list == null) {
      list = new CopyOnWriteArrayList<>();
      maskGroups.put(key, list);
    }
    return list;
  }

  /** The persisted state. */
  public LayerState getLayerState() {
    return c;
  }

  /**
   * Copies this layer's settings into dst, which already has its own state: the state fields with
   * cloned child states, then dst rebuilds its transform and masks from them.
   */
  public void copySettingsTo(Layer dst) {
    if (dst == null || dst == this) {
      return;
    }
    String keepName = dst.c != null ? dst.c.layerName : null;
    LayerType keepType = dst.c != null ? dst.c.layerType : getLayerType();
    c.copyToLayer(dst.c);
    if (!TextUtils.isEmpty(keepName)) {
      dst.c.layerName = keepName;
    }
    dst.c.layerType = keepType;
    dst.f = f.copyFor(dst);
    dst.f.addAnimatableStates(dst.c);
    synchronized (dst.maskGroups) {
      dst.maskGroups.clear();
      for (MaskState maskState : new ArrayList<>(dst.c.maskStates)) {
        Mask mask = new Mask(dst, maskState);
        dst.groupOf(mask.getMaskCatagory()).add(mask);
      }
    }
    for (ScaledTimeEffect effect : filters) {
      TimeEffect copy = effect.createForLayer(dst);
      if (copy instanceof ScaledTimeEffect) {
        dst.addFilter((ScaledTimeEffect) copy);
      }
    }
    if (n != null) {
      for (CurveTimeEffect effect : new ArrayList<>(n.getEffects())) {
        TimeEffect copy = effect.createForLayer(dst);
        if (copy instanceof CurveTimeEffect) {
          dst.addCurveTimeEffect((CurveTimeEffect) copy);
        }
      }
    }
    dst.containerParent = containerParent;
    dst.dirty = true;
  }

  /**
   * A copy with its own state, id and listeners, owned by the same composition model. Subclasses
   * build their own kind of layer and call copySettingsTo.
   */
  @Override
  public Layer clone() {
    try {
      Layer copy = (Layer) super.clone();
      copy.a = new LayerAdapter(copy);
      copy.keyframeContext = new LayerKeyframeContext(copy);
      copy.o = null;
      copy.n = null;
      copy.matrix = new Matrix();
      copy.maskGroups = new LinkedHashMap<>();
      copy.filters = new CopyOnWriteArrayList<>();
      copy.timeListeners = new ActionDispatcher<>();
      copy.timeMapListeners = new ActionDispatcher<>();
      copy.effectListeners = new ActionDispatcher<>();
      copy.maskListeners = new ActionDispatcher<>();
      copy.changeListeners = new ActionDispatcher<>();
      copy.stateListeners = new ActionDispatcher<>();
      copy.keyframeListeners = new ActionDispatcher<>();
      copy.beatListeners = new ActionDispatcher<>();
      copy.layerListeners = new CopyOnWriteArrayList<>();
      copy.visibilityListeners = new CopyOnWriteArrayList<>();
      copy.bindState(copy.createDefaultState());
      copySettingsTo(copy);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Called when the layer joins a composition: its resources and effects start working. */
  public void onAttached() {
    attached = true;
    for (ScaledTimeEffect effect : filters) {
      effect.bindLayer(this);
    }
    if (n != null) {
      n.registerListener();
    }
    dirty = true;
  }

  /** Called when the layer leaves its composition: listeners of its parts are released. */
  public void onDetached() {
    attached = false;
    dirty = true;
  }

  /** Releases what the renderer built for this layer. */
  public void releaseRenderer() {
    if (o != null) {
      o.release();
    }
    dirty = true;
  }

  /** Sets the owning composition model. */
  public void setContainerParent(CompositionModel parent) {
    this.containerParent = parent;
  }

  /** The owning composition model, null for the root. */
  public CompositionModel getContainerParent() {
    return containerParent;
  }

  /** The composition this layer belongs to. */
  public LottieComposition getComposition() {
    return composition;
  }

  /** Adjustment layer that controls this layer, or null. */
  public AdjustmentLayer getAdjustParent() {
    return adjustParent;
  }

  public void setAdjustParent(AdjustmentLayer parent) {
    this.adjustParent = parent;
  }

  /** Layer that hosts this one as a sub layer (a transition node's owner), or null. */
  public Layer getOwnerLayer() {
    return ownerLayer;
  }

  /** Sets the layer that hosts this one (a model face or stroke showing it as a texture). */
  public void setOwnerLayer(Layer owner) {
    this.ownerLayer = owner;
  }

  /** Whether the layer is shown as a texture on a host layer's 3D model. */
  public boolean isShownAsTexture() {
    return ownerLayer != null && ownerLayer.getModel3D() != null;
  }

  /** Whether the adjustment layer may take this layer under its control. */
  public boolean canBeAdjustedBy(AdjustmentLayer adjust) {
    return adjust != this && !(this instanceof CompositionModel && ((CompositionModel) this).isRootComposite())
        && (adjustParent == null || adjustParent == adjust);
  }

  /** Layer just before this one in the owner's list, or null for the first. */
  public Layer getPreviousLayer() {
    CompositionModel parent = getContainerParent();
    if (parent == null) {
      return null;
    }
    List<Layer> layers = parent.getLayers();
    int idx = layers.indexOf(this);
    return idx > 0 ? layers.get(idx - 1) : null;
  }

  /** Position in the owner's list, -1 when not in one. */
  public int getIndexInParent() {
    CompositionModel parent = getContainerParent();
    if (parent == null) {
      return -1;
    }
    return parent.getLayers().indexOf(this);
  }

  /** Position counted from the top of the owner's list, 0 for the topmost layer. */
  public int getIndexFromTop() {
    CompositionModel parent = getContainerParent();
    if (parent == null) {
      return 0;
    }
    return parent.getLayers().indexOf(this);
  }

  /** Id of the layer; the id of its state. */
  public long getLayerId() {
    return c.getId();
  }

  public LayerType getLayerType() {
    return c != null && c.layerType != null ? c.layerType : LayerType.Unknown;
  }

  /** Name of the layer. */
  public String getLayerName() {
    return c.layerName;
  }

  /** Renames the layer and tells the listeners. */
  public void setLayerName(String name) {
    if (!TextUtils.equals(name, c.layerName)) {
      c.layerName = name;
      c.setModified(true);
      for (ChangeListener l : layerListeners) {
        l.b(this);
      }
    }
  }

  /** The name of the layer's resource changed: the listeners are told, as for a rename. */
  public void onResourceNameChanged() {
    for (ChangeListener l : layerListeners) {
      l.b(this);
    }
  }

  /** Name shown for the layer: its name, else the name of its type. */
  public String getDisplayName() {
    String name = getLayerName();
    if (!TextUtils.isEmpty(name)) {
      return name;
    }
    return getLayerType().name();
  }

  // ---------------------------------------------------------------------------------------------
  // time: in point getInPoint(), out point getOutPoint(), end of playback getPlaybackEnd()/getEndTime(); times are composition ms

  /** Frame duration of the composition in ms. */
  public float getFrameDuration() {
    if (composition != null && composition.getFrameDuration() > 0) {
      return (float) composition.getFrameDuration();
    }
    return 1000f / 30f;
  }

  /** Frames per second of the composition. */
  public float getFrameRate() {
    return 1000f / getFrameDuration();
  }

  /** In point: where the layer starts in the composition. */
  public double getInPoint() {
    c.migrateLongTime2DoubleIfNeed();
    return c.fStartTime;
  }

  /** Out point: the stored end, or the start plus DEFAULT_DURATION when none is stored or it lies before the start. */
  public double getOutPoint() {
    Double end = c.fEndTime;
    double start = getInPoint();
    if (end == null || end <= start) {
      return start + DEFAULT_DURATION;
    }
    return end;
  }

  /** Visible length: out point minus in point. */
  public double getVisibleLength() {
    return getOutPoint() - getInPoint();
  }

  /** Content consumed while the layer plays, in source time: the length scaled by the speed. */
  public double getSourceLength() {
    return getVisibleLength() * getSpeed();
  }

  /** End of playback: the start plus the consumed content played back at the speed. */
  public double getPlaybackEnd() {
    float speed = getSpeed();
    if (speed <= 0) {
      return getOutPoint();
    }
    return getInPoint() + getSourceLength() / speed;
  }

  /** End time of the layer in the composition. */
  public double getEndTime() {
    return getPlaybackEnd();
  }

  /** Duration from the in point to the end. */
  public double getDuration() {
    return getEndTime() - getInPoint();
  }

  /** Duration from the in point to the out point. */
  public double getInOutDuration() {
    return getOutPoint() - getInPoint();
  }

  /** Duration shown by the editors' time rulers. */
  public double getRulerDuration() {
    return getDuration();
  }

  /** Time from which the layer content counts; the in point until the layer is trimmed. */
  public double getBaseTime() {
    return c.getBaseTime();
  }

  /** Current time in keyframe time: where the editors place and read keyframes. */
  public double getEditingTime() {
    return getCurrentKeyframeTime();
  }

  /** End of the range in which keyframes may be placed, in keyframe time. */
  public double getKeyframeRangeEnd() {
    return toKeyframeTime(getEndTime());
  }

  /** Last time at which the layer still shows a frame. */
  public double getLastFrameTime() {
    return Math.max(getInPoint(), getEndTime() - getFrameDuration());
  }

  /** End of the range in which time effects may be placed. */
  public double getEffectRangeEnd() {
    return getOutPoint();
  }

  private double ownerOffset() {
    return ownerLayer != null ? ownerLayer.getInPoint() : 0;
  }

  /** In point relative to the host layer (equal to getInPoint() without one). */
  public double getInPointInOwner() {
    return getInPoint() - ownerOffset();
  }

  /** Out point relative to the host layer (equal to getOutPoint() without one). */
  public double getOutPointInOwner() {
    return getOutPoint() - ownerOffset();
  }

  /** Current composition time. */
  public double getCompositionTime() {
    return composition != null ? composition.getCurrentTime() : 0;
  }

  /**
   * Current time in keyframe time. While the constructor builds the transform (f still null) the
   * subclass's fields are unset, so its time mapping is not asked: the composition time is used.
   */
  public double getCurrentKeyframeTime() {
    return f == null ? getCompositionTime() : toKeyframeTime(getCompositionTime());
  }

  /** Current time kept inside the layer. */
  public double getClampedCurrentTime() {
    return clampToLayerTime(getCompositionTime());
  }

  /** Current time on the timeline, in whole frames. */
  public double getCurrentFrameTime() {
    return roundToFrame(getCompositionTime());
  }

  /** Clamps a composition time into [getInPoint(), getEndTime()]. */
  public double clampToLayerTime(double time) {
    return Math.max(getInPoint(), Math.min(getEndTime(), time));
  }

  /** Rounds a time or a length to the nearest whole frame. */
  public double roundToFrame(double time) {
    return nearestFrameIndex(time, getFrameDuration()) * (double) getFrameDuration();
  }

  /** Rounds down to a whole frame. */
  public double roundDownToFrame(double time) {
    float frame = getFrameDuration();
    return frame > 0 ? Math.floor(time / frame) * frame : time;
  }

  /** Rounds up to a whole frame. */
  public double roundUpToFrame(double time) {
    float frame = getFrameDuration();
    return frame > 0 ? Math.ceil(time / frame - 1e-9) * frame : time;
  }

  /** Time of a frame index counted from the in point. */
  public double timeOfFrame(long frame) {
    return getInPoint() + frame * (double) getFrameDuration();
  }

  /** Frame index of a time counted from the in point. */
  public float frameOfTime(double time) {
    return (float) ((time - getInPoint()) / getFrameDuration());
  }

  /** In point as a composition frame index. */
  public float getInPointFrame() {
    return (float) (getInPoint() / getFrameDuration());
  }

  /** End as a composition frame index. */
  public float getEndFrame() {
    return (float) (getEndTime() / getFrameDuration());
  }

  /** Speed of the layer, 1 for normal speed; a speed curve that does not animate holds it. */
  public float getSpeed() {
    if (c.speedState != null && !c.speedState.isAnimated) {
      Float value = getVaribleSpeedAndCreateIfNull().getStartValue();
      if (value != null && value > 0) {
        return value;
      }
    }
    return c.speed > 0 ? c.speed : 1f;
  }

  /** Sets the speed; the end of playback follows. Returns whether it changed. */
  public boolean setSpeed(float speed) {
    if (c.speedState != null && speed > 0 && getSpeed() != speed) {
      // The curve times the layer: it takes the speed, and the end follows in followSpeedCurve().
      c.speed = speed;
      setConstantSpeed(speed);
      return true;
    }
    if (speed <= 0 || c.speed == speed) {
      return false;
    }
    double length = getSourceLength();
    c.speed = speed;
    c.fEndTime = getInPoint() + length / speed;
    c.setModified(true);
    notifyTime();
    timeListeners.dispatch(dispatchKey(this, "onSpeedChange"), l -> l.d(this));
    markChanged(true, 1);
    return true;
  }

  /**
   * Sets a constant speed through the speed curve (created when missing); null drops the curve,
   * leaving the plain speed.
   */
  public void setConstantSpeed(Float speed) {
    if (speed == null) {
      if (c.speedState == null) {
        return;
      }
      c.speedState = null;
      c.speedStateId = null;
      speedAnimatable = null;
      speedAnimation = null;
    } else {
      getVaribleSpeedAndCreateIfNull().setStaticValue(speed);
    }
    c.setModified(true);
    notifyTime();
    timeListeners.dispatch(dispatchKey(this, "onSpeedChange"), l -> l.d(this));
    markChanged(true, 1);
  }

  /** The speed is not 1. */
  public boolean isSpeedChanged() {
    return Math.abs(getSpeed() - 1f) > 1e-4;
  }

  /** The speed follows a curve. */
  public boolean hasSpeedCurve() {
    return c.speedState != null && c.speedState.isAnimated;
  }

  /** Plays backwards. */
  public boolean isReversed() {
    return c.isReverse;
  }

  /** Sets backwards playback; returns whether it changed. */
  public boolean setReversed(boolean reverse) {
    if (c.isReverse == reverse) {
      return false;
    }
    c.isReverse = reverse;
    c.setModified(true);
    notifyTime();
    markChanged(true, 1);
    return true;
  }

  /** Progress of the layer for a composition progress, mirrored when the layer plays backwards. */
  public float getAdjustedProgress(float progress) {
    if (!isReversed()) {
      return progress;
    }
    double time = getContainerParent() != null ? getContainerParent().timeAtProgress(progress) : timeAtProgress(progress);
    double mirrored = getInPoint() + (getEndTime() - time);
    return getContainerParent() != null ? getContainerParent().timeToProgress(mirrored) : timeToProgress(mirrored);
  }

  /**
   * Keyframe time to timeline time: after the in point the distance is divided by the speed, then
   * the time effects map it.
   */
  public double toTimelineTime(double time) {
    double result = time;
    SpeedMapper mapper = speedMapper();
    if (mapper != null) {
      result = mapper.timeToMapped(result);
    } else if (result > getInPoint()) {
      result = getInPoint() + (result - getInPoint()) / getSpeed();
    }
    if (n != null) {
      result = n.mapTime(result);
    }
    return result;
  }

  /** Timeline time to keyframe time: the inverse of toTimelineTime. */
  public double toKeyframeTime(double time) {
    double result = time;
    if (n != null) {
      result = n.applyEffectsToTime(result);
    }
    SpeedMapper mapper = speedMapper();
    if (mapper != null) {
      result = mapper.mappedToTime(result);
    } else if (result > getInPoint()) {
      result = getInPoint() + (result - getInPoint()) * getSpeed();
    }
    return result;
  }

  /** The speed curve's mapping, or null while the layer has a plain speed. */
  private SpeedMapper speedMapper() {
    if (c.speedState == null) {
      return null;
    }
    getVaribleSpeedAndCreateIfNull();
    return speedMapper;
  }

  /**
   * When the speed curve changed since the mapper last saw it, the mapper is rebuilt and the
   * layer's end moves so that it still plays the same content (as setSpeed does for the plain speed).
   * Asked on each change of the layer (markChanged), not on each time lookup.
   */
  private void followSpeedCurve() {
    if (c.speedState == null) {
      return;
    }
    FloatAnimatable speed = getVaribleSpeedAndCreateIfNull();
    synchronized (speedMapper) {
      List<Object> shape = speedCurveShape(speed);
      if (!shape.equals(speedCurveSeen)) {
        speedCurveSeen = shape;
        double contentEnd = speedMapper.mappedToTime(getOutPoint());
        speedMapper.forceRebuild();
        c.fEndTime = speedMapper.timeToMapped(contentEnd);
        speedMapper.forceRebuild();
        c.setModified(true);
        notifyTime();
        timeListeners.dispatch(dispatchKey(this, "onSpeedChange"), l -> l.d(this));
      }
    }
  }

  /** Each keyframe's time, value and easing of a speed curve. */
  private static List<Object> speedCurveShape(FloatAnimatable speed) {
    List<Object> shape = new ArrayList<>();
    for (Keyframe<Float> keyframe : speed.getKeyframes()) {
      shape.add(keyframe.getStartTime());
      shape.add(keyframe.getStartValue());
      shape.add(keyframe.getInterpolator());
    }
    return shape;
  }

  /** A timeline length from the in point as a keyframe length. */
  public double toKeyframeLength(double delta) {
    return toKeyframeTime(getInPoint() + delta) - getInPoint();
  }

  /** Time saved by an older version (a frame time relative to the layer) as a keyframe time. */
  public double legacyToKeyframeTime(double legacyTime) {
    return c.getBaseTime() + legacyTime;
  }

  /** Progress of the owning composition at a time. */
  public float timeToProgress(double time) {
    CompositionModel parent = getContainerParent();
    if (parent != null) {
      return parent.timeToProgress(time);
    }
    return LottieComposition.timeToProgress(time, getEndTime(), getFrameDuration());
  }

  /** Time of the owning composition at a progress. */
  public double timeAtProgress(float progress) {
    CompositionModel parent = getContainerParent();
    if (parent != null) {
      return parent.timeAtProgress(progress);
    }
    return LottieComposition.progressToTime(progress, getEndTime(), getFrameDuration());
  }

  /** Progress of the layer's current time. */
  public float getCurrentProgress() {
    return timeToProgress(getCompositionTime());
  }

  /** Layer-local progress [0, 1] of a composition progress. */
  public float toLocalProgress(float progress) {
    double time = timeAtProgress(progress);
    double length = getDuration();
    if (length <= 0) {
      return 0;
    }
    return (float) Math.max(0, Math.min(1, (time - getInPoint()) / length));
  }

  /** Fraction of a time between the in point and the given total duration. */
  public float fractionOfDuration(double time, double totalDuration) {
    if (totalDuration <= 0) {
      return 0;
    }
    return (float) Math.max(0, Math.min(1, (time - getInPoint()) / totalDuration));
  }

  /** Maps a layer time into the source range [begin, end], looping over the range. */
  public double loopIntoRange(double begin, double end, double time) {
    double length = end - begin;
    double local = toKeyframeTime(time) - getInPoint();
    if (length <= 0) {
      return begin;
    }
    if (local < 0) {
      local = 0;
    }
    return begin + (local % length);
  }

  /** Sets in and out point together. */
  public void setTimeRange(double start, double end) {
    c.getBaseTime();
    c.fStartTime = start;
    c.fEndTime = end > start ? end : start + getFrameDuration();
    c.setModified(true);
    notifyTime();
    timeListeners.dispatch(dispatchKey(this, "onRangeChange"), l -> l.b(this));
    markChanged(true, 1);
  }

  /**
   * Moves the in point, keeping the out point and the content in place; the start stays at least
   * one frame before the end. Returns the in point it had before, so a caller sees a change as a
   * result other than the start it asked for.
   */
  public double setInPoint(double start) {
    double oldStart = getInPoint();
    double newStart = roundToFrame(start + ownerOffset());
    if (newStart >= getOutPoint()) {
      newStart = getOutPoint() - getFrameDuration();
    }
    if (newStart == oldStart) {
      return oldStart;
    }
    c.getBaseTime();
    double end = getOutPoint();
    c.fStartTime = newStart;
    c.fEndTime = end;
    c.setModified(true);
    notifyTime();
    timeListeners.dispatch(dispatchKey(this, "onStartChange"), l -> l.b(this));
    markChanged(true, 1);
    return oldStart;
  }

  /** Moves the out point, at least one frame after the in point. Returns the out point it had before. */
  public double setOutPoint(double end) {
    double oldEnd = getOutPoint();
    double newEnd = end + ownerOffset();
    if (newEnd <= getInPoint()) {
      newEnd = getInPoint() + getFrameDuration();
    }
    if (c.fEndTime != null && c.fEndTime == newEnd) {
      return oldEnd;
    }
    c.fEndTime = newEnd;
    c.setModified(true);
    notifyTime();
    timeListeners.dispatch(dispatchKey(this, "onEndChange"), l -> l.c(this));
    markChanged(true, 1);
    return oldEnd;
  }

  /**
   * Shifts the whole layer, with its content, keyframes and time effects, by offset. Returns
   * whether it moved.
   */
  public boolean shiftTime(double offset) {
    if (offset == 0) {
      return false;
    }
    double base = c.getBaseTime();
    double end = getOutPoint();
    c.fStartTime = getInPoint() + offset;
    c.fEndTime = end + offset;
    c.setfBaseTime(base + offset);
    for (AnimatableValue<?, ?> value : animatables()) {
      shiftKeyframes(value, offset);
    }
    if (c.fFlags != null) {
      List<Double> moved = new ArrayList<>(c.fFlags.size());
      for (Double flag : c.fFlags) {
        moved.add(flag + offset);
      }
      c.setFlags(moved);
    }
    c.setModified(true);
    timeListeners.dispatch(dispatchKey(this, "onTimeShift"), l -> l.a(this, offset));
    notifyTime();
    markChanged(true, 1);
    return true;
  }

  private static <V> void shiftKeyframes(AnimatableValue<V, ?> value, double offset) {
    if (value == null) {
      return;
    }
    synchronized (value) {
      for (Keyframe<V> keyframe : value.getKeyframes()) {
        keyframe.setStartTime(keyframe.getStartTime() + offset);
      }
      value.refreshKeyframes();
      value.setModified(true);
    }
  }

  /** Moves keyframes of the layer that start at from so they start at to. */
  public void moveKeyframesAt(double from, double to) {
    for (AnimatableValue<?, ?> value : animatables()) {
      moveKeyframe(value, from, to);
    }
    markChanged(true, 1);
  }

  private static <V> void moveKeyframe(AnimatableValue<V, ?> value, double from, double to) {
    Keyframe<V> keyframe = value.findKeyframeAt(from);
    if (keyframe != null) {
      keyframe.setStartTime(to);
      value.refreshKeyframes();
      value.setModified(true);
    }
  }

  /** The animatables of the transform and of the masks. */
  public List<AnimatableValue<?, ?>> animatables() {
    List<AnimatableValue<?, ?>> list = new ArrayList<>();
    if (f != null) {
      list.add(f.getAnchor());
      list.add(f.getTranslate());
      list.add(f.getScale());
      list.add(f.getRotation());
      list.add(f.getOpacity());
      list.add(f.getSkew());
      list.add(f.getPerspective());
    }
    for (Mask mask : allMasks()) {
      list.add(mask.getShape());
      list.add(mask.getOpacity());
      list.add(mask.getFeather());
      list.add(mask.getExtension());
      list.add(mask.getPosition());
      list.add(mask.getRotation());
      list.add(mask.getScale());
      list.add(mask.getAnchor());
    }
    list.removeAll(Collections.singleton(null));
    return list;
  }

  private void notifyTime() {
    timeMapListeners.dispatch(dispatchKey(this, "onTimeChange"), l -> l.a(this));
    for (ChangeListener l : layerListeners) {
      l.g(this);
    }
    CompositionModel parent = getContainerParent();
    if (parent != null && parent != this) {
      parent.refreshTiming();
    }
  }

  /** Recomputes time values that depend on the layer's range and tells the owner. */
  public void refreshTiming() {
    notifyTime();
  }

  /** Any time effect (freeze, repeat, speed curve) changes the layer's timing. */
  public boolean hasTimeEffects() {
    return (n != null && n.getEffectCount() > 0) || hasSpeedCurve() || hasFreezeFrame() || hasRepeatEffect();
  }

  // beats: marked times of the layer (used to cut or sync to music)

  /** Marked times, sorted. */
  public List<Double> getBeats() {
    List<Double> beats = c.fFlags != null ? new ArrayList<>(c.fFlags) : new ArrayList<>();
    Collections.sort(beats);
    return beats;
  }

  /** Replaces the marked times. */
  public void setBeats(List<Double> beats) {
    c.setFlags(beats != null ? beats : new ArrayList<>());
    markChanged(true, 1);
    notifyBeats();
  }

  private void notifyBeats() {
    beatListeners.dispatch(dispatchKey(this, "onBeatsChange"), Runnable::run);
  }

  /** Marks a time; false when it was marked already. */
  public boolean addBeat(double time) {
    for (Double beat : getBeats()) {
      if (isSameTime(beat, time)) {
        return false;
      }
    }
    boolean added = c.addFlag(time);
    if (added) {
      markChanged(true, 1);
      notifyBeats();
    }
    return added;
  }

  /** Removes the mark at a time; false when there is none. */
  public boolean removeBeat(double time) {
    for (Double beat : getBeats()) {
      if (isSameTime(beat, time)) {
        boolean removed = c.removeFlag(beat);
        if (removed) {
          markChanged(true, 1);
          notifyBeats();
        }
        return removed;
      }
    }
    return false;
  }

  /** The mark at a time, or null. */
  public Double findBeat(double time) {
    for (Double beat : getBeats()) {
      if (isSameTime(beat, time)) {
        return beat;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // visibility and switches

  /** Shown in the composition. */
  public boolean isVisible() {
    return c.visible;
  }

  /** Shows or hides the layer. */
  public void setVisible(boolean visible) {
    if (c.visible != visible) {
      c.visible = visible;
      c.setModified(true);
      // Only a shown layer serves as a matte, so the owner pairs its mattes again.
      if (containerParent != null) {
        containerParent.updateMattes();
      }
      for (VisibilityListener l : visibilityListeners) {
        l.a(this);
      }
      markChanged(true, 1);
    }
  }

  /** Shows or hides the layer; with notify the change listeners hear about it too. */
  public void setVisible(boolean visible, boolean notify) {
    boolean changed = c.visible != visible;
    setVisible(visible);
    if (changed && notify) {
      notifyLayerChanged();
    }
  }

  /** Takes part in rendering (false while another layer is shown alone). */
  public boolean isRenderEnabled() {
    return renderEnabled;
  }

  public boolean renderEnabled = true;

  /** Lets the layer take part in rendering or keeps it out. */
  public void setRenderEnabled(boolean enabled) {
    if (renderEnabled != enabled) {
      renderEnabled = enabled;
      for (VisibilityListener l : visibilityListeners) {
        l.a(this);
      }
      markChanged(true, 1);
    }
  }

  /** Whether the layer's track matte is applied; an editor switches it off while it edits timing. */
  public void setTrackMatteEnabled(boolean enabled) {
    if (trackMatteEnabled != enabled) {
      trackMatteEnabled = enabled;
      markChanged(true, 1);
    }
  }

  /** The layer is selected in the composition (its anchor marker is shown). */
  public boolean isSelected() {
    LottieComposition composition = getComposition();
    return composition != null && composition.getSelectedLayers().contains(this);
  }

  /** The layer is a 3D layer. */
  public boolean is3D() {
    return c.enable3D;
  }

  /** Switches the layer between 2D and 3D. */
  public void set3D(boolean enable3D) {
    if (c.enable3D != enable3D) {
      c.enable3D = enable3D;
      if (enable3D) {
        c.matteType = MatteType.None;
      }
      c.setModified(true);
      stateListeners.dispatch(dispatchKey(this, "on3DChange"), l -> l.a(enable3D));
      for (ChangeListener l : layerListeners) {
        l.d(this);
      }
      markChanged(true, 8);
    }
  }

  /** A 3D layer is rendered apart from the 2D layers around it. */
  public boolean isSeparateRenderFor3D() {
    return c.isSeperateRenderFor3D;
  }

  public void setSeparateRenderFor3D(boolean separate) {
    if (c.isSeperateRenderFor3D != separate) {
      c.isSeperateRenderFor3D = separate;
      c.setModified(true);
      markChanged(true, 8);
    }
  }

  /** Switches the layer's own 3D rendering (volume and materials) on or off. */
  public void set3DMode(boolean enable) {
    if (enable != is3D()) {
      set3D(enable);
    }
    setFlag("volume", enable);
    markChanged(true, 8);
  }

  /** The layer has volume: its 3D model data has a thickness. */
  public boolean hasVolume() {
    app.data.Model3DLayer model = getModel3D();
    return model != null && model.hasThickness();
  }

  /** 3D model data of the layer; null for layers that carry none. */
  public app.data.Model3DLayer getModel3D() {
    return null;
  }

  /** The 3D faces are hidden and the layer shows as a flat plane. */
  public boolean is3DHidden() {
    return getFlag("hidden3d");
  }

  /**
   * The layer shows flat: its 3D faces are hidden or it has no thickness, so it has no border
   * faces (the rule Model3DLayer.renderFacePair uses).
   */
  public boolean showsFlat() {
    return is3DHidden() || !hasVolume();
  }

  /** 2D effects apply to this layer. */
  public boolean supports2DEffects() {
    return !is3D() || isSeparateRenderFor3D();
  }

  /** Masks apply to this layer. */
  public boolean supportsMasks() {
    return true;
  }

  /** Image edits (cut-out, mask editor) apply to this layer. */
  public boolean supportsImageEdit() {
    return true;
  }

  /** Blend modes apply to this layer. */
  public boolean supportsBlendModes() {
    return !is3D();
  }

  /** A track matte may be set on this layer. */
  public boolean supportsTrackMatte() {
    return !is3D();
  }

  /** The layer may be trimmed. */
  public boolean canTrim() {
    return true;
  }

  /** The layer may be moved on the timeline. */
  public boolean canMove() {
    return userMovable;
  }

  /** The layer may be split in two. */
  public boolean canSplit() {
    return true;
  }

  /** Whether the layer may change from frame to frame; selfOnly leaves out masks and effects. */
  public boolean isTimeVarying(boolean selfOnly) {
    for (AnimatableValue<?, ?> value : animatables()) {
      if (!value.isStatic()) {
        return true;
      }
    }
    if (selfOnly) {
      return false;
    }
    return hasEnabledSpecialEffect() || hasTimeEffects();
  }

  /** Plays audio or has an enabled part that is heard. */
  public boolean isAudible() {
    return isVisible() && isRenderEnabled();
  }

  /** Editing of the layer's 3D texture is in progress. */
  public boolean isTextureEditing() {
    return textureEditing;
  }

  public boolean textureEditing;

  public void setTextureEditing(boolean editing) {
    if (textureEditing != editing) {
      textureEditing = editing;
      markChanged(true, 8);
    }
  }

  /** How the texture is mapped on the faces. */
  public int getTextureMapMethod() {
    return c.textureMapMethod;
  }

  public void setTextureMapMethod(int method) {
    c.setTextureMapMethod(method);
    for (ChangeListener l : layerListeners) {
      l.i(this);
    }
    markChanged(true, 8);
  }

  /** Sets the editor version the texture data was made with; returns the one before. */
  public long setTextureVersion(long version) {
    Long old = c.getStaticObjectProperty("textureVersion", Long.class);
    c.addStaticProperty("textureVersion", version);
    return old != null ? old : c.createVersion;
  }

  /** The texture data was made by an older editor version and needs migrating. */
  public boolean needsTextureMigration() {
    Long version = c.getStaticObjectProperty("textureVersion", Long.class);
    long made = version != null ? version : c.createVersion;
    return made < layout.ae.persist.WorkSpaceState.kVersion;
  }

  /** Motion path editing is shown for this layer. */
  public void setMotionPathEditing(boolean editing) {
    if (motionPathEditing != editing) {
      motionPathEditing = editing;
      markChanged(true, 32);
    }
  }

  public boolean motionPathEditing;

  /** The layer turns along its motion path. */
  public boolean isOrientAlongPath() {
    return c.orientAlongPath;
  }

  public void setOrientAlongPath(boolean orient) {
    if (c.orientAlongPath != orient) {
      c.orientAlongPath = orient;
      c.setModified(true);
      markChanged(true, 32);
    }
  }

  /** Orientation along the path is in effect: switched on and the position is animated. */
  public boolean isOrientingAlongPath() {
    return isOrientAlongPath() && f.getTranslate() != null && f.getTranslate().isAnimating();
  }

  public boolean getFlag(String key) {
    Boolean value = c.getStaticObjectProperty(key, Boolean.class);
    return value != null && value;
  }

  public void setFlag(String key, boolean value) {
    if (c.addStaticProperty(key, value)) {
      c.setModified(true);
    }
  }

  /** Track matte of the layer. */
  public MatteType getMatteType() {
    return c.matteType != null ? c.matteType : MatteType.None;
  }

  public void setMatteType(MatteType type) {
    if (getMatteType() != type) {
      c.matteType = type;
      c.setModified(true);
      if (containerParent != null) {
        containerParent.updateMattes();
      }
      for (ChangeListener l : layerListeners) {
        l.h(this);
      }
      markChanged(true, 1);
    }
  }

  /** The matte uses the inverted alpha or luminance. */
  public boolean isMatteInverted() {
    MatteType type = getMatteType();
    return type == MatteType.AplhaInvert || type == MatteType.LuminanceInvert;
  }

  /** Set by the composition model while this layer serves as the track matte of the layer below it. */
  public boolean g_2;

  /** Layer whose picture is this layer's matte: the one above it, or null without a matte. */
  public Layer getMatteLayer() {
    if (getMatteType() == MatteType.None || !trackMatteEnabled) {
      return null;
    }
    return getPreviousLayer();
  }

  /** Blend (composite) mode, null for normal. */
  public ImageEditState getCompositeMode() {
    return c.compositeMode;
  }

  /** The blend service that chose the current composite mode (kept for the mode's screen). */
  public app.blend.BlendModule blendComposite;

  /** Sets the blend mode chosen through a blend service; a null state draws normally. */
  public void setBlendMode(app.blend.BlendModule composite, ImageEditState state) {
    this.blendComposite = composite;
    setCompositeMode(state);
  }

  public void setCompositeMode(ImageEditState mode) {
    c.compositeMode = mode;
    c.setModified(true);
    for (ChangeListener l : layerListeners) {
      l.h(this);
    }
    markChanged(true, 1);
  }


  /** The layer is drawn with some transparency (opacity under 100%). */
  public boolean isTransparent() {
    return getCurrentOpacity() < 255f;
  }

  /** Scaled to a negative width: the picture shows mirrored left to right. */
  public boolean isFlippedHorizontally() {
    return getCurrentScale().x < 0;
  }

  /** Scaled to a negative height: the picture shows upside down. */
  public boolean isFlippedVertically() {
    return getCurrentScale().y < 0;
  }

  /** The layer's speed follows a curve, so its content time is remapped. */
  public boolean hasTimeRemap() {
    return hasSpeedCurve();
  }

  /** Animation of the speed curve, or null without one. */
  public com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<Float, Float> getTimeRemapper() {
    if (c.speedState == null) {
      return null;
    }
    return new FloatAnimatable(a, (AnimatableState<Float>) c.speedState).createAnimation();
  }

  /** The speed curve; a layer without one gets a curve holding its plain speed. */
  public FloatAnimatable getVaribleSpeedAndCreateIfNull() {
    if (speedAnimatable == null || speedAnimatable.getState() != c.speedState) {
      if (c.speedState == null) {
        speedAnimatable = new FloatAnimatable(a, getSpeed());
        c.speedState = (AnimatableState<Float>) speedAnimatable.getState();
        c.speedStateId = speedAnimatable.getStateId();
        c.setModified(true);
      } else {
        speedAnimatable = new FloatAnimatable(a, (AnimatableState<Float>) c.speedState);
      }
      speedAnimation = null;
      speedMapper = new SpeedMapper(this, speedAnimatable);
      speedMapper.forceRebuild();
      speedCurveSeen = speedCurveShape(speedAnimatable);
    }
    return speedAnimatable;
  }

  /** Animation of the speed curve that the speed editor drives. */
  public com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation getVideoSpeedAnimation() {
    FloatAnimatable speed = getVaribleSpeedAndCreateIfNull();
    if (speedAnimation == null) {
      speedAnimation = (com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation) speed.createAnimation();
    }
    return speedAnimation;
  }

  /** Composition progress at the in point. */
  public float getStartProgress() {
    return timeToProgress(getInPoint());
  }

  /** Composition progress at the end. */
  public float getEndProgress() {
    return timeToProgress(getEndTime());
  }

  // ---------------------------------------------------------------------------------------------
  // geometry

  /** Layer rect in composition pixels. */
  public RectF getLayerRect() {
    if (c.layerRect != null) {
      return new RectF(c.layerRect);
    }
    return composition != null && composition.getBounds() != null ? new RectF(composition.getBounds()) : new RectF();
  }

  /** Bounds of what the layer draws; the layer rect unless a kind of layer knows better. */
  public RectF getContentBounds() {
    return getLayerRect();
  }

  /** Bounds used by the perspective of the layer. */
  public RectF getPerspectiveBounds() {
    return getContentBounds();
  }

  /** Sets the layer rect; with keepRatio the stored screen ratio is left as it was. */
  public void setLayerRect(RectF rect, boolean keepRatio) {
    RectF old = getLayerRect();
    c.layerRect = new RectF(rect);
    if (!keepRatio) {
      c.intricBoundRatio = ratioOf(rect);
    }
    c.setModified(true);
    for (ChangeListener l : layerListeners) {
      l.f(this);
    }
    if (!old.equals(rect)) {
      markChanged(true, 1);
    }
  }

  /** Sets the layer to the given size, centred in the composition; full marks a full-screen layer. */
  public void setLayerSize(MySize size, boolean full) {
    RectF screen = composition != null && composition.getBounds() != null ? composition.getBounds() : new RectF(0, 0, size.width, size.height);
    float left = full ? 0 : screen.centerX() - size.width / 2f;
    float top = full ? 0 : screen.centerY() - size.height / 2f;
    setLayerRect(new RectF(left, top, left + size.width, top + size.height), false);
  }

  /** Size of the layer rect. */
  public MySize getLayerSize() {
    RectF rect = getLayerRect();
    return new MySize(Math.round(rect.width()), Math.round(rect.height()));
  }

  /** The composition was resized: the layer keeps its place relative to the screen. */
  public void onCompositionResized(RectF oldBound, RectF newBound) {
    RectF ratio = c.intricBoundRatio;
    if (ratio == null || ratio.isEmpty()) {
      ratio = oldBound.width() > 0 && oldBound.height() > 0 ? new RectF(
          getLayerRect().left / oldBound.width(), getLayerRect().top / oldBound.height(),
          getLayerRect().right / oldBound.width(), getLayerRect().bottom / oldBound.height()) : new RectF();
    }
    setLayerRect(new RectF(ratio.left * newBound.width(), ratio.top * newBound.height(),
        ratio.right * newBound.width(), ratio.bottom * newBound.height()), true);
  }

  /** Layer space: keyframe values normalised to the composition. */
  public KeyframeContext getKeyframeContext() {
    return keyframeContext;
  }

  /** Screen space: values normalised to the composition size. */
  public AbstractKeyframeContext getScreenContext() {
    MySize size = composition != null ? composition.getSize() : getLayerSize();
    return new SizeKeyframeContext((int) size.width, (int) size.height);
  }

  /** Mask space: values normalised to the layer rect. */
  public AbstractKeyframeContext getMaskContext() {
    MySize size = getLayerSize();
    return new SizeKeyframeContext((int) Math.max(1, size.width), (int) Math.max(1, size.height));
  }

  /** Position of a point of the screen in the given space. */
  public PointF getNormalizedPosition(AbstractKeyframeContext context) {
    Point3D position = getCurrentPosition();
    return new PointF(context.toNormalizedX(position.x), context.toNormalizedY(position.y));
  }

  /** 2D matrix of the layer at the current time: anchor, scale, rotation, skew, position. */
  public Matrix computeMatrix() {
    Matrix m = new Matrix();
    RectF rect = getLayerRect();
    Point3D anchor = getCurrentAnchor();
    float ax = rect.left + anchor.x * rect.width();
    float ay = rect.top + anchor.y * rect.height();
    m.postTranslate(-ax, -ay);
    Point3D scale = getCurrentScale();
    m.postScale(scale.x, scale.y);
    SkewXY skew = getCurrentSkew();
    if (skew != null) {
      m.postSkew(skew.getXRotation(), skew.getYRotation());
    }
    m.postRotate(getCurrentRotation().z);
    Point3D position = getCurrentPosition();
    m.postTranslate(ax + position.x, ay + position.y);
    synchronized (matrix) {
      matrix.set(m);
    }
    return m;
  }

  /** Depth of the layer position in world units. */
  public float getWorldDepth(WorldCoordinates world) {
    return world.scaleX(getCurrentPosition().z);
  }


  // ---------------------------------------------------------------------------------------------
  // animatable values: shared helpers

  public static final int ANIMATE_POSITION = 1;
  public static final int ANIMATE_SCALE = 2;
  public static final int ANIMATE_ROTATION = 4;
  public static final int ANIMATE_ANCHOR = 8;
  public static final int ANIMATE_SKEW = 16;
  public static final int ANIMATE_OPACITY = 32;
  public static final int ANIMATE_PERSPECTIVE = 64;

  /** Value of an animatable at the layer's current time; null for a null animatable. */
  public <V> V currentValue(AnimatableValue<V, ?> value) {
    if (value == null) {
      return null;
    }
    return value.getValueAtTime(getCurrentKeyframeTime());
  }

  /** Value of an animatable at a time; null for a null animatable. */
  public <V> V valueAt(AnimatableValue<V, ?> value, double time) {
    if (value == null) {
      return null;
    }
    return value.getValueAtTime(time);
  }

  /** The creator that turns a new keyframe into the kind this layer keeps for it. */
  public <T> IKeyframeCreator<T> getKeyframeCreator(Keyframe<T> keyframe) {
    return (IKeyframeCreator<T>) g0;
  }

  /**
   * Sets a value at a time with an interpolator: an existing keyframe there gets the value, else a
   * keyframe is added (made by creator), or the one static value changes when not animating.
   */
  public <V> void putKeyframe(AnimatableValue<V, ?> value, V newValue, double time, InterpolatorItem interpolator,
      IKeyframeCreator<V> creator, int redrawType) {
    if (value == null || newValue == null) {
      return;
    }
    if (value instanceof BaseAnimatableValue) {
      ((BaseAnimatableValue<V, ?>) value).addOrUpdateKeyframe(newValue, time, interpolator,
          creator != null ? creator : (IKeyframeCreator<V>) g0);
    } else {
      value.setStaticValue(newValue);
    }
    value.setModified(true);
    keyframeListeners.dispatch(dispatchKey(this, "onKeyframeChange"), l -> l.c(this));
    markChanged(true, redrawType);
  }

  /** Sets a value: a keyframe at the time while animating, else the one static value. */
  public <V> void setValueAt(AnimatableValue<V, ?> value, V newValue, IKeyframeCreator<V> creator, double time, int redrawType) {
    if (value == null || newValue == null) {
      return;
    }
    if (value.isAnimating()) {
      putKeyframe(value, newValue, time, Interpolators.DEFAULT, creator, redrawType);
      return;
    }
    value.setStaticValue(newValue);
    value.setModified(true);
    markChanged(true, redrawType);
  }

  /** Removes the keyframe at a time (the last keyframe stays); returns it, or null. */
  public <T> Keyframe<T> removeKeyframeAt(AnimatableValue value, double time, int redrawType) {
    if (value == null || value.keyframeCount() <= 1) {
      return null;
    }
    Keyframe<T> removed = (Keyframe<T>) value.removeKeyframesAt(time);
    if (removed != null) {
      value.setModified(true);
      keyframeListeners.dispatch(dispatchKey(this, "onKeyframeRemove"), l -> l.b(this));
      markChanged(true, redrawType);
    }
    return removed;
  }

  /** Moves the keyframe at from to to; false when there is none. */
  public <T> boolean moveKeyframeFromTo(AnimatableValue<T, ?> value, double from, double to, int redrawType) {
    if (value == null) {
      return false;
    }
    boolean moved;
    if (value instanceof BaseAnimatableValue) {
      moved = ((BaseAnimatableValue<T, ?>) value).moveKeyframe(from, to);
    } else {
      Keyframe<T> keyframe = value.findKeyframeAt(from);
      moved = keyframe != null;
      if (moved) {
        keyframe.setStartTime(to);
        value.refreshKeyframes();
      }
    }
    if (moved) {
      value.setModified(true);
      keyframeListeners.dispatch(dispatchKey(this, "onKeyframeChange"), l -> l.c(this));
      markChanged(true, redrawType);
    }
    return moved;
  }

  /** Moves a keyframe of a value to a time. */
  public <T> void moveKeyframeTo(AnimatableValue<T, ?> value, Keyframe<T> keyframe, double time, int redrawType) {
    if (value == null || keyframe == null) {
      return;
    }
    if (moveKeyframeFromTo(value, keyframe.getStartTime(), time, redrawType)) {
      return;
    }
    keyframe.setStartTime(time);
    value.refreshKeyframes();
    value.setModified(true);
    markChanged(true, redrawType);
  }

  /** Starts animating a value with a keyframe at the time. */
  public <V> void startAnimating(AnimatableValue<V, ?> value, double time, int redrawType) {
    if (value == null) {
      return;
    }
    value.setAnimated(true, time, redrawType);
    value.setModified(true);
    keyframeListeners.dispatch(dispatchKey(this, "onKeyframeAdd"), l -> l.a(this));
    markChanged(true, redrawType);
  }

  /** Gives a keyframe another interpolator. */
  public void setKeyframeInterpolator(Keyframe keyframe, InterpolatorItem interpolator, int trackIndex) {
    if (keyframe == null) {
      return;
    }
    keyframe.setInterpolator(interpolator);
    keyframe.OnValueChanged();
    keyframeListeners.dispatch(dispatchKey(this, "onKeyframeChange" + trackIndex), l -> l.c(this));
    markChanged(true, 1);
  }

  /** Tells the keyframe listeners that keyframes were put back or rearranged. */
  public void notifyKeyframesChanged() {
    keyframeListeners.dispatch(dispatchKey(this, "onKeyframeChange"), l -> l.c(this));
  }

  private boolean animated(int bit, AnimatableValue<?, ?> value) {
    return (c.propertiesAnimateState & bit) != 0 || (value != null && !value.isStatic());
  }

  private void setAnimated(int bit, AnimatableValue<?, ?> value, boolean animated, double time) {
    if (animated) {
      c.propertiesAnimateState |= bit;
    } else {
      c.propertiesAnimateState &= ~bit;
    }
    c.setModified(true);
    if (value != null) {
      value.setAnimated(animated, time, 1);
    }
    keyframeListeners.dispatch(dispatchKey(this, animated ? "onKeyframeAdd" : "onKeyframeRemove"),
        l -> {
          if (animated) {
            l.a(this);
          } else {
            l.b(this);
          }
        });
    markChanged(true, 1);
  }

  private <V> void put(AnimatableValue<V, ?> value, V newValue, double time, int bit) {
    if (value == null || newValue == null) {
      return;
    }
    if (animated(bit, value) && value instanceof BaseAnimatableValue) {
      ((BaseAnimatableValue<V, ?>) value).addOrUpdateKeyframe(newValue, time, Interpolators.DEFAULT,
          (IKeyframeCreator<V>) g0);
    } else {
      value.setStaticValue(newValue);
    }
    value.setModified(true);
  }

  private <V> Keyframe<V> removeKeyframe(AnimatableValue<V, ?> value, double time) {
    if (value == null || value.keyframeCount() <= 1) {
      return null;
    }
    Keyframe<V> removed = value.removeKeyframesAt(time);
    if (removed != null) {
      value.setModified(true);
      keyframeListeners.dispatch(dispatchKey(this, "onKeyframeRemove"), l -> l.b(this));
      markChanged(true, 1);
    }
    return removed;
  }

  private void changed(int kind, LayerChangedFrom from) {
    for (ChangeListener l : layerListeners) {
      switch (kind) {
        case ANIMATE_ANCHOR:
          l.a(this, from);
          break;
        case ANIMATE_POSITION:
          l.c(this, from);
          break;
        case ANIMATE_SCALE:
          l.j(this, from);
          break;
        case ANIMATE_ROTATION:
          l.k(this, from);
          break;
        default:
          l.l(this, from);
          break;
      }
    }
    markChanged(from != LayerChangedFrom.Other, kind == ANIMATE_POSITION ? 32 : 1);
  }

  // anchor point: fractions of the layer rect

  public Point3D getCurrentAnchor() {
    AnchorPoint value = currentValue(f.getAnchor());
    return value != null ? value.getAnchorPoint() : new Point3D(0.5f, 0.5f, 0);
  }

  /** Anchor point in composition pixels. */
  public Point3D getAnchorInPixels() {
    RectF rect = getLayerRect();
    Point3D anchor = getCurrentAnchor();
    return new Point3D(rect.left + anchor.x * rect.width(), rect.top + anchor.y * rect.height(), anchor.z);
  }

  public boolean isAnchorAnimated() {
    return animated(ANIMATE_ANCHOR, f.getAnchor());
  }

  public void setAnchorAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_ANCHOR, f.getAnchor(), animated, time);
  }

  public Keyframe<AnchorPoint> getAnchorKeyframe(double time) {
    return keyframeAt(f.getAnchor(), time);
  }

  public void setAnchor(Point3D anchor, double time, LayerChangedFrom from) {
    AnchorPoint old = valueAt(f.getAnchor(), time);
    AnchorPoint value = new AnchorPoint(anchor);
    if (old != null) {
      value.setAdjustValue(old.getAdjustValue());
    }
    put(f.getAnchor(), value, time, ANIMATE_ANCHOR);
    changed(ANIMATE_ANCHOR, from);
  }

  /** Sets the anchor, given in pixels of the layer (z in pixels), at a time. */
  public void setAnchorInPixels(Point3D pixels, double time, LayerChangedFrom from) {
    MySize size = getLayerSize();
    float x = size.width > 0 ? pixels.x / size.width : 0.5f;
    float y = size.height > 0 ? pixels.y / size.height : 0.5f;
    setAnchor(new Point3D(x, y, pixels.z), time, from);
  }

  public Keyframe<AnchorPoint> removeAnchorKeyframe(double time) {
    Keyframe<AnchorPoint> removed = removeKeyframe(f.getAnchor(), time);
    changed(ANIMATE_ANCHOR, LayerChangedFrom.Other);
    return removed;
  }

  // position: x and y as fractions of the composition, z in pixels

  /** Position in composition pixels. */
  public Point3D getCurrentPosition() {
    Point3D value = getStoredPosition();
    return getKeyframeContext().toPixelPoint3D(value);
  }

  /** Stored position value at the current time. */
  public Point3D getStoredPosition() {
    Point3D value = currentValue(f.getTranslate());
    return value != null ? value : new Point3D();
  }

  /** The position animatable (the motion path). */
  public Point3DAnimatable getPositionAnimatable() {
    return f.getTranslate();
  }

  public boolean isPositionAnimated() {
    return animated(ANIMATE_POSITION, f.getTranslate());
  }

  public void setPositionAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_POSITION, f.getTranslate(), animated, time);
  }

  public Keyframe<Point3D> getPositionKeyframe(double time) {
    return keyframeAt(f.getTranslate(), time);
  }

  /** Position keyframe at the current time, or null. */
  public Keyframe<Point3D> getCurrentPositionKeyframe() {
    return getPositionKeyframe(getCurrentKeyframeTime());
  }

  /** Sets the position, given in pixels, at a time. */
  public void setPositionInPixels(Point3D pixels, double time, LayerChangedFrom from) {
    setPositionValueAt(getKeyframeContext().normalizePoint3D(pixels), time, from);
  }

  /** Sets the stored position value at a time. */
  public void setPositionValueAt(Point3D value, double time, LayerChangedFrom from) {
    put(f.getTranslate(), value, time, ANIMATE_POSITION);
    changed(ANIMATE_POSITION, from);
  }

  /** Sets the position, given in pixels, at the current time. */
  public void setPositionInPixels(Point3D pixels, LayerChangedFrom from) {
    setPositionInPixels(pixels, getCurrentKeyframeTime(), from);
  }

  /** Sets the position, given in pixels, as the value of the layer at the current time. */
  public void m6(Point3D pixels, LayerChangedFrom from) {
    setPositionInPixels(pixels, from);
  }

  /** Sets the stored value of a position keyframe. */
  public void setPositionKeyframeValue(Keyframe<Point3D> keyframe, Point3D value, LayerChangedFrom from) {
    if (keyframe == null || value == null) {
      return;
    }
    keyframe.setValue(value);
    keyframe.OnValueChanged();
    f.getTranslate().setModified(true);
    changed(ANIMATE_POSITION, from);
  }

  /** Sets the control points of the motion path segment that starts at a keyframe. */
  public void setMotionPathControlPoints(Keyframe<Point3D> keyframe, PointF cp1, PointF cp2, int redrawType) {
    if (keyframe == null) {
      return;
    }
    keyframe.getState().setPathCp1(cp1 != null ? new PointF(cp1.x, cp1.y) : null);
    keyframe.getState().setPathCp2(cp2 != null ? new PointF(cp2.x, cp2.y) : null);
    keyframe.OnValueChanged();
    f.getTranslate().setModified(true);
    markChanged(true, redrawType);
  }

  /** Moves the whole motion path by dx, dy (in stored units). */
  public void moveMotionPath(float dx, float dy, int redrawType) {
    Point3DAnimatable position = f.getTranslate();
    synchronized (position) {
      for (Keyframe<Point3D> keyframe : position.getKeyframes()) {
        Point3D value = keyframe.getStartValue();
        if (value != null) {
          keyframe.setValue(new Point3D(value.x + dx, value.y + dy, value.z));
          keyframe.OnValueChanged();
        }
      }
      position.setModified(true);
    }
    changed(ANIMATE_POSITION, LayerChangedFrom.UserAdjust);
    markChanged(true, redrawType);
  }

  public Keyframe<Point3D> removePositionKeyframe(double time) {
    Keyframe<Point3D> removed = removeKeyframe(f.getTranslate(), time);
    changed(ANIMATE_POSITION, LayerChangedFrom.Other);
    return removed;
  }

  // scale: 1 is 100%

  public Point3D getCurrentScale() {
    Point3D value = currentValue(f.getScale());
    return value != null ? value : new Point3D(1, 1, 1);
  }

  public boolean isScaleAnimated() {
    return animated(ANIMATE_SCALE, f.getScale());
  }

  public void setScaleAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_SCALE, f.getScale(), animated, time);
  }

  public Keyframe<Point3D> getScaleKeyframe(double time) {
    return keyframeAt(f.getScale(), time);
  }

  /** Scale keyframe at the current time, or null. */
  public Keyframe<Point3D> getCurrentScaleKeyframe() {
    return getScaleKeyframe(getCurrentKeyframeTime());
  }

  public void setScaleAt(Point3D scale, double time, LayerChangedFrom from) {
    put(f.getScale(), scale, time, ANIMATE_SCALE);
    changed(ANIMATE_SCALE, from);
  }

  public void setScale(Point3D scale, LayerChangedFrom from) {
    setScaleAt(scale, getCurrentKeyframeTime(), from);
  }

  public void l6(Point3D scale, LayerChangedFrom from) {
    setScale(scale, from);
  }

  public Keyframe<Point3D> removeScaleKeyframe(double time, LayerChangedFrom from) {
    Keyframe<Point3D> removed = removeKeyframe(f.getScale(), time);
    changed(ANIMATE_SCALE, from);
    return removed;
  }

  // rotation: degrees around x, y and z

  public Point3D getCurrentRotation() {
    Point3D value = currentValue(f.getRotation());
    return value != null ? value : new Point3D();
  }

  public boolean isRotationAnimated() {
    return animated(ANIMATE_ROTATION, f.getRotation());
  }

  public void setRotationAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_ROTATION, f.getRotation(), animated, time);
  }

  public Keyframe<Point3D> getRotationKeyframe(double time) {
    return keyframeAt(f.getRotation(), time);
  }

  /** Rotation keyframe at the current time, or null. */
  public Keyframe<Point3D> getCurrentRotationKeyframe() {
    return getRotationKeyframe(getCurrentKeyframeTime());
  }

  public void setRotationAt(Point3D rotation, double time, LayerChangedFrom from) {
    put(f.getRotation(), rotation, time, ANIMATE_ROTATION);
    changed(ANIMATE_ROTATION, from);
  }

  public void setRotation(Point3D rotation, LayerChangedFrom from) {
    setRotationAt(rotation, getCurrentKeyframeTime(), from);
  }

  public void k6(Point3D rotation, LayerChangedFrom from) {
    setRotation(rotation, from);
  }

  public Keyframe<Point3D> removeRotationKeyframe(double time) {
    Keyframe<Point3D> removed = removeKeyframe(f.getRotation(), time);
    changed(ANIMATE_ROTATION, LayerChangedFrom.Other);
    return removed;
  }

  // opacity: stored 0..100, read and written here as 0..255

  public float getCurrentOpacity() {
    Float value = currentValue(f.getOpacity());
    return (value != null ? value : 100f) * 2.55f;
  }

  public boolean isOpacityAnimated() {
    return animated(ANIMATE_OPACITY, f.getOpacity());
  }

  public void setOpacityAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_OPACITY, f.getOpacity(), animated, time);
  }

  public Keyframe<Float> getOpacityKeyframe(double time) {
    return keyframeAt(f.getOpacity(), time);
  }

  public void setOpacityAt(float opacity255, double time) {
    float percent = Math.max(0f, Math.min(100f, opacity255 / 2.55f));
    put(f.getOpacity(), percent, time, ANIMATE_OPACITY);
    changed(ANIMATE_OPACITY, LayerChangedFrom.UserAction);
  }

  public Keyframe<Float> removeOpacityKeyframe(double time) {
    Keyframe<Float> removed = removeKeyframe(f.getOpacity(), time);
    changed(ANIMATE_OPACITY, LayerChangedFrom.Other);
    return removed;
  }

  // skew: tangents along x and y

  public SkewXY getCurrentSkew() {
    SkewXY value = currentValue(f.getSkew());
    return value != null ? value : new SkewXY();
  }

  public boolean isSkewAnimated() {
    return animated(ANIMATE_SKEW, f.getSkew());
  }

  public void setSkewAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_SKEW, f.getSkew(), animated, time);
  }

  public Keyframe<SkewXY> getSkewKeyframe(double time) {
    return keyframeAt(f.getSkew(), time);
  }

  public void setSkew(float x, float y, double time) {
    SkewXY old = valueAt(f.getSkew(), time);
    PointF anchor = old != null && old.getAnchorpoint() != null ? old.getAnchorpoint() : new PointF();
    put(f.getSkew(), new SkewXY(x, y, new PointF(anchor.x, anchor.y)), time, ANIMATE_SKEW);
    changed(ANIMATE_SKEW, LayerChangedFrom.UserAction);
  }

  public Keyframe<SkewXY> removeSkewKeyframe(double time) {
    Keyframe<SkewXY> removed = removeKeyframe(f.getSkew(), time);
    changed(ANIMATE_SKEW, LayerChangedFrom.Other);
    return removed;
  }

  // perspective

  public boolean isPerspectiveAnimated() {
    return animated(ANIMATE_PERSPECTIVE, f.getPerspective());
  }

  public void setPerspectiveAnimated(boolean animated, double time) {
    setAnimated(ANIMATE_PERSPECTIVE, f.getPerspective(), animated, time);
  }

  // ---------------------------------------------------------------------------------------------
  // masks, grouped by category ("layermask" for the layer's own masks)

  /** All masks of all categories. */
  public List<Mask> allMasks() {
    List<Mask> list = new ArrayList<>();
    synchronized (maskGroups) {
      for (List<Mask> group : maskGroups.values()) {
        list.addAll(group);
      }
    }
    return list;
  }

  /** Masks of one category, in drawing order. */
  public List<Mask> getMasks(String category) {
    synchronized (maskGroups) {
      List<Mask> group = maskGroups.get(TextUtils.isEmpty(category) ? "layermask" : category);
      return group != null ? group : new ArrayList<>();
    }
  }

  /** The layer has masks of the category. */
  public boolean hasMasks(String category) {
    return !getMasks(category).isEmpty();
  }

  /** Mask by id, or null. */
  public Mask getMask(int maskId) {
    for (Mask mask : allMasks()) {
      if (mask.getId() == maskId) {
        return mask;
      }
    }
    return null;
  }

  /** Adds a mask (for example one removed before); nothing happens when it is there already. */
  public void addMask(Mask mask, LayerChangedFrom from) {
    if (mask == null || getMask(mask.getId()) != null) {
      return;
    }
    synchronized (maskGroups) {
      groupOf(mask.getMaskCatagory()).add(mask);
    }
    c.addMask(mask.getState());
    maskListeners.dispatch(dispatchKey(mask, "onMaskAdd"), l -> l.b(mask, from));
    maskChanged(from);
  }

  /** Removes a mask; returns it, or null when there is none with the id. */
  public Mask removeMask(int maskId) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return null;
    }
    synchronized (maskGroups) {
      for (List<Mask> group : maskGroups.values()) {
        group.remove(mask);
      }
    }
    c.removeMask(maskId);
    maskListeners.dispatch(dispatchKey(mask, "onMaskRemove"), l -> l.a(mask, LayerChangedFrom.UserAction));
    maskChanged(LayerChangedFrom.UserAction);
    return mask;
  }

  /** Adds a copy of a mask (a new id, the same category); returns it, or null without the mask. */
  public Mask duplicateMask(int maskId) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return null;
    }
    Mask copy = mask.copy(this);
    addMask(copy, LayerChangedFrom.UserAction);
    return copy;
  }

  /**
   * Inserts a mask at an index among the masks of its category (clamped to the group); nothing
   * happens when the layer has it already.
   */
  public void insertMask(Mask mask, int index, LayerChangedFrom from) {
    if (mask == null || getMask(mask.getId()) != null) {
      return;
    }
    synchronized (maskGroups) {
      List<Mask> group = groupOf(mask.getMaskCatagory());
      group.add(Math.max(0, Math.min(index, group.size())), mask);
    }
    c.addMask(mask.getState());
    persistMaskOrder();
    maskListeners.dispatch(dispatchKey(mask, "onMaskAdd"), l -> l.b(mask, from));
    maskChanged(from);
  }

  /** Puts the layer's masks in the order of the list; masks the list lacks keep their place after. */
  public void reorderMasks(List<Mask> order) {
    synchronized (maskGroups) {
      for (List<Mask> group : maskGroups.values()) {
        List<Mask> sorted = new ArrayList<>();
        for (Mask mask : order) {
          if (group.contains(mask)) {
            sorted.add(mask);
          }
        }
        for (Mask mask : group) {
          if (!sorted.contains(mask)) {
            sorted.add(mask);
          }
        }
        group.clear();
        group.addAll(sorted);
      }
    }
    persistMaskOrder();
    maskChanged(LayerChangedFrom.Other);
  }

  /** The saved mask list follows the drawing order. */
  private void persistMaskOrder() {
    List<Mask> masks = allMasks();
    synchronized (c.maskStates) {
      c.maskStates.clear();
      c.maskIds.clear();
      for (Mask mask : masks) {
        c.maskStates.add(mask.getState());
        c.maskIds.add(mask.getId());
      }
    }
    c.setModified(true);
  }

  /**
   * Splits the segment after a vertex of a mask in every keyframe at t (0..1), the new vertex
   * taking the given id.
   */
  public void splitMaskSegment(int maskId, int vertexId, float t, int newVertexId, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.addVertexAfterIdWithSplit(vertexId, t, newVertexId);
      updated(mask, from);
    }
  }

  /** Inserts a vertex into every keyframe of a mask shape after the vertex with the given id. */
  public void insertMaskVertex(int maskId, Integer afterVertexId, CubicCurveData vertex, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.addVertexAfterId(afterVertexId, vertex);
      updated(mask, from);
    }
  }

  /** Inverts a mask: an adding mask subtracts and a subtracting one adds. */
  public void invertMask(int maskId) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    mask.setMaskMode(mask.getMaskMode() == Mask.MaskMode.MaskModeSubtract
        ? Mask.MaskMode.MaskModeAdd : Mask.MaskMode.MaskModeSubtract);
    updated(mask, LayerChangedFrom.UserAction);
  }

  /** Sets how a mask combines with the ones before it. */
  public void setMaskMode(int maskId, Mask.MaskMode mode) {
    Mask mask = getMask(maskId);
    if (mask != null && mode != null && mask.getMaskMode() != mode) {
      mask.setMaskMode(mode);
      updated(mask, LayerChangedFrom.UserAction);
    }
  }

  /** Sets the operation (MaskState.kMaskOp_Or or kMaskOp_And) of a mask; returns the one before. */
  public int setMaskOperation(int maskId, int op) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return op;
    }
    int old = mask.getState().maskOp;
    if (old != op) {
      mask.getState().maskOp = op;
      mask.setModified(true);
      updated(mask, LayerChangedFrom.UserAction);
    }
    return old;
  }

  private void updated(Mask mask, LayerChangedFrom from) {
    maskListeners.dispatch(dispatchKey(mask, "onMaskChange"), l -> l.c(mask, from));
    maskChanged(from);
  }

  private void maskChanged(LayerChangedFrom from) {
    c.setModified(true);
    for (ChangeListener l : layerListeners) {
      l.e(this, from);
    }
    markChanged(true, 128);
  }

  /**
   * Sets the shape and anchor (the shape's position, in layer pixels) of a mask at the current
   * time, creating the mask in the category when the layer has none with the id.
   */
  public void setMaskShape(int maskId, String category, IShapeData shape, PointF position, LayerChangedFrom from) {
    setMaskShapeAt(maskId, category, shape, position, getCurrentKeyframeTime(), from);
  }

  /**
   * Sets the shape and anchor of a mask at a time; see setMaskShape. The anchor is kept in mask space (getMaskContext),
   * as the mask's renderer reads it; a new mask starts unmoved.
   */
  public void setMaskShapeAt(int maskId, String category, IShapeData shape, PointF position, double time, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    PointF anchor = getMaskContext().normalizePoint(position != null ? position : new PointF());
    if (mask == null) {
      mask = new Mask(this, category, maskId, Mask.MaskMode.MaskModeAdd, ShapeValue.createFromData(this, shape),
          anchor, new FloatAnimatable(a, 100f), new Point3DAnimatable(a),
          new Point3DAnimatable(a, new Point3D(1, 1, 1)), new PointFAnimatable(a, new PointF()),
          new Point3DAnimatable(a), new FloatAnimatable(a, 0f));
      addMask(mask, from);
      return;
    }
    putMask(mask.getShape(), shape, time, mask.isShapeAnimated());
    if (position != null) {
      putMask(mask.getAnchor(), new AnchorPoint(anchor), time, mask.isScaleAnimated());
    }
    updated(mask, from);
  }

  private <V> void putMask(AnimatableValue<V, ?> value, V newValue, double time, boolean animated) {
    if (value == null || newValue == null) {
      return;
    }
    if (animated && value instanceof BaseAnimatableValue) {
      ((BaseAnimatableValue<V, ?>) value).addOrUpdateKeyframe(newValue, time, Interpolators.DEFAULT,
          (IKeyframeCreator<V>) getKeyframeCreator(value.getKeyframe(0)));
    } else {
      value.setStaticValue(newValue);
    }
    value.setModified(true);
  }

  /**
   * Sets the offset of a mask to x, y layer pixels at the current time (a new mask's offset is 0,
   * so the mask panel's centring step moves it by that much; the fine-tuning panel sets it).
   */
  public void setMaskOffset(int maskId, float x, float y, LayerChangedFrom from) {
    h6(maskId, getMaskContext().toNormalizedX(x), getMaskContext().toNormalizedY(y), from);
  }

  /** Sets the offset of a mask to x, y in mask space (getMaskContext) at the current time. */
  public void h6(int maskId, float x, float y, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    Point3D position = currentValue(mask.getPosition());
    putMask(mask.getPosition(), new Point3D(x, y, position != null ? position.z : 0), getCurrentKeyframeTime(), mask.isScaleAnimated());
    updated(mask, from);
  }

  /** Scales a mask at the current time. */
  public void j6(int maskId, float scaleX, float scaleY, LayerChangedFrom from) {
    setMaskScaleAt(maskId, scaleX, scaleY, getCurrentKeyframeTime(), from);
  }

  /** Scales a mask at a time. */
  public void setMaskScaleAt(int maskId, float scaleX, float scaleY, double time, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    putMask(mask.getScale(), new Point3D(scaleX, scaleY, 1), time, mask.isScaleAnimated());
    updated(mask, from);
  }

  /** Rotates a mask (degrees around z) at the current time. */
  public void setCurrentMaskRotation(int maskId, float angle, LayerChangedFrom from) {
    setMaskRotation(maskId, angle, getCurrentKeyframeTime(), from);
  }

  public void i6(int maskId, float angle, LayerChangedFrom from) {
    setCurrentMaskRotation(maskId, angle, from);
  }

  /** Rotates a mask (degrees around z) at a time. */
  public void setMaskRotation(int maskId, float angle, double time, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    Point3D rotation = valueAt(mask.getRotation(), time);
    putMask(mask.getRotation(), new Point3D(rotation != null ? rotation.x : 0, rotation != null ? rotation.y : 0, angle),
        time, mask.isScaleAnimated());
    updated(mask, from);
  }

  /** Sets the corner rounding of a mask shape. */
  public void setMaskCornerRadius(int maskId, double radius) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    c.addStaticProperty("maskCurve" + maskId, radius);
    updated(mask, LayerChangedFrom.UserAdjust);
  }

  /** Removes a vertex from every keyframe of a mask shape. */
  public void removeMaskVertex(int maskId, int vertexNo) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.removeVertex(vertexNo);
      updated(mask, LayerChangedFrom.UserAdjust);
    }
  }

  // which mask properties are animated, and switching them

  public boolean isMaskShapeAnimated(int maskId) {
    Mask mask = getMask(maskId);
    return mask != null && mask.isShapeAnimated();
  }

  public boolean isMaskScaleAnimated(int maskId) {
    Mask mask = getMask(maskId);
    return mask != null && mask.isScaleAnimated();
  }

  public boolean isMaskFeatherAnimated(int maskId) {
    Mask mask = getMask(maskId);
    return mask != null && mask.isFeatherAnimated();
  }

  public boolean isMaskOpacityAnimated(int maskId) {
    Mask mask = getMask(maskId);
    return mask != null && mask.isOpacityAnimated();
  }

  public boolean isMaskExtensionAnimated(int maskId) {
    Mask mask = getMask(maskId);
    return mask != null && mask.isExtensionAnimated();
  }

  public void setMaskShapeAnimated(int maskId, boolean animated, double time) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.setShapeAnimated(animated);
      mask.getShape().setAnimated(animated, time, 128);
      updated(mask, LayerChangedFrom.UserAction);
    }
  }

  public void setMaskFeatherAnimated(int maskId, boolean animated, double time) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.setFeatherAnimated(animated);
      mask.getFeather().setAnimated(animated, time, 128);
      updated(mask, LayerChangedFrom.UserAction);
    }
  }

  public void setMaskOpacityAnimated(int maskId, boolean animated, double time) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.setOpacityAnimated(animated);
      mask.getOpacity().setAnimated(animated, time, 128);
      updated(mask, LayerChangedFrom.UserAction);
    }
  }

  public void setMaskExtensionAnimated(int maskId, boolean animated, double time) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      mask.setExtensionAnimated(animated);
      mask.getExtension().setAnimated(animated, time, 128);
      updated(mask, LayerChangedFrom.UserAction);
    }
  }

  /** Removes the shape keyframe of a mask at a time. */
  public void removeMaskShapeKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    if (mask != null && removeKeyframe(mask.getShape(), time) != null) {
      updated(mask, LayerChangedFrom.Other);
    }
  }

  /**
   * The shape of a mask at the current time as the editors hold it: shape data, scale, position
   * (point1), anchor (point2, and anchor) and rotation; null when there is no mask with the id.
   */
  public EntityGroupKey getMaskEntityKey(int maskId) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return null;
    }
    IShapeData shape = maskShape(mask);
    Point3D scale = currentValue(mask.getScale());
    Point3D position = currentValue(mask.getPosition());
    Point3D rotation = currentValue(mask.getRotation());
    AnchorPoint anchor = mask.getAnchor() != null ? currentValue(mask.getAnchor()) : null;
    PointF anchorPoint = anchor != null ? anchor.getAnchorPoint().toPointF() : new PointF();
    EntityGroupKey spec = new EntityGroupKey(maskId, shape,
        scale != null ? scale.toScaleXY() : new ScaleXY(),
        position != null ? position.toPointF() : new PointF(), anchorPoint,
        rotation != null ? rotation.z : 0f, null);
    spec.anchor = new PointF(anchorPoint.x, anchorPoint.y);
    return spec;
  }

  /** The scale keyframe of a mask at the current time, or null. */
  public Keyframe<Point3D> getMaskScaleKeyframe(int maskId) {
    Mask mask = getMask(maskId);
    return mask != null ? keyframeAt(mask.getScale(), getCurrentKeyframeTime()) : null;
  }

  /** Position (x, y, layer pixels) of a mask at the current time, or null without the mask. */
  public PointF getMaskPosition(int maskId) {
    Mask mask = getMask(maskId);
    Point3D position = mask != null ? currentValue(mask.getPosition()) : null;
    return position != null ? new PointF(getMaskContext().toPixelX(position.x), getMaskContext().toPixelY(position.y)) : null;
  }

  /** Scale of a mask at the current time, or null without the mask. */
  public ScaleXY getMaskScale(int maskId) {
    Mask mask = getMask(maskId);
    Point3D scale = mask != null ? currentValue(mask.getScale()) : null;
    return scale != null ? new ScaleXY(scale.x, scale.y) : null;
  }

  /** Rotation (degrees around x, y and z) of a mask at the current time, as a copy. */
  public Point3D getMaskRotation(int maskId) {
    Mask mask = getMask(maskId);
    Point3D rotation = mask != null ? currentValue(mask.getRotation()) : null;
    return rotation != null ? new Point3D(rotation) : null;
  }

  /** Anchor of a mask at the current time in layer pixels, as a copy. */
  public Point3D getMaskAnchor(int maskId) {
    Mask mask = getMask(maskId);
    AnchorPoint anchor = mask != null ? currentValue(mask.getAnchor()) : null;
    return anchor != null ? new Point3D(anchor.getAnchorPoint()) : null;
  }

  /**
   * A mask's shape data at the current time, between its keyframes (the shape's animation
   * gives the drawn Path; its evaluation leaves the data in shapeData).
   */
  private IShapeData maskShape(Mask mask) {
    return mask.getShape() == null ? null : shapeDataAt(mask.getShape());
  }

  /** The shape data of a shape value at the current time: its animation gives the Path it draws and leaves the data. */
  public IShapeData shapeDataAt(ShapeValue shape) {
    ShapePathKeyframeAnimation<IShapeData> shapeAt = (ShapePathKeyframeAnimation<IShapeData>) shape.createAnimation();
    shapeAt.getValueAt(shape.composition.getValueAt(getCurrentKeyframeTime()));
    return shapeAt.shapeData;
  }


  /** Bounds of a mask's shape at the current time in layer pixels; empty without a shape. */
  public RectF getMaskBounds(int maskId) {
    Mask mask = getMask(maskId);
    RectF bounds = new RectF();
    Object data = mask != null ? maskShape(mask) : null;
    if (data instanceof IShapeData) {
      IShapeData shape = (IShapeData) data;
      if (shape.isNormalized()) {
        MySize size = getLayerSize();
        shape = shape.realize((int) Math.max(1, size.width), (int) Math.max(1, size.height));
      }
      Path path = new Path();
      shape.addIntoPath(path);
      path.computeBounds(bounds, true);
    }
    return bounds;
  }

  /** Moves a mask to x, y layer pixels at a time (kept in mask space, getMaskContext). */
  public void setMaskPositionAt(int maskId, float x, float y, double time, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    Point3D position = valueAt(mask.getPosition(), time);
    putMask(mask.getPosition(), new Point3D(getMaskContext().toNormalizedX(x), getMaskContext().toNormalizedY(y), position != null ? position.z : 0),
        time, mask.isScaleAnimated());
    updated(mask, from);
  }

  /** Sets the anchor of a mask at the current time, with the interpolator for a new keyframe. */
  public void setMaskAnchor(int maskId, Point3D anchor, InterpolatorItem interpolator, LayerChangedFrom from) {
    Mask mask = getMask(maskId);
    if (mask == null || mask.getAnchor() == null || anchor == null) {
      return;
    }
    AnchorPoint value = new AnchorPoint(anchor);
    AnchorPoint before = currentValue(mask.getAnchor());
    if (before != null) {
      value.setAdjustValue(before.getAdjustValue());
    }
    if (mask.getAnchor().isAnimating()) {
      putKeyframe(mask.getAnchor(), value, getCurrentKeyframeTime(), interpolator, g0, 1);
    } else {
      setValueAt(mask.getAnchor(), value, g0, getCurrentKeyframeTime(), 1);
    }
    updated(mask, from);
  }

  /** Removes the scale keyframe of a mask at a time. */
  public void removeMaskScaleKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    if (mask != null && removeKeyframe(mask.getScale(), time) != null) {
      updated(mask, LayerChangedFrom.Other);
    }
  }

  // mask opacity (0..100)

  public float getMaskOpacity(int maskId) {
    Mask mask = getMask(maskId);
    Float value = mask != null ? currentValue(mask.getOpacity()) : null;
    return value != null ? value : 100f;
  }

  public float getMaskOpacity(int maskId, double time) {
    Mask mask = getMask(maskId);
    Float value = mask != null ? valueAt(mask.getOpacity(), time) : null;
    return value != null ? value : 100f;
  }

  public Keyframe<Float> getMaskOpacityKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    return mask != null ? keyframeAt(mask.getOpacity(), time) : null;
  }

  public void setMaskOpacity(int maskId, float opacity, double time) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      putMask(mask.getOpacity(), opacity, time, mask.isOpacityAnimated());
      updated(mask, LayerChangedFrom.UserAdjust);
    }
  }

  public void removeMaskOpacityKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    if (mask != null && removeKeyframe(mask.getOpacity(), time) != null) {
      updated(mask, LayerChangedFrom.Other);
    }
  }

  // mask feather (x, y in pixels)

  public PointF getMaskFeather(int maskId) {
    Mask mask = getMask(maskId);
    PointF value = mask != null ? currentValue(mask.getFeather()) : null;
    return value != null ? new PointF(value.x, value.y) : new PointF();
  }

  public Keyframe<PointF> getMaskFeatherKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    return mask != null ? keyframeAt(mask.getFeather(), time) : null;
  }

  public void setMaskFeather(int maskId, float x, float y, double time) {
    Mask mask = getMask(maskId);
    if (mask != null) {
      putMask(mask.getFeather(), new PointF(x, y), time, mask.isFeatherAnimated());
      updated(mask, LayerChangedFrom.UserAdjust);
    }
  }

  public void removeMaskFeatherKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    if (mask != null && removeKeyframe(mask.getFeather(), time) != null) {
      updated(mask, LayerChangedFrom.Other);
    }
  }

  // mask extension (pixels the mask grows or shrinks by)

  public float getMaskExtension(int maskId) {
    Mask mask = getMask(maskId);
    Float value = mask != null ? currentValue(mask.getExtension()) : null;
    return value != null ? value : 0f;
  }

  public Keyframe<Float> getMaskExtensionKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    return mask != null ? keyframeAt(mask.getExtension(), time) : null;
  }

  public void setMaskExtension(int maskId, float extension, double time, InterpolatorItem interpolator) {
    Mask mask = getMask(maskId);
    if (mask == null) {
      return;
    }
    if (mask.isExtensionAnimated()) {
      mask.getExtension().addOrUpdateKeyframe(extension, time, interpolator, (IKeyframeCreator<Float>) g0);
    } else {
      mask.getExtension().setStaticValue(extension);
    }
    mask.getExtension().setModified(true);
    updated(mask, LayerChangedFrom.UserAdjust);
  }

  public void removeMaskExtensionKeyframe(int maskId, double time) {
    Mask mask = getMask(maskId);
    if (mask != null && removeKeyframe(mask.getExtension(), time) != null) {
      updated(mask, LayerChangedFrom.Other);
    }
  }

  /** Draws a mask's shape at the current time into a canvas, fitted to it, as a thumbnail. */
  public void drawMaskThumbnail(Canvas canvas, Mask mask, Paint paint) {
    if (mask == null || mask.getShape() == null) {
      return;
    }
    Object data = maskShape(mask);
    if (!(data instanceof com.airbnb.lottie.model.content.IShapeData)) {
      return;
    }
    com.airbnb.lottie.model.content.IShapeData shape = (com.airbnb.lottie.model.content.IShapeData) data;
    if (shape.isNormalized()) {
      MySize size = getLayerSize();
      shape = shape.realize((int) Math.max(1, size.width), (int) Math.max(1, size.height));
    }
    Path path = new Path();
    shape.addIntoPath(path);
    RectF bounds = new RectF();
    path.computeBounds(bounds, true);
    if (bounds.width() <= 0 || bounds.height() <= 0) {
      return;
    }
    float scale = Math.min(canvas.getWidth() / bounds.width(), canvas.getHeight() / bounds.height()) * 0.9f;
    Matrix fit = new Matrix();
    fit.postTranslate(-bounds.centerX(), -bounds.centerY());
    fit.postScale(scale, scale);
    fit.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
    path.transform(fit);
    canvas.drawPath(path, paint);
  }

  // ---------------------------------------------------------------------------------------------
  // time effects: curve effects live in the EffectTimeline n, special effects in filters

  /** The layer's timeline of curve time effects, created on first use. */
  public EffectTimeline getEffectTimeline() {
    if (n == null) {
      n = new EffectTimeline(this);
    }
    return n;
  }

  /** Curve time effects in timeline order. */
  public List<CurveTimeEffect> getCurveEffects() {
    return getEffectTimeline().getEffects();
  }

  /** Adds a curve time effect. */
  public void addCurveTimeEffect(CurveTimeEffect effect) {
    if (effect != null && getEffectTimeline().addEffect(effect)) {
      onCurveEffectAdded(effect);
    }
  }

  /** Removes a curve time effect. */
  public void removeCurveTimeEffect(CurveTimeEffect effect) {
    if (effect != null && getEffectTimeline().removeEffect(effect)) {
      onCurveEffectRemoved(effect);
    }
  }

  /** The layer holds the curve time effect. */
  public boolean hasCurveTimeEffect(CurveTimeEffect effect) {
    return n != null && n.containsEffect(effect);
  }

  /** A curve time effect was added: its state is saved with the layer. */
  public void onCurveEffectAdded(CurveTimeEffect effect) {
    c.onAddFilter(effect);
    effectListeners.dispatch(dispatchKey(effect, "onAdd"), l -> l.c(effect));
    onTimeEffectsChanged();
  }

  /** A curve time effect was removed. */
  public void onCurveEffectRemoved(CurveTimeEffect effect) {
    c.onRemoveFilter(effect);
    effectListeners.dispatch(dispatchKey(effect, "onDelete"), l -> l.b(effect));
    onTimeEffectsChanged();
  }

  /** Timing of the time effects changed. */
  public void onTimeEffectsChanged() {
    notifyTime();
    markChanged(true, 1);
  }

  /** Special effects in the order they apply. */
  public List<ScaledTimeEffect> getFilters() {
    return filters;
  }

  /** Adds a special effect. */
  public void addFilter(ScaledTimeEffect effect) {
    if (effect == null || filters.contains(effect)) {
      return;
    }
    effect.bindLayer(this);
    effect.setFps(getFrameRate());
    filters.add(effect);
    c.onAddFilter(effect);
    effectListeners.dispatch(dispatchKey(effect, "onAdd"), l -> l.c(effect));
    markChanged(true, 1);
  }

  /** Inserts a special effect at an index of the effect list (clamped); saved in that order. */
  public void insertFilter(ScaledTimeEffect effect, int index) {
    if (effect == null || filters.contains(effect)) {
      return;
    }
    effect.bindLayer(this);
    effect.setFps(getFrameRate());
    int at = Math.max(0, Math.min(index, filters.size()));
    ScaledTimeEffect next = at < filters.size() ? filters.get(at) : null;
    filters.add(at, effect);
    c.onAddFilter(effect);
    if (next != null) {
      // the saved lists put the new effect before the one it was inserted ahead of
      synchronized (c.filterStates) {
        FilterState state = effect.getFilterState();
        Long id = state.getId();
        Long nextId = next.getFilterState().getId();
        if (c.filterStates.contains(next.getFilterState()) && c.filterIds.contains(nextId)
            && c.filterStates.remove(state) && c.filterIds.remove(id)) {
          c.filterStates.add(c.filterStates.indexOf(next.getFilterState()), state);
          c.filterIds.add(c.filterIds.indexOf(nextId), id);
        }
      }
    }
    effectListeners.dispatch(dispatchKey(effect, "onAdd"), l -> l.c(effect));
    markChanged(true, 1);
  }

  /** The data of one of the layer's effects changed: saved and redrawn. */
  public void onEffectDataChanged() {
    c.setModified(true);
    markChanged(true, 1);
  }

  /** Removes a special effect. */
  public void removeSpecialEffect(ScaledTimeEffect effect) {
    if (effect != null && filters.remove(effect)) {
      c.onRemoveFilter(effect);
      effectListeners.dispatch(dispatchKey(effect, "onDelete"), l -> l.b(effect));
      markChanged(true, 1);
    }
  }

  /** The first special effect of a class, or null. */
  public TimeEffect findSpecialEffect(Class<?> type) {
    for (ScaledTimeEffect effect : filters) {
      if (type.isInstance(effect)) {
        return effect;
      }
    }
    return null;
  }

  /** An enabled special effect applies to the layer. */
  public boolean hasEnabledSpecialEffect() {
    for (ScaledTimeEffect effect : filters) {
      if (effect.isEnabled()) {
        return true;
      }
    }
    return false;
  }

  /** A freeze frame effect is set. */
  public boolean hasFreezeFrame() {
    return findSpecialEffect(animation.effects.FrozenFrameEffect.class) != null;
  }

  /** A repeat effect is set. */
  public boolean hasRepeatEffect() {
    return findSpecialEffect(animation.effects.RepeatEffect.class) != null;
  }

  /** Time from the in point to the current time, for the effects' shaders. */
  public double getTimeSinceInPoint() {
    return Math.max(0, getCompositionTime() - getInPoint());
  }

  // ---------------------------------------------------------------------------------------------
  // listeners

  public void addChangeListener(ChangeListener listener) {
    if (listener != null && !layerListeners.contains(listener)) {
      layerListeners.add(listener);
    }
  }

  public void removeChangeListener(ChangeListener listener) {
    layerListeners.remove(listener);
  }

  public void addVisibilityListener(VisibilityListener listener) {
    if (listener != null && !visibilityListeners.contains(listener)) {
      visibilityListeners.add(listener);
    }
  }

  public void removeVisibilityListener(VisibilityListener listener) {
    visibilityListeners.remove(listener);
  }

  /** Listeners of time changes (shift, in and out point, speed). */
  public ActionDispatcher<c0_2> getTimeListeners() {
    return timeListeners;
  }

  /** Listeners of the mapping from composition to layer time. */
  public ActionDispatcher<d0_2> getTimeMapListeners() {
    return timeMapListeners;
  }

  /** Listeners of the layer's time effects. */
  public ActionDispatcher<EffectListener> getEffectListeners() {
    return effectListeners;
  }

  /** Listeners of the layer's masks. */
  public ActionDispatcher<z_2> getMaskListeners() {
    return maskListeners;
  }

  /** Told about any change of the layer. */
  public ActionDispatcher<ActionCallback<Layer>> getChangeListeners() {
    return changeListeners;
  }

  /** Told when the 3D setting is switched. */
  public ActionDispatcher<v_2> getStateListeners() {
    return stateListeners;
  }

  /** Told when keyframes are added, removed or changed. */
  public ActionDispatcher<e0_2> getKeyframeListeners() {
    return keyframeListeners;
  }

  // ---------------------------------------------------------------------------------------------
  // redraw and dirty marks

  /** The layer's renderer, made on first use for the layer's type (its constructor links it as o). */
  public BaseLayer getRenderer() {
    if (o == null) {
      o = BaseLayer.createLayer(this, composition);
    }
    return o;
  }

  /** Marks the layer changed so it redraws. */
  public void markChanged(boolean byAction) {
    markChanged(byAction, 1);
  }

  /** Marks the layer changed and asks for a redraw of the given type. */
  public void markChanged(boolean byAction, int redrawType) {
    dirty = true;
    followSpeedCurve();
    propagateRedraw(byAction, redrawType, null);
  }

  /** Masks changed: the renderer refreshes them before the redraw. */
  public void markMasksChanged(boolean byAction, int redrawType) {
    if (o != null) {
      for (Mask mask : allMasks()) {
        o.updateMask(mask);
      }
    }
    markChanged(byAction, redrawType);
  }

  /** Content changed: what was built from it is rebuilt before the redraw. */
  public void markContentChanged(boolean byAction, int redrawType) {
    resourcesDirty = true;
    markChanged(byAction, redrawType);
  }

  /** Passes a redraw request to the owning composition model, once per request. */
  public void propagateRedraw(boolean byAction, int redrawType, Object extra) {
    touchWithFlags(extra, redrawType);
    if (S) {
      return;
    }
    S = true;
    try {
      CompositionModel parent = getContainerParent();
      if (parent != null && parent != this) {
        if (byAction) {
          parent.markChanged(true);
        } else {
          parent.notifyChildChanged(this);
        }
      }
    } finally {
      S = false;
    }
  }

  /** Tells the change listeners about the layer. */
  public void notifyLayerChanged() {
    changeListeners.dispatch(dispatchKey(this, "onLayerChange"), l -> l.doAction(this));
  }

  /** The texture or material of the given layer changed: the layer listeners are told. */
  public void notifyTextureChanged(Layer changed) {
    for (ChangeListener l : layerListeners) {
      l.i(changed);
    }
  }

  /** The content (media, frames) of the given layer changed: the change listeners are told and it redraws. */
  public void notifyContentChanged(Layer changed) {
    changeListeners.dispatch(dispatchKey(changed, "onContentChange"), l -> l.doAction(changed));
    changed.markChanged(false, 1);
  }

  /** The playback state of the layer's media must be rebuilt. */
  public void setResourcesDirty(boolean reset) {
    resourcesDirty = reset;
    if (reset) {
      dirty = true;
    }
  }

  /** The layer's geometry (3D model, ribbons) must be rebuilt. */
  public void rebuildGeometry(boolean rebuild) {
    if (rebuild) {
      resourcesDirty = true;
      markChanged(true, 8);
    }
  }

  /** Marks the saved state modified or saved. */
  public void setModified(boolean modified) {
    c.setModified(modified);
  }

  /** Drops values cached from the layer's timing. */
  public void clearKeyframeTimes() {
    keyframeTimes.clear();
    dirty = true;
  }

  /** The layer's image edit changed: the renderer's cached picture is out of date. */
  public void onImageEditChanged() {
    resourcesDirty = true;
    markChanged(true, 1);
  }

  /** Reloads masks and effects after the layer's content was replaced. */
  public void onContentReplaced() {
    markMasksChanged(true, 1);
  }

  // ---------------------------------------------------------------------------------------------
  // change times: when the layer's content last started to change and was last updated

  public volatile long changeStartTime;
  public volatile long changeUpdateTime;

  /** A change of what the observer shows started. */
  public void touchStartTime(Object observer) {
    changeStartTime = System.currentTimeMillis();
  }

  /** What the observer shows was updated. */
  public void touchUpdateTime(Object observer) {
    changeUpdateTime = System.currentTimeMillis();
  }

  /** Stamps the change times a redraw of the given type affects: 1 both, 8 and 128 the update, 16 the start. */
  public void touchWithFlags(Object observer, int flags) {
    if (flags == 1 || flags == -1 || flags == 16) {
      touchStartTime(observer);
    }
    if (flags == 1 || flags == -1 || flags == 8 || flags == 128) {
      touchUpdateTime(observer);
    }
  }

  /** The layer has changes that are not saved yet (always with force). */
  public boolean needsSaving(boolean force) {
    return force || (c != null && c.isModified());
  }

  // ---------------------------------------------------------------------------------------------
  // order in the owner's list

  /** Moves the layer one step down; the owner's result code (0 when it moved). */
  public int moveDown() {
    CompositionModel parent = getContainerParent();
    return parent != null ? parent.moveLayerDown(this) : -1;
  }

  /** Moves the layer one step up; the owner's result code (0 when it moved). */
  public int moveUp() {
    CompositionModel parent = getContainerParent();
    return parent != null ? parent.moveLayerUp(this) : -1;
  }

  /** Moves the layer to the end of the owner's list. */
  public boolean moveToEnd() {
    CompositionModel parent = getContainerParent();
    return parent != null && parent.moveLayerToEnd(this);
  }

  /** Moves the layer to the start of the owner's list. */
  public boolean moveToStart() {
    CompositionModel parent = getContainerParent();
    return parent != null && parent.moveLayerToStart(this);
  }

  // ---------------------------------------------------------------------------------------------
  // frames for thumbnails

  /** Length shown by a layer thumbnail strip. */
  public double getThumbnailLength() {
    return getVisibleLength();
  }

  /** Frames of the thumbnail strip. */
  public long getThumbnailFrameCount() {
    return (long) Math.ceil(getThumbnailLength() / getFrameDuration());
  }

  /** Frames of the mapped (effect-timed) thumbnail strip. */
  public long getMappedThumbnailFrameCount() {
    return (long) Math.ceil(getRulerDuration() / getFrameDuration());
  }

  /** The layer's rect changed to size; with invalidateMask the masks are rebuilt too. */
  public void onRectChanged(boolean styleChanged, RectF size, boolean invalidateMask) {
    if (size != null) {
      setLayerRect(size, false);
    }
    if (invalidateMask) {
      markMasksChanged(true, 128);
    } else {
      markChanged(true, styleChanged ? 8 : 1);
    }
  }

  /** How much the layer's content is stretched in time (1 for none). */
  public float getTimeStretch() {
    return c.timeStretch != 0 ? c.timeStretch : 1f;
  }

  /** Takes the layer out of its composition; refresh updates the list of visible layers. */
  public void removeFromComposition(boolean remove, boolean refresh) {
    CompositionModel parent = getContainerParent();
    if (remove && parent != null) {
      parent.removeLayer(this, refresh);
    }
  }

  /** The texture tracks of the layer's 3D faces, or null without 3D model data. */
  public app.data.TimelineHost getTextureTracks() {
    return getModel3D();
  }

  /** Whole frames between the in and the out point. */
  public int getWholeFrameCount() {
    return (int) Math.floor(getVisibleLength() / getFrameDuration());
  }

  // ---------------------------------------------------------------------------------------------
  // resources

  /** The layer uses the resource (an image mask shows it). */
  public boolean usesResource(ResourceHolder resource) {
    if (resource == null) {
      return false;
    }
    for (Mask mask : allMasks()) {
      ImageMaskShapeData data = mask.getImageMaskShape();
      if (data != null && data.getResourceLayer() == resource) {
        return true;
      }
    }
    return false;
  }

  /** The layer accepts the resource as a replacement of what it shows. */
  public boolean acceptsResource(ResourceHolder resource) {
    return usesResource(resource);
  }

  /** Collects what the layer needs to put back after the resource changes (its time range). */
  public void collectRestoreData(ResourceHolder resource, List<Object> restore) {
    if (restore != null && usesResource(resource)) {
      restore.add(new double[]{getInPoint(), getOutPoint()});
    }
  }

  /** The resource's content changed. */
  public void onResourceContentChanged() {
    resourcesDirty = true;
    markChanged(false, 1);
  }

  /** The resource was reset. */
  public void onResourceReset() {
    setResourcesDirty(true);
    markChanged(false, 1);
  }

  /** The resource's render source changed; a range saved by collectRestoreData is put back. */
  public void onResourceSourceChanged(Object oldSource, Object newSource, List<Object> restore) {
    restoreRange(restore);
    onResourceContentChanged();
  }

  /** The resource's render source was replaced; a range saved by collectRestoreData is put back. */
  public void onResourceSourceReplaced(Object oldSource, Object newSource, List<Object> restore) {
    restoreRange(restore);
    onResourceReset();
  }

  private void restoreRange(List<Object> restore) {
    if (restore == null) {
      return;
    }
    for (Object item : restore) {
      if (item instanceof double[] && ((double[]) item).length == 2) {
        double[] range = (double[]) item;
        setTimeRange(range[0], range[1]);
      }
    }
  }

  /** Adds the files the layer needs when the work is exported (image mask files). */
  public void collectExportFiles(List<String> files) {
    for (Mask mask : allMasks()) {
      ImageMaskShapeData data = mask.getImageMaskShape();
      if (data != null && !TextUtils.isEmpty(data.imageUrl)) {
        String path = resolveFilePath(data.imageUrl);
        if (path != null && !files.contains(path)) {
          files.add(path);
        }
      }
    }
  }

  /** A file path for a uri: absolute paths stay, others are taken in the work's folder. */
  public String resolveFilePath(String uri) {
    if (uri == null) {
      return null;
    }
    if (uri.startsWith("/") || uri.contains("://") || composition == null || composition.getEffectsDir() == null) {
      return uri;
    }
    return new java.io.File(composition.getEffectsDir(), uri).getPath();
  }

  /** Upgrades data saved by an older editor version. */
  public void migrateData(int fromVersion, int toVersion) {
    if (fromVersion >= toVersion) {
      return;
    }
    c.migrateOld();
    for (Mask mask : allMasks()) {
      ImageMaskShapeData data = mask.getImageMaskShape();
      if (data != null && data.migrateIfNeed(this)) {
        mask.setModified(true);
      }
    }
    c.setModified(true);
  }

  @Override
  public String toString() {
    return "Layer{" + getLayerType() + " " + (c != null ? c.getId() + " " + c.layerName : "") + "}";
  }
}
