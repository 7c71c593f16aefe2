/*
 * Renders one animation layer model and keeps its animated state current. setProgress turns the
 * holding composition's progress into the layer's local progress, stores it separately for the
 * main thread and for other threads, and passes it to the transform, the mask and the effect
 * animations. The rest of the class reads that stored progress to build matrices and to draw.
 * Matrices are built from the chain of adjustment layers above the layer, the parent-layer chain
 * and the layer's own transform, in 2D (Matrix) or 3D (Matrix4). Masks are drawn into pooled
 * bitmaps by combining add and subtract shapes or image frames, then feathered. The results feed a
 * 2D entity, a two-sided plane or a cuboid scene node with matrix, opacity, material and texture;
 * subclasses supply drawLayer and the fallback texture.
 */
package com.airbnb.lottie.model.layer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.MaskKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.MultiKeyframeAnimation;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.persist.MaterialObject;
import com.airbnb.lottie.persist.Point3D;
import com.facebook.common.internal.Preconditions;
import com.sellelix.math.Matrix4;
import com.elrirel.data.MySize;
import com.elrirel.natives.NativeMethods;


import app.animation.timeline.RenderLayer;
import app.animation.timeline.RenderLayer2;
import app.animation.timeline.TextureOrColor;
import app.animation.timeline.TransitionLayerRender;

import app.apprentice.UserDataLayer;

import app.render.AdjustTextureNode;
import app.render.CuboidNode;
import app.render.FilterNode;
import app.render.GroupLayer;
import app.render.MaskEffectLayer;
import app.render.MaskLayerRef;
import app.render.PbrMaterial;
import app.render.PartTexture;
import app.render.Render2DEntity;
import app.render.TwoSidedPlaneNode;

import scene.MaterialUtils;
import app.render2.SceneUtils;

import app.data.MeshItem;
import app.data.Model3DLayer;

import ae.melvinor.ResourceHolder;

import app.graph.MatrixLayer;
import app.graph.MeshNode;
import app.graph.SizedNode;

import app.geometry.MathUtils;

import animation.keyframe.WorldCoordinates;

import app.camera2.Camera2;

import analytics.BitmapPool;
import analytics.PerfRegistry;
import analytics.PerfStat;

import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import app.anim.ScaledTimeEffect;

import app.filter.GlassSphereFilterLayer;

import app.geometry2.PathMeshUtils;

import app.particle.ParticleLayer;
import app.particle.ParticleLayer2;

import layout.ae.ui.special_effect.EffectMaskNamesKt;

import layout.maker.gifedit.services.ImageEditState;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorTransparentInverFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacity1Or0Filter;

import kotlin.NotImplementedError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses must implement drawLayer; createFallbackTexture must be overridden by any renderer
 * that reaches updateShapeLayer, updatePure3DLayer or the fallback branches of updateSurfaceLayer,
 * because the base version throws.
 */
public abstract class BaseLayer{
  /**
   * Static paints shared by every instance; drawMask sets WHITE_PAINT's alpha and restores it in a
   * finally block, but leaves its anti-alias, filter and dither flags off.
   */
  public static final Paint WHITE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static final Paint RED_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static final Paint TEAL_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

  static {
    WHITE_PAINT.setColor(0xFFFFFFFF);
    WHITE_PAINT.setStyle(Paint.Style.FILL);
    RED_PAINT.setColor(Color.rgb(0xff, 0, 0));
    RED_PAINT.setStyle(Paint.Style.STROKE);
    TEAL_PAINT.setColor(Color.rgb(176, 231, 228));
    TEAL_PAINT.setStyle(Paint.Style.STROKE);
  }

  /**
   * Largest width or height limitBitmapSize allows; it is a mutable static, so a change affects
   * every later call in the process.
   */
  public static int MAX_BITMAP_SIZE = 60;

  /**
   * Only one of content, content3DNonThick and content3DThick is held at a time: each getter that
   * creates its node clears the other two, so switching between 2D, flat 3D and thick 3D rebuilds
   * the node.
   */
  public MatrixLayer content;

  public MatrixLayer content3DNonThick;

  public MatrixLayer content3DThick;

  public final LottieComposition composition;
  public final Layer layer;
  /**
   * The constructor gives these paints their roles: fillPaint fills opaque white, clearPaint
   * clears pixels, dstInPaint keeps destination pixels where the source is drawn, and dstOutPaint
   * removes them there.
   */
  public final Paint fillPaint = new Paint();
  public final Paint dstInPaint = new Paint();
  public final Paint dstOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint clearPaint = new Paint();

  /**
   * Transform animation built from the layer model; setProgress moves it and the matrix, opacity
   * and 3D methods read from it.
   */
  public final MultiKeyframeAnimation animatableTransform;

  /** Render layer directly above whose picture mattes this one; paired by the composition model. */
  public BaseLayer parentLayer;
  /**
   * Mask animations keyed by mask category, such as "layermask" or an effect's mask tag; addMask
   * and updateMask keep it in step with the model through the listener registered in the
   * constructor.
   */
  @Nullable
  public Map<String, MaskKeyframeAnimation> maskAnimations = new HashMap<>();

  // progress used on the main thread
  public Float progressPrimary = null;
  // progress used on other threads
  public Float progressSecondary = null;
  // progress of the holding composition, last given to setProgress
  public volatile float containerProgress;
  // progress of the holding composition, kept per thread like progressPrimary and progressSecondary
  private Float containerProgressPrimary = null;
  private Float containerProgressSecondary = null;
  /**
   * A copy-on-write list, so the loop in setProgress iterates over a snapshot and tolerates
   * keyframes being added or removed at the same time; removals copy the array.
   */
  public final List<BaseKeyframeAnimation<?, ?>> keyframes = new CopyOnWriteArrayList<>();

  /**
   * Scene-graph groups created lazily by getBasicHelper, getNonThickCache and getThickCache; the
   * content nodes are parented to them and their transparent flag is refreshed on each content
   * lookup.
   */
  public GroupLayer basicHelper;
  public GroupLayer nonThickHelper;

  public GroupLayer thickHelper;
  /**
   * Mask-effect textures for the front and back faces of a plane, created on first need by
   * updateSurfaceLayer and then reused with new bounds, textures, masks and effects each update.
   */
  public MaskEffectLayer maskTexture;
  public MaskEffectLayer backMaskTexture;

  /**
   * Created on demand by ensureGpuImage and reused for every image-mask filter pass in drawMask.
   */
  public GPUImage gpuImage;

  /**
   * Cached by getMatteEffect and rebuilt when the matte parent's renderer differs from the one it
   * was made for.
   */
  public AdjustTextureNode matteEffect;

  /**
   * Mask references by mask name, filled by getMaskTexture and refreshMask so the same
   * MaskLayerRef object is handed out again for a name.
   */
  public Map<String, MaskLayerRef> maskHolders = new HashMap<>();

  public PerfStat featherStat = new PerfStat("feather");

  public Object renderLock = new Object();

  public Object maskLock = new Object();

  public Object effectLock = new Object();

  /**
   * FilterNode for each glass-sphere effect, reused by getEffects across frames and pruned when
   * the layer's filter list loses the effect.
   */
  public Map<ScaledTimeEffect, FilterNode> effectsByKey = new HashMap<>();

  /**
   * Builds the renderer for one model layer and wires every mask group into the keyframe list so
   * later setProgress calls animate them.
   */
  public BaseLayer(final Layer layer) {
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(-1);
    // Stores this renderer in the model's o field; collectLayerMasks reads an ancestor's renderer
    // back from that field.
    layer.o = this;
    this.composition = layer.composition;
    this.layer = layer;
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    animatableTransform = new MultiKeyframeAnimation(layer.f);

    // One MaskKeyframeAnimation per mask category; layers with no groups get none, and addMask can
    // create them later.
    if (layer.maskGroups != null && layer.maskGroups.size() > 0) {
      Iterator<Map.Entry<String, List<Mask>>> iter = layer.maskGroups.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, List<Mask>> tmp = iter.next();
        MaskKeyframeAnimation animation = new MaskKeyframeAnimation(tmp.getValue(), this);

        maskAnimations.put(tmp.getKey(), animation);
        // Path, opacity, point and expansion animations join the shared keyframe list, so
        // setProgress moves them with the layer; duplicates are ignored by addKeyframe.
        for (BaseKeyframeAnimation<IShapeData, Path> a : animation.getPathAnimations()) {
          addKeyframe(a);
          // During construction both progress fields are still null, so getCurrentTime returns 0
          // and each animation starts at progress 0.
          a.setProgress(getCurrentTime());
        }
        for (BaseKeyframeAnimation<Float, Float> a : animation.getOpacityAnimations()) {
          addKeyframe(a);
          a.setProgress(getCurrentTime());
        }
        for (BaseKeyframeAnimation<PointF, PointF> a : animation.getPointAnimations()) {
          addKeyframe(a);
          a.setProgress(getCurrentTime());
        }
        // Mask transforms register their own sub-animations through addAnimations instead of being
        // added as a single keyframe.
        for (PureTransformKeyframeAnimation a : animation.getMaskAnimations()) {
          a.addAnimations(this);
          a.setProgress(getCurrentTime());
        }
        for (BaseKeyframeAnimation<Float, Float> a : animation.getExpansionAnimations()) {
          addKeyframe(a);
          a.setProgress(getCurrentTime());
        }
      }
    }
    // Masks added to or removed from the layer later reach the mask animations that draw them.
    layer.getMaskListeners().add(new Layer.z_2() {
      @Override
      public void a(Mask mask, Layer.LayerChangedFrom from) {
        updateMask(mask);
      }

      @Override
      public void b(Mask mask, Layer.LayerChangedFrom from) {
        addMask(mask);
      }

      @Override
      public void c(Mask mask, Layer.LayerChangedFrom from) {
      }
    });
  }

  /**
   * Scales the bitmap down to fit {@link #MAX_BITMAP_SIZE}, keeping even dimensions.
   *
   * @param source  the bitmap
   * @param recycle whether to return the source to the pool when a scaled copy is made
   */
  public static Bitmap limitBitmapSize(Bitmap source, boolean recycle) {
    // A null source returns null without touching the pool.
    if (source == null) {
      return null;
    }
    // Bitmaps within the limit on both sides come back unchanged; larger ones are fitted inside a
    // MAX_BITMAP_SIZE square.
    if (source.getWidth() > MAX_BITMAP_SIZE || source.getHeight() > MAX_BITMAP_SIZE) {
      MySize size = new MySize(source.getWidth(), source.getHeight());
      size = BitmapUtils.fitInside(size, MAX_BITMAP_SIZE, MAX_BITMAP_SIZE);
      // Odd fitted sides are rounded up by one, so a fitted height of 45 becomes 46 and may exceed
      // the limit by one pixel.
      if (size.width % 2 != 0) {
        size.width = size.width + 1;
      }
      if (size.height % 2 != 0) {
        size.height = size.height + 1;
      }
      // If rounding brings the size back to the source size, no copy is made and the source is
      // returned, so recycle has no effect.
      if (size.width != source.getWidth() || size.height != source.getHeight()) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, size.width, size.height, true);
        // Only when a scaled copy exists is the source handed back to the pool; the caller must
        // not use source afterwards.
        if (recycle) {
          BitmapPool.returnToPool(source);
        }
        return scaled;
      }
    }

    return source;
  }

  /**
   * Returns a new rectangle with each edge passed through Math.round, e.g. left 1.5 becomes 2 and
   * left -1.5 becomes -1; the input is not changed.
   */
  public static RectF roundRect(RectF rect) {
    RectF rr = new RectF(rect);
    rr.left = Math.round(rect.left);
    rr.top = Math.round(rect.top);
    rr.right = Math.round(rect.right);
    rr.bottom = Math.round(rect.bottom);
    return rr;
  }

  /**
   * Picks the renderer class from the layer type and casts the model to the subtype that renderer
   * needs; a model whose class does not match its type fails with ClassCastException.
   */
  @Nullable
  public static BaseLayer createLayer(Layer layer, LottieComposition composition) {
    switch (layer.getLayerType()) {
      case Shape:
        return new RenderLayer2((ShapeLayer) layer);
      case Adjust:
        return new RenderLayer(layer);
      case Solid:
        return new SolidRenderLayer((SolidLayer) layer);
      case Image:
        return new ImageRenderLayer(layer);
      case Text:
        return new TextRenderLayer((TextLayer) layer);
      case PreComp:
        return new CompositionLayer((CompositionModel) layer, composition);
      case Transition:
        return new TransitionLayerRender(layer);
      case Particle:
        return new ParticleLayer2((ParticleLayer) layer);
      case Pure3D:
        return new app.animation.timeline.Model3DLayer((Pure3DLayer) layer);
      // Unknown types are logged and give null, so callers must handle a missing renderer.
      default:
        AppLogger.warn("BaseLayer", "Unknown layer type " + layer.getLayerType());
        return null;
    }
  }

  public Layer getLayer() {
    return layer;
  }

  /**
   * Raises each side to at least 1, e.g. 0 x 5 becomes 1 x 5, so bitmaps and divisions built from
   * the size never see zero.
   */
  public static MySize clampSize(MySize size) {
    return new MySize(Math.max(size.width, 1), Math.max(size.height, 1));
  }

  /**
   * Maps the rectangle from (0,0) to the layer size through mat; mapRect gives the axis-aligned
   * bounds of the result, so a rotation enlarges the box.
   */
  public RectF getTransformedBounds(Matrix mat) {
    MySize size = this.layer.getLayerSize();
    RectF source = new RectF(0, 0, size.width, size.height);
    RectF dest = new RectF(source);
    // An identity matrix would leave the rectangle unchanged, so mapping is skipped.
    if (!mat.isIdentity()) {
      mat.mapRect(dest);
    }
    return dest;
  }

  public void removeKeyframe(BaseKeyframeAnimation<?, ?> a) {
    keyframes.remove(a);
  }

  public Model3DLayer getLayerProperties() {
    return layer.getModel3D();
  }

  /**
   * Removes only the first keyframe with a matching id and returns it, or null when none matches.
   */
  public BaseKeyframeAnimation<?, ?> removeKeyframeById(long id) {
    for (int i = 0; i < keyframes.size(); i++) {
      BaseKeyframeAnimation<?, ?> a = keyframes.get(i);
      if (a.id == id) {
        keyframes.remove(i);
        return a;
      }
    }
    return null;
  }

  /**
   * Lazily creates the group that parents the flat 3D content node.
   */
  public GroupLayer getNonThickCache() {
    if (nonThickHelper == null) {
      nonThickHelper = new GroupLayer(this);
    }
    return nonThickHelper;
  }


  /**
   * Removes the mask from the animation of its category; the listener registered in the
   * constructor calls this, and a mask with no matching category is ignored.
   */
  public void updateMask(Mask mask) {
    MaskKeyframeAnimation animation = getMaskAnimation(mask.getMaskCatagory());
    if (animation != null) {
      animation.removeMask(mask);
    }
  }

  public GroupLayer getThickCache() {
    if (thickHelper == null) {
      thickHelper = new GroupLayer(this);
    }
    return thickHelper;
  }

  /**
   * Renders the layer onto a bitmap the size of its containing composition with an identity matrix
   * and full alpha, then crops the result to the layer's rectangle.
   */
  public Bitmap createPartBitmap(int compositeMode, CancelToken cancelToken) {
    if (cancelToken.isCancelled()) {
      return null;
    }
    RectF partRect = layer.getLayerRect();
    RectF dip = layer.getContainerParent().getLayerRect();
    Matrix mat = new Matrix();
    // The returned bitmap comes from the pool through renderLayerToBitmap, and null covers
    // cancellation and a failed crop.
    Bitmap maskBitmap = BitmapUtils.cropByRectF(renderLayerToBitmap(null, (int) dip.width(), (int) dip.height(), mat, 255, cancelToken), partRect);
    if (maskBitmap == null) {
      AppLogger.error("BaseLayer", "failed to create part bitmap for rendertexture");
      return null;
    }
    return maskBitmap;
  }

  public CompositionModel getComposition() {
    return layer.getContainerParent();
  }

  /**
   * Draws the mask of the given category into a pooled bitmap of the layer's rounded size; the
   * caller owns a successful result and must return it to the pool.
   */
  public Bitmap createMaskBitmap(String maskTag) {
    RectF dip = layer.getLayerRect();
    Matrix mat = new Matrix();
    Bitmap maskBitmap = BitmapPool.obtainBitmap(Math.round(dip.width()), Math.round(dip.height()));
    Canvas canvas = new Canvas(maskBitmap);
    // No layer matrix and no matte-parent masks are involved here, and mask opacity is honoured;
    // when nothing is drawn the bitmap goes back to the pool and null is returned.
    if (!drawLayerMask(maskTag, canvas, maskBitmap, mat, false, false, true)) {
      AppLogger.error("BaseLayer", "no valid mask");
      BitmapPool.returnToPool(maskBitmap);
      PerfRegistry.getCurrentTracker().endSection();
      return null;
    }
    return maskBitmap;
  }

  /**
   * Converts the animated opacity, a percentage, to 0-255: 50 gives 127 after truncation. Any
   * exception while reading it leaves full opacity (255).
   */
  public int getOpacity() {
    int alpha = 0xFF;
    try {
      // The value is cast to Float, so an animation of another type lands in the catch and yields
      // 255.
      alpha = (int) ((Float) animatableTransform.getOpacity().getValue() / 100 * 255);
    } catch (Exception e) {
      AppLogger.error("BaseLayer", e);
    }
    return alpha;
  }

  /**
   * Same as createMaskBitmap fixed to the "layermask" category.
   */
  public Bitmap createLayerMaskBitmap() {
    RectF dip = layer.getLayerRect();
    Matrix mat = new Matrix();
    Bitmap maskBitmap = BitmapPool.obtainBitmap(Math.round(dip.width()), Math.round(dip.height()));
    Canvas canvas = new Canvas(maskBitmap);
    if (!drawLayerMask("layermask", canvas, maskBitmap, mat, false, false, true)) {
      AppLogger.error("BaseLayer", "no valid mask");
      BitmapPool.returnToPool(maskBitmap);
      PerfRegistry.getCurrentTracker().endSection();
      return null;
    }
    return maskBitmap;
  }

  /**
   * Subclasses draw their content onto canvas; parentMatrix already includes the layer's offset
   * and transform unless hasCustomTransform returns true, and parentAlpha is 0-255 with the
   * layer's opacity folded in.
   */
  public abstract void drawLayer(final Canvas canvas, final Bitmap bitmap, final Matrix parentMatrix, final int parentAlpha, CancelToken cancelToken);

  /**
   * Layer opacity scaled by the product of adjustment-layer opacities above it, clamped to 255.
   */
  public int getAlpha() {
    int alpha = getOpacity();
    float parentOpacity = getParentOpacity();

    // A parent opacity within 0.001 of 1 is treated as 1. Example: opacity 200 with parent opacity
    // 0.5 gives 200 / 255 * 0.5 * 255 = 100.
    if (Math.abs(parentOpacity - 1) > 0.001) {
      alpha = (int) (alpha / 255f * parentOpacity * 255);
    }
    if (alpha > 255) {
      alpha = 255;
    }
    return alpha;
  }

  /**
   * Renders the layer onto a new pooled bitmap of the given size, optionally over a stretched copy
   * of preBitmap; returns null on cancellation before start or when the pool gives no bitmap.
   */
  public Bitmap renderLayerToBitmap(Bitmap preBitmap, int width, int height, Matrix parentMatrix, int parentAlpha, CancelToken cancelToken) {
    if (cancelToken.isCancelled()) {
      return null;
    }
    Matrix matrix = new Matrix();
    matrix.set(parentMatrix);
    Bitmap output = BitmapPool.obtainBitmap(width, height);
    if (output == null) {
      Log.e("BaseLayer", "OOM on createLayerSurface");
      return null;
    } else {
      // A layer outside its time span returns the bitmap without drawing anything, preBitmap
      // included.
      if (!isInRange()) {
        return output;
      }
      Canvas canvas = new Canvas(output);
      // A recycled preBitmap is skipped, since drawing it would throw.
      if (preBitmap != null && !preBitmap.isRecycled()) {
        canvas.drawBitmap(preBitmap, null, new RectF(0, 0, output.getWidth(), output.getHeight()), BitmapUtils.antiAliasPaint);
      }
      // Combines the parent alpha with the layer's percent opacity, e.g. parentAlpha 255 and
      // opacity 50 give 255 / 255 * 50 / 100 * 255 = 127.
      int alpha = (int) (parentAlpha / 255f * (Float) animatableTransform.getOpacity().getValue() / 100f * 255);

      RectF rectF = layer.getLayerRect();
      // The offset and the animated transform are pre-concatenated, so they act on layer
      // coordinates before the parent matrix; a renderer reporting a custom transform gets the
      // parent matrix alone.
      if (!hasCustomTransform()) {
        matrix.preTranslate(rectF.left, rectF.top);
      }
      if (!hasCustomTransform()) {
        matrix.preConcat(animatableTransform.getMatrix(layer.getKeyframeContext(), layer.getScreenContext()));
      }
      // Cancellation after drawing still returns the bitmap, so callers get a partly drawn result
      // rather than null.
      drawLayer(canvas, output, matrix, alpha, cancelToken);

      if (cancelToken.isCancelled()) {
        return output;
      }
      if (cancelToken.isCancelled()) {
        return output;
      }

      if (cancelToken.isCancelled()) {
        return output;
      }
      return output;
    }
  }

  /**
   * Returns a clone of the composite mode only when the layer supports image editing and has a
   * non-normal mode; otherwise null.
   */
  public ImageEditState getImageEditState() {
    if (layer.supportsImageEdit() && hasImageEdit()) {
      ImageEditState state = layer.getCompositeMode();
      if (state != null) {
        return state.clone();
      }
    }
    return null;
  }

  /**
   * Finds the animation holding the mask with this id and returns that mask's transform matrix in
   * mask context; with no such mask it returns the shared BitmapUtils.matrix, which callers must
   * not modify.
   */
  public Matrix getMaskMatrix(int forMaskId) {
    MaskKeyframeAnimation mask = getMaskAnimationById(forMaskId);
    if (mask != null) {
      return mask.getMaskAnimationById(forMaskId).getMatrix(layer.getMaskContext(), layer.getMaskContext());
    }
    return BitmapUtils.matrix;
  }

  /**
   * Uses computeTransform with progress updates on; setTextureMatrix calls computeTransform with
   * them off.
   */
  public Matrix4 getTransformMatrix(WorldCoordinates mapper, final boolean keepPerspective) {
    return computeTransform(mapper, keepPerspective, true);
  }

  /**
   * Builds the world matrix: adjustment-layer chain from computeMatrixChain, combined through
   * mulLeft with this layer's animated transform for the given rectangle and keyframe context.
   */
  public final Matrix4 computeTransform(WorldCoordinates mapper, final boolean allOrNothing, final boolean updateProgress) {
    Matrix4 parentMatrix = computeMatrixChain(new Matrix(), mapper);
    RectF r = layer.getLayerRect();
    KeyframeContext context = layer.getKeyframeContext();
    final Matrix4 animatedMat;
    // With the flag set and orientation along a path enabled, the transform is evaluated with the
    // layer's pivot so the layer can follow its motion path.
    if (allOrNothing && layer.isOrientAlongPath()) {
      PureTransformKeyframeAnimation transform = this.animatableTransform;
      animatedMat = transform.computeTransformAt(layer, mapper, r, layer.pivotX, layer.pivotY, context, updateProgress);
    } else {
      animatedMat = animatableTransform.computeTransform(layer, mapper, r, context, updateProgress);
    }
    return animatedMat.mulLeft(parentMatrix);
  }

  /**
   * Synchronized so concurrent calls from the main and background threads do not interleave. It
   * must be called before rendering on a thread, because getCurrentTime, getContainerProgress and
   * isInRange read what it stores for that thread.
   */
  public synchronized void setProgress(@FloatRange(from = 0f, to = 1f) final float progress) {
    containerProgress = progress;
    // Reversed layers map the container progress through getAdjustedProgress before it becomes
    // local progress.
    final float progress2 = layer.isReversed() ? layer.getAdjustedProgress(progress) : progress;
    final float localProgress = layer.toLocalProgress(progress2);
    BaseLayer parent = getParent();
    if (parent != null) {
      // The parent sits in the same composition, so it receives the same container progress and
      // converts it to its own local progress.
      parent.setProgress(progress);
    }
    boolean needUpdate = true;
    // Each thread keeps its own last value, so a background render does not change what the main
    // thread sees. When the local value equals the last one on this thread, only
    // notifyLayerChanged is skipped; the animations are still updated.
    if (ThreadPools.isOnMainThread()) {
      if (progressPrimary != null && localProgress == progressPrimary) {
        needUpdate = false;
      }
      progressPrimary = localProgress;
      containerProgressPrimary = progress;
    } else {
      if (progressSecondary != null && localProgress == progressSecondary) {
        needUpdate = false;
      }
      progressSecondary = localProgress;
      containerProgressSecondary = progress;
    }
    // Transform, time remap, keyframes and effect timing all receive the same local progress.
    animatableTransform.setProgress(localProgress);

    if (layer.hasTimeRemap()) {
      BaseKeyframeAnimation timeRemap = layer.getTimeRemapper();
      if (timeRemap != null) {
        timeRemap.setProgress(localProgress);
      }
    }

    for (BaseKeyframeAnimation<?, ?> animation : this.keyframes) {
      animation.setProgress(localProgress);
    }

    // Effects are driven by local progress through setFps, so they follow the layer's own
    // timeline.
    for (ScaledTimeEffect effect : layer.filters) {
      effect.setFps(localProgress);
    }

    // Listeners hear about the change only when local progress moved on this thread.
    if (needUpdate) {
      layer.notifyLayerChanged();
    }
    // 3D layers pass the local progress to their model host as well.
    if (layer.is3D()) {
      Layer.Model3DHost model = layer.getModel3D();
      if (model != null) {
        model.a(localProgress);
      }
    }
  }

  public BaseLayer getParent() {
    return parentLayer;
  }

  /**
   * Keeps the list free of duplicates by equality, so an animation is advanced once per
   * setProgress.
   */
  public void addKeyframe(BaseKeyframeAnimation<?, ?> keyframe) {
    if (!containsKeyframe(keyframe)) {
      keyframes.add(keyframe);
    }
  }

  public boolean containsKeyframe(BaseKeyframeAnimation<?, ?> keyframe) {
    return keyframes.contains(keyframe);
  }

  /**
   * Multiplies the 0-1 opacities of the adjustment layers over this one, walking from the last
   * entry to the first, and stops at the first whose la() is true, keeping the product so far.
   */
  public float getParentOpacity() {
    List<RenderLayer> layers = getComposition().getAdjustRenderLayers(this);

    float globalOpacity = 1;
    if (layers != null && layers.size() > 0) {
      // Example: entries with opacities 255 and 128 and no stop give 1 * 128 / 255, about 0.502;
      // an empty or null list gives 1.
      for (int i = layers.size() - 1; i >= 0; i--) {
        BaseLayer layer = layers.get(i);
        AdjustmentLayer al = (AdjustmentLayer) layer.layer;
        if (al.la()) {
          return globalOpacity;
        }

        // Opacity 255 is skipped, avoiding a multiply that would not change the result.
        int opacity = layer.getOpacity();
        if (opacity != 255) {
          globalOpacity *= (opacity / 255f);
        }
      }
    }
    return globalOpacity;
  }

  /**
   * Adds a mask to its category. A new category creates a full MaskKeyframeAnimation from all the
   * layer's masks of that category and registers all its keyframes.
   */
  public void addMask(Mask mask) {
    MaskKeyframeAnimation animation = getMaskAnimation(mask.getMaskCatagory());
    if (animation == null) {
      animation = new MaskKeyframeAnimation(layer.getMasks(mask.getMaskCatagory()), this);
      animation.addAllKeyframes(this);
      maskAnimations.put(mask.getMaskCatagory(), animation);
    } else {
      // Otherwise only the newly appended mask's keyframes are registered, taken from the last
      // index; when addMask reports false nothing is registered.
      if (animation.addMask(mask)) {
        int index = animation.getMasks().size() - 1;
        animation.addLayerKeyframes(index, this);
      }
    }
  }

  /**
   * Casts the renderer of the adjustment layer over this layer (getAdjustParent()) to RenderLayer, the renderer
   * the Adjust type creates. Returns null when no adjustment layer is over this layer.
   */
  public RenderLayer getMatteParent() {
    if (layer.getAdjustParent() != null) {
      return (RenderLayer) layer.getAdjustParent().getRenderer();
    }
    return null;
  }

  /**
   * Adds exactly one content node per call and updates it: the 2D entity for non-3D layers, the
   * cuboid for 3D layers with volume, otherwise the two-sided plane.
   */
  public void collectRenderables(WorldCoordinates mapper, List<MeshNode> overlays) {
    if (!layer.is3D()) {
      overlays.add((MeshNode) getContent());
      updateShapeLayer(mapper, getContent());
      return;
    }
    if (layer.hasVolume()) {
      overlays.add((MeshNode) getContent3DThick());
      updatePure3DLayer(mapper, getContent3DThick());
      return;
    }
    overlays.add((MeshNode) getContent3DNonThick());
    updateSurfaceLayer(mapper, getContent3DNonThick());
  }

  /**
   * Walks the adjustment-layer chain upward and collects the "layermask" texture of each ancestor
   * that has one, nearest ancestor first.
   */
  public void collectLayerMasks(List<MaskLayerRef> layerMasks) {
    if (hasMatteParent()) {
      Layer matteParent = getLayer().getAdjustParent();
      do {
        if (matteParent.hasMasks("layermask")) {
          // Reads the ancestor's renderer from its o field, set by BaseLayer's constructor;
          // hasMatteParent has already ensured the first ancestor is non-null.
          layerMasks.add(matteParent.o.getMaskTexture("layermask"));
        }
        matteParent = matteParent.getAdjustParent();
      } while (matteParent != null);
    }
  }

  /**
   * Applies "layermask" to bitmap and returns the result of overlayBitmap. On failure it returns
   * null after returning the pooled mask bitmap.
   */
  public Bitmap applyLayerMask(Bitmap bitmap, boolean transformMask, boolean maskProcessRequired) {
    // The mask bitmap matches the input size and is drawn with an identity matrix and without the
    // layer matrix, so the mask paths land in the bitmap's own coordinates.
    Bitmap mask = BitmapPool.obtainBitmap(bitmap.getWidth(), bitmap.getHeight());
    Canvas canvas = new Canvas(mask);
    PerfRegistry.getCurrentTracker().startSection("applyLayerMask");
    if (drawLayerMask("layermask", canvas, mask, new Matrix(), false, transformMask, maskProcessRequired)) {
      bitmap = BitmapUtils.overlayBitmap(bitmap, mask);
    } else {
      AppLogger.error("BaseLayer", "no valid mask");
      PerfRegistry.getCurrentTracker().endSection();
      BitmapPool.returnToPool(mask);
      return null;
    }
    PerfRegistry.getCurrentTracker().endSection();
    BitmapPool.returnToPool(mask);
    return bitmap;
  }

  /**
   * Returns a texture that carries the adjustment parent's mask, but only when that parent itself
   * has a layer mask or a masked parent; otherwise null.
   */
  public PartTexture getMatteEffect() {
    if (getMatteParent() == null) {
      return null;
    }
    if (hasMatteParent()) {
      AdjustTextureNode effect = matteEffect;
      // The cached node is compared by identity with the current matte parent renderer and rebuilt
      // when they differ.
      if (effect == null || effect.getRenderLayer() != getMatteParent()) {
        matteEffect = new AdjustTextureNode(getMatteParent());
      }
      return matteEffect;
    }
    return null;
  }

  /**
   * Wraps the layer's texture or color in a MaskEffectLayer when a mask or inverted matte applies,
   * and otherwise returns rawTexture unchanged.
   */
  public TextureOrColor applyMaskEffect(MaskEffectLayer maskEffectTexture, TextureOrColor rawTexture, boolean matteEffect) {
    boolean hasParentMask = hasLayerMaskOrParent(false);
    boolean invert = isAlphaMask();

    boolean thickMode = layer.hasVolume();
    // The condition reduces to: inverted matte, or matteEffect with a layer mask on a layer
    // without volume. Example: invert false, matteEffect true, mask present, no volume gives a
    // wrapped texture; the same with volume returns rawTexture.
    if ((matteEffect || invert) && (hasParentMask || invert) && !(thickMode && !invert)) {
      Preconditions.checkArgument(maskEffectTexture != null, "maskEffectTexture is null");
      MaskEffectLayer texture = maskEffectTexture;
      if (maskEffectTexture == null) {
        texture = new MaskEffectLayer(getDebugName() + "_maskeffectTexture", composition.getEffectsDir());
      }

      texture.setBound(layer.getLayerRect());
      if (rawTexture.getColor() != null) {
        Integer colorARGB = rawTexture.getColor();
        if (colorARGB == null) {
          colorARGB = 0;
        }
        Preconditions.checkArgument(rawTexture.getTexture() == null, "texture is not null for rawtexture");
        texture.setColor(colorARGB);
        texture.setRawTexture(null);
      } else {
        texture.setColor(null);
        Preconditions.checkArgument(rawTexture.getTexture() != null, "texture is null for raw texture");
        texture.setRawTexture(rawTexture.getTexture());
      }
      // Only the matteEffect-with-mask case on a flat layer attaches the "layermask" texture; an
      // inverted thick layer gets no mask.
      boolean hasMask = matteEffect && !thickMode && hasParentMask;
      if (hasMask) {
        texture.setMask(getMaskTexture("layermask"));
      } else {
        texture.setMask(null);
      }

      // Effects run only for inverted mattes; otherwise the list is emptied with the current
      // timing.
      if (invert) {
        texture.updateEffects(getEffects(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
      } else {
        texture.updateEffects(ListUtils.emptyList(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
      }

      return new TextureOrColor(texture, null);
    }
    return rawTexture;
  }

  /**
   * Pre-concatenates the offset and transform of each layer in the parent chain, so the first
   * chain entry is applied last to points and ends up outermost.
   */
  public void applyParentMatrix(Matrix matrix, KeyframeContext context) {
    List<Layer> parents = getComposition().getParentChain(layer);
    if (parents.size() > 0) {
      for (Layer parent : parents) {
        BaseLayer parentLayer = findRenderLayer(parent);
        if (parentLayer == null) {
          AppLogger.error("BaseLayer", "failed to find baselayer for getlayermatrix");
          continue;
        }
        // The same context is used as source and target, so the parent rectangles are only
        // converted when its size differs from the parent's own keyframe context.
        parentLayer.applyLayerTransform(matrix, context, context);
      }
    }
  }

  /**
   * Rasterizes every mask of the given mode into output and reports whether any was drawn. The
   * outer loop only finds the first mask with that mode; the inner loop then processes every mask
   * of that mode and returns.
   */
  @SuppressLint("WrongConstant")
  public boolean drawMask(MaskKeyframeAnimation mask, Bitmap output, Matrix parentMatrix, Mask.MaskMode mode, boolean useOpacity) {
    // Mask expansion is in layer units and is scaled by the matrix scale, so it grows with the
    // drawing scale.
    float expansion = MathUtils.getScale(parentMatrix);
    Paint paint = WHITE_PAINT;
    int n = mask.getMasks().size();
    for (int i = 0; i < n; i++) {
      if (mask.getMasks().get(i).getMaskMode() != mode) {
        continue;
      }
      Matrix mat = new Matrix();
      Bitmap pathBitmap = null;
      // Subtract image masks are first drawn into this extra bitmap so they can be inverted before
      // merging.
      if (mode == Mask.MaskMode.MaskModeSubtract) {
        pathBitmap = BitmapPool.obtainArgb8888(output.getWidth(), output.getHeight());
      }

      Path path = new Path();
      // Masks after index 0 are drawn here and then merged into output; the mask at index 0 draws
      // straight into output.
      Bitmap maskBitmap = BitmapPool.obtainArgb8888(output.getWidth(), output.getHeight());
      boolean drawn = false;

      for (int j = 0; j < n; j++) {
        Mask tmp = mask.getMasks().get(j);
        if (tmp.getMaskMode() != mode) {
          continue;
        }
        Bitmap target = j > 0 ? maskBitmap : output;

        Canvas targetCanvas = new Canvas(target);
        // The scratch bitmap is cleared from the third mask on; for index 1 it is used as it came
        // from the pool.
        if (j > 1) {
          maskBitmap.eraseColor(0);
        }
        int oldAlpha = paint.getAlpha();
        try {
          PureTransformKeyframeAnimation maskT = mask.getMaskAnimation(j);
          Point3D scale = maskT.scale.getValue();
          // a scale of zero on either axis hides the mask
          boolean empty = (scale.x != 1 || scale.y != 1) && (Math.abs(scale.x) < 0.00001 || Math.abs(scale.y) < 0.00001);

          if (!empty) {
            if (!tmp.isImageMaskShape()) {
              BaseKeyframeAnimation<IShapeData, Path> shapeAnim = mask.getPathAnimations().get(j);
              // a single open shape can not be filled, skip it
              if (shapeAnim.value.keyframeCount() == 1) {
                if (shapeAnim.value.getKeyframe(0).getStartValue() == null) {
                  continue;
                }
                if (!((IShapeData) shapeAnim.value.getKeyframe(0).getStartValue()).isClosed()) {
                  continue;
                }
              }
              // The path is reused between masks; set replaces its contents with the current
              // animated shape.
              path.set(shapeAnim.getCurrentValue());
            }
            // The mask's own transform is applied inside the parent matrix, in mask context.
            mat.set(parentMatrix);

            mat.preConcat(maskT.getMatrix(layer.getMaskContext(), layer.getMaskContext()));
          }
          // Example: expansion 4 under a matrix of scale 2 gives an offset of 8.
          float expand = (Float) mask.getExpansionAnimation(j).getValue() * expansion;

          // Growing or shrinking the path can collapse it; a result with zero width or height is
          // then drawn as an empty mask.
          if (!empty && expand != 0) {
            path = PathMeshUtils.offsetPath(path, expand);
            RectF rect = new RectF();
            path.computeBounds(rect, true);
            if (rect.width() == 0 || rect.height() == 0) {
              empty = true;
            }
          }

          BaseKeyframeAnimation<Float, Float> opacityAnim = mask.getOpacityAnimations().get(j);
          if (useOpacity) {
            // Percent opacity to alpha: 100 gives 255 and 50 gives 127; without useOpacity every
            // mask draws at full alpha.
            paint.setAlpha((int) (opacityAnim.getValue().floatValue() * 2.55f));
          } else {
            paint.setAlpha(255);
          }
          // Anti-aliasing, filtering and dithering are turned off so the mask edges are hard
          // before feathering.
          paint.setAntiAlias(false);
          paint.setFilterBitmap(false);
          paint.setDither(false);

          // The point animation supplies the feather radii, x and y, in pixels.
          PointF point = (PointF) mask.getPointAnimation(j).getValue();
          float feathX = point.x;
          float feathY = point.y;
          // Any mask of this mode that reaches here counts as drawn, even when it is empty.
          drawn = true;
          if (!empty) {
            if (tmp.isImageMaskShape()) {
              // Image masks play their resource as a loop: the time since the layer's in point is
              // wrapped by the resource length, e.g. 7.5 into a 3.0 loop gives 1.5.
              double time = getComposition().progressToTime(getCurrentTime()) - this.layer.getInPoint();
              ImageMaskShapeData data = tmp.getImageMaskShape();
              if (data != null) {
                double totalTime = data.getTotalTime();
                double frameTime = 0.0;
                if (totalTime > 0.0) {
                  frameTime = time % totalTime;
                }
                PointF imageSize;
                // Normalized sizes are converted to pixels through the mask context before the
                // frame is requested.
                if (!data.isNormalized()) {
                  imageSize = data.imageSize;
                } else {
                  imageSize = this.layer.getMaskContext().toPixelPoint(data.imageSize);
                }
                Bitmap frame = renderResourceFrame(data.getResourceLayer(), (int) frameTime, new MySize((double) imageSize.x, imageSize.y));
                RectF dest = new RectF(0, 0, imageSize.x, imageSize.y);
                if (frame != null) {
                  ensureGpuImage();
                  // The filter pass goes through GPUImage, which needs even sides, so odd frames
                  // are scaled up by one pixel first.
                  gpuImage.setFilter(new GPUImageOpacity1Or0Filter());
                  int width = frame.getWidth();
                  int height = frame.getHeight();
                  // the filter needs even dimensions
                  boolean resize = false;
                  if (width % 2 != 0) {
                    width++;
                    resize = true;
                  }
                  if (height % 2 != 0) {
                    height++;
                    resize = true;
                  }
                  if (resize) {
                    frame = Bitmap.createScaledBitmap(frame, width, height, true);
                  }
                  Bitmap filtered = BitmapPool.obtainArgb8888(frame.getWidth(), frame.getHeight());
                  gpuImage.applyFilter(filtered, frame);
                  // For subtract, the filtered frame is drawn under the mask matrix into the
                  // scratch bitmap, filtered again with the inverting filter and then copied onto
                  // target.
                  if (mode == Mask.MaskMode.MaskModeSubtract) {
                    gpuImage.setFilter(new GPUImageColorTransparentInverFilter());
                    pathBitmap.eraseColor(0);
                    Canvas pathCanvas = new Canvas(pathBitmap);
                    pathCanvas.setMatrix(mat);
                    pathCanvas.drawBitmap(filtered, null, dest, BitmapUtils.copyPaint);
                    gpuImage.applyFilter(pathBitmap, pathBitmap);
                    targetCanvas.drawBitmap(pathBitmap, 0, 0, paint);
                  } else {
                    targetCanvas.setMatrix(mat);
                    targetCanvas.drawBitmap(filtered, null, dest, paint);
                    targetCanvas.setMatrix(BitmapUtils.matrix);
                  }
                  BitmapPool.returnToPool(filtered);
                } else {
                  AppLogger.error("BaseLayer", "failed to load mask image,frame:%d,size:%s", frameTime, imageSize);
                }
              }
            } else {
              // Subtract shapes fill with the inverse winding rule, filling everything outside the
              // path.
              if (mode == Mask.MaskMode.MaskModeSubtract) {
                path.setFillType(Path.FillType.INVERSE_WINDING);
              } else {
                path.setFillType(Path.FillType.WINDING);
              }

              targetCanvas.setMatrix(mat);
              // The draw filter removes anti-aliasing from the path paint as well.
              targetCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0));
              targetCanvas.drawPath(path, paint);
            }
          } else {
            // An empty subtract mask fills the target opaque white, an empty add mask draws
            // nothing visible.
            if (mode == Mask.MaskMode.MaskModeSubtract) {
              targetCanvas.drawARGB(255, 0xff, 0xff, 0xff);
            } else {
              targetCanvas.drawARGB(0, 0, 0, 0);
            }
          }
          // Feathering runs only when either radius truncates to more than 0.
          int featherX = (int) feathX;
          if (featherX > 0 || (int) feathY > 0) {
            featherMask(target, featherX, (int) feathY);
          }
        } finally {
          // This also runs for a mask skipped with continue, so for index above 0 the target is
          // still merged into output.
          paint.setAlpha(oldAlpha);
          if (j > 0) {
            // maskOp 1 merges the mask with a native AND into output, any other value with a
            // native OR.
            if (tmp.getState().maskOp == 1) {
              NativeMethods.imageOpAnd(output, target);
            } else {
              NativeMethods.imageOpOr(output, target);
            }
          }
        }
      }

      if (pathBitmap != null) {
        BitmapPool.returnToPool(pathBitmap);
      }
      BitmapPool.returnToPool(maskBitmap);
      // Scratch bitmaps go back to the pool before the result is returned.
      return drawn;
    }
    // Reached only when no mask of the requested mode exists.
    return false;
  }

  /**
   * Rebuilds textureMatrix from scratch so it maps the unit square of the layer's content to
   * target pixels.
   */
  public void setTextureMatrix(Matrix textureMatrix, KeyframeContext context, KeyframeContext tc) {
    textureMatrix.reset();
    if (this.layer.is3D()) {
      CompositionModel model = getComposition();
      WorldCoordinates mapper = model.getViewportMapper();
      Camera2 cam = model.getLayer3dScene().getActiveCamera();
      // The view-projection from the active camera (or none) times the layer's world transform,
      // with progress updates off so reading the matrix does not advance animations.
      Matrix4 mat2 = new Matrix4(SceneUtils.buildViewProjectionMatrix(cam == null ? null : cam.buildCameraParams(mapper), mapper));
      mat2.mul(computeTransform(mapper, true, false));
      RectF r = this.layer.getContentBounds();
      PointF start = mapper.mapPoint(r.left, r.top);
      PointF end = mapper.mapPoint(r.right, r.bottom);
      // Translate and scale place the unit square on the content bounds in world space at the
      // layer's depth.
      mat2.translate(start.x, start.y, this.layer.getWorldDepth(mapper));
      mat2.scale(end.x - start.x, end.y - start.y, 1);
      float[] values = mat2.getValues();
      // convert the column-major 4x4 matrix to a 3x3 android matrix
      textureMatrix.setValues(new float[]{values[0], values[4], values[12],
          values[1], values[5], values[13],
          values[3], values[7], values[15]});
      // Clip space -1..1 becomes pixels with y flipped: x = -1 goes to 0, x = 1 to the full width,
      // and y = 1 to the top.
      float halfWidth = context.toPixelX(1.0f) / 2.0f;
      float halfHeight = context.toPixelY(1.0f) / 2.0f;
      textureMatrix.postScale(halfWidth, -halfHeight);
      textureMatrix.postTranslate(halfWidth, halfHeight);
      return;
    }
    // The 2D path starts with the parent chain, then the layer's offset converted into the target
    // context.
    applyParentMatrix(textureMatrix, context);
    RectF bounds = this.layer.getLayerRect();
    RectF rf = context.toPixelRect(this.layer.getKeyframeContext().normalizeRect(bounds));

    // The transform is applied without perspective.
    textureMatrix.preTranslate(rf.left, rf.top);
    textureMatrix.preConcat(animatableTransform.getMatrixWithoutPerspective(context, tc));
    // An empty layer rectangle would divide by zero below, so the matrix stops at the layer
    // transform.
    if (bounds.isEmpty()) {
      return;
    }
    RectF r = this.layer.getContentBounds();
    // Converts layer units into target units. Example: bounds 200 wide and tc.toPixelX(1) of 400
    // give scaleX 2, and a content left edge 10 past the bounds moves by 20.
    float scaleX = tc.toPixelX(1.0f) / bounds.width();
    float scaleY = tc.toPixelY(1.0f) / bounds.height();
    textureMatrix.preTranslate((r.left - bounds.left) * scaleX, (r.top - bounds.top) * scaleY);
    textureMatrix.preScale(r.width() * scaleX, r.height() * scaleY);
  }

  /**
   * Multiplies, in list order, the offset and transform of each adjustment layer above this one;
   * an empty or null list gives a new Matrix4 unchanged.
   */
  public Matrix4 computeMatrixChain(Matrix parentMatrix, WorldCoordinates mapper) {
    Matrix4 chain = new Matrix4();
    boolean is3DLayer = this.layer.is3D();
    List<RenderLayer> layers = getComposition().getAdjustRenderLayers(this);
    if (layers != null && layers.size() > 0) {
      int startIndex = 0;
      // 2D layers keep only the adjustments after the last entry whose la() is true. Example:
      // three entries with la() true at index 1 start at index 2; with no such entry the loop ends
      // at -1 and all are used.
      if (!is3DLayer) {
        int i;
        for (i = layers.size() - 1; i >= 0; i--) {
          BaseLayer layer = layers.get(i);
          AdjustmentLayer al = (AdjustmentLayer) layer.layer;
          if (al.la()) {
            // only the adjustments above a valid mask apply
            i++;
            break;
          }
        }
        // A failed search leaves i at -1, so startIndex stays 0.
        if (i >= 0) {
          startIndex = i;
        }
      }
      // parentMatrix only feeds each layer's transformed bounds.
      for (int i = startIndex; i < layers.size(); i++) {
        BaseLayer layer = layers.get(i);
        RectF rectF = layer.layer.getLayerRect();
        Matrix4 tmp = new Matrix4();
        tmp.setTranslation(rectF.left, rectF.top, 0);
        chain.mul(tmp);
        chain.mul(layer.animatableTransform.getTransform(layer.layer, mapper, layer.getTransformedBounds(parentMatrix), layer.layer.getScreenContext()));
      }
    }

    return chain;
  }

  /**
   * Pre-concatenates this layer's offset and animated transform onto parentMatrix.
   */
  public void applyLayerTransform(Matrix parentMatrix, KeyframeContext context, KeyframeContext tc) {
    RectF rectF = layer.getLayerRect();
    // When the target context has another size, the rectangle is normalized in the layer's own
    // context and mapped into the target.
    if (!context.getSize().equals(this.layer.getKeyframeContext().getSize())) {
      rectF = context.toPixelRect(this.layer.getKeyframeContext().normalizeRect(rectF));
    }

    parentMatrix.preTranslate(rectF.left, rectF.top);
    parentMatrix.preConcat(animatableTransform.getMatrix(context, tc));
  }

  /**
   * Pushes world matrix, opacity, bounds and texture or color into the 2D entity;
   * createFallbackTexture must be overridden or this throws.
   */
  public void updateShapeLayer(WorldCoordinates mapper, MatrixLayer baseLayer) {
    baseLayer.setMatrix(getTransformMatrix(mapper, false).getValues());
    updateOpacity((Render2DEntity) baseLayer);
    ((Render2DEntity) baseLayer).updateBounds(getLayerRect(), mapper);
    TextureOrColor destTexture = this.createFallbackTexture(mapper);
    ((Render2DEntity) baseLayer).getMaterial().setTextureOrColor(destTexture);
    // The matte-parent mask is attached only to layers without a matte layer of their own.
    if (layer.getMatteLayer() == null) {
      ((Render2DEntity) baseLayer).getMaterial().setTextureMask(getMatteEffect());
    }

    // The helper group is marked transparent when the adjustment parent's la() is true, and reset
    // to opaque otherwise.
    if (layer.getAdjustParent() != null && layer.getAdjustParent().la()) {
      getBasicHelper().setTransparent(true);
      return;
    }
    getBasicHelper().setTransparent(false);
  }

  /**
   * Reads only the non-main-thread progress and returns 0 when it is unset, unlike getCurrentTime,
   * which falls back to the other thread's value.
   */
  public float getProgress() {
    return progressSecondary == null ? 0 : progressSecondary;
  }

  public PartTexture getFaceSourceTexture() {
    return null;
  }

  /**
   * Updates the cuboid for a layer with volume: matrix, per-face materials, geometry and textures.
   * Face index order 0-5 is front, back, left, right, top, bottom, matching getMaterialIndices and
   * getBooleanFlags.
   */
  public void updatePure3DLayer(WorldCoordinates mapper, MatrixLayer cuboidNode) {
    cuboidNode.setMatrix(getTransformMatrix(mapper, true).getValues());
    PbrMaterial[] materials = new PbrMaterial[6];
    CuboidNode cuboidMesh = (CuboidNode) cuboidNode;
    Model3DLayer modelProperty = layer.getModel3D();

    materials[0] = cuboidMesh.getFrontFace().getMaterial();
    materials[1] = cuboidMesh.getBackFace().getMaterial();
    materials[2] = cuboidMesh.getLeftFace().getMaterial();
    materials[3] = cuboidMesh.getRightFace().getMaterial();
    materials[4] = cuboidMesh.getTopFace().getMaterial();
    materials[5] = cuboidMesh.getBottomFace().getMaterial();
    // Opacity is applied before the material properties.
    applyOpacityToMaterials(ListUtils.listOf(materials));
    updateMaterial(0, cuboidMesh.getFrontFace().getMaterial());
    updateMaterial(1, cuboidMesh.getBackFace().getMaterial());
    updateMaterial(2, cuboidMesh.getLeftFace().getMaterial());
    updateMaterial(3, cuboidMesh.getRightFace().getMaterial());
    updateMaterial(4, cuboidMesh.getTopFace().getMaterial());
    updateMaterial(5, cuboidMesh.getBottomFace().getMaterial());

    // Geometry needs the layer bounds, the two thickness values, the face flags and texture modes,
    // and both shadow settings.
    cuboidMesh.updateGeometry(getLayerBounds(), modelProperty.getThicknessY(), modelProperty.getThicknessX(), getBooleanFlags(), getMaterialIndices(), layer.castsShadow(), layer.receivesShadow(), mapper);
    MySize size = layer.getLayerSize();
    TextureOrColor fallback = createFallbackTexture(mapper);

    // Front and back faces prefer their own animated renderer, then the fallback texture, and
    // otherwise clear the texture and use the fallback color.
    if (hasFrontMask()) {
      cuboidMesh.getFrontFace().getMaterial().setTexture(modelProperty.getFrontRenderer(mapper, null, size.width, size.height));
    } else if (fallback.getTexture() != null) {
      cuboidMesh.getFrontFace().getMaterial().setTexture(fallback.getTexture());
    } else {
      cuboidMesh.getFrontFace().getMaterial().setTexture(null);
      cuboidMesh.getFrontFace().getMaterial().setBaseColor(fallback.getColor());
    }
    if (hasBackMask()) {
      cuboidMesh.getBackFace().getMaterial().setTexture(modelProperty.getBackRenderer(mapper, null, size.width, size.height));
    } else if (fallback.getTexture() != null) {
      cuboidMesh.getBackFace().getMaterial().setTexture(fallback.getTexture());
    } else {
      cuboidMesh.getBackFace().getMaterial().setTexture(null);
      cuboidMesh.getBackFace().getMaterial().setBaseColor(fallback.getColor());
    }

    // The two thickness values are summed and rounded to the nearest integer, e.g. 3.2 + 4.1 gives
    // 7; this is the side dimension passed to the side renderers.
    int avgThickness = (int) (modelProperty.getThicknessY() + modelProperty.getThicknessX() + 0.5f);
    // Read after the front face is set, so side faces without their own animation reuse whatever
    // texture the front just received.
    SizedNode symmetrical = cuboidMesh.getFrontFace().getMaterial().getTexture();

    if (modelProperty.isLeftFaceAnimated()) {
      cuboidMesh.getLeftFace().getMaterial().setTexture(modelProperty.getLeftRenderer(mapper, avgThickness, size.height));
    } else if (symmetrical != null) {
      cuboidMesh.getLeftFace().getMaterial().setTexture(symmetrical);
    } else {
      cuboidMesh.getLeftFace().getMaterial().setBaseColor(fallback.getColor());
    }
    if (modelProperty.isRightFaceAnimated()) {
      cuboidMesh.getRightFace().getMaterial().setTexture(modelProperty.getRightRenderer(mapper, avgThickness, size.height));
    } else if (symmetrical != null) {
      cuboidMesh.getRightFace().getMaterial().setTexture(symmetrical);
    } else {
      cuboidMesh.getRightFace().getMaterial().setBaseColor(fallback.getColor());
    }
    if (modelProperty.isTopFaceAnimated()) {
      cuboidMesh.getTopFace().getMaterial().setTexture(modelProperty.getTopRenderer(mapper, size.width, avgThickness));
    } else if (symmetrical != null) {
      cuboidMesh.getTopFace().getMaterial().setTexture(symmetrical);
    } else {
      cuboidMesh.getTopFace().getMaterial().setBaseColor(fallback.getColor());
    }
    if (modelProperty.isBottomFaceAnimated()) {
      cuboidMesh.getBottomFace().getMaterial().setTexture(modelProperty.getBottomRenderer(mapper, size.width, avgThickness));
      return;
    }
    if (symmetrical != null) {
      cuboidMesh.getBottomFace().getMaterial().setTexture(symmetrical);
      return;
    }
    cuboidMesh.getBottomFace().getMaterial().setBaseColor(fallback.getColor());
  }

  /**
   * Updates the two-sided plane for a flat 3D layer. Faces without their own renderer get the
   * fallback texture; custom faces are wrapped in mask-effect textures when a layer mask or
   * inverted matte applies.
   */
  public void updateSurfaceLayer(WorldCoordinates mapper, MatrixLayer planeNode) {
    planeNode.setMatrix(getTransformMatrix(mapper, true).getValues());
    PbrMaterial[] materials = new PbrMaterial[2];
    TwoSidedPlaneNode plane = (TwoSidedPlaneNode) planeNode;
    materials[0] = plane.getFrontMaterial();
    materials[1] = plane.getBackMaterial();
    applyOpacityToMaterials(ListUtils.listOf(materials));
    updateMaterial(0, plane.getFrontMaterial());
    updateMaterial(1, plane.getBackMaterial());
    plane.updateRenderState(getMaterialIndices(), getLayerBounds(), layer.castsShadow(), layer.receivesShadow(), mapper);
    if (layer.getMatteLayer() == null) {
      plane.getFrontMaterial().setTextureMask(getMatteEffect());
      plane.getBackMaterial().setTextureMask(getMatteEffect());
    }
    // A face whose texture mode is 0 is switched to its fallback.
    if (plane.getFrontMaterial().getTextureMode() == 0) {
      plane.getFrontMaterial().setUseFallback(true);
    } else {
      plane.getFrontMaterial().setUseFallback(false);
    }
    if (plane.getBackMaterial().getTextureMode() == 0) {
      plane.getBackMaterial().setUseFallback(true);
    } else {
      plane.getBackMaterial().setUseFallback(false);
    }
    boolean hasLayerMask = hasLayerMaskOrParent(false);
    boolean invert = isAlphaMask();
    MySize size = layer.getLayerSize();
    boolean frontCustom = getLayerProperties().isFrontFaceAnimated();
    boolean backCustom = getLayerProperties().isBackFaceAnimated();
    // With neither face customized, both share one fallback texture and no mask-effect wrapping
    // happens.
    if (!frontCustom && !backCustom) {
      TextureOrColor fallback = createFallbackTexture(mapper);
      plane.getFrontMaterial().setTextureOrColor(fallback);
      plane.getBackMaterial().setTextureOrColor(fallback);
      return;
    }
    PartTexture frontTexture;
    if (frontCustom) {
      frontTexture = getLayerProperties().getFrontRenderer(mapper, getFaceSourceTexture(), size.width, size.height);
    } else {
      frontTexture = null;
    }
    PartTexture backTexture = backCustom ? getLayerProperties().getBackRenderer(mapper, getFaceSourceTexture(), size.width, size.height) : null;
    // The fallback is computed only when at least one face lacks its own renderer.
    TextureOrColor fallback;
    if (backCustom && frontCustom) {
      fallback = null;
    } else {
      fallback = createFallbackTexture(mapper);
    }
    // Without mask or inversion, custom textures go on directly.
    if (!invert && !hasLayerMask) {
      if (frontCustom) {
        plane.getFrontMaterial().setTexture(frontTexture);
      } else {
        plane.getFrontMaterial().setTextureOrColor(fallback);
      }
      if (backCustom) {
        plane.getBackMaterial().setTexture(backTexture);
        return;
      }
      plane.getBackMaterial().setTextureOrColor(fallback);
      return;
    }
    // The wrapper is reused between frames; bounds, texture, mask and effects are refreshed on
    // every update.
    if (frontCustom) {
      if (maskTexture == null) {
        maskTexture = new MaskEffectLayer(getDebugName() + "_maskeffectTexture", composition.getEffectsDir());
      }
      maskTexture.setBound(layer.getLayerRect());
      maskTexture.setRawTexture(frontTexture);
      if (hasLayerMask) {
        maskTexture.setMask(getMaskTexture("layermask"));
      } else {
        maskTexture.setMask(null);
      }
      if (invert) {
        maskTexture.updateEffects(getEffects(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
      } else {
        maskTexture.updateEffects(ListUtils.emptyList(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
      }
      plane.getFrontMaterial().setTexture(maskTexture);
    } else {
      plane.getFrontMaterial().setTextureOrColor(fallback);
    }
    if (backCustom) {
      if (backMaskTexture == null) {
        backMaskTexture = new MaskEffectLayer(getDebugName() + "_backmaskeffectTexture", composition.getEffectsDir());
      }
      backMaskTexture.setBound(layer.getLayerRect());
      backMaskTexture.setRawTexture(backTexture);
      if (hasLayerMask) {
        backMaskTexture.setMask(getMaskTexture("layermask"));
      } else {
        backMaskTexture.setMask(null);
      }
      if (invert) {
        backMaskTexture.updateEffects(getEffects(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
      } else {
        backMaskTexture.updateEffects(ListUtils.emptyList(), (float) layer.getTimeSinceInPoint(), (float) layer.getVisibleLength(), layer.getFrameRate());
      }
      plane.getBackMaterial().setTexture(backMaskTexture);
      return;
    }
    plane.getBackMaterial().setTextureOrColor(fallback);
  }

  public long getLayerId() {
    return layer.getLayerId();
  }

  public final boolean isImageLayer() {
    return layer.getLayerType() == Layer.LayerType.Image;
  }

  /**
   * Resets parentTransform and then applies the parent chain, if any, followed by this layer's
   * offset and transform.
   */
  public void computeLayerMatrix(Matrix parentTransform, KeyframeContext sourceContext, KeyframeContext destContext) {
    parentTransform.reset();
    if (getComposition().getParentChain(layer).size() > 0) {
      applyParentMatrix(parentTransform, sourceContext);
    }
    applyLayerTransform(parentTransform, sourceContext, destContext);
  }

  /**
   * Same opacity formula as getAlpha, stored on the entity material as 0-1; e.g. an alpha of 100
   * becomes about 0.392.
   */
  public void updateOpacity(Render2DEntity entity) {
    int opacity = getOpacity();
    float parentOpacity = getParentOpacity();
    if (Math.abs(parentOpacity - 1) > 0.001) {
      opacity = (int) (opacity / 255f * parentOpacity * 255);
    }
    int clamped = opacity > 255 ? 255 : opacity;
    entity.getMaterial().setAlpha(clamped / 255f);
  }

  /**
   * Copies the face's material animations into a scene material; non-image layers convert
   * metallic, reflectance and roughness through MaterialUtils, image layers use the raw values.
   */
  public void updateMaterial(int faceIndex, PbrMaterial material) {
    Model3DLayer modelProperty = layer.getModel3D();
    MaterialObject object = modelProperty.getMaterialObject(faceIndex);
    boolean imageLayer = isImageLayer();
    material.setClearCoat(object.getCurrentClearCoat());
    material.setClearcoatRoughness(object.clearcoatRoughnessAnimation.getValue().floatValue());
    float currentMetalic = object.getCurrentMetalic();
    material.setMetallic(!imageLayer ? MaterialUtils.convertMetallic(currentMetalic) : currentMetalic);
    float reflect = object.reflectAnimation.getValue().floatValue();
    material.setReflectance(!imageLayer ? MaterialUtils.convertReflect(reflect) : reflect);
    float roughness = object.roughnessAnimation.getValue().floatValue();
    material.setRoughness(!imageLayer ? MaterialUtils.convertRoughness(roughness) : roughness);
    material.setUseTwoSideRender(modelProperty.isTwoSideRender(faceIndex));
    material.setFaceMaterialType(modelProperty.getTransparencyMode3(faceIndex));
    // The material's visible flag is its lighting switch (off picks the "_unlit" material), and the
    // material type (auto, opaque, transparent) is its render priority.
    material.setVisible(layer.C.w().booleanValue());
    int materialType = modelProperty.getMaterialType(faceIndex, true);
    // A face material type of 0 on an active face is raised to render priority 2; other types pass
    // through.
    material.setRenderPriority(materialType == 0 && modelProperty.isFaceActive(faceIndex) ? 2 : materialType);
  }

  /**
   * Same as updateMaterial but takes its values from a MaterialObject, and the priority is the
   * object's material type unchanged.
   */
  public void applyMaterial(MaterialObject object, PbrMaterial material) {
    boolean imageLayer = isImageLayer();
    material.setClearCoat(object.getCurrentClearCoat());
    material.setClearcoatRoughness(object.clearcoatRoughnessAnimation.getValue().floatValue());
    float currentMetalic = object.getCurrentMetalic();
    material.setMetallic(!imageLayer ? MaterialUtils.convertMetallic(currentMetalic) : currentMetalic);
    float reflect = object.reflectAnimation.getValue().floatValue();
    material.setReflectance(!imageLayer ? MaterialUtils.convertReflect(reflect) : reflect);
    material.setRoughness(imageLayer ? object.roughnessAnimation.getValue().floatValue() : MaterialUtils.convertRoughness(object.roughnessAnimation.getValue().floatValue()));
    material.setUseTwoSideRender(object.state.useTwoSideRender);
    material.setFaceMaterialType(object.getTransparencyMode());
    material.setVisible(layer.C.w().booleanValue());
    material.setRenderPriority(object.getMaterialType());
  }

  public Layer.LayerType getLayerType() {
    return layer.getLayerType();
  }

  /**
   * Per-mesh-item variant: material type 0 on a face whose isLayerDrawType is true becomes
   * priority 2.
   */
  public void applyFaceMaterial(MeshItem face, PbrMaterial material) {
    MaterialObject object = face.getMaterial();
    boolean imageLayer = isImageLayer();
    material.setClearCoat(object.getCurrentClearCoat());
    material.setClearcoatRoughness(object.clearcoatRoughnessAnimation.getValue().floatValue());
    float currentMetalic = object.getCurrentMetalic();
    material.setMetallic(!imageLayer ? MaterialUtils.convertMetallic(currentMetalic) : currentMetalic);
    float reflect = object.reflectAnimation.getValue().floatValue();
    material.setReflectance(!imageLayer ? MaterialUtils.convertReflect(reflect) : reflect);
    material.setRoughness(imageLayer ? object.roughnessAnimation.getValue().floatValue() : MaterialUtils.convertRoughness(object.roughnessAnimation.getValue().floatValue()));
    material.setUseTwoSideRender(face.getUseTwoSidePassRender());
    material.setFaceMaterialType(object.getTransparencyMode());
    material.setVisible(layer.C.w().booleanValue());
    short materialType = face.getMaterialType2();
    material.setRenderPriority(materialType == 0 && face.isLayerDrawType() ? 2 : (int) materialType);
  }

  public MaskKeyframeAnimation getMaskAnimation(String maskTag) {
    return maskAnimations.get(maskTag);
  }

  /**
   * Applies layer opacity and parent opacity to the given materials.
   *
   * @param materials the materials to update
   */
  public void applyOpacityToMaterials(List<PbrMaterial> materials) {
    int opacity = getOpacity(); // (0-255)
    float parentOpacity = getParentOpacity();

    // Example: opacity 255 and parent opacity 0.25 give 63, so each material gets about 0.247.
    if (Math.abs(parentOpacity - 1) > 0.001) {
      opacity = (int) (opacity / 255f * parentOpacity * 255);
    }

    float opacityF = (opacity > 255 ? 255 : opacity) / 255f; // [0,1]
    for (PbrMaterial material : materials) {
      material.setAlpha(opacityF);
    }
  }

  /**
   * Returns the bounds of the current path of the mask with this id; throws IllegalStateException
   * when no animation holds it and returns an empty rectangle when no mask in the found animation
   * matches.
   */
  public RectF getMaskIntrinsicRect(int maskId) {
    Path path = new Path();
    MaskKeyframeAnimation animation = getMaskAnimationById(maskId);
    if (animation == null) {
      throw new IllegalStateException("failed to find mask animation for id:" + maskId);
    }
    int size = animation.getMasks().size();
    for (int i = 0; i < size; i++) {
      if (animation.getMasks().get(i).getId() == maskId) {
        path.set(animation.getPathAnimations().get(i).getCurrentValue());
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
      }
    }
    AppLogger.error("BaseLayer", "faild to find mask :%d,for getMaskIntricRect", maskId);
    return new RectF();
  }

  /**
   * Returning true stops renderLayerToBitmap from adding the layer offset and transform.
   */
  public boolean hasCustomTransform() {
    return false;
  }

  /**
   * Returns the cached mask reference for name, creating it on first use, with its path list
   * refreshed every call; a name without an animation keeps its reference but gets an empty list.
   */
  public MaskLayerRef getMaskTexture(String name) {
    MaskLayerRef ref = maskHolders.get(name);
    if (ref == null) {
      ref = new MaskLayerRef(getDebugName() + "_Mask", this);
      maskHolders.put(name, ref);
    }
    MaskKeyframeAnimation mask = getMaskAnimation(name);
    if (mask != null) {
      ref.setItems(mask.getMaskPaths(layer));
      return ref;
    }
    ref.setItems(ListUtils.emptyList());
    return ref;
  }

  public boolean isInRange() {
    if (layer == composition.getRootModel()) {
      return true;
    }
    // getCurrentTime() is local to the layer (clamped to its span); the span is given in the
    // progress of the composition that holds the layer, which setProgress received on this thread.
    float currentTime = getContainerProgress();
    // Example: start 0.2 and end 0.5 include 0.2 but exclude 0.5.
    return currentTime >= layer.getStartProgress() && currentTime < layer.getEndProgress();
  }

  /**
   * Prefers the value setProgress stored for this thread and otherwise the last value set on any
   * thread.
   */
  private float getContainerProgress() {
    Float p = ThreadPools.isOnMainThread() ? containerProgressPrimary : containerProgressSecondary;
    return p != null ? p : containerProgress;
  }

  public PureTransformKeyframeAnimation getMaskTransform(int maskId) {
    MaskKeyframeAnimation mask = getMaskAnimationById(maskId);
    if (mask != null) {
      return mask.getMaskAnimationById(maskId);
    }
    return null;
  }

  /**
   * Maps matte types to mode codes 1, 2 and 3; all other types give 0.
   */
  public int getMatteMode() {
    Layer.MatteType type = layer.getMatteType();
    switch (type) {
      case AplhaInvert:
        return 1;
      case LuminanceAdd:
        return 2;
      case LuminanceInvert:
        return 3;
      default:
        return 0;
    }
  }

  public String getDebugName() {
    return layer.getLayerName();
  }

  /**
   * Numbers the layer counting from the end: count 5 and index 1 give "name_no:4".
   */
  public String getContentName() {
    return String.format("%s_no:%d", getDebugName(), Integer.valueOf(getComposition().getLayerCount() - getLayer().getIndexInParent()));
  }

  /**
   * True only when the adjustment parent's renderer exists and has its own layer mask or a masked
   * parent.
   */
  public boolean hasMatteParent() {
    BaseLayer matteParent = getMatteParent();
    if (matteParent != null) {
      return matteParent.hasLayerMaskOrParent(true);
    }
    return false;
  }

  public void ensureResourcesLoaded() {
    if (!composition.isResourceReady()) {
      UserDataLayer.ensureVipAccess(composition.e);
    }
  }

  /**
   * Lazily creates the 2D node; once it has been created, the 3D node references are cleared.
   */
  public MatrixLayer getContent() {
    if (content != null) {
      return content;
    }
    content = createContent();
    content3DThick = null;
    content3DNonThick = null;
    return content;
  }

  public MatrixLayer getContent3DThick() {
    try {
      if (content3DThick != null) {
        return content3DThick;
      }
      content3DThick = createThickContent();
      content3DNonThick = content = null;
      return content3DThick;
    } finally {
      // Runs on every call, including cached returns, so the group's transparency always follows
      // the layer's current flag.
      getThickCache().setTransparent(layer.isTransparent());
    }
  }

  public MatrixLayer createContent() {
    return new Render2DEntity(getContentName(), getBasicHelper());
  }

  public MatrixLayer getContent3DNonThick() {
    try {
      if (content3DNonThick != null) {
        return content3DNonThick;
      }
      content3DNonThick = createNonThickContent();
      content = content3DThick = null;
      return content3DNonThick;
    } finally {
      getNonThickCache().setTransparent(layer.isTransparent());
    }
  }

  public MatrixLayer createThickContent() {
    return new CuboidNode(getContentName() + "_3d_thick", getThickCache());
  }

  /**
   * Builds filter nodes only for applicable glass-sphere effects, reusing cached nodes and
   * refreshing their mask and parameters each call.
   */
  public List<FilterNode> getEffects() {
    List<FilterNode> filterNodes = new ArrayList<>();
    for (ScaledTimeEffect te : layer.getFilters()) {
      if (te.isApplicable(layer) && te instanceof GlassSphereFilterLayer) {
        FilterNode fn = effectsByKey.get(te);
        if (fn == null) {
          fn = new FilterNode(te.getProperty("zh") + "_effect", te, ((GlassSphereFilterLayer) te).getFilterItem());
          effectsByKey.put(te, fn);
        }
        // refreshMask returns null when the effect has no mask animation, leaving the node without
        // a mask.
        fn.setMask(refreshMask(EffectMaskNamesKt.buildMaskTag(te)));
        fn.setParams(((GlassSphereFilterLayer) te).getParams());
        filterNodes.add(fn);
      }
    }
    // Pruning runs only when the sizes differ; since only glass-sphere nodes are cached, a layer
    // with other filters also triggers it, which removes cached effects no longer in the list.
    if (layer.getFilters().size() != effectsByKey.size()) {
      Set<ScaledTimeEffect> keys = new HashSet<>(effectsByKey.keySet());

      List<ScaledTimeEffect> newEffects = layer.getFilters();

      for (ScaledTimeEffect key : keys) {
        if (!newEffects.contains(key)) {
          effectsByKey.remove(key);
        }
      }
    }
    return filterNodes;
  }

  public MatrixLayer createNonThickContent() {
    return new TwoSidedPlaneNode(getContentName() + "_3d_nonthick", getNonThickCache());
  }

  public boolean hasBackMask() {
    return getLayerProperties().isBackFaceAnimated();
  }

  /**
   * Frame index is passed as the time; a null holder or any exception gives null.
   */
  public Bitmap renderResourceFrame(ResourceHolder holder, int frameIndex, MySize targetSize) {
    if (holder != null) {
      double time = frameIndex;
      try {
        return holder.getBitmapAt(time, targetSize.width, targetSize.height);
      } catch (Exception e) {
        AppLogger.error("BaseLayer", e);
        return null;
      }
    }
    return null;
  }

  /**
   * True when a composite mode exists and is not the normal mode.
   */
  public boolean hasImageEdit() {
    return layer.getCompositeMode() != null && !layer.getCompositeMode().isNormal();
  }

  /**
   * Feathers a bitmap in place with the native routine; a bitmap for which getContentBounds
   * returns null is left untouched.
   */
  public void featherMask(Bitmap bitmap, int featherX, int featherY) {
    System.currentTimeMillis();
    if (BitmapUtils.getContentBounds(bitmap, new Rect()) != null) {
      Bitmap target;
      // feather on a downscaled copy to keep it fast
      if (bitmap.getWidth() <= 300 && bitmap.getHeight() <= 300) {
        target = bitmap;
      } else {
        target = BitmapUtils.scaleToFit(bitmap, 300, 300);
        float ratio = (float) bitmap.getWidth() / target.getWidth();
        featherX = (int) (featherX / ratio);
        featherY = (int) (featherY / ratio);
      }
      NativeMethods.maskFeather(target, featherX, featherY);
      // A downscaled result is drawn back over the original.
      if (target != bitmap) {
        BitmapUtils.drawBitmap(target, null, bitmap, null);
      }
    }
  }

  /**
   * Returns the layer's matte-inverted flag.
   */
  public boolean isAlphaMask() {
    if (layer.isMatteInverted()) {
      return true;
    }
    return false;
  }

  public boolean hasFrontMask() {
    return getLayerProperties().isFrontFaceAnimated();
  }

  /**
   * Without matteEffect it draws the layer's own mask, with layer matrix and matte-parent masks;
   * with it, only the matte parent's mask. When nothing is drawn, output becomes opaque white.
   */
  public void drawMaskedLayer(Canvas canvas, Bitmap output, Matrix identity, boolean matteEffect) {
    if (!matteEffect) {
      if (!drawLayerMask("layermask", canvas, output, identity, true, true, true)) {
        output.eraseColor(Color.WHITE);
      }
    } else {
      if (!drawParentMask(canvas, output, true)) {
        output.eraseColor(Color.WHITE);
      }
    }
  }

  public BaseLayer findRenderLayer(Layer layer) {
    return getComposition().getRenderLayerOf(layer);
  }

  /**
   * Own "layermask" with at least one path first; the matte parent is consulted only when
   * includeMatteParent is set.
   */
  public boolean hasLayerMaskOrParent(boolean includeMatteParent) {
    boolean hasMask = hasMaskAnimation("layermask");
    if (hasMask) {
      return hasMask;
    }
    if (includeMatteParent) {
      return hasMatteParent();
    }
    return false;
  }

  /**
   * Returns the first animation containing a mask with this id; HashMap iteration order picks
   * among categories sharing an id.
   */
  public MaskKeyframeAnimation getMaskAnimationById(int maskId) {
    for (MaskKeyframeAnimation animation : maskAnimations.values()) {
      for (Mask mask : animation.getMasks()) {
        if (mask.getId() == maskId) {
          return animation;
        }
      }
    }
    return null;
  }

  /**
   * A category counts only when its animation has at least one path animation.
   */
  public boolean hasMaskAnimation(String maskTag) {
    MaskKeyframeAnimation animation = getMaskAnimation(maskTag);
    return animation != null && animation.getPathAnimations().size() > 0;
  }

  /**
   * Unlike getMaskTexture, a name without an animation loses its cached reference and gets null.
   */
  public MaskLayerRef refreshMask(String name) {
    MaskKeyframeAnimation mask = getMaskAnimation(name);
    if (mask == null) {
      maskHolders.remove(name);
      return null;
    }
    MaskLayerRef ref = maskHolders.get(name);
    if (ref == null) {
      ref = new MaskLayerRef(name + "_Mask", this);
      maskHolders.put(name, ref);
    }
    ref.setItems(mask.getMaskPaths(layer));
    return ref;
  }

  public boolean hasParent() {
    return getParent() != null;
  }

  /**
   * Texture modes for the six faces in front, back, left, right, top, bottom order.
   */
  public short[] getMaterialIndices() {
    Model3DLayer modelProperty = layer.getModel3D();
    short[] indices = new short[6];
    indices[0] = modelProperty.getTextureMode(0);
    indices[1] = modelProperty.getTextureMode(1);
    boolean thickMode = layer.hasVolume();
    if (thickMode) {
      indices[2] = modelProperty.getTextureMode(2);
      indices[3] = modelProperty.getTextureMode(3);
      indices[4] = modelProperty.getTextureMode(4);
      indices[5] = modelProperty.getTextureMode(5);
    } else {
      // non-thick mode is using only 2 materials
      for (int i = 2; i < 6; i++) {
        indices[i] = 3;
      }
    }
    return indices;
  }

  public GroupLayer getBasicHelper() {
    if (basicHelper == null) {
      basicHelper = new GroupLayer(this);
    }
    return basicHelper;
  }

  /**
   * Animated-face flags in the same face order as getMaterialIndices.
   */
  public boolean[] getBooleanFlags() {
    Model3DLayer modelProperty = getLayerProperties();
    return new boolean[]{modelProperty.isFrontFaceAnimated(), modelProperty.isBackFaceAnimated(),
        modelProperty.isLeftFaceAnimated(), modelProperty.isRightFaceAnimated(),
        modelProperty.isTopFaceAnimated(), modelProperty.isBottomFaceAnimated()};
  }

  public RectF getLayerRect() {
    return layer.getLayerRect();
  }

  public void ensureGpuImage() {
    if (gpuImage == null) {
      gpuImage = new GPUImage(composition.e);
    }
  }

  public MySize getClampedSize() {
    return clampSize(layer.getLayerSize());
  }

  /**
   * A layer with no time-varying properties is treated as static.
   */
  public boolean isStatic() {
    return !layer.isTimeVarying(false);
  }

  public RectF getLayerBounds() {
    return layer.getLayerRect();
  }

  public void release() {}

  /**
   * Draws add masks, then subtract masks, of maskTag onto output, then optionally the matte
   * parent's mask. Returns true if any of them drew.
   */
  public boolean drawLayerMask(final String maskTag, Canvas canvas, Bitmap output, Matrix identity, final boolean isMaskCanvas, boolean involveMatteMask, final boolean useOpacity) {
    boolean drawn;
    if (hasMaskAnimation(maskTag)) {
      Matrix parentMatrix = new Matrix();
      parentMatrix.set(identity);
      // On a mask canvas the layer's full matrix, parent chain included, maps mask shapes into
      // canvas pixels.
      if (isMaskCanvas) {
        Matrix layerMatrix = new Matrix();
        computeLayerMatrix(layerMatrix, layer.getKeyframeContext(), layer.getScreenContext());
        parentMatrix.preConcat(layerMatrix);
      }
      drawn = drawMask(getMaskAnimation(maskTag), output, parentMatrix, Mask.MaskMode.MaskModeAdd, useOpacity);
      if (drawMask(getMaskAnimation(maskTag), output, parentMatrix, Mask.MaskMode.MaskModeSubtract, useOpacity)) {
        drawn = true;
      }
    } else {
      drawn = false;
    }
    // A successful matte-parent pass returns true even if this layer's own masks drew nothing.
    if (involveMatteMask && drawParentMask(canvas, output, useOpacity)) {
      return true;
    }
    return drawn;
  }

  /**
   * Local progress for the calling thread, falling back to the other thread's value and then to 0.
   */
  public float getCurrentTime() {
    if (ThreadPools.isOnMainThread()) {
      if (progressPrimary != null) {
        return progressPrimary;
      }
      if (progressSecondary != null) {
        return progressSecondary;
      }
      return 0;
    } else {
      if (progressSecondary != null) {
        return progressSecondary;
      }
      if (progressPrimary != null) {
        return progressPrimary;
      }
      return 0;
    }
  }

  /**
   * Draws the adjustment parent's layer mask, including its own parents, into a pooled bitmap and
   * applies it to output's alpha with a native routine.
   */
  public boolean drawParentMask(Canvas canvas, Bitmap output, boolean useOpacity) {
    AdjustmentLayer matteLayer = layer.getAdjustParent();
    boolean drawn = false;
    if (matteLayer != null) {
      PerfRegistry.getCurrentTracker().startSection("drawparent mask");
      BaseLayer parent = (RenderLayer) layer.getAdjustParent().getRenderer();

      // Parents without any mask are skipped, and drawn stays false.
      if (parent != null && parent.hasLayerMaskOrParent(true)) {
        Bitmap parentCache = BitmapPool.obtainArgb8888(output.getWidth(), output.getHeight());
        if (parent.drawLayerMask("layermask", new Canvas(parentCache), parentCache, BitmapUtils.matrix, true, true, useOpacity)) {
          NativeMethods.imageAlphaMask(output, parentCache);
          drawn = true;
        }
        BitmapPool.returnToPool(parentCache);
      }
      PerfRegistry.getCurrentTracker().endSection();
    }
    return drawn;
  }

  /**
   * Placeholder that throws; renderers used by the scene update methods must override it.
   */
  public TextureOrColor createFallbackTexture(WorldCoordinates mapper) {
    throw new NotImplementedError("not implement ");
  }
}
