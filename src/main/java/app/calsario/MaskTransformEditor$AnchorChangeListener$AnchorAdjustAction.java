/*
 * Undoable record of one anchor drag on a mask, built by the anchor listener when a drag ends.
 * perform writes the final anchor in layer coordinates and shows the drag's fractions as
 * percentages. undo rebuilds the starting anchor from its stored fractions and drops a keyframe
 * the drag added. Both first call the host's setZoom with the edit time, converted to timeline
 * time, before writing the value.
 */
package app.calsario;

import android.graphics.RectF;

import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.utils.UserAction;

import interpolation.Interpolators;

public class MaskTransformEditor$AnchorChangeListener$AnchorAdjustAction extends UserAction {
    public final MaskTransformEditor$AnchorChangeListener listener;
    public final Layer layer;
    /**
     * Time the drag started at; the write, the keyframe check and the keyframe removal all use it.
     */
    public final Double time;
    public final int maskIndex;
    /**
     * Final anchor in layer coordinates, already scaled from normX and normY by the bounds.
     */
    public final Point3D target;
    /**
     * Fraction of the bounds width, e.g. 0.25, which the panel shows as 25.
     */
    public final float normX;
    public final float normY;
    public final Mask mask;
    /**
     * True when a keyframe already sat at time before the drag began.
     */
    public final boolean keyframe;
    /**
     * Starting anchor as fractions of the bounds, with z kept as read.
     */
    public final Point3D original;

    public MaskTransformEditor$AnchorChangeListener$AnchorAdjustAction(MaskTransformEditor$AnchorChangeListener listener, Layer layer, Double time, int maskIndex, Point3D target, float normX, float normY, Mask mask, boolean keyframe, Point3D original) {
        super();
        this.listener = listener;
        this.layer = layer;
        this.time = time;
        this.maskIndex = maskIndex;
        this.target = target;
        this.normX = normX;
        this.normY = normY;
        this.mask = mask;
        this.keyframe = keyframe;
        this.original = original;
    }

    @Override
    public void perform() {
        MaskTransformEditor.editorViewOf(listener.editor).setZoom(layer.toTimelineTime(time));
        layer.setMaskAnchor(maskIndex, target, Interpolators.LINEAR, Layer.LayerChangedFrom.UserAdjust);
        // The panel is refreshed only while it still shows this mask id.
        if (maskIndex == listener.editor.mask.getId()) {
            listener.editor.anchorLayout.setFValue(normX * 100.0f, normY * 100.0f);
        }
    }

    @Override
    public void undo() {
        MaskTransformEditor.editorViewOf(listener.editor).setZoom(layer.toTimelineTime(time));
        // The stored original is a fraction of the bounds; it is turned back into coordinates.
        RectF bounds = listener.editor.bounds;
        // With bounds left 100, top 50 and size 200×100, original (0.25, 0.5) becomes (150, 100);
        // the editor's bounds at undo time are used.
        layer.setMaskAnchor(maskIndex, new Point3D(original.x * bounds.width() + bounds.left, original.y * bounds.height() + bounds.top, original.z), Interpolators.LINEAR, Layer.LayerChangedFrom.UserAdjust);
        boolean finalKeyThere = mask.getAnchor().isAnimating();
        // No keyframe before the drag but an animating anchor now means the drag created that
        // keyframe, so it is removed at the drag time.
        if (!keyframe && finalKeyThere) {
            layer.removeKeyframeAt(mask.getAnchor(), time, 1);
            if (maskIndex == listener.editor.mask.getId()) {
                listener.editor.anchorLayout.setFValue(original.x * 100.0f, original.y * 100.0f);
            }
        }
    }
}
