/*
 * Drives a layer that shows one media resource through a LayerClip, whose beginTime and endTime
 * pick the part of the source in use, and that can also play that source as audio. The time edits
 * (setInPoint, setOutPoint, setTimeRange, shiftTime, trim and restore) move the layer range and
 * the clip range together, copy the clip range into ImageLayerState, clear frameCache and tell
 * range listeners when audio is playable. Pitch, fade, speed-mode and mute settings live in the
 * state; changing them refreshes the waveform cache and fires onAudioChanged, and buildAudioTrack
 * turns them into processors on an AudioClip. A ribbon config kept by RibbonStore may list more
 * resources, and its first slot must match the clip resource; while a ribbon exists, the
 * resource-change hooks only reset playback. The constructors build the clip from a resource or
 * from saved state, migrating older creator data or falling back to a gray solid.
 */
package com.airbnb.lottie.model.layer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.Mask;
import com.airbnb.lottie.persist.ImageLayerState;
import com.airbnb.lottie.persist.LayerState;
import com.elrirel.data.MySize;

import app.animation.timeline.LayerClip;
import app.animation.timeline.Grabber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ae.persist.IdGenerator;
import app.audio.effect.AudioGrabber;
import app.util2.ObjectSerializer;
import layout.ae.persist.BaseDrawSerializedInfo;
import layout.ae.resourcemanage.ui.CropInfo;

import app.apprentice.UserDataLayer;

import app.anim.CurveTimeEffect;
import app.anim.EffectTimeline;
import app.anim.TimeEffect;

import app.callback.ActionCallback;

import app.audio.AudioClip;
import audio.effects.AmplifyProcessor;
import audio.effects.FadeProcessor;
import app.audio.effect.AudioEffectCache;

import app.async.Predicate;
import app.async.Supplier2;

import ae.melvinor.ClipSource;
import ae.melvinor.ResourceHolder;

import ribbon.LayerSet;
import ribbon.RibbonConfig;
import ribbon.RibbonStore;

import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.ThreadPools;

public class ImageLayer extends ExtrudableLayer {

    /**
     * Fallback length of 4000 used by trimToAudioDuration when the source reports under 1 and the
     * state has no fTotalRawTime; it is in the same units as the clip times, which
     * timeToSampleIndex treats as milliseconds.
     */
    public static int DEFAULT_DURATION = 4 * 1000;
    public static final String TAG = "i";


    /**
     * Kept in step with the primary resource and getRibbonLayers() by updateRibbon, and emptied of
     * this layer by detachAll in onDetached.
     */
    public final LayerSet ribbonManager = new LayerSet();
    /**
     * Per-time OutlineCache entries keyed by a double; clearFrameCache locks on the map itself
     * before clearing, so other code touching it should hold the same lock. Mask, crop-limit,
     * range, reverse, curve-effect and edge-construction changes all end by clearing it.
     */
    public final Map<Double, OutlineCache> frameCache = new HashMap<>();
    /**
     * Of its twelve callbacks only e does anything: it clears the frame cache; the rest are empty.
     */
    public Layer.ChangeListener layerListener = new Layer.ChangeListener() {
        @Override
        public void a(Layer l, Layer.LayerChangedFrom d) {
        }

        @Override
        public void b(Layer l) {
        }

        @Override
        public void c(Layer l, Layer.LayerChangedFrom d) {
        }

        @Override
        public void d(Layer l) {
        }

        @Override
        public void e(Layer l, Layer.LayerChangedFrom d) {
            clearFrameCache();
        }

        @Override
        public void f(Layer l) {
        }

        @Override
        public void g(Layer l) {
        }

        @Override
        public void h(Layer l) {
        }

        @Override
        public void i(Layer l) {
        }

        @Override
        public void j(Layer l, Layer.LayerChangedFrom d) {
        }

        @Override
        public void k(Layer l, Layer.LayerChangedFrom d) {
        }

        @Override
        public void l(Layer l, Layer.LayerChangedFrom d) {
        }
    };

    /**
     * Uses the whole resource, clip start 0 and clip end the resource's duration, then defers to
     * the full constructor.
     */
    public ImageLayer(LottieComposition composition, CompositionModel ownerCompositionModel, ResourceHolder resourceData, RectF originalBound, boolean isMusic, String musicName) {
        this(composition, ownerCompositionModel, resourceData, 0, resourceData != null ? resourceData.getResource().getDuration() : 0, originalBound, isMusic, musicName);

    }

    public boolean isPending = false;

    /**
     * Snapshot returned by trimToAudioDuration: the layer's in and out points and the clip's begin
     * and end before the trim, for restoreTrim to put back.
     */
    public static class TrimState {
        public final double startTime;
        public final double endTime;
        public final double clipStart;
        public final double clipEnd;

        public TrimState(double trimmedStartTime, double trimmedEndTime, double clipStartTime, double clipEndTime) {
            this.startTime = trimmedStartTime;
            this.endTime = trimmedEndTime;
            this.clipStart = clipStartTime;
            this.clipEnd = clipEndTime;
        }
    }

    /**
     * Receivers of onAudioChanged; notifyAudioChanged dispatches to them, and only for an unmuted
     * layer with playable audio.
     */
    public ActionDispatcher<AudioChangeListener> audioListeners = new ActionDispatcher<>();
    /**
     * The clip in use: the resource plus beginTime and endTime, the part of the source the layer
     * plays. The time-edit methods keep this range and the layer's in and out points in step and
     * copy it into the state's image start and end times.
     */
    public LayerClip audioResource;
    public EffectTimeline.EffectListener resourceListener;
    /**
     * Null when createWaveformLoader's checks fail, so most callers here test for null before
     * calling registerChangeListener or checkSourceRange.
     */
    public AudioEffectCache waveform;
    /**
     * Pitch exposed as an ObservableProperty: the first function stores a new value, marks the
     * state modified and sends onAudioChanged only when it differs from the stored pitch, then
     * returns it; the second reads the stored pitch. buildAudioTrack turns any pitch other than
     * 1.0 into an amplify processor.
     */
    public com.airbnb.lottie.model.ObservableProperty<Float> pitchAnimatable = new com.airbnb.lottie.model.ObservableProperty<>(new Predicate<Float, Float>() {
        @Override
        public Float Func1(Float newPitch) {
            if (newPitch != getState().pitch) {
                getState().pitch = newPitch;
                getState().setModified(true);
                notifyAudioChanged();
            }
            return newPitch;
        }
    }, new Supplier2<Float>() {
        @Override
        public Float get() {
            return getState().pitch;
        }
    });
    /**
     * Same pattern for the fade-in length: write, mark modified and notify only on change, and
     * both branches return the value now stored. A positive value adds a fade-in processor when
     * the audio track is built.
     */
    public com.airbnb.lottie.model.ObservableProperty<Long> fadeInAnimatable = new com.airbnb.lottie.model.ObservableProperty<>(new Predicate<Long, Long>() {
        @Override
        public Long Func1(Long newFadeIn) {
            if (getState().fadeInDuration != newFadeIn) {
                getState().fadeInDuration = newFadeIn;
                getState().setModified(true);
                notifyAudioChanged();
                return getState().fadeInDuration;
            } else {
                return getState().fadeInDuration;
            }
        }
    }, new Supplier2<Long>() {
        @Override
        public Long get() {
            return getState().fadeInDuration;
        }
    });
    /**
     * Fade-out counterpart of fadeInAnimatable; a positive value adds a fade-out processor to
     * built tracks.
     */
    public com.airbnb.lottie.model.ObservableProperty<Long> fadeOutAnimatable = new com.airbnb.lottie.model.ObservableProperty<>(new Predicate<Long, Long>() {
        @Override
        public Long Func1(Long newFadeOut) {
            if (getState().fadeOutDuration != newFadeOut) {
                getState().fadeOutDuration = newFadeOut;
                getState().setModified(true);
                notifyAudioChanged();
                return getState().fadeOutDuration;
            } else {
                return getState().fadeOutDuration;
            }
        }
    }, new Supplier2<Long>() {
        @Override
        public Long get() {
            return getState().fadeOutDuration;
        }
    });

    /**
     * New layers get an ImageLayerState with a fresh id from IdGenerator, set up by
     * initForNewCreate before it is returned.
     */
    @Override
    public LayerState createDefaultState() {
        LayerState s = new ImageLayerState(IdGenerator.nextId(), true);
        s.initForNewCreate();
        return s;
    }

    /**
     * Records the current clip range and layer length for this resource, so onResourceSourceReplaced and onResourceSourceChanged can restore
     * them through a ClipRange.
     */
    @Override
    public void collectRestoreData(ResourceHolder track, List<Object> ranges) {
        super.collectRestoreData(track, ranges);
        // Only the clip of this very resource is recorded. The visible length goes into the shift
        // slot, so the restore sets the out point to in point plus that length, and the clip's
        // begin and end go back unchanged.
        if (audioResource != null && audioResource.getResource() == track) {
            ranges.add(new ClipRange(getVisibleLength(), audioResource.beginTime, audioResource.endTime));
        }
    }

    /**
     * Prefers the stored music name, then the clip resource's name, and returns an empty string
     * when neither exists.
     */
    public String getMusicOrResourceName() {
        String v = getState().getMusicName();
        if (!TextUtils.isEmpty(v)) {
            return v;
        }
        LayerClip c = getAudioResource();
        if (c != null) {
            return c.getResource().getName();
        }
        return "";
    }

    @Override
    public boolean isAudible() {
        // Without playable audio, or while muted, the layer is never audible whatever super says.
        return (hasPlayableAudio() && !isMuted()) ? super.isAudible() : false;
    }

    @Override
    public void invertMask(int maskIndex) {
        super.invertMask(maskIndex);
        // Cached frames were built under the old mask, so they are dropped.
        clearFrameCache();
    }

    public com.airbnb.lottie.model.ObservableProperty<Float> getPitchAnimatable() {
        return pitchAnimatable;
    }

    /**
     * t is a time inside the resource, not the layer; getCurrentBitmap maps into the clip range
     * first. Returns null when there is no clip.
     */
    public Bitmap getBitmapAtTime(double t) {
        LayerClip c = getAudioResource();
        if (c != null) {
            Bitmap bm = c.frameImage(t);
            return bm;
        } else {
            return null;
        }
    }

    @Override
    public RectF getLayerRect() {
        RectF b = super.getLayerRect();
        // A null rect or one with zero width or height falls back to the original bound, e.g. a
        // 0x200 rect returns getOriginalBoundOrDefault().
        if (b != null && b.width() > 0 && b.height() > 0) {
            return b;
        }

        return getOriginalBoundOrDefault();
    }

    public float getBlackBorderLimit() {
        return getState().getRemoveBlackBorderLimit();
    }

    @Override
    public boolean shiftTime(double offsetRawTime) {
        // After super moves the layer, the clip range is copied into the state again; the method
        // returns true whatever super reported.
        super.shiftTime(offsetRawTime);
        if (audioResource != null) {
            getState().setImageStartTime(audioResource.beginTime);
            getState().setImageEndTime(audioResource.endTime);
        }
        clearFrameCache();
        if (getAdjustParent() != null) {
            getAdjustParent().aa(this);
        }

        // Range listeners hear of the move only when the layer has playable audio.
        if (hasPlayableAudio()) {
            composition.getAudioListeners().dispatch("onRangeChange", l -> {
                l.a(ImageLayer.this);
            });
        }
        return true;
    }

    public LayerClip getAudioResource() {
        return audioResource;
    }

    @Override
    public void onAttached() {
        // Cleared before anything else so updateRibbon at the end is not skipped; onDetached sets
        // it.
        removed = false;
        super.onAttached();
        if (hasPlayableAudio()) {
            composition.getAudioListeners().dispatch("onNewAudioLayerAdd", l -> {
                l.b(ImageLayer.this);
            });
        }

        // The containsLayer test keeps the resource from listing this layer twice when it is
        // attached again.
        if (!audioResource.getResource().containsLayer(this)) {
            audioResource.getResource().addLayer(this);
        }
        updateRibbon();
    }

    /**
     * Builds the ribbon's resource list: slot 0 is always the clip's resource, and slots 1 onward
     * are looked up by id. Example: ids [7, 12, 15] give [clip resource, resource 12, resource
     * 15]. Returns an empty list when the config has no ids or there is no clip, and throws
     * IllegalStateException when a listed id is not found.
     */
    public List<ResourceHolder> getRibbonLayers() {
        List<ResourceHolder> resources = new ArrayList<>();
        RibbonConfig config = RibbonStore.loadConfig(this);
        if (config.resourceIds.length == 0 || audioResource == null) {
            return resources;
        }
        resources.add(audioResource.getResource());
        for (int i = 1; i < config.resourceIds.length; i++) {
            ResourceHolder resourceHolder = composition.getResourceManager().findResourceById(config.resourceIds[i]);
            if (resourceHolder == null) {
                throw new IllegalStateException("Missing ribbon resource " + config.resourceIds[i]);
            }
            resources.add(resourceHolder);
        }
        return resources;
    }


    @Override
    public void onCurveEffectAdded(CurveTimeEffect effect) {
        super.onCurveEffectAdded(effect);

        // The listener is made and registered once and later additions reuse it; on each timeline
        // effect change it refreshes the waveform and sends onAudioChanged.
        if (resourceListener == null) {
            resourceListener = new EffectTimeline.EffectListener() {
                @Override
                public void accept(TimeEffect effect) {
                    if (waveform != null) {
                        waveform.registerChangeListener();
                    }
                    notifyAudioChanged();
                }
            };

            this.getEffectTimeline().getListeners().add(resourceListener);
        }
        // The same refresh also runs now for the effect just added, and cached frames are dropped.
        if (waveform != null) {
            waveform.registerChangeListener();
        }
        notifyAudioChanged();

        clearFrameCache();
    }

    public String getEffectedPcmFilePath() {
        return getState().effectedPCMFilePath;
    }

    @Override
    public void onCompositionResized(RectF oriBound, RectF newBound) {
        // Keeps the layer's center at the same fraction of the composition and refits the original
        // bound, narrowed by the crop when there is one, into oriBound. Example: center (540, 960)
        // in a 1080x1920 newBound gives fractions 0.5 and 0.5, so in a 720x1280 oriBound the
        // center becomes (360, 640) and the fitted rect is laid around it.
        if (audioResource != null) {
            RectF fitBound = getOriginalBoundOrDefault();
            CropInfo crop = audioResource.getResource().getResource().getCropInfo();
            if (crop != null) {
                fitBound = crop.clipRect(fitBound);
            }

            RectF origLayerRect = getLayerRect();
            // An empty newBound would divide by zero, so the layer is left as is and only super
            // runs.
            if (newBound.width() > 0 && newBound.height() > 0) {
                float wd = origLayerRect.centerX() / newBound.width();
                float hd = origLayerRect.centerY() / newBound.height();
                MySize fitsize = BitmapUtils.fitInside(new MySize(fitBound.width(), fitBound.height()), (int) oriBound.width(), (int) oriBound.height());

                int centerx = (int) (wd * oriBound.width());
                int centery = (int) (hd * oriBound.height());
                float left = centerx - fitsize.width / 2;
                float top = centery - fitsize.height / 2;

                clearFrameCache();
                RectF rect = new RectF(left, top, left + fitsize.width, top + fitsize.height);
                setLayerRect(rect, false);
                ((ImageRenderLayer) (this.o)).markUpdated();
            }
        }
        super.onCompositionResized(oriBound, newBound);
    }

    /**
     * A mirrored ribbon turns audio off; otherwise audio needs a clip whose isAnimated() is true.
     */
    public boolean hasPlayableAudio() {
        if (hasRibbon() && RibbonStore.loadConfig(this).mirrored) {
            return false;
        }
        return audioResource != null && audioResource.isAnimated();
    }

    @Override
    public void onResourceContentChanged() {
        // With a ribbon the layer only marks itself for a refresh; the resize, waveform and parent
        // steps below are skipped.
        if (hasRibbon()) {
            resetPlaybackState();
            return;
        }
        int w = audioResource.getResWidth();
        int h = audioResource.getResHeight();
        RectF layerRect = getLayerRect();
        // The rect is refit only when the resource's pixel size differs from it, centered on the
        // original bound. Example: a 400x300 fit result and a bound centered at (540, 540) give
        // left 340, top 390, right 740, bottom 690.
        if (w != layerRect.width() || h != layerRect.height()) {
            RectF boundOri = getOriginalBoundOrDefault();
            MySize size = BitmapUtils.fitInside(new MySize(w, h), (int)boundOri.width(), (int)boundOri.height());
            float centerX = boundOri.centerX();
            float centerY = (boundOri.centerY());
            RectF newRec = new RectF(centerX - size.width / 2, centerY - size.height / 2, centerX + size.width / 2, centerY + size.height / 2);
            setLayerRect(newRec, false);
        }

        // A new waveform cache replaces the old one whenever createWaveformLoader's checks pass,
        // then registerChangeListener runs on it.
        createWaveformLoader();
        if (waveform != null) {
            waveform.registerChangeListener();
        }
        notifyAudioChanged();
        // Parent update runs only when getContainerParent() does not report nd() and d.P0 does not hold for it.
        if (!getContainerParent().nd() && !composition.isActiveOrContainer(getContainerParent())) {
            getContainerParent().Wa();
            getContainerParent().Fb(true);
        }

        ((ImageRenderLayer) (this.getRenderer())).markUpdated();
        // initListeners finishes the refresh: cache clear, redraws and change events.
        initListeners();
    }

    /**
     * A ribbon exists when the layer has state and the stored config lists at least one resource
     * id.
     */
    public boolean hasRibbon() {
        return getLayerState() != null && RibbonStore.loadConfig(this).resourceIds.length > 0;
    }

    @Override
    public void onResourceReset() {
        // Ribbon layers skip the parent reset and only mark themselves for refresh.
        if (hasRibbon()) {
            resetPlaybackState();
            return;
        }
        super.onResourceReset();
        ((ImageRenderLayer) (this.o)).markUpdated();
    }

    @Override
    public boolean supportsImageEdit() {
        return !isMusicLayer();
    }

    /**
     * Shared refresh used by the ribbon branches: marks the renderer updated when o is an
     * ImageRenderLayer, then flags resources dirty and the layer changed.
     */
    public final void resetPlaybackState() {
        if (o instanceof ImageRenderLayer) {
            ((ImageRenderLayer) o).markUpdated();
        }
        setResourcesDirty(true);
        markChanged(true);
    }

    @Override
    public boolean supportsMasks() {
        return !isMusicLayer();
    }

    /**
     * Speed mode 1 counts as fast and 0 as normal; other values are neither.
     */
    public boolean isFastSpeedMode() {
        return getAudioSpeedMode() == 1;
    }

    @Override
    public boolean setSpeed(float newSpeed) {
        // Waveform and listeners are touched only when super accepted the new speed.
        if (super.setSpeed(newSpeed)) {
            notifyAudioChanged();
            if (waveform != null) {
                waveform.registerChangeListener();
            }
            return true;
        }
        return false;
    }

    public boolean isNormalSpeedMode() {
        return getAudioSpeedMode() == 0;
    }

    public boolean isWaveformReady() {
        return waveform.isProcessing();
    }

    public boolean usesMusicName() {
        return isMusicLayer();
    }

    @Override
    public void onContentReplaced() {
        super.onContentReplaced();
        clearFrameCache();
    }

    public boolean isMuted() {
        return getState().isMute();
    }

    /**
     * True between onDetached and the next onAttached; updateRibbon does nothing while it is set.
     */
    public boolean removed;

    @Override
    public void onDetached() {
        // Set first so nothing in the detach path rebuilds the ribbon.
        removed = true;
        ribbonManager.detachAll(this);
        super.onDetached();
        if (hasPlayableAudio()) {
            composition.getAudioListeners().dispatch("onAudioLayerRemove", l -> {
                l.c(ImageLayer.this);
            });
        }

        // Unlinks the layer from its resource, undoing the addLayer from attach or construction.
        audioResource.getResource().removeLayer(this);
    }

    /**
     * True for layers flagged as music or whose resource is pure audio; isMusicLayer and
     * usesMusicName both return this.
     */
    public boolean isMusicOrTimeStretched() {
        return getState().isMusic() || audioResource.getResource().getResource().isPureAudio();
    }

    /**
     * Removes the effect listener created on onCurveEffectAdded; the null branch only builds a listener that is
     * never added.
     */
    @Override
    public void onCurveEffectRemoved(CurveTimeEffect effect) {
        super.onCurveEffectRemoved(effect);
        if (resourceListener == null) {
            resourceListener = new EffectTimeline.EffectListener() {
                @Override
                public void accept(TimeEffect effect) {
                    if (waveform != null) {
                        waveform.registerChangeListener();
                    }
                }
            };

        }
        this.getEffectTimeline().getListeners().remove(resourceListener);
        if (waveform != null) {
            waveform.registerChangeListener();
        }
        notifyAudioChanged();
        clearFrameCache();
    }

    public boolean isAudioActive() {
        return hasPlayableAudio();
    }

    @Override
    public boolean isTimeVarying(boolean strict) {
        // Ribbon cases come first: a mirrored ribbon with a non-zero speed, or any ribbon resource
        // whose source has more than one stream, makes the layer change over time. Past that,
        // super decides, then music layers are fixed, and other layers vary only with more than
        // one frame in the clip.
        if (hasRibbon()) {
            RibbonConfig config = RibbonStore.loadConfig(this);
            if (config.mirrored && config.speed != 0f) {
                return true;
            }
            for (ResourceHolder resourceHolder : getRibbonLayers()) {
                if (resourceHolder.getResource().getSource().getStreamCount() > 1) {
                    return true;
                }
            }
        }
        if (super.isTimeVarying(strict)) {
            return true;
        }
        if (isMusicLayer()) {
            return false;
        }
        return getFrameCountInt() > 1;
    }

    @Override
    public void onResourceSourceChanged(Object s, Object dest, List<Object> list) {
        // With a ribbon only a refresh happens; super and the clip changes below are skipped.
        if (hasRibbon()) {
            resetPlaybackState();
            return;
        }
        super.onResourceSourceChanged(s, dest, list);

        // When the source length differs from the layer length, a single ClipRange in the list gives the
        // exact clip range and end shift; otherwise the full source is used and the end is moved
        // by its duration.
        double lenLimit = getVisibleLength();
        double totalleng = audioResource.getTimeline().getDuration();
        // A source of zero length collapses the clip to 0..0, and the out point is left alone.
        if (totalleng == 0) {
            audioResource.beginTime = audioResource.endTime = 0;
        } else if (totalleng != lenLimit) {
            if (list != null && list.size() == 1 && list.get(0) instanceof ClipRange) {
                ClipRange r = (ClipRange) list.get(0);
                audioResource.beginTime = r.start;
                audioResource.endTime = r.end;
                setOutPoint(getInPoint() + r.shift);
            } else {
                if (audioResource.isAnimated()) {
                    audioResource.beginTime = 0;
                    audioResource.endTime = (totalleng);
                } else {
                    audioResource.beginTime = 0;
                    audioResource.endTime = (totalleng);
                }
                setOutPoint(getInPoint() + audioResource.getDuration());
            }
        } else {
            audioResource.beginTime = 0;
            audioResource.endTime = (totalleng);
        }
        // Every branch ends here, copying the chosen clip range into state.
        getState().setImageStartTime(audioResource.beginTime);
        getState().setImageEndTime(audioResource.endTime);

    }

    public void notifyAudioChanged() {
        // Listeners hear nothing for a layer without a clip, a muted layer or one without playable
        // audio.
        if (audioResource != null && !isMuted() && hasPlayableAudio()) {
            audioListeners.dispatch("onAudioChanged", (l -> {
                l.onAudioChanged();
            }));
        }
    }

    /**
     * The clip range is first fitted to the layer length, then replaced by a single ClipRange from the
     * list when one is given.
     */
    @Override
    public void onResourceSourceReplaced(Object s, Object d, List<Object> list) {
        if (hasRibbon()) {
            resetPlaybackState();
            return;
        }
        super.onResourceSourceReplaced(s, d, list);

        double lenlimit = getVisibleLength();
        double totalleng = audioResource.getTimeline().getDuration();
        if (totalleng == 0) {
            audioResource.beginTime = audioResource.endTime = 0;
        } else if (totalleng > lenlimit) {
            audioResource.beginTime = 0;
            audioResource.endTime = lenlimit;
        } else if (totalleng < lenlimit) {
            if (audioResource.isAnimated()) {
                audioResource.beginTime = 0;
                audioResource.endTime = (totalleng);
                super.setOutPoint(getInPoint() + audioResource.getDuration());
            } else {
                audioResource.beginTime = 0;
                audioResource.endTime = (totalleng);
            }
        } else {
            audioResource.beginTime = 0;
            audioResource.endTime = totalleng;
        }
        // A single ClipRange then wins over the fitted range and sets the out point to in point
        // plus its shift; other list contents are ignored.
        if (list != null && list.size() == 1) {
            Object itm = list.get(0);
            if (itm instanceof ClipRange) {
                ClipRange r = (ClipRange) itm;
                audioResource.beginTime = r.start;
                audioResource.endTime = r.end;
                setOutPoint(getInPoint() + r.shift);
            }
        }

        getState().setImageStartTime(audioResource.beginTime);
        getState().setImageEndTime(audioResource.endTime);
    }

    public boolean isMusicLayer() {
        return isMusicOrTimeStretched();
    }

    @Override
    public boolean isSpeedChanged() {
        // Speed counts as changed only for layers with playable audio, so the speed mappings below
        // fall back to super otherwise.
        return hasPlayableAudio() ? super.isSpeedChanged() : false;
    }

    @Override
    public void onImageEditChanged() {
        super.onImageEditChanged();
        clearFrameCache();
    }

    @Override
    public boolean supportsBlendModes() {
        // Music or pure-audio layers offer no blend modes.
        return !isMusicOrTimeStretched() && super.supportsBlendModes();
    }

    public void setAudioClip(ResourceHolder resource, double clipStart, double clipEnd, boolean resize) {
        // The clip covers clipStart..clipEnd of the resource; resize fits the layer to the
        // resource's pixel size.
        LayerClip clip = new LayerClip(resource, this, clipStart, clipEnd);
        applyAudioResource(clip, resize);
    }

    @Override
    public void onTimeEffectsChanged() {
        super.onTimeEffectsChanged();
        if (waveform != null) {
            waveform.registerChangeListener();
        }
        notifyAudioChanged();
    }

    public void setAudioResource(ResourceHolder resource, boolean resize) {
        // Same as setAudioClip over the whole resource, from 0 to its duration.
        applyAudioResource(new LayerClip(resource, this, 0, resource.getResource().getDuration()), resize);
    }

    public void applyAudioResource(LayerClip newClip, boolean allowResize) {
        // With resize on, the resource's pixel size is fitted into the composition, centered on
        // the current layer center, and stored as both the original bound and the layer rect.
        // Example: a fitted 600x400 around center (540, 960) gives 240, 760, 840, 1160.
        if (allowResize) {
            MySize in = new MySize(newClip.getResWidth(), newClip.getResHeight());
            MySize target = BitmapUtils.fitInside(in, composition.getWidth(), composition.getHeight());
            RectF box = getLayerRect();
            float cx = box.centerX();
            float cy = box.centerY();
            RectF rectF = new RectF(cx - target.width / 2, cy - target.height / 2, cx + target.width / 2, cy + target.height / 2);
            getState().setOriginalBound(rectF);
            AppLogger.error(TAG, "set image layer size:%s", rectF.toShortString());
            setLayerRect(rectF, false);
        } else {
            AppLogger.error(TAG, "don't set image layer size");
        }

        // Membership moves from the old resource to the new one, so the old resource no longer
        // lists this layer.
        if (audioResource != null) {
            audioResource.getResource().removeLayer(this);
        }
        audioResource = newClip;
        if (audioResource != null) {
            audioResource.getResource().addLayer(this);
        }
        // newClip must not be null; it is dereferenced here and when the state is updated.
        if (audioResource.getTimeline() != null && audioResource.getTimeline().getRender() != null) {
            getState().setMusicName(audioResource.getTimeline().getRender().getName());
        }
        getState().setResource(newClip.getResource().getId(), audioResource.beginTime, audioResource.endTime);
        // Slot 0 of a ribbon must be the clip's resource, since the state constructor throws
        // otherwise, so it is rewritten and stored when the resource changes.
        RibbonConfig config = RibbonStore.loadConfig(this);
        if (config.resourceIds.length > 0 && config.resourceIds[0] != newClip.getResource().getId()) {
            config.resourceIds[0] = newClip.getResource().getId();
            RibbonStore.store(this, config);
        }
        // Order matters: the ribbon is rebuilt with the new resource, then
        // onResourceContentChanged refits the rect and waveform, then the resource's last-used
        // time is stamped and content listeners told.
        updateRibbon();
        onResourceContentChanged();
        touchLastPlayed();
        notifyContentChanged(this);
    }

    @Override
    public String getDisplayName() {
        // Music-style layers show the music or resource name; others show the layer name.
        if (usesMusicName()) {
            return getMusicOrResourceName();
        }
        return getLayerName();
    }

    /**
     * Puts back a trim returned by trimToAudioDuration; null is ignored. The layer range is set
     * through super.setTimeRange, so this class's setTimeRange does not recompute the clip end from the span.
     */
    public void restoreTrim(TrimState oldTrim) {
        if (oldTrim == null) {
            return;
        }
        super.setTimeRange(oldTrim.startTime, oldTrim.endTime);
        if (audioResource != null) {
            audioResource.beginTime = oldTrim.clipStart;
            audioResource.endTime = oldTrim.clipEnd;
            getState().setImageStartTime(audioResource.beginTime);
            getState().setImageEndTime(audioResource.endTime);
            if (waveform != null) {
                waveform.checkSourceRange();
            }
            notifyAudioChanged();
        }
        getState().setModified(true);
    }

    public TrimState trimToAudioDuration() {
        // Widens the clip to the whole source and the layer to the same length, keeping its in
        // point. A source under 1 counts as unknown, so fTotalRawTime, or else DEFAULT_DURATION,
        // is used. Example: source 0, fTotalRawTime 0, in point 1000 gives clip 0..4000 and layer
        // 1000..5000. Returns null when there is no clip or clip, source and visible length
        // already match.
        if (audioResource != null) {
            double origin = audioResource.getTimeline().getDuration();
            if (origin < 1) {
                if (getState().fTotalRawTime > 0) {
                    origin = getState().fTotalRawTime;
                } else {
                    origin = DEFAULT_DURATION;
                }
            }
            if (audioResource.beginTime == 0 && audioResource.endTime == origin && getVisibleLength() == origin) {
                return null;
            }
            TrimState old = new TrimState(getInPoint(), getOutPoint(), audioResource.beginTime, audioResource.endTime);
            audioResource.beginTime = 0;
            audioResource.endTime = origin;
            double startTime = old.startTime;
            double endTime = origin + startTime;
            // This class's setTimeRange then sets the clip end from begin plus the span and caps
            // it at the clip's total time.
            setTimeRange(startTime, endTime);
            return old;
        }
        return null;
    }

    @Override
    public void setMaskMode(int index, Mask.MaskMode v) {
        super.setMaskMode(index, v);
        clearFrameCache();
    }

    public boolean setAudioSpeedMode(int newSpeedMode) {
        // Returns true and refreshes audio only when the mode actually changes.
        if (getState().audioSpeedMode != newSpeedMode) {
            getState().audioSpeedMode = newSpeedMode;
            setModified(true);
            if (waveform != null) {
                waveform.registerChangeListener();
            }
            notifyAudioChanged();
            return true;
        }
        return false;
    }

    public void setMaxSampleAbsValue(short max) {
        // Written and marked modified only on change; copySettingsTo passes it to copies.
        if (getState().maxSampleAbsValue != max) {
            getState().maxSampleAbsValue = max;
            setModified(true);
        }
    }

    @Override
    public boolean usesResource(ResourceHolder holder) {
        if (hasRibbon() && getRibbonLayers().contains(holder)) {
            return true;
        }
        if (super.usesResource(holder)) {
            return true;
        }
        if (audioResource != null && audioResource.getResource() == holder) {
            return true;
        }
        return false;
    }

    public void setMuted(boolean b) {
        // Same value: no event. Otherwise the state changes, composition audio listeners get
        // onMute and the layer reports a change.
        if (getState().isMute() == b) {
            return;
        }
        getState().setMute(b);
        composition.getAudioListeners().dispatch("onMute", l -> {
            l.d(ImageLayer.this);
        });
        notifyLayerChanged();
    }

    public boolean setBlackBorderLimit(float limit) {
        // The state setter reports whether the limit changed; only then is the renderer refreshed,
        // the cache cleared and the change flagged.
        if (getState().setRemoveBlackBorderLimit(limit)) {
            ((ImageRenderLayer) (this.o)).markUpdated();
            clearFrameCache();
            markChanged(true, 1);
            return true;
        }
        return false;
    }

    public void setEffectedPcmFilePath(String path) {
        // TextUtils.equals copes with null on either side. On change, the current image start and
        // end are stored as the range the effected file was made from, read back by
        // getEffectedStartTime and getEffectedEndTime.
        if (!TextUtils.equals(path, getState().effectedPCMFilePath)) {
            getState().effectedPCMFilePath = path;
            getState().feffected_from_rawtime = (getState().getImageStartTime());
            getState().feffected_end_rawtime = (getState().getImageEndTime());
            setModified(true);
        }
    }

    /**
     * For music or time-stretched layers with isSpeedChanged() on, times after the layer start map to
     * the start plus the delta divided by getSpeed(), the inverse of toKeyframeTime; times at or
     * before the start are returned unchanged.
     */
    @Override
    public double toTimelineTime(double time) {
        if (isMusicOrTimeStretched() && isSpeedChanged()) {
            if (time <= getInPoint()) {
                return time;
            }
            double delta = time - getInPoint();
            double newTime = getInPoint() + delta / getSpeed();
            return newTime;
        }
        return super.toTimelineTime(time);
    }

    public void setEdgeConstructEnabled(boolean status) {
        // Edge construction changes the frames, so the cache is cleared and a forced redraw
        // follows.
        getState().setUseEdgeConstruct3D(status);
        clearFrameCache();
        requestRedraw(true);
    }

    public boolean isMutedOrNoAudio() {
        // Negation of the playable-and-unmuted test in isAudible: true when nothing is playable or
        // the layer is muted.
        return !hasPlayableAudio() || isMuted();
    }

    public void updateRibbon() {
        // Skipped after detach or without a clip; otherwise the ribbon set is synced with the clip
        // resource and the current ribbon list, so getRibbonLayers can throw here for a missing
        // id.
        if (removed || audioResource == null || ribbonManager == null) {
            return;
        }
        ribbonManager.updateLayers(this, audioResource.getResource(), getRibbonLayers());
    }

    @Override
    public boolean hasSpeedCurve() {
        // Music layers report no speed curve.
        return isMusicLayer() ? false : super.hasSpeedCurve();
    }


    public void clearFrameCache() {
        // Entries are cleared under the map's lock, and content listeners are told even when it
        // was already empty.
        if (frameCache != null) {
            synchronized (frameCache) {
                frameCache.clear();
            }
            notifyContentChanged(this);
        }
    }

    public long timeToSampleIndex(double time) {
        // Converts a time to a frame index of the resource: time divided by the frame length
        // 1000/frameRate, rounded. Example: 30 fps and 1000 gives 30; 50 gives 1.5, rounded to 2.
        // A missing clip or a non-positive frame rate gives 0.
        LayerClip audioResource = getAudioResource();
        if (audioResource == null) {
            AppLogger.error(TAG, "resourcedata is null");
            return 0;
        } else {
            float frameRate = audioResource.getResource().getResource().getSource().getRender().getFrameRate();
            return frameRate > 0 ? Math.round(time / (1000f / frameRate)) : 0;
        }

    }

    public void requestAudioAsync(final ActionCallback<AudioClip> action) {
        // The track is built on the non-network pool and handed to the callback on the main
        // thread; with a null callback it is built and dropped. The callback receives null
        // whenever buildActiveAudioTrack returns null.
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                AudioClip clip = buildActiveAudioTrack();
                if (action != null) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            action.doAction(clip);
                        }
                    });

                }
            }
        });

    }

    public AudioClip buildAudioTrack() {
        // Builds the playback clip for the track at the in point: trims it to the clip range,
        // makes sure it has an effect list, and appends an amplify processor for a pitch other
        // than 1.0 plus fade-in and fade-out processors for positive lengths. Example: pitch 1.0,
        // fade-in 500, fade-out 0 adds only a fade-in. Null without playable audio; the clip
        // itself can also be null.
        if (hasPlayableAudio()) {
            AudioClip c = audioResource.getTimeline().getClip(getInPoint());
            if (c != null) {
                c.setLayer(this);
                c.setTrimStart(audioResource.beginTime);
                c.setTrimEnd(audioResource.endTime);
                if (c.getEffects() == null) {
                    c.setEffects(new ArrayList<>());
                }
                if (getState().pitch != 1.0) {
                    AmplifyProcessor e = new AmplifyProcessor(getState().pitch, "Amply");
                    c.getEffects().add(e);
                }
                if (this.getState().fadeInDuration > 0) {
                    FadeProcessor e = new FadeProcessor(true, this.getState().fadeInDuration, "Fade In");
                    c.getEffects().add(e);
                }
                if (this.getState().fadeOutDuration > 0) {
                    FadeProcessor e = new FadeProcessor(false, this.getState().fadeOutDuration, "Fade Out");
                    c.getEffects().add(e);
                }
            }
            return c;
        } else {
            return null;
        }
    }

    public void createWaveformLoader() {
        // No waveform for a mirrored ribbon; otherwise one is built when composition.P is false
        // and the clip is animated. When the checks fail, an earlier waveform stays in place.
        if (hasRibbon() && RibbonStore.loadConfig(this).mirrored) {
            return;
        }
        if (!composition.P && audioResource.isAnimated()) {
            waveform = new AudioEffectCache(this);
        }
    }

    public void touchLastPlayed() {
        // Stamps the resource with the wall-clock time in milliseconds.
        LayerClip r = audioResource;
        if (r != null && r.getResource() != null) {
            r.getResource().setLastUsedTime(System.currentTimeMillis());
        }
    }

    /**
     * Same as buildAudioTrack, but also needs isVisible() and an unmuted layer. Effects are appended to
     * the clip's list each call.
     */
    public AudioClip buildActiveAudioTrack() {
        if (isVisible() && !isMuted() && hasPlayableAudio()) {
            AudioClip c = audioResource.getTimeline().getClip(getInPoint());
            if (c != null) {
                c.setLayer(this);
                c.setTrimStart(audioResource.beginTime);
                c.setTrimEnd(audioResource.endTime);
                if (c.getEffects() == null) {
                    c.setEffects(new ArrayList<>());
                }
                if (getState().pitch != 1.0) {
                    AmplifyProcessor e = new AmplifyProcessor(getState().pitch, "Amply");
                    c.getEffects().add(e);
                }
                if (this.getState().fadeInDuration > 0) {
                    FadeProcessor e = new FadeProcessor(true, this.getState().fadeInDuration, "Fade In");
                    c.getEffects().add(e);
                }
                if (this.getState().fadeOutDuration > 0) {
                    FadeProcessor e = new FadeProcessor(false, this.getState().fadeOutDuration, "Fade Out");
                    c.getEffects().add(e);
                }
            }
            return c;
        } else {
            return null;
        }
    }

    public boolean shouldUseEdgeConstruct3D() {
        // Needs both the state flag and either a template composition or a membership.
        return getState().isUseEdgeConstruct3D() && (composition.isTemplate || UserDataLayer.hasMembership());
    }

    public void requestRedraw(boolean force) {
        super.markChanged(force, 1);
    }

    public void initListeners() {
        // Refresh order: drop cached frames, mark masks named layermask changed, force a redraw,
        // tell composition listeners, then call g on each layer listener.
        clearFrameCache();
        if (hasMasks("layermask")) {
            markMasksChanged(true, 128);
        }
        requestRedraw(true);
        composition.getChangeListeners().dispatch("onChanged", o -> {
            o.a(composition);
        });

        layerListeners.forEach(x -> {
            x.g(ImageLayer.this);
        });
    }

    /**
     * Source length divided by getSpeed(); 0 when nothing is playable.
     */
    public double getDurationInSpeed() {
        if (hasPlayableAudio()) {
            return getAudioDuration() / getSpeed();
        } else {
            return 0;
        }
    }

    @Override
    public boolean acceptsResource(ResourceHolder holder) {
        if (hasRibbon() && getRibbonLayers().contains(holder)) {
            return true;
        }
        if (!usesMusicName() && audioResource != null && holder == audioResource.getResource()) {
            return true;
        } else {
            return super.acceptsResource(holder);
        }
    }

    public int getAudioSpeedMode() {
        return getState().audioSpeedMode;
    }

    @Override
    public void setTimeRange(double start, double end) {
        if (!isMutedOrNoAudio()) {
            if (end - start > audioResource.getTotalTime()) {
                end = start + audioResource.getTotalTime();
            }
        }
        super.setTimeRange(start, end);
        // fTotalRawTime is recorded from the first span set on a layer that has none.
        if (getState().fTotalRawTime == 0) {
            getState().fTotalRawTime = end - start;
        }
        if (audioResource != null) {
            // The clip end follows the new span from the clip begin, capped at the total. Example:
            // begin 2000, span 5000, total 6000 gives end 6000, so 4000 of source backs the 5000
            // span.
            audioResource.endTime = audioResource.beginTime + (end - start);
            if (audioResource.endTime > audioResource.getTotalTime()) {
                audioResource.endTime = ((audioResource.getTotalTime()));
            }
            getState().setImageStartTime(audioResource.beginTime);
            getState().setImageEndTime(audioResource.endTime);
            if (waveform != null) {
                waveform.checkSourceRange();
            }
        }
        getState().setModified(true);
    }

    /**
     * Clip range carried through collectRestoreData's list: start and end are the clip's begin and
     * end, and shift is the layer length added to the in point to get the out point.
     */
    public static class ClipRange {
        public final double shift;
        public final double start;
        public final double end;

        public ClipRange(double shift, double start, double end) {
            this.shift = shift;
            this.start = start;
            this.end = end;
        }
    }

    public interface AudioChangeListener {
        /**
         * Called through audioListeners by notifyAudioChanged.
         */
        void onAudioChanged();
    }

    public double getCompositionDuration() {
        // 0 when there is no renderer; the renderer must be an ImageRenderLayer.
        ImageRenderLayer r = (ImageRenderLayer) getRenderer();
        if (r != null) {
            return r.composition.O();
        } else {
            return 0;
        }
    }

    public Bitmap getCurrentBitmap() {
        // The current keyframe time is wrapped into the clip range by mapToResourceTime before the
        // frame is fetched; null without a clip.
        return getAudioResource() != null ? getBitmapAtTime(mapToResourceTime(getCurrentKeyframeTime())) : null;
    }

    public double getEffectedEndTime() {
        return getState().feffected_end_rawtime;
    }

    /**
     * The copy uses the same resource and clip range, then copySettingsTo copies the remaining settings.
     */
    @Override
    public Layer clone() {
        ResourceHolder r = null;
        double clipStart = 0;
        double clipEnd = 0;
        if (audioResource != null) {
            r = audioResource.getResource();
            clipStart = audioResource.beginTime;
            clipEnd = audioResource.endTime;
        }
        // The copy gets the container parent, the current layer rect and the music flag and name;
        // copySettingsTo then overwrites its original bound with this layer's.
        ImageLayer l = new ImageLayer(composition, getContainerParent(), r, clipStart, clipEnd, getLayerRect(), getState().isMusic(), getState().getMusicName());
        copySettingsTo(l);
        return l;
    }

    @Override
    public boolean setReversed(boolean reverse) {
        // Only a reverse that super accepts clears the cache.
        if (super.setReversed(reverse)) {
            clearFrameCache();
            return true;
        }
        return false;
    }

    public double getEffectedStartTime() {
        return getState().feffected_from_rawtime;
    }

    /**
     * The end is the start plus getSourceLength() divided by getSpeed(); the inner isSpeedChanged() test repeats the outer one,
     * so its else branch does not run.
     */
    @Override
    public double getPlaybackEnd() {
        if (isMusicOrTimeStretched() && isSpeedChanged()) {
            double duration = getSourceLength();
            double outFrame = 0;
            if (isSpeedChanged()) {
                outFrame = getInPoint() + duration / getSpeed();
            } else {
                outFrame = getInPoint() + duration;
            }
            return outFrame;
        } else {
            return super.getPlaybackEnd();
        }
    }

    public com.airbnb.lottie.model.ObservableProperty<Long> getFadeInAnimatable() {
        return this.fadeInAnimatable;
    }

    /**
     * Under the same condition a delta is scaled by getSpeed() rather than going through the parent
     * mapping.
     */
    @Override
    public double toKeyframeLength(double delta) {
        if (isMusicOrTimeStretched() && isSpeedChanged()) {
            double compo = delta * getSpeed();
            return compo;
        }
        return super.toKeyframeLength(delta);
    }

    public com.airbnb.lottie.model.ObservableProperty<Long> getFadeOutAnimatable() {
        return this.fadeOutAnimatable;
    }

    public double mapToResourceTime(double currentFrame) {
        // Needs a clip; passes its begin, its end and the time to loopIntoRange.
        return loopIntoRange(getAudioResource().beginTime, getAudioResource().endTime, currentFrame);
    }

    /**
     * Maps a time into stretched time: the part after the start is multiplied by getSpeed(). Example:
     * start 1000, time 3000, getSpeed()=2 gives 5000.
     */
    @Override
    public double toKeyframeTime(double time) {
        if (isMusicOrTimeStretched() && isSpeedChanged()) {
            if (time <= getInPoint()) {
                return time;
            }
            double delta = time - getInPoint();
            double newTime = getInPoint() + delta * this.getSpeed();
            return newTime;
        }
        return super.toKeyframeTime(time);
    }

    public final int getFrameCountInt() {
        // Clip length over frame duration, truncated: 1000 over 33.3 gives 30. 0 when frame
        // duration is not positive.
        double duration = getAudioDuration();
        float frameDuration = getFrameDuration();
        if (frameDuration > 0) {
            return (int) (duration / frameDuration);
        } else {
            return 0;
        }
    }

    public RectF getOriginalBoundOrDefault() {
        // Falls back to super.getLayerRect(), not this class's getLayerRect, which itself falls
        // back here, so the two never call each other in a loop.
        RectF rectF = getState().getOriginalBound();
        return rectF == null ? super.getLayerRect() : rectF;
    }

    /**
     * Ribbon json is copied before super.copySettingsTo so the copy sees the ribbon config before its own
     * state is copied.
     */
    @Override
    public void copySettingsTo(Layer layer) {
        RibbonStore.storeJson(layer, RibbonStore.readJson(this));
        super.copySettingsTo(layer);
        ImageLayer img = (ImageLayer) layer;
        // Settings go through the copy's setters, so muting dispatches onMute when it differs and
        // edge construction clears its cache.
        img.setMuted(this.isMuted());
        img.getState().setOriginalBound(getOriginalBoundOrDefault());
        img.setEdgeConstructEnabled(getState().isUseEdgeConstruct3D());
        img.getState().setRemoveBlackBorderLimit(getBlackBorderLimit());
        img.setMaxSampleAbsValue(getState().maxSampleAbsValue);
        img.pitchAnimatable.A(pitchAnimatable.w());
        img.fadeInAnimatable.A(fadeInAnimatable.w());
        img.fadeOutAnimatable.A(fadeOutAnimatable.w());
        img.setAudioSpeedMode(getAudioSpeedMode());
        // Run last, once the ribbon json and the rest of the state are in place.
        img.updateRibbon();
    }

    @Override
    public double setOutPoint(double newLocalEndTime) {
        // Start and end are read in the owner's time when the layer has an owner, otherwise in its
        // own.
        double s, e;
        if (this.getOwnerLayer() == null) {
            e = getOutPoint();
        } else {
            e = getOutPointInOwner();
        }
        if (this.getOwnerLayer() == null) {
            s = getInPoint();
        } else {
            s = getInPointInOwner();
        }

        // An unchanged end returns at once, with no clip change or events.
        if (newLocalEndTime - e == 0) {
            return e;
        }
        // An end before the start becomes the start plus one frame, and the result is rounded up
        // to a frame boundary.
        if (newLocalEndTime < s) {
            newLocalEndTime = s + getFrameDuration();
        }
        newLocalEndTime = roundUpToFrame(newLocalEndTime);
        // The clip end moves with the new length when the resource has a total time. Example:
        // total 10000, begin 2000, start 0, request 9000: the limit is 8000, so audible audio caps
        // the end at 8000 with clip 2000..10000, while a muted or silent layer keeps 9000 and sets
        // the clip end to 10000.
        if (audioResource != null && audioResource.getTotalTime() > 0) {
            double len = newLocalEndTime - s;
            double limit = audioResource.getTotalTime() - audioResource.beginTime;
            if (len >= limit) {
                if (!isMutedOrNoAudio()) {
                    newLocalEndTime = s + limit;
                    audioResource.endTime = (audioResource.beginTime + limit);
                } else {
                    audioResource.endTime = (audioResource.getTotalTime());
                }
            } else {
                // A length inside the limit puts the clip end at begin plus length; a negative
                // length gives one frame past begin.
                audioResource.endTime = (audioResource.beginTime + len);
                if (audioResource.endTime < audioResource.beginTime) {
                    audioResource.endTime = (audioResource.beginTime + getFrameDuration());
                }
            }
            getState().setImageEndTime(audioResource.endTime);
            if (waveform != null) {
                waveform.checkSourceRange();
            }
        }
        // super sets the layer end only after the clip is settled; then cache, adjust parent and
        // range listeners follow, as in setInPoint.
        double ret = super.setOutPoint(newLocalEndTime);
        clearFrameCache();
        if (getAdjustParent() != null) {
            getAdjustParent().aa(this);
        }

        if (hasPlayableAudio()) {
            composition.getAudioListeners().dispatch("onRangeChange", l -> {
                l.a(ImageLayer.this);
            });
        }
        return ret;
    }

    public MySize getImageSize() {
        return getLayerSize();
    }

    @Override
    public double setInPoint(double newLocalStartTime) {
        // The requested start is clamped to one whole frame before the current end, so the layer
        // never gets zero or negative length; the frame length from getFrameDuration() is truncated to an int
        // first.
        newLocalStartTime = newLocalStartTime >= getOutPoint() ? (getOutPoint() - (int) getFrameDuration()) : newLocalStartTime;
        AppLogger.error(TAG, "move starttime:%f,end:%f", newLocalStartTime, getOutPoint());
        double startTime = newLocalStartTime;
        double delta = startTime - getInPoint();
        // No movement returns the current start with no side effects.
        if (delta == 0) {
            return getInPoint();
        }

        // The clip begin moves by the same delta, clamped at 0 and kept one truncated frame below
        // the clip end.
        if (audioResource != null && audioResource.getTotalTime() > 0) {
            double old = audioResource.beginTime;
            audioResource.beginTime = (old + delta);
            if (audioResource.beginTime < 0) {
                audioResource.beginTime = (0);
            }
            if (audioResource.beginTime >= audioResource.endTime) {
                audioResource.beginTime = (audioResource.endTime - (int) getFrameDuration());
            }
            // With audible audio the layer start follows the clamped source shift, not the raw
            // request. Example: getInPoint()=2000, begin 300, request 1500 gives delta -500, begin clamps
            // to 0, so the start becomes 2000-300=1700.
            if (!isMutedOrNoAudio()) {
                double d = audioResource.beginTime - old;
                startTime = getInPoint() + d;
            }

            // Both clip bounds go to state, as the begin may have been clamped.
            getState().setImageStartTime(audioResource.beginTime);
            getState().setImageEndTime(audioResource.endTime);
            if (waveform != null) {
                waveform.checkSourceRange();
            }
        }
        double ret = super.setInPoint(startTime);
        clearFrameCache();
        if (getAdjustParent() != null) {
            getAdjustParent().aa(this);
        }

        if (hasPlayableAudio()) {
            composition.getAudioListeners().dispatch("onRangeChange", l -> {
                l.a(ImageLayer.this);
            });
        }
        return ret;
    }

    public ImageLayerState getState() {
        // Every state accessor here goes through this cast, so the state must be an
        // ImageLayerState, as createDefaultState and the state constructor supply.
        return (ImageLayerState) c;
    }

    public double getAudioDuration() {
        // Clip length in source time, not scaled by speed (getDurationInSpeed divides it by
        // speed); 0 without a clip.
        if (audioResource == null) {
            return 0;
        }
        return audioResource.endTime - audioResource.beginTime;
    }

    public ImageLayer(LottieComposition composition, CompositionModel ownerCompositionModel, ResourceHolder resourceData, double clipStart, double clipEnd, RectF originalBound, boolean isMusic, String musicName) {
        // resourceData must not be null: it builds the clip and is registered with this layer.
        super(composition, ownerCompositionModel, Layer.LayerType.Image, originalBound, false);
        setLayerName("Image");
        audioResource = new LayerClip(resourceData, this, clipStart, clipEnd);
        getState().setResource(audioResource.getResource().getId(), audioResource.beginTime, audioResource.endTime);
        resourceData.addLayer(this);
        getState().setIsMusic(isMusic);
        getState().setMusicName(musicName);
        // A cropped, non-music resource sets the original bound from its output size fitted into
        // the composition; otherwise the current layer rect is used.
        if (resourceData.getResource().getCropInfo() != null && !isMusic) {
            int w = resourceData.getResource().getOutWidth();
            int h = resourceData.getResource().getOutHeight();
            MySize compSize = composition.getSize();
            MySize fitSize = BitmapUtils.fitInside(new MySize(w, h), compSize.getWidth(), compSize.getHeight());
            // center the fitted resource inside the composition
            RectF bound = new RectF();
            // Example: composition 1080x1920 and fitted size 1080x608 give left 0, top 656, right
            // 1080, bottom 1264.
            bound.left = (compSize.width - fitSize.width) / 2;
            bound.top = (compSize.height - fitSize.height) / 2;
            bound.right = bound.left + fitSize.width;
            bound.bottom = bound.top + fitSize.height;
            getState().setOriginalBound(bound);
        } else {
            getState().setOriginalBound(getLayerRect());
        }
        setModified(true);
        // The waveform loader comes last, once the clip is set, since its checks read the clip.
        createWaveformLoader();
    }

    /**
     * The resource named by the creator data of an older image layer: the serialized drawable
     * (as DrawableCreator reads it) names its media, resolved in the work's folder. Null when the
     * data names no media.
     */
    private static ResourceHolder findCreatorResource(LottieComposition composition, byte[] creatorData) {
        Object info = ObjectSerializer.deserialize(creatorData);
        if (!(info instanceof BaseDrawSerializedInfo)) {
            return null;
        }
        BaseDrawSerializedInfo drawInfo = (BaseDrawSerializedInfo) info;
        if (drawInfo.mediaFragments == null || drawInfo.mediaFragments.isEmpty()) {
            return null;
        }
        drawInfo.fixPathIfNeed(composition.rootDir);
        return composition.getResourceManager().getOrCreateResource(drawInfo.mediaFragments.get(0).url, false);
    }

    public ImageLayer(LottieComposition composition, CompositionModel ownerCompositionModel, ImageLayerState state) {
        super(composition, ownerCompositionModel, state);

        // A zero resource id means older data: the image creator, or failing that the audio
        // creator, is turned into a clip whose frame range is converted to time, and the old
        // creator data is cleared once that worked.
        if (state.resourceId == 0) {
            if (state.getImageCreatorStr() != null && state.getImageCreatorStr().length > 0) {
                ResourceHolder trackref = findCreatorResource(composition, state.getImageCreatorStr());
                if (trackref != null) {
                    double s = composition.frameToTime(state.getImageStartFrameForMigrate());
                    double e = composition.frameToTime(state.getImageEndFrameForMigrate());
                    audioResource = new LayerClip(trackref, this, s, e);
                    getState().setResource(audioResource.getResource().getId(), audioResource.beginTime, audioResource.endTime);
                    getState().clearImageCreatorOrAudioCreator();
                }
            } else if (state.getAudioCreatorStr() != null && state.getAudioCreatorStr().length > 0) {
                Grabber resource = (Grabber) AudioGrabber.getFactory().a(composition.rootDir, state.getAudioCreatorStr());
                if (resource != null) {
                    double s = composition.frameToTime(state.getAudioFrom());
                    double e = composition.frameToTime(state.getAudioEnd());
                    audioResource = new LayerClip(resource, composition.getResourceManager(), this, s, e);
                    getState().setResource(audioResource.getResource().getId(), audioResource.beginTime, audioResource.endTime);
                    getState().clearImageCreatorOrAudioCreator();
                }
            }
        }

        getState().migrateIfNeed();
        // With a stored id, or when migration gave no clip, the clip comes from the resource
        // manager by id. A missing resource is replaced by a gray solid sized from the image size,
        // then the original bound, then 600x600, and its id is saved into state.
        if (state.resourceId != 0 || audioResource == null) {
            ResourceHolder resourceData = composition.getResourceManager().findResourceById(getState().resourceId);
            if (resourceData == null) {
                AppLogger.error(TAG, "failed to find res for resid:%d,try to create gray color", getState().resourceId);
                MySize size = getImageSize();
                if (size == null) {
                    AppLogger.error(TAG, "failed to get imagesize");
                    RectF rectF = getOriginalBoundOrDefault();
                    if (rectF != null) {
                        AppLogger.error(TAG, "failed to get image orignal bound");
                        size = new MySize();
                        size.width = (int) rectF.width();
                        size.height = (int) rectF.height();
                    }
                }
                if (size == null) {
                    AppLogger.error(TAG, "use default image size");
                    size = new MySize(600, 600);
                }
                resourceData = composition.getResourceManager().createSolid(Color.GRAY, state.layerName, size.width, size.height);
                getState().resourceId = resourceData.getId();
                getState().setModified(true);
            }
            // The clip range comes from the stored image start and end times.
            audioResource = new LayerClip(resourceData, this, state.getImageStartTime(), state.getImageEndTime());
        }
        RibbonConfig ribbonConfig = RibbonStore.loadConfig(this);
        // Slot 0 of a stored ribbon must name the clip resource; any other value throws.
        if (ribbonConfig.resourceIds.length > 0 && ribbonConfig.resourceIds[0] != audioResource.getResource().getId()) {
            throw new IllegalStateException("Ribbon primary resource does not match its first slot");
        }
        // Only now is the layer registered with its resource and the ribbon synced.
        audioResource.getResource().addLayer(this);
        updateRibbon();
        // Older state without an original bound takes the current layer rect.
        if (getState().getOriginalBound() == null) {
            getState().setOriginalBound(getLayerRect());
        }
        // A stored clip rect is moved onto the resource at the layer's size, then removed from
        // state so it is applied once.
        if (getState().getClipRect() != null) {
            MySize size = getLayerSize();
            audioResource.getResource().updateRect(getState().getClipRect(), size.width, size.height, false);
            getState().setClipRect(null);
        }
        // The resource's pure-audio flag follows the layer's music flag.
        audioResource.getResource().setPureAudio(getState().isMusic());
        setModified(true);

        createWaveformLoader();
    }

    public short getMaxSampleAbsValue() {
        return getState().maxSampleAbsValue;
    }

    /**
     * Value stored in frameCache: lists of point paths plus a width, height and x/y offset.
     */
    public static class OutlineCache {
        public List<List<PointF>> paths;
        public int width;
        public int height;
        public float offsetX;
        public float offsetY;
    }
}
