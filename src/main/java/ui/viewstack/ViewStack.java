/*
 * Manages a stack of screens whose views sit in one RelativeLayout. Pushing a screen pauses or
 * destroys the current top, pins the new view to the bottom of the container and animates the
 * swap. Popping or removing destroys entries from the top and brings back the one below. Every
 * push, pop or removal ends any running animation before starting its own, because only one
 * AnimatorSet is kept. Listeners hear hide, show, resume, pop and empty events, and each mutation
 * ends by comparing the old and new top to send onTopViewChanged. Most one-line methods near the
 * end forward to push, pop, clear or removal.
 */
package ui.viewstack;

import android.animation.AnimatorSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.airbnb.lottie.model.layer.Layer;

import java.util.Stack;

import app.async.Predicate;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.ListUtils;
import view.animation.ViewAnimations;

public class ViewStack {
    /**
     * Incremented only by notifyTopViewChanged, once per top-change notification.
     */
    public long                         sequence;
    public ActionDispatcher<StackListener> listeners = new ActionDispatcher<>();
    /**
     * The bottom of the stack is index 0 and the top is the last element, so peek() and
     * elementAt(size - 1) name the same entry.
     */
    public Stack<StackEntry>            entries = new Stack<>();
    public RelativeLayout               container;
    /**
     * The one transition currently running; each animate method ends it before storing a new one,
     * so two transitions never run at once.
     */
    public AnimatorSet                  animator;
    /**
     * Made invisible when a pushed screen passes visibilityFilter, and made visible again whenever
     * the stack ends up empty or, after a pop, when the new top fails the filter.
     */
    public View                         hiddenView;
    /**
     * Func1 returning true means the screen needs hiddenView out of sight; when null, push never
     * hides hiddenView and pop restores it only once the stack is empty.
     */
    public Predicate<Boolean, Screen>   visibilityFilter;

    public interface Screen {
        Object      getIdentifier();
        View        getView();
        int         getViewLayoutHeight();
        boolean     isReadyToPop();
        /**
         * Called with true when the screen is pushed, and with false when it is pushed again while
         * already on top, or when it becomes top again after the screens above it go and its entry
         * has restoreOnPop set.
         */
        void        setActive(boolean isActive);
        void        onResume();
        void        onPause();
        void        onDestroy();
    }

    public interface CacheableScreen extends Screen {
        @Override
        Object getIdentifier();

        /**
         * Read when the entry is created, to set restoreOnPop, and again when the next screen is
         * pushed, to decide whether the push animation hides this view.
         */
        boolean isCacheable();
    }

    public interface StackListener {

        void onViewResume  (Screen view);
        void onViewHide    (Screen view);
        void onViewShow    (Screen view);
        void onViewPop     (Screen view);
        void onStackEmpty  ();
        /**
         * Has an empty default, so a listener overrides it only if it cares about top changes.
         */
        default void onTopViewChanged(Screen oldTopView) {};

    }

    public static class StackEntry {
        public Screen          screen;
        /**
         * Set from pushScreen's flag; when true, a push covering this entry pops and destroys it
         * instead of pausing it, and popUntil removes it without asking isReadyToPop.
         */
        public boolean         destroyOnHide = false;
        /**
         * Only when true does a covered entry get onPause on push, and, when uncovered,
         * setActive(false) and a show animation, plus onViewShow in popUntil.
         */
        public boolean         restoreOnPop  = true;

        public StackEntry(final Screen screen) {
            this.screen     = screen;
            // Example: a CacheableScreen whose isCacheable() returns true gets restoreOnPop false,
            // so it is neither paused nor shown again; any other screen gets true.
            this.restoreOnPop = !isCacheable();
        }

        public static boolean isEntryCacheable(StackEntry entry) {
            return entry.isCacheable();
        }

        /**
         * False for any screen that does not implement CacheableScreen; otherwise the screen's own
         * answer, asked anew on each call.
         */
        public final boolean isCacheable() {

            if (this.screen instanceof CacheableScreen) {
                CacheableScreen cacheableScreen = (CacheableScreen) this.screen;

                return cacheableScreen.isCacheable();
            }

            return false;
        }
    }

    public void animateTransition(View oldView, View newView, Runnable after) {

        // Ending the previous AnimatorSet, rather than cancelling it, moves its animations to
        // their final values before this swap begins; popUntil passes a null newView when nothing
        // should be shown.
        if (this.animator!=null) {
            this.animator.end();
            this.animator = null;
        }

        this.animator = ViewAnimations.INSTANCE.animateSwap(this.container, oldView, newView, after);
    }

    public void setTopViewVisible(boolean isVisible) {

        // Ending the running animation first keeps it from later overwriting the visibility set
        // here.
        cancelAnimation();

        if (this.entries.size() > 0) {
            StackEntry entry = this.entries.peek();
            entry.screen.getView().setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Used by removeMatching and removeUntil to bring back the new top's view after entries above
     * it were removed.
     */
    public void animateRemove(View showView, Runnable runnable) {

        if (this.animator!=null) {
            this.animator.end();
            this.animator = null;
        }

        this.animator = ViewAnimations.INSTANCE.animateShow(this.container, showView, runnable);
    }

    public Screen getTopScreen() {
        if (this.entries.size() > 0) {
            return this.entries.peek().screen;
        }

        return null;
    }

    /**
     * hideView is null when the previous top is cacheable or absent, so that view is left as it
     * is.
     */
    public void animatePush(View addView, View hideView, Runnable runnable) {
        if (this.animator!=null) {
            this.animator.end();
            this.animator = null;
        }

        this.animator = ViewAnimations.INSTANCE.animateAddAndHide(this.container, addView, hideView, runnable);
    }


    /**
     * A no-op when nothing is running.
     */
    public void cancelAnimation() {
        if (this.animator!=null) {
            this.animator.end();
            this.animator = null;
        }
    }

    public RelativeLayout getContainer() {
        return this.container;
    }

    public ViewStack(RelativeLayout container) {
        super();

        this.container = container;
    }

    public ActionDispatcher<StackListener> getListeners() {
        return this.listeners;
    }

    public int getDepth() {
        return this.entries.size();
    }

    /**
     * Listeners are told only when the top screen differs by identity from the one passed in; the
     * argument handed to onTopViewChanged is the screen that was on top before. The sequence
     * counter is added to the dispatch key so each notification has a distinct key.
     */
    public final void notifyTopViewChanged(Screen oldTopView) {
        Screen newTop = getTopScreen();

        // The comparison is by reference, so re-pushing the top screen or a pop refused at once
        // sends nothing.
        if (oldTopView != newTop) {
            this.listeners.dispatch(Layer.dispatchKey(this, "onTopViewChanged") + ":" + ++this.sequence, listener -> listener.onTopViewChanged(oldTopView));
        }
    }


    /**
     * Calls onResume on the top screen, then tells listeners; on an empty stack it only ends the
     * animation.
     */
    public void resumeTop() {

        cancelAnimation();

        Screen topScreen = getTopScreen();

        if (topScreen != null) {

            topScreen.onResume();
            this.listeners.dispatch(Layer.dispatchKey(topScreen, "onViewResume"), listener -> listener.onViewResume(topScreen));
        }
    }

    public void clear() {

        this.cancelAnimation();

        if (this.entries.size() < 1) {
            return;
        }

        // Captured before popping so the final notification can report the screen that was on top.
        Screen topView = getTopScreen();

        // pop and destroy all entries
        while (this.entries.size() > 0) {

            // Entries are popped top first; a screen whose view is null is dropped without
            // onDestroy, and views leave the container directly, with no animation.
            StackEntry entry = this.entries.pop();

            if (entry != null) {
                View v = entry.screen==null ? null : entry.screen.getView();

                if (v != null) {
                    this.container.removeView(v);
                    entry.screen.onDestroy();
                }
            }
        }

        // notify stack is empty
        if (this.entries.size() < 1) {
            if (this.hiddenView!=null && this.hiddenView.getVisibility()!=View.VISIBLE) {
                this.hiddenView.setVisibility(View.VISIBLE);
            }

            this.listeners.dispatchAll(listener -> listener.onStackEmpty());
        }

        notifyTopViewChanged(topView);

    }

    public void removeMatching(Predicate<Boolean, Screen> p) {

        this.cancelAnimation();

        if (this.entries.size() < 1) {
            return;
        }

        Screen topView = getTopScreen();
        boolean isPopping = false;

        // pop and destroy matching entries
        for (int i = this.entries.size() - 1; i >=0 && i < this.entries.size();) {
            StackEntry entry = this.entries.elementAt(i);

            if (entry != null && entry.screen != null) {
                if (p.Func1(entry.screen)) {
                    View v = entry.screen.getView();

                    if (v != null) {
                        this.container.removeView(v);
                    }

                    entry.screen.onDestroy();

                    // isPopping records that the current top was removed, so the entry beneath
                    // must be brought back.
                    if (i == (this.entries.size() - 1)) {
                        isPopping = true;
                    }

                    this.entries.remove(i);
                    i--;
                } else {
                    i--;
                }
            } else {
                // Entries without a screen are dropped with no callback.
                if (i==(this.entries.size()-1)) {
                    isPopping = true;
                }

                this.entries.remove(i);
                i--;
            }

        }

        // notify stack is empty
        if (this.entries.size() < 1) {
            if (this.hiddenView!=null && this.hiddenView.getVisibility()!=View.VISIBLE) {
                this.hiddenView.setVisibility(View.VISIBLE);
            }

            this.listeners.dispatchAll(listener -> listener.onStackEmpty());
        }
        else if (isPopping) {
            // Unlike popUntil, no onViewPop for removed screens and no onViewShow for the new top
            // are dispatched here.
            StackEntry entry = this.entries.peek();

            if (entry.restoreOnPop) {
                entry.screen.setActive(false);

                View topView2 = entry.screen.getView();
                if (topView2 != null) {
                    animateRemove(topView2, new Runnable() { public void run() {
                        topView2.bringToFront();
                    }});

                    // The view is brought to front both now and again in the end callback.
                    topView2.bringToFront();
                }
            }
        }

        notifyTopViewChanged(topView);

    }

    public void removeUntil(Predicate<Boolean, Screen> p) {

        this.cancelAnimation();

        if (this.entries.size() < 1) {
            return;
        }

        Screen topView = getTopScreen();
        boolean isPopping = false;

        // pop and destroy entries from the top until one matches
        for (int i = this.entries.size() - 1; i >=0 && i < this.entries.size(); i = this.entries.size() - 1) {
            StackEntry entry = this.entries.elementAt(i);

            if (entry != null && entry.screen != null) {
                if (!p.Func1(entry.screen)) {
                    View v = entry.screen.getView();

                    if (v != null) {
                        this.container.removeView(v);
                    }

                    entry.screen.onDestroy();

                    // i is always the top index here, so any removal sets isPopping.
                    if (i == (this.entries.size() - 1)) {
                        isPopping = true;
                    }

                    this.entries.remove(i);
                } else {
                    break;
                }
            } else {
                if (i==(this.entries.size()-1)) {
                    isPopping = true;
                }

                this.entries.remove(i);
            }

        }

        // notify stack is empty
        if (this.entries.size() < 1) {
            if (this.hiddenView!=null && this.hiddenView.getVisibility()!=View.VISIBLE) {
                this.hiddenView.setVisibility(View.VISIBLE);
            }

            this.listeners.dispatchAll(listener -> listener.onStackEmpty());
        }
        else if (isPopping) {
            StackEntry entry = this.entries.peek();

            if (entry.restoreOnPop) {
                entry.screen.setActive(false);

                View topView2 = entry.screen.getView();
                if (topView2 != null) {
                    // Unlike removeMatching, the view is brought to front only in the end
                    // callback.
                    animateRemove(topView2, new Runnable() { public void run() {
                        topView2.bringToFront();
                    }});
                }
            }
        }

        notifyTopViewChanged(topView);

    }

    /**
     * Pops through entry only if it is the current top; otherwise nothing happens.
     */
    public void popIfTop(Screen entry) {
        Screen topView = getTopScreen();

        if (topView == entry) {
            popUntil(entry);
        }
    }

    public boolean pop() {
        // A null target makes popUntil stop after one entry.
        return popUntil((Screen) null);
    }

    /**
     * Pops from the top down through entry itself, so entry also goes; a null entry pops only the
     * top, and an entry not on the stack pops them all. Returns false when the stack was already
     * empty or was emptied by onDestroy, and true otherwise, also when a screen refuses or an
     * exception is logged.
     */
    public boolean popUntil(Screen entry) {
        // Read before the try so the finally block can compare it with the new top.
        Screen  topScreen   = getTopScreen();

        try {
            // nothing to pop
            if (this.entries.size() < 1) {
                return false;
            }

            this.cancelAnimation();

            boolean popLoop;

            do {
                StackEntry poppingEntry = this.entries.peek();
                // popLoop turns false once the target is on top, yet that entry is still popped
                // below before the loop ends.
                popLoop = entry != null && poppingEntry.screen != entry;

                // A destroyOnHide entry is popped without asking isReadyToPop; if any other entry
                // refuses, the pop ends there and the entries already popped above it stay gone.
                if (poppingEntry.destroyOnHide || poppingEntry.screen.isReadyToPop()) {

                    final View oldTopView = poppingEntry.screen.getView();

                    try {
                        // onDestroy runs while the entry is still on the stack, and a failure is
                        // logged so the pop goes on.
                        poppingEntry.screen.onDestroy();
                    }
                    catch(Exception e) {
                        AppLogger.error("ViewStack", e);
                    }

                    // peek succeeded above, so the stack can be empty here only if onDestroy
                    // emptied it; the old view is then animated out and false returned.
                    if (this.entries.size() < 1) {

                        animateTransition(oldTopView, null, new Runnable() {
                            public void run() { }
                        });

                        return false;
                    }
                    else {

                        this.entries.pop();

                        this.listeners.dispatch(Layer.dispatchKey(poppingEntry.screen, "onViewPop"), listener -> listener.onViewPop(poppingEntry.screen));

                        // The entry below is brought back only on the last step of the pop;
                        // earlier steps animate their view out with nothing shown.
                        if (this.entries.size() > 0 && !popLoop) {

                            final StackEntry entry0 = this.entries.peek();
                            View newTopView3 = null;

                            // A cacheable entry below is not shown again, so newTopView3 stays
                            // null and only the old view is animated out.
                            if (entry0.restoreOnPop) {

                                entry0.screen.setActive(false);

                                this.listeners.dispatch(Layer.dispatchKey(entry0.screen, "onViewShow"), listener -> listener.onViewShow(entry0.screen));

                                newTopView3 = entry0.screen.getView();
                            }

                            final View newTopView4 = newTopView3;

                            animateTransition(oldTopView, newTopView3, new Runnable() {
                                public void run() {
                                    if (newTopView4 != null) {
                                        newTopView4.bringToFront();
                                    }

                                }
                            });
                        } else {

                            animateTransition(oldTopView, null, new Runnable() {
                                public void run() {
                                }
                            });

                        }


                    }
                }
                else {
                    // top view refuses to be popped
                    return true;
                }

            }
            while (popLoop && this.entries.size() > 0);

            return true;
        }
        catch(Exception e) {
            AppLogger.error("ViewStack", e);
            return true;
        }
        finally {

            // Runs on every exit, including the early returns and a caught exception.
            if (this.entries.size() < 1) {

                if (this.hiddenView != null && this.hiddenView.getVisibility() != View.VISIBLE) {
                    this.hiddenView.setVisibility(View.VISIBLE);
                }

                this.listeners.dispatchAll(listener -> listener.onStackEmpty());
            }
            else {
                Screen screen0 = this.entries.peek().screen;

                // fix hidden view
                if (this.hiddenView != null && this.hiddenView.getVisibility() != View.VISIBLE) {
                    // When the new top fails the filter, hiddenView comes back; pushScreen hides
                    // it for screens that pass.
                    Predicate<Boolean, Screen> fil = this.visibilityFilter;

                    if (fil != null && !fil.Func1(screen0)) {
                        this.hiddenView.setVisibility(View.VISIBLE);
                    }
                }

            }

            notifyTopViewChanged(topScreen);
        }
    }

    public void push(Screen nextView) {

        this.pushScreen(nextView, false);
    }

    /*
     * The names the editor's panels use for the moves above: the top panel closes (its hide
     * button), a panel is shown, a given panel leaves the stack, the whole stack closes.
     */
    public boolean hide() { return pop(); }

    public boolean dismiss() { return pop(); }

    public boolean reset() { return pop(); }

    public boolean refresh() { return pop(); }

    public void hideAll() { clear(); }

    /** Closes every panel above the first (main) one. */
    public void backToMainPage() {
        if (entries.size() > 1) {
            // Index 0 is the bottom, so popping through index 1 leaves only the first entry,
            // unless a screen refusing isReadyToPop stops it earlier.
            popUntil(entries.get(1).screen);
        }
    }

    public Screen getTop() { return getTopScreen(); }

    /** Pops until the top screen matches p (see removeUntil). */
    public void popUntil(Predicate<Boolean, Screen> p) { removeUntil(p); }

    public int getCount() { return getDepth(); }

    public void show(Screen s) { push(s); }

    public void showView(Screen s) { push(s); }

    public void showPanel(Screen s) { push(s); }

    public void pushView(Screen s) { push(s); }

    public void pushPanel(Screen s) { push(s); }

    /**
     * Matches by reference, so every entry holding s is removed and destroyed.
     */
    public void remove(Screen s) { removeMatching(screen -> screen == s); }

    public void hideView(Screen s) { remove(s); }

    public void hidePanel(Screen s) { remove(s); }

    public void popPanel(Screen s) { remove(s); }

    public void pushScreen(Screen s, boolean destroyOnHide) {
        Screen topView = getTopScreen();

        try {
            StackEntry entry = null;
            View currentTopView = null;

            // hide views that can be hidden
            if (this.hiddenView != null && this.hiddenView.getVisibility()==View.VISIBLE) {
                Predicate<Boolean, Screen> fil = this.visibilityFilter;

                if (fil != null && fil.Func1(s)) {
                    this.hiddenView.setVisibility(View.INVISIBLE);
                }
            }

            // hide or pop the current top view
            if (this.entries.size() > 0) {
                entry = this.entries.peek();

                // Pushing the screen already on top adds no second entry: it only calls
                // setActive(false) and returns, and the finally block then sends nothing because
                // the top is unchanged.
                if (entry.screen == s) {
                    s.setActive(false);
                    return;
                }

                // A kept entry stays in the stack under the new one; a destroyOnHide entry is
                // popped and destroyed now, and its view leaves the container only in the
                // animation end callback, and only if it is not cacheable.
                if (!entry.destroyOnHide) {
                    if (entry.restoreOnPop) {
                        entry.screen.onPause();
                    }

                    final StackEntry e = entry;
                    this.listeners.dispatch(Layer.dispatchKey(entry.screen, "onViewHide"), listener -> listener.onViewHide(e.screen));
                }
                else {
                    this.entries.pop();

                    // destroy entry
                    entry.screen.onDestroy();

                    final StackEntry e = entry;
                    this.listeners.dispatch(Layer.dispatchKey(entry.screen, "onViewPop"), listener -> listener.onViewPop(e.screen));
                }

                // Entries whose screen is s are passed to removeAllMatching through this
                // predicate, which compares by reference.
                ListUtils.removeAllMatching(this.entries, new Predicate<Boolean, StackEntry>() {
                    @Override
                    public Boolean Func1(StackEntry item) {
                        return item.screen == s;
                    }
                });
            }

            View nextView = s.getView();

            // The view fills the container's width, takes the height the screen reports and is
            // pinned to the bottom; -1 is RelativeLayout.TRUE for addRule.
            int h = s.getViewLayoutHeight();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            nextView.setLayoutParams(lp);

            // A view still attached to another parent is detached first, since a View can have
            // only one parent.
            if (nextView.getParent() != this.container && nextView.getParent() != null) {
                ((ViewGroup) nextView.getParent()).removeView(nextView);
            }

            StackEntry newEntry = new StackEntry(s);
            newEntry.destroyOnHide = destroyOnHide;

            this.entries.push(newEntry);

            // setActive(true) and onViewShow come before the animation starts.
            s.setActive(true);
            this.listeners.dispatch(Layer.dispatchKey(s, "onViewShow"), listener -> listener.onViewShow(s));

            // the previous top view is hidden by the animation unless it is cacheable
            if (entry!=null && !StackEntry.isEntryCacheable(entry)) {
                currentTopView = entry.screen.getView();
            }

            View currentView2 = currentTopView;
            StackEntry finalEntry = entry;

            animatePush(nextView, currentTopView, new Runnable() {
                public void run() {

                    // After the animation a kept previous top is made invisible and a
                    // destroyOnHide one has its view removed; a cacheable previous top
                    // (currentView2 null) stays visible.
                    if (currentView2 != null && !finalEntry.destroyOnHide) {

                        finalEntry.screen.getView().setVisibility(View.INVISIBLE);
                    }
                    else
                    if (currentView2 != null && finalEntry.destroyOnHide) {
                        ViewStack.this.container.removeView(finalEntry.screen.getView());
                    }
                }
            });
        }
        catch(Exception e) {
            // Failures are logged rather than thrown, and the finally block still reports any top
            // change.
            AppLogger.error("ViewStack", e);
        }
        finally {
            notifyTopViewChanged(topView);
        }

    }

}
