/*
 * Square selection cell a quarter of the screen wide, holding a thumbnail, a delete badge in the
 * top-left corner and a centered play icon. Callers reach the three child views through the public
 * fields or the getters to bind images and set listeners.
 */
package layout.puzzle.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrirel.R;

import app.util2.AppUtils;
import display.ScreenUtil;

import layout.common.SafeImageView;

import pl.droidsonroids.gif.GifImageView;

public class SelectItem extends RelativeLayout {
	public GifImageView imageView;
	public ImageView deleteImg;
	public ImageView playImg;

	public SelectItem(Context context) {
		super(context);
		imageView = new GifImageView(context);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.setLayoutParams(new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidth(context) / 4, ScreenUtil.getScreenWidth(context) / 4));
		// The image is the cell side minus 17 dp; at 1080 px width and 3 px per dp this gives 270
		// − 51 = 219 px.
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ScreenUtil.getScreenWidth(context) / 4 - AppUtils.dpToPxInt(context, 17), ScreenUtil.getScreenWidth(context) / 4 - AppUtils.dpToPxInt(context, 17));
		imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageView, imgParams);

		deleteImg = new SafeImageView(context);
		deleteImg.setImageResource(R.drawable.me_delete);
		MarginLayoutParams deleteImgParams = new RelativeLayout.LayoutParams(AppUtils.dpToPxInt(context, 24), AppUtils.dpToPxInt(context, 24));
		// No position rule is added, so the badge sits at the top-left, inset 2 dp from the left
		// and 5 dp from the top.
		deleteImgParams.setMargins(AppUtils.dpToPxInt(context,2), AppUtils.dpToPxInt(context,5), 0, 0);
		addView(deleteImg, deleteImgParams);

		playImg = new SafeImageView(context);
		playImg.setImageResource(R.drawable.jc_play_normal);
		playImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPxInt(context,30), AppUtils.dpToPxInt(context,30));
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The play icon starts visible; callers hide it for items that are not videos.
		addView(playImg, layoutParams);
	}

	public GifImageView getmImageView() {
		return imageView;
	}

	public ImageView getDeleteImg() {
		return deleteImg;
	}

	public ImageView getPlayImg() {
		return playImg;
	}
}
