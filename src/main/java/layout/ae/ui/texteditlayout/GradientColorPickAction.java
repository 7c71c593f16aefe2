/*
 * Applies a gradient picked in the gradient dialog to a solid layer. Before calling ha with the
 * new gradient and points, it captures the layer's previous solid color, gradient and points, so
 * GradientColorUndoAction can restore either form. After notifying the layer order listener and
 * adding the undo entry, it reports a color feature only when something changed.
 */
package layout.ae.ui.texteditlayout;

import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.SolidLayer;

import app.picker.DialogHelper;

import app.analytics.LayerFeatureTracker;

import java.util.Objects;

public class GradientColorPickAction implements DialogHelper.GradientApplyCallback {
    public final ColorPickAction colorPick;
    public final SolidLayer solidLayer;

    public GradientColorPickAction(ColorPickAction colorPick, SolidLayer solidLayer) {
        this.colorPick = colorPick;
        this.solidLayer = solidLayer;
    }

    @Override
    public void onApply(GradientColor g, PointF start, PointF end) {
        int solidColor = solidLayer.ca();
        GradientColor previousGradient = solidLayer.aa();
        PointF previousStart = solidLayer.ga(), previousEnd = solidLayer.Z9();
        solidLayer.ha(g, start, end);
        if(colorPick.layout.layerOrderListener != null) {
            colorPick.layout.layerOrderListener.removeLayer(colorPick.layer);
        }
        GradientColorUndoAction undoAction = new GradientColorUndoAction(this, g, start, end,
                previousGradient, previousStart, previousEnd, solidColor);
        colorPick.layout.editorHost.getUndoManager().add(undoAction);
        // Objects.equals accepts nulls, so a layer that had no gradient before counts as changed
        // as soon as a gradient is given.
        if (!Objects.equals(previousGradient, g) || !Objects.equals(previousStart, start)
                || !Objects.equals(previousEnd, end)) {
            // record only when the gradient actually changed
            LayerFeatureTracker.recordFeatureApplied(colorPick.layer, "color", undoAction);
        }
    }
}
