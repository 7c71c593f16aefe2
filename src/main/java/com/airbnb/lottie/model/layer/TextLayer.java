/*
 * Exposes editing operations for a text layer: its document value, per-range text animators held
 * in q0, border meshes and a JSON-backed text motion setting. Range setters follow one pattern:
 * the range's animated flag chooses between putKeyframe at a given frame and setValueAt, and
 * toggling the flag either freezes the current value or calls startAnimating. Many setters first
 * call vb, which forwards to the renderer's p2, and finish by dispatching a TextPropertiesListener
 * callback through n0. Motion settings are stored as JSON in a static property of the
 * TextLayerState from Bc, cached in j0/k0 and overridable by a preview in i0, with every change
 * bumping l0. Two timers keep short-lived editing flags set after transform and gradient edits.
 */
package com.airbnb.lottie.model.layer;

import app.anim.TextAnimator;
import app.anim.TextRangeSelector;
import app.animation.animatable.AnimatableTextProperties;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.DocumentValue;
import app.animation.animatable.ShaderAnimatable;
import app.animation.animatable.TextGradientValue;
import colors.ColorDefaults;
import interpolation.Interpolators;
import debug.DebugLog;
import app.data.MeshItem;
import app.data.Model3DLayer;
import app.animation.wrap.SpatialTextUtils;
import app.animation.wrap.TextMotionCompatibility;
import app.animation.wrap.TextMotions;
import app.animation.wrap.TextMotions2;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.persist.AnchorPoint;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.persist.SkewXY;
import com.airbnb.lottie.persist.TextLayerState;
import com.airbnb.lottie.value.Keyframe;
import com.alibaba.fastjson.JSON;
import com.elrirel.data.MySize;
import com.elrirel.data.maker_entity.FontNameAndPath;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import layout.ae.effects.MeshTextureState;
import layout.ae.persist.IdGenerator;

/**
 * Built through one of three constructors; only the state-based one calls Yc to rebuild
 * animatables from saved state, while the size-based one leaves o0 unset for the caller or
 * copySettingsTo to fill.
 */
public class TextLayer extends ExtrudableLayer {

    /**
     * Document animatable holding the text keyframes. It is null until Yc or the DocumentData
     * constructor assigns it, yet kc, isTimeVarying, clone and copySettingsTo dereference it
     * without a null check.
     */
    @Nullable
    public DocumentValue o0;

    /**
     * Ranges of this layer; the list object is also the monitor for the synchronized blocks in Rb,
     * Eb, Bd, Pa and copySettingsTo. Ic hands out this live list, Rb a snapshot.
     */
    @Nullable
    public List<AnimatableTextProperties> q0 = new ArrayList<>();

    /**
     * Front border mesh, created in Yc from the saved front border state, lazily by mc, or copied
     * in copySettingsTo.
     */
    public MeshItem r0;
    /**
     * Back border mesh, set the same ways as r0 but from the back border state and by lc.
     */
    public MeshItem s0;

    /**
     * Range event dispatcher returned by Cc; every dispatch key is built by Layer.dispatchKey from
     * a range and an event name.
     */
    public ActionDispatcher<TextPropertiesListener> n0 = new ActionDispatcher<>();

    /**
     * Parsed motion cached by yd for the JSON string in k0. Zd clears it, ne replaces it directly,
     * and yd rebuilds it when the stored JSON no longer equals k0.
     */
    public transient TextMotions2 j0;

    /**
     * JSON text that j0 was parsed from, compared with Objects.equals so a null string is handled.
     */
    public transient String k0;

    /** Offset reused by getNormalizedPosition on every call. */
    public final PointF V = new PointF();

    /**
     * Preview motion set by pe and cleared by tb; Ec returns it in preference to the stored
     * motion, and getModel3D builds a model only while it is set.
     */
    public transient volatile TextMotions2 i0;

    /**
     * Change counter incremented under the instance lock by Zd, ne, pe and tb and read without
     * locking through Fc, so callers can tell that the motion setting changed since they last
     * looked.
     */
    public transient volatile long l0;

    /**
     * Model built by getModel3D while a preview is active; tb drops it so the next preview starts
     * from a fresh clone of the state.
     */
    public transient Model3DLayer m0;

    /**
     * Created on first call to getScreenContext and reused afterwards.
     */
    public LayerSizeKeyframeContext t0;

    /**
     * Rebuilds runtime objects from the saved TextLayerState: the document animatable, the ranges
     * in q0 and the border meshes. The state-based constructor calls it after super has installed
     * the state.
     */
    public void Yc() {
        o0 = Bc().createTextAnimatable(this);

        //init textRangeAnimations
        TextLayerState textLayerState=Bc();
        // Fills q0 from the saved state; q0 starts as an empty list, so ranges end up only from
        // the state.
        textLayerState.initTextPropertyByState(this,q0);

        MeshTextureState fronBorderTextureState= textLayerState.frontBorderState;
        // Border meshes are built only when the state holds a border state; otherwise r0 and s0
        // keep their current values, which are null on a freshly constructed layer.
        if(fronBorderTextureState!=null){
            r0 =new MeshItem(composition, this,fronBorderTextureState);
        }
        MeshTextureState backBorderState= textLayerState.backBorderState;
        if(backBorderState !=null){
            s0 =new MeshItem(composition, this,backBorderState);
        }
    }

    /**
     * Rectangle written only by the constructors: the size, the document bound or the restored
     * layer rect.
     */
    public RectF p0=new RectF();

    @Override
    public RectF getContentBounds() {
        // Content bounds come from Tb, so they follow the renderer's K1 when a renderer exists
        // rather than the layer rect.
        return Tb();
    }

    @Override
    public RectF getLayerRect() {
        return super.getLayerRect();
    }

    /**
     * Requires that any renderer returned by getRenderer is a TextRenderLayer; another type fails
     * the cast with ClassCastException. Without a renderer the base layer rect is returned.
     */
    public RectF Tb(){
        BaseLayer drawLayer = getRenderer();
        if(drawLayer!=null) {
            return ((TextRenderLayer) drawLayer).K1();
        }
        return super.getLayerRect();
    }

    /**
     * Pb and Qb both forward to markMasksChanged with flag 1; Pb always passes true, Qb passes the
     * caller's boolean.
     */
    public void Pb() {
        super.markMasksChanged(true,1);
    }

    public void Qb(boolean flag) {
        super.markMasksChanged(flag,1);
    }

    /**
     * Size-based constructor: the layer rect is placed at the origin with the given width and
     * height and p0 mirrors it. No document animatable is created here.
     */
    public TextLayer(LottieComposition lottieComposition, CompositionModel containingModel, MySize size){
        super(lottieComposition, containingModel, Layer.LayerType.Text, new RectF(0, 0, size.width, size.height),false);
        p0.set(0,0,size.width, size.height);
        setLayerName("Text");
    }

    @Override
    public LayerState createDefaultState(){
        // A fresh state gets a new id from IdGenerator and is prepared with initForNewCreate
        // before the base class uses it.
        LayerState ret=new TextLayerState(IdGenerator.nextId(), true);
        ret.initForNewCreate();
        return ret;
    }

    public TextLayerState Bc(){
        // Casts the inherited state to TextLayerState; every state access in this class goes
        // through this cast.
        return (TextLayerState) c;
    }

    /**
     * Document constructor: chains to the size constructor, then replaces p0 with the document
     * bound, which may have a non-zero left and top. o0 must be assigned before Zc runs, because
     * Zc copies o0 into the state only when it is non-null.
     */
    public TextLayer(LottieComposition lottieComposition, CompositionModel containingModel, DocumentData documentData, double scale, double startFrame) {
        this(lottieComposition,containingModel,new MySize(documentData.getBound().width(), documentData.getBound().height()));
        p0.set(documentData.getBound());

        this.o0 = new DocumentValue(a,documentData);
        setLayerName("Text - "+documentData.text);

        // Time range is applied before Zc writes the document into the state.
        setTimeRange(scale,startFrame);
        Zc();
    }

    public TextLayer(LottieComposition lottieComposition, CompositionModel containingModel, TextLayerState textTextLayerState) {
        // The base class installs the saved state first, so getLayerRect and Bc already reflect it
        // when p0 is set and Yc runs.
        super(lottieComposition, containingModel,textTextLayerState);
        p0.set(getLayerRect());
        Yc();
    }

    /**
     * Copies the current document animatable into the state; when o0 is null the state keeps
     * whatever it had.
     */
    public void Zc() {
        if(o0!=null){
            Bc().setTextAnimatable(o0);
        }
    }

    /**
     * Stores the anti-aliasing flag in the state, then calls Pb so masks are marked changed with
     * flag 1.
     */
    public void ae(boolean enabled){
        Bc().setAntiAliasing(enabled);
        Pb();
    }

    public boolean bd() {
        return Bc().isAntiAliasing();
    }

    @Override
    public com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext getMaskContext() {
        // Deliberately returns the base class screen context, not the LayerSizeKeyframeContext
        // from getScreenContext; getNormalizedPosition normalizes through this one.
        return super.getScreenContext();
    }

    @Override
    public com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext getScreenContext() {
        // Lazy creation is not synchronized, so concurrent first calls may each create a context;
        // the last assignment wins.
        if (t0 == null) {
            t0 = new LayerSizeKeyframeContext();
        }
        return t0;
    }

    @Override
    public PointF getNormalizedPosition(com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext context) {
        BaseLayer drawLayer = getRenderer();
        if (drawLayer != null) {
            RectF bounds = ((TextRenderLayer) drawLayer).K1();
            PointF offset = V;
            offset.x = -bounds.left;
            offset.y = -bounds.top;
            return context.toPixelPoint(getMaskContext().normalizePoint(V));
        }
        return super.getNormalizedPosition(context);
    }

    @Override
    public <T> Keyframe<T> removeKeyframeAt(AnimatableValue value, double frame, int type) {
        // After the base removal, vb runs so the renderer's p2 is called; moveKeyframeFromTo below
        // does the same after the base move.
        Keyframe ret=super.removeKeyframeAt(value, frame, type);
        vb();
        return ret;
    }

    @Override
    public <T> boolean moveKeyframeFromTo(AnimatableValue<T, ?> value, double from, double to, int type) {
        boolean changed = super.moveKeyframeFromTo(value, from, to, type);
        vb();
        return changed;
    }

    @Override
    public void onCompositionResized(RectF from, RectF to) {
        // vb runs before the base resize handling, unlike the keyframe overrides where it runs
        // after.
        vb();
        super.onCompositionResized(from, to);
    }

    /**
     * Each keyframe's start and end documents get their paint flags migrated. The end value is
     * skipped when it is the same object as the start, so a shared document is migrated only once.
     * setModified(true) runs only if something actually changed.
     */
    @Override
    public void migrateData(int screenWidth, int screenHeight) {
        // The base migration runs before the document keyframes are examined.
        super.migrateData(screenWidth, screenHeight);
        if(o0!=null){
            Iterator<Keyframe<DocumentData>> keyframes = o0.getKeyframes().iterator();
            boolean changed=false;
            while (keyframes.hasNext()) {
                Keyframe<DocumentData> keyframe = keyframes.next();
                DocumentData startValue=keyframe.getStartValue();
                if(startValue!=null&&startValue.migratePaintFlags()){
                    changed=true;
                }
                DocumentData endValue=keyframe.getEndValue();
                if(startValue!=endValue&&endValue!=null&&endValue.migratePaintFlags()){
                    changed=true;
                }
            }
            if(changed){
                setModified(true);
            }
        }
    }

    @Override
    public void propagateRedraw(boolean changed, int flags, Object extra) {
        // The base propagation always runs. Only when the layer has a "layermask" mask, is 3D and
        // the flags equal 32 does a second pass follow with flags 128; that pass cannot trigger a
        // third, because its flags are no longer 32.
        super.propagateRedraw(changed, flags, extra);
        if (hasMasks("layermask") && is3D() && flags == 32) {
            propagateRedraw(changed, 128, extra);
        }
    }

    @Override
    public boolean supports2DEffects() {
        // Returns false only when the layer is both 3D and has volume.
        return !is3D() || !hasVolume();
    }

    @Override
    public boolean isSpeedChanged() {
        // Always false for text layers, whatever the time range.
        return false;
    }

    /*** Start DocumentValue api ***/

    public DocumentData kc() {
        BaseLayer drawLayer = getRenderer();
        if(drawLayer !=null){
            return o0.getValueAtProgress(drawLayer.getProgress());
        }
        else{
            return o0.getValueAtProgress(0.0F);
        }
    }

    /**
     * Collects the fonts used by every keyframe's start and end documents, with duplicates removed
     * by qb. When o0 is null the list from ListUtils.getScratchList is returned instead of a new
     * one.
     */
    public List<FontNameAndPath> Uc(){
        if(o0 ==null){
            return ListUtils.getScratchList();
        }
        // LinkedHashMap keeps fonts in the order they are first met across the keyframes.
        LinkedHashMap<String,FontNameAndPath> ret=new LinkedHashMap<>();

        Iterator<Keyframe<DocumentData>> keyframes = o0.getKeyframes().iterator();
        while (keyframes.hasNext()) {
            Keyframe<DocumentData> keyframe =  keyframes.next();
            qb(ret, keyframe.getStartValue());
            qb(ret, keyframe.getEndValue());
        }
        return new ArrayList<>(ret.values());
    }

    /**
     * Adds one document's font to the map under a key chosen by priority: the file MD5, else the
     * path, else the name. Documents with no font, or a font with none of the three set, add
     * nothing.
     */
    public static void qb(LinkedHashMap<String, FontNameAndPath> ret, DocumentData documentData) {
        if (documentData != null && documentData.fontInfo != null) {
            FontNameAndPath info = documentData.fontInfo;
            String key;
            // The "md5:", "path:" and "name:" prefixes keep keys of different kinds apart, so a
            // path string cannot clash with an MD5 key.
            if (!TextUtils.isEmpty(info.fileMd5)) {
                key = "md5:" + info.fileMd5;
            } else if (!TextUtils.isEmpty(info.getPath())) {
                key = "path:" + info.getPath();
            } else if (!TextUtils.isEmpty(info.getName())) {
                key = "name:" + info.getName();
            } else {
                return;
            }
            // putIfAbsent keeps the first font seen; two keyframes with the same MD5 but different
            // paths yield a single entry, the first one.
            ret.putIfAbsent(key, info);
        }
    }

    @Override
    public boolean isTimeVarying(boolean notShine) {
        // The layer varies over time if the base layer does, if the document has keyframes that
        // make it non-static, or if af reports motion or range animations.
        if(super.isTimeVarying(notShine)){
            return true;
        }
        if(!o0.isStatic()){
            return true;
        }
        if(af()){
            return true;
        }
        return false;
    }

    public boolean af() {
        // Reads the motion through Ec, so an active preview counts. Only an empty motion with
        // version 1 falls through to checking ranges, and then only a range with animations
        // returns true; any other motion returns true at once.
        TextMotions2 motion = Ec();
        if(motion.isEmpty()&&motion.version==1){
            for(AnimatableTextProperties textProperties:q0){
                if(textProperties.hasAnimations()){
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String getDisplayName() {
        // Shows the text at the current progress, or an empty string when kc returns null.
        DocumentData textData=kc();
        if(textData!=null){
            return textData.text;
        }
        return "";
    }

    public void La(DocumentData documentData) {
        // Edits the document at the current keyframe time; Ma then decides between a keyframe and
        // a static value.
        Ma(documentData, getCurrentKeyframeTime());
    }

    /**
     * Redraw flags used for range edits: nc gives 64, oc 32 and Tc 8 when the layer is 3D, and
     * each gives 1 otherwise.
     */
    public int nc() {
        return is3D() ? 64 : 1;
    }

    public int oc() {
        return is3D() ? 32 : 1;
    }

    public int Tc(){
        return is3D() ? 8 : 1;
    }

    @Override
    public boolean is3D() {
        // Besides the base check, any motion effect whose lookup entry is marked 3D makes the
        // layer 3D. Effects come from Ec, so a preview motion alone can switch the result.
        if(super.is3D()){
            return true;
        }
        Map<String, TextMotions2.MotionEffect> effects = Ec().effects;
        if(effects!=null) {
            for(TextMotions2.MotionEffect effect: effects.values()){
                // Null effects and effects whose motion has no lookup entry are skipped instead of
                // failing.
                TextMotions.TextMotionInfo info = effect == null ? null : TextMotions.lookup(effect.motion);
                if (info != null && info.is3D) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Document edit entry point: when id reports the animate bit set, a keyframe is written at the
     * given frame and the layer rect is re-centred; otherwise fe replaces the document statically
     * at the current keyframe time.
     */
    public void Ma(DocumentData newDocumentValue, double frame) {
        vb();
        if(id()){
            // Old bounds are read before the keyframe is written, because the new rect is derived
            // from them.
            RectF oldBounds=getLayerRect();
            putKeyframe(o0, newDocumentValue,frame, Interpolators.LINEAR, Layer.g0,1);
            Rect newBounds=newDocumentValue.getBound();
            AppLogger.error("Layer","old text bound:%s,new text bound:%s",oldBounds.toShortString(),newBounds.toShortString());
            // Keeps the centre fixed: old 100x40 and new 140x40 give dx = 20 and dy = 0, so the
            // rect grows 20 pixels on each side. The width and height come from an integer Rect
            // but are halved in float.
            float dx=(newBounds.width()-oldBounds.width())/2.0F;
            float dy=(newBounds.height()-oldBounds.height())/2.0F;
            RectF newRect=new RectF(oldBounds.left-dx,oldBounds.top-dy,oldBounds.right+dx,oldBounds.bottom+dy);
            setLayerRect(newRect,false);
            // Layer listeners get g with this layer before the layer and keyframe change
            // notifications go out.
            layerListeners.forEach(l->l.g(this));

            notifyLayerChanged();
            notifyKeyframesChanged();
        }
        else{
            fe(newDocumentValue);
        }
    }

    /**
     * Static text replacement. The old bounds are read before setValueAt changes the document, because
     * they are needed to re-center the new size.
     */
    public void fe(DocumentData newDocumentValue) {

        RectF oldBounds=getLayerRect();

        vb();
        // The value is written at the current keyframe time, whatever frame the caller of Ma
        // passed.
        setValueAt(o0, newDocumentValue, Layer.g0,getCurrentKeyframeTime(), 1);

        Rect newBounds=newDocumentValue.getBound();

        AppLogger.error("Layer","old text bound:%s,new text bound:%s",oldBounds.toShortString(),newBounds.toShortString());
        float dx=(newBounds.width()-oldBounds.width())/2.0F;
        float dy=(newBounds.height()-oldBounds.height())/2.0F;
        RectF newRect=new RectF(oldBounds.left-dx,oldBounds.top-dy,oldBounds.right+dx,oldBounds.bottom+dy);

        setLayerRect(newRect,false);
        layerListeners.forEach(l->l.g(this));

        notifyLayerChanged();
        notifyKeyframesChanged();
    }

    /*** End DocumentValue api ***/

    public ActionDispatcher<TextPropertiesListener> Cc() {
        // Returns n0; callers register TextPropertiesListener instances on it.
        return n0;
    }

    /**
     * Range callbacks as dispatched in this class: f on range add, c on range delete, d on start,
     * end or offset changes, g on transform changes with the transform type, a on line space, b on
     * tracking and e on visibility changes.
     */
    public interface TextPropertiesListener{
        void f(TextLayer sender, AnimatableTextProperties animatableTextProperties);
        void c(TextLayer sender, AnimatableTextProperties animatableTextProperties);
        void d(TextLayer sender, AnimatableTextProperties animatableTextProperties);
        void g(TextLayer sender, AnimatableTextProperties animatableTextProperties,Layer.eTransformType type);

        void a(TextLayer sender, AnimatableTextProperties animatableTextProperties);
        void b(TextLayer sender, AnimatableTextProperties animatableTextProperties);
        void e(TextLayer sender, AnimatableTextProperties animatableTextProperties);
    }

    /**
     * Creates a range over start..end with the given state and registers it through Pa, which
     * needs a renderer.
     */
    public AnimatableTextProperties Qa(int start, int end, int state) {
        AnimatableTextProperties animatableTextProperties=new AnimatableTextProperties(this,start, end,state);
        Pa(animatableTextProperties);
        return animatableTextProperties;
    }

    // converts a percentage into a character index, never beyond the length
    public static int Ad(int percent, int length) {
        // Integer division floors: 50 percent of a 7 character text gives 350 / 100 = 3, and 100
        // percent gives 7, which is returned as the length.
        int ret = percent * length / 100;
        if (ret < length) {
            return ret;
        }
        if (ret < 0) {
            return 0;
        }
        return length;
    }

    // like Ad, but rounds up
    public static int zd(int percent, int length) {
        // Adding 99 before dividing rounds up: 50 percent of 7 gives (350 + 99) / 100 = 4, so zd
        // ends one character later than Ad for the same percentage.
        int ret = (percent * length + 99) / 100;
        if (ret < length) {
            return ret;
        }
        if (ret < 0) {
            return 0;
        }
        return length;
    }

    public static int Xc(int n, int length) {
        // Inverse of Ad with integer division: index 3 in a 7 character text gives 300 / 7 = 42
        // percent. The length must be non-zero, or ArithmeticException is thrown.
        return n * 100 / length;
    }

    @Nullable
    public List<AnimatableTextProperties> Ic() {
        // The live list, not a copy; iterating it while ranges are added or removed needs the q0
        // lock.
        return q0;
    }

    public List<AnimatableTextProperties> Rb() {
        // Snapshot taken under the q0 lock so callers can iterate while ranges change.
        synchronized (q0) {
            return new ArrayList<>(q0);
        }
    }

    public AnimatableTextProperties Eb(double rangeIndex) {
        // Linear search by id; the double argument is compared with each range's id, and null is
        // returned when none matches.
        synchronized (q0) {
            for(AnimatableTextProperties chars:q0){
                if(rangeIndex==chars.getId()){
                    return chars;
                }
            }
        }
        return null;
    }

    /**
     * Removes the range with the given id from q0 and from the state. The renderer's o2, the
     * delete callback c and Qb(true) run only when a renderer exists; the range is still removed
     * from the list and state otherwise.
     */
    public AnimatableTextProperties Bd(long rangeIndex) {
        synchronized (q0) {
            Iterator<AnimatableTextProperties> propertiesIterator= q0.iterator();
            int index=0;
            while (propertiesIterator.hasNext()){
                AnimatableTextProperties chars=propertiesIterator.next();
                if(rangeIndex==chars.getId()){
                    // Removing by index and returning at once means the iterator is never advanced
                    // after the list changed, so no ConcurrentModificationException arises.
                    q0.remove(index);
                    Bc().removeTextProperties(chars);
                    vb();
                    TextRenderLayer mediaLayer=(TextRenderLayer)getRenderer();
                    if(mediaLayer!=null){
                        mediaLayer.o2(rangeIndex);
                        Cc().dispatch(Layer.dispatchKey(chars,"onTextRangeDelete"),
                                l->l.c(this,chars));
                        Qb(true);
                    }

                    return chars;
                }
                ++index;
            }
        }
        return null;
    }

    /**
     * Adding the same range twice does not duplicate it in q0, but a new animator is still created
     * and attached. The draw layer from getRenderer must be present.
     */
    public TextAnimator Pa(AnimatableTextProperties properties) {
        TextAnimator animation;
        synchronized (q0){
            if(!q0.contains(properties)){
                q0.add(properties);
            }

            // The renderer, the range's animator from ensureRangeAnimation and the state are all
            // updated while the q0 lock is held.
            TextRenderLayer textLayer = (TextRenderLayer)getRenderer();
            animation = properties.ensureRangeAnimation();
            textLayer.Z0(animation);
            vb();

            Bc().addTextProperties(properties);

            // The add callback f runs inside the q0 lock, so a listener that calls back into this
            // layer from another thread can block.
            Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeAdd"),
                    l->l.f(this,properties));

            Pb();
        }
        return animation;
    }

    public TextAnimator Fb(AnimatableTextProperties properties) {
        // Returns the renderer's animator for the range's id, or null when there is no renderer.
        TextRenderLayer mediaLayer = (TextRenderLayer) getRenderer();
        if (mediaLayer != null) {
            return mediaLayer.u1(properties.getId());
        }
        return null;
    }

    // range start

    public int Yb(AnimatableTextProperties properties){
        // Unboxes the current range start; a null current value would throw NullPointerException
        // here. Sb and Ub below do the same for range end and offset.
        return currentValue(properties.baseProperties.rangeStart).intValue();
    }

    public List<Keyframe<Integer>> Mc(AnimatableTextProperties properties) {
        TextRangeSelector textState = properties.baseProperties;
        // Returns null when the range has no selector; otherwise the range start keyframes.
        if(textState==null){
            return null;
        }
        return Layer.keyframesOf(textState.rangeStart);
    }

    public Keyframe<Integer> Ib(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.baseProperties.rangeStart,frame);
    }

    public void Va(AnimatableTextProperties properties, int start, double frame) {
        vb();
        Wa(properties, start, frame, Interpolators.LINEAR);
    }

    /**
     * Animated ranges get a keyframe at the frame plus the change callback d; static ranges go
     * through ze, which writes at the current keyframe time and dispatches d itself.
     */
    public void Wa(AnimatableTextProperties properties, int start, double frame, InterpolatorItem interpolator) {
        vb();
        if(properties.isRangeStartAnimated()){
            putKeyframe(properties.baseProperties.rangeStart,start,frame,interpolator, Layer.g0,1);
            Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                    l->l.d(this,properties));
        }
        else{
            ze(properties, start);
        }
    }

    /**
     * Removes the range start keyframe at the frame with flag 1 and always dispatches d, even if
     * no keyframe existed there.
     */
    public void Md(AnimatableTextProperties properties, double frame) {
        vb();
        removeKeyframeAt(properties.baseProperties.rangeStart,frame, 1);
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    /**
     * Turning animation off collapses the start to its current value, or to 0 when there is none.
     * Turning it on calls startAnimating at the frame.
     */
    public void Ae(AnimatableTextProperties properties, boolean animated, double frame){

        vb();
        properties.setRangeStartAnimated(animated);
        if(!animated){
            Integer startValue=currentValue(properties.baseProperties.rangeStart);
            if(startValue!=null){
                ze(properties, startValue);
            }
            else{
                ze(properties, 0);
            }
        }
        else{
            startAnimating(properties.baseProperties.rangeStart,frame,1);
        }

    }

    public void ze(AnimatableTextProperties properties, int start) {
        // Static range start: written at the current keyframe time with flag 1, followed by
        // callback d.
        vb();
        setValueAt(properties.baseProperties.rangeStart,start,Layer.g0,getCurrentKeyframeTime(), 1);

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    public boolean rd(AnimatableTextProperties properties) {
        return properties.isRangeStartAnimated();
    }

    // range end

    public int Sb(AnimatableTextProperties properties){
        return currentValue(properties.baseProperties.rangeEnd).intValue();
    }

    /**
     * Same as Mc but for range end keyframes.
     */
    public List<Keyframe<Integer>> Kc(AnimatableTextProperties properties) {
        TextRangeSelector textState = properties.baseProperties;
        if(textState==null){
            return null;
        }
        return Layer.keyframesOf(textState.rangeEnd);
    }

    public Keyframe<Integer> Gb(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.baseProperties.rangeEnd,frame);
    }

    public void Ra(AnimatableTextProperties properties, int end, double frame) {
        Sa(properties, end, frame, Interpolators.LINEAR);
    }

    public void Sa(AnimatableTextProperties properties, int end, double frame, InterpolatorItem interpolator) {
        // Unlike the start setter, the change callback d is dispatched after either branch, so the
        // static branch through ue dispatches it twice.
        vb();
        if(pd(properties)){
            putKeyframe(properties.baseProperties.rangeEnd,end,frame,interpolator, Layer.g0,1);
        }
        else{
            ue(properties, end);
        }
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    public void Kd(AnimatableTextProperties properties, double frame) {
        vb();
        removeKeyframeAt(properties.baseProperties.rangeEnd,frame, 1);
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    public void ve(AnimatableTextProperties properties, boolean animated, double frame){
        // The flag is stored before vb runs. Turning animation off freezes the current end, or 100
        // when there is none, and dispatches d; turning it on calls startAnimating at the frame
        // without a callback.
        properties.setRangeEndAnimated(animated);
        vb();
        if(!animated){
            Integer endValue=currentValue(properties.baseProperties.rangeEnd);
            if(endValue!=null){
                ue(properties, endValue);
            }
            else{
                ue(properties, 100);
            }
            Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                    l->l.d(this,properties));
        }
        else{
            startAnimating(properties.baseProperties.rangeEnd,frame, 1);
        }
    }

    public void ue(AnimatableTextProperties properties, int end) {
        // Static range end: written at the current keyframe time with flag 1, followed by callback
        // d.
        vb();
        setValueAt(properties.baseProperties.rangeEnd,end,Layer.g0,getCurrentKeyframeTime(), 1);
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    public boolean pd(AnimatableTextProperties properties) {
        return properties.isRangeEndAnimated();
    }

    // range offset

    public int Ub(AnimatableTextProperties properties){
        return currentValue(properties.baseProperties.added).intValue();
    }

    /**
     * Same as Mc but for the range offset keyframes stored in the selector's added value.
     */
    public List<Keyframe<Integer>> Lc(AnimatableTextProperties properties) {
        TextRangeSelector textState = properties.baseProperties;
        if(textState==null){
            return null;
        }
        return Layer.keyframesOf(textState.added);
    }

    public Keyframe<Integer> Hb(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.baseProperties.added,frame);
    }

    public void Ta(AnimatableTextProperties properties, int offset, double frame) {
        Ua(properties, offset, frame, Interpolators.LINEAR);
    }

    public void Ua(AnimatableTextProperties properties, int offset, double frame, InterpolatorItem interpolator) {
        // Animated offsets get a keyframe and callback d; static offsets go through xe, which
        // writes at the current keyframe time.
        vb();
        if(qd(properties)){
            putKeyframe(properties.baseProperties.added,offset,frame,interpolator,Layer.g0,1);
            Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                    l->l.d(this,properties));
        }
        else{
            xe(properties, offset);
        }
    }

    public void Ld(AnimatableTextProperties properties, double frame) {
        vb();
        removeKeyframeAt(properties.baseProperties.added,frame, 1);
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    public void ye(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current offset, or 0 when there is none; turning it on
        // calls startAnimating at the frame.
        properties.setRangeOffsetAnimated(animated);
        vb();
        if(!animated){
            Integer offsetValue=currentValue(properties.baseProperties.added);
            if(offsetValue!=null){
                xe(properties, offsetValue);
            }
            else{
                xe(properties, 0);
            }
        }
        else{
            startAnimating(properties.baseProperties.added,frame, 1);
        }
    }

    public void xe(AnimatableTextProperties properties, int offset) {
        // Static offset: written at the current keyframe time with flag 1, followed by callback d.
        vb();
        setValueAt(properties.baseProperties.added,offset,Layer.g0,getCurrentKeyframeTime(), 1);
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeChange"),
                l->l.d(this,properties));
    }

    public boolean qd(AnimatableTextProperties properties) {
        return properties.isRangeOffsetAnimated();
    }

    public Rect Wb(AnimatableTextProperties properties){
        // Bounds of the characters covered by the range at the current progress, or an empty Rect
        // when there is no document.
        DocumentData data = kc();
        if(data==null){
            return new Rect();
        }
        int offset=Ub(properties);
        int start = Yb(properties);
        int end = Sb(properties);
        // The offset shifts both ends, then each is clamped to 0..100: start 20, end 80 and offset
        // 30 give 50 and 110, clamped to 100; for a 10 character text that becomes indices Ad(50)
        // = 5 and zd(100) = 10.
        start += offset;
        if (start < 0) {
            start = 0;
        } else if (start > 100) {
            start = 100;
        }
        end += offset;
        if (end < 0) {
            end = 0;
        } else if (end > 100) {
            end = 100;
        }
        // An end before the start collapses to the start, so the part bound never gets a reversed
        // range.
        if (end < start) {
            end = start;
        }
        int startIndex = Ad(start, data.text.length());
        int endIndex = zd(end, data.text.length());
        return data.getPartBound(startIndex, endIndex);
    }

    public AnchorPoint Gc(AnimatableTextProperties rangeProperties, double frame) {
        // Reads the anchor at the given frame rather than the current one; Ba and he then set the
        // new point on this value.
        AnchorPoint rangeAnchor= valueAt(rangeProperties.getTransform().getAnchor(),frame);
        return rangeAnchor;
    }

    /**
     * Writes into the matrix the transform of the first character the range selects, using the
     * renderer's animator and document. The matrix is left as given when the start index is past
     * the text or that character is not in range. A renderer is required.
     */
    public void Jc(AnimatableTextProperties rangeProperties, Matrix matrix){
        TextRenderLayer containingLayer = (TextRenderLayer) getRenderer();

        TextAnimator textAnimation = containingLayer.u1(rangeProperties.getId());
        DocumentData data = containingLayer.J1();

        // The clamped start percentage is floored to a character index; only indices below the
        // text length have an entry in index2percentagerange.
        int start = Ad(textAnimation.getRangeSelector().getStartClamped(), data.text.length());
        if (start < data.text.length()) {
            Pair<Integer, Integer> percentageRange = data.index2percentagerange.get(start);
            if(textAnimation.isCharacterInRange(start,data.text.length())) {
                textAnimation.transformCharacterWithRect(null, matrix, null, data, data.getPartBound(start, start + 1), start, percentageRange.first, percentageRange.second);
            }
        }
    }

    public void Jd(AnimatableTextProperties properties) {
        // Calls vb before Bd, which calls it again after removal.
        vb();
        Bd(properties.getId());
    }

    // range opacity
    public int Vb(AnimatableTextProperties properties){
        // Opacity defaults to 255 when the range has no opacity value.
        Integer value = currentValue(properties.getOpacity());
        if(value!=null){
            return value;
        }
        return 255;
    }

    public List<Keyframe<Integer>> Hc(AnimatableTextProperties properties) {
        return Layer.keyframesOf(properties.getOpacity());
    }

    public Keyframe<Integer> Db(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.getOpacity(),frame);
    }

    public void Na(AnimatableTextProperties properties, int opacity, double frame) {
        Oa(properties, opacity, frame, Interpolators.LINEAR);
    }

    public void Oa(AnimatableTextProperties properties, int opacity, double frame, InterpolatorItem interpolatorItem) {
        // Static ranges are redirected to re at the current keyframe time. For animated ranges, a
        // missing opacity is created at the frame and marked with oc flags; an existing one gets a
        // keyframe with nc flags.
        if(!properties.isOpacityAnimated()){
            re(properties, opacity);
            return;
        }
        if(properties.getOpacity()==null) {
            properties.createOpacity(opacity,frame);
            markChanged(true, oc());
        }
        else {
            putKeyframe(properties.getOpacity(),opacity,frame,interpolatorItem, Layer.g0,nc());
        }
    }

    public void re(AnimatableTextProperties properties, int opacity) {
        // Static opacity at the current keyframe time.
        se(properties, opacity, getCurrentKeyframeTime());
    }

    public void Id(AnimatableTextProperties properties, double frame) {
        // Nothing to remove when the range has no opacity value.
        if(properties.getOpacity() ==null) {
            return;
        }
        removeKeyframeAt(properties.getOpacity(),frame, nc());
    }

    public void se(AnimatableTextProperties properties, int opacity, double frame) {
        // Creates the opacity at the frame when missing, otherwise writes a static value with nc
        // flags.
        if(properties.getOpacity() ==null) {
            properties.createOpacity(opacity,frame);
            markChanged(true, oc());
        }
        else {
            setValueAt(properties.getOpacity(),opacity,Layer.g0,frame,nc());
        }
    }

    public void te(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current opacity, or 255. Turning it on creates a
        // static 255 value when no opacity exists, since startAnimating needs an existing value.
        properties.setOpacityAnimated(animated);
        if(!animated){
            Integer opacity=currentValue(properties.getOpacity());
            if(opacity!=null){
                se(properties, opacity, frame);
            }
            else{
                se(properties, 255, frame);
            }
        }
        else{
            if(properties.getOpacity()==null) {
                se(properties, 255, frame);
            }
            else {
                startAnimating(properties.getOpacity(),frame,nc());
            }
        }
    }

    public boolean od(AnimatableTextProperties properties) {
        return properties.isOpacityAnimated();
    }

    // fill color
    public int Zb(AnimatableTextProperties properties){
        // Missing fill colour reads as ColorDefaults.FILL_COLOR.
        Integer value = currentValue(properties.getFillColor());
        if(value!=null){
            return value;
        }
        return ColorDefaults.FILL_COLOR;
    }

    public List<Keyframe<Integer>> wc(AnimatableTextProperties properties) {
        return Layer.keyframesOf(properties.getFillColor());
    }

    public Keyframe<Integer> zb(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.getFillColor(),frame);
    }

    public void Ca(AnimatableTextProperties properties, int fillColor, double frame) {
        Da(properties, fillColor, frame, Interpolators.LINEAR);
    }

    public void Da(AnimatableTextProperties properties, int fillColor, double frame, InterpolatorItem interpolatorItem) {
        // Static ranges go to ie at the current keyframe time. Animated writes first call Hd, so
        // setting a solid fill removes any gradient.
        if(!cd(properties)){
            ie(properties, fillColor);
            return;
        }
        // Gradient and solid fill are kept exclusive: the gradient is cleared before the fill is
        // created or keyed.
        Hd(properties);
        if(properties.getFillColor()==null) {
            properties.createFillColor(fillColor,frame);
            markChanged(true, 8);
        }
        else {
            putKeyframe(properties.getFillColor(),fillColor,frame,interpolatorItem, Layer.g0,8);
        }
    }

    public void ie(AnimatableTextProperties properties, int fillColor) {
        je(properties, fillColor, getCurrentKeyframeTime());
    }

    public void je(AnimatableTextProperties properties, int fillColor, double frame) {
        // Static fill colour at the frame; it also clears any gradient first, then creates the
        // fill or writes it with flag 8.
        Hd(properties);
        if(properties.getFillColor()==null) {
            properties.createFillColor(fillColor,frame);
            markChanged(true, 8);
        }
        else {
            setValueAt(properties.getFillColor(),fillColor, Layer.g0,frame, 8);
        }
    }

    public void Gd(AnimatableTextProperties textProperties, double frame) {
        // Nothing to remove when there is no fill colour.
        if(textProperties.getFillColor()==null) {
            return;
        }
        removeKeyframeAt(textProperties.getFillColor(),frame, 8);
    }

    public void be(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current fill, or the default fill. Turning it on
        // clears the gradient, then creates a default fill when missing or calls startAnimating.
        properties.setFillColorAnimated(animated);
        if(!animated){
            Integer fillColor=currentValue(properties.getFillColor());
            if(fillColor!=null){
                ie(properties, fillColor);
            }
            else{
                ie(properties, ColorDefaults.FILL_COLOR);
            }
        }
        else{
            Hd(properties);
            if(properties.getFillColor()==null) {
                je(properties, ColorDefaults.FILL_COLOR,frame);
            }
            else {
                startAnimating(properties.getFillColor(),frame, 8);
            }
        }
    }

    public boolean cd(AnimatableTextProperties properties) {
        return properties.isFillColorAnimated();
    }

    /**
     * Freezes an existing fill colour as a static value at the current keyframe time and clears
     * its animated flag. Ga, Ja and Ia call it before installing a gradient; null ranges and
     * ranges without fill are left alone.
     */
    public void sb(AnimatableTextProperties properties) {
        if(properties==null){
            return;
        }
        if(properties.getFillColor()==null){
            return;
        }
        properties.setFillColorAnimated(false);
        Integer integer = currentValue(properties.getFillColor());
        Integer defaultColor = integer!=null?integer:Integer.valueOf(ColorDefaults.FILL_COLOR);
        setValueAt(properties.getFillColor(),defaultColor, Layer.g0,getCurrentKeyframeTime(), 8);
    }

    // stroke color
    public int fc(AnimatableTextProperties properties){
        // Missing stroke colour reads as ColorDefaults.STROKE_COLOR.
        Integer value = currentValue(properties.getStrokeColor());
        if(value!=null){
            return value;
        }
        return ColorDefaults.STROKE_COLOR;
    }

    public List<Keyframe<Integer>> qc(AnimatableTextProperties properties){
        return Layer.keyframesOf(properties.getStrokeColor());
    }

    public Keyframe<Integer> wb(AnimatableTextProperties properties, double frame){
        return Layer.keyframeAt(properties.getStrokeColor(),frame);
    }

    public void fb(AnimatableTextProperties properties, int color, double frame) {
        gb( properties, color, frame, Interpolators.LINEAR);
    }

    public void gb(AnimatableTextProperties properties, int color, double frame, InterpolatorItem interpolatorItem) {
        // A stroke colour without width would draw nothing visible, so a width of one density unit
        // is created first. The width step goes through hb, which in turn makes sure a stroke
        // colour exists.
        if(properties.getStrokeWidth()==null){
            hb(properties,AppUtils.getDensity()*1.0F);
        }
        if(!properties.isStrokeColorAnimated()){
            Ke(properties, color);
            return;
        }
        if(properties.getStrokeColor()==null) {
            properties.createStrokeColor(color,frame);
            markChanged(true, 8);
        }
        else {
            putKeyframe(properties.getStrokeColor(),color,frame,interpolatorItem, Layer.g0, 8);
        }
    }

    public void Ke(AnimatableTextProperties properties, int strokeColor) {
        Le(properties, strokeColor,getCurrentKeyframeTime());
    }

    /**
     * Stroke colour is created or written at the frame, then a missing width is filled with one
     * density unit through Me.
     */
    public void Le(AnimatableTextProperties properties, int strokeColor, double frame) {
        if(properties.getStrokeColor()==null) {
            properties.createStrokeColor(strokeColor,frame);
            markChanged(true, 8);
        }
        else {
            setValueAt(properties.getStrokeColor(),strokeColor, Layer.g0,frame, 8);
        }
        if(properties.getStrokeWidth()==null) {
            Me(properties,AppUtils.getDensity()*1.0F);
        }
    }

    public void Rd(AnimatableTextProperties textProperties, double frame) {
        // Nothing to remove when there is no stroke colour.
        if(textProperties.getStrokeColor()==null){
            return;
        }
        removeKeyframeAt(textProperties.getStrokeColor(), frame, 8);
    }

    public void de(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current stroke colour, or the default. Turning it on
        // creates a default colour when missing or calls startAnimating.
        properties.setStrokeColorAnimated(animated);
        if(!animated){
            Integer strokeColor=currentValue(properties.getStrokeColor());
            if(strokeColor!=null){
                Ke(properties, strokeColor);
            }
            else{
                Ke(properties, ColorDefaults.STROKE_COLOR);
            }
        }
        else{
            if(properties.getStrokeColor()==null) {
                Le(properties, ColorDefaults.STROKE_COLOR,frame);
            }
            else {
                startAnimating(properties.getStrokeColor(),frame, 8);
            }
        }
    }

    public boolean fd(AnimatableTextProperties properties) {
        return properties.isStrokeColorAnimated();
    }

    public void Xd(AnimatableTextProperties properties) {
        // Clears only the colour; any stroke width is left in place.
        properties.clearStrokeColor();
        markChanged(true, 8);
    }

    // stroke width
    public float gc(AnimatableTextProperties properties){
        // Missing stroke width reads as 0.
        Float value = currentValue(properties.getStrokeWidth());
        if(value!=null){
            return value;
        }
        return 0;
    }

    public List<Keyframe<Float>> rc(AnimatableTextProperties properties) {
        return Layer.keyframesOf(properties.getStrokeWidth());
    }

    public Keyframe<Float> xb(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.getStrokeWidth(),frame);
    }

    public void Me(AnimatableTextProperties properties, float strokeWidth) {
        Ne(properties, strokeWidth,getCurrentKeyframeTime());
    }

    /**
     * hb writes at the current keyframe time and ib at a given frame; both use a linear
     * interpolator through jb.
     */
    public void hb(AnimatableTextProperties properties, float strokeWidth) {
        jb(properties, strokeWidth, getCurrentKeyframeTime(), Interpolators.LINEAR);
    }

    public void ib(AnimatableTextProperties properties, float strokeWidth, double frame) {
        jb(properties, strokeWidth, frame, Interpolators.LINEAR);
    }

    public void Ne(AnimatableTextProperties properties, float strokeWidth, double frame) {
        // Static stroke width: created and marked with Pb when missing, otherwise written with
        // flag 1. A missing colour is then given the default stroke colour, so width and colour
        // always come as a pair.
        vb();
        if(properties.getStrokeWidth()==null){
            properties.createStrokeWidth(strokeWidth,frame);
            Pb();
        }
        else {
            setValueAt(properties.getStrokeWidth(),strokeWidth, Layer.g0,frame, 1);
        }
        if(properties.getStrokeColor()==null) {
            Ke(properties,ColorDefaults.STROKE_COLOR);
        }
    }

    public void jb(AnimatableTextProperties properties, float strokeWidth, double frame, InterpolatorItem interpolatorItem) {
        // A missing stroke colour is created first at the frame. Static ranges are then redirected
        // to Ne; animated ones get a new width or a keyframe with flag 1.
        vb();
        if(properties.getStrokeColor()==null){
            Le(properties,ColorDefaults.STROKE_COLOR,frame);
        }

        if(!properties.isStrokeWidthAnimated()){
            Ne(properties, strokeWidth,frame);
            return;
        }

        if(properties.getStrokeWidth()==null) {
            properties.createStrokeWidth(strokeWidth,frame);
            Pb();
        }
        else {
            putKeyframe(properties.getStrokeWidth(),strokeWidth,frame,interpolatorItem, Layer.g0, 1);
        }
    }

    public void Sd(AnimatableTextProperties textProperties, double frame) {
        vb();
        if(textProperties.getStrokeWidth()==null){
            return;
        }
        removeKeyframeAt(textProperties.getStrokeWidth(),frame, 1);
    }

    public void ee(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current width, or one density unit. Turning it on
        // creates a width of one density unit when missing or calls startAnimating.
        vb();
        properties.setStrokeWidthAnimated(animated);
        if(!animated){
            Float strokeWidth=currentValue(properties.getStrokeWidth());
            if(strokeWidth!=null){
                Me(properties, strokeWidth);
            }
            else{
                Me(properties, AppUtils.getDensity()*1.0F);
            }
        }
        else{
            if(properties.getStrokeWidth()==null) {
                Ne(properties, AppUtils.getDensity()*1.0F,frame);
            }
            else {
                startAnimating(properties.getStrokeWidth(),frame, 1);
            }
        }
    }

    public boolean gd(AnimatableTextProperties properties) {
        return properties.isStrokeWidthAnimated();
    }

    public void Yd(AnimatableTextProperties properties){
        // Clears only the width; the stroke colour stays.
        properties.clearStrokeWidth();
        Pb();
    }

    // anchor

    public void ge(AnimatableTextProperties properties, boolean animated, double frame){
        // The transform is ensured before the anchor is read. Turning animation off freezes the
        // current anchor point, falling back to (0.5, 0.5, 0), the centre of the range; turning it
        // on calls startAnimating with oc flags.
        vb();
        properties.setAnchorAnimated(animated);
        properties.ensureTransform();
        if(!animated){
            Point3D value=currentValue(properties.getTransform().getAnchor()).getAnchorPoint();
            if(value!=null){
                he(properties, value, frame);
            }
            else{
                he(properties, new Point3D(0.5f,0.5f,0), frame);
            }
        }
        else{
            startAnimating(properties.getTransform().getAnchor(),frame,oc());
        }
    }

    public boolean hd(AnimatableTextProperties properties) {
        return properties.isAnchorAnimated();
    }

    public Point3D vc(AnimatableTextProperties properties) {
        // Without a transform the centre (0.5, 0.5, 0) is returned. Otherwise a clone is returned,
        // so the caller can change it without touching the stored anchor.
        if(properties.getTransform()==null){
            return new Point3D(0.5f,0.5f,0);
        }
        return currentValue(properties.getTransform().getAnchor()).getAnchorPoint().clone();
    }

    public List<Keyframe<AnchorPoint>> tc(AnimatableTextProperties properties) {
        if(properties.getTransform()!=null){
            return Layer.keyframesOf(properties.getTransform().getAnchor());
        }
        return null;
    }

    public Keyframe<AnchorPoint> yb(AnimatableTextProperties properties, double frame) {
        if(properties.getTransform()!=null){
            return Layer.keyframeAt(properties.getTransform().getAnchor(),frame);
        }
        return null;
    }

    public void Aa(AnimatableTextProperties properties, Point3D anchorPoint, double currentWorkProgress) {
        Ba(properties,anchorPoint,currentWorkProgress,Interpolators.LINEAR);
    }

    public void Fd(AnimatableTextProperties textProperties, double frame) {
        // Restarts the transform edit timer through Xe even when there is no transform to remove
        // from.
        vb();
        Xe();
        if(textProperties.getTransform()==null) {
            return;
        }
        removeKeyframeAt(textProperties.getTransform().getAnchor(),frame,oc());
    }

    /**
     * Timer for the current transform edit window; Xe cancels and replaces it.
     */
    public Timer w0;

    /**
     * True while a transform edit window is open; read through ed.
     */
    public boolean v0=false;

    // keeps v0 set until three seconds after the last transform edit
    public void Xe( ) {
        // An earlier timer is cancelled first, so only the latest edit's task clears the flag.
        Timer timer = this.w0;
        if(timer!=null){
            timer.cancel();
            this.w0=null;
        }
        v0=true;
        w0=new Timer();
        // java.util.Timer runs the task on its own thread; the reset is posted to the main thread
        // so v0 changes and Pb run there.
        w0.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        v0=false;
                        Pb();
                    }
                });

            }
        },3000L);
    }

    public void Ba(AnimatableTextProperties properties, Point3D anchorPoint3d, double frame, InterpolatorItem interpolatorItem) {
        // Static anchors go through he. For animated anchors the first character's matrix is
        // captured before and after the keyframe is written, and the shift between the two is
        // added to the stored anchor value.
        vb();
        if(!properties.isAnchorAnimated()){
            he(properties, anchorPoint3d, frame);
            return;
        }
        Wd();

        properties.ensureTransform();
        Xe();
        Matrix matrixBeforeChange = new Matrix();
        // The before matrix must be taken before putKeyframe, because Jc reads the renderer's
        // animator, which reflects the new anchor afterwards.
        Jc(properties, matrixBeforeChange);
        AnchorPoint commitValue = Gc(properties, frame);
        commitValue.setAnchorPoint(anchorPoint3d);
        putKeyframe(properties.getTransform().getAnchor(),commitValue,frame,interpolatorItem, Layer.g0, oc());
        Matrix matrixAfterChange = new Matrix();
        Jc(properties, matrixAfterChange);
        // The shift goes into the same AnchorPoint object that was just keyed, after the keyframe
        // was written.
        commitValue.addAdjustValue(Layer.originShift(matrixBeforeChange, matrixAfterChange));
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeAnchor"),
                l->l.g(this,properties, Layer.eTransformType.Anchor));
    }

    public void he(AnimatableTextProperties properties, Point3D anchorPoint3d, double frame) {
        // Static anchor at the given frame, with the same before-and-after matrix capture as Ba so
        // the origin shift is recorded on the anchor value.
        vb();
        Wd();
        properties.ensureTransform();
        Xe();

        Matrix matrixBeforeChange = new Matrix();
        Jc(properties, matrixBeforeChange);

        AnchorPoint rangeAnchor = Gc(properties, frame);
        rangeAnchor.setAnchorPoint(anchorPoint3d);
        setValueAt(properties.getTransform().getAnchor(), rangeAnchor,Layer.g0,frame,oc());

        Matrix matrixAfterChange = new Matrix();
        Jc(properties, matrixAfterChange);
        rangeAnchor.addAdjustValue(Layer.originShift(matrixBeforeChange, matrixAfterChange));
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeAnchor"),
                l->l.g(this,properties, Layer.eTransformType.Anchor));
    }

    // scale

    public void Fe(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current scale, or (1, 1, 1) when the range has no
        // transform. Turning it on creates the transform and calls startAnimating with oc flags.
        properties.setScaleAnimated(animated);
        vb();
        if(!animated){
            if(properties.getTransform()!=null){
                Ee(properties, currentValue(properties.getTransform().getScale()),frame);
                return;
            }
            Ee(properties, new Point3D(1,1,1),frame);
        }
        else{
            properties.ensureTransform();
            startAnimating(properties.getTransform().getScale(),frame,oc());
        }
    }

    public boolean td(AnimatableTextProperties properties) {
        return properties.isScaleAnimated();
    }

    public Point3D dc(AnimatableTextProperties properties) {
        // Without a transform the identity scale (1, 1, 1) is returned.
        if(properties.getTransform()!=null) {
            return currentValue(properties.getTransform().getScale());
        }
        else{
            return new Point3D(1.0F,1.0F,1.0F);
        }
    }

    public List<Keyframe<Point3D>> Oc(AnimatableTextProperties properties) {
        if(properties.getTransform()!=null) {
            return Layer.keyframesOf(properties.getTransform().getScale());
        }
        return null;
    }

    public Keyframe<Point3D> Kb(AnimatableTextProperties properties, double frame) {
        if(properties.getTransform()!=null) {
            return Layer.keyframeAt(properties.getTransform().getScale(),frame);
        }
        return null;
    }

    public void Ee(AnimatableTextProperties properties, Point3D scale3d, double currentWorkProgress) {
        // Static scale at the given progress with oc flags, followed by callback g with type
        // Scale.
        vb();
        properties.ensureTransform();
        Xe();

        properties.ensureTransform();
        setValueAt(properties.getTransform().getScale(),scale3d,Layer.g0,currentWorkProgress,oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeScale"),
                l->l.g(this,properties, Layer.eTransformType.Scale));
    }

    public void Za(AnimatableTextProperties properties, Point3D scale3d, double currentWorkProgress) {
        ab(properties,scale3d,currentWorkProgress,Interpolators.LINEAR);
    }

    public void ab(AnimatableTextProperties properties, Point3D scale3d, double frame, InterpolatorItem item) {
        // Static ranges go through Ee. Animated ones get a keyframe, then Wd is called before the
        // Scale callback.
        vb();
        if(!td(properties)){
            Ee(properties, scale3d, frame);
            return;
        }
        properties.ensureTransform();
        Xe();

        putKeyframe(properties.getTransform().getScale(),scale3d,frame,item,Layer.g0,oc());

        Wd();

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeScale"),
                l->l.g(this,properties, Layer.eTransformType.Scale));
    }

    public void Od(AnimatableTextProperties textProperties, double frame) {
        // vb runs before the transform check, so it runs even when nothing is removed.
        vb();
        if(textProperties.getTransform()==null) {
            return;
        }
        removeKeyframeAt(textProperties.getTransform().getScale(),frame,oc());
    }

    // rotation

    public void Be(AnimatableTextProperties properties, boolean animated, double frame){
        // The transform is ensured before reading. Turning animation off freezes the current
        // rotation, or a new Point3D when none; turning it on calls startAnimating with oc flags.
        vb();
        properties.setRotationAnimated(animated);
        properties.ensureTransform();
        if(!animated){
            Point3D rotation=currentValue(properties.getTransform().getRotation());
            if(rotation!=null){
                De(properties, rotation, frame);
            }
            else{
                De(properties, new Point3D(), frame);
            }
        }
        else{
            startAnimating(properties.getTransform().getRotation(),frame,oc());
        }
    }

    public boolean sd(AnimatableTextProperties properties) {
        return properties.isRotationAnimated();
    }

    public Point3D cc(AnimatableTextProperties properties) {
        // A missing transform or rotation yields a new Point3D.
        if(properties.getTransform()!=null) {
            Point3D rotation = currentValue(properties.getTransform().getRotation());
            if(rotation!=null){
                return rotation;
            }
        }
        return new Point3D();
    }

    public List<Keyframe<Point3D>> Nc(AnimatableTextProperties properties) {
        if(properties.getTransform()!=null) {
            return Layer.keyframesOf(properties.getTransform().getRotation());
        }
        return null;
    }

    public Keyframe<Point3D> Jb(AnimatableTextProperties properties, double frame) {
        if(properties.getTransform()!=null) {
            return Layer.keyframeAt(properties.getTransform().getRotation(),frame);
        }
        return null;
    }

    public void Ce(AnimatableTextProperties properties, Point3D rotation) {
        // Static rotation at the current keyframe time; De below is the same but at a caller-given
        // frame.
        vb();
        Xe();
        properties.ensureTransform();
        setValueAt(properties.getTransform().getRotation(),rotation,Layer.g0,getCurrentKeyframeTime(),oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeRotate"),
                l->l.g(this,properties, Layer.eTransformType.Rotate));
    }

    public void De(AnimatableTextProperties properties, Point3D rotation, double frame) {
        vb();
        Xe();
        properties.ensureTransform();
        setValueAt(properties.getTransform().getRotation(),rotation,Layer.g0,frame,oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeRotate"),
                l->l.g(this,properties, Layer.eTransformType.Rotate));
    }

    public void Xa(AnimatableTextProperties properties, Point3D rotation, double frame) {
        Ya(properties, rotation, frame, Interpolators.LINEAR);
    }

    public void Ya(AnimatableTextProperties properties, Point3D rotation, double frame, InterpolatorItem interpolatorItem) {
        // Static ranges go through Ce at the current keyframe time, so the frame argument is used
        // only when rotation is animated.
        vb();
        if(!properties.isRotationAnimated()){
            Ce(properties, rotation);
            return;
        }
        properties.ensureTransform();
        Xe();
        putKeyframe(properties.getTransform().getRotation(),rotation,frame,interpolatorItem,Layer.g0,oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeRotate"),
                l->l.g(this,properties, Layer.eTransformType.Rotate));
    }

    public void Nd(AnimatableTextProperties textProperties, double frame) {
        vb();
        if(textProperties.getTransform()==null) {
            return;
        }
        removeKeyframeAt(textProperties.getTransform().getRotation(),frame,oc());
    }

    // skew

    public void Je(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current skew only when one exists; with no skew value
        // nothing is written.
        vb();
        properties.setSkewAnimated(animated);
        properties.ensureTransform();
        if(!animated){
            SkewXY value=currentValue(properties.getTransform().getSkew());
            if(value!=null){
                He(properties, value);
            }
        }
        else{
            startAnimating(properties.getTransform().getSkew(),frame,oc());
        }
    }

    public boolean ud(AnimatableTextProperties properties) {
        return properties.isSkewAnimated();
    }

    public SkewXY ec(AnimatableTextProperties properties) {
        // Stored skew values are tangents and are converted to degrees here: a stored 1.0 gives
        // atan(1.0), which is 45 degrees.
        if(properties.getTransform()!=null) {
            SkewXY value2 = currentValue(properties.getTransform().getSkew());
            if (value2 != null) {
                double skewRotateXRad = Math.atan(value2.getXRotation());
                double skewRotateYRad = Math.atan(value2.getYRotation());
                double xAngle = Math.toDegrees(skewRotateXRad);
                double yAngle = Math.toDegrees(skewRotateYRad);
                return new SkewXY((float) xAngle, (float) yAngle);
            }
            return new SkewXY(0, 0);
        }
        return new SkewXY(0,0);
    }

    public List<Keyframe<SkewXY>> Pc(AnimatableTextProperties properties) {
        if(properties.getTransform()!=null) {
            return Layer.keyframesOf(properties.getTransform().getSkew());
        }
        return null;
    }

    public Keyframe<SkewXY> Lb(AnimatableTextProperties properties, double frame) {
        if(properties.getTransform()!=null) {
            return Layer.keyframeAt(properties.getTransform().getSkew(),frame);
        }
        return null;
    }

    /**
     * He writes the static skew at the current keyframe time; Ie at a given progress.
     */
    public void He(AnimatableTextProperties properties, SkewXY skew) {
        Ie(properties, skew, getCurrentKeyframeTime());
    }

    public void Ie(AnimatableTextProperties properties, SkewXY skew, double currentWorkProgress) {
        vb();
        properties.ensureTransform();

        Xe();
        setValueAt(properties.getTransform().getSkew(),skew,Layer.g0,currentWorkProgress,oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeSkew"),
                l->l.g(this,properties, Layer.eTransformType.Skew));
    }

    public void db(AnimatableTextProperties properties, float xAngle, float yAngle, double currentWorkProgress) {
        eb(properties, xAngle,yAngle,currentWorkProgress,Interpolators.LINEAR);
    }

    public void eb(AnimatableTextProperties properties, float xAngle, float yAngle, double frame, InterpolatorItem interpolatorItem) {
        // Angles in degrees become tangents before storage: 45 degrees becomes tan(pi / 4) = 1.0.
        // Angles near 90 degrees give very large tangents.
        vb();
        float sx = (float) Math.tan(Math.toRadians(xAngle));
        float sy = (float) Math.tan(Math.toRadians(yAngle));
        SkewXY skewXY = new SkewXY(sx, sy);
        if(!properties.isSkewAnimated()){
            He(properties, skewXY);
            return;
        }
        properties.ensureTransform();

        Xe();
        putKeyframe(properties.getTransform().getSkew(),skewXY,frame,interpolatorItem,Layer.g0,oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeSkew"),
                l->l.g(this,properties, Layer.eTransformType.Skew));
    }

    public void Qd(AnimatableTextProperties textProperties, double frame) {
        vb();
        if(textProperties.getTransform()==null) {
            return;
        }
        removeKeyframeAt(textProperties.getTransform().getSkew(),frame,oc());
    }

    // translate
    public void Se(AnimatableTextProperties properties, boolean animated, double frame) {
        // Turning animation off freezes the current translation, or (0, 0, 0) without a transform.
        // Turning it on calls startAnimating only if translation keyframes exist; otherwise a
        // static new Point3D is written at the frame.
        vb();
        properties.setPositionAnimated(animated);
        if(!animated){
            if(properties.getTransform()!=null) {
                Qe(properties, currentValue(properties.getTransform().getTranslate()));
            }
            else {
                Qe(properties, new Point3D(0, 0, 0));
            }
        }
        else{
            properties.ensureTransform();
            if(properties.getTransform().getTranslate()!=null&&properties.getTransform().getTranslate().keyframeCount()>0) {
                startAnimating(properties.getTransform().getTranslate(), frame, oc());
            }
            else{
                Re(properties, new Point3D(), frame);
            }
        }
    }

    public boolean vd(AnimatableTextProperties properties) {
        return properties.isPositionAnimated();
    }

    public Point3D ic(AnimatableTextProperties properties) {
        // Without a transform a new Point3D is returned.
        if(properties.getTransform()!=null) {
            return currentValue(properties.getTransform().getTranslate());
        }
        else{
            return new Point3D();
        }
    }

    public List<Keyframe<Point3D>> Rc(AnimatableTextProperties properties) {
        if(properties.getTransform()!=null) {
            return Layer.keyframesOf(properties.getTransform().getTranslate());
        }
        return null;
    }

    public Keyframe<Point3D> Nb(AnimatableTextProperties properties, double frame) {
        if(properties.getTransform()!=null) {
            return Layer.keyframeAt(properties.getTransform().getTranslate(),frame);
        }
        return null;
    }

    public void Qe(AnimatableTextProperties properties, Point3D point3d) {
        // Qe writes at the current keyframe time; Re at a given progress. Both dispatch g with
        // type Translate.
        Re(properties, point3d, getCurrentKeyframeTime());
    }

    public void Re(AnimatableTextProperties properties, Point3D translate, double currentWorkProgress) {
        vb();

        properties.ensureTransform();
        setValueAt(properties.getTransform().getTranslate(),translate,Layer.g0,currentWorkProgress,oc());

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeTranslate"),
                l->l.g(this,properties, Layer.eTransformType.Translate));
    }

    public void mb(AnimatableTextProperties properties, Point3D translate, double currentWorkProgress){
        nb(properties, translate, currentWorkProgress, Interpolators.LINEAR);
    }

    public void nb(AnimatableTextProperties properties, Point3D translate, double frame, InterpolatorItem interpolatorItem) {
        // Static ranges go through Re at the given frame. Animated ones get a keyframe, then Wd is
        // called before the Translate callback.
        vb();
        if(!properties.isPositionAnimated()){
            Re(properties, translate, frame);
            return;
        }
        properties.ensureTransform();
        putKeyframe(properties.getTransform().getTranslate(),translate,frame,interpolatorItem,Layer.g0,oc());

        Wd();

        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTransformChangeTranslate"),
                l->l.g(this,properties, Layer.eTransformType.Translate));
    }

    public void Ud(AnimatableTextProperties textProperties, double frame) {
        vb();
        if(textProperties.getTransform()==null) {
            return;
        }
        removeKeyframeAt(textProperties.getTransform().getTranslate(),frame,oc());
    }

    // tracking

    public void Ve(AnimatableTextProperties properties, boolean animated, double frame){
        // Turning animation off freezes the current tracking, or 0. Turning it on creates a static
        // 0 through Oe when none exists, else calls startAnimating with flag 1.
        vb();
        properties.setTrackingAnimated(animated);
        if(!animated){
            Float tracking=currentValue(properties.getTracking());
            if(tracking!=null){
                Oe(properties, tracking);
            }
            else{
                Oe(properties, 0.0F);
            }
        }
        else{
            if(properties.getTracking()==null) {
                Oe(properties, 0.0F);
            }
            else {
                startAnimating(properties.getTracking(),frame, 1);
            }
        }
    }

    public boolean wd(AnimatableTextProperties properties) {
        return properties.isTrackingAnimated();
    }

    public float hc(AnimatableTextProperties properties) {
        // Missing tracking reads as 0.
        Float value = currentValue(properties.getTracking());
        if(value!=null){
            return value;
        }
        return 0;
    }

    public List<Keyframe<Float>> Qc(AnimatableTextProperties properties) {
        return Layer.keyframesOf(properties.getTracking());
    }

    public Keyframe<Float> Mb(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.getTracking(),frame);
    }

    public void Pe(AnimatableTextProperties properties, float tracking, double frame) {
        // Static tracking: created with oc flags when missing, otherwise written at the frame,
        // then callback b.
        vb();
        if(properties.getTracking()==null) {
            properties.createTracking(tracking,frame);
            markChanged(true,oc());
        }
        else {
            setValueAt(properties.getTracking(),tracking, Layer.g0,frame,oc());
        }
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTrackingChange"),
                l->l.b(this,properties));
    }

    public void kb(AnimatableTextProperties properties, float tracking, double currentWorkProgress) {
        lb(properties, tracking, currentWorkProgress, Interpolators.LINEAR);
    }

    public void lb(AnimatableTextProperties properties, float tracking, double currentWorkProgress, InterpolatorItem interpolatorItem) {
        // Static ranges go through Pe. Animated ones get new tracking or a keyframe with oc flags,
        // then callback b.
        vb();
        if(!properties.isTrackingAnimated()){
            Pe(properties, tracking, currentWorkProgress);
            return;
        }
        if(properties.getTracking()==null) {
            properties.createTracking(tracking,currentWorkProgress);
            markChanged(true, oc());
        }
        else {
            putKeyframe(properties.getTracking(),tracking,currentWorkProgress,interpolatorItem, Layer.g0,oc());
        }
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeTrackingChange"),
                l->l.b(this,properties));
    }

    public void Oe(AnimatableTextProperties properties, float tracking) {
        Pe(properties, tracking, getCurrentKeyframeTime());
    }

    public void Td(AnimatableTextProperties textProperties, double frame) {
        // vb runs before the null check, so it runs even when nothing is removed.
        vb();
        if(textProperties.getTracking()==null){
            return;
        }
        removeKeyframeAt(textProperties.getTracking(),frame,oc());
    }

    // vertical space
    public void We(AnimatableTextProperties properties, boolean animated, double frame) {
        // Turning animation off freezes the current line spacing, or (0, 0). Turning it on creates
        // a static (0, 0) when none exists, else calls startAnimating.
        vb();
        properties.setVerticalSpaceAnimated(animated);
        if(!animated){
            PointF verticalSpace=currentValue(properties.getVerticalSpace());
            if(verticalSpace!=null){
                Te(properties,verticalSpace);
            }
            else{
                Te(properties,new PointF(0,0));
            }
        }
        else{
            if(properties.getVerticalSpace()==null) {
                Te(properties,new PointF(0,0));
            }
            else {
                startAnimating(properties.getVerticalSpace(),frame,oc());
            }
        }
    }

    public boolean xd(AnimatableTextProperties properties) {
        return properties.isVerticalSpaceAnimated();
    }

    public PointF jc(AnimatableTextProperties properties) {
        // Missing line spacing reads as a new (0, 0) point.
        PointF value = currentValue(properties.getVerticalSpace());
        if(value!=null){
            return value;
        }
        return new PointF(0,0);
    }

    public List<Keyframe<PointF>> Sc(AnimatableTextProperties properties) {
        return Layer.keyframesOf(properties.getVerticalSpace());
    }

    public Keyframe<PointF> Ob(AnimatableTextProperties properties, double frame) {
        return Layer.keyframeAt(properties.getVerticalSpace(),frame);
    }

    public void Te(AnimatableTextProperties properties, PointF verticalSpace) {
        Ue(properties, verticalSpace, getCurrentKeyframeTime());
    }

    public void Ue(AnimatableTextProperties properties, PointF verticalSpace, double frame) {
        // Static line spacing: created with oc flags when missing, otherwise written at the frame,
        // then callback a.
        vb();
        if(properties.getVerticalSpace()==null) {
            properties.createVerticalSpace(verticalSpace,frame);
            markChanged(true,oc());
        }
        else {
            setValueAt(properties.getVerticalSpace(),verticalSpace, Layer.g0,frame,oc());
        }
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeLineSpaceChange"),
                l->l.a(this,properties));
    }

    public void ob(AnimatableTextProperties properties, PointF verticalSpace, double frame) {
        pb(properties, verticalSpace, frame, Interpolators.LINEAR);
    }

    public void pb(AnimatableTextProperties properties, PointF verticalSpace, double frame, InterpolatorItem interpolatorItem) {
        // Static ranges go through Ue. Animated ones get a new value or a keyframe with oc flags,
        // then callback a.
        vb();
        if(!properties.isVerticalSpaceAnimated()){
            Ue(properties, verticalSpace, frame);
            return;
        }
        if(properties.getVerticalSpace()==null) {
            properties.createVerticalSpace(verticalSpace,frame);
            markChanged(true, oc());
        }
        else {
            putKeyframe(properties.getVerticalSpace(),verticalSpace,frame,interpolatorItem, Layer.g0, oc());
        }
        Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeLineSpaceChange"),
                l->l.a(this,properties));
    }

    public void Vd(AnimatableTextProperties textProperties, double frame) {
        vb();
        if(textProperties.getVerticalSpace()==null){
            return;
        }
        removeKeyframeAt(textProperties.getVerticalSpace(),frame,oc());
    }

    // gradient
    public void ke(AnimatableTextProperties properties, boolean animated, double frame){
        // Only the range's own flag changes; unlike the other toggles, no value is frozen and vb
        // is not called. me and le below behave the same for the gradient start and end.
        properties.setGradientColorAnimated(animated,frame);
    }

    public boolean jd(AnimatableTextProperties properties) {
        return properties.isGradientColorAnimated();
    }

    public GradientColor xc(AnimatableTextProperties properties) {
        // Null when the range has no gradient; the same holds for ac and bc below.
        if(properties.getGradient()!=null) {
            return properties.getGradient().getColor();
        }
        return null;
    }

    public List<Keyframe<GradientColor>> yc(AnimatableTextProperties properties) {
        if(properties.getGradient()==null) {
            return null;
        }
        return Layer.keyframesOf(properties.getGradient().colorValue);
    }

    public Keyframe<GradientColor> Ab(AnimatableTextProperties properties, double frame) {
        if(properties.getGradient()!=null) {
            return Layer.keyframeAt(properties.getGradient().colorValue,frame);
        }
        return null;
    }

    public Keyframe<GradientColor> Cd(AnimatableTextProperties properties, double frame) {
        // Removes a gradient colour keyframe with Tc flags; null when there is no gradient.
        if(properties.getGradient()!=null) {
            return removeKeyframeAt(properties.getGradient().colorValue,frame,Tc());
        }
        return null;
    }

    public void Ea(AnimatableTextProperties properties, GradientColor colors) {
        // A null colour removes the gradient through Hd; otherwise Ga writes it at the current
        // keyframe time.
        if(colors==null){
            Hd(properties);
            return;
        }
        Ga(properties,colors,getCurrentKeyframeTime(),Interpolators.LINEAR);
    }

    /**
     * Removes the range's gradient. If the range's path currently holds a TextGradientValue, the
     * path and its spacing animation go first through Pd; then the gradient is cleared and its
     * colour, start and end flags are reset at the current keyframe time.
     */
    public void Hd(AnimatableTextProperties properties) {
        if(properties.getGradient()==null) {
            return;
        }
        if(properties.getGradient()==null){
            return;
        }

        if(properties.getPath()!=null) {
            if(properties.getPath().getCurrentValue() instanceof TextGradientValue){
                Pd(properties);
            }
        }
        properties.clearGradient();
        properties.setGradientColorAnimated(false, getCurrentKeyframeTime());
        properties.setGradientEndAnimated(false,getCurrentKeyframeTime());
        properties.setGradientStartAnimated(false,getCurrentKeyframeTime());
    }

    public void Fa(AnimatableTextProperties properties, GradientColor gradientColor, double frame) {
        if(gradientColor==null){
            Hd(properties);
            return;
        }
        Ga(properties, gradientColor, frame, Interpolators.LINEAR);
    }

    public void Ga(AnimatableTextProperties properties, GradientColor gradientColor, double frame, InterpolatorItem interpolatorItem) {
        // Ze opens the range edit window and sb freezes any fill before the gradient is written.
        Ze(properties);
        sb(properties);
        if(properties.getGradient()==null) {
            // A new gradient runs from (0, 0) to (0, 1) and is passed to bb as the path shader, so
            // the range draws through the gradient.
            properties.createGradient(gradientColor,new PointF(0,0),new PointF(0,1),frame);
            bb(properties, properties.getGradient(), frame);
        }
        else {
            // The colour's animated flag picks a keyframe or a static value, both with Tc flags.
            if(properties.isGradientColorAnimated()) {
                putKeyframe(properties.getGradient().colorValue, gradientColor, frame, interpolatorItem, Layer.g0, Tc());
            }
            else{
                setValueAt(properties.getGradient().colorValue, gradientColor, Layer.g0, frame, Tc());
            }
        }
    }

    // gradient start

    public List<Keyframe<PointF>> Ac(AnimatableTextProperties properties) {
        if(properties.getGradient()==null) {
            return null;
        }
        return Layer.keyframesOf(properties.getGradient().startValue);
    }

    public PointF ac(AnimatableTextProperties properties) {
        if(properties.getGradient()!=null) {
            return properties.getGradient().getStartPoint();
        }
        return null;
    }

    public Keyframe<PointF> Cb(AnimatableTextProperties properties, double frame) {
        if(properties.getGradient()!=null) {
            return Layer.keyframeAt(properties.getGradient().startValue, frame);
        }
        return null;
    }

    public Keyframe<PointF> Ed(AnimatableTextProperties properties, double frame) {
        if(properties.getGradient()!=null) {
            return removeKeyframeAt(properties.getGradient().startValue,frame,Tc());
        }
        return null;
    }

    public void Ka(AnimatableTextProperties properties, PointF startValue, Double frame) {
        Ja(properties, startValue, frame, Interpolators.LINEAR);
    }

    public void Ja(AnimatableTextProperties properties, PointF startValue, double frame, InterpolatorItem interpolatorItem) {
        // Setting a start point on a range without a gradient creates one with a default two-stop
        // colour at positions 0 and 1, the given start and an end of (0, 1), then installs it as
        // the path shader.
        Ze(properties);
        if(properties.getGradient()==null) {
            sb(properties);

            GradientColor colorValue=new GradientColor(new float[]{0,1},new int[]{0xffffffff,0xff000000});
            properties.createGradient(colorValue,startValue,new PointF(0,1),frame);
            bb(properties, properties.getGradient(), frame);
            AppLogger.error("Layer","textgradietn is null");
            return;
        }

        // With a gradient present, the start's animated flag picks a keyframe or a static value.
        if(properties.isGradientStartAnimated()) {
            putKeyframe(properties.getGradient().startValue, startValue, frame, interpolatorItem, Layer.g0, Tc());
        }
        else{
            setValueAt(properties.getGradient().startValue, startValue, Layer.g0, frame, Tc());
        }

    }

    public void me(AnimatableTextProperties properties, boolean animated, double frame) {
        properties.setGradientStartAnimated(animated,frame);
    }

    public boolean ld(AnimatableTextProperties properties) {
        return properties.isGradientStartAnimated();
    }

    // gradient end
    public PointF bc(AnimatableTextProperties properties){
        if(properties.getGradient()!=null) {
            return properties.getGradient().getEndPoint();
        }
        return null;
    }

    public void Ha(AnimatableTextProperties properties, PointF endValue, double frame) {
        Ia(properties, endValue, frame, Interpolators.LINEAR);
    }

    public void Ia(AnimatableTextProperties properties, PointF endValue, double frame, InterpolatorItem interpolatorItem) {
        // Mirror of Ja for the end point: a missing gradient is created with start (0, 0) and the
        // given end.
        Ze(properties);
        if(properties.getGradient()==null) {
            sb(properties);

            GradientColor colorValue=new GradientColor(new float[]{0,1},new int[]{0xffffffff,0xff000000});
            properties.createGradient(colorValue,new PointF(0,0),endValue,frame);
            bb(properties, properties.getGradient(), frame);
            AppLogger.error("Layer","textgradietn is null");
            return;
        }
        if(properties.isGradientEndAnimated()) {
            putKeyframe(properties.getGradient().endValue, endValue, frame, interpolatorItem, Layer.g0, Tc());
        }
        else{
            setValueAt(properties.getGradient().endValue, endValue, Layer.g0, frame, Tc());
        }
    }

    public List<Keyframe<PointF>> zc(AnimatableTextProperties properties) {
        if(properties.getGradient()==null) {
            return null;
        }
        return Layer.keyframesOf(properties.getGradient().endValue);
    }

    public Keyframe<PointF> Bb(AnimatableTextProperties properties, double frame) {
        if(properties.getGradient()!=null) {
            return Layer.keyframeAt(properties.getGradient().endValue, frame);
        }
        return null;
    }

    public Keyframe<PointF> Dd(AnimatableTextProperties properties, double frame) {
        if(properties.getGradient()!=null) {
            return removeKeyframeAt(properties.getGradient().endValue, frame,Tc());
        }
        return null;
    }

    public void le(AnimatableTextProperties properties, boolean animated, double frame) {
        properties.setGradientEndAnimated(animated,frame);
    }

    public boolean kd(AnimatableTextProperties properties) {
        return properties.isGradientEndAnimated();
    }

    // path
    public void Ge(AnimatableTextProperties properties, com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation.ShaderCreator shaderCreator) {
        // Static path: when the range has none, it is created at the current keyframe time and its
        // animation is attached to the range's animator if the animator exists and has no
        // textSpacing yet. An existing path is written at the current keyframe time.
        if(properties.getPath()==null) {
            properties.createPath(shaderCreator,getCurrentKeyframeTime());
            TextAnimator textRangeAnimation = Fb(properties);
            if(textRangeAnimation!=null){
                // textSpacing is assigned and attached in one expression, so a later call sees it
                // set and only logs a warning.
                if (textRangeAnimation.textSpacing == null) {
                    textRangeAnimation.addAnimation(textRangeAnimation.textSpacing =(com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation) properties.getPath().createAnimation());
                    return;
                }
                DebugLog.warn("Layer","should not happen ,textRangeAnimation.verticalSpace must be null");
            }
            return;
        }
        setValueAt(properties.getPath(),shaderCreator,Layer.g0,getCurrentKeyframeTime(),1);
    }

    public void bb(AnimatableTextProperties properties, com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation.ShaderCreator shaderCreator, double frame) {
        cb(properties, shaderCreator, frame, Interpolators.LINEAR);
    }

    /**
     * Removes the range's path: the animator's spacing animation is removed first, then the path
     * is cleared and returned. A renderer must exist, because Fb returns null without one.
     */
    public ShaderAnimatable Pd(AnimatableTextProperties properties){
        TextAnimator textRangeAnimation = Fb(properties);
        textRangeAnimation.removeSpacingAnimation();
        ShaderAnimatable ret=properties.getPath();
        properties.clearPath();
        Pb();
        return ret;
    }

    public void cb(AnimatableTextProperties properties, com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation.ShaderCreator shaderCreator, double frame, InterpolatorItem interpolatorItem) {
        // Keyframed path: a missing path is created at the frame and attached as in Ge, then Pb
        // runs; an existing path gets a keyframe with flag 1.
        if(properties.getPath()==null) {
            properties.createPath(shaderCreator,frame);
            TextAnimator textRangeAnimation = Fb(properties);
            if(textRangeAnimation!=null){
                if (textRangeAnimation.textSpacing == null) {
                    textRangeAnimation.addAnimation(textRangeAnimation.textSpacing =(com.airbnb.lottie.animation.keyframe.ShaderKeyframeAnimation) properties.getPath().createAnimation());
                    Pb();
                    return;
                }
                DebugLog.warn("Layer","should not happen ,textRangeAnimation.shaderKeyFrameAnimation must be null");
            }
            return;
        }
        putKeyframe(properties.getPath(),shaderCreator,frame,interpolatorItem, Layer.g0, 1);
    }

    public AnimatableTextProperties Xb() {
        // Null without a renderer. When the renderer's M1 returns null, a new range over 0..100
        // with state 0 is created and registered; otherwise the range with that id is returned, or
        // null if q0 lacks it.
        TextRenderLayer mediaLayer=(TextRenderLayer)getRenderer();
        if(mediaLayer!=null){
            Long rangeId=mediaLayer.M1();
            if(rangeId==null){
                return Qa(0,100,0);
            }
            AnimatableTextProperties range=Eb(rangeId.longValue());
            return range;
        }
        return null;
    }

    public boolean ub(AnimatableTextProperties properties){
        // Checks membership by equals against the live list; a null list yields false.
        List<AnimatableTextProperties> ranges = this.q0;
        return ranges != null && ranges.contains(properties);
    }

    /**
     * Timer for the current range edit window; Ze replaces it on each call.
     */
    public Timer u0;

    // marks the range as being edited until four seconds after the last edit
    public void Ze(AnimatableTextProperties textProperties){
        Timer timer = this.u0;
        if(timer!=null){
            timer.cancel();
        }
        // The range is enabled at once; disabling waits four seconds after the latest call.
        textProperties.setRangeEnabled(true);
        final Timer newTimer=new Timer();
        u0=newTimer;
        u0.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // A task from an older timer may already be posted when a newer edit
                        // starts; comparing with u0 stops it from disabling the range early.
                        if(u0!=newTimer){
                            return;
                        }
                        textProperties.setRangeEnabled(false);
                        vb();
                        Pb();
                        u0=null;
                    }
                });
            }
        },4000L);
    }

    public void Ye(AnimatableTextProperties properties) {
        // Only with a renderer: the range returned by the renderer's L1 is disabled, v2 gets the
        // new id, callback e is dispatched and Pb runs.
        TextRenderLayer mediaLayer=(TextRenderLayer)getRenderer();
        if (mediaLayer != null) {
            AnimatableTextProperties current=mediaLayer.L1();
            if(current!=null){
                current.setRangeEnabled(false);
            }
            mediaLayer.v2(properties.getId());

            Cc().dispatch(Layer.dispatchKey(properties,"onTextRangeVisibleChange"),
                    l->l.e(this,properties));
            Pb();
        }
    }

    public void vb() {
        // Forwards to Wd; most edits call it before changing values.
        Wd();
    }

    public boolean ed() {
        // Reports whether a transform edit window opened by Xe is still running.
        return v0;
    }

    /**
     * The copy gets the document size, then copySettingsTo fills in all state.
     */
    @Override
    public Layer clone() {
        // The copy is sized from the document's bounds, so o0 must be non-null; copySettingsTo
        // then fills in the rest.
        MySize size = o0.getBoundsSize();
        TextLayer target = new TextLayer(composition, getContainerParent(), size);
        copySettingsTo(target);
        return target;
    }

    @Override
    public void copySettingsTo(Layer targetLayer) {
        super.copySettingsTo(targetLayer);
        TextLayer target=(TextLayer)targetLayer;
        target.o0=(DocumentValue) this.o0.copy(target.a);
        target.Bc().animateState=Bc().animateState;
        target.Bc().setAntiAliasing(bd());
        // Zd is skipped on the target when the JSON already matches; otherwise it clears the
        // target's motion cache and bumps its counter.
        target.Zd(pc());
        SpatialTextUtils.write(target,SpatialTextUtils.readRaw(this));
        target.Bc().addStaticProperty("text_on_motion_path",nd());
        target.Bc().addStaticProperty("text_motion_path_rotate",md());
        // The thick flag is copied only when set, so an unset source keeps the target's default
        // from dd.
        Boolean thick = (Boolean) Bc().getStaticObjectProperty("paint_flag_on_thick", Boolean.class);
        if(thick!=null){
            target.Bc().addStaticProperty("paint_flag_on_thick",thick);

        }
        // When the state has a border state, the matching mesh field must be non-null, since it is
        // copied without a null check.
        if(Bc().backBorderState!=null){
            target.s0=s0.copyWithLayer(target,new MeshItem(1,target));
            target.Bc().setBackBorderTexture(target.s0);
        }
        if(Bc().frontBorderState!=null){
            target.r0 =r0.copyWithLayer(target,new MeshItem(0,target));
            target.Bc().setFrontBorderTexture(target.r0);
        }

        // Ranges are copied under the source's q0 lock and added to the target list and state.
        synchronized (q0) {
            for (AnimatableTextProperties range:q0) {
                AnimatableTextProperties cloned=range.copyForLayer(targetLayer);
                target.q0.add(cloned);
                target.Bc().addTextProperties(cloned);
                // A copied gradient is also installed as the copy's path shader through Ge,
                // matching how Ga installs gradients.
                if (cloned.getGradient() != null) {
                    target.Ge(cloned, cloned.getGradient());
                }
            }
        }
        target.Zc();
    }

    public synchronized String pc() {
        // Raw stored motion JSON, or null when none is stored; it never reflects a preview.
        return (String) Bc().getStaticObjectProperty("text_motion_v1", String.class);
    }

    public synchronized TextMotions2 Dc() {
        // Copy of the stored motion, ignoring any preview, so the caller can edit it freely.
        return yd().copy();
    }

    public synchronized TextMotions2 Ec() {
        // The preview from pe takes precedence; otherwise the stored motion parsed by yd is
        // returned.
        TextMotions2 pending = i0;
        if (pending != null) {
            return pending;
        }
        return yd();
    }

    public final TextMotions2 yd() {
        // Re-parses only when the cache is empty or the stored JSON differs from k0. Stored null
        // means a new default TextMotions2; a parse result of null throws IllegalArgumentException
        // and leaves the cache unchanged.
        String motionJson = (String) Bc().getStaticObjectProperty("text_motion_v1", String.class);
        if (j0 == null || !Objects.equals(motionJson, k0)) {
            TextMotions2 motion;
            if (motionJson == null) {
                motion = new TextMotions2();
            } else {
                motion = JSON.parseObject(motionJson, TextMotions2.class);
            }
            if (motion == null) {
                throw new IllegalArgumentException("Invalid saved text motion configuration");
            }
            j0 = motion;
            k0 = motionJson;
        }
        return j0;
    }

    public static TextMotions2 rb(TextMotions2 motion) {
        // Null input throws. The validated object is a copy, so later changes to the caller's
        // object do not reach the layer; any validation error list is thrown as the exception
        // message.
        if (motion == null) {
            throw new IllegalArgumentException("Missing text motion configuration");
        }
        TextMotions2 copy = motion.copy();
        List<String> errors = copy.validate();
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(errors.toString());
        }
        return copy;
    }

    public long Fc() {
        // Counter bumped on each motion change; compare two readings to detect a change.
        return l0;
    }

    public void Zd(String motionJson) {
        // Unchanged JSON returns without side effects. Otherwise the JSON is stored, or removed
        // for null, the cache is cleared for yd to rebuild, and the counter is bumped.
        synchronized (this) {
            if (Objects.equals(pc(), motionJson)) {
                return;
            }
            if (motionJson == null) {
                Bc().removeStaticProperty("text_motion_v1");
            } else {
                Bc().addStaticProperty("text_motion_v1", motionJson);
            }
            j0 = null;
            k0 = null;
            ++l0;
        }
        // ad runs outside the lock so renderer and content notifications are not made while
        // holding this instance's monitor.
        ad(true);
    }

    public void ne(TextMotions2 motion) {
        // Validation and the compatibility check run before any state change, so a thrown
        // exception leaves the layer untouched. The checked copy is cached with its JSON, so yd
        // does not parse it again.
        TextMotions2 checked = rb(motion);
        TextMotionCompatibility.requireCompatible(this, checked, Bc().enable3D);
        String motionJson = JSON.toJSONString(checked);
        synchronized (this) {
            if (Objects.equals((String) Bc().getStaticObjectProperty("text_motion_v1", String.class), motionJson)) {
                return;
            }
            Bc().addStaticProperty("text_motion_v1", motionJson);
            j0 = checked;
            k0 = motionJson;
            ++l0;
        }
        ad(true);
    }

    public void pe(TextMotions2 motion) {
        // Preview only: the motion is validated and checked like ne but not stored in the state,
        // and ad(false) reports the content as not changed.
        TextMotions2 checked = rb(motion);
        TextMotionCompatibility.requireCompatible(this, checked, Bc().enable3D);
        synchronized (this) {
            i0 = checked;
            ++l0;
        }
        ad(false);
    }

    public void tb() {
        // Does nothing when no preview is active; otherwise drops the preview and its model and
        // bumps the counter.
        synchronized (this) {
            if (i0 == null) {
                return;
            }
            i0 = null;
            m0 = null;
            ++l0;
        }
        ad(false);
    }

    public final void ad(boolean changed) {
        // Calls Wd first, then markContentChanged with flag 1 and the given changed value.
        Wd();
        markContentChanged(changed, 1);
    }

    @Override
    public synchronized Model3DLayer getModel3D() {
        // While a preview is active and h0 is null, a model is built once from a clone of the
        // state and advanced with a on every call; otherwise the base model is returned.
        if (h0 == null && i0 != null) {
            if (m0 == null) {
                m0 = new Model3DLayer(this, composition.e, Bc().clone());
            }
            m0.a(getCurrentProgress());
            return m0;
        }
        return super.getModel3D();
    }

    public boolean id() {
        // Tests the lowest bit of the animate state; Ma uses it to choose keyframed document
        // edits.
        return (Bc().animateState & 1L) != 0L;
    }

    public MeshItem mc(){
        // Returns the front border mesh, creating type 0 and registering it with the state on
        // first use.
        MeshItem front = this.r0;
        if(front !=null){
            return front;
        }
        this.r0 =new MeshItem(0,this);
        Bc().setFrontBorderTexture(this.r0);
        return this.r0;
    }

    public boolean Wc() {
        // False when there is no front mesh or its draw type is invalid; Vc below is the same for
        // the back mesh.
        MeshItem front = this.r0;
        return front != null && !front.isInvalidDrawType();
    }

    public MeshItem lc(){
        // Returns the back border mesh, creating type 1 and registering it with the state on first
        // use.
        MeshItem back = this.s0;
        if(back !=null){
            return back;
        }
        this.s0 =new MeshItem(1,this);
        Bc().setBackBorderTexture(this.s0);
        return this.s0;
    }

    public boolean Vc() {
        MeshItem back = this.s0;
        return back != null && !back.isInvalidDrawType();
    }

    public boolean dd(){
        // Defaults to true when the flag was never stored.
        Boolean b = (Boolean) Bc().getStaticObjectProperty("paint_flag_on_thick",Boolean.class);
        if(b!=null){
            return b;
        }
        return true;
    }

    public void ce(boolean thick) {
        // The content is marked changed only when addStaticProperty reports that the stored value
        // changed; oe and qe below follow the same rule with flag 16.
        if (Bc().addStaticProperty("paint_flag_on_thick", thick)) {
            markContentChanged(true, 1);
        }
    }

    public boolean md() {
        // md and nd read false when their flag was never stored.
        return Boolean.TRUE.equals(Bc().getStaticObjectProperty("text_motion_path_rotate", Boolean.class));
    }

    public void oe(boolean rotate) {
        if (Bc().addStaticProperty("text_motion_path_rotate", rotate)) {
            markContentChanged(true, 16);
        }
    }

    public boolean nd() {
        return Boolean.TRUE.equals(Bc().getStaticObjectProperty("text_on_motion_path", Boolean.class));
    }

    public void qe(boolean onPath) {
        if (Bc().addStaticProperty("text_on_motion_path", onPath)) {
            markContentChanged(true, 16);
        }
    }

    public void Wd() {
        // Calls the renderer's p2 when a renderer exists, and does nothing otherwise.
        TextRenderLayer mediaLayer=(TextRenderLayer) getRenderer();
        if(mediaLayer!=null){
            mediaLayer.p2();
        }
    }

    public void we(boolean bVisible) {
        // The renderer's u2 is called only when a renderer exists, but Pb runs either way.
        TextRenderLayer mediaLayer=(TextRenderLayer)getRenderer();
        if(mediaLayer!=null){
            mediaLayer.u2(bVisible);
        }
        Pb();
    }

    @Nullable
    public DocumentValue sc() {
        return o0;
    }

    public Point3D uc(AnimatableTextProperties properties){
        // Turns the range's normalized anchor into pixels inside the range's character bounds. The
        // range must have a transform, or getTransform returns null and the call fails.
        AnchorPoint anchorPoint = currentValue(properties.getTransform().getAnchor());
        Point3D value = anchorPoint.getAnchorPoint();

        TextRenderLayer mediaLayer = (TextRenderLayer) getRenderer();
        Rect range = Wb(properties);
        if(mediaLayer==null){
            // Without a renderer: anchor (0.5, 0.5, 0) on bounds left 10, top 20, 100 by 40 gives
            // (60, 40, 0). Z is scaled by the width.
            Point3D ret=new Point3D(value.x*range.width()+range.left,value.y*range.height()+range.top
                    ,value.z*range.width());
            return ret;
        }
        else{
            TextAnimator textAnimation = mediaLayer.u1(properties.getId());
            Matrix matrix=new Matrix();
            DocumentData data = mediaLayer.J1();
            int start = Ad(textAnimation.getRangeSelector().getStartClamped(), data.text.length());
            if (start < data.text.length()) {
                Pair<Integer, Integer> percentageRange = data.index2percentagerange.get(start);
                // The first character's transform is applied only when that character is in range;
                // otherwise the matrix stays identity and the untransformed bounds are used below.
                if(textAnimation.isCharacterInRange(start,data.text.length())) {
                    textAnimation.transformCharacter(null, matrix, null, data, start, percentageRange.first, percentageRange.second);
                }
                // With a non-identity matrix, x and y use the mapped bounds while z still scales
                // by the unmapped width.
                if(matrix.isIdentity()==false){
                    RectF rectF=new RectF(range);
                    matrix.mapRect(rectF);
                    Point3D ret=new Point3D(value.x*rectF.width()+rectF.left, value.y*rectF.height()+rectF.top
                            ,value.z*range.width());
                    return ret;
                }
            }

            Point3D ret=new Point3D(value.x*range.width()+range.left,value.y*range.height()+range.top
                    ,value.z*range.width());
            return ret;
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Maps between pixels and coordinates normalized to the layer bounds. For example, with a
     * width of 200, 0.5 maps to 100 pixels and back. The size is read from getLayerRect on each call.
     */
    public class LayerSizeKeyframeContext extends com.airbnb.lottie.animation.keyframe.AbstractKeyframeContext {

        @Override
        public float toNormalizedZ(float c) {
            // Z passes through unchanged in both directions, unlike x and y.
            return c;
        }

        @Override
        public float toNormalizedY(float ySize) {
            // A zero height or width gives Infinity or NaN from float division, not an exception.
            return ySize / getSize().height;
        }

        @Override
        public float toNormalizedX(float xSize) {
            return xSize / getSize().width;
        }

        @Override
        public MySize getSize() {
            // A new MySize is built from the current layer rect on every call, so sizes follow
            // resizes immediately.
            RectF ret = TextLayer.this.getLayerRect();
            return new MySize(ret.width(), ret.height());
        }

        @Override
        public float toPixelY(float ySize) {
            return ySize * getSize().height;
        }

        @Override
        public float toPixelX(float xSize) {
            return xSize * getSize().width;
        }

        @Override
        public float toPixelZ(float c) {
            return c;
        }
    }
}
