/*
 * Plain AppCompatImageView subclass with only a context constructor, so it is built from code.
 */
package layout.ae.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class AnchorView extends AppCompatImageView {
    public AnchorView(Context context) {
        super(context);
    }
}
