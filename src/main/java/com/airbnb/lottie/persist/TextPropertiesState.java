/*
 * A persisted text-property animator state that adds an integer animateState to the shared
 * animatable state.
 */
package com.airbnb.lottie.persist;

import layout.ae.persist.IdGenerator;

public class TextPropertiesState extends BaseAnimatablesState {
    public int animateState;



    @Override
    public TextPropertiesState clone() {
        // A clone always gets a new id from IdGenerator, and animateState is copied by hand after
        // copyTo.
        TextPropertiesState state = new TextPropertiesState(IdGenerator.nextId());
        copyTo(state, false);
        state.animateState = animateState;
        return state;
    }

    public TextPropertiesState() {
    }

    public TextPropertiesState(long id) {
        super(id);
    }
}
