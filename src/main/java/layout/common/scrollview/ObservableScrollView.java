/*
 * A ScrollView subclass whose constructors and onScrollChanged pass straight through to
 * ScrollView, so it scrolls and lays out exactly like a plain ScrollView. It also declares a
 * nested ScrollViewListener type, which setScrollViewListener accepts.
 */
package layout.common.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView{



    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setScrollViewListener(ObservableScrollView.ScrollViewListener scrollViewListener) {
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface ScrollViewListener {

    }

}
