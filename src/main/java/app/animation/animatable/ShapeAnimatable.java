/*
 * Animates shape data of type T into an android Path, building on ShapeValue. copy clones each
 * keyframe as a ShapeKeyframe against the target composition. It wraps the clones in a new
 * instance and passes that instance to syncAnimatedTo.
 */
package app.animation.animatable;

import android.graphics.Path;

import app.lottie.LayerInfo;
import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.ShapeKeyframe;

import java.util.ArrayList;
import java.util.List;

public class ShapeAnimatable<T extends IShapeData> extends ShapeValue<T> {
    public ShapeAnimatable(List<Keyframe<T>> keyframes) {
        super(keyframes);
    }

    public ShapeAnimatable(Layer layer, T defaultValue) {
        super(layer, defaultValue);
    }

    @Override
    public AnimatableValue<T, Path> copy(LayerInfo lottieComposition) {
        // The list is sized to the keyframe count. A keyframe that is not a ShapeKeyframe makes
        // the cast throw ClassCastException.
        List kf = new ArrayList<>(this.keyframes.size());
        for(Keyframe<T> k : keyframes) {
            kf.add((ShapeKeyframe) (((ShapeKeyframe)k).clone(lottieComposition)));
        }
        ShapeAnimatable<T> res = new ShapeAnimatable<>(kf);
        this.syncAnimatedTo(res);
        return res;
    }

    public ShapeAnimatable(Layer layer, AnimatableState<T> state) { super(layer,state); }
}
