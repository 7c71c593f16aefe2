/*
 * Undo entry for a gradient change on a solid layer. perform passes the new gradient and points to
 * ha again, and undo restores the earlier state, choosing between the old gradient and the old
 * solid color. Both end by calling removeLayer on the layer order listener when one is set.
 */
package layout.ae.ui.texteditlayout;

import android.graphics.PointF;

import com.airbnb.lottie.model.content.GradientColor;
import com.elrirel.utils.UserAction;

public class GradientColorUndoAction extends UserAction {
    public final GradientColorPickAction pickAction;
    public final GradientColor newGradient;
    public final PointF newStart;
    public final PointF newEnd;
    public final GradientColor previousGradient;
    public final PointF previousStart;
    public final PointF previousEnd;
    /**
     * Used only when there was no earlier gradient.
     */
    public final int previousSolidColor;

    public GradientColorUndoAction(GradientColorPickAction pickAction, GradientColor newGradient, PointF newStart, PointF newEnd,
                            GradientColor previousGradient, PointF previousStart, PointF previousEnd, int previousSolidColor) {
        this.pickAction = pickAction;
        this.newGradient = newGradient;
        this.newStart = newStart;
        this.newEnd = newEnd;
        this.previousGradient = previousGradient;
        this.previousStart = previousStart;
        this.previousEnd = previousEnd;
        this.previousSolidColor = previousSolidColor;
    }

    @Override
    public void perform() {
        pickAction.solidLayer.ha(newGradient, newStart, newEnd);
        if (pickAction.colorPick.layout.layerOrderListener != null) {
            pickAction.colorPick.layout.layerOrderListener.removeLayer(pickAction.colorPick.layer);
        }
    }

    @Override
    public void undo() {
        // A null previousGradient means the layer held a plain color before, so a solid red layer
        // turned into a gradient is undone by ia with the saved red value rather than by ha.
        if (previousGradient != null) {
            pickAction.solidLayer.ha(previousGradient, previousStart, previousEnd);
        } else {
            pickAction.solidLayer.ia(previousSolidColor);
        }
        if (pickAction.colorPick.layout.layerOrderListener != null) {
            pickAction.colorPick.layout.layerOrderListener.removeLayer(pickAction.colorPick.layer);
        }
    }
}
