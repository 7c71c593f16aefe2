/*
 * Undo entry for a solid color change. perform calls ia with the new color again, and undo puts
 * back whatever the layer held before the pick: a gradient with its two points, or a plain color.
 * Each direction then calls removeLayer on the layer order listener when one is set.
 */
package layout.ae.ui.texteditlayout;

import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;
import com.elrirel.utils.UserAction;

public class SolidColorUndoAction extends UserAction {
    public final int newColor;
    public final SolidColorApplyAction applyAction;
    public final GradientColor previousGradient;
    public final PointF previousStart;
    public final PointF previousEnd;
    public final int previousSolidColor;

    public SolidColorUndoAction(SolidColorApplyAction applyAction, int newColor, GradientColor previousGradient,
                         PointF previousStart, PointF previousEnd, int previousSolidColor) {
        this.applyAction = applyAction;
        this.newColor = newColor;
        this.previousGradient = previousGradient;
        this.previousStart = previousStart;
        this.previousEnd = previousEnd;
        this.previousSolidColor = previousSolidColor;
    }

    @Override
    public void perform() {
        applyAction.solidLayer.ia(newColor);
        if (applyAction.colorPick.layout.layerOrderListener != null) {
            applyAction.colorPick.layout.layerOrderListener.removeLayer(applyAction.colorPick.layer);
        }
    }

    @Override
    public void undo() {
        // A gradient that was present before the pick takes precedence over previousSolidColor, so
        // a layer that showed a gradient returns to that gradient, not to the color ca reported
        // alongside it.
        if (previousGradient != null) {
            applyAction.solidLayer.ha(previousGradient, previousStart, previousEnd);
        } else {
            applyAction.solidLayer.ia(previousSolidColor);
        }
        if (applyAction.colorPick.layout.layerOrderListener != null) {
            applyAction.colorPick.layout.layerOrderListener.removeLayer(applyAction.colorPick.layer);
        }
    }
}
