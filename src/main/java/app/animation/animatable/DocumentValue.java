package app.animation.animatable;

import android.graphics.Rect;

import app.lottie.LayerInfo;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.data.MySize;

import java.util.ArrayList;
import java.util.List;

public class DocumentValue extends BaseAnimatableValue<DocumentData, DocumentData> {

    public DocumentValue(List<Keyframe<DocumentData>> keyframes) {
        super(keyframes);
    }

    public DocumentValue(LayerInfo layer, DocumentData def) {
        super(layer, def);
    }

    public DocumentValue(LayerInfo layer, AnimatableState<DocumentData> state) {
        super(layer, state);
    }

    @Override
    public AnimatableValue<DocumentData, DocumentData> copy(LayerInfo newLayer) {
        List<Keyframe<DocumentData>> lst = new ArrayList<>();
        for (Keyframe<DocumentData> keyframe : keyframes) {
            Keyframe<DocumentData> newFrame = keyframe.clone(newLayer);
            newFrame.setStartValue(newFrame.getStartValue().clone());
            lst.add(newFrame);
        }
        DocumentValue value = new DocumentValue(lst);
        syncAnimatedTo(value);

        return value;
    }

    @Override
    public com.airbnb.lottie.animation.keyframe.DocumentDataKeyframeAnimation createAnimation() {
        return new com.airbnb.lottie.animation.keyframe.DocumentDataKeyframeAnimation(this);
    }

    public MySize getBoundsSize() {
        Rect maxRect = new Rect();
        for (Keyframe<DocumentData> keyframe : keyframes) {
            DocumentData dd = keyframe.getStartValue();
            maxRect.union(dd.getBound());
        }
        return new MySize(maxRect);
    }
}
