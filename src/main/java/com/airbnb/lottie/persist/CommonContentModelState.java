/*
 * Abstract content state that adds a long animateState, carried through copyTo, equals and
 * hashCode on top of ContentState.
 */
package com.airbnb.lottie.persist;

public abstract class CommonContentModelState extends ContentState {
    public long animateState;

    public CommonContentModelState() {
    }

    public CommonContentModelState(long l) {
        super(l);
    }

    @Override
    public void copyTo(ContentState state, boolean deepCopy) {
        super.copyTo(state, deepCopy);
        ((CommonContentModelState) state).animateState = animateState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommonContentModelState)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CommonContentModelState that = (CommonContentModelState) o;
        return animateState == that.animateState;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit value into an int by XORing its high and low halves, the same result as
        // Long.hashCode.
        result = 31 * result + (int) (animateState ^ (animateState >>> 32));
        return result;
    }
}
