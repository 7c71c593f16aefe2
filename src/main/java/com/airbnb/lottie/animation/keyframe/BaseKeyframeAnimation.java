/*
 * Holds an animatable value and two progress positions, one written on the main thread and one
 * written on other threads, and turns the active position into a value. A read looks up the
 * keyframe at that progress, runs the keyframe's linear progress through its interpolator, and
 * passes the result to the subclass's getValue(Keyframe, float). The two setters assert which
 * thread they run on, so updateProgress is the entry point that routes to the right field.
 * Keyframe lookup locks on the animatable, while value reads and progress writes lock on this
 * object.
 */
package com.airbnb.lottie.animation.keyframe;

import app.animation.animatable.AnimatableValue;
import app.util2.AppLogger;
import app.util2.ThreadPools;

import com.airbnb.lottie.value.Keyframe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeyframeAnimation<K,A> {

    public static class WeakAnimationRef{
        public WeakReference<BaseKeyframeAnimation> animationRef;
    }
    /**
     * Progress for threads other than the main thread, written by setProgress.
     */
    public float progress = 0f;
    /**
     * Progress for the main thread only, written by setMainProgress. It lets the main thread and a
     * worker each evaluate at their own position.
     */
    public float mainProgress=0f;
    /**
     * Iterated by notifyListeners on every progress change. Entries whose referent has been
     * collected are skipped.
     */
    public List<WeakAnimationRef> refs = new ArrayList<>();





    @SuppressWarnings("WeakerAccess")
    public final AnimatableValue<K,?> value;
    /**
     * Defaults to the animatable's state id when the one-argument constructor is used.
     */
    public final long id;


    public BaseKeyframeAnimation( AnimatableValue<K,?> value) {
        this(value, value.getStateId());
    }

    public BaseKeyframeAnimation(AnimatableValue<K, ?>  value, long id) {
        this.value = value;
        this.id = id;
    }


    /**
     * Returns the interpolated value. This will be overridden by subclasses.
     *
     * @param interpolatedProgress the progress adjusted by the interpolator.
     */
    public abstract A getValue(Keyframe<K> keyframe, float interpolatedProgress);

    public Keyframe<K> getKeyframe(float currentProgress){

        // The emptiness check and the lookup run as one step against other code that also locks
        // this animatable. An empty keyframe list is first replaced by a single static value, so
        // the lookup always has a keyframe to find.
        synchronized (value){
            if(value.keyframeCount()<1){
                AppLogger.error(BaseKeyframeAnimation.class.getSimpleName(), "current keyframes is empty, reset to default");
                value.resetToSingleStaticValue();
            }
            return value.getKeyframeAtProgress(currentProgress);
        }


    }

    public float getProgress() {
        return progress;
    }

    /**
     * @see #getValue(Keyframe, float)
     */
    public float getInterpolation(Keyframe<K> keyframe, float currentProgress) {
        // A null or static keyframe yields 0, so getValue blends nothing and effectively returns
        // the start value.
        if (keyframe == null) {
            return 0f;
        }
        if( keyframe.isStatic()){
            return 0f;
        }
        final float linearProgress = getLinearProgress(keyframe, currentProgress);
        // The linear fraction is reshaped by the keyframe's easing interpolator before getValue
        // sees it.
        return keyframe.getInterpolator().interpolator.getInterpolation(linearProgress);
    }

    public K getValue(){
        // This unchecked cast from A to K holds only when the result type equals the keyframe
        // type, as in ObjectKeyframeAnimation.
        return (K)getCurrentValue();
    }

    public float getLinearProgress(Keyframe<K> keyframe, float currentProgress){


        if (keyframe == null) {
            return 0f;
        }
        if( keyframe.isStatic()){
            //静态的关键帧没有时间线，因此插值为0
            return 0f;
        }
        //当前处于关键帧开始之前，则插值为0
        float progressInKeyframe = currentProgress - keyframe.getStartProgress();
        if(progressInKeyframe<0f) return 0f;
        float duration = keyframe.getEndProgress()-keyframe.getStartProgress();
        if(duration<=0) return 0f;

        return progressInKeyframe/duration;
    }

    public AnimatableValue<K,?> getAnimatable(){
        return value;
    }

    public float getMainProgress() {
        return mainProgress;
    }

    public synchronized A getCurrentValue(){
        final float localProgress;
        // The thread decides which stored progress is read. A main-thread read never sees a
        // background thread's position, and the reverse also holds.
        if(ThreadPools.isOnMainThread()){
            localProgress = mainProgress;
        }else{
            localProgress = progress;
        }
        Keyframe<K> keyframe = getKeyframe(localProgress);
        if(keyframe==null){
            AppLogger.error(BaseKeyframeAnimation.class.getSimpleName(), "keyframe is null,currentprogress:%f,keyframesize:%d", localProgress, value.keyframeCount());
             return null;
        }

        float interpolation = getInterpolation(keyframe, localProgress);
        A ret = getValue(keyframe, interpolation);
        if(ret==null){
            AppLogger.error(BaseKeyframeAnimation.class.getSimpleName(), "keyframe is null,currentprogress:%f,keyframesize:%d", localProgress, value.keyframeCount());
        }
        return ret;
    }

    /**
     * Evaluates at an explicit progress and leaves both stored progress fields untouched.
     */
    public synchronized A getValueAt(float currentProgress){
        Keyframe<K> keyframe = getKeyframe(currentProgress);
        if(keyframe==null){
            AppLogger.error(BaseKeyframeAnimation.class.getSimpleName(), "keyframe is null,currentprogress:%f,keyframesize:%d", currentProgress, value.keyframeCount());
            return null;
        }

        float interpolation = getInterpolation(keyframe, currentProgress);
        A ret = getValue(keyframe, interpolation);
        if(ret==null){
            AppLogger.error(BaseKeyframeAnimation.class.getSimpleName(), "keyframe is null,currentprogress:%f,keyframesize:%d", currentProgress, value.keyframeCount());
        }
        return ret;
    }


    public boolean isStatic(){
        return value.isStatic();
    }



    public void notifyListeners() {
        for (WeakAnimationRef ref : refs) {
            BaseKeyframeAnimation animation = ref.animationRef.get();
            if(animation!=null){
                throw new NullPointerException();
            }
        }
    }

    /**
     * Must run off the main thread. It returns whether the value changed; an equal value neither
     * writes nor notifies.
     */
    public synchronized boolean setProgress(float progress) {
        ThreadPools.assertNotOnMainThread();
        if(progress==this.progress){
            return false;
        }
        this.progress = progress;
        notifyListeners();
        return true;
    }

    /**
     * Routes to the setter whose thread assertion matches the calling thread, so callers need not
     * know which field they update.
     */
    public synchronized boolean updateProgress(float progress) {
        if(ThreadPools.isOnMainThread()){
            return setMainProgress(progress);
        }else{
            return setProgress(progress);
        }

    }

    /**
     * Main-thread counterpart of setProgress, with the same return value and notification on
     * change.
     */
    public synchronized boolean setMainProgress( float progress) {
        ThreadPools.assertOnMainThread();
        if(progress!=mainProgress){
            mainProgress = progress;
            notifyListeners();
            return true;
        }else{
            return false;
        }

    }

}
