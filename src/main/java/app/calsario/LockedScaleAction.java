/*
 * Undo entry for one scale drag. It holds the final x, y and z, the starting scale, the drag's
 * time and whether a keyframe existed, and reaches the editor and scale panel through the
 * listener's owner. Perform writes the final scale through Za; undo restores the start and calls
 * Od when the drag began without a keyframe and td now returns true.
 */
package app.calsario;

import app.animation.animatable.AnimatableTextProperties;

import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.Point3D;
import com.elrirel.utils.UserAction;

public class LockedScaleAction extends UserAction {
    public final LockedScaleListener listener;
    public final TextLayer layer;
    public final Double time;
    public final AnimatableTextProperties property;
    public final float x;
    public final float y;
    public final float z;
    public final Point3D startPoint;
    public final boolean hadKeyframe;

    public LockedScaleAction(LockedScaleListener listener, TextLayer textLayer, Double currentTime, AnimatableTextProperties property, float x, float y, float z, Point3D initialPoint, boolean keyframe) {
        this.listener = listener;
        this.layer = textLayer;
        this.time = currentTime;
        this.property = property;
        this.x = x;
        this.y = y;
        this.z = z;
        this.startPoint = initialPoint;
        this.hadKeyframe = keyframe;
    }

    @Override
    public void perform() {
        listener.owner.editor.setZoom(layer.toTimelineTime(time));

        layer.Za(property, new Point3D(x, y, z), time);
        if (property.equals(listener.owner.layerProperty)) {
            // The panel shows stored scale times 100, so a stored 1.2 appears as 120; this happens
            // only while the owner still edits an equal property.
            listener.owner.scaleLayout.setFValue(x * 100f, y * 100f, z * 100f);
        }
    }

    @Override
    public void undo() {
        listener.owner.editor.setZoom(layer.toTimelineTime(time));

        layer.Za(property, startPoint, time);

        boolean hasNow = layer.td(property);
        if (!hadKeyframe && hasNow) {
            // Od is the call setListener makes for scale. Without the keyframe check, undoing a
            // drag over an existing keyframe would also trigger it.
            layer.Od(property, time);
        }

        if (property.equals(listener.owner.layerProperty)) {
            listener.owner.scaleLayout.setFValue(startPoint.x * 100f, startPoint.y * 100f, startPoint.z * 100f);
        }
    }
}
