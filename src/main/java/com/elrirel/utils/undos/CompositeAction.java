/*
 * Bundles a list of UserActions into one reversible step: perform runs them first to last and undo
 * runs them last to first, each handed to an executor that runs inline by default. If a step
 * throws, the steps already done are reversed in the opposite direction and the cause is wrapped
 * in an IllegalStateException. If that reversal also throws, a different IllegalStateException
 * carries the reversal failure, with the original failure attached as suppressed. contains and
 * isLastAction compare by identity and search nested composites.
 */
package com.elrirel.utils.undos;

import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class CompositeAction extends UserAction {
    private final List<UserAction> actions;
    private final Consumer<Runnable> executor;

    public CompositeAction(List<UserAction> actions) {
        this(actions, Runnable::run);
    }

    public CompositeAction(List<UserAction> actions, Consumer<Runnable> executor) {
        // The list is copied, so later changes to the caller's list do not change the steps.
        this.actions = new ArrayList<>(actions);
        this.executor = executor;
    }

    public boolean contains(UserAction target) {
        for (UserAction action : actions) {
            if (action == target ||
                    action instanceof CompositeAction &&
                    ((CompositeAction) action).contains(target)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLastAction(UserAction target) {
        // An empty composite makes get(-1) throw IndexOutOfBoundsException.
        UserAction last = actions.get(actions.size() - 1);
        return last == target ||
                last instanceof CompositeAction && ((CompositeAction) last).isLastAction(target);
    }

    private void execute(boolean redo) {
        // Whether failures reach the caller of perform or undo depends on the executor; the
        // default Runnable::run runs the steps on the calling thread.
        executor.accept(() -> applySteps(redo));
    }

    // Applies every step in order; on failure the completed steps are reverted before rethrowing.
    private void applySteps(boolean redo) {
        int applied = 0;
        try {
            for (; applied < actions.size(); applied++) {
                // Undo walks the list from the end; with three steps, applied 0, 1, 2 maps to
                // indices 2, 1, 0.
                UserAction action = actions.get(redo ? applied : actions.size() - 1 - applied);
                if (redo) {
                    action.perform();
                } else {
                    action.undo();
                }
            }
        } catch (Throwable exception) {
            // The step that threw is not reversed. Example: perform over three steps fails at
            // index 1, so applied is 1 and only index 0 is undone.
            for (int compensated = applied - 1; compensated >= 0; compensated--) {
                try {
                    UserAction action = actions.get(
                            redo ? compensated : actions.size() - 1 - compensated);
                    if (redo) {
                        action.undo();
                    } else {
                        action.perform();
                    }
                } catch (Throwable compensationFailure) {
                    IllegalStateException combined = new IllegalStateException(
                            "Atomic history compensation failed", compensationFailure);
                    combined.addSuppressed(exception);
                    throw combined;
                }
            }
            throw new IllegalStateException(
                    "Atomic history action failed; completed steps restored", exception);
        }
    }

    @Override
    public void perform() {
        execute(true);
    }

    @Override
    public void undo() {
        execute(false);
    }
}
