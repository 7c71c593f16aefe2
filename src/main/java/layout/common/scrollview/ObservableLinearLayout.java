/*
 * A LinearLayout that reports its own scroll changes to one optional listener. Each call to
 * onScrollChanged first lets LinearLayout handle the change, then passes this view plus the new
 * and old offsets to the listener. The listener is a public field that setScrollViewListener also
 * sets, and while it is null nothing is notified.
 */
package layout.common.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ObservableLinearLayout extends LinearLayout {


    public ObservableLinearLayout.OnScrollChangedListener scrollViewListener = null;

    public ObservableLinearLayout(Context context) {
        super(context);
    }


    public ObservableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollViewListener != null) {
            scrollViewListener.onScrollChanged2(this,l,t,oldl,oldt);
        }
    }

    public void setScrollViewListener(ObservableLinearLayout.OnScrollChangedListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Callback for scroll changes: x and y are the new scroll offsets, and oldx and oldy are the
     * previous ones, exactly as View.onScrollChanged received them.
     */
    public static interface OnScrollChangedListener {
        public void onScrollChanged2(ObservableLinearLayout scrollView,
                                     int x, int y, int oldx, int oldy);
    }

}
