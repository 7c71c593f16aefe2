/*
 * A clickable frame whose label text color is set through its textView field.
 */
package layout.common;

import android.widget.TextView;

import layout.ClickableFrameLayout;

public class EditorMenuButton extends ClickableFrameLayout {

    public TextView textView;

    /**
     * textView must be assigned before this is called.
     */
    public void setTextColor(int color){
        textView.setTextColor(color);
    }

    protected EditorMenuButton() {
        super(null);
    }

}
