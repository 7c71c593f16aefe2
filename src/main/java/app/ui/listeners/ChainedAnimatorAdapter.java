/*
 * Lets listeners be chained: each hook runs this adapter's own hook, then the same hook on next,
 * which may itself be chained and pass it further.
 */
package app.ui.listeners;

import android.animation.Animator;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

/**
 * An animator adapter that forwards each callback to an optional next adapter
 */
public class ChainedAnimatorAdapter extends AnimatorAdapter
{
    /**
     * Only next's hooks are called, never its Animator listener methods, so next's canceled flag
     * is not updated by this chain.
     */
    public AnimatorAdapter next;

    public ChainedAnimatorAdapter(@Nullable AnimatorAdapter next) {
        this.next = next;
    }

    /**
     * Subclasses that override these hooks must call super, or the forwarding to next is cut.
     */
    @CallSuper
    @Override
    public void onCancel(Animator animation) {
        super.onCancel(animation);
        if (next != null) {
            next.onCancel(animation);
        }
    }

    @CallSuper
    @Override
    public void onEnd(Animator animation) {
        super.onEnd(animation);
        if (next != null) {
            next.onEnd(animation);
        }
    }

    @CallSuper
    @Override
    public void onRepeat(Animator animation) {
        super.onRepeat(animation);
        if (next != null) {
            next.onRepeat(animation);
        }

    }

    @CallSuper
    @Override
    public void onStart(Animator animation) {
        super.onStart(animation);
        if (next != null) {
            next.onStart(animation);
        }

    }
}
