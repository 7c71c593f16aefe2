/*
 * Footer for pull-up loading, inflated from a layout. showLoading shows the spinner with a loading
 * message, while showPullHint and resetState both hide it and show the pull-up hint.
 */
package com.elrirel.pullfresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrirel.R;

public class FooterView extends FrameLayout {

    public ProgressBar progressBar;
    public TextView textView;

    public FooterView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.footer_view, this);

        progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_footer_progress);
        textView = (TextView) findViewById(R.id.pull_to_refresh_footer_text);

        // The spinner stays hidden until showLoading is called.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 上拉加载过程中的footerview
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setText("更多加载中");
    }

    /**
     * 提示用户可以上拉加载
     */
    public void showPullHint() {
        progressBar.setVisibility(View.GONE);
        textView.setText("上拉加载更多");
    }

    /**
     * 重置footer
     */
    public void resetState() {
        // Leaves the same display as showPullHint.
        progressBar.setVisibility(View.GONE);
        textView.setText("上拉加载更多");
    }
}
