package com.airbnb.lottie.model.content;

import androidx.annotation.Nullable;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.airbnb.lottie.persist.ContentState;

/**
 * A piece of a {@link ShapeGroup}.
 */
public interface Content {
    /**
     * Identifier of this content.
     */
    long getId();

    String getName();

    /**
     * whether if this content has animation
     */
    boolean hasAnimation();

    /**
     * This may return null when the content has no drawable.
     */
    @Nullable
    animation.content3d.Content createContent(BaseLayer layer);

    Content copy(ShapeLayer layer, ShapeGroup group);

    ContentState getState();
}
