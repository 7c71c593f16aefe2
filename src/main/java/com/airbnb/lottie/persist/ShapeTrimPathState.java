package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.e0_2;
import com.airbnb.lottie.model.content.j_2;
import com.airbnb.lottie.model.content.k0_2;

/**
 * Trim path state. The type sits next to the common model fields and is copied and compared with
 * them.
 */
public class ShapeTrimPathState extends CommonContentModelState {

    public ShapeTrimPathState() {
    }

    public TrimPathType type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShapeTrimPathState)) return false;
        if (!super.equals(o)) return false;

        ShapeTrimPathState that = (ShapeTrimPathState) o;

        return type == that.type;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null type hashes as 0, which matches type == that.type equality.
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public ContentState clone() {
        ShapeTrimPathState shapeTrimPathState = new ShapeTrimPathState();
        copyTo(shapeTrimPathState, false);
        return shapeTrimPathState;
    }

    @Override
    public void copyTo(ContentState contentState, boolean isFromFileLoading) {
        super.copyTo(contentState, isFromFileLoading);
        ((ShapeTrimPathState) contentState).type = this.type;
    }

    @Override
    public j_2 createModelByState(e0_2 shapeGroup) {
        return new k0_2(shapeGroup.c(), shapeGroup, this);
    }
}
