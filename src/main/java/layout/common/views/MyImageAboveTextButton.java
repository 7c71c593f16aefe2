/*
 * A clickable frame that inflates R.layout.button_above_text into itself and keeps the inflated
 * ImageView and TextView as icon and label. setTextColor forwards to label, and callers set the
 * icon and text through the public fields.
 */
package layout.common.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrirel.R;

import layout.ClickableFrameLayout;

public class MyImageAboveTextButton extends ClickableFrameLayout{

    public ImageView icon;
    public TextView label;
    public int counter;
    public MyImageAboveTextButton(Context context,int color) {
        super(context);
        setClickable(true);;
        // inflate attaches the layout to this view and returns this view, so the findViewById
        // calls below search the inflated children.
        View v = inflate(context, R.layout.button_above_text, MyImageAboveTextButton.this);
        icon = (ImageView) v.findViewById(R.id.imageView);

        label = (TextView) v.findViewById(R.id.textView);
    }

    public void setTextColor(int val){
        label.setTextColor(val);
    }
}
