/*
 * Drag listener for the scale panel. onDragStart takes a snapshot of the scale, the owner's
 * current time and keyframe presence. onPointChanged writes each live value through Za at the
 * owner's current time. onDragEnd wraps the snapshot and final values in a LockedScaleAction on
 * the editor's undo manager.
 */
package app.calsario;

import app.animation.animatable.AnimatableTextProperties;

import com.airbnb.lottie.model.layer.TextLayer;
import com.airbnb.lottie.persist.Point3D;

import layout.ae.ui.animationassistlayout.Point3ChangeListener;

public class LockedScaleListener implements Point3ChangeListener {
    public final LayerAnimationAssist owner;
    public final Point3D initialPoint;
    public Point3D startPoint;
    public double startTime;
    public boolean hadKeyframe;

    public LockedScaleListener(LayerAnimationAssist owner, Point3D initialPoint) {
        this.owner = owner;
        this.initialPoint = initialPoint;
    }

    @Override
    public void onDragStart() {
        // Reset at every drag start so that a keyframe found by an earlier drag does not carry
        // over.
        hadKeyframe = false;
        startPoint = ((TextLayer) owner.layer).dc(owner.layerProperty);
        // The time is pinned here, since the owner's currentTime can move before the drag ends.
        startTime = owner.currentTime;

        if (((TextLayer) owner.layer).Kb(owner.layerProperty, owner.currentTime) != null) {
            hadKeyframe = true;
        }
    }

    @Override
    public void onPointChanged(float x, float y, float z) {
        ((TextLayer) owner.layer).Za(owner.layerProperty, new Point3D(x, y, z), owner.currentTime);
    }

    @Override
    public void onDragEnd(float x, float y, float z) {
        // Locals shadow the fields so the action keeps this drag's values even after the next
        // onDragStart overwrites them.
        Point3D initialPoint = startPoint;
        Double currentTime = startTime;
        boolean keyframe = hadKeyframe;

        final TextLayer textLayer = (TextLayer) owner.layer;
        final AnimatableTextProperties property = owner.layerProperty;
        owner.editor.getUndoManager().add(new LockedScaleAction(this, textLayer, currentTime, property, x, y, z, initialPoint, keyframe));
    }
}
