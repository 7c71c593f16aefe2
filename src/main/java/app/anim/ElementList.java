/*
 * Keeps an ordered list of TextAnimator layers with no duplicates and runs per-line queries over
 * it. Lookups match each layer's index field, and hit tests scan from the end, so later-added
 * layers win. Frame building walks the list twice: first backwards to fold every in-range layer
 * into one LayerTransform, then forwards so each layer transforms its character with that combined
 * result. The list is public, so callers can change it without going through the duplicate check
 * in add.
 */
package app.anim;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PureTransformKeyframeAnimation;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.persist.Point3D;

import animation.keyframe.WorldCoordinates;

import java.util.ArrayList;
import java.util.List;

public class ElementList
{
    public List<TextAnimator> elements = new ArrayList<>();

    /**
     * Uses contains, so duplicates are judged by equals. It returns false and leaves the list
     * unchanged when the layer is already present.
     */
    public boolean add(TextAnimator textAnimator)
    {
        if (!elements.contains(textAnimator))
        {
            elements.add(textAnimator);
            return true;
        }
        return false;
    }

    /**
     * Returns the last layer in the list that reports the character visible and has a non-null
     * strokeWidth, or null when none match, including on an empty list.
     */
    public TextAnimator findLayerAt(int line, int frameId, int inPoint)
    {
        for (int i = elements.size() - 1; i >= 0; --i)
        {
            TextAnimator layer = elements.get(i);
            if (layer.isCharacterVisible(line, frameId, inPoint) && layer.strokeWidth != null)
            {
                return layer;
            }
        }
        return null;
    }

    public TextAnimator first()
    {
        if (elements.size() > 0)
        {
            return elements.get(0);
        }
        return null;
    }

    /**
     * Removes only the first layer whose index equals id. Removing inside the for-each works here
     * because the method returns at once, before the iterator advances again.
     */
    public TextAnimator removeById(long id)
    {
        int index = 0;
        for (TextAnimator layer : elements)
        {
            if (id == layer.index)
            {
                elements.remove(index);
                return layer;
            }
            ++index;
        }
        return null;
    }

    public void drawLayers(WorldCoordinates world, Matrix parent, DocumentData document, int line, int animationIndex, int frameIndex, int animationSum)
    {
        for (int i = 0; i < elements.size(); ++i)
        {
            TextAnimator layer = elements.get(i);
            if (layer.isCharacterInRange(line, animationIndex))
            {
                // No 3D matrix is passed, and the rect is the document's part bound from line to
                // line + 1.
                layer.transformCharacterWithRect(world, parent, null, document, document.getPartBound(line, line + 1), line, frameIndex, animationSum);
            }
        }

    }

    public TextAnimator findById(long id)
    {
        for (TextAnimator layer : elements)
        {
            if (id == layer.index)
            {
                return layer;
            }
        }
        return null;
    }

    public LayerTransform buildFrameState(WorldCoordinates worldCoords, DocumentData document, Rect textArea, int line, int playAnimations, int inPoint, int alpha, List <Point3D> strokes) {

        LayerTransform combinedTransform = new LayerTransform();

        // The reverse pass must finish first, so that every in-range layer has contributed to
        // combinedTransform before any layer draws with it in the forward pass.
        for (int i = elements.size() - 1; i >= 0; i--) {
            TextAnimator draw = elements.get(i);
            if (draw.isCharacterInRange(line, playAnimations)) {
                draw.applyTo(combinedTransform);
            }
        }

        for (int i = 0; i < elements.size(); i++) {
            TextAnimator draw = elements.get(i);
            if (draw.isCharacterInRange(line, playAnimations)) {
                draw.transformCharacterWithRect(worldCoords, combinedTransform.matrix, combinedTransform.matrix3d, document, textArea, line, inPoint, alpha);

                // Adds the current scale value of each in-range layer that has a transform with a
                // scale animation, so strokes gains at most one entry per layer, in list order.
                if (strokes != null) {
                    PureTransformKeyframeAnimation transform = draw.transform;
                    if (transform != null) {
                        BaseKeyframeAnimation<Point3D, Point3D> pointAnimation = transform.scale;
                        if (pointAnimation != null) {
                            strokes.add(pointAnimation.getCurrentValue());
                        }
                    }
                }
            }
        }
        return combinedTransform;
    }

    public LayerTransform collectMattes(LayerTransform parentTransform, DocumentData document, int line, int playAnimations, int inPoint, int alpha)
    {
        LayerTransform matteTransform = new LayerTransform();
        for (int i = elements.size() - 1; i >= 0; i--)
        {
            TextAnimator draw = elements.get(i);
            if (draw.isCharacterInRange(line, playAnimations))
            {
                // Layers are visited from last to first, and each in-range one receives both
                // parentTransform and the fresh matteTransform.
                draw.mergeInto(parentTransform, matteTransform);
            }
        }
        return matteTransform;
    }

    public int indexOf(TextAnimator layer)
    {
        return elements.indexOf(layer);
    }
}
