/*
 * Clickable frame item that inflates a fixed layout into itself and keeps its child views in
 * public fields for callers to fill.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrirel.R;

import layout.ClickableFrameLayout;

public class OperateNameItemLayout extends ClickableFrameLayout {
    public ImageView imageView;
    public TextView textView;
    public ImageView editButton;

    public OperateNameItemLayout(Context context) {
        super(context);

        setClickable(true);
        // Passing this as the parent attaches the layout, and the call returns this view, so the
        // lookups below search its new children.
        View view = View.inflate(context, R.layout.video_editor_operate_name_item, this);

        imageView = view.findViewById(R.id.image);
        textView = view.findViewById(R.id.text);
        editButton = view.findViewById(R.id.edit_bt);
        imageView = view.findViewById(R.id.state_bt);
    }

}
