/*
 * Finishes a text edit once asynchronous layout signals completion: it closes the loading dialog,
 * passes the new DocumentData to the text layer's La, calls removeLayer on the layer order
 * listener when one is set, and adds an undo entry.
 */
package layout.ae.ui.texteditlayout;

import com.airbnb.lottie.model.DocumentData;

import app.picker.LoadingDialog;

import app.async.HideListener;

public class DocumentSaveAction implements HideListener {
    public final DocumentApplyAction applyAction;
    public final LoadingDialog dialog;
    public final DocumentData data;

    public DocumentSaveAction(DocumentApplyAction applyAction, LoadingDialog dialog, DocumentData data) {
        this.applyAction = applyAction;
        this.dialog = dialog;
        this.data = data;
    }

    @Override
    public void onHide() {
        dialog.dismiss();
        applyAction.textLayer.La(data);
        if (applyAction.layout.layerOrderListener != null) {
            applyAction.layout.layerOrderListener.removeLayer(applyAction.layer);
        }
        applyAction.layout.editorHost.getUndoManager().add(new DocumentSaveUndoAction(this));
    }
}
