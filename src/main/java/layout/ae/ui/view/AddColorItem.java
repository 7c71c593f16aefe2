/*
 * A RelativeLayout that holds a MyGradientButton and a delete icon. The icon is added second, so
 * it is drawn over the button; neither child gets layout rules here.
 */
package layout.ae.ui.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrirel.R;

import layout.common.SafeImageView;

public class AddColorItem extends RelativeLayout {
	public MyGradientButton button;
	public ImageView deleteIcon;

	public AddColorItem(Context context) {
		super(context);
		
		button = new MyGradientButton(context);
		addView(button);
		
		deleteIcon = new SafeImageView(context);
		deleteIcon.setImageResource(R.drawable.me_delete);
		addView(deleteIcon);
	}

}
