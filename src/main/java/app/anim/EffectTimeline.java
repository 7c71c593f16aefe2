/*
 * Keeps a layer's list of time effects in start-time order and uses it in both directions: it runs
 * a layer time through every effect to get local time, or back through them to get source time. It
 * also places effects on the timeline. Adds, removes, drags and layer time changes all end in a
 * sort-and-push pass that stops effects from overlapping. Drags that land on another effect either
 * jump into the nearest free gap or snap to that effect's edge. Audio export writes the layer's
 * range through each effect's writer, then, when the layer speed differs from 1, runs the result
 * through a tempo processor using temporary files.
 */
package app.anim;

import android.content.Context;
import android.util.Pair;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.Tuple;

import animation.effects.FrozenFrameEffect;
import animation.effects.RepeatEffect;
import app.async.Predicate;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.CancelToken;
import app.util2.ListUtils;
import audio.TempoProcessor;
import net.surina.soundtouch.SoundTouch;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class EffectTimeline {
    public static final String TAG = "f0";
    /**
     * Kept sorted by start time by resolveOverlaps. findFreeInterval, findSpaceRight,
     * findSpaceLeft and exportAudio walk it in order and rely on that order. Most readers and
     * writers hold the lock on this timeline while touching it.
     */
    public LinkedList<CurveTimeEffect> effects = new LinkedList<CurveTimeEffect>();
    /**
     * Held weakly, so getLayer can return null. Some methods check for that, while others
     * dereference the result directly.
     */
    public WeakReference<Layer> layerRef;
    /**
     * When false, applyEffectsToTime and mapTimeBefore return their input unchanged, and
     * getFreeTime returns the plain layer length.
     */
    public boolean enabled = true;
    public ActionDispatcher<EffectListener> listeners = new ActionDispatcher<>();

    /**
     * Added to the layer's time listeners by the constructor. Callback a shifts every effect by
     * the new offset and then re-resolves overlaps. Callbacks b and c only re-resolve, and d does
     * nothing.
     */
    public final Layer.c0_2 layerListener = new Layer.c0_2() {
        @Override
        public void a(Layer layer,double newTimeOffset) {
            for (CurveTimeEffect effect : effects) {
                effect.shiftTime(newTimeOffset);
            }
            resolveOverlaps();
        }

        @Override
        public void b(Layer layer) {
            resolveOverlaps();
        }

        @Override
        public void d(Layer layer) {

        }

        @Override
        public void c(Layer layer) {
            resolveOverlaps();
        }

    };

    /**
     * Tracks temporary files as triples of (open writer, open reader, path). output is the final
     * destination that flushTo copies into.
     */
    public static class TempStreams {
        public final List<Tuple<OutputStream, RandomAccessFile,String>> tempFiles = new ArrayList<>();
        public final OutputStream output;
        public final Context context;

        public TempStreams(Context context, OutputStream output) {
            this.output = output;
            this.context = context;
        }

        /**
         * Closes the writer and reader that are still open before deleting each readable file. It
         * then empties the list, so a second call does nothing.
         */
        public void clear() throws IOException {
            for (Tuple<OutputStream, RandomAccessFile, String> pair : tempFiles) {
                if (pair.first != null) {
                    pair.first.close();
                    pair.first = null;
                }
                if (pair.second != null) {
                    pair.second.close();
                    pair.second = null;
                }

                if(FileUtils.isReadableFile(pair.third)){
                    FileUtils.deleteFile(pair.third);
                }
            }
            tempFiles.clear();
        }

        public OutputStream createTempStream() throws IOException {
            // The reader slot stays null until openForRead swaps the writer for a read-only file
            // on the same path.
            String path = FileUtils.createUniqueImagePath(".tmp", context);
            FileOutputStream out = new FileOutputStream(path);
            tempFiles.add(new Tuple<>(out, null,path));
            return out;
        }

        /**
         * Only the entry whose writer is out gets closed and copied, which makes sure its buffered
         * bytes are on disk first. The clear call at the end then deletes every tracked file, not
         * just that one.
         */
        public void flushTo(OutputStream out) throws Exception {
            for (Tuple<OutputStream, RandomAccessFile, String> pair : tempFiles) {
                if (pair.first == out) {
                    pair.first.close();
                    pair.first = null;
                    try(FileInputStream inputStream = new FileInputStream(pair.third)) {
                        FileUtils.copyStream(inputStream,output);
                    }
                }
            }
            clear();
        }

        /**
         * Closes the writer and reopens the same path read-only. The reader is stored in the
         * second slot, so clear will close it. Returns null when out is not a tracked stream.
         */
        public RandomAccessFile openForRead(OutputStream out) throws Exception {
            for (Tuple<OutputStream, RandomAccessFile, String> pair : tempFiles) {
                if (pair.first == out) {
                    pair.first.close();
                    pair.first = null;
                    RandomAccessFile file = new RandomAccessFile(pair.third, "r");
                    pair.second = file;
                    return file;
                }
            }
            return null;
        }

    }

    /**
     * Both bounds are truncated to long before being passed to setRange (1500.7 becomes 1500).
     * Copying runs in 4096-byte chunks until read returns zero or less.
     */
    public static void writeRange(ByteRangeReader input, double inFrame, double outTime, OutputStream output) throws IOException {
        input.setRange((long) inFrame, (long) outTime);
        byte[] buffer = new byte[4096];
        int len;
        while ((len = input.read(buffer, 0, buffer.length)) > 0) {
            output.write(buffer, 0, len);
        }
    }

    /**
     * A frozen-frame effect's span ends at its start plus its frozen duration rather than at
     * getEndTime. For example, start 1000 with frozen duration 500 ends at 1500.
     */
    public static double effectEnd(CurveTimeEffect effect) {
        if (effect instanceof FrozenFrameEffect) {
            return effect.getStartTime() + ((FrozenFrameEffect) effect).getFrozenDuration();
        }
        return effect.getEndTime();
    }

    public interface EffectListener {
        void accept(TimeEffect value);
    }

    /**
     * Volatile so another thread can poll it during exportAudio. It moves through these stages: 10
     * after the leading range, 10 to 40 across the effects, 45 after the trailing range, 45 to 85
     * during tempo processing, 90 before the final copy, and 100 when export finishes, whether it
     * succeeded or failed.
     */
    public volatile int exportProgress = 0;

    /**
     * registerListener dereferences the layer at once, so a null layer here throws.
     */
    public EffectTimeline(Layer layer) {
        layerRef = new WeakReference<>(layer);
        registerListener();
    }

    public void registerListener() {
        getLayer().getTimeListeners().add(layerListener);
    }

    // A move past an occupied interval is accepted once it covers half of it or more than 2000
    public boolean isMoveAllowed(double currentTime, double startTime, double endTime, boolean toLeft) {
        // Worked example with an occupied interval of 1000 to 3000. Moving right to 2200 gives
        // (2200-1000)/2000 = 0.6, so the move is allowed. Moving right to 1500 gives 0.25 with a
        // distance of 500, so it is refused. Moving left to 2600 gives 1-0.8 = 0.2 with 3000-2600
        // = 400, so it is refused.
        if (!toLeft) {
            double distance = (currentTime - startTime) / (endTime - startTime);
            AppLogger.error(TAG, "move rate:%f,move right,move duration:%f", distance, currentTime - startTime);
            return distance >= .5 || currentTime - startTime > 2000;
        } else {
            double distance = 1.0 - ((currentTime - startTime) / (endTime - startTime));
            AppLogger.error(TAG, "move rate:%f,move left,move duration:%f", distance, endTime - currentTime);
            return distance >= .5 || endTime - currentTime > 2000;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Folds the time through each effect's toLocalTime in list order, with each effect's output
     * feeding the next. A negative final result is clamped to 0. A disabled timeline or an empty
     * list returns the input unchanged.
     */
    public double applyEffectsToTime(double time){
        synchronized (this) {
            if (isEnabled()) {
                LinkedList<CurveTimeEffect> es = getEffects();
                if (es.size() < 1) {
                    return time;
                }
                for (CurveTimeEffect effect : es) {
                    time = effect.toLocalTime(time);
                }
                if (time < 0) {
                    time = 0;
                }
            }
        }
        return time;
    }

    public double mapTime(double time){
        return mapTimeBefore(time,null);
    }

    /**
     * Runs the time through toSourceTime for each effect in list order and stops just before the
     * effect given as before; passing null applies all of them. Times earlier than the layer's in
     * point are returned unchanged without locking.
     */
    public double mapTimeBefore(double time, CurveTimeEffect before){
        if(isEnabled()) {
            Layer parent = getLayer();
            if(parent == null) {
                AppLogger.error(TAG,"layer is null");
                return time;
            }
            if (time < parent.getInPoint()) {
                return time;
            }
            synchronized (this) {
                LinkedList<CurveTimeEffect> es = getEffects();
                if (es.size() == 0) {
                    return time;
                }
                for (CurveTimeEffect effect : es) {
                    if(effect == before) {
                        break;
                    }
                    time = effect.toSourceTime(time);
                }
            }
        }
        return time;
    }

    public void notifyEffectChanged(CurveTimeEffect effect) {

        getListeners().dispatch(l -> l.accept(effect));
    }

    /**
     * While this is set, a nested resolveOverlaps call made during the sort-and-push phase returns
     * at once. The flag is cleared in finally, before the layer notifications run.
     */
    public boolean updating = false;

    public void resolveOverlaps() {
        if (!updating) {
            updating = true;
            Layer sourceLayer = getLayer();
            try {
                synchronized (this){
                    // After sorting, any effect that starts before the previous one ends is pushed
                    // to that end. If this leaves it empty, its end becomes the new start plus one
                    // frame step. Example: A runs 0 to 1000 and B runs 800 to 900, so B's start
                    // becomes 1000, and since 900 ≤ 1000 its end becomes 1000 + step.
                    Collections.sort(effects, new Comparator<CurveTimeEffect>() {
                        @Override
                        public int compare(CurveTimeEffect o1, CurveTimeEffect o2) {
                            return Double.compare(o1.getStartTime(), o2.getStartTime());
                        }
                    });
                    TimeEffect prev = null;
                    for (CurveTimeEffect effect : effects) {
                        if (prev != null) {
                            double prevEndTime = prev.getEndTime();
                            if (effect.getStartTime() < prevEndTime) {
                                effect.setStartTime(prev.getEndTime());
                                if (effect.getEndTime() <= effect.getStartTime()) {
                                    effect.setEndTime(effect.getStartTime() + getStepSize());
                                }
                            }
                        }
                        prev = effect;
                    }
                }
            }finally {
                updating = false;
            }

            // Runs after the lock and the flag are released. The container is refreshed first,
            // then the layer's time-effect hook runs, then time-map and effect listeners are told,
            // and finally the layer is marked changed.
            if(sourceLayer != null) {
                sourceLayer.getContainerParent().sd();
                sourceLayer.onTimeEffectsChanged();
                sourceLayer.getTimeMapListeners().dispatch("onTimeChange", x -> x.a(sourceLayer));
                sourceLayer.getEffectListeners().dispatch("onChanged", x -> x.a(null));

                sourceLayer.notifyLayerChanged();
                sourceLayer.markChanged(true);
            }
        }
    }

    /**
     * Copies the effect list under the lock so export walks a fixed snapshot. Output is the source
     * from the in point to the first effect, then each effect's writer output, then the source
     * from the last effect's end to the out point. Any exception, including cancellation, cleans
     * up the temp files and returns false.
     */
    public boolean exportAudio(ByteRangeReader input, OutputStream outputStream, CancelToken token){
        List<CurveTimeEffect> copyEffects;
        synchronized (this) {
            copyEffects = new ArrayList<>(getEffects());
        }

        double inFrame = getLayer().getInPoint();
        double outFrame = getLayer().getOutPoint();

        exportProgress = 0;

        float speed = getLayer().getSpeed();
        // Speed 1 and non-positive speeds write straight to outputStream. Any other speed goes
        // through a temporary file and the tempo processor.
        boolean updateSpeed = speed != 1.0f && speed > 0;
        TempStreams tempStreams = null;
        OutputStream out;
        try {
            if (updateSpeed) {
                tempStreams = new TempStreams(getLayer().getComposition().e, outputStream);
                out = tempStreams.createTempStream();
            } else {
                out = outputStream;
            }
            if (copyEffects.size() > 0) {
                // The first and last elements of the snapshot give the outer bounds only because
                // the list is kept in start order. The trailing bound uses getEndTime.
                double startTime = copyEffects.get(0).getStartTime();
                double endTime = copyEffects.get(copyEffects.size() - 1).getEndTime();
                if (startTime > inFrame) {
                    writeRange(input, inFrame, startTime, out);
                    exportProgress = 10;
                }
                int i = 0;
                for (CurveTimeEffect effect : copyEffects) {
                    // Throwing here routes into the catch block, which deletes temp files and
                    // returns false.
                    if(token.checkCancelled()) {
                        throw new Exception("cancel");
                    }
                    effect.getWriter().write(input, out);
                    // For example, with 4 effects, finishing the second gives 30*(2/4)+10 = 25.
                    exportProgress = (int)(30 * (((float) ++i) / (float) copyEffects.size())) + 10;
                }
                if (endTime < outFrame) {
                    writeRange(input, endTime, outFrame, out);
                }
                exportProgress = 45;
            } else {
                writeRange(input, inFrame, outFrame, out);
                exportProgress = 45;
            }

            if (updateSpeed) {
                if(token.checkCancelled()) {
                    throw new Exception("cancel");
                }
                long readProgress = 0;
                // The intermediate temp file is reopened for reading. The processed output goes to
                // a separate path that is registered with no streams, so clear deletes it if a
                // later step fails.
                RandomAccessFile in = tempStreams.openForRead(out);
                String path = FileUtils.createUniqueImagePath(".st",getLayer().getComposition().e);
                tempStreams.tempFiles.add(new Tuple<>(null, null, path));
                SoundTouch processor = new TempoProcessor(path);
                try {
                    // One branch sets the processor through c and the other through d with a
                    // clamped value; which applies depends on the layer item's fast speed mode.
                    if(getLayerItem().isFastSpeedMode()) {
                        processor.c(speed);
                    }else{
                        AppLogger.error(TAG,"audio speed:%f,compare to tempo:%f",speed,clampTempo(speed));
                        processor.d(clampTempo(speed));
                    }
                    // Each chunk is read as little-endian 16-bit samples, giving read/2 shorts, so
                    // an odd trailing byte is not passed on. The short array is reallocated only
                    // when the chunk size changes, typically for the last partial chunk.
                    byte[] bytes = new byte[4096];
                    short[] shortArray = null;
                    readProgress = 0;
                    int read;
                    long length = in.length();
                    while (readProgress < length) {
                        if(token.checkCancelled()) {
                            throw new Exception("cancel");
                        }
                        read = in.read(bytes, 0, bytes.length);
                        if (read <= 0) break;
                        if (shortArray == null || shortArray.length != (read / 2)) {
                            shortArray = new short[read / 2];
                        }
                        ByteBuffer.wrap(bytes, 0, read).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
                        processor.b(shortArray);
                        readProgress += read;
                        // Maps read progress onto 45 to 85. For example, reading half the file
                        // gives 40*0.5+45 = 65.
                        exportProgress = (int) (40 * (((float) readProgress) / ((float) length))) + 45;
                    }

                } finally {
                    // In finally, so processor.a runs on cancellation and on read errors as well
                    // as on success.
                    processor.a();
                }
                exportProgress = 90;
                // The processed file is copied to the caller's stream and deleted. The clear call
                // below then closes the reader and deletes the intermediate file.
                try(FileInputStream inputStream = new FileInputStream(path)) {
                    FileUtils.copyStream(inputStream, outputStream);
                }
                FileUtils.deleteFile(path);
            } else {
                if (tempStreams != null) {
                    tempStreams.flushTo(out);
                }
                exportProgress = 100;
                return true;
            }
            if (tempStreams != null) {
                tempStreams.clear();
            }
            exportProgress = 100;
            return true;
        } catch (Exception e) {
            // Progress reaches 100 on failure as well, so pollers stop. Callers tell the two
            // outcomes apart by the return value.
            exportProgress = 100;
            AppLogger.error(TAG, "exception on write effect pcmdata");
            AppLogger.error(TAG, e);
            try {
                if (tempStreams != null) {
                    tempStreams.clear();
                }
            } catch (IOException ex) {
                AppLogger.error(TAG, ex);
            }
            return false;
        }
    }

    /**
     * Clamps time into the layer range, then walks the effects: a time inside an effect jumps to
     * that effect's end, and the first effect starting later closes the gap. Example: in point 0,
     * out point 10000, effects at 1000-2000, 2000-3000 and 5000-6000, and time 1500 gives
     * (3000,5000). If no gap follows, it falls back to the first gap scanned from the in point,
     * then to null. With no effects, it returns (time, out point), or the whole range when time is
     * outside it.
     */
    public Pair<Double,Double> findFreeInterval(double time){
        synchronized (this) {
            double inFrame = getLayer().getInPoint();
            double outFrame = getLayer().getOutPoint();
            if (effects.size() > 0) {
                if (time < inFrame) {
                    time = inFrame;
                } else if (time >= outFrame) {
                    // A time at or past the out point is moved back one frame step, so the scan
                    // starts inside the layer.
                    time = outFrame - getStepSize();
                }
                for (TimeEffect effect : effects) {
                    if (effect.getStartTime() <= time && time < effect.getEndTime()) {
                        time = effect.getEndTime();
                    } else if (effect.getStartTime() > time) {
                        return new Pair<>(time,effect.getStartTime());
                    }
                }
                if (time < outFrame) {
                    return new Pair<>(time, outFrame);
                }

                TimeEffect prev = null;
                for (TimeEffect effect : effects) {
                    if (prev == null) {
                        if (effect.getStartTime() > inFrame) {
                            return new Pair<>(inFrame,effect.getStartTime());
                        }
                    } else {
                        // Uses a strict comparison, so effects that touch end to start leave no
                        // gap between them.
                        if (prev.getEndTime() < effect.getStartTime()) {
                            return new Pair<>(prev.getEndTime(), effect.getStartTime());
                        }
                    }
                    prev = effect;
                }
            } else {
                if (time < inFrame) {
                    return new Pair<>(inFrame, outFrame);
                }
                if (time >= outFrame) {
                    return new Pair<>(inFrame, outFrame);
                }
                return new Pair<>(time, outFrame);
            }
        }
        return null;
    }

    /**
     * Matches by identity and removes only the first match. resolveOverlaps runs while the lock is
     * held, and the layer notifications and the onDelete dispatch run after it is released.
     */
    public boolean removeEffect(CurveTimeEffect effect) {
        boolean removed = false;
        synchronized (this) {
            ListIterator<CurveTimeEffect> iterator = effects.listIterator(0);
            while (iterator.hasNext()) {
                CurveTimeEffect e = iterator.next();
                if (e == effect) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                resolveOverlaps();
            }
        }
        if(removed) {
            getLayer().notifyLayerChanged();
            getLayer().getEffectListeners().dispatch("onDelete", l -> l.b(effect));
            getLayer().markChanged(true);
        }

        return removed;
    }

    /**
     * Non-positive speeds become 0.125, and any positive speed passes through unchanged.
     */
    public float clampTempo(float newSpeed){
        double tempo = newSpeed;
        if (tempo <= 0) {
            tempo = 0.125;
        }
        return (float) tempo;
    }

    /**
     * contains uses equals, so an equal effect already in the list is rejected. The new effect is
     * appended at the end without sorting or overlap resolution. The timeline is registered as a
     * listener on the effect.
     */
    public boolean addEffect(CurveTimeEffect effect) {
        boolean added = false;
        synchronized (this) {
            if (!effects.contains(effect)) {
                effect.addListener(EffectTimeline.this);
                effects.add(effect);
                added = true;
            }
        }
        if(added) {
            Layer layer = getLayer();
            if (layer != null) {
                layer.getContainerParent().sd();
                layer.getTimeMapListeners().dispatch("onTimeChange", l -> l.a(layer));
                layer.getEffectListeners().dispatch("onAdd", l -> l.c(effect));

                layer.notifyLayerChanged();
                layer.markChanged(true);
            }
        }
        return added;
    }

    /**
     * Drags the effect's end edge and returns the new end. If currentTime lands inside another
     * effect and isMoveAllowed agrees, the whole effect relocates into the free space beside that
     * effect, trimmed to fit. Otherwise the end snaps to that effect's edge. When there is no
     * collision, the end simply follows currentTime.
     */
    public double shiftEffect(CurveTimeEffect effect,double currentTime,boolean moving_left_side_of_effect){
        synchronized (this) {
            double startTime = effect.getStartTime();
            double endTime = effect.getEndTime();
            // Frozen-frame effects measure their length by frozen duration, so relocation keeps
            // the frozen length rather than the start-to-end span.
            double duration = effect instanceof FrozenFrameEffect ? ((FrozenFrameEffect) effect).getFrozenDuration() : effect.getEndTime() - effect.getStartTime();
            for (CurveTimeEffect current : effects) {
                if(current == effect) {
                    continue;
                }
                Pair<Double, Double> existing = getInterval(current);
                if (currentTime >= existing.first
                        && currentTime < existing.second) {
                    if (isMoveAllowed(currentTime, existing.first, existing.second, moving_left_side_of_effect)) {
                        double newEffectEndTime;

                        if(!moving_left_side_of_effect) {
                            Pair<Double, Double> interval = findSpaceRight(current, duration);
                            if (interval != null) {
                                if (effect instanceof FrozenFrameEffect) {
                                    effect.setStartTime(interval.first);
                                    ((FrozenFrameEffect)effect).setFrozenDuration(Math.round(interval.second - interval.first));
                                }else {
                                    effect.setTimeRange(interval.first,interval.second);
                                }
                                newEffectEndTime = interval.second;
                                AppLogger.error(TAG,"current time:%f,move to right startime:%f,endtime:%f",currentTime,interval.first,interval.second);
                            } else {
                                AppLogger.error(TAG,"cannot find one interval for move right start time to :%f,so use old start:%f",currentTime, startTime );
                                // When there is no room, the effect is left untouched and its old
                                // end is returned.
                                return endTime;
                            }
                        }else {
                            Pair<Double, Double> interval = findSpaceLeft(current, duration);
                            if (interval != null) {
                                if (effect instanceof FrozenFrameEffect) {
                                    effect.setStartTime(interval.first);
                                    ((FrozenFrameEffect)effect).setFrozenDuration(Math.round(interval.second - interval.first));
                                }else {
                                    effect.setTimeRange(interval.first,interval.second);
                                }
                                newEffectEndTime = interval.second;
                                AppLogger.error(TAG,"current time:%f,move to left startime:%f,endtime:%f",currentTime,interval.first,interval.second);
                            } else {
                                AppLogger.error(TAG,"cannot find one interval for move left start time to :%f,so use old start:%f",currentTime, startTime );
                                return endTime;
                            }
                        }
                        return newEffectEndTime;
                    } else {
                        // A refused move stops the edge at the blocking effect: at its start when
                        // moving right, or at its end when moving left.
                        double newEndTime = moving_left_side_of_effect ? existing.second : existing.first;
                        effect.setEndTime(newEndTime);
                        return newEndTime;
                    }
                }
            }
        }
        // Reached only when currentTime lies outside every other effect's interval. No range check
        // is applied.
        effect.setEndTime(currentTime);
        return currentTime;
    }

    /**
     * The counterpart of shiftEffect for the start edge. It uses the same collision and relocation
     * rules but returns the new start. When no space is found, the old start is returned and the
     * effect is left unchanged.
     */
    public double slideEffect(CurveTimeEffect effect,double currentTime,boolean moving_left_side_of_effect){
        synchronized (this) {
            double startTime = effect.getStartTime();
            double duration = effect instanceof FrozenFrameEffect ? ((FrozenFrameEffect) effect).getFrozenDuration() : effect.getEndTime() - effect.getStartTime();
            for (CurveTimeEffect current : effects) {
                if(current == effect) {
                    continue;
                }
                Pair<Double, Double> existing = getInterval(current);
                if (currentTime >= existing.first
                        && currentTime < existing.second) {
                    if (isMoveAllowed(currentTime, existing.first, existing.second, moving_left_side_of_effect)) {
                        double newEffectStartTime;

                        if(!moving_left_side_of_effect) {
                            Pair<Double, Double> interval = findSpaceRight(current, duration);
                            if (interval != null) {
                                if (effect instanceof FrozenFrameEffect) {
                                    effect.setStartTime(interval.first);
                                    ((FrozenFrameEffect)effect).setFrozenDuration(Math.round(interval.second - interval.first));
                                }else {
                                    effect.setTimeRange(interval.first,interval.second);
                                }
                                newEffectStartTime = interval.first;
                                AppLogger.error(TAG,"current time:%f,move to right startime:%f,endtime:%f",currentTime,interval.first,interval.second);
                            } else {
                                AppLogger.error(TAG,"cannot find one interval for move right start time to :%f,so use old start:%f",currentTime, startTime );
                                return startTime;
                            }
                        }else {
                            Pair<Double, Double> interval = findSpaceLeft(current, duration);
                            if (interval != null) {
                                if (effect instanceof FrozenFrameEffect) {
                                    effect.setStartTime(interval.first);
                                    ((FrozenFrameEffect)effect).setFrozenDuration(Math.round(interval.second - interval.first));
                                }else {
                                    effect.setTimeRange(interval.first,interval.second);
                                }
                                newEffectStartTime = interval.first;
                                AppLogger.error(TAG,"current time:%f,move to left startime:%f,endtime:%f",currentTime,interval.first,interval.second);
                            } else {
                                AppLogger.error(TAG,"cannot find one interval for move left start time to :%f,so use old start:%f",currentTime, startTime );
                                return startTime;
                            }
                        }
                        return newEffectStartTime;
                    } else {
                        AppLogger.error(TAG,"move not enough,so adjust time");
                        double newStartTime = moving_left_side_of_effect ? existing.second : existing.first;
                        effect.setStartTime(newStartTime);
                        return newStartTime;
                    }
                }
            }
        }
        effect.setStartTime(currentTime);
        return currentTime;
    }

    /**
     * Returns the previous value. Notifications fire only on an actual change, and the time-change
     * event name carries the layer id as a suffix.
     */
    public boolean setEnabled(boolean enabled) {
        boolean old = this.enabled;
        if(old != enabled) {
            this.enabled = enabled;
            Layer layer = getLayer();
            if(layer != null) {
                layer.getContainerParent().refreshTiming();
                layer.getTimeMapListeners().dispatch("onTimeChange"+layer.getLayerId(), l -> l.a(layer));
                layer.markChanged(true);
            }
        }
        return old;
    }

    // Free interval after the given effect (skipping adjoining ones), at most effectDuration long
    public Pair<Double, Double> findSpaceRight(CurveTimeEffect effect, double effectDuration) {
        CurveTimeEffect next = null;
        double startTime = 0;
        boolean found = false;
        for (CurveTimeEffect e : effects) {
            if (e == effect) {
                found = true;
                startTime = effectEnd(e);
            } else if (found) {
                if (e.getStartTime() > startTime) {
                    next = e;
                    break;
                }
                else {
                    startTime = effectEnd(e);
                }
            }
        }
        Double nextStartTime = next != null ? next.getStartTime() : getLayer().getOutPoint();

        if(nextStartTime <= startTime) {
            return null;
        }

        double endTime = Math.min(effectDuration, nextStartTime - startTime) + startTime;
        return new Pair<Double,Double>(startTime, endTime);
    }

    // Free interval before the given effect (skipping adjoining ones), at most effectDuration long
    public Pair<Double, Double> findSpaceLeft(CurveTimeEffect current, double effectDuration) {
        CurveTimeEffect prev = null;
        double endTime = 0;
        boolean found = false;
        Iterator<CurveTimeEffect> it = effects.descendingIterator();
        while (it.hasNext()) {
            CurveTimeEffect e = it.next();
            if(current == e) {
                endTime = e.getStartTime();
                found = true;
                continue;
            }

            if (found){
                double prevEndTime = effectEnd(e);
                if (prevEndTime < endTime) {
                    prev = e;
                    break;
                }
                else {
                    AppLogger.error(TAG,"two effect is successive,so jump to prev of current");
                    endTime = e.getStartTime();
                }
            }
        }
        Double prevEndTime = prev != null ? effectEnd(prev) : getLayer().getInPoint();

        if(prevEndTime >= endTime) {
            return null;
        }

        if(endTime - prevEndTime >= effectDuration) {
            return new Pair<Double,Double>(endTime - effectDuration, endTime);
        }

        return new Pair<Double,Double>(prevEndTime, endTime);
    }

    /**
     * Frame duration truncated to an int. resolveOverlaps uses it as the minimum length of a
     * pushed effect, and findFreeInterval uses it as the step back from the out point.
     */
    public int getStepSize() {
        return (int) getLayer().getComposition().getFrameDuration();
    }

    public int getEffectCount() {
        return effects.size();
    }

    public ActionDispatcher<EffectListener> getListeners() {
        return listeners;
    }

    /**
     * Uses the same end rule as effectEnd: a frozen-frame effect ends at start plus frozen
     * duration.
     */
    public Pair<Double,Double> getInterval(CurveTimeEffect fromEffect) {
        double inFrame = fromEffect.getStartTime();
        double outFrame = fromEffect instanceof FrozenFrameEffect ? inFrame + ((FrozenFrameEffect) fromEffect).getFrozenDuration() : fromEffect.getEndTime();
        return new Pair<Double,Double>(inFrame,outFrame);
    }

    /**
     * The cast throws ClassCastException when the layer is not an ImageLayer. exportAudio relies
     * on this cast when the layer speed differs from 1.
     */
    public ImageLayer getLayerItem() {
        return (ImageLayer) getLayer();
    }

    public Layer getLayer() {
        return layerRef.get();
    }

    public LinkedList<CurveTimeEffect> getEffects() {
        return effects;
    }

    /**
     * Starts from the layer length (out point minus in point) and adds each effect's remapRange
     * result for that range. When the timeline is disabled, only the plain length is returned.
     */
    public double getFreeTime() {
        synchronized (this) {
            List<CurveTimeEffect> effects = getEffects();
            double inFrame = getLayer().getInPoint();
            double outFrame = getLayer().getOutPoint();
            double freeTime = outFrame - inFrame;
            if (isEnabled()) {
                for (CurveTimeEffect effect : effects) {
                    freeTime += effect.remapRange(inFrame, outFrame);
                }
            }
            return freeTime;
        }
    }

    /**
     * True if any effect in the list is a FrozenFrameEffect.
     */
    public boolean hasStretchableEffect(){
        CurveTimeEffect effect = ListUtils.findFirst(this.effects, new Predicate<Boolean,CurveTimeEffect>() {
            @Override
            public Boolean Func1(CurveTimeEffect arg) {
                return arg instanceof FrozenFrameEffect;
            }
        });
        return effect != null;
    }

    /**
     * True if any effect in the list is a RepeatEffect.
     */
    public boolean hasFixedEffect(){
        CurveTimeEffect effect = ListUtils.findFirst(this.effects, new Predicate<Boolean,CurveTimeEffect>() {
            @Override
            public Boolean Func1(CurveTimeEffect arg) {
                return arg instanceof RepeatEffect;
            }
        });
        return effect != null;
    }

    /**
     * Uses equals through LinkedList.contains, unlike removeEffect, which compares by identity.
     */
    public boolean containsEffect(CurveTimeEffect timeEffect) {
        synchronized (this) {
            return effects.contains(timeEffect);
        }
    }
}
