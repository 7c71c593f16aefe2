/*
 * Shows one emoji item as a selectable tile in a multi-select grid. setmEmoji binds an item and
 * runs initView, which inflates the layout once, wires two tap handlers that toggle selection, and
 * then calls reloadImage. Both handlers flip the item's selected flag, swap the button background
 * and show or hide a mask, but refuse a new selection once selectedCount has reached
 * maxSelectCount. reloadImage and loadEmojiImage share one CancelToken, so starting either one
 * cancels the other's pending request, and each listener drops results whose URL no longer matches
 * the bound item.
 */
package com.elrirel.utils.multiselect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.elrirel.R;
import com.elrirel.data.MyEmojiItem;
import com.elrirel.mode.MyImageManage;

import java.util.ArrayList;
import java.util.List;

import analytics.AppSetting;

import callback.ResourceHolder;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifDrawable;

import app.util2.CancelToken;

public class MyEmojiItemViewSelect extends RelativeLayout {

    public final String logTag = "MyEmojiItemViewSelect";
    
    /**
     * Item currently bound to the tile; it is null until setmEmoji runs, and while it is null
     * initView only clears the image.
     */
    public MyEmojiItem emojiItem;

    public GifImageView gifView;
    
    public ImageView gifPlayIcon;
    public TextView gifPlayText;

    public View selectMask;
    public ImageButton selectButton;

    public DonutProgress progressView;

    public ArrayList<String> emojiHotExpress = new ArrayList<>();

    /**
     * Set after the first inflation, so rebinding resets the image and progress instead of
     * inflating the layout again and adding duplicate children.
     */
    public boolean inflated = false;
    /**
     * True only after reloadImage's onFinish has accepted a drawable for the current best URL;
     * onAttachedToWindow reads it to decide whether a restart is needed.
     */
    public boolean imageLoaded;

    /**
     * Token of the latest request; each load cancels and replaces it, so at most one request per
     * view is meant to stay live.
     */
    public CancelToken imageLoader = new CancelToken();

    public final void initView(AttributeSet attrs, int defStyle) {
        // The constructors reach this point with emojiItem still null, so the layout is not
        // inflated until setmEmoji binds an item.
        if (emojiItem == null) {
            if (gifView != null) {
                gifView.setImageDrawable(null);
            }
            return;
        }

        if (!inflated) {
            View.inflate(getContext(), R.layout.sample_my_emoji_item_select, this);
            gifView = findViewById(R.id.gifview);

            selectMask = findViewById(R.id.photo_select_mask);
            selectButton = (ImageButton) findViewById(R.id.id_item_select);

            gifView.setClickable(false);

            gifPlayIcon = findViewById(R.id.gifplayid);
            gifPlayText = findViewById(R.id.gifplay_value_id);
            if (isGifPlayable(emojiItem)) {
                showGifPlayViews();
            } else {
                hideGifPlayViews();
            }
            if (gifView != null) {
                gifView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (emojiItem != null) {
                            String url = AppSetting.getInstance().getBestImageUrl(emojiItem);
                            // When the item's best URL differs per hasDifferentUrl, a tap also
                            // starts loadEmojiImage, which cancels any best-URL request still
                            // pending.
                            if (AppSetting.getInstance().hasDifferentUrl(emojiItem, url)) {
                                loadEmojiImage();
                            }

                            emojiItem.getMultiSelectNumsInterface();
                            if (emojiItem.isSelected()) {
                                selectButton.setBackgroundResource(R.drawable.pictures_select);

                                emojiItem.setSelected(false);
                                selectMask.setVisibility(View.GONE);
                            } else {
                                // Only new selections are capped. With the default maxSelectCount
                                // of 10 and selectedCount at 10, the tap shows the toast and the
                                // item stays unselected, while deselecting is never blocked.
                                if (selectedCount >= maxSelectCount) {
                                    Toast.makeText(getContext(), "已经超过最大选择个数", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                selectButton.setBackgroundResource(R.drawable.pictures_selected);

                                emojiItem.setSelected(true);
                                selectMask.setVisibility(View.VISIBLE);
                                // bringToFront keeps the mask drawn above the image inside the
                                // RelativeLayout.
                                selectMask.bringToFront();
                            }
                            emojiItem.getMultiSelectNumsInterface();
                        }
                    }
                });
            }
            // Same toggle as the image tap, so tapping the image or the button behaves
            // identically.
            selectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emojiItem != null) {
                        String url = AppSetting.getInstance().getBestImageUrl(emojiItem);
                        if (AppSetting.getInstance().hasDifferentUrl(emojiItem, url)) {
                            loadEmojiImage();
                        }
                        emojiItem.getMultiSelectNumsInterface();
                        if (emojiItem.isSelected()) {
                            selectButton.setBackgroundResource(R.drawable.pictures_select);
                            emojiItem.setSelected(false);

                            selectMask.setVisibility(View.GONE);
                        } else {
                            if (selectedCount >= maxSelectCount) {
                                Toast.makeText(getContext(), "已经超过最大选择个数", Toast.LENGTH_LONG).show();
                                return;
                            }
                            selectButton.setBackgroundResource(R.drawable.pictures_selected);


                            emojiItem.setSelected(true);
                            selectMask.setVisibility(View.VISIBLE);
                            selectMask.bringToFront();
                        }
                        emojiItem.getMultiSelectNumsInterface();
                    }
                }
            });
            progressView = (DonutProgress) findViewById(R.id.progress);
            inflated = true;
        } else {
            // A reused view clears the previous item's image and progress, so old content is not
            // shown while the new image loads.
            gifView.setImageDrawable(null);
            progressView.setProgress(0);
        }

        try {
            if (emojiItem == null) return;

            // Restores the button and mask from the item's stored flag, since a reused view may
            // still show the previous item's selection.
            if (emojiItem.isSelected()) {
                selectButton.setBackgroundResource(R.drawable.pictures_selected);
                selectMask.setVisibility(View.VISIBLE);
                selectMask.bringToFront();
            } else {
                selectButton.setBackgroundResource(R.drawable.pictures_select);
                selectMask.setVisibility(View.GONE);
            }

            reloadImage();

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (emojiItem != null) {
            emojiItem.setLimitPictureNumsFunc(new ResourceHolder() {
            });
        }
    }

    public void reloadImage() {
        imageLoaded = false;
        String url = AppSetting.getInstance().getBestImageUrl(emojiItem);

        // The progress ring appears only when the image must be fetched; cached images skip it.
        // The play badge stays hidden until loading finishes.
        if (!MyImageManage.getInstance().isCached(url)) {
            progressView.setVisibility(View.VISIBLE);
            progressView.bringToFront();
            hideGifPlayViews();
        }

        // Cancel first so the previous request stops reporting, then use a fresh token so the new
        // request is not tied to the cancelled one.
        imageLoader.cancel();
        imageLoader = new CancelToken();

        MyImageManage.getInstance().loadImageWithListener(url, imageLoader, new MyImageManage.ImageLoadListener() {
            @Override
            public void onProgress(String url, float finishrate) {
                // Comparing against the bound item's current URL drops callbacks left over from an
                // item the view showed earlier. finishrate is a fraction, so 0.456 becomes 45
                // after the int cast truncates.
                if (url.equals(AppSetting.getInstance().getBestImageUrl(emojiItem))) {
                    progressView.setProgress((int) (finishrate * 100));
                }
            }

            @Override
            public void onFinish(String url, String localfilepath, Drawable drawable) {
                if (url.equals(AppSetting.getInstance().getBestImageUrl(emojiItem))) {
                    imageLoaded = true;
                    gifView.setImageDrawable(drawable);
                    //图片渐入动画
                    Animation gifMoverAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(gifMoverAnimation);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (isGifPlayable(emojiItem)) {
                        showGifPlayViews();
                    } else {
                        hideGifPlayViews();
                    }
                } else {
                    // A drawable for a URL that is no longer shown is recycled if it is a GIF,
                    // since nothing will display it.
                    GifDrawable.recycleIfGif(drawable);
                }
            }

            @Override
            public void onFailed(String url, Exception e, Drawable errorDrawable) {
                if (url.equals(AppSetting.getInstance().getBestImageUrl(emojiItem))) {
                    // A failure leaves imageLoaded false, so a later detach and reattach retries
                    // the load.
                    imageLoaded = false;
                    progressView.setVisibility(View.GONE);
                    gifView.setImageDrawable(errorDrawable);
                }
            }
        });
    }

    /**
     * 显示播放的view
     */
    public final void showGifPlayViews() {
        // It is called only after inflation has found the badge views, because the icon and text
        // are used without null checks.
        gifPlayIcon.setVisibility(VISIBLE);
        // 增加动图的大小显示
        String fileSizeText = AppSetting.getInstance().getFileSizeText(emojiItem);
        // The size label appears only when getFileSizeText returns text; otherwise only the icon
        // shows.
        if (!TextUtils.isEmpty(fileSizeText)) {
            gifPlayText.setVisibility(VISIBLE);
            gifPlayText.setText(fileSizeText);
            gifPlayText.setTextColor(Color.WHITE);
        } else {
            gifPlayText.setVisibility(GONE);
        }
    }

    /**
     * 隐藏播放的view
     */
    public final void hideGifPlayViews() {
        if (gifPlayIcon != null) {
            gifPlayIcon.setVisibility(GONE);
        }
        if (gifPlayText != null) {
            gifPlayText.setVisibility(GONE);
        }
    }

    /**
     * Returns true only for a non-null item whose best URL is non-empty and differs per
     * hasDifferentUrl; this result decides whether the play badge shows.
     */
    public final boolean isGifPlayable(MyEmojiItem item) {
        // 首先要有图片链接地址
        if (item != null) {
            String url = AppSetting.getInstance().getBestImageUrl(item);
            if (!TextUtils.isEmpty(url)) {
                // 再次要是和自己当前不同的链接地址
                return AppSetting.getInstance().hasDifferentUrl(item, url);
            }
        }
        return false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops the request; onAttachedToWindow then sees the cancelled token
        // and restarts the load if the image never arrived.
        imageLoader.cancel();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A restart needs inflated views and a bound item. It is skipped once the image has
        // loaded, and also when the token was never cancelled, meaning the current request was not
        // stopped.
        if (inflated && emojiItem != null && !imageLoaded && imageLoader.isCancelled()) {
            reloadImage();
        }
    }

    /**
     * Loads the emoji URL instead of the best URL. It shares imageLoader, so it cancels any
     * reloadImage request that is still running.
     */
    public void loadEmojiImage() {

        String url = AppSetting.getInstance().getEmojiUrl(emojiItem);

        if (!MyImageManage.getInstance().isCached(url)) {
            progressView.setVisibility(View.VISIBLE);
            // The transparent background keeps the ring from painting over the image beneath it.
            progressView.setBackgroundColor(Color.TRANSPARENT);
            progressView.bringToFront();
            hideGifPlayViews();
        }

        imageLoader.cancel();
        imageLoader = new CancelToken();

        MyImageManage.getInstance().loadImageWithListener(url, imageLoader, new MyImageManage.ImageLoadListener() {
            @Override
            public void onProgress(String url, float finishrate) {
                // Progress, onFinish and onFailed all match against getEmojiUrl. The result is
                // shown only when the URL equals the emoji URL at that moment.
                String emoji = AppSetting.getInstance().getEmojiUrl(emojiItem);
                Log.e(logTag, "finishrate:" + finishrate);
                // The empty checks stop an empty emoji URL from matching an empty callback URL.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(emoji) && emoji.equals(url)) {
                    progressView.setProgress((int) (finishrate * 100));
                }
            }

            @Override
            public void onFinish(String url, String localfilepath, Drawable drawable) {
                if (url.equals(AppSetting.getInstance().getEmojiUrl(emojiItem))) {
                    gifView.setImageDrawable(drawable);
                    //图片渐入动画
                    Animation gifMoverAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(gifMoverAnimation);

                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }

                    if (isGifPlayable(emojiItem)) {
                        showGifPlayViews();
                    } else {
                        hideGifPlayViews();
                    }
                } else {
                    // Stale drawables are recycled here in the same way as in reloadImage.
                    GifDrawable.recycleIfGif(drawable);
                }
            }

            @Override
            public void onFailed(String url, Exception e, Drawable errorDrawable) {
                if (url.equals(AppSetting.getInstance().getEmojiUrl(emojiItem))) {
                    progressView.setVisibility(View.GONE);
                    gifView.setImageDrawable(errorDrawable);
                }
            }
        });
    }

    public void setEmojiHotExpress(List<String> emojiHotExpress) {
        // Clearing first means the list holds only the latest call's elements, and a null argument
        // leaves it empty. The elements are copied into this view's own list, so later changes to
        // the caller's list don't reach it.
        this.emojiHotExpress.clear();
        if (emojiHotExpress != null) {
            this.emojiHotExpress.addAll(emojiHotExpress);
        }
    }

    /**
     * pageid is not used here. Binding reruns initView, which inflates the layout on the first
     * call and otherwise resets the view and reloads the image.
     */
    public void setmEmoji(MyEmojiItem emojiItem, String pageid) {
        this.emojiItem = emojiItem;
        initView(null, 0);
    }
    
    /**
     * emojiItem is null during construction, so initView returns at once and the tile stays empty
     * until setmEmoji.
     */
    public MyEmojiItemViewSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public MyEmojiItemViewSelect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    /**
     * Both tap handlers compare against these before a new selection; maxSelectCount defaults to
     * 10.
     */
    public int selectedCount = 0;
    public int maxSelectCount = 10;
}
