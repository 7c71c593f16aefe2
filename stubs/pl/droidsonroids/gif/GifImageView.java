// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the served library
// (1.2.x) carries Android-only native code and can't load here. An ImageView that plays an
// animated drawable while shown; with frozen animation it keeps it paused. e (an obfuscated name
// the caller uses) clears the view, stopping what it played.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    private boolean freezesAnimation;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFreezesAnimation(boolean freezesAnimation) {
        this.freezesAnimation = freezesAnimation;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            if (freezesAnimation) ((Animatable) drawable).stop();
            else if (isShown()) ((Animatable) drawable).start();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof Animatable && !freezesAnimation) ((Animatable) drawable).start();
    }

    /** Clears the view, stopping the animation it showed. */
    public void e() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) ((Animatable) drawable).stop();
        setImageDrawable(null);
    }
}
