/*
 * MeshItem pairs a serializable MeshTextureState with the runtime resources that fill one mesh's
 * texture: a nested layer renderer (draw type 1), an animated solid color (2), or an animated
 * linear gradient with start and end points (3). The observable properties and setters write
 * texture clip, offset, transform, angle and material values into that state, mark it modified and
 * usually mark the owning layer changed. Both constructors register a time listener on the layer.
 * The restoring constructor rebuilds animatables and keyframes from saved state and moves them to
 * the layer's current progress. renderBitmap turns the current draw type into a bitmap, while
 * setDrawType, copy and copyWithLayer swap or duplicate the type-specific resources.
 */
package app.data;

import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.PointFAnimatable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.animation.keyframe.IntegerKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.GradientColorKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.model.ObservableProperty;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageRenderLayer;
import com.airbnb.lottie.model.layer.TextRenderLayer;
import com.airbnb.lottie.persist.MaterialObject;
import com.airbnb.lottie.persist.MaterialObjectState;
import com.airbnb.lottie.persist.TextureTransform;

import analytics.BitmapPool;
import analytics.PerfRegistry;
import analytics.PerfTracker;

import app.async.Predicate;
import app.async.Supplier2;

import app.render2.ModelBuffersKt;

import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;

import app.callback.ActionCallback;

import java.lang.ref.WeakReference;

import interpolation.Interpolators;

import layout.ae.effects.MeshTextureState;

// MeshState contains serializable mesh properties and Mesh contains the resources (Textures and so on)
public class MeshItem {

    /**
     * Setter rejects a value equal to the stored clip or not greater than textureOffsetX and
     * returns the stored clip unchanged; for example, with offset 0.2, setting 0.1 is refused. An
     * accepted value is stored, onTextureChanged runs, and the layer is marked changed with flag 8
     * before the state is flagged modified.
     */
    public ObservableProperty<Float> clipRight = new ObservableProperty<Float>(new Predicate<Float, Float>() {
        @Override
        public Float Func1(Float value) {
            if (state.textureClipRight == value || value <= state.textureOffsetX) {
                return state.textureClipRight;
            }
            state.textureClipRight = value;
            onTextureChanged();
            layer.markChanged(true, 8);
            state.setModified(true);
            return value;
        }
    }, new Supplier2<Float>() {
        @Override
        public Float get() {
            return state.textureClipRight;
        }
    });


    /**
     * Same rule as clipRight, checked against textureOffsetY: a bottom clip must stay strictly
     * greater than the vertical offset or the old value is kept and returned.
     */
    public ObservableProperty<Float> clipBottom = new ObservableProperty<Float>(new Predicate<Float, Float>() {
        @Override
        public Float Func1(Float value) {
            if (state.textureClipBottom == value|| value <= state.textureOffsetY) {
                return state.textureClipBottom;
            }
            state.textureClipBottom = value;
            onTextureChanged();
            layer.markChanged(true, 8);
            state.setModified(true);
            return value;
        }
    }, new Supplier2<Float>() {
        @Override
        public Float get() {
            return state.textureClipBottom;
        }
    });

    /**
     * Empty hook that the clip, offset, resize-type, scale-factor and setLayer paths call when
     * texture data changes; a subclass can override it to react.
     */
    public void onTextureChanged(){
        
    }
    /**
     * Unlike the clips, offsets are not range-checked against the clip values; only an unchanged
     * value short-circuits. A change marks the layer with flag 1 rather than the clips' 8.
     */
    public ObservableProperty<Float> offsetX = new ObservableProperty<Float>(new Predicate<Float, Float>() {
        @Override
        public Float Func1(Float value) {
            if (state.textureOffsetX == value) {
                return state.textureOffsetX;
            }
            state.textureOffsetX = value;
            onTextureChanged();
            layer.markChanged(true, 1);
            state.setModified(true);
            return state.textureOffsetX;
        }
    }, new Supplier2<Float>() {
        @Override
        public Float get() {
            return state.textureOffsetX;
        }
    });

    /**
     * Vertical counterpart of offsetX, with the same equality short-circuit and flag 1.
     */
    public ObservableProperty<Float> offsetY = new ObservableProperty<Float>(new Predicate<Float, Float>() {
        @Override
        public Float Func1(Float value) {
            if (state.textureOffsetY == value) {
                return state.textureOffsetY;
            }
            state.textureOffsetY = value;
            onTextureChanged();
            layer.markChanged(true, 1);
            state.setModified(true);
            return state.textureOffsetY;
        }
    }, new Supplier2<Float>() {
        @Override
        public Float get() {
            return state.textureOffsetY;
        }
    });

    /**
     * Setter delegates to setScale, which replaces zero components, so the returned scale can
     * differ from the input: (0, 2) comes back as (0.00001, 2). The getter calls
     * ensureTextureTransform first, so reading before any write yields the defaults of a new
     * TextureTransform.
     */
    public ObservableProperty<PointF> scale = new ObservableProperty<PointF>(new Predicate<PointF, PointF>() {
        @Override
        public PointF Func1(PointF value) {
            MeshItem.this.setScale(value.x, value.y);
            return state.textureTransform.getScale();
        }
    }, new Supplier2<PointF>() {
        @Override
        public PointF get() {
            ensureTextureTransform();
            return state.textureTransform.getScale();
        }
    });

    /**
     * Setter goes through setTranslate, which creates the transform before reading it, so the
     * return line can rely on textureTransform being non-null.
     */
    public ObservableProperty<PointF> translate = new ObservableProperty<PointF>(new Predicate<PointF, PointF>() {
        @Override
        public PointF Func1(PointF value) {
            MeshItem.this.setTranslate(value.x, value.y);
            return state.textureTransform.getTranslate();
        }
    }, new Supplier2<PointF>() {
        @Override
        public PointF get() {
            ensureTextureTransform();
            return state.textureTransform.getTranslate();
        }
    });



    /**
     * setRotate ensures the transform exists before the setter reads the stored rotation back as
     * its result.
     */
    public ObservableProperty<Float> rotate = new ObservableProperty<Float>(new Predicate<Float, Float>() {
        @Override
        public Float Func1(Float value) {
            MeshItem.this.setRotate(value);

            return state.textureTransform.getRotate();
        }
    }, new Supplier2<Float>() {
        @Override
        public Float get() {
            ensureTextureTransform();
            return state.textureTransform.getRotate();
        }
    });

    /**
     * Stores and marks the layer (flag 256) only on a change, but logs the sampler on every call,
     * including unchanged ones.
     */
    public ObservableProperty<Integer> textureSampler = new ObservableProperty<Integer>(new Predicate<Integer, Integer>() {
        @Override
        public Integer Func1(Integer value) {
            if (state.textureSampler != value) {
                state.textureSampler = value;
                layer.markChanged(true, 256);
                state.setModified(true);
            }
            AppLogger.error("uvtest", "texture sampler:%d", state.textureSampler);
            return state.textureSampler;
        }
    }, new Supplier2<Integer>() {
        @Override
        public Integer get() {
            return state.textureSampler;
        }
    });


    /**
     * Serializable data read and written by every property and setter here; copy and copyWithLayer
     * start by copying it into the destination mesh.
     */
    public MeshTextureState state;
    public boolean initialized = false;
    public final Layer layer;
    public boolean visible = true;


    /**
     * Each animatable holds keyframed data backed by a saved state, and its keyframe animation is
     * created from it and evaluated at the layer's progress. The constructor and setDrawType fill
     * only the pairs belonging to the current draw type.
     */
    public GradientColorAnimatable gradientColorItem;
    public GradientColorKeyframeAnimation gradientColorKeyframe;

    public PointFAnimatable gradientStartItem;
    public PointFKeyframeAnimation gradientStartKeyframe;

    public PointFAnimatable gradientEndItem;
    public PointFKeyframeAnimation gradientEndKeyframe;

    public IntegerAnimatable colorItem;
    public IntegerKeyframeAnimation colorKeyframe;

    /**
     * Renderer used as the texture for draw type 1; its layer's owner is set to this mesh's layer.
     * material is created lazily by getMaterial when it is absent.
     */
    public BaseLayer drawLayer;
    public MaterialObject material;

    /**
     * Held weakly so this mesh does not keep the callback reachable; runCallback resolves it at
     * run time.
     */
    public WeakReference<ActionCallback<MeshItem>> callback;
    public ActionDispatcher<ActionCallback<MeshItem>> callbacks = new ActionDispatcher<ActionCallback<MeshItem>>();

    /**
     * 获取预设角最小限制值
     */
    public static float getMinAngleFor(int meshType) {
        // Ignores meshType and returns -45 for every mesh; together with getMaxAngleFor's 45 it
        // gives updateAngles the range [-45, 45].
        return -45.0F;
    }

    /**
     * 获取预设角最大限制值
     */
    public static float getMaxAngleFor(int meshType) {
    	return  45;
    }

    /**
     * Static entry point for ensureTextureTransform, for callers that hold only a MeshItem
     * reference.
     */
    public static void ensureTransformFor(MeshItem meshItem) {
        meshItem.ensureTextureTransform();
    }

    /**
     * Both constructors add this listener to the layer's time listeners. Only its a callback does
     * work, passing the time to setLayerTime so a nested draw layer follows its owner.
     */
    public final Layer.c0_2 layerListener = new Layer.c0_2() {
        @Override
        public void a(Layer layer, double time) {
            setLayerTime(time);
        }

        @Override
        public void b(Layer layer) {

        }

        @Override
        public void c(Layer layer) {

        }

        @Override
        public void d(Layer layer) {
        }
    };

    /**
     * Builds a mesh from a fresh MeshTextureState with no texture resources. drawType keeps
     * whatever that state starts with until setDrawType or setLayer changes it.
     */
    public MeshItem(int meshId, Layer layer) {
        state = new MeshTextureState(true);
        state.meshId = meshId;
        this.layer = layer;
        layer.getTimeListeners().add(layerListener);
    }

    /**
     * Restores a mesh from saved state: builds the resources for its draw type, then the material,
     * then moves every keyframe to the layer's current progress so the first reads give
     * current-time values, and registers the time listener last.
     */
    public MeshItem(LottieComposition composition, Layer layer, MeshTextureState state) {
        this.state = state;
        this.layer = layer;
        if (getDrawType() == 1) {
            if(state.layerState != null) {
                // The composition rebuilds the nested layer from the saved layerState under the
                // container parent, and its renderer is passed to Sa. If layerState or the
                // renderer is missing, only an error is logged and drawLayer stays null.
                drawLayer = composition.createLayer(layer.getContainerParent(), state.layerState).getRenderer();
                if(drawLayer != null) {
                    layer.getContainerParent().Sa(drawLayer);
                    drawLayer.getLayer().setOwnerLayer(layer);
                } else{
                    AppLogger.error("MeshItem", "failed to get drawlayer");
                }
            } else{
                AppLogger.error("MeshItem", "layerstate is null");
            }
        } else if (getDrawType() == 2) {
            if(state.colorState != null) {
                // Without a saved colorState, colorItem stays null and getColor returns null.
                colorItem = new IntegerAnimatable(layer.a, state.colorState);
                colorKeyframe = (IntegerKeyframeAnimation) colorItem.createAnimation();
            }
        } else if (getDrawType() == 3) {
            // Gradient resources are created only when a gradient color was saved. Missing start
            // and end points default to (0,0) and (0,1), and their new states are written back
            // into state so they persist with the mesh.
            if(state.gradientColorState != null) {
                this.gradientColorItem = new GradientColorAnimatable(layer.a, state.gradientColorState);
                if (state.gradientStartState != null) {
                    this.gradientStartItem = new PointFAnimatable(layer.a, state.gradientStartState);
                } else {
                    this.gradientStartItem = new PointFAnimatable(layer.a, new PointF(0, 0));
                    state.gradientStartState = this.gradientStartItem.getState();
                }

                if (state.gradientEndState != null) {
                    this.gradientEndItem = new PointFAnimatable(layer.a, state.gradientEndState);
                } else {
                    this.gradientEndItem = new PointFAnimatable(layer.a, new PointF(0, 1));
                    state.gradientEndState = this.gradientEndItem.getState();
                }

                gradientColorKeyframe = (GradientColorKeyframeAnimation) gradientColorItem.createAnimation();
                gradientStartKeyframe = (PointFKeyframeAnimation) gradientStartItem.createAnimation();
                gradientEndKeyframe = (PointFKeyframeAnimation) gradientEndItem.createAnimation();
            }
        }

        // A material is restored only when one was saved; otherwise getMaterial creates it on
        // first use.
        if(state.materialObjectState != null) {
            material = new MaterialObject();
            material.setState(layer, this.state.materialObjectState);
        }
        setKeyframeProgress(layer.getCurrentProgress());
        layer.getTimeListeners().add(layerListener);

    }

    /**
     * Goes through getMaterial, so on a mesh without a material this call creates one and flags
     * the state modified.
     */
    public int getTransparencyMode2() {
        return getMaterial().getTransparencyMode();
    }

    /**
     * Reports true as soon as any animatable of the current draw type is non-static. Null
     * animatables count as static, and draw types outside 1 to 3 report false.
     */
    public boolean isAnimated() {

        if (isColorDrawType()) {
            if (colorItem != null && !colorItem.isStatic()) {
                return true;
            }
        }
        
        else if (isGradientDrawType()) {
            if (gradientColorItem != null && !gradientColorItem.isStatic()) {
                return true;
            }

            if(gradientStartItem != null && !gradientStartItem.isStatic()){
                return true;
            }

            if(gradientEndItem != null && !gradientEndItem.isStatic()){
                return true;
            }
        } else if (isLayerDrawType()) {
            // The constructor can leave drawLayer null after logging; such a mesh counts as not
            // animated.
            return drawLayer != null && drawLayer.getLayer().isTimeVarying(false);
        }

        return false;
    }

    /**
     * Errs toward transparency: it returns true whenever opacity can't be established, including
     * an unreadable gradient or an unknown draw type. For a color such as 0x80FF0000, Color.alpha
     * gives 128, so the result is true.
     */
    public boolean hasTransparency() {
        if (isColorDrawType()) {
            Integer color = getColor();
            if(color != null){
                return Color.alpha(color) < 255;
            }else{
                return true; // can not read color at this moment
            }
        } else if (isLayerDrawType()) {
            if (drawLayer instanceof TextRenderLayer) {
                //FIXME compute transparency for this layer type
                return true;
            } else if (drawLayer instanceof ImageRenderLayer) {
                // An image layer drawn below full alpha is transparent; at full alpha the answer
                // falls back to the saved per-image flag.
                if (drawLayer.getAlpha() < 255) {
                    return true;
                }
                return this.state.hasTransparentForImageLayer;
            }
            else {
                return drawLayer.getAlpha() < 255;
            }
        } else if (isGradientDrawType()) {
            GradientColor color = getGradientColor();
            if(color != null) {
                return color.hasAlpha();
            }
        }

        return true;
    }

    public boolean hasTransparentImage(){
        return this.state.hasTransparentForImageLayer;
    }

    public boolean isDoubleSide() {
        return state.isDoubleSideTexture;
    }

    // draw types: 1 layer, 2 color, 3 gradient
    public boolean isColorDrawType() {
        // isInvalidDrawType treats anything outside 1 to 3 as invalid, and setLayer uses 0 for a
        // mesh with no layer.
        return state.drawType == 2;
    }

    public boolean isGradientDrawType(){
        return state.drawType == 3;
    }

    public boolean isLayerDrawType() {
        return state.drawType == 1;
    }

    // meshes 0 and 1 keep their current angle range
    public void updateAngles() {

        // Other meshes get the fixed range written directly into state, bypassing setMinAngle and
        // setMaxAngle, so neither the angle stamp nor the modified flag changes.
        if (this.isMeshType0() || this.isMeshType1()) {
            return;
        }


        state.minAngle = getMinAngleFor(this.getMeshId());
        state.maxAngle = getMaxAngleFor(this.getMeshId());

    }

    public final void ensureTextureTransform(){
        // Creates the transform lazily. The scale, translate and rotate paths call this before
        // reading textureTransform, because a saved or new state can hold null.
        if(state.textureTransform == null){
            state.textureTransform = new TextureTransform();
        }
    }

    public boolean isMeshType1() {
        return state.meshId == 1;
    }

    public boolean isFirstDraw() {
        // True for drawNo 0 or 1, and for any negative value.
        return state.drawNo <= 1;
    }

    public boolean isMeshType3() {
        return state.meshId == 3;
    }

    public boolean isResizeType3() {
        return state.resizeType == 3;
    }

    public boolean isInvalidDrawType() {
        // Valid draw types are exactly 1, 2 and 3; 0 and 4 and above are both invalid.
        return state.drawType <= 0 || state.drawType >= 4;
    }

    public boolean isMeshType0() {
        return state.meshId == 0;
    }

    public boolean isMeshType4() {
        return state.meshId == 4;
    }

    public boolean isMeshType5() {
        return state.meshId == 5;
    }

    public boolean isMeshType2() {
        return state.meshId == 2;
    }

    public boolean shouldRemoveTransparent() {
        return state.removeTransparentForRepeatOrMirror;
    }

    /**
     * Only a mesh with a nested layer reacts: the time is forwarded to that layer, and the state
     * is flagged modified on every call, even when the time repeats.
     */
    public void setLayerTime(double time) {
        if (drawLayer != null) {
            drawLayer.getLayer().shiftTime(time);
            state.setModified(true);
        }
    }

    /**
     * Returns a pooled ARGB_8888 bitmap of the requested size, or null when the current draw type
     * has nothing to render.
     */
    public Bitmap renderBitmap(int width, int height) {
        if(isColorDrawType()) {
            Integer color = getColor();
            if(color == null){
                return null;
            }

            Bitmap bitmap = BitmapPool.obtainArgb8888(width, height);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
            return bitmap;
        } else if(isGradientDrawType()){
            GradientColor color = getGradientColor();
            if(color == null) {
                return null;
            }

            Bitmap bitmap = BitmapPool.obtainArgb8888(width, height);
            Canvas canvas = new Canvas(bitmap);
            PointF start = getGradientStart();
            if(start == null) {
                start = new PointF(0, 0);
            }

            PointF end = getGradientEnd();
            if (end == null) {
                end = new PointF(0, 1);
            }

            // Normalized points are scaled to pixels. With width 200 and height 100 and the
            // default points (0,0) and (0,1), the shader runs from (0,0) to (0,100), a
            // top-to-bottom gradient.
            LinearGradient g = this.getLinearGradient(color, new PointF(start.x * width, start.y * height),
                    new PointF(end.x * width, end.y * height));

            RectF r = new RectF(0, 0, width, height);
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setShader(g);
            canvas.drawRect(r, p);
            return bitmap;
        } else if (drawLayer != null) {
            if(isLayerDrawType()) {
                PerfTracker t = PerfRegistry.getCurrentTracker();
                t.startSection("drawMeshLayer");

                // The layer is rendered at alpha 255 and then fitted into the target size with
                // BitmapUtils.fitCenterTransparent, all inside the "drawMeshLayer" perf section.
                Bitmap layerBitmap = drawLayer.createPartBitmap(255, CancelToken.DEFAULT);
                // The "drawMeshLayer" section is ended before returning when the layer yields no
                // bitmap.
                if(layerBitmap == null) {
                    t.endSection();
                    return null;
                }

                Bitmap b = BitmapUtils.fitCenterTransparent(layerBitmap, width, height);
                t.endSection();
                return b;
            }
        }

        return null;
    }

    /**
     * Uses exact float equality: an unchanged rotation returns false without marking anything, and
     * a change marks the layer with flag 256 and the state modified.
     */
    public boolean setRotate(float rotate) {
        ensureTextureTransform();
        TextureTransform transform = state.textureTransform;
        if (transform.getRotate() == rotate) {
            return false;
        }
        transform.setRotate(rotate);
        AppLogger.error("uvtest", "rotate,z:%f", rotate);
        this.layer.markChanged(true, 256);
        state.setModified(true);
        return true;

    }

    public boolean setScale(float scaleX, float scaleY) {
        // Zero components are replaced before the comparison, so a scale of (0,0) is stored as
        // (0.00001, 0.00001), and setting 0 again is then seen as unchanged and returns false.
        if (scaleX == 0) {
            scaleX = 0.00001f;
        }

        if (scaleY == 0) {
            scaleY = 0.00001f;
        }

        ensureTextureTransform();
        TextureTransform transform = state.textureTransform;
        if (transform.getScale().x == scaleX &&
                transform.getScale().y == scaleY) {
            return false;
        }

        transform.setScale(new PointF(scaleX, scaleY));
        AppLogger.error("uvtest", "scale,x:%f,y:%f", scaleX, scaleY);
        state.setModified(true);
        this.layer.markChanged(true, 256);
        return true;

    }

    /**
     * Detaches the resources of the old draw type and returns them so the caller can restore them:
     * an IntegerAnimatable for 2, an array of color, start and end for 3, the BaseLayer for 1. The old
     * layer is removed from its parent before the new one is added.
     */
    public Object setDrawType(Layer layer, int type, Object item) {

        Object prev = null;
        // Old resources are detached according to the previous type before drawType is
        // overwritten, so prev holds the old type's objects even when the new type is the same.
        if (state.drawType == 2) {
            prev = this.colorItem;
            colorItem = null;
            colorKeyframe = null;
        } else if(state.drawType == 3){
            prev = new Object[]{this.gradientColorItem, this.gradientStartItem, this.gradientEndItem};

            this.gradientColorItem = null;
            this.gradientColorKeyframe = null;

            this.gradientStartItem = null;
            this.gradientStartKeyframe = null;

            this.gradientEndItem = null;
            this.gradientEndKeyframe = null;
        } else if (state.drawType == 1) {
            prev = this.drawLayer;
            if(prev != null){
                layer.getContainerParent().Cd(drawLayer);
            }

            this.drawLayer = null;
        }

        // The type is set before any item is installed; with a null item the mesh ends up with the
        // new type but no resources, so getters such as getColor return null.
        state.drawType = type;

        if (item != null) {
            if (type == 2) {
                this.colorItem = (IntegerAnimatable) item;
                // The new keyframe is moved to the layer's current progress at once, and the state
                // records the animatable's state and id so the choice persists.
                this.colorKeyframe = (IntegerKeyframeAnimation) this.colorItem.createAnimation();
                this.colorKeyframe.setProgress(layer.getCurrentProgress());
                state.colorStateId = this.colorItem.getState().getId();
                state.colorState = this.colorItem.getState();
            } else if (type == 3) {
                Object[] array = (Object[]) item;
                this.gradientColorItem = (GradientColorAnimatable) array[0];
                this.gradientColorKeyframe = (GradientColorKeyframeAnimation) gradientColorItem.createAnimation();

                state.gradientColorState = this.gradientColorItem.getState();
                state.gradientColorId = this.gradientColorItem.getState().getId();

                this.gradientStartItem = (PointFAnimatable) array[1];
                this.gradientStartKeyframe = (PointFKeyframeAnimation) this.gradientStartItem.createAnimation();

                state.gradientStartId = this.gradientStartItem.getState().getId();
                state.gradientStartState = this.gradientStartItem.getState();

                this.gradientEndItem = (PointFAnimatable) array[2];
                this.gradientEndKeyframe = (PointFKeyframeAnimation) this.gradientEndItem.createAnimation();

                state.gradientEndId = this.gradientEndItem.getState().getId();
                state.gradientEndState = this.gradientEndItem.getState();
                float progress = layer.getCurrentProgress();
                this.gradientColorKeyframe.setProgress(progress);
                this.gradientStartKeyframe.setProgress(progress);
                this.gradientEndKeyframe.setProgress(progress);
            } else if(type == 1) {
                // setLayer itself sets drawType to 1, or to 0 if the renderer is null, which
                // overrides the assignment above for this type.
                setLayer(layer, (BaseLayer)item);
            }
        }
        this.getDrawType();
        state.setModified(true);
        layer.markChanged(true, 1);
        return prev;
    }

    /**
     * setDrawType clears drawLayer before calling this, so the Cd call runs only for a direct call
     * that replaces an existing renderer. A null renderer resets drawType to 0 and layerStateId to
     * -1. A non-null one is owned by the layer, moved to the current progress, passed to Sa, and
     * its layer state and id are recorded.
     */
    public void setLayer(Layer layer, BaseLayer bl) {
        onTextureChanged();
        if (this.drawLayer != null) {
            layer.getContainerParent().Cd(this.drawLayer);
        }

        this.drawLayer = bl;
        if (bl != null) {
            bl.getLayer().setOwnerLayer(layer);
        }
        if (this.drawLayer != null) {

            this.setLayerProgress(layer.getCurrentProgress());
            this.state.drawType = 1;
            layer.getContainerParent().Sa(bl);
            state.layerState = this.drawLayer.getLayer().getLayerState();
            state.layerStateId = this.state.layerState.getId();
        } else {
            this.state.drawType = 0;
            state.layerStateId = -1;
        }

        state.setModified(true);
        layer.markChanged(true, 1);
    }

    public void createColorItem(Layer l, int color) {
        // Works only for draw type 2. The first call creates a static animatable at the current
        // progress; later calls write the color at the current keyframe time, as a linear keyframe
        // when the item is already animating or as a plain value otherwise.
        if (state.drawType != 2) {
            return;
        }

        if (colorItem == null) {
            colorItem = new IntegerAnimatable(l.a, color);
            colorKeyframe = (IntegerKeyframeAnimation) colorItem.createAnimation();
            colorKeyframe.setProgress(l.getCurrentProgress());
            state.colorStateId = colorItem.getState().getId();
            state.colorState = colorItem.getState();
            state.setModified(true);

            return;
        }

        if (colorItem.isAnimating()) {
            l.putKeyframe(this.colorItem, color, l.getCurrentKeyframeTime(), Interpolators.LINEAR,
                    Layer.g0, 1);
        } else {
            l.setValueAt(this.colorItem, color, Layer.g0, l.getCurrentKeyframeTime(),
                    1);
        }
        state.setModified(true);
    }

    public void setMaterialType(short value) {
        // getMaterial may create the material here; resources are marked dirty only when the type
        // actually changes.
        MaterialObject mat = getMaterial();
        if (mat.getMaterialType() != value) {
            mat.setMaterialType(value);
            layer.setResourcesDirty(true);
            state.setModified(true);
        }
    }

    public void createGradientEnd(Layer l, PointF v) {
        // Same pattern as createColorItem for the gradient end point; like the color and start
        // variants, a newly created end keyframe is moved to the current progress.
        if (getDrawType() != 3) {
            return;
        }

        if (this.gradientEndItem == null) {
            this.gradientEndItem = new PointFAnimatable(l.a, v);
            this.gradientEndKeyframe = (PointFKeyframeAnimation) this.gradientEndItem.createAnimation();
            state.gradientEndId = this.gradientEndItem.getState().getId();
            state.gradientEndState = this.gradientEndItem.getState();
            state.setModified(true);

            this.gradientEndKeyframe.setProgress(l.getCurrentProgress());
            return;
        }

        if (this.gradientEndItem.isAnimating()) {
            l.putKeyframe(this.gradientEndItem, v, l.getCurrentKeyframeTime(), Interpolators.LINEAR,
                    Layer.g0, 1);
        } else {
            l.setValueAt(this.gradientEndItem, v, Layer.g0, l.getCurrentKeyframeTime(),
                    1);
        }
        state.setModified(true);
    }

    public boolean setMaxAngle(float maxAngle, boolean saveTime) {
        // The stamp is taken before the equality check, so even a no-op records the time when
        // saveTime is set, and the state is flagged modified either way. Lowering max below min
        // drags min down: with min -45, setting max to -60 leaves both at -60.
        if (saveTime) {
            state.angleUpdateStamp = System.currentTimeMillis();
        }
        if (state.maxAngle == maxAngle) {
            state.setModified(true);
            return false;
        }
        state.maxAngle = maxAngle;
        if (maxAngle < getMinAngle()) {
            state.minAngle = maxAngle;
        }
        state.setModified(true);
        return true;
    }

    public void createGradientColor(Layer l, GradientColor v) {
        // Gradient-color counterpart of createGradientEnd, creating the animatable on first use
        // and writing a keyframe or plain value afterwards.
        if (getDrawType() != 3) {
            return;
        }

        if (this.gradientColorItem == null) {
            this.gradientColorItem = new GradientColorAnimatable(l.a, v);
            this.gradientColorKeyframe = (GradientColorKeyframeAnimation) this.gradientColorItem.createAnimation();
            state.gradientColorState = this.gradientColorItem.getState();
            state.gradientColorId = this.gradientColorItem.getState().getId();
            state.setModified(true);

            float progress = l.getCurrentProgress();
            this.gradientColorKeyframe.setProgress(progress);
            return;
        }

        if (this.gradientColorItem.isAnimating()) {
            l.putKeyframe(this.gradientColorItem, v, l.getCurrentKeyframeTime(), Interpolators.LINEAR,
                    Layer.g0, 1);
        } else {
            l.setValueAt(this.gradientColorItem, v, Layer.g0, l.getCurrentKeyframeTime(),
                    1);
        }
        state.setModified(true);
    }

    public boolean setMinAngle(float minAngle, boolean saveTime) {
        // Mirror of setMaxAngle: raising min above max pushes max up, so with max 45, setting min
        // to 50 leaves both at 50.
        if (saveTime) {
            state.angleUpdateStamp = System.currentTimeMillis();
        }

        if (state.minAngle == minAngle) {
            state.setModified(true);
            return false;
        }

        state.minAngle = minAngle;
        if (minAngle > getMaxAngle()) {
            state.maxAngle = minAngle;
        }

        state.setModified(true);

        return true;
    }

    public void createGradientStart(Layer l, PointF v) {
        // Gradient-start counterpart of createGradientEnd, with the same create-or-write
        // behaviour.
        if (getDrawType() != 3) {
            return;
        }

        if (this.gradientStartItem == null) {
            this.gradientStartItem = new PointFAnimatable(l.a, v);
            this.gradientStartKeyframe = (PointFKeyframeAnimation) this.gradientStartItem.createAnimation();
            state.gradientStartId = this.gradientStartItem.getState().getId();
            state.gradientStartState = this.gradientStartItem.getState();
            state.setModified(true);

            float progress = l.getCurrentProgress();
            this.gradientStartKeyframe.setProgress(progress);
            return;
        }

        if (this.gradientStartItem.isAnimating()) {
            l.putKeyframe(this.gradientStartItem, v, l.getCurrentKeyframeTime(), Interpolators.LINEAR,
                    Layer.g0, 1);
        } else {
            l.setValueAt(this.gradientStartItem, v, Layer.g0, l.getCurrentKeyframeTime(),
                    1);
        }

        state.setModified(true);
    }

    public void setCallback(ActionCallback<MeshItem> callback) {
        // Each call replaces the stored reference with a new WeakReference wrapping the given
        // callback.
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Copies the state into dmesh, then copies the angle fields and stamp explicitly. It then
     * installs resources bound to ll through setDrawType: a cloned layer renderer, or animatables
     * copied against ll.a. The previous resources that setDrawType returns for dmesh are discarded
     * here.
     */
    public MeshItem copyWithLayer(final Layer ll, MeshItem dmesh) {

        state.copyTo(dmesh.state, true);
        dmesh.state.angleUpdateStamp = state.angleUpdateStamp;
        dmesh.state.minAngle = this.getMinAngle();
        dmesh.state.maxAngle = this.getMaxAngle();

        // A stamp of 0 means the angles were never set with saveTime, so the target model resets
        // the face for this mesh id.
        if(dmesh.state.angleUpdateStamp == 0){
            ll.getModel3D().resetFace(dmesh.getMeshId());
        }

        if(state.drawType == 1){
            // Setting the destination's type to 1 first makes setDrawType take its type-1 detach
            // branch for whatever drawLayer dmesh holds.
            dmesh.state.drawType = this.getDrawType();
            dmesh.setDrawType(ll, 1, this.drawLayer.getLayer().clone().getRenderer());
        } else if(this.getDrawType() == 2) {
            IntegerAnimatable img = (IntegerAnimatable) this.colorItem.copy(ll.a);
            dmesh.setDrawType(ll, 2, img);
        } else if(this.getDrawType() == 3) {
            Object[] array = new Object[]{
                this.gradientColorItem.copy(ll.a),
                this.gradientStartItem.copy(ll.a),
                this.gradientEndItem.copy(ll.a)
            };
            dmesh.setDrawType(ll, 3, array);
        }

        return dmesh;
    }

    public MaterialObject getMaterial() {
        // Creates the material lazily, binding it to the saved material state or to a fresh state
        // stored back into state. The state is flagged modified only when a material is created.
        if (material != null) {
            return material;
        }

        material = new MaterialObject();
        if (state.materialObjectState == null) {
            MaterialObjectState s = new MaterialObjectState();
            material.setState(this.layer, s);
            state.materialObjectState = s;
        } else {
            material.setState(layer, state.materialObjectState);
        }
        state.setModified(true);
        return material;
    }

    public short getMaterialType2() {
        return (short) getMaterial().getMaterialType();
    }

    public float getMaxAngle() {
        return state.maxAngle;
    }

    public int getMeshId() {
        return state.meshId;
    }

    public float getMinAngle() {
        return state.minAngle;
    }

    public void setKeyframeProgress(float s) {
        // Moves every existing keyframe and the nested layer to progress s; null keyframes
        // belonging to other draw types are skipped.
        if (this.colorKeyframe != null) {
            this.colorKeyframe.setProgress(s);
        }

        if(this.gradientColorKeyframe != null){
            this.gradientColorKeyframe.setProgress(s);
        }

        if(this.gradientStartKeyframe != null){
            this.gradientStartKeyframe.setProgress(s);
        }

        if(this.gradientEndKeyframe != null){
            this.gradientEndKeyframe.setProgress(s);
        }
        setLayerProgress(s);
    }

    /**
     * Like copyWithLayer, but binds the copied resources to this mesh's own layer, passes false to
     * copyTo, and neither copies the angle fields nor resets the face.
     */
    public MeshItem copy(MeshItem dmesh) {
        state.copyTo(dmesh.state, false);

        Layer ll = this.layer;
        if (state.drawType == 1) {
            dmesh.state.drawType = this.getDrawType();
            dmesh.setDrawType(ll, 1, this.drawLayer.getLayer().clone().getRenderer());
        } else if (this.getDrawType() == 2) {
            IntegerAnimatable img = (IntegerAnimatable) this.colorItem.copy(ll.a);
            dmesh.setDrawType(ll, 2, img);
        } else if (this.getDrawType() == 3) {
            Object[] array = new Object[] {
                    this.gradientColorItem.copy(ll.a),
                    this.gradientStartItem.copy(ll.a),
                    this.gradientEndItem.copy(ll.a)
            };
            dmesh.setDrawType(ll, 3, array);
        }
        return dmesh;
    }

    public void setResizeType(int resizeType) {
        // Unlike most setters, a change also flags the layer itself modified, in addition to
        // marking it changed with flag 1.
        if (state.resizeType != resizeType) {
            state.resizeType = resizeType;
            onTextureChanged();
            state.setModified(true);
            layer.setModified(true);
            layer.markChanged(true, 1);
        }
    }

    public void runCallback() {
        // No callback runs while preview caching is off or the composition is playing.
        if (layer.getComposition().isPreviewCacheOff() || layer.getComposition().isPlaying()) {
            return;
        }

        if(callback != null) {
            AppUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    // The weak reference is resolved inside the runnable; if the callback has been
                    // collected by then, nothing runs.
                    ActionCallback<MeshItem> callback = MeshItem.this.callback.get();
                    if (callback != null) {
                        callback.doAction(MeshItem.this);
                    }
                }
            });
        }
    }

    public int getDrawNo() {
        return state.drawNo;
    }

    public void setLayerProgress(float s){
        if(this.drawLayer != null){
            this.drawLayer.setProgress(s);
        }
    }

    public Integer getColor() {
        // Returns the keyframe's value as of its last setProgress, or null when no color
        // animatable exists.
        if(colorItem == null) {
            return null;
        }

        return colorKeyframe.getValue();
    }

    public int getDrawType() {
        return state.drawType;
    }

    public int getResizeType() {
        return state.resizeType;
    }

    public float getTextureScaleFactor(){
        return state.textureScaleFactor;
    }

    public void setTextureScaleFactor(float scale){
        // Only an actual change counts, and this setter flags the state but does not mark the
        // layer changed.
        if(scale != state.textureScaleFactor) {
            state.textureScaleFactor = scale;
            onTextureChanged();
            state.setModified(true);
        }
    }


    public int getMeshTypeCode() {
        // Maps mesh ids 0 to 5 to buffer slots from ModelBuffersKt. Any other id, such as 7, logs
        // an error and falls back to the position slot, the same slot as id 0.
        if (isMeshType0()) {
            return ModelBuffersKt.getPositionSlot();
        } else if (isMeshType1()) {
            return ModelBuffersKt.getNormalSlot();
        } else if (isMeshType4()) {
            return ModelBuffersKt.getUvSlot();
        } else if (isMeshType5()) {
            return ModelBuffersKt.getColorSlot();
        } else if(isMeshType2()){
            return ModelBuffersKt.getTangentSlot();
        } else if (isMeshType3()) {
            return ModelBuffersKt.getIndexSlot();
        }

        AppLogger.error("MeshItem", "invalid meshtype");
        return ModelBuffersKt.getPositionSlot();
    }

    public Object getItem() {
        // Returns the current resources in the same shape that setDrawType accepts as item and
        // returns as prev: the color animatable, a color/start/end array, or the renderer; invalid
        // types give null.
        if(getDrawType() == 2) {
            return this.colorItem;
        }

        if(getDrawType() == 3) {
            return new Object[] {gradientColorItem, gradientStartItem, gradientEndItem};
        }

        if(getDrawType() == 1) {
            return this.drawLayer;
        }

        return null;
    }

    public PointF getGradientEnd() {
        // Null when no end keyframe exists; renderBitmap substitutes (0,1) in that case.
        if(gradientEndKeyframe != null) {
            return gradientEndKeyframe.getValue();
        }

        return null;
    }

    public boolean setTransparencyMode(int transparencyMode) {
        // Relies on the material's setter to report whether the mode changed; only then are the
        // state and layer marked. getMaterial may create the material first.
        if (getMaterial().setTranparencyMode(transparencyMode)) {
            state.setModified(true);
            layer.markChanged(true, 1);

            return true;
        }

        return false;
    }

    public void setUseTwoSidePassRender(boolean useTwoSidePassRender) {
        // Only an actual change flags the state and marks the layer with flag 1.
        if (state.useTwoSidePassRender != useTwoSidePassRender) {
            state.useTwoSidePassRender = useTwoSidePassRender;
            state.setModified(true);

            layer.markChanged(true, 1);
        }
    }

    public GradientColor getGradientColor(){
        // Null when no gradient keyframe exists, which renderBitmap and hasTransparency treat as
        // nothing to render and as transparent.
        if(this.gradientColorKeyframe != null) {
            return this.gradientColorKeyframe.getValue();
        }

        return null;
    }

    /**
     * Same pattern as setScale but without the zero guard: exact equality on both components
     * returns false; otherwise the layer is marked with flag 256 and the state modified.
     */
    public boolean setTranslate(float translateX, float translateY) {
        ensureTextureTransform();
        TextureTransform transform = state.textureTransform;
        if (transform.getTranslate().x == translateX && transform.getTranslate().y == translateY) {
            return false;
        }

        transform.setTranslate(new PointF(translateX, translateY));

        AppLogger.error("uvtest", "translate,x:%f,y:%f", translateX, translateY);
        state.setModified(true);

        this.layer.markChanged(true, 256);

        return true;
    }

    /**
     * The last inputs to getLinearGradient, kept so an unchanged gradient reuses the shader in
     * cachedGradient.
     */
    public LinearGradient cachedGradient;
    public GradientColor lastColor;
    public PointF lastStart, lastEnd;
    public LinearGradient getLinearGradient(GradientColor color, PointF start, PointF end) {
        // A new shader is built only when none is cached or any input differs by equals.
        // renderBitmap passes fresh PointF objects each time, so the points are compared by value.
        // CLAMP extends the end colors beyond the start and end points.
        if(cachedGradient == null || !(color.equals(this.lastColor) && start.equals(this.lastStart) && end.equals(this.lastEnd))) {
            this.lastColor = color;
            this.lastStart = start;
            this.lastEnd = end;
            cachedGradient = new LinearGradient(start.x, start.y, end.x, end.y, color.colors, color.positions, Shader.TileMode.CLAMP);
        }
        return cachedGradient;
    }

    public PointF getGradientStart() {
        // Null when no start keyframe exists; renderBitmap substitutes (0,0) in that case.
        if(gradientStartKeyframe != null) {
            return gradientStartKeyframe.getValue();
        }

        return null;
    }

    public boolean getUseTwoSidePassRender() {
        return state.useTwoSidePassRender;
    }

}
