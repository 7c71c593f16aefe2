/*
 * Animates shape geometry of five IShapeData kinds into a Path, and picks the concrete animatable
 * subclass for a given shape kind. Three factories start from a single data item, a persisted
 * AnimatableState, or a keyframe list. Each factory inspects the data type, or the first
 * keyframe's start value, and dispatches to the matching subclass; it uses this class itself only
 * for image-mask data. Numeric shape-type codes 1 to 5 map both ways between data classes and
 * TypeTokens for states. Keyframes created here are ShapeKeyframe instances tied to the owning
 * Layer, and new keyframe data is normalized to the layer's screen size before it is stored.
 */
package app.animation.animatable;

import android.graphics.Path;

import app.lottie.LayerInfo;
import app.util2.ListUtils;
import com.airbnb.lottie.model.content.CircleShapeData;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.content.RectShapeData;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.CubicShapeData;
import com.airbnb.lottie.persist.ImageMaskShapeData;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.MutipleCubicShapeDatas;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ShapeKeyframe;
import com.google.gson.reflect.TypeToken;
import com.elrirel.data.MySize;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShapeValue<T extends IShapeData> extends BaseAnimatableValue<T, Path> {

    /**
     * The subclass is chosen from the runtime class of data. Null data or an unlisted type throws
     * IllegalArgumentException.
     */
    public static <T extends IShapeData> ShapeValue createFromData(Layer layer, T data) {
        ShapeValue v = null;
        if (data == null) {
            throw new IllegalArgumentException("data of shapevalue is null");
        }
        if (data instanceof RectShapeData) {
            v = new ShapePathAnimatable(layer, data);
        } else if (data instanceof CircleShapeData) {
            v = new ShapeDataAnimatable(layer, data);
        } else if (data instanceof CubicShapeData) {
            v = new ShapeAnimatable(layer, data);
        } else if (data instanceof MutipleCubicShapeDatas) {
            v = new PathDataAnimatable(layer, data);
        } else if (data instanceof ImageMaskShapeData) {
            v = new ShapeValue(layer, data);
        } else {
            throw new IllegalArgumentException("invalid shapedata type : " + data.getClass().toString());
        }
        return v;
    }

    /**
     * When the state has no default value, the first keyframe state's start value decides the
     * subclass. A state with neither a default nor any keyframe is therefore rejected.
     */
    public static <T extends IShapeData> ShapeValue createFromState(Layer layer, AnimatableState<T> state) {
        ShapeValue v = null;
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        }
        IShapeData defValue = state.defaultValue;
        List<KeyframeState<T>> keyframes = state.keyframeStates;
        if (defValue == null) {
            if (keyframes == null || keyframes.size() < 1) {
                throw new IllegalArgumentException("keyframestate is null for shapevalue");
            }
            defValue = keyframes.get(0).getStartValue();
        }
        if (defValue instanceof RectShapeData) {
            v = new ShapePathAnimatable(layer, state);
        } else if (defValue instanceof CircleShapeData) {
            v = new ShapeDataAnimatable(layer, state);
        } else if (defValue instanceof CubicShapeData) {
            v = new ShapeAnimatable(layer, state);
        } else if (defValue instanceof MutipleCubicShapeDatas) {
            v = new PathDataAnimatable(layer, state);
        } else if (defValue instanceof ImageMaskShapeData) {
            v = new ShapeValue(layer, state);
        } else {
            throw new IllegalArgumentException("invalid shapedata type : " + defValue.getClass().toString());
        }
        return v;
    }

    /**
     * Only the first keyframe's start value is inspected; the rest are not checked. An empty list
     * throws IllegalArgumentException.
     */
    public static <T extends IShapeData> ShapeValue createFromKeyframes(List<Keyframe<T>> keyframesList) {
        ShapeValue v = null;
        List<Keyframe<T>> keyframes = keyframesList;
        if (keyframes.size() < 1) {
            throw new IllegalArgumentException("keyframes is null");
        }
        IShapeData defValue = keyframes.get(0).getStartValue();
        if (defValue instanceof RectShapeData) {
            v = new ShapePathAnimatable(keyframes);
        } else if (defValue instanceof CircleShapeData) {
            v = new ShapeDataAnimatable(keyframes);
        } else if (defValue instanceof CubicShapeData) {
            v = new ShapeAnimatable(keyframes);
        } else if (defValue instanceof MutipleCubicShapeDatas) {
            v = new PathDataAnimatable(keyframes);
        } else if (defValue instanceof ImageMaskShapeData) {
            v = new ShapeValue(keyframes);
        } else {
            throw new IllegalArgumentException("invalid shapedata type : " + defValue.getClass().toString());
        }
        return v;
    }

    /**
     * Wraps the data in a single ShapeKeyframe, then records the layer and sets this value as each
     * keyframe's owner; the owner can only be set once this(...) has produced the object.
     */
    public ShapeValue(Layer layer, T byteData) {
        this(ListUtils.listOf(new ShapeKeyframe<T>(layer, byteData)));
        this.layer = layer;
        for (Keyframe<T> keyframe : getKeyframes()) {
            keyframe.setOwner(this);
        }
    }

    public ShapeValue(List<Keyframe<T>> keyframes) {
        super(keyframes);
    }

    /**
     * The base constructor receives layer.a and builds keyframes from the state; the Layer itself
     * is stored afterwards for keyframe migration and static resets.
     */
    public ShapeValue(Layer layer, AnimatableState<T> state) {
        super(layer.a, state);
        this.layer = layer;
    }


    /**
     * Codes match getShapeType: 1 rect, 2 circle, 3 cubic, 4 multiple cubic, 5 image mask. The
     * anonymous TypeToken subclasses keep the generic argument available at runtime. Any other
     * code throws.
     */
    public static Type getTypeToken(int shapeType) {
        Type t = null;
        if (shapeType == 1) {
            t = new TypeToken<AnimatableState<RectShapeData>>() {
            }.getType();
        } else if (shapeType == 2) {
            t = new TypeToken<AnimatableState<CircleShapeData>>() {
            }.getType();
        } else if (shapeType == 3) {
            t = new TypeToken<AnimatableState<CubicShapeData>>() {
            }.getType();
        } else if (shapeType == 4) {
            t = new TypeToken<AnimatableState<MutipleCubicShapeDatas>>() {
            }.getType();
        } else if (shapeType == 5) {
            t = new TypeToken<AnimatableState<ImageMaskShapeData>>() {
            }.getType();
        } else {
            throw new IllegalArgumentException("invalid shapedata value : " + shapeType);
        }

        return t;
    }

    /**
     * Returns the code that getTypeToken accepts for the same class, so the two mappings stay in
     * step; unlisted classes throw.
     */
    public static int getShapeType(IShapeData data) {
        int shapetype = -1;
        if (data instanceof RectShapeData) {
            shapetype = 1;
        } else if (data instanceof CircleShapeData) {
            shapetype = 2;
        } else if (data instanceof CubicShapeData) {
            shapetype = 3;
        } else if (data instanceof MutipleCubicShapeDatas) {
            shapetype = 4;
        } else if (data instanceof ImageMaskShapeData) {
            shapetype = 5;
        } else {
            throw new IllegalArgumentException("invalid shapedata type : " + data.getClass().toString());
        }

        return shapetype;
    }

    /**
     * Every keyframe is cast to ShapeKeyframe and cloned onto the new layer. The copy is then
     * rebuilt through createFromKeyframes, so its subclass is chosen by the first keyframe's data
     * type rather than by this object's class.
     */
    public AnimatableValue<T, Path> copy(LayerInfo newLayer) {
        List createKeyframes = new ArrayList<>(keyframes.size());
        for (Keyframe<T> keyframe : keyframes) {
            ShapeKeyframe copyNew = (ShapeKeyframe) ((ShapeKeyframe) keyframe).clone(newLayer);
            createKeyframes.add(copyNew);
        }
        ShapeValue copyKeyframes = createFromKeyframes(createKeyframes);
        syncAnimatedTo(copyKeyframes);

        return copyKeyframes;
    }

    @Override
    public Keyframe<T> createKeyframe(LayerInfo layer, T byteData, InterpolatorItem easeItem, double frame) {
        // layer must wrap a Layer; any other object fails with ClassCastException.
        Layer rawLayer = (Layer) layer.getLayer();
        // shape data is stored normalized to the layer size
        if (!byteData.isNormalized()) {
            // normalize is applied to byteData itself before it is passed on. Already-normalized
            // data is skipped so it is not scaled a second time.
            MySize size = rawLayer.getScreenContext().getSize();
            byteData.normalize(size.width, size.height);
        }
        // The base class builds a plain keyframe from the easing and frame, and that keyframe is
        // then wrapped in a ShapeKeyframe bound to the raw Layer.
        Keyframe<T> tKeyframe = super.createKeyframe(rawLayer.a, byteData, easeItem, frame);
        return new ShapeKeyframe<T>(rawLayer, tKeyframe);
    }

    /**
     * Asks each ShapeKeyframe to migrate against the stored layer and returns true if at least one
     * returned true. The loop does not stop early, so every keyframe is visited. An empty or null
     * list, or one with no shape keyframes, yields false.
     */
    public boolean migrateKeyframes() {
        List<Keyframe<T>> lst = getKeyframes();
        boolean rerun = false;
        if (lst != null && lst.size() > 0) {
            for (Keyframe<T> keyframe : lst) {
                if (keyframe instanceof ShapeKeyframe) {
                    ShapeKeyframe dk = (ShapeKeyframe) keyframe;
                    if (dk.migrate(layer)) {
                        rerun = true;
                    }
                }
            }
        }
        return rerun;
    }


    @Override
    public void syncAnimatedTo(BaseAnimatableValue<T, Path> dst) {
        super.syncAnimatedTo(dst);
        // The source's default shape is cloned so the destination does not share it; a null
        // default stays null.
        IShapeData sdata = (IShapeData) state.defaultValue;
        IShapeData savedSdata = sdata == null ? null : sdata.clone();
        // the copied default value keeps the source's normalized and closed flags
        if (savedSdata != null) {
            savedSdata.setNormalized(sdata.isNormalized());
            savedSdata.setClose(sdata.isClosed());
        }
        dst.state.defaultValue = savedSdata;
        // The continuous-keyframe flag is mirrored along with the default value.
        dst.state.isContiousKeyframe = this.state.isContiousKeyframe;
    }

    @Override
    public Keyframe<T> createKeyframeFromState(LayerInfo layer, KeyframeState<T> ks) {
        Layer rawLayer = (Layer) layer.getLayer();
        // Keyframes restored from state get this value as owner, as the data constructor does.
        return new ShapeKeyframe<T>(rawLayer, this, ks);
    }

    @Override
    public void resetToSingleStaticValue() {
        // Builds a keyframe from the state's default value on the composition's layer, which must
        // be a Layer, and inserts it at index 0.
        Layer layer = (Layer) getComposition().getLayer();
        T sdata = (T) state.defaultValue;
        ShapeKeyframe kframe = new ShapeKeyframe<T>(layer, sdata);
        insertKeyframe(kframe, 0);
    }

    /**
     * Owning layer, set by the data and state constructors; the list constructor leaves it unset.
     */
    public Layer layer;

    @Override
    public com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<T, Path> createAnimation() {
        return new com.airbnb.lottie.animation.keyframe.ShapePathKeyframeAnimation<T>(this);
    }
}
