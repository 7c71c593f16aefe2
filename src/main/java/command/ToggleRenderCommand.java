package command;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.utils.UserAction;

import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout;

/**
 * Undo step for switching a layer's separate rendering on or off. It is recorded after the switch
 * has been made, holding the state before it; both directions rebuild the edit panel's option bar
 * so the option shows the current state.
 */
public class ToggleRenderCommand extends UserAction {
    public final Layer layer;
    public final boolean previous;
    public final OperateTextLayerEditLayout editLayout;

    public ToggleRenderCommand(Layer layer, boolean previous, OperateTextLayerEditLayout editLayout) {
        this.layer = layer;
        this.previous = previous;
        this.editLayout = editLayout;
    }

    @Override
    public void perform() {
        layer.setSeparateRenderFor3D(!previous);
        editLayout.refreshButtons();
    }

    @Override
    public void undo() {
        layer.setSeparateRenderFor3D(previous);
        editLayout.refreshButtons();
    }
}
