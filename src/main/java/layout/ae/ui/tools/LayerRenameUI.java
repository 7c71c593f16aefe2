/*
 * Builds a rename panel from a layout resource: a text field prefilled with the current name and
 * fully selected, plus cancel and OK buttons. Either button toggles the soft keyboard; cancel then
 * runs cancelAction, and OK hands the field's text to okCallback. After the panel's first layout
 * pass it focuses the field and toggles the keyboard once.
 */
package layout.ae.ui.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrirel.R;

import app.callback.ActionCallback;

public class LayerRenameUI extends FrameLayout {
    public EditText nameField;
    public TextView cancelButton;
    public TextView okButton;
    public ActionCallback<String> okCallback;
    public  Runnable cancelAction;



    public LayerRenameUI(Context context,  Runnable cancelAction, ActionCallback<String> okCallback, String originalName) {
        super(context);
        this.cancelAction=cancelAction;
        this.okCallback=okCallback;
        // setupViews must run first, because it assigns nameField, which the next two statements
        // use.
        setupViews(context);
        nameField.setText(originalName);
        // With the whole name selected, the first keystroke replaces it instead of appending to
        // it.
        nameField.selectAll();
    }

    public final void setupViews(Context context){
        LayoutInflater.from(context).inflate(R.layout.layer_rename, this);
        nameField=findViewById(R.id.editText_name);
        cancelButton=findViewById(R.id.cancel);
        okButton=findViewById(R.id.ok);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ( (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                cancelAction.run();
            }
        });
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ( (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // The text is passed exactly as typed, so an empty or unchanged name reaches the
                // callback too.
                okCallback.doAction(nameField.getText().toString());
            }
        });
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this body run once, after the first layout
                // pass, and not on every later relayout.
                LayerRenameUI.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                nameField.requestFocus();
                ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
            }
        });

    }
}
