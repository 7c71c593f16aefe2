package layout.ae.ui.textmotion;

import app.animation.wrap.TextMotions2;

public final class TextMotionController {

    public final TextMotionListener listener;
    public final TextMotions2 start;
    public TextMotions2 current;

    public boolean finished;
    public final double duration;

    public TextMotionController(TextMotions2 start, double durationMillis, TextMotionListener listener) {
        this.listener = listener;
        // Both snapshots are copies, so the caller mutating its object later cannot move the
        // baseline or the current value.
        this.start = start.copy();
        this.current = this.start.copy();
        this.duration = durationMillis;
    }

    public void finish() {

        // A second finish is ignored, so onEnd and onDuration fire at most once.
        if (finished) return;

        finished = true;

        listener.onEnd();
        listener.onDuration(duration);
    }

    /**
     * Completes the controller work. Sends 'changed from start to current value' signal to listener
     */
    public void completeWithChange() {

        if (finished) {
            return;
        }

        // onChange fires only when the value really moved from the start snapshot; an unchanged
        // edit ends without it.
        if (!start.equals(current)) {
            listener.onChange(start.copy(), current.copy());
        }

        // The flag is set after onChange but before onEnd, so a listener that calls back into
        // update during onEnd is ignored.
        finished = true;

        listener.onEnd();
        listener.onDuration(duration);
    }
    public TextMotions2 getCurrent() {
        return current.copy();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Called to update text motion properties.
     */
    public void update(TextMotions2 value) {

        if (finished) {
            // ignore it
            return;
        }

        // A value with errors is rejected before any listener call, so current never holds an
        // invalid value.
        if (value.validate().isEmpty() == false) {
            throw new IllegalArgumentException(value.validate().get(0));
        }

        TextMotions2 update = value.copy();

        // The listener gets its own copy, separate from the one kept as current, so neither side
        // can alter the other.
        listener.onValue(update.copy());

        current = update;
    }

    public interface TextMotionListener {

        void onValue(TextMotions2 value);

        /**
         * Called to inform the listener that the value has been changed (in respect to initial value)
         */
        void onChange(TextMotions2 prevValue, TextMotions2 currentValue);

        /**
         * Called to signal that the modification operation has been finished from user side
         */
        void onEnd();

        void onDuration(double duration);
    }
}
