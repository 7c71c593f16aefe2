/*
 * Persists one keyframe of an animated property: when it starts, its start and end values,
 * optional path control points, and its easing, stored as a name plus string parameters. The
 * static helpers translate between a live TimeInterpolator wrapped in InterpolatorItem and that
 * name/parameter pair. setInterpolator stores through serialInterpolator, and getInterpolator
 * rebuilds through toInterpolator. Older data kept a frame index or a long time;
 * migrateFromFrameToTime and migrateFromLongTimeToDouble move either into fStartTime, which
 * equals, hashCode and getStartTime read. Setters record changes through the BaseState modified
 * flag.
 */
package com.airbnb.lottie.persist;

import android.animation.TimeInterpolator;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Pair;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import com.airbnb.lottie.model.layer.Layer;
import com.facebook.common.internal.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import layout.ae.persist.BaseState;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppUtils;
import app.util2.ObjectSerializer;
import app.util2.AppLogger;

import interpolation.Interpolators;

import interpolator.ResourceHolder;

public class KeyframeState<T> extends BaseState {

    static final String TAG = "KeyframeState";

    /**
     * -1 means no frame index is waiting to be converted; migrateFromFrameToTime reads the index
     * and then resets it to -1.
     */
    protected long startFrame = -1;
    protected Long endFrame;

    @Version(14)
    public long startTime;

    @Version(14)
    public Long endTime;


    /**
     * Name written by serialInterpolator and read back by toInterpolator: "linear", "Decelerate",
     * "Accelerate", "SinTime" or "PathInter". Null or empty means no interpolator.
     */
    public String interpolateName;

    /**
     * String parameters for the interpolator, such as "factor" or the "ctr0"/"ctr1" JSON control
     * points; copyTo gives each copy its own map.
     */
    public Map<String,String> interpolateParametes = new HashMap<>();

    public T startValue;
    public T endValue;

    public PointF pathCp1 = null;
    public PointF pathCp2 = null;


    //reinit add for migrate
    @Version(41)
    public double fStartTime;


    /**
     * Returns the value under key as text. Integer, Float and Double values are turned into
     * strings and String values are returned as they are. A null map, a missing key or a value of
     * any other type gives "2", so callers always receive a fallback factor; for example a Double
     * 1.5 becomes "1.5".
     */
    public static String getInterpolateParameter(Map<String,String> parameters,String key){
        String decelerate;
        Object  object= null;
        if(parameters != null){
            object = parameters.get(key);
            if(object == null){
                AppLogger.error(TAG,"get value of key is null");
                return Integer.toString(2);
            }

            if(object instanceof Integer){
                decelerate = Integer.toString((Integer) object);
            }
            else if(object instanceof Float){
                decelerate = Float.toString((Float)object);
            }else if(object instanceof Double){
                decelerate = Float.toString((float)((Double)object).doubleValue());
            }else if(object instanceof String){
                decelerate = (String) object;
            }else{
                AppLogger.error(TAG,"not recognize the factor type of Decelerate,%s",object);
                decelerate = "2";
            }


        }else{
            AppLogger.error(TAG,"get Decelerate interpolator factor failed, parameters is null");
            decelerate = "2";

        }

        return decelerate;
    }


    /**
     * Maps the interpolator's runtime class to a saved name, testing the types in order so the
     * first match wins. Decelerate, Accelerate and PathInter copy the item's parameters, SinTime
     * keeps none, and unrecognised types are saved as "linear" with no parameters. A null item
     * gives a null name, which toInterpolator turns back into null.
     */
    public static Pair<String, HashMap<String,String>> serialInterpolator(InterpolatorItem item) {
            String interpolatorName = null;
            HashMap<String,String> parameters = new HashMap<>();
            if(item == null){
                parameters.clear();
               return new Pair<String, HashMap<String,String>>(null, parameters);
            }


            TimeInterpolator interpolator = item.interpolator;
            if (interpolator instanceof LinearInterpolator) {
                interpolatorName = "linear";
                parameters.clear();
            } else if (interpolator instanceof DecelerateInterpolator) {
                interpolatorName = "Decelerate";
                parameters.putAll(item.parameters);
                //保存factor
            } else if (interpolator instanceof AccelerateInterpolator) {
                interpolatorName = "Accelerate";
                parameters.putAll(item.parameters);
                
            } else if (interpolator instanceof ResourceHolder) {
                interpolatorName = "SinTime";
            } else if (interpolator instanceof PathInterpolator) {
                interpolatorName = "PathInter";
                //save path
                parameters.putAll(item.parameters);
            } else {

                interpolatorName = "linear";
                parameters.clear();
            }
            return new Pair<String, HashMap<String,String>>(interpolatorName, parameters);
        }

        /**
         * Rebuilds an InterpolatorItem from a saved name and parameters. Null or empty names give
         * null. An unknown name, or a PathInter whose control points fail to parse, is logged and
         * falls back to the shared linear item.
         */
        public static InterpolatorItem toInterpolator(String interpolatorName, Map<String,String> parameters) {

            if (TextUtils.isEmpty(interpolatorName)) {
                return null;
            }

            if (interpolatorName.equals("linear")) {
                return Interpolators.linearInterpolator;
            } else if (interpolatorName.equals("Decelerate")) {
                //parse factor
                String factor = getInterpolateParameter(parameters, "factor");
                // The default factor reuses the shared decelerate item. The test is on the text,
                // so "2" matches but "2.0" builds a new item. Otherwise a factor of "1.5" gives
                // DecelerateInterpolator(1.5f), with "factor" kept as "1.5".
                if(TextUtils.equals(factor,"2")){
                    return Interpolators.decelerateInterpolator;
                }

                float fFactor = AppUtils.parseFloatOrDefault(factor,2);

                InterpolatorItem interpolatorItem = new InterpolatorItem();
                interpolatorItem.interpolator = new DecelerateInterpolator(fFactor);
                interpolatorItem.parameters.put("factor",factor);

                return interpolatorItem;



            } else if (interpolatorName.equals("Accelerate")) {
                //parse factor
                String factor = getInterpolateParameter(parameters, "factor");
                // Here the test is on the parsed number, so both "2" and "2.0" reuse the shared
                // accelerate item; parseFloatOrDefault is given 2 as its fallback.
                float fFactor = AppUtils.parseFloatOrDefault(factor,2);
                if(fFactor == 2){
                    return Interpolators.accelerateInterpolator;
                }

                InterpolatorItem interpolatorItem = new InterpolatorItem();
                interpolatorItem.interpolator = new AccelerateInterpolator(fFactor);
                interpolatorItem.parameters.put("factor",factor);

                return interpolatorItem;
            } else if (interpolatorName.equals("SinTime")) {
                // SinTime carries no parameters; each call builds a fresh ResourceHolder.
                InterpolatorItem item = new InterpolatorItem();

                item.interpolator = new ResourceHolder();
                return item;
            } else if (interpolatorName.equals("PathInter")) {

                InterpolatorItem item = new InterpolatorItem();
                // Control points are stored under "ctr0" and "ctr1" as JSON PointF text. Their
                // four coordinates feed PathInterpolator(x1, y1, x2, y2), a cubic curve from (0,0)
                // to (1,1).
                String ctr1 = parameters.get("ctr0");
                String ctr2 = parameters.get("ctr1");

                try {
                    PointF p1 = ObjectSerializer.fromJson2(ctr1,PointF.class);
                    PointF p2 = ObjectSerializer.fromJson2(ctr2,PointF.class);
                    item.interpolator = new PathInterpolator(p1.x, p1.y, p2.x, p2.y);
                    item.parameters.putAll(parameters);

                    return item;
                } catch (Exception e) {

                    // A parse failure does not return a partly built item; it falls through to the
                    // log and the linear fallback below.
                    AppLogger.error(TAG,"failed to deserialize json for ctr :%s,%s",ctr1,ctr2);
                }
            }

            AppLogger.error(TAG,"not recognize interpolator :%s", interpolatorName);
            return Interpolators.linearInterpolator;
        }

        /**
         * fStartTime starts as Double.MIN_VALUE, the value migrateFromLongTimeToDouble treats as
         * not yet converted from startTime.
         */
        public KeyframeState(){
            fStartTime = Double.MIN_VALUE;
        }

    /**
     * A state built with an id starts at time 0, so migrateFromLongTimeToDouble leaves it alone.
     */
    public KeyframeState(long id){
        super(id);
        fStartTime = 0;
    }



        /**
         * The copy comes from the no-arg constructor, but copyTo then overwrites fStartTime, so
         * the sentinel does not carry over.
         */
        public KeyframeState<T> cloneState() {
            KeyframeState<T> copy = new KeyframeState<>();
            copyTo(copy);

            return copy;
        }

        /**
         * Compares arrays by contents and picks the array type from v1. Two nulls are equal, and
         * null against non-null is not.
         */
        public boolean compareArrayValue(T v1,T v2){
            if (v1 != null) {
                if (v1 instanceof int[]) {
                    return Arrays.equals((int[]) v1, (int[]) v2);
                } else if (v1 instanceof float[]) {
                    return Arrays.equals((float[]) v1, (float[]) v2);
                } else {
                    return Arrays.equals((Object[]) v1, (Object[]) v2);
                }
            } else {
                if (v2 != null) {
                    return false;
                }
            }

            return true;
        }

        /**
         * The parameter map is copied into a new HashMap, so edits to the copy's map do not reach
         * this one. Values and control points are assigned by reference and stay shared.
         */
        public void copyTo(KeyframeState<T> copy) {
            super.copyTo(copy,false);

            copy.startFrame = this.startFrame;
            copy.endFrame = this.endFrame;

            copy.interpolateName = this.interpolateName;
            copy.interpolateParametes = new HashMap<>(this.interpolateParametes);
            copy.startValue = this.startValue;
            copy.endValue = this.endValue;

            copy.pathCp1 = this.pathCp1;
            copy.pathCp2 = this.pathCp2;

            copy.startTime = this.startTime;
            copy.endTime = this.endTime;
            copy.fStartTime = this.fStartTime;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof KeyframeState)) {
                AppLogger.error(TAG,"o is not keyframestate");
                return false;
            }
            if (!super.equals(o)) return false;
            @SuppressWarnings("unchecked")
            KeyframeState<T> that = (KeyframeState<T>) o;

            // Equality uses fStartTime, and hashCode uses it as well.
            if(fStartTime != that.fStartTime){
                AppLogger.error(TAG,"startime:%f,not equal to that.starttime:%f",fStartTime,that.fStartTime);
                return false;
            }

            //startvalue comparasion
            if (startValue != null && (startValue.getClass().isArray())) {
                // Whether to compare by array contents is decided from startValue alone, and the
                // same choice then applies to endValue.
                if (!compareArrayValue(startValue,that.startValue)) {
                    AppLogger.error(TAG,"startvalue is not equal");
                    return false;
                }

                if (!compareArrayValue(endValue,that.endValue)) {
                    AppLogger.error(TAG,"endValue is not equal");
                    return false;
                }

            } else {
                if (!Objects.equals(startValue, that.startValue)) {
                    AppLogger.error(TAG,"startvalue is not equal");
                    return false;
                }

                if (!Objects.equals(endValue, that.endValue)) {
                    AppLogger.error(TAG,"endValue is not equal");
                    return false;
                }
            }

             // The legacy startFrame, endFrame and long startTime take no part in equality, so two
             // states that differ only in those compare equal.
             return Objects.equals(endTime, that.endTime) &&
                    Objects.equals(interpolateName, that.interpolateName) &&
                    Objects.equals(interpolateParametes,that.interpolateParametes) &&
                    Objects.equals(pathCp1, that.pathCp1) &&
                    Objects.equals(pathCp2, that.pathCp2);
        }


        /**
         * Returns null when no interpolator name is stored. Otherwise it returns either a shared
         * item or a new one, depending on what toInterpolator decides.
         */
        public InterpolatorItem getInterpolator() {
            return KeyframeState.toInterpolator(interpolateName,interpolateParametes);
        }

        public PointF getPathCp1() {
            return pathCp1;
        }

        public PointF getPathCp2() {
            return pathCp2;
        }

        public double getStartTime() {
            return fStartTime;
        }

        /**
         * Falls back to endValue when no start value is set, and returns null only if both are
         * null.
         */
        public T getStartValue() {
            if (startValue != null) {
                return startValue;
            } else if (endValue != null) {
                return endValue;
            }

            return null;
        }

        @Override
        public int hashCode() {
            // Array values go through valueHash, so states whose arrays are equal by contents also
            // share a hash code.
            return Objects.hash(super.hashCode(),  fStartTime,endTime, interpolateName, interpolateParametes, valueHash(startValue), valueHash(endValue), pathCp1, pathCp2);
        }

        /** Hashes arrays by their contents, as equals compares them; null gives 0. */
        static int valueHash(Object v) {
            if (v instanceof int[]) return Arrays.hashCode((int[]) v);
            if (v instanceof float[]) return Arrays.hashCode((float[]) v);
            if (v instanceof Object[]) return Arrays.hashCode((Object[]) v);
            return Objects.hashCode(v);
        }


        /**
         * Converts a frame index to seconds at the layer's rate, then passes it through layer.legacyToKeyframeTime.
         * Clearing startFrame makes a second call skip to the long-to-double path.
         */
        public void migrateFromFrameToTime(Layer layer){
            // -1 means there is no frame index to convert, so only the long-to-double step runs.
            if(startFrame == -1){
                migrateFromLongTimeToDouble();
                return;
            }

            float fps = layer.getFrameDuration();
            fStartTime = BaseState.mapFrameToTime(startFrame,fps);

            startFrame = -1;
            endFrame = null;

            // The seconds value is replaced by whatever legacyToKeyframeTime returns for this
            // layer.
            double newTime = layer.legacyToKeyframeTime(fStartTime);
            fStartTime = newTime;

            setModified(true);
        }

        public void migrateFromLongTimeToDouble(){
            // Runs only while fStartTime still holds the no-arg constructor's sentinel. checkState
            // throws if startTime is -1 as well, and startTime becomes -1 once it has been copied.
            if(fStartTime == Double.MIN_VALUE){
                Preconditions.checkState(startTime != -1,"startime is -1");
                fStartTime = startTime;
                startTime = -1;

                setModified(true);
            }
        }


        /**
         * Marks the state modified even when the interpolator is unchanged. A null item clears the
         * name and leaves an empty parameter map.
         */
        public void setInterpolator(InterpolatorItem item) {
            Pair<String, HashMap<String,String>> result = serialInterpolator(item);

            interpolateName = result.first;
            interpolateParametes = result.second;

            setModified(true);
        }

        public void setPathCp1(PointF pathCp1) {
            // The test is by reference, so passing an equal but distinct PointF still replaces the
            // point and marks the state modified.
            if(pathCp1 != this.pathCp1){
                this.pathCp1 = pathCp1;
                setModified(true);
            }
        }

        public void setPathCp2(PointF pathCp2) {
            if(pathCp2 != this.pathCp2){
                this.pathCp2 = pathCp2;
                setModified(true);
            }
        }

        /**
         * Uses exact double comparison; only a real change marks the state modified.
         */
        public void setStartTimef(double startTime) {
            if(fStartTime != startTime){
                fStartTime = startTime;

                setModified(true);
            }
        }


        /**
         * A null value is logged and ignored, so this setter cannot clear startValue.
         */
        public void setStartValue(T value) {
            if(value != null){
                startValue = value;
                setModified(true);
            }else{
                AppLogger.error(TAG,"setstart value is null");
            }
        }

        @Override
        public String toString() {
            return "KeyframeState{" +
                    "startFrame=" + startFrame +
                    ", endFrame=" + endFrame +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", interpolateName='" + interpolateName + '\'' +
                    ", interpolateParametes=" + interpolateParametes +
                    ", startValue=" + startValue +
                    ", endValue=" + endValue +
                    ", pathCp1=" + pathCp1 +
                    ", pathCp2=" + pathCp2 +
                    '}';
        }
    }
