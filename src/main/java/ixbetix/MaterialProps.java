package ixbetix;

import android.graphics.RectF;

/**
 * Told when the attached view's display matrix changes; rect is the new display rect, or null
 * when the matrix was reset.
 */
public interface MaterialProps {
    void onMatrixChanged(RectF rect);
}
