/*
 * Keeps an undo stack and a redo stack of UserActions, drops the oldest undo entries beyond
 * maxDepth, and posts history changes to one listener on the UI thread. A new action goes on the
 * undo stack and clears redo, or joins the open CompositeUserAction group begun by beginUndoGroup.
 * Rollbackable tokens snapshot the stacks around an add, undo or redo, so a caller whose
 * surrounding work fails can put history back. An atomic edit snapshots both stacks, lets adds
 * pile up untrimmed, then either folds every action added since into one CompositeAction or undoes
 * them and restores the snapshots. The history methods synchronize on the manager.
 */
package com.elrirel.utils.undos;

import com.facebook.common.internal.Preconditions;
import com.elrirel.analytics.ProductAnalytics;
import com.elrirel.utils.UserAction;

import app.analytics.LayerFeatureTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import app.util2.AppLogger;
import app.util2.ThreadPools;

public class MyUndoManager extends UserAction {
    static String TAG = "MyUndoManager";
    /**
     * Holds the stacks from just before and just after one add; active turns false after a
     * rollback or a release, so each token acts at most once.
     */
    public final static class RollbackableAdd {
        private final UserAction action;
        private final Stack<UserAction> undoBefore;
        private final Stack<UserAction> redoBefore;
        private final Stack<UserAction> undoAfter;
        private final Stack<UserAction> redoAfter;
        private boolean active = true;

        private RollbackableAdd(
                UserAction action,
                Stack<UserAction> undoBefore,
                Stack<UserAction> redoBefore,
                Stack<UserAction> undoAfter,
                Stack<UserAction> redoAfter) {
            this.action = action;
            this.undoBefore = undoBefore;
            this.redoBefore = redoBefore;
            this.undoAfter = undoAfter;
            this.redoAfter = redoAfter;
        }
    }

    /**
     * undoBefore is the undo stack at capture time; rollbackUndoneAction uses it to find where the
     * action goes back in.
     */
    public final static class RollbackableUndo {
        private final UserAction action;
        private final Stack<UserAction> undoBefore;
        private boolean active = true;

        private RollbackableUndo(UserAction action, Stack<UserAction> undoBefore) {
            this.action = action;
            this.undoBefore = undoBefore;
        }
    }

    /**
     * Consumed once by rollbackRedoneAction or releaseRollbackableRedo, which clears its
     * snapshots.
     */
    public final static class RollbackableRedo {
        private final UserAction action;
        private final Stack<UserAction> undoBefore;
        private final Stack<UserAction> redoBefore;
        private boolean active = true;

        private RollbackableRedo(UserAction action, Stack<UserAction> undoBefore, Stack<UserAction> redoBefore) {
            this.action = action;
            this.undoBefore = undoBefore;
            this.redoBefore = redoBefore;
        }
    }

    public interface ChangeListener {
        void onChanged();
    }

    static final int kMaxUndoCount = 500;
    /**
     * The top of undouas is the latest applied action; the top of redouas is the most recently
     * undone one.
     */
    Stack<UserAction> undouas = new Stack<>();
    Stack<UserAction> redouas = new Stack<>();

    /**
     * Public and mutable; each trim reads the current value, and 0 empties the undo stack on the
     * next trim.
     */
    public int maxDepth = kMaxUndoCount;
    private ChangeListener changeEvent;
    /**
     * While non-null, doAdd appends into this group's list instead of pushing on the undo stack.
     */
    CompositeUserAction currentGroup;
    /**
     * Set while moveHistory runs an action that is already popped from its stack, so
     * containsActionInHistory still finds it and canContinueLiveEdit refuses.
     */
    private UserAction historyActionInTransition;
    /**
     * Non-null while an atomic edit is open; it blocks groups, undo and redo, and suspends depth
     * trimming.
     */
    private AtomicEdit atomicEdit;

    /**
     * A null root matches only a null target. Only CompositeAction is searched inside, not
     * CompositeUserAction.
     */
    private static boolean containsAction(UserAction root, UserAction target) {
        return root == target || root instanceof CompositeAction &&
                ((CompositeAction) root).contains(target);
    }

    /**
     * Shallow copy: a new stack holding the same action objects, so later pushes and pops on the
     * live stack leave the snapshot as it was.
     */
    private static Stack<UserAction> copyStack(Stack<UserAction> historyStack) {
        Stack<UserAction> copy = new Stack<>();
        copy.addAll(historyStack);
        return copy;
    }

    /**
     * Compares entries by reference, not equals, so two equal but distinct actions count as
     * different.
     */
    private static boolean identityEquals(Stack<UserAction> left, Stack<UserAction> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int index = 0; index < left.size(); index++) {
            if (left.get(index) != right.get(index)) {
                return false;
            }
        }
        return true;
    }

    private static int identityIndexOf(Stack<UserAction> stack, UserAction action) {
        for (int index = 0; index < stack.size(); index++) {
            if (stack.get(index) == action) {
                return index;
            }
        }
        return -1;
    }

    // Counts the leading entries of the current undo stack that still appear, in order, in the snapshot.
    private static int survivingHistoryPrefixSize(
            Stack<UserAction> currentUndoStack, Stack<UserAction> pushedUndoStack) {
        if (currentUndoStack.isEmpty() || pushedUndoStack.isEmpty()) {
            return 0;
        }
        // Example: snapshot [A, B, C] and current [B, C, D]: pushedStart is 1, B and C match, then
        // index 3 runs past the snapshot, so the result is 2.
        int pushedStart = identityIndexOf(pushedUndoStack, currentUndoStack.get(0));
        if (pushedStart < 0) {
            return 0;
        }
        for (int index = 0; index < currentUndoStack.size(); index++) {
            int pushedIndex = pushedStart + index;
            if (pushedIndex >= pushedUndoStack.size()
                    || currentUndoStack.get(index) != pushedUndoStack.get(pushedIndex)) {
                return index;
            }
        }
        return currentUndoStack.size();
    }

    /**
     * Index 0 is the bottom of the Stack, the oldest entry; with maxDepth 500 and 502 entries, two
     * are removed.
     */
    private void trimUndoDepth() {
        while (!undouas.empty() && undouas.size() > maxDepth) {
            undouas.remove(0);
        }
    }

    /**
     * Both stacks are copied when the edit begins; owner lets each later call reject a token that
     * belongs to another manager.
     */
    public static final class AtomicEdit {
        private final MyUndoManager owner;
        private final Consumer<Runnable> saveGate;
        private final Stack<UserAction> undoSnapshot;
        private final Stack<UserAction> redoSnapshot;
        private boolean active = true;

        private AtomicEdit(MyUndoManager owner, Consumer<Runnable> saveGate) {
            this.owner = owner;
            this.saveGate = saveGate;
            this.undoSnapshot = copyStack(owner.undouas);
            this.redoSnapshot = copyStack(owner.redouas);
        }
    }

    /**
     * TOP_CHANGED also covers an empty source stack; GROUP_ACTIVE also covers an open atomic edit.
     */
    public enum HistoryResult {
        APPLIED,
        TOP_CHANGED,
        GROUP_ACTIVE,
        ACTION_FAILED
    }

    /**
     * Checks only that no atomic edit is open; currentGroup is not examined.
     */
    public void checkCurrentGroupIsNull() {
        requireNoAtomicEdit();
    }


    private void doAdd(UserAction action) {
        if (currentGroup == null) {
            undouas.push(action);
            redouas.clear();
            // Trimming is deferred during an atomic edit because removing bottom entries would
            // break the snapshot prefix that atomicAddedActions checks.
            if (atomicEdit == null) {
                trimUndoDepth();
            }
            notifyHistoryChanged();
        } else {
            // Adding into a group neither clears redo nor notifies the listener.
            currentGroup.getActions().add(action);
        }
    }

    public synchronized void beginUndoGroup() {
        requireNoAtomicEdit();
        // Clearing the group first makes the new group land on the undo stack itself rather than
        // inside a previously open group.
        currentGroup = null;
        CompositeUserAction cua = new CompositeUserAction();
        doAdd(cua);
        currentGroup = cua;
    }

    public synchronized void add(UserAction action) {
        doAdd(action);
        // Only standalone adds count here; grouped adds count once at endUndoGroup and atomic ones
        // once at commit.
        if (atomicEdit == null && currentGroup == null && !(action instanceof CompositeUserAction)) {
            ProductAnalytics.trackEditorEdit();
        }
    }

    public synchronized RollbackableAdd addRollbackable(UserAction action) {
        requireRollbackableAddAllowed();
        // Before-snapshots are taken ahead of doAdd and after-snapshots once it has run, so the
        // token sees exactly what this add changed.
        final Stack<UserAction> undoBefore = copyStack(undouas);
        final Stack<UserAction> redoBefore = copyStack(redouas);
        doAdd(action);
        return new RollbackableAdd(
                action, undoBefore, redoBefore, copyStack(undouas), copyStack(redouas));
    }

    public synchronized void requireRollbackableAddAllowed() {
        // With a group open the action would go into the group, not the undo stack, and
        // rollbackAddedAction could never find it.
        Preconditions.checkState(currentGroup == null, "cur group is not null");
    }

    public synchronized boolean rollbackAddedAction(RollbackableAdd rollback) {
        if (rollback == null || !rollback.active) {
            return false;
        }
        // If the action was trimmed or undone since, nothing changes and the token stays active.
        int actionIndex = identityIndexOf(undouas, rollback.action);
        if (actionIndex < 0) {
            return false;
        }
        // The full before-state is restored only when both stacks are still exactly as this add
        // left them; otherwise only this entry is removed, keeping later changes and leaving redo
        // untouched.
        if (currentGroup == null
                && identityEquals(undouas, rollback.undoAfter)
                && identityEquals(redouas, rollback.redoAfter)) {
            undouas.clear();
            undouas.addAll(rollback.undoBefore);
            redouas.clear();
            redouas.addAll(rollback.redoBefore);
        } else {
            undouas.remove(actionIndex);
        }
        rollback.active = false;
        notifyHistoryChanged();
        return true;
    }

    public synchronized RollbackableUndo captureRollbackableUndo(UserAction action) {
        return new RollbackableUndo(action, copyStack(undouas));
    }

    public synchronized RollbackableRedo captureRollbackableRedo(UserAction action) {
        return new RollbackableRedo(action, copyStack(undouas), copyStack(redouas));
    }

    /**
     * Refuses if the action is already back in the undo stack. It is reinserted right after the
     * part of the old history that still survives, and taken out of the redo stack if it is there.
     * The depth is then trimmed here unless an atomic edit is open.
     */
    public synchronized boolean rollbackUndoneAction(RollbackableUndo rollback) {
        // Returns false without deactivating the token when it is inactive or the action is
        // already back on the undo stack.
        if (rollback == null || !rollback.active || identityIndexOf(undouas, rollback.action) >= 0) {
            return false;
        }
        // Example: snapshot [A, B, X], X is undone, then D is added, giving [A, B, D]; the
        // surviving prefix is 2, so X goes in at index 2, giving [A, B, X, D].
        int insertIndex = survivingHistoryPrefixSize(undouas, rollback.undoBefore);
        int redoIndex = identityIndexOf(redouas, rollback.action);
        if (redoIndex >= 0) {
            redouas.remove(redoIndex);
        }
        undouas.add(insertIndex, rollback.action);
        // Trims oldest entries the same way as trimUndoDepth.
        while (atomicEdit == null && undouas.size() > maxDepth) {
            undouas.remove(0);
        }
        rollback.active = false;
        notifyHistoryChanged();
        return true;
    }

    public synchronized boolean rollbackRedoneAction(RollbackableRedo rollback) {
        if (rollback == null || !rollback.active) {
            return false;
        }
        int actionIndex = identityIndexOf(undouas, rollback.action);
        if (actionIndex < 0) {
            return false;
        }
        // The action is removed from anywhere in the undo stack, then goes on top of redo unless
        // redo already holds it.
        undouas.remove(actionIndex);
        if (identityIndexOf(redouas, rollback.action) < 0) {
            redouas.push(rollback.action);
        }
        rollback.active = false;
        notifyHistoryChanged();
        return true;
    }

    public synchronized void releaseRollbackableUndo(RollbackableUndo rollback) {
        if (rollback == null) {
            return;
        }
        rollback.active = false;
        // Clearing the snapshot drops its references; the token then makes rollbackUndoneAction
        // return false.
        rollback.undoBefore.clear();
    }

    public synchronized void releaseRollbackableRedo(RollbackableRedo rollback) {
        if (rollback == null) {
            return;
        }
        rollback.active = false;
        rollback.undoBefore.clear();
        rollback.redoBefore.clear();
    }

    public synchronized void releaseRollbackableAdd(RollbackableAdd rollback) {
        if (rollback == null) {
            return;
        }
        // A rollbackable add counts as an edit only here, once it is known to have stayed: token
        // still active, action still applied and no atomic edit open.
        if (rollback.active && atomicEdit == null && identityIndexOf(undouas, rollback.action) >= 0) {
            ProductAnalytics.trackEditorEdit();
        }
        rollback.active = false;
        rollback.undoBefore.clear();
        rollback.redoBefore.clear();
        rollback.undoAfter.clear();
        rollback.redoAfter.clear();
    }

    /**
     * The order of checks decides the result: an open group or atomic edit wins over a top
     * mismatch, which wins over an attempt.
     */
    public synchronized HistoryResult tryUndoTop(UserAction expectedTop) {
        if (currentGroup != null || atomicEdit != null) {
            return HistoryResult.GROUP_ACTIVE;
        }
        if (!isTopAction(expectedTop)) {
            return HistoryResult.TOP_CHANGED;
        }
        return moveHistory(false, true);
    }

    public synchronized HistoryResult tryRedoTop(UserAction expectedTop) {
        if (currentGroup != null || atomicEdit != null) {
            return HistoryResult.GROUP_ACTIVE;
        }
        if (!isRedoTopAction(expectedTop)) {
            return HistoryResult.TOP_CHANGED;
        }
        return moveHistory(true, true);
    }

    /**
     * The action is popped before it runs, and it goes onto the target only if perform or undo
     * returns normally.
     */
    private HistoryResult moveHistory(boolean redo, boolean exactTopOnly) {
        Stack<UserAction> source = redo ? redouas : undouas;
        Stack<UserAction> target = redo ? undouas : redouas;
        if (source.empty()) {
            return HistoryResult.TOP_CHANGED;
        }

        UserAction action = source.pop();
        historyActionInTransition = action;
        try {
            if (redo) {
                action.perform();
            } else {
                action.undo();
            }
            target.push(action);
        } catch (Exception exception) {
            // On failure the action is pushed back onto the source for tryUndoTop, tryRedoTop or a
            // CompositeAction that has reversed its own steps; otherwise it is on neither stack.
            // The identity check keeps it from appearing twice.
            if (exactTopOnly || action instanceof CompositeAction) {
                if (identityIndexOf(source, action) < 0) {
                    source.push(action);
                }
            }
            AppLogger.error(TAG, "history action failed: %s", exception);
            return HistoryResult.ACTION_FAILED;
        } finally {
            historyActionInTransition = null;
        }
        // Only undos are recorded; the visitor descends into CompositeUserAction children but
        // reports a CompositeAction as one entry.
        if (!redo) {
            visitActionsForAnalytics(action, LayerFeatureTracker::recordUndo);
        }
        notifyHistoryChanged();
        return HistoryResult.APPLIED;
    }

    private static void visitActionsForAnalytics(UserAction action, Consumer<UserAction> visitor) {
        visitor.accept(action);
        if (action instanceof CompositeUserAction) {
            for (UserAction child : ((CompositeUserAction) action).getActions()) {
                visitActionsForAnalytics(child, visitor);
            }
        }
    }

    /**
     * The new listener is called at once on the calling thread, not posted to the UI thread; the
     * previous listener is returned.
     */
    public synchronized ChangeListener setUndoManageChanged(ChangeListener maManageChanged) {
        ChangeListener old = changeEvent;
        changeEvent = maManageChanged;
        if (changeEvent != null) {
            changeEvent.onChanged();
        }
        return old;
    }

    @Override
    public void undo() {
        undoAll();
    }

    public synchronized void undoAll() {
        requireNoAtomicEdit();
        if (currentGroup != null) {
            // The open group is abandoned but stays on the undo stack, so it is undone with the
            // rest.
            currentGroup = null;
        }
        // The loop stops at the first failure, so a failing action cannot make it spin.
        while (canUndo() && moveHistory(false, false) == HistoryResult.APPLIED) {
        }
    }

    public synchronized void undoTop() {
        requireNoAtomicEdit();
        if (currentGroup != null) {
            currentGroup =null;
        }
        moveHistory(false, false);
    }

    @Override
    public void perform() {
        redoAll();
    }

    public synchronized void redo() {
        requireNoAtomicEdit();
        if (currentGroup != null) {
            currentGroup =null;
        }
        moveHistory(true, false);
    }

    public synchronized void redoAll() {   
        requireNoAtomicEdit();
        if (currentGroup != null) {
            currentGroup =null;
        }
        while (canRedo() && moveHistory(true, false) == HistoryResult.APPLIED) {
        }
    }

    public synchronized void endUndoGroup() {
        // An empty group is counted nowhere and taken off the stacks; a non-empty one counts as
        // one edit unless an atomic edit is open.
        if (currentGroup != null && !currentGroup.getActions().isEmpty() && atomicEdit == null) {
            ProductAnalytics.trackEditorEdit();
        }
        if (currentGroup != null && currentGroup.getActions().size() < 1) {
            removeAction(currentGroup);
        }
        currentGroup = null;
    }

    public synchronized void clearAll() {
        // Only the atomic edit check runs; an open group is not cleared.
        checkCurrentGroupIsNull();
        redouas.clear();
        undouas.clear();
        notifyHistoryChanged();
    }

    public synchronized boolean canUndo() {
        return undouas.size() > 0;
    }

    public synchronized boolean canRedo() {
        return redouas.size() > 0;
    }

    /**
     * Stack.remove(Object) uses equals and removes the first match only; the listener is not
     * notified.
     */
    public synchronized void removeAction(UserAction action) {
        if (action != null) {
            redouas.remove(action);
            undouas.remove(action);
        }
    }

    public synchronized void removeActions(List<UserAction> actions) {
        for (UserAction action : actions) {
            redouas.remove(action);
            undouas.remove(action);
        }
    }

    /**
     * Discards the top without undoing it and without moving it to redo.
     */
    public synchronized void popUndoAction() {
        checkCurrentGroupIsNull();
        if (undouas.size() > 0) {
            undouas.pop();
            notifyHistoryChanged();
        }
    }

    public synchronized boolean hasOpenGroup() {
        return currentGroup != null;
    }

    /**
     * Leaves the group itself on the undo stack.
     */
    public synchronized void resetGroupToNull() {
        currentGroup =null;
    }

    public synchronized boolean isLatestAppliedAction(UserAction action) {
        if (undouas.empty()) {
            return false;
        }
        UserAction top = undouas.peek();
        // Unlike isTopAction, this also matches the last step of a CompositeAction on top, looking
        // through nested composites.
        return top == action ||
                top instanceof CompositeAction && ((CompositeAction) top).isLastAction(action);
    }

    public synchronized boolean isTopAction(UserAction action) {
        return !undouas.empty() && undouas.peek() == action;
    }

    public synchronized boolean isRedoTopAction(UserAction action) {
        return !redouas.empty() && redouas.peek() == action;
    }

    public synchronized boolean containsActionInHistory(UserAction action) {
        // Checks the action being moved first, since moveHistory has already popped it from its
        // stack.
        if (containsAction(historyActionInTransition, action)) {
            return true;
        }
        for (UserAction undo : undouas) {
            if (containsAction(undo, action)) {
                return true;
            }
        }
        for (UserAction redo : redouas) {
            if (containsAction(redo, action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattened in stack order, oldest first, each CompositeUserAction followed by its children.
     */
    public synchronized List<UserAction> appliedActionsForAnalytics() {
        List<UserAction> actions = new ArrayList<>();
        for (UserAction action : undouas) {
            visitActionsForAnalytics(action, actions::add);
        }
        return actions;
    }

    public synchronized UserAction appliedTopForAnalytics() {
        return undouas.empty() ? null : undouas.peek();
    }

    /**
     * Example: protectedAction on top with redo empty gives true; after one undo, redo is
     * non-empty and the result is false.
     */
    public synchronized boolean canContinueLiveEdit(UserAction protectedAction) {
        return atomicEdit == null && currentGroup == null && historyActionInTransition == null &&
                (protectedAction == null ||
                 !undouas.isEmpty() && undouas.peek() == protectedAction && redouas.isEmpty());
    }

    public synchronized boolean isAtomicEditActive() {
        return atomicEdit != null;
    }

    private void requireNoAtomicEdit() {
        Preconditions.checkState(atomicEdit == null, "atomic edit is active");
    }

    public synchronized AtomicEdit beginAtomicEdit() {
        return beginAtomicEdit(Runnable::run);
    }

    /**
     * saveGate later becomes the executor of the CompositeAction built by commitAtomicEdit.
     */
    public synchronized AtomicEdit beginAtomicEdit(Consumer<Runnable> saveGate) {
        Preconditions.checkState(atomicEdit == null, "atomic edit is already active");
        Preconditions.checkState(currentGroup == null, "cur group is not null");
        Preconditions.checkState(historyActionInTransition == null, "history transition is active");
        Preconditions.checkState(saveGate != null, "save gate is null");
        atomicEdit = new AtomicEdit(this, saveGate);
        return atomicEdit;
    }

    private List<UserAction> atomicAddedActions(AtomicEdit edit) {
        // A foreign or finished token fails here, outside the try, so any open edit stays open.
        Preconditions.checkState(
                edit != null && edit.owner == this && edit.active && atomicEdit == edit,
                "atomic edit is not active on this manager");
        try {
            Preconditions.checkState(
                    currentGroup == null && historyActionInTransition == null,
                    "history group or transition is active");
            Preconditions.checkState(
                    undouas.size() >= edit.undoSnapshot.size(),
                    "atomic history prefix changed");
            for (int index = 0; index < edit.undoSnapshot.size(); index++) {
                Preconditions.checkState(
                        undouas.get(index) == edit.undoSnapshot.get(index),
                        "atomic history prefix changed");
            }
            // Any adds since the snapshot cleared redo, so redo must then be empty; with no adds
            // it must match the snapshot exactly.
            Preconditions.checkState(
                    undouas.size() > edit.undoSnapshot.size()
                            ? redouas.empty() : identityEquals(redouas, edit.redoSnapshot),
                    "atomic redo history changed");
            // Example: snapshot size 3 and undo size 5 give the actions at indices 3 and 4.
            return new ArrayList<>(undouas.subList(
                    edit.undoSnapshot.size(), undouas.size()));
        } catch (RuntimeException exception) {
            // A failed check inside the try ends the edit before rethrowing, so the manager does
            // not stay locked in atomic mode.
            finishAtomicEdit(edit);
            notifyHistoryChanged();
            throw exception;
        }
    }

    public synchronized UserAction commitAtomicEdit(AtomicEdit edit) {
        List<UserAction> additions = atomicAddedActions(edit);
        if (additions.isEmpty()) {
            finishAtomicEdit(edit);
            return null;
        }
        CompositeAction action =
                new CompositeAction(additions, edit.saveGate);
        // The added entries are cleared through the subList view and replaced in place by one
        // composite; the trimming skipped during the edit happens now.
        undouas.subList(edit.undoSnapshot.size(), undouas.size()).clear();
        undouas.push(action);
        finishAtomicEdit(edit);
        trimUndoDepth();
        notifyHistoryChanged();
        // One atomic transaction is one user edit, no matter how many actions
        // are stored to make it reversible.
        ProductAnalytics.trackEditorEdit();
        return action;
    }

    public synchronized boolean rollbackAtomicEdit(AtomicEdit edit) {
        List<UserAction> additions = atomicAddedActions(edit);
        try {
            // Undoes the additions last to first on the calling thread, not through saveGate. On
            // failure CompositeAction re-performs the steps it undid and throws
            // IllegalStateException; the stacks keep the additions and false is returned.
            new CompositeAction(additions).undo();
        } catch (IllegalStateException exception) {
            finishAtomicEdit(edit);
            AppLogger.error(TAG, "atomic edit rollback failed: %s", exception);
            notifyHistoryChanged();
            return false;
        }
        // Restores both snapshots, which also drops any redo entries created during the edit.
        undouas.clear();
        undouas.addAll(edit.undoSnapshot);
        redouas.clear();
        redouas.addAll(edit.redoSnapshot);
        finishAtomicEdit(edit);
        notifyHistoryChanged();
        return true;
    }

    private void finishAtomicEdit(AtomicEdit edit) {
        edit.active = false;
        // Clearing the token's copies frees their references; active false makes any reuse fail
        // the token check.
        edit.undoSnapshot.clear();
        edit.redoSnapshot.clear();
        atomicEdit = null;
    }

    private void notifyHistoryChanged() {
        // The listener is read once, so a later setUndoManageChanged does not change which
        // listener this post calls.
        final ChangeListener listener = changeEvent;
        if (listener != null) {
            ThreadPools.runOnUiThread(() -> listener.onChanged());
        }
    }

    public synchronized int undoDepthForTest() {
        return undouas.size();
    }

    public synchronized int rollbackableAddRetainedActionCountForTest(RollbackableAdd rollback) {
        if (rollback == null) {
            return 0;
        }
        // Counts entries still held by the token's four snapshots; it drops to 0 after
        // releaseRollbackableAdd.
        return rollback.undoBefore.size() + rollback.redoBefore.size()
                + rollback.undoAfter.size() + rollback.redoAfter.size();
    }
}
