/*
 * Persisted trim-path content that adds a type to the shared content state and creates an
 * AlbumMediaFragment model for a group.
 */
package com.airbnb.lottie.persist;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.airbnb.lottie.model.content.AlbumMediaFragment;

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

        // Types are compared with ==, so two null types match.
        return type == that.type;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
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
    public ShapeContent createModelByState(ShapeGroup shapeGroup) {
        return new AlbumMediaFragment(shapeGroup.getLayer(), shapeGroup, this);
    }
}
