/*
 * Keeps one animated property's keyframes in a CopyOnWriteArrayList and mirrors them by index into
 * the persisted AnimatableState's keyframe states. Mutators lock on this object, change both
 * lists, relink each keyframe's previous and next neighbour through linkKeyframes, and call
 * notifyChanged, which stamps lastUpdateTime and marks the composition dirty. Listener callbacks
 * are dispatched after the change and posted to the UI thread. Values are read through one lazily
 * created BaseKeyframeAnimation from createAnimation, driven by progress taken from the
 * composition. Time order comes from sortKeyframes, which sorts the list and then rebuilds the
 * state list and the links.
 */
package app.animation.animatable;

import android.graphics.PointF;

import androidx.annotation.UiThread;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.value.Keyframe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.async.Predicate;
import interpolation.Interpolators;
import layout.ae.persist.IdGenerator;
import app.lottie.LayerInfo;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.ThreadPools;

/**
 * Subclasses supply createAnimation and copy. The mutators below keep keyframes and
 * state.keyframeStates in the same order by index, and the locks nest safely because Java monitors
 * are reentrant.
 */
public abstract class BaseAnimatableValue<V, O> implements AnimatableValue<V, O> {

    /**
     * A copy-on-write list lets readers iterate a snapshot while a mutator runs under the lock.
     * The cost is that each add or remove copies the backing array.
     */
    public final List<Keyframe<V>> keyframes = new CopyOnWriteArrayList<>();
    public AnimatableState state;
    /**
     * Built once by whichever read path needs it first, then reused for every later read.
     */
    public BaseKeyframeAnimation<V, O> valueAnimation;
    public LayerInfo composition;
    /**
     * Refreshed by notifyChanged on every change, so it records the time of the last edit.
     */
    public long lastUpdateTime = System.currentTimeMillis();
    public ActionDispatcher<AnimatableListener<V>> listeners = new ActionDispatcher<>();

    /**
     * Rebuilds keyframes from persisted state. A null state is logged and replaced by a fresh one
     * from createState instead of failing. The composition is assigned first because
     * loadKeyframeStates ends in notifyChanged, which calls composition.markDirty().
     */
    public BaseAnimatableValue(LayerInfo composition, AnimatableState<V> state) {
        this.composition = composition;
        if (state == null) {
            AppLogger.error("BaseAnimatableValue", "state is null for animation:%s,create default state", this.toString());
            state = createState();
        }
        this.state = state;
        loadKeyframeStates(composition);
    }

    /**
     * Clones each source keyframe against the new composition while holding the source's lock, so
     * the source's locked mutators cannot change its list mid-copy. An empty source makes
     * keyframes.get(0) at the end throw IndexOutOfBoundsException.
     */
    public BaseAnimatableValue(BaseAnimatableValue<V, O> source, LayerInfo composition) {
        this.composition = composition;
        state = createState();
        // isAnimating is also true when the source has two or more keyframes, so a multi-keyframe
        // source yields a copy flagged as animated even if its own flag was false.
        state.isAnimated = source.isAnimating();
        synchronized (source) {
            for (Keyframe<V> origin : source.keyframes) {
                Keyframe<V> k = origin.clone(composition);
                k.setOwner(this);
                // The state index is the list size before the add, so state entry i always matches
                // keyframes.get(i).
                state.addKeyframe(k, keyframes.size());
                keyframes.add(k);
            }
            linkKeyframes();
        }
        state.defaultValue = keyframes.get(0).getStartValue();
    }

    /**
     * Starts with exactly one keyframe at startTime holding defaultValue, and marks the state as
     * modified so it is saved.
     */
    public BaseAnimatableValue(LayerInfo composition, V defaultValue, double startTime) {
        this.composition = composition;

        state = createState();
        Keyframe<V> currentKeyframe = createKeyframe(composition, defaultValue, null, startTime);
        currentKeyframe.setOwner(this);
        keyframes.add(currentKeyframe);
        state.addKeyframe(currentKeyframe, 0);
        state.defaultValue = defaultValue;
        state.setModified(true);
    }

    /**
     * The composition is taken from the first keyframe. With an empty list the composition stays
     * null and the list is left as it is, so a later notifyChanged() would fail on
     * composition.markDirty().
     */
    public BaseAnimatableValue(List<? extends Keyframe<V>> keyframes) {
        state = createState();

        if (keyframes.size() > 0) {
            composition = keyframes.get(0).getProvider();
        }
        updateKeyframes((List<Keyframe<V>>) (List) keyframes);
    }

    /**
     * Places the single keyframe at the composition's current time, so composition must not be
     * null here.
     */
    public BaseAnimatableValue(LayerInfo composition, V defaultValue) {
        this(composition, defaultValue, composition.getCurrentTime());
    }

    @Override
    public AnimatableState getState() {
        return state;
    }

    @Override
    public long getStateId() {
        return state.getId();
    }

    /**
     * Any animated flag or more than one keyframe gives false, and an empty list gives true. With
     * exactly one keyframe the answer comes from that keyframe's own isStatic.
     */
    @Override
    public boolean isStatic() {
        synchronized (this) {
            if (isAnimating()) {
                return false;
            } else if (keyframes.size() < 1) {
                return true;
            } else if (keyframes.size() == 1) {
                return keyframes.get(0).isStatic();
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isAnimating() {
        // For example, isAnimated false with two keyframes still reports true, because the count
        // is checked as well.
        return state.isAnimated || keyframeCount() > 1;
    }

    /**
     * Collapses the value to its first keyframe holding startValue, with no interpolator and no
     * links. On an empty list it returns at once, and no listener is told.
     */
    @Override
    public void setStaticValue(V startValue) {
        synchronized (this) {
            if (keyframes.size() < 1) {
                return;
            }
            Keyframe<V> keyframe = keyframes.get(0);
            keyframe.setInterpolator(null);
            keyframe.setValue(startValue);
            keyframe.setNextKeyframe(null);
            keyframe.setPrevKeyframe(null);
            // Clearing and re-adding the same object keeps keyframe 0's identity, so code holding
            // a reference to it still holds the surviving keyframe.
            keyframes.clear();
            keyframes.add(keyframe);
            state.clearAll();
            state.addKeyframe(keyframe, 0);
            notifyChanged();
        }
        // Dispatch happens after the lock is released, and each callback is posted to the UI
        // thread, so listeners run later and may see state changed since.
        getListeners().dispatch(Layer.dispatchKey(this, "onOtherKeyframeChanges"), listener -> {
            ThreadPools.runOnUiThread(() -> listener.onOtherKeyframeChanges());
        });
    }

    /**
     * Links keyframes in list order, not by time. For A, B, C: A.prev is null, A.next is B, B.next
     * is C, and C.next is null. Callers sort first when order may be wrong.
     */
    public void linkKeyframes() {
        Keyframe<V> current = null;
        for (Keyframe<V> next : keyframes) {
            next.setPrevKeyframe(current);
            if (current != null) {
                current.setNextKeyframe(next);
            }
            current = next;
        }
        if (current != null) {
            current.setNextKeyframe(null);
        }
        notifyChanged();
    }

    /**
     * When the value is animating, it updates or inserts a keyframe at atTime. Otherwise
     * addNewKeyframe replaces every keyframe with a single one at atTime.
     */
    public void setOrAddValueAt(V value, double atTime, InterpolatorItem interpolator, Layer.IKeyframeCreator<V> converter) {
        if (isAnimating()) {
            addOrUpdateKeyframe(value, atTime, interpolator, converter);
        } else {
            addNewKeyframe(value, converter, atTime);
        }
    }

    /**
     * An empty input list leaves keyframes and state untouched, yet onOtherKeyframeChanges is
     * still dispatched. Incoming keyframes are taken in the given order without sorting, and the
     * state list is rebuilt from each keyframe's own state.
     */
    @Override
    public void updateKeyframes(List<Keyframe<V>> keyframes) {
        synchronized (this) {
            if (keyframes.size() > 0) {
                this.keyframes.clear();
                this.keyframes.addAll(keyframes);
                state.keyframeStates.clear();
                for (Keyframe<V> keyframe : keyframes) {
                    keyframe.setOwner(this);
                    onKeyframeAdded(keyframe);
                    state.keyframeStates.add(keyframe.getState());
                }
                linkKeyframes();
                state.setModified(true);
                notifyChanged();
            }
        }
        // Uses the plain key "onOtherKeyframeChanges" rather than a Layer.dispatchKey result like
        // the other mutators.
        getListeners().dispatch("onOtherKeyframeChanges", listener -> {
            ThreadPools.runOnUiThread(() -> listener.onOtherKeyframeChanges());
        });
    }

    @Override
    public void setModified(boolean isModified) {
        state.setModified(isModified);
    }

    /**
     * Each copy is built through createKeyframe from the start value, interpolator and start time.
     * Path control points are copied into new PointF objects, so moving a copy's handles leaves
     * the original's untouched.
     */
    @Override
    public List<Keyframe<V>> copyKeyframes() {
        List<Keyframe<V>> list;
        synchronized (this) {
            list = new ArrayList<Keyframe<V>>(keyframes.size());
            for (Keyframe<V> keyframe : keyframes) {
                Keyframe<V> copy = createKeyframe(composition, keyframe.getStartValue(), keyframe.getInterpolator(), keyframe.getStartTime());
                if (keyframe.getState().getPathCp1() != null) {
                    copy.getState().setPathCp1(new PointF(keyframe.getState().getPathCp1().x, keyframe.getState().getPathCp1().y));
                }
                if (keyframe.getState().getPathCp2() != null) {
                    copy.getState().setPathCp2(new PointF(keyframe.getState().getPathCp2().x, keyframe.getState().getPathCp2().y));
                }
                list.add(copy);
            }
        }
        return list;
    }

    /**
     * Unlike removeKeyframe, this can leave the list empty, after which the index-based getters
     * return null.
     */
    @Override
    public void removeAllKeyframes() {
        synchronized (this) {
            keyframes.clear();
            state.clearAll();
            notifyChanged();
        }
        getListeners().dispatch(Layer.dispatchKey(this, "onOtherKeyframeChanges"), listener -> {
            ThreadPools.runOnUiThread(() -> listener.onOtherKeyframeChanges());
        });
    }

    @Override
    public List<Keyframe<V>> getKeyframes() {
        synchronized (this) {
            // The wrapper reads through to the live list, so later edits show up in it. Iterating
            // it walks a snapshot of the copy-on-write array.
            return Collections.unmodifiableList(keyframes);
        }
    }

    /**
     * An empty hook that subclasses can override. It is called before many reads and edits.
     */
    public void ensureLoaded() {

    }

    /**
     * Out-of-range indexes are logged and clamped. An index past the end appends, so with size 3
     * and idx 7 the keyframe lands at index 3. A negative index inserts at 0. onKeyframeAdded runs
     * before the lock is taken.
     */
    @Override
    public void insertKeyframe(Keyframe<V> keyframe, int idx) {
        onKeyframeAdded(keyframe);
        ensureLoaded();
        synchronized (this) {
            ensureLoaded();
            keyframe.setOwner(this);
            if (idx >= 0 && idx <= keyframes.size()) {
                keyframes.add(idx, keyframe);
                state.addKeyframe(keyframe, idx);
            } else if (idx > keyframes.size()) {
                AppLogger.error("BaseAnimatableValue", String.format("idx :%d > keyframes.size:%d", idx, keyframes.size()));
                keyframes.add(keyframe);
                state.addKeyframe(keyframe, keyframes.size() - 1);
            } else {
                AppLogger.error("BaseAnimatableValue", String.format("idx :%d < 0", idx));
                keyframes.add(0, keyframe);
                state.addKeyframe(keyframe, 0);
            }
            // Neighbours shift on insertion, so the whole chain is relinked. No sort happens here,
            // so the caller's index decides time order.
            linkKeyframes();

            notifyChanged();
        }
        getListeners().dispatch(Layer.dispatchKey(keyframe, "onAddKeyframe"), listener -> {
            ThreadPools.runOnUiThread(() -> listener.onAddKeyframe(keyframe));
        });
    }

    @Override
    public void addKeyframe(Keyframe<V> keyframe) {
        // Appends at the current end. The size is read before insertKeyframe takes the lock.
        insertKeyframe(keyframe, keyframes.size());
    }

    /**
     * The final keyframe is never removed, so this returns false when one or none remain. It also
     * returns false when the keyframe is not found, and indexOf matches by equals.
     */
    @Override
    public boolean removeKeyframe(Keyframe<V> keyframe) {
        synchronized (this) {
            if (keyframes.size() <= 1) {
                AppLogger.error("BaseAnimatableValue", "last keyframe cannot be removed");
                return false;
            }
            int idx = keyframes.indexOf(keyframe);
            if (idx < 0) {
                return false;
            }
            return removeKeyframeAt(idx) != null;
        }
    }

    /**
     * Removes one keyframe by index, refusing to drop the last one or to accept an out-of-range
     * index, and returns null in those cases.
     */
    public Keyframe<V> removeKeyframeAt(int index) {
        synchronized (this) {
            if (keyframes.size() <= 1) {
                AppLogger.error("BaseAnimatableValue", "last keyframe cannot be removed");
                return null;
            }
            ensureLoaded();
            if (index < 0 || index >= keyframes.size()) {
                AppLogger.error("BaseAnimatableValue", String.format("invalid index:%d,keyframes.size:%d", index, keyframes.size()));
                return null;
            }

            Keyframe<V> keyframe = keyframes.remove(index);
            state.removeKeyframe(index);
            // Splices the neighbours together instead of relinking the whole list. Removing B from
            // A, B, C sets A.next to C and C.prev to A. Both neighbours get OnValueChanged because
            // their segments now span a different interval.
            Keyframe<V> leftKeyframe = keyframe.getPrevKeyframe();
            Keyframe<V> rightKeyframe = keyframe.getNextKeyframe();
            if (leftKeyframe != null) {
                leftKeyframe.setNextKeyframe(rightKeyframe);
                leftKeyframe.OnValueChanged();
            }
            if (rightKeyframe != null) {
                rightKeyframe.setPrevKeyframe(leftKeyframe);
                rightKeyframe.OnValueChanged();
            }
            ensureLoaded();
            notifyChanged();
            // This dispatch stays inside the lock, but each callback is still posted to the UI
            // thread, so it runs after the method returns.
            getListeners().dispatch(Layer.dispatchKey(keyframe, "onRemoveKeyframe"), listener -> {
                ThreadPools.runOnUiThread(() -> listener.onRemoveKeyframe(keyframe));
            });
            return keyframe;
        }
    }

    /**
     * Delegates to the shared animation, creating it on first use under the lock.
     */
    @Override
    public V getValueAtProgress(float progress) {
        synchronized (this) {
            if (valueAnimation == null) {
                valueAnimation = createAnimation();
            }
            return (V) valueAnimation.getValueAt(progress);
        }
    }

    @Override
    public V getValueAtTime(double compTime) {
        // The composition turns a composition time into the progress that the animation expects.
        float progress = this.composition.getValueAt(compTime);
        return getValueAtProgress(progress);
    }

    /**
     * Sets the shared animation to the composition's current progress before reading, so other
     * users of valueAnimation see the progress it was left at.
     */
    public V getCurrentValue() {
        synchronized (this) {
            if (valueAnimation == null) {
                valueAnimation = createAnimation();
            }
            float progress = composition.getCurrentProgress();
            valueAnimation.updateProgress(progress);
            return (V) valueAnimation.getCurrentValue();
        }
    }


    /**
     * With keyframes present, it keeps the first one, drops its interpolator, and sets
     * state.defaultValue into it when that is non-null. With none, it creates a keyframe at time 0
     * from defaultValue. Either way exactly one unlinked keyframe remains, and state is rebuilt
     * around it.
     */
    @Override
    public void resetToSingleStaticValue() {
        synchronized (this) {
            Keyframe<V> currentKeyframe;
            if (keyframes.size() > 0) {
                currentKeyframe = keyframes.get(0);
            } else {
                currentKeyframe = createKeyframe(composition, (V) state.defaultValue, null, 0);
            }
            if (keyframes.size() > 0) {
                currentKeyframe.setInterpolator(null);
                if (state.defaultValue != null) {
                    currentKeyframe.setValue((V) state.defaultValue);
                }
                keyframes.clear();
            }
            onKeyframeAdded(currentKeyframe);
            currentKeyframe.setPrevKeyframe(null);
            currentKeyframe.setNextKeyframe(null);
            this.keyframes.add(currentKeyframe);
            state.clearAll();
            state.addKeyframe(currentKeyframe, 0);
            notifyChanged();
        }
        getListeners().dispatch(Layer.dispatchKey(this, "onOtherKeyframeChanges"), listener -> {
            ThreadPools.runOnUiThread(() -> listener.onOtherKeyframeChanges());
        });
    }

    public void onKeyframeAdded(Keyframe<V> keyframe) {
    }

    @Override
    public int keyframeCount() {
        synchronized (this) {
            return keyframes.size();
        }
    }

    /**
     * Returns null when empty. Progress of 1 or more gives the last keyframe, and progress at or
     * before the first start gives the first. Between the first and last starts, it scans from the
     * end and returns the first keyframe whose containsProgress matches, falling back to the
     * first. For starts 0, 0.4 and 0.8 with progress 0.5, the backward scan reaches the 0.4
     * keyframe.
     */
    @Override
    public Keyframe<V> getKeyframeAtProgress(float progress) {
        synchronized (this) {
            if (keyframes.size() < 1) {
                return null;
            }
            ensureLoaded();
            Keyframe<V> lastKeyframe = keyframes.get(keyframes.size() - 1);
            if (progress >= 1) {
                return lastKeyframe;
            }
            if (progress <= keyframes.get(0).getStartProgress()) {
                return keyframes.get(0);
            }
            if (progress < lastKeyframe.getStartProgress()) {
                for (int idx = keyframes.size() - 1; idx >= 0; idx--) {
                    Keyframe<V> keyframe = keyframes.get(idx);
                    if (keyframe.containsProgress(progress)) {
                        return keyframe;
                    }
                }
                return keyframes.get(0);
            }
            return lastKeyframe;
        }
    }

    /**
     * Returns the first keyframe that starts at or after time, or that is still running at time.
     * For starts 0, 10 and 20 with ends 10, 20 and 30, time 15 returns the keyframe at 10, because
     * its end of 20 exceeds 15. Past every keyframe it returns the last one, and an empty list
     * gives null.
     */
    public Keyframe<V> getKeyframeAfter(double time) {
        synchronized (this) {
            ensureLoaded();
            for (Keyframe<V> keyframe : keyframes) {
                if (keyframe.getStartTime() >= time) {
                    return keyframe;
                }
                if (keyframe.getEndTime() > time) {
                    return keyframe;
                }
            }
            if (keyframes.size() > 0) {
                return keyframes.get(keyframes.size() - 1);
            }
        }
        return null;
    }

    /**
     * Layer.isSameTime is used instead of ==, so several keyframes whose start times are close
     * enough can all match.
     */
    public List<Keyframe<V>> findKeyframesAt(double frame) {
        synchronized (this) {
            ensureLoaded();
            List<Keyframe<V>> result = new ArrayList<Keyframe<V>>();
            for (Keyframe<V> k : keyframes) {
                if (Layer.isSameTime(k.getStartTime(), frame)) {
                    result.add(k);
                }
            }
            return result;
        }
    }

    /**
     * Removes every keyframe at frame through removeKeyframe, which refuses to drop the last
     * remaining one. Returns the first match, or null when fewer than two keyframes exist or none
     * match.
     */
    @Override
    public Keyframe<V> removeKeyframesAt(double frame) {
        synchronized (this) {
            if (keyframes.size() <= 1) {
                AppLogger.error("BaseAnimatableValue", "last keyframe cannot be removed");
                return null;
            }

            Keyframe<V> firstBackup = null;
            List<Keyframe<V>> toBeRemoved = findKeyframesAt(frame);
            if (toBeRemoved == null || toBeRemoved.size() < 1) {
                AppLogger.error("BaseAnimatableValue", "failed to remove keyframe at time:%f", frame);
                return null;
            }
            firstBackup = toBeRemoved.get(0);
            for (Keyframe<V> toErase : toBeRemoved) {
                removeKeyframe(toErase);
            }

            if (keyframeCount() < 1) {
                resetToSingleStaticValue();
            }
            return firstBackup;
        }
    }

    @UiThread
    public Keyframe<V> removeKeyframesAtFrame(double frame) {
        return removeKeyframesAt(frame);
    }

    /**
     * An index out of range is logged and yields null rather than an exception.
     */
    @Override
    public Keyframe<V> getKeyframe(int index) {
        synchronized (this) {
            ensureLoaded();
            if (index < 0 || index >= keyframes.size()) {
                AppLogger.error("BaseAnimatableValue", "getKeyframe index:%d out of size:%d", index, keyframes.size());
                return null;
            }
            return keyframes.get(index);
        }
    }

    /**
     * Returns the first match in list order, which after sorting is the earliest.
     */
    @Override
    public Keyframe<V> findKeyframeAt(double frame) {
        synchronized (this) {
            ensureLoaded();
            for (Keyframe<V> keyframe : keyframes) {
                if (Layer.isSameTime(keyframe.getStartTime(), frame)) {
                    return keyframe;
                }
            }
        }
        return null;
    }

    /**
     * Any exception is logged and turned into null.
     */
    public Keyframe<V> getLastKeyframe() {
        synchronized (this) {
            try {
                int keyCount = keyframeCount();
                if (keyCount > 0) {
                    return getKeyframe(keyCount - 1);
                } else {
                    return null;
                }
            } catch (Exception e) {
                AppLogger.logException("BaseAnimatableValue", e);
            }
        }
        return null;
    }

    /**
     * Sorting may reorder keyframes, so the state list and links are rebuilt inside sortKeyframes
     * before listeners are told. Exceptions are logged, not rethrown.
     */
    @Override
    public void refreshKeyframes() {
        try {
            sortKeyframes();
            notifyChanged();
            getListeners().dispatch("onOtherKeyframeChanges", listener -> {
                ThreadPools.runOnUiThread(() -> listener.onOtherKeyframeChanges());
            });
        } catch (Exception e) {
            AppLogger.logException("BaseAnimatableValue", e);
        }
    }

    @Override
    public V getStartValue() {
        synchronized (this) {
            if (keyframes.size() > 0) {
                return keyframes.get(0).getStartValue();
            }
        }
        return null;
    }

    /**
     * Reads the end value of the last keyframe, or returns null when the list is empty.
     */
    public V getLastEndValue() {
        Keyframe<V> lastKeyframe = getLastKeyframe();
        if (lastKeyframe != null) {
            return lastKeyframe.getEndValue();
        }
        return null;
    }

    /**
     * Turning animation on with at most one keyframe moves that keyframe's start to toTime.
     * Turning it off collapses to a single keyframe holding the last end value: with three
     * keyframes whose last ends at X, the first keyframe object survives and holds X.
     */
    public void applyAnimatedState(boolean animated, double toTime) {
        if (animated) {
            if (keyframeCount() <= 1) {
                setStartTime(toTime);
            }
        } else {
            V lastValue = getLastEndValue();
            setStaticValue(lastValue);
        }
    }

    /**
     * The flag is stored before applyAnimatedState, so isAnimating reflects the new mode during
     * the change. redrawMode is not read in this method.
     */
    @Override
    public void setAnimated(boolean animated, double toTime, @LottieComposition.RedrawType int redrawMode) {
        state.setAnimated(animated);
        applyAnimatedState(animated, toTime);
        notifyChanged();
        getListeners().dispatch(Layer.dispatchKey(this, "onAnimatableChange"), listener -> {
            ThreadPools.runOnUiThread(() -> listener.onAnimatableChange(animated));
        });
    }

    @Override
    public void setAnimatedNow(boolean animated, @LottieComposition.RedrawType int redrawMode) {
        // Applies the change at the composition's current time.
        double now = composition.getCurrentTime();
        setAnimated(animated, now, redrawMode);
    }

    /**
     * Moves the first keyframe and re-sorts, so it may no longer be first. On an empty list
     * getKeyframe logs the miss, and only notifyChanged runs.
     */
    public void setStartTime(double time) {
        synchronized (this) {
            Keyframe<V> keyframe = getKeyframe(0);
            if (keyframe != null) {
                keyframe.setStartTime(time);
                refreshKeyframes();
            }
        }
        notifyChanged();
    }

    /**
     * Requires composition to be set. Every mutator ends here, so this timestamp and the dirty
     * mark track each edit.
     */
    public void notifyChanged() {
        lastUpdateTime = System.currentTimeMillis();
        composition.markDirty();
    }

    /**
     * Uses Interpolators.DEFAULT and the Layer.g0 converter.
     */
    @UiThread
    public void setValueAtTime(V value, double atTime) {
        addOrUpdateKeyframe(value, atTime, Interpolators.DEFAULT, Layer.g0);
    }

    /**
     * Always replaces every keyframe with a single one at atTime, whatever the animated state.
     */
    @UiThread
    public void setValueWithEase(V value, Layer.IKeyframeCreator converter, double atTime) {
        addNewKeyframe(value, converter, atTime);
    }

    /**
     * Moves the keyframe at fromTime to toTime and returns false when none is found. Equal times
     * return true at once, before clamping or lookup. A target before the composition start clamps
     * to the start, and one at or after the end clamps to getMaxTime. A different keyframe already
     * at the target is removed first, which the one-keyframe rule can refuse, and then the list is
     * re-sorted.
     */
    @UiThread
    public boolean moveKeyframe(double fromTime, double toTime) {
        synchronized (this) {
            if (Layer.isSameTime(toTime, fromTime)) {
                return true;
            }
            if (toTime < composition.getStartTime()) {
                toTime = composition.getStartTime();
            } else if (toTime >= composition.getEndTime()) {
                toTime = composition.getMaxTime();
            }
            Keyframe<V> oldKeyframe = findKeyframeAt(fromTime);
            if (oldKeyframe == null) {
                AppLogger.error("BaseAnimatableValue", "failed to find keyframe for modify atFrame:%f", fromTime);
                return false;
            }

            Keyframe<V> existKeyframe = findKeyframeAt(toTime);
            if (existKeyframe != null && existKeyframe != oldKeyframe) {
                removeKeyframe(existKeyframe);
            }
            oldKeyframe.setStartTime(toTime);
            refreshKeyframes();
            notifyChanged();
            return true;
        }
    }

    /**
     * A null value is ignored. Otherwise the value overwrites a keyframe at the same time, goes
     * into a new keyframe after the one holding atTime, or goes into a new first or last keyframe.
     * An empty list falls back to addNewKeyframe.
     */
    @UiThread
    public void addOrUpdateKeyframe(V value, double atTime, InterpolatorItem interpolator, Layer.IKeyframeCreator<V> converter) {
        if (value == null) {
            return;
        }
        synchronized (this) {
            List<Keyframe<V>> toDisplay = getKeyframes();
            if (toDisplay.size() > 0) {
                Keyframe<V> keyframe = Layer.findKeyframeHolding(toDisplay, atTime);
                if (keyframe != null) {
                    // When a keyframe already starts at atTime, its value is replaced in place and
                    // no keyframe is added.
                    if (Layer.isSameTime(keyframe.getStartTime(), atTime)) {
                        keyframe.setValue(value);
                        keyframe.OnValueChanged();
                        notifyChanged();
                    } else {
                        // The new keyframe goes right after the holding one. With keyframes at 0
                        // and 20 and atTime 10, the holder is index 0 and the new keyframe lands
                        // at index 1. When the holder is last, it is appended instead.
                        int idx = toDisplay.indexOf(keyframe);
                        Keyframe<V> newKeyframe = new Keyframe<V>(composition, this, value, interpolator, atTime);
                        Keyframe<V> realKeyframe = converter.a(composition, newKeyframe);
                        if (idx + 1 >= toDisplay.size()) {
                            addKeyframe(realKeyframe);
                        } else {
                            insertKeyframe(realKeyframe, idx + 1);
                        }
                        // The holder's segment now ends at the new keyframe, so it is told its
                        // values changed.
                        keyframe.OnValueChanged();
                        refreshKeyframes();
                        // insertKeyframe already sent onAddKeyframe for this keyframe.
                        notifyChanged();
                    }
                } else {
                    // With no holding keyframe, the Layer.isTimeBefore test against the first
                    // start inserts at index 0. Otherwise the Layer.isTimeAfter test against the
                    // last end appends. When neither test passes, nothing is added.
                    if (Layer.isTimeBefore(toDisplay.get(0).getStartTime(), atTime)) {
                        Keyframe<V> newKeyframe = new Keyframe<V>(composition, this, value, interpolator, atTime);
                        Keyframe<V> realKeyframe = converter.a(composition, newKeyframe);
                        insertKeyframe(realKeyframe, 0);
                        notifyChanged();
                    } else {
                        Keyframe<V> lastKeyframe = toDisplay.get(toDisplay.size() - 1);
                        if (Layer.isTimeAfter(lastKeyframe.getEndTime(), atTime)) {
                            Keyframe<V> newKeyframe = new Keyframe<V>(composition, this, value, interpolator, atTime);
                            Keyframe<V> realKeyframe = converter.a(composition, newKeyframe);
                            addKeyframe(realKeyframe);
                            lastKeyframe.OnValueChanged();
                            notifyChanged();
                        }
                    }
                }
            } else {
                addNewKeyframe(value, converter, atTime);
            }
        }
    }

    /**
     * Builds one keyframe with no interpolator, passes it through converter.a, and makes whatever
     * that returns the only keyframe.
     */
    @UiThread
    public void addNewKeyframe(V value, Layer.IKeyframeCreator converter, double atTime) {
        synchronized (this) {
            getKeyframes();
            Keyframe<V> newKeyframe = new Keyframe<V>(composition, this, value, null, atTime);
            Keyframe<V> realKeyframe = converter.a(composition, newKeyframe);
            replaceWithKeyframe(realKeyframe);
            notifyChanged();
        }
    }

    /**
     * insertKeyframe links the new keyframe and dispatches onAddKeyframe. Its links are then
     * cleared, since it stands alone, and onOtherKeyframeChanges is dispatched as well.
     */
    @Override
    public void replaceWithKeyframe(Keyframe<V> keyframe) {
        synchronized (this) {
            keyframes.clear();
            state.clearAll();
            insertKeyframe(keyframe, 0);
            keyframe.setNextKeyframe(null);
            keyframe.setPrevKeyframe(null);
        }
        getListeners().dispatch(Layer.dispatchKey(this, "onOtherKeyframeChanges"), listener -> {
            ThreadPools.runOnUiThread(() -> listener.onOtherKeyframeChanges());
        });
    }

    /**
     * The sort is stable, so keyframes with equal start times keep their relative order.
     * Afterwards state entries are re-added at indexes 0 to n-1 so state order matches, and the
     * chain is relinked.
     */
    public void sortKeyframes() {
        synchronized (this) {
            Collections.sort(keyframes, new Comparator<Keyframe<V>>() {
                @Override
                public int compare(Keyframe<V> a, Keyframe<V> b) {
                    if (a.getStartTime() > b.getStartTime()) {
                        return 1;
                    }
                    if (a.getStartTime() < b.getStartTime()) {
                        return -1;
                    }
                    return 0;
                }
            });
            this.state.clearAll();
            int idx = 0;
            for (Keyframe<V> keyframe : keyframes) {
                state.addKeyframe(keyframe, idx++);
            }
            linkKeyframes();
        }
    }

    public LayerInfo getComposition() {
        return composition;
    }

    /** The keyframe animation that plays this value's keyframes. */
    public abstract BaseKeyframeAnimation<V, O> createAnimation();

    /** A copy of this value whose keyframes are cloned against the given composition. */
    public abstract AnimatableValue<V, O> copy(LayerInfo composition);

    /**
     * Gives an empty string when there are no keyframes, as happens when the first constructor
     * logs a null state.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!keyframes.isEmpty()) {
            sb.append("values=").append(Arrays.toString(keyframes.toArray()));
        }
        return sb.toString();
    }

    /**
     * Marks the change and the modified flag only when the value actually changes.
     */
    @Override
    public void setContinuous(boolean b) {
        if (getState().isContiousKeyframe != b) {
            getState().isContiousKeyframe = b;
            notifyChanged();
            setModified(true);
        }
    }

    @Override
    public boolean isContinuous() {
        return getState().isContiousKeyframe;
    }

    /**
     * The target's flag comes from isAnimating, so two or more keyframes here mark the target as
     * animated.
     */
    public void syncAnimatedTo(BaseAnimatableValue<V, O> target) {
        target.state.setAnimated(isAnimating());
    }

    /**
     * Overridable factory used by loadKeyframeStates to turn each persisted state into a keyframe.
     */
    public Keyframe<V> createKeyframeFromState(LayerInfo composition, KeyframeState<V> state) {
        return new Keyframe<>(composition, this, state);
    }

    /**
     * Keeps the first keyframe for each start time and drops later ones whose start time matches
     * an earlier one according to Layer.isSameTime. For example, starts 0, 10, 10, 20 become 0, 10, 20,
     * and the method returns 1. The search is linear for each keyframe.
     */
    public int removeDuplicateKeyframes(List<Keyframe<V>> toSort) {
        // Start times of keyframes kept so far, searched linearly with Layer.isSameTime.
        final List<Double> startTimes = new ArrayList<>();
        int removed = ListUtils.removeWhere(toSort, new Predicate<Boolean, Keyframe<V>>() {
            @Override
            public Boolean Func1(Keyframe<V> v) {
                int searched = ListUtils.findIndex(startTimes, new Predicate<Boolean, Double>() {
                    @Override
                    public Boolean Func1(Double aDouble) {
                        return Layer.isSameTime(v.getStartTime(), aDouble);
                    }
                });
                if (searched < 0) {
                    startTimes.add(v.getStartTime());
                    return false;
                } else {
                    return true;
                }
            }
        });
        if (removed > 0) {
            AppLogger.error("keyframe view", "remove duplicated keyframe count:%d", removed);
        }
        // Notifies even when nothing was removed.
        notifyChanged();
        return removed;
    }

    /**
     * Migrates each persisted keyframe state and replaces any entry that
     * Keyframe.migrateKeyframeState returns as a different object. It then builds one keyframe per
     * state in the stored order without sorting, drops duplicate start times, and relinks. The
     * state is marked modified only when migration or de-duplication changed something. A null or
     * empty state list leaves everything untouched.
     */
    public void loadKeyframeStates(LayerInfo composition) {
        boolean modified = false;
        List<KeyframeState<V>> states = state.keyframeStates;
        if (states != null && states.size() > 0) {
            for (int i = 0; i < state.keyframeStates.size(); i++) {
                KeyframeState<V> input = (KeyframeState<V>) state.keyframeStates.get(i);
                KeyframeState<V> result = Keyframe.migrateKeyframeState(input);
                if (result != input) {
                    state.keyframeStates.set(i, result);
                    modified = true;
                }
            }
            for (KeyframeState<V> kfState : (List<KeyframeState<V>>) state.keyframeStates) {
                Keyframe<V> kf = createKeyframeFromState(composition, kfState);
                onKeyframeAdded(kf);
                kf.setOwner(this);
                keyframes.add(kf);
            }

            // De-duplication runs on the keyframes list, and state.keyframeStates is then
            // rebuilt from it when entries were dropped.
            int removed = removeDuplicateKeyframes(keyframes);
            if (removed > 0) {
                modified = true;
                state.keyframeStates.clear();
                for (Keyframe<V> kf : keyframes) {
                    state.keyframeStates.add(kf.getState());
                }
            }
            // linkKeyframes ends in notifyChanged, so composition must already be set, as both
            // callers ensure.
            linkKeyframes();

            if (modified) {
                setModified(true);
            }
        }
    }

    /**
     * Each new state gets a fresh id from IdGenerator, which getStateId then reports.
     */
    public AnimatableState createState() {
        return new AnimatableState<>(IdGenerator.nextId());
    }

    /**
     * Overridable factory for new keyframes. The owner is set to this.
     */
    public Keyframe<V> createKeyframe(LayerInfo composition, V value, InterpolatorItem interpolator, double startTime) {
        return new Keyframe<V>(composition, this, value, interpolator, startTime);
    }

    /**
     * Reads valueAnimation once without locking. Only when it is null does it lock, re-check, and
     * create it, so concurrent first calls build a single instance under the lock.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends BaseKeyframeAnimation<V, O>> T getValueAnimation() {
        if (valueAnimation != null) {
            return (T) valueAnimation;
        }
        synchronized (this) {
            if (valueAnimation == null) {
                valueAnimation = createAnimation();
            }
            return (T) valueAnimation;
        }
    }

    @Override
    public ActionDispatcher<AnimatableListener<V>> getListeners() {
        return listeners;
    }
}
