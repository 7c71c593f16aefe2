/*
 * Handles both choices of a color chooser for a layer treated as a SolidLayer. Each choice removes
 * the chooser from the editor settings, then opens a dialog: a single-color picker, or a gradient
 * dialog seeded with the layer's current gradient and its two points. The result goes to
 * SolidColorApplyAction or GradientColorPickAction, which reach the layout and the layer through
 * this object.
 */
package layout.ae.ui.texteditlayout;

import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.SolidLayer;

import app.picker.DialogHelper;

import layout.ae.ui.animationassistlayout.ChooseColorLayout;

import analytics.AppSetting;

public class ColorPickAction implements ChooseColorLayout.ColorChooseListener {
    public final OperateTextLayerEditLayout layout;
    public final ChooseColorLayout chooseColorLayout;
    public final Layer layer;

    public ColorPickAction(OperateTextLayerEditLayout layout, ChooseColorLayout chooseColorLayout, Layer layer) {
        this.layout = layout;
        this.chooseColorLayout = chooseColorLayout;
        this.layer = layer;
    }

    @Override
    public void onDefaultClick() {
        layout.editorHost.getSettings().remove(chooseColorLayout);
        // This cast assumes the layer is a SolidLayer; any other layer type throws ClassCastException
        // here.
        SolidLayer solidLayer = (SolidLayer) this.layer;
        // The picker starts on the last saved color, and SolidColorApplyAction saves each pick, so
        // reopening shows the previous choice.
        DialogHelper.showColorPicker(layout.activity, AppSetting.getInstance().getLastColor(), new SolidColorApplyAction(this, solidLayer));
    }

    @Override
    public void onDiyClick() {
        layout.editorHost.getSettings().remove(chooseColorLayout);
        final SolidLayer solidLayer = (SolidLayer) this.layer;
        final GradientColor gradientColor = solidLayer.aa();
        DialogHelper.showGradientDialog(layout.activity, gradientColor, solidLayer.ga(), solidLayer.Z9(),
                new GradientColorPickAction(this, solidLayer));
    }
}
