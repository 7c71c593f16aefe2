/*
 * Pull-to-refresh header inflated from a layout, switching among pull, release and refreshing
 * displays. The arrow turns to -180° when release is shown and back to 0° when pull is shown, each
 * turn taking 180 ms around its centre. Refreshing swaps the arrow for the spinner. The three
 * label strings are public fields read on each call, so replacing them changes every later
 * display.
 */
package com.elrirel.pullfresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrirel.R;

public class HeaderView extends FrameLayout {

    public TextView text;
    public ProgressBar progressBar;
    public TextView subText;
    public ImageView arrowImage;

    // Animation for image rotating 180°
    public RotateAnimation rotateUp;

    // Animation for image rotating 0°
    public RotateAnimation rotateDown;

    public String pullText = "下拉刷新";
    public String refreshingText = "正在刷新";
    public String releaseText = "释放刷新";

    public HeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.header_view, this);

        text = (TextView) this.findViewById(R.id.pull_to_refresh_text);

        progressBar = (ProgressBar) this.findViewById(R.id.pull_to_refresh_progress);
        subText = (TextView) this.findViewById(R.id.pull_to_refresh_sub_text);
        arrowImage = (ImageView) this.findViewById(R.id.pull_to_refresh_image);

        // fillAfter keeps the arrow at its end angle once the animation finishes, so the turned
        // state lasts until the next animation or clearAnimation.
        rotateUp = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(180);
        rotateUp.setFillAfter(true);

        rotateDown = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(180);
        rotateDown.setFillAfter(true);
    }

    /**
     * Set text while pull-state
     */
    public void showPullState() {
        text.setText(pullText);
        // Any rotation in progress is cancelled before rotateDown turns the arrow from -180° back
        // to 0°.
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.VISIBLE);
        arrowImage.startAnimation(rotateDown);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Set text while refreshing
     */
    public void showRefreshing() {
        text.setText(refreshingText);
        // The held rotation is dropped so the arrow shows unrotated when it is next made visible.
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Set text while release-state
     */
    public void showReleaseState() {
        text.setText(releaseText);
        arrowImage.setVisibility(VISIBLE);
        progressBar.setVisibility(View.GONE);

        arrowImage.clearAnimation();
        arrowImage.startAnimation(rotateUp);
    }

    /**
     * Reset from release-refresh to pull state
     */
    public void resetToPull() {
        text.setText(pullText);
        arrowImage.setVisibility(View.VISIBLE);
        // clear the animation
        arrowImage.clearAnimation();
        progressBar.setVisibility(View.GONE);
    }
}
