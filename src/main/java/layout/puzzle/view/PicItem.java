/*
 * Grid cell that shows one album media item as a square thumbnail with an optional centered play
 * or GIF badge. initViews builds the image and the hidden badge once; setMediaUrl then picks, per
 * media kind, which badge to show, how to draw the thumbnail and whether a long press should call
 * reloadThumb. Each draw gets the current CancelToken in loader, and loader is swapped for a new
 * one whenever the shown media changes or setCancel runs, so older loads can be told to stop. For
 * media with no extension, a pool thread checks whether the stream is a GIF and posts the badge
 * change back to the main thread.
 */
package layout.puzzle.view;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrirel.R;
import com.elrirel.data.album.IAlbumMedia;

import app.ui.ToastUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.CancelToken;
import app.util2.ImageTypeUtils;
import app.util2.ThreadPools;

import layout.common.SafeImageView;

import pl.droidsonroids.gif.GifImageView;

import java.io.IOException;
import java.io.InputStream;

public class PicItem extends RelativeLayout {
	public GifImageView imageView;
	public ImageView playIcon;
	public IAlbumMedia media;
	public boolean keepImage;
	/**
	 * Shared by every PicItem: while true, the first item that installs the long-press listener
	 * shows the tip toast and sets it to false, so later items skip it unless something sets it
	 * back to true.
	 */
	public static boolean longPressTipShown = true;
	/**
	 * Read only in setMediaUrl, so it must be set before that call to take effect for GIF or WebP
	 * media.
	 */
	public boolean animateGif;
	public CancelToken loader = new CancelToken();

	public PicItem(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		initViews();
	}

	public void initViews() {
		final Context context = getContext();
		imageView = new GifImageView(context);
		imageView.setAdjustViewBounds(true);
		int padding = AppUtils.dpToPxWithContext(2, context);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Point p=AppUtils.getScreenSize(context);
		// Square side of a quarter of the screen width; a 1080 px wide screen gives 270 px.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				p.x / 4, p.x / 4);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageView, layoutParams);

		playIcon = new SafeImageView(context);
		playIcon.setImageResource(R.drawable.jc_play_normal);
		playIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int size = AppUtils.dpToPxWithContext(40, context);
		layoutParams = new RelativeLayout.LayoutParams(size, size);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(playIcon, layoutParams);

		// The badge stays hidden until setMediaUrl finds a video or GIF-like media.
		playIcon.setVisibility(View.GONE);
	}
	/**
	 * Needs media to be set; it is the long-press action, so a held static preview is redrawn
	 * through drawThumb and loses its badge.
	 */
	public void reloadThumb(){
	    playIcon.setVisibility(GONE);
        media.drawThumb(imageView,loader);
    }

	@Override
	public void finalize() throws Throwable {
		super.finalize();

	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void setCancel() {
		loader.cancel();
		// A fresh token lets later loads run after this one is cancelled.
		loader = new CancelToken();
		imageView.e();
	}

	public GifImageView getmImageView() {
		return imageView;
	}

	public void setMediaUrl(final IAlbumMedia mediaNewUrl, boolean keepImage) {
	    try {
			boolean needLongClick = true;
			if (this.media != null) {
				// Items match by getUniqueStr, so re-binding the same item keeps its running load
				// and its current image.
				boolean sameUrl=mediaNewUrl!=null && TextUtils.equals(this.media.getUniqueStr(),mediaNewUrl.getUniqueStr());
				if (!sameUrl) {
					loader.cancel();
					loader = new CancelToken();
				}
				// With keepImage set, the old picture stays up while the new media loads instead
				// of the cell going blank.
				if (!keepImage &&   !sameUrl) {
					imageView.setImageDrawable(null);
				}
			}
			this.media = mediaNewUrl;
			this.keepImage = keepImage;
			// A null mediaNewUrl throws here after media is already set to null, and the catch
			// below logs it.
			if (media.isVideo()) {
				playIcon.setImageResource(R.drawable.jc_play_normal);
				playIcon.setVisibility(VISIBLE);
				media.drawThumbOrFirstFrameOfGif(imageView,loader);
				needLongClick = false;
			} else if(this.media.isGifOrWebp()){
				// Badge with a static frame when animation is off or the media reports it is too
				// big; needLongClick stays true, so a long press loads the full version.
				if(!animateGif||this.media.onlyShowStaticPreviewBecauseTooBig()){
					playIcon.setImageResource(R.drawable.gif_play_small);
					playIcon.setVisibility(VISIBLE);
					media.drawThumbOrFirstFrameOfGif(imageView,loader);
				}
				else{
					playIcon.setVisibility(View.GONE);
					imageView.setOnLongClickListener( null);
					imageView.setLongClickable(false);
					media.drawThumb(imageView,loader);
					needLongClick = false;
				}
			}
			else {
				if (!TextUtils.isEmpty(this.media.getMediaExt())) {
					playIcon.setVisibility(GONE);
					needLongClick = false;
				} else {
					// No extension: check the stream in the background to see whether it is a GIF
					final IAlbumMedia mediaSnapshot = this.media;
					ThreadPools.submitNonNetwork(new Runnable() {
						@Override
						public void run() {
							try {
								// The stream is closed by try-with-resources; only an IOException
								// is caught and logged.
								try (InputStream is = mediaSnapshot.getFileStream()) {
									final boolean gif = ImageTypeUtils.isGif(is);
									ThreadPools.postOnMain(new Runnable() {
										@Override
										public void run() {
											if (mediaSnapshot == media) {
												if (gif) {
													playIcon.setImageResource(R.drawable.gif_play_small);
													playIcon.setVisibility(VISIBLE);
												} else {
													playIcon.setVisibility(View.GONE);
													imageViewOf(PicItem.this).setOnLongClickListener( null);
													// needLongClick was true for this branch, so the
													// listener set below is removed here once the media
													// turns out not to be a GIF.
													imageViewOf(PicItem.this).setLongClickable(false);
												}
											}
										}
									});
								}

							} catch (IOException e) {
								AppLogger.error("PicItem",e);
							}
						}
					});
					// The GIF badge is shown at once and only hidden if the background check finds
					// a non-GIF.
					playIcon.setImageResource(R.drawable.gif_play_small);
					playIcon.setVisibility(VISIBLE);
				}
				media.drawThumbOrFirstFrameOfGif(imageView,loader);
			}
			if(needLongClick) {
				if (longPressTipShown) {
					longPressTipShown = false;
					ToastUtils.showLongToast(getContext(), R.string.longpresstoplay);
				}
				imageView.setOnLongClickListener(new OnLongClickListener() {
											@Override
											public boolean onLongClick(View v) {
												reloadThumb();
												return true;
											}
										});
			}
			else{
				imageView.setOnLongClickListener( null);
				imageView.setLongClickable(false);
			}
		}
		catch (Exception ex){
				AppLogger.error("PicItem",ex);
		}
	}

	/**
	 * Lets the anonymous Runnable above reach the image view of its enclosing item.
	 */
	public static GifImageView imageViewOf(PicItem picItem) {
		return picItem.imageView;
	}

	public GifImageView getView(){
		return imageView;
	}
}
