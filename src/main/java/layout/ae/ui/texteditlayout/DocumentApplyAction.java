/*
 * Applies typed text to a text layer by building a copy of its original DocumentData with the new
 * text, alignment and vertical flag. It then shows a loading dialog and starts asynchronous text
 * layout that ends in DocumentSaveAction. The original data stays untouched, so undo can restore
 * it.
 */
package layout.ae.ui.texteditlayout;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;

import app.picker.LoadingDialog;

import app.util2.AppLogger;

import app.editor.TextBuilder;

import app.async.TextInputCallback;

public class DocumentApplyAction implements TextInputCallback {
    public final OperateTextLayerEditLayout layout;
    public final DocumentData originalData;
    public final TextLayer textLayer;
    public final Layer layer;

    public DocumentApplyAction(OperateTextLayerEditLayout layout, DocumentData originalData, TextLayer textLayer, Layer layer) {
        this.layout = layout;
        this.originalData = originalData;
        this.textLayer = textLayer;
        this.layer = layer;
    }

    @Override
    public void onInput(Object text, Object align, Object vertical) {
        try {
            DocumentData data = originalData.clone();
            data.textAlign = (int) align;
            data.isVerticalText = (boolean) vertical;
            data.setText((String) text);
            final LoadingDialog loadingDialog = new LoadingDialog(layout.getContext());
            loadingDialog.show();
            TextBuilder.getInstance().layoutTextAsync(data, new DocumentSaveAction(this, loadingDialog, data));
        } catch (Exception e) {
            AppLogger.error("OperateTextLayerEditLayout", e);
        }
    }
}
