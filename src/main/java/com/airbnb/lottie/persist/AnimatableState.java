/*
 * Stores one animatable property for persistence: a default value, an ordered list of
 * KeyframeState entries and flags for whether the property is animated. A short tag such as a_i or
 * a_pf records the value type. It is kept in shortNameOfVForJson and refreshed by onPrepareSave
 * through AnimateStateUtils, so that createAnimatableValueWithState can pick the matching runtime
 * animatable wrapper after loading. The animateStateItems table pairs each value class with its
 * tag and with the Gson Type used to deserialize an AnimatableState of that class. Keyframe
 * mutations lock on the instance and raise the modified flag, while copyTo and clone clone the
 * keyframe states one by one.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.AnchorPointAnimatable;
import app.animation.animatable.FloatArrayAnimatable;
import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.GradientColorAnimatable;
import app.animation.animatable.IntArrayAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.animation.animatable.PerspectiveAnimatable;
import app.animation.animatable.Point3DAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.animation.animatable.ShapeValue;
import app.animation.animatable.SkewValue;
import app.animation.animatable.AnimateStateUtils;
import app.animation.animatable.DocumentValue;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.AnimateStateItem;

import android.graphics.PointF;
import android.text.TextUtils;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.content.CircleShapeData;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.content.RectShapeData;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.AppLogger;
import app.util2.ListUtils;

import layout.ae.persist.BaseState;
import layout.ae.persist.IStateParent;

import org.nustaq.serialization.annotations.Version;

import app.lottie.LayerInfo;

/**
 * 用于状态存储的可动画值
 */

public class AnimatableState<V> extends BaseState implements IStateParent {
    static final String TAG = "AnimatableState";
    public V defaultValue;
    /**
     * FST version marker: the field was added to the serialized form at version 3.
     */
    @Version(3)
    public boolean isAnimated;
    /**
     * The list is ordered by index; callers choose the insertion and removal positions, and equals
     * compares it element by element.
     */
    public List<KeyframeState<V>> keyframeStates = new ArrayList<>();
    /**
     * Gson TypeTokens keep the full generic type that erasure would otherwise lose, so JSON can be
     * read back as an AnimatableState of the right element type.
     */
    public static final Type intAnimateStateType = new TypeToken<AnimatableState<Integer>>() {
    }.getType();
    public static final Type pointFAnimateStateType = new TypeToken<AnimatableState<PointF>>() {
    }.getType();
    public static final Type gradientColorAnimateStateType = new TypeToken<AnimatableState<GradientColor>>() {
    }.getType();
    public static final Type point3dAnimateStateType = new TypeToken<AnimatableState<Point3D>>() {
    }.getType();

    public static final Type mutilpleCubicShapeAnimateStateType = new TypeToken<AnimatableState<MutipleCubicShapeDatas>>() {
    }.getType();

    public static final Type imageShapeAnimateStateType = new TypeToken<AnimatableState<ImageMaskShapeData>>() {
    }.getType();
    public static final Type circleShapeAnimateStateType = new TypeToken<AnimatableState<CircleShapeData>>() {
    }.getType();
    public static final Type rectShapeAnimateStateType = new TypeToken<AnimatableState<RectShapeData>>() {
    }.getType();
    public static final Type intarrayAnimateStateType = new TypeToken<AnimatableState<int[]>>() {}.getType();

    public static final Type floatarrayAnimateStateType = new TypeToken<AnimatableState<float[]>>() {}.getType();

    /**
     * Holds a tag from animateStateItems; createAnimatableValueWithState fills it lazily when it
     * is empty, and onPrepareSave recomputes it each time it runs.
     */
    @Version(14)
    public String shortNameOfVForJson;
    @Version(42)
    public boolean isContiousKeyframe = true;
    /**
     * Lookup table of value class, short tag and deserialization Type. Tags listed here that have
     * no branch in createAnimatableValueWithState, such as a_l and a_db, reach its
     * IllegalArgumentException.
     */
    public static AnimateStateItem[] animateStateItems = new AnimateStateItem[]{new AnimateStateItem(Integer.class, "a_i", intAnimateStateType),
            new AnimateStateItem(Long.class, "a_l", new TypeToken<AnimatableState<Long>>() {
            }.getType())
            , new AnimateStateItem(Float.class, "a_f", new TypeToken<AnimatableState<Float>>() {
    }.getType()),
            new AnimateStateItem(Double.class, "a_db", new TypeToken<AnimatableState<Double>>() {
            }.getType()),
            new AnimateStateItem(PointF.class, "a_pf", pointFAnimateStateType),
            new AnimateStateItem(AnchorPoint.class, "a_apt", new TypeToken<AnimatableState<AnchorPoint>>() {
            }.getType()),
            new AnimateStateItem(SkewXY.class, "a_skew", new TypeToken<AnimatableState<SkewXY>>() {
            }.getType()),
            new AnimateStateItem(PerspectiveValue.class, "a_perspective", new TypeToken<AnimatableState<PerspectiveValue>>() {
            }.getType()),
            new AnimateStateItem(GradientColor.class, "a_grcolor", gradientColorAnimateStateType),
            new AnimateStateItem(DocumentData.class, "a_dd", new TypeToken<AnimatableState<DocumentData>>() {
            }.getType()),
            new AnimateStateItem(int[].class, "a_ia", intarrayAnimateStateType),
            new AnimateStateItem(Point3D.class, "a_p3d", point3dAnimateStateType), new AnimateStateItem(MutipleCubicShapeDatas.class, "a_mcs", mutilpleCubicShapeAnimateStateType),
            new AnimateStateItem(ImageMaskShapeData.class, "a_imageshape", imageShapeAnimateStateType),
            new AnimateStateItem(CircleShapeData.class, "a_circleshape", circleShapeAnimateStateType),
            new AnimateStateItem(RectShapeData.class, "a_rectshape", rectShapeAnimateStateType),
            new AnimateStateItem(float[].class, "a_fa", floatarrayAnimateStateType)
    };

    public AnimatableState() {
    }

    public AnimatableState(long id) {
        super(id);
    }

    /**
     * Only PerspectiveValue instances are duplicated, through their copy constructor; every other
     * value, including arrays and points, comes back as the same reference and stays shared
     * between source and copy.
     */
    private static <T> T copyPerspectiveValue(T value) {
        if (value instanceof PerspectiveValue) {
            return (T) new PerspectiveValue((PerspectiveValue) value);
        }
        return value;
    }

    //增加一个关键帧
    public void addKeyframe(Keyframe<V> keyframe, int insertIndex) {
        // Uses the same monitor as clearAll, removeKeyframe and setAnimated, so these updates do
        // not interleave. The list stores keyframe.getState() rather than the Keyframe itself, and
        // insertIndex must lie in 0..size or ArrayList throws IndexOutOfBoundsException.
        synchronized (this) {
            keyframeStates.add(insertIndex, keyframe.getState());
            setModified(true);
        }
    }

    public void clearAll() {
        synchronized (this) {
            keyframeStates.clear();
            setModified(true);
        }
    }

    @Override public boolean containState(BaseState state) {
        // Only KeyframeState arguments can match, and membership uses KeyframeState.equals, so an
        // equal but distinct state also counts as contained.
        if (state instanceof KeyframeState) {
            return keyframeStates.contains(state);
        }
        return false;
    }

    /**
     * 复制数据
     */
    @Override
    public void copyTo(BaseState dst, boolean ignoreLink) {
        super.copyTo(dst, ignoreLink);
        AnimatableState dstState = (AnimatableState) dst;
        // The default value is shared with the destination unless it is a PerspectiveValue.
        dstState.defaultValue = copyPerspectiveValue(defaultValue);
        dstState.isAnimated = isAnimated;
        dstState.shortNameOfVForJson = shortNameOfVForJson;
        dstState.isContiousKeyframe = isContiousKeyframe;
        // A null source list leaves the destination's list as it was. Otherwise clones are
        // appended without clearing that list, so copying onto a state that already holds
        // keyframes leaves both sets in it; clone avoids this by starting from an empty list.
        if (keyframeStates != null) {
            if (dstState.keyframeStates == null) {
                dstState.keyframeStates = new ArrayList<>();
            }
            for (int i = 0; i < keyframeStates.size(); i++) {
                // cloneState gives the destination its own keyframe objects, and the start and end
                // values also pass through copyPerspectiveValue.
                KeyframeState state = keyframeStates.get(i).cloneState();
                //需要拷贝仿射矩阵
                state.startValue = copyPerspectiveValue(state.startValue);
                state.endValue = copyPerspectiveValue(state.endValue);
                dstState.keyframeStates.add(state);
            }
        }
    }

    /**
     * Picks the runtime wrapper purely from the tag, not from the value classes. The tag is
     * derived from the state only while it is empty, so a stored tag wins over the current
     * content.
     */
    public AnimatableValue createAnimatableValueWithState(LayerInfo layerInfo) {
        if (TextUtils.isEmpty(shortNameOfVForJson)) {
            shortNameOfVForJson = AnimateStateUtils.getShortNameOf(this);
        }
        if (TextUtils.equals("a_i", shortNameOfVForJson)) {
            return new OpacityAnimatable(layerInfo, (AnimatableState<Integer>) this);
        } else if (TextUtils.equals("a_f", shortNameOfVForJson)) {
            return new FloatAnimatable(layerInfo, (AnimatableState<Float>) this);
        } else if (TextUtils.equals("a_pf", shortNameOfVForJson)) {
            return new PointFAnimatable(layerInfo, (AnimatableState<PointF>) this);
        } else if (TextUtils.equals("a_apt", shortNameOfVForJson)) {
            return new AnchorPointAnimatable(layerInfo, (AnimatableState<AnchorPoint>) this);
        } else if (TextUtils.equals("a_skew", shortNameOfVForJson)) {
            return new SkewValue(layerInfo, (AnimatableState<SkewXY>) this);
        } else if (TextUtils.equals("a_perspective", shortNameOfVForJson)) {
            return new PerspectiveAnimatable(layerInfo, (AnimatableState<PerspectiveValue>) this);
        } else if (TextUtils.equals("a_grcolor", shortNameOfVForJson)) {
            return new GradientColorAnimatable(layerInfo, (AnimatableState<GradientColor>) this);
        } else if (TextUtils.equals("a_dd", shortNameOfVForJson)) {
            return new DocumentValue(layerInfo, (AnimatableState<DocumentData>) this);
        } else if (TextUtils.equals("a_ia", shortNameOfVForJson)) {
            return new IntArrayAnimatable(layerInfo, (AnimatableState<int[]>) this);
        } else if (TextUtils.equals("a_fa", shortNameOfVForJson)) {
            return new FloatArrayAnimatable(layerInfo, (AnimatableState<float[]>) this);
        } else if (TextUtils.equals("a_p3d", shortNameOfVForJson)) {
            return new Point3DAnimatable(layerInfo, (AnimatableState<Point3D>) this);
        } else if (TextUtils.equals("a_mcs", shortNameOfVForJson) || TextUtils.equals("a_imageshape", shortNameOfVForJson) || TextUtils.equals("a_circleshape", shortNameOfVForJson) || TextUtils.equals("a_rectshape", shortNameOfVForJson)) {
            Layer layer = (Layer) layerInfo.getLayer();
            return new ShapeValue<>(layer, (AnimatableState<IShapeData>) this);
        } else {
            throw new IllegalArgumentException("unsupport class:" + shortNameOfVForJson);
        }
    }

    /**
     * Compares, in order, the base state, the default value, the tag and the keyframe lists, and
     * logs the first mismatch through AppLogger. isAnimated and isContiousKeyframe take no part in
     * the comparison.
     */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnimatableState)) {
            AppLogger.error(TAG, "o is animatestate");
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        AnimatableState other = (AnimatableState) o;

        if (defaultValue == null && other.defaultValue != null) {
            AppLogger.error(TAG, "defaultvalue is not equal,one is null");
            return false;
        } else if (defaultValue != null && defaultValue.getClass().isArray()) {
            if (defaultValue instanceof int[]) {
                if (!Arrays.equals((int[]) defaultValue, (int[]) other.defaultValue)) {
                    AppLogger.error(TAG, "int []defaultvalue is not equal");
                    return false;
                }
            } else if (defaultValue instanceof float[]) {
                if (!Arrays.equals((float[]) defaultValue, (float[]) other.defaultValue)) {
                    AppLogger.error(TAG, "float [] defaultvalue is not equal");
                    return false;
                }
            } else if (defaultValue.getClass().isArray()) {
                if (!Arrays.equals((Object[]) defaultValue, (Object[]) other.defaultValue)) {
                    AppLogger.error(TAG, "object []defaultvalue is not equal");
                    return false;
                }
            }
        } else if (defaultValue != null ? !defaultValue.equals(other.defaultValue) : other.defaultValue != null) {
            AppLogger.error(TAG, "defaultvalue is not equal,one:%s,that:%s", defaultValue != null ? defaultValue.toString() : "null", other.defaultValue != null ? other.defaultValue.toString() : "null");
            return false;
        }

        if (!TextUtils.equals(shortNameOfVForJson, other.shortNameOfVForJson)) {
            AppLogger.error(TAG, "shotname is not equal");
            return false;
        }

        // If one list is null and the other is not, the states differ. The loop that follows
        // is skipped when both lists are null.
        if ((keyframeStates == null && other.keyframeStates != null) || (keyframeStates != null && other.keyframeStates == null)) {
            AppLogger.error(TAG, "keyframestate is null but that is not");
            return false;
        }
        // Sizes are checked before the loop so that other.keyframeStates.get(i) stays in range.
        if (keyframeStates != null && keyframeStates.size() != other.keyframeStates.size()) {
            return false;
        }
        for (int i = 0; keyframeStates != null && i < keyframeStates.size(); i++) {
            if (!keyframeStates.get(i).equals(other.keyframeStates.get(i))) {
                AppLogger.error(TAG, "keyframe is not equal");
                return false;
            }
        }

        return true;
    }

    /**
     * Only the base hash and the default value are mixed in. Leaving out keyframes and the tag
     * keeps equal states hashing equally, while states that differ only in keyframes collide.
     */
    @Override public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + KeyframeState.valueHash(defaultValue);
        return result;
    }

    //判断当前值的类型
    public boolean isType(Class classType) {
        // Looks only at the first keyframe's start value and matches its exact class, so a
        // subclass of classType, an empty list or a null start value all give false.
        return keyframeStates != null && keyframeStates.size() > 0 && keyframeStates.get(0).startValue != null && keyframeStates.get(0).startValue.getClass().equals(classType);
    }

    @Override public void onPrepareSave() {
        super.onPrepareSave();
        // Overwrites any stored tag so that the saved tag reflects the current content.
        shortNameOfVForJson = AnimateStateUtils.getShortNameOf(this);
    }

    //去除某个关键帧
    public void removeKeyframe(int newIndex) {
        synchronized (this) {
            // The removed keyframe is discarded; an index outside 0..size-1 throws
            // IndexOutOfBoundsException.
            KeyframeState keyframe = keyframeStates.remove(newIndex);
            setModified(true);
        }
    }

    //是否动画值
    public void setAnimated(boolean animated) {
        synchronized (this) {
            // Modified is raised only on an actual change, so repeated calls with the same value
            // leave the modified flag as it was.
            if (isAnimated != animated) {
                isAnimated = animated;
                setModified(true);
            }
        }
    }

    @Override public String toString() {
        return "AnimatableState{" +
                ", defaultValue=" + defaultValue +
                ", isAnimated=" + isAnimated +
                ", keyframeStates=" + ListUtils.join(keyframeStates) +
                ", id=" + id +
                ", modified=" + modified +
                '}';
    }


    @Override
    public AnimatableState<V> clone() {
        // Uses the no-argument constructor and then copyTo with ignoreLink false. Because the new
        // instance starts with an empty list, copyTo's appending yields exactly the source's
        // keyframes, and the result is a plain AnimatableState even when called on a subclass.
        AnimatableState<V> state = new AnimatableState<>();
        copyTo(state, false);
        return state;
    }
}
