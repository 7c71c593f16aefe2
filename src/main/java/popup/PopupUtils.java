package popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import callback.ResultCallback;

/**
 * Shows a small popup (such as a delete menu) below a pressed view: the layout is inflated, handed
 * with its window to the binder to set up, then shown. A tap outside closes it.
 */
public final class PopupUtils {
    private PopupUtils() {
    }

    public static PopupWindow showPopup(View anchor, int layoutId, ResultCallback<PopupWindow, View> binder) {
        View content = LayoutInflater.from(anchor.getContext()).inflate(layoutId, null);
        PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        binder.onResult(window, content);
        window.showAsDropDown(anchor);
        return window;
    }

    public static PopupWindow showPopupWindow(View anchor, int layoutId, ResultCallback<PopupWindow, View> binder) {
        return showPopup(anchor, layoutId, binder);
    }
}
