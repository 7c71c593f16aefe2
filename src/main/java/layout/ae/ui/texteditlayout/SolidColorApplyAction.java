/*
 * Applies a color picked in the single-color picker to a solid layer. It saves the color as the
 * last used one, captures the layer's previous solid color, gradient and points, then calls ia
 * with the new color. After notifying the layer order listener and adding a SolidColorUndoAction,
 * it reports a color feature when the state changed.
 */
package layout.ae.ui.texteditlayout;

import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.SolidLayer;

import app.callback.ActionCallback;

import app.analytics.LayerFeatureTracker;

import analytics.AppSetting;

public class SolidColorApplyAction implements ActionCallback {
    public final ColorPickAction colorPick;
    public final SolidLayer solidLayer;

    public SolidColorApplyAction(ColorPickAction colorPick, SolidLayer solidLayer) {
        this.colorPick = colorPick;
        this.solidLayer = solidLayer;
    }

    @Override
    public void doAction(Object color) {
        int newColor = (int) color;
        AppSetting.getInstance().setLastColor(newColor);
        int previous = solidLayer.ca();
        final GradientColor previousGradient = solidLayer.aa();
        final PointF previousStart = solidLayer.ga(), previousEnd = solidLayer.Z9();
        solidLayer.ia(newColor);
        if (colorPick.layout.layerOrderListener != null) {
            colorPick.layout.layerOrderListener.removeLayer(colorPick.layer);
        }
        SolidColorUndoAction undoAction = new SolidColorUndoAction(this, newColor, previousGradient, previousStart, previousEnd, previous);
        colorPick.layout.editorHost.getUndoManager().add(undoAction);
        // Any earlier gradient counts as a change even if the color int matches; with no gradient,
        // picking the same int as before records nothing.
        if (previousGradient != null || previous != newColor) {
            // record only when the color actually changed
            LayerFeatureTracker.recordFeatureApplied(colorPick.layer, "color", undoAction);
        }
    }
}
