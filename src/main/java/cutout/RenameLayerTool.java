/*
 * Adds a rename entry to the base tool list. The entry opens a dialog holding LayerRenameUI,
 * filled with the current layer name; cancel only dismisses, and confirm writes the new name when
 * it is non-null and differs from the current one, then dismisses in every case.
 */
package cutout;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;

import app.callback.ActionCallback;

import layout.ae.ui.tools.LayerRenameUI;

import callbacks.EditorView;

public class RenameLayerTool extends LayerToolsPanel {

    public RenameLayerTool(Layer layer, EditorView editor, Context context) {
        super(layer, editor, context);
    }

    public void showRenameDialog() {
        final Dialog dialog = new Dialog(editor.getActivity(), R.style.CustomDialog);
        // Not cancelable, so the back key and outside taps leave it open; it closes through the
        // two callbacks below.
        dialog.setCancelable(false);
        dialog.setContentView(new LayerRenameUI(editor.getActivity(), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, new ActionCallback<String>() {
            @Override
            public void doAction(String layerName) {
                // A null or unchanged name leaves the layer untouched, so setLayerName runs only
                // for a real change.
                if (layerName != null && !TextUtils.equals(layerName, layer.getLayerName())) {
                    layer.setLayerName(layerName);
                }
                dialog.dismiss();
            }
        }, layer.getLayerName()));
        dialog.show();
    }

    @Override
    public void buildTools(Context context) {
        super.buildTools(context);
        addToolItem(new ToolMenu.ToolItem(context.getString(R.string.tools_rename), R.drawable.tools_rename, () -> showRenameDialog()));
    }
}
