/*
 * Turns the platform Animator listener callbacks into four optional hooks that subclasses
 * override, while tracking whether the current run was cancelled. The listener methods are final,
 * and both overloads of start and end lead to the same hook, with isReverse ignored.
 */
package app.ui.listeners;

import android.animation.Animator;

public abstract class AnimatorAdapter implements Animator.AnimatorListener
{
        /**
         * Set on cancel and cleared on start or repeat but not on end; because Animator reports a
         * cancel before its end, onEnd can read it to tell a cancelled run from a finished one.
         */
        public boolean canceled = false;

        @Override public final void onAnimationCancel(Animator animation) {
            canceled = true;
            onCancel(animation);
        }

        @Override public final void onAnimationEnd(Animator animation, boolean isReverse) {
            onEnd(animation);
        }

        @Override public final void onAnimationRepeat(Animator animation) {
            canceled = false;
            onRepeat(animation);
        }

        @Override public final void onAnimationStart(Animator animation, boolean isReverse) {
            canceled = false;
            onStart(animation);
        }

        @Override public final void onAnimationEnd(Animator animation) {
            onEnd(animation);
        }

        @Override public final void onAnimationStart(Animator animation) {
            canceled = false;
            onStart(animation);
        }

        public void onCancel(Animator animation){

        }

        public void onEnd(Animator animation){

        }

        public void onRepeat(Animator animation){

        }

        public void onStart(Animator animation){

        }
    }
