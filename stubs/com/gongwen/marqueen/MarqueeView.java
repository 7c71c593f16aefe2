// Stand-in for gongwen's MarqueeView (com.gongwen.marqueen): the library is not served by Maven
// Central. A ViewFlipper that shows the views built by the app's factory (app.marquee, the app's
// copy of the library's MarqueeFactory), flips through them and reports clicks with their data.
package com.gongwen.marqueen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.gongwen.marqueen.util.OnItemClickListener;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.marquee.ViewCreatingAdapter;

public class MarqueeView extends ViewFlipper implements Observer {
    private ViewCreatingAdapter<?, ?> factory;
    private OnItemClickListener onItemClickListener;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(3000);
        setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }

    public void setMarqueeFactory(ViewCreatingAdapter<?, ?> factory) {
        this.factory = factory;
        factory.attach(this);
        refreshChildViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @SuppressWarnings("unchecked")
    private void notifyClick(View view, int position) {
        onItemClickListener.onItemClickListener(view, factory.getTexts().get(position), position);
    }

    @Override
    public void update(Observable o, Object arg) {
        if ("UPDATE_DATA".equals(arg)) {
            refreshChildViews();
        }
    }

    private void refreshChildViews() {
        stopFlipping();
        removeAllViews();
        List<? extends View> views = factory.getViews();
        for (int i = 0; i < views.size(); i++) {
            final View view = views.get(i);
            final int position = i;
            view.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    notifyClick(view, position);
                }
            });
            addView(view);
        }
        if (views.size() > 1) {
            startFlipping();
        }
    }
}
