package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A dialog showing one layout, set up by chained calls: window gravity, width as a share of the
 * screen, dim amount and enter animation; texts and visibility of views in the layout; and click
 * handlers for views, each given this dialog. Several callers name the same setting differently
 * (setCancelView, setCloseViews, setDismissIds), so each name is kept.
 */
public class DialogBuilder extends Dialog {

    /** Told which view was clicked, with the dialog it belongs to. */
    public interface ClickListener {
        void onClick(View view, DialogBuilder dialog);
    }

    public interface OnClickListener extends ClickListener {
    }

    public interface ButtonClickListener extends ClickListener {
    }

    public interface ActionListener {
        void onAction(View view, DialogBuilder dialog);
    }

    public DialogBuilder(Context context, int layoutId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static DialogBuilder create(Context context, int layoutId) {
        return new DialogBuilder(context, layoutId);
    }

    public static DialogBuilder newInstance(Context context, int layoutId) {
        return new DialogBuilder(context, layoutId);
    }

    public View getView(int id) {
        return findViewById(id);
    }

    public DialogBuilder setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
        return this;
    }

    public DialogBuilder setDimAmount(float amount) {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(amount);
        }
        return this;
    }

    public DialogBuilder setDimAmount(double amount) {
        return setDimAmount((float) amount);
    }

    /** Makes the dialog this share of the screen width, e.g. 0.8 for four fifths. */
    public DialogBuilder setWidthRatio(double ratio) {
        Window window = getWindow();
        if (window != null) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            window.setLayout((int) (screenWidth * ratio), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public DialogBuilder setWidthPercent(double ratio) {
        return setWidthRatio(ratio);
    }

    /** "bottom" slides the dialog in from the bottom edge; any other name uses the plain dialog animation. */
    public DialogBuilder setAnimation(String animation) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations("bottom".equals(animation)
                    ? android.R.style.Animation_InputMethod : android.R.style.Animation_Dialog);
        }
        return this;
    }

    public DialogBuilder setText(int viewId, CharSequence text) {
        View view = findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        return this;
    }

    public DialogBuilder setText(int viewId, int textResId) {
        return setText(viewId, getContext().getText(textResId));
    }

    public DialogBuilder setVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public DialogBuilder setViewVisible(int viewId, boolean visible) {
        return setVisible(viewId, visible);
    }

    /** Clicking any of these views dismisses the dialog. */
    public DialogBuilder setCancelView(int... viewIds) {
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(v -> dismiss());
            }
        }
        return this;
    }

    public DialogBuilder setCloseViews(int... viewIds) {
        return setCancelView(viewIds);
    }

    public DialogBuilder setDismissIds(int... viewIds) {
        return setCancelView(viewIds);
    }

    /**
     * The layout's content sits in this view; a tap on the layout outside it cancels the dialog.
     */
    public DialogBuilder setContainerView(int containerId) {
        View container = findViewById(containerId);
        ViewGroup content = findViewById(android.R.id.content);
        View layoutRoot = content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
        if (container != null && layoutRoot != null && layoutRoot != container) {
            container.setClickable(true);
            layoutRoot.setOnClickListener(v -> cancel());
        }
        return this;
    }

    public DialogBuilder setClickListener(ClickListener listener, int... viewIds) {
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(v -> listener.onClick(v, this));
            }
        }
        return this;
    }

    public DialogBuilder setOnClickListener(OnClickListener listener, int... viewIds) {
        return setClickListener(listener, viewIds);
    }

    public DialogBuilder setItemClickListener(ClickListener listener, int... viewIds) {
        return setClickListener(listener, viewIds);
    }

    public DialogBuilder setButtonClick(ButtonClickListener listener, int... viewIds) {
        return setClickListener(listener, viewIds);
    }

    public DialogBuilder setClickListeners(ActionListener listener, int... viewIds) {
        return setClickListener((view, dialog) -> listener.onAction(view, dialog), viewIds);
    }
}
