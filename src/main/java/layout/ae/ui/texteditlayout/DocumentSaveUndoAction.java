/*
 * Undo entry for a text edit: perform passes the edited DocumentData to La, and undo passes the
 * untouched original that the edit was cloned from. Both then call removeLayer on the layer order
 * listener if it is set, matching what DocumentSaveAction did for the first change.
 */
package layout.ae.ui.texteditlayout;

import com.elrirel.utils.UserAction;

public class DocumentSaveUndoAction extends UserAction {
    public final DocumentSaveAction saveAction;

    public DocumentSaveUndoAction(DocumentSaveAction saveAction) {
        this.saveAction = saveAction;
    }

    @Override
    public void perform() {
        saveAction.applyAction.textLayer.La(saveAction.data);
        if (saveAction.applyAction.layout.layerOrderListener != null) {
            saveAction.applyAction.layout.layerOrderListener.removeLayer(saveAction.applyAction.layer);
        }
    }

    @Override
    public void undo() {
        saveAction.applyAction.textLayer.La(saveAction.applyAction.originalData);
        if (saveAction.applyAction.layout.layerOrderListener != null) {
            saveAction.applyAction.layout.layerOrderListener.removeLayer(saveAction.applyAction.layer);
        }
    }
}
