package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout used as a button: clickable, and dimmed while pressed or disabled so the whole
 * button (icon and label) gives touch feedback.
 */
public class ClickableFrameLayout extends FrameLayout {
    public static final float PRESSED_ALPHA = 0.6f;
    public static final float DISABLED_ALPHA = 0.4f;

    public ClickableFrameLayout(Context context) {
        this(context, null);
    }

    public ClickableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (!isEnabled()) {
            setAlpha(DISABLED_ALPHA);
        } else {
            setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
        }
    }
}
