/*
 * Builds and renders an extruded 3D model for a layer. It keeps twelve face entries, a background
 * (draw number 1) and a foreground (draw number 2) for each of six mesh ids, along with a
 * thickness animatable and per-face plus global material settings. The constructors fill the faces
 * from saved texture states or from defaults, and register every face state, the thickness and the
 * materials in the LayerState returned by getLayerState(). a(progress) advances all of these
 * animations, and the render methods turn a face's colour, gradient or layer texture into a
 * bitmap; renderFacePair combines the two entries of one mesh. Many accessors read faces by
 * position, so the list must stay sorted by mesh id and then draw number, with both entries of
 * every mesh present.
 */
package app.data;

import app.animation.animatable.FloatAnimatable;
import app.animation.animatable.PointFAnimatable;
import app.animation.wrap.TextMotionCompatibility;
import app.async.Predicate;
import app.config.MakerHub;
import app.render.MeshPartTexture;
import app.render.PartTexture;
import app.render2.ModelBuffersKt;
import app.util2.ActionDispatcher;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import analytics.BitmapPool;
import analytics.PerfRegistry;
import analytics.PerfTracker;

import animation.keyframe.RenderFlagsZero;
import animation.keyframe.WorldCoordinates;

import com.airbnb.lottie.animation.keyframe.FloatKeyframeAnimation;
import com.airbnb.lottie.animation.keyframe.PointFKeyframeAnimation;
import com.airbnb.lottie.model.content.GradientColor;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.ExtrudableLayer;
import com.airbnb.lottie.persist.AnimatableState;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.persist.KeyframeState;
import com.airbnb.lottie.persist.LayerState;
import com.airbnb.lottie.persist.MaterialObject;
import com.airbnb.lottie.persist.MaterialObjectState;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.facebook.common.internal.Preconditions;
import com.elrirel.R;
import com.elrirel.data.MySize;

import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import layout.ae.effects.MeshTextureState;

/**
 * Serves as the layer's Model3DHost: the overrides below supply the clip list, the clip event
 * stream, the per-mesh track angles and progress updates.
 */
public class Model3DLayer implements Layer.Model3DHost {

    /**
     * Key under which the thickness animatable state is stored in the layer state, both when it is
     * converted from a legacy float and when it is created fresh.
     */
    public static final String THICKNESS_NAME = "thick";

    /**
     * Stacks two bitmaps and avoids allocating when it can. If either side is null the other is
     * returned as is, and if both are the same instance below is returned. Otherwise a pooled
     * bitmap the size of below is filled with below and then above, both drawn at the origin
     * without scaling, so any part of above that extends past below's size is cut off.
     */
    public Bitmap mergeBitmaps(Bitmap below, Bitmap above) {
        if (above == null && below == null) {
            return null;
        }
        if (below == null) {
            return above;
        }
        // Returning below for the same instance avoids drawing a bitmap onto a copy of itself.
        if (above == null || above == below) {
            return below;
        }
        Bitmap result = BitmapPool.obtainArgb8888(below.getWidth(), below.getHeight());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(below, 0, 0, BitmapUtils.noFilterPaint);
        canvas.drawBitmap(above, 0, 0, BitmapUtils.noFilterPaint);
        return result;
    }

    /**
     * Single-entry gradient cache shared by renderFace and renderFaceMesh; getLinearGradient
     * reuses it only when the colour and both pixel endpoints match the last request.
     */
    public LinearGradient cachedGradient;
    public GradientColor cachedGradientColor;
    public PointF cachedGradientStart;
    public PointF cachedGradientEnd;

    /**
     * Created lazily by the get*Renderer methods, each bound to the faces index where its side's
     * pair starts (0, 2, 4, 6, 8, 10), and reused on later calls.
     */
    public MeshPartTexture frontRenderer, backRenderer, topRenderer, bottomRenderer, leftRenderer, rightRenderer;
    public LayerState layerState;

    /**
     * All twelve face entries, sorted by mesh id and then draw number, so mesh m sits at positions
     * 2m and 2m+1. The is*FaceActive, is*FaceAnimated and *FaceSize methods and renderFacePair
     * depend on this order.
     */
    public List<MeshItem> faces = new ArrayList<>();
    /**
     * Holds only the front and back pairs (mesh ids 0 and 1); getClips() returns this list while
     * thickness is absent or static and sums to zero, so the side faces are not drawn for a flat
     * layer.
     */
    public List<MeshItem> visibleFaces = new ArrayList<>();
    public ExtrudableLayer layer;
    public PointFAnimatable thicknessAnimatable;
    public PointFKeyframeAnimation thicknessAnimation;
    /**
     * One material per index 0 to 5; the constructors fill every slot through
     * ensureMaterialObject, and a() then reads each slot without a null check.
     */
    public MaterialObject[] faceMaterials = new MaterialObject[6];
    public MaterialObject materialObject = new MaterialObject();
    /**
     * Marker image drawn at a layer's anchor in editing previews; built once by getAnchorBitmap
     * and rebuilt only after it has been recycled.
     */
    public Bitmap anchorBitmap;

    /**
     * Restores a model from saved data. Thickness is rebuilt from its animatable state, faces are
     * matched to the saved texture states or recreated per missing slot, and materials are bound
     * to layer state. Without any texture states, the twelve default faces are built instead.
     */
    public Model3DLayer(Layer layer, Context ctx, AnimatableState thickness, AnimatableState material, List<MeshTextureState> textureList) {
        this.layer = (ExtrudableLayer) layer;
        // The Context argument is replaced by the current activity, so string lookups below never
        // use the caller's context.
        ctx = MakerHub.getCurrentActivity();
        if (thickness != null) {
            // A Float default marks an older single-value thickness; it is converted to a point
            // and its new state is registered under THICKNESS_NAME so the converted form is what
            // gets saved.
            if(thickness.defaultValue instanceof Float){
                thicknessAnimatable= convertLegacyThickness(thickness);
                getLayerState().addAnimatableState(THICKNESS_NAME, thicknessAnimatable.getState());
            }else{
                thicknessAnimatable = new PointFAnimatable(layer.a, thickness);
            }
            // The animation is moved straight to the layer's current progress so getThicknessSum
            // and getClips see the right value before the first a() call.
            thicknessAnimation = (PointFKeyframeAnimation) thicknessAnimatable.createAnimation();
            thicknessAnimation.setProgress(layer.getCurrentProgress());
        }
        // Each saved state becomes a face unless an equal state has already produced one; such
        // repeats are collected and later removed from the layer state, so every texture is stored
        // once.
        if (textureList != null && textureList.size() >= 1) {
            List<MeshTextureState> toDelete = new ArrayList<>();
            for (MeshTextureState state : textureList) {
                int idx = ListUtils.indexOf(faces, new Predicate<Boolean, MeshItem>() {
                    @Override
                    public Boolean Func1(MeshItem arg) {
                        return arg.state.equals(state);
                    }
                });
                if (idx >= 0) {
                    toDelete.add(state);
                    continue;
                }
                MeshItem item = new MeshItem(layer.getComposition(), this.layer, state);
                faces.add(item);
            }
            // Removal happens after the loop so the iteration over textureList is not disturbed.
            if (toDelete.size() > 0) {
                for (MeshTextureState textureState : toDelete) {
                    layer.getLayerState().removeMeshTexture(textureState);
                }
            }
            // Each of the twelve (mesh id, draw number) slots below follows the same pattern: a
            // slot missing from the saved states gets a new default face that is also registered
            // in the layer state, while a slot that was found only has its display name refreshed
            // from resources.
            MeshItem bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 0 && item.state.drawNo == 1;
            });
            // New front and back entries also go into visibleFaces, the list getClips returns for
            // a flat layer.
            if (bg == null) {
                bg = new MeshItem(0, this.layer);
                setFrontFaceBackground(ctx, bg);
                faces.add(bg);
                visibleFaces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.frontfacebg);
                visibleFaces.add(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 0 && item.state.drawNo == 2;
            });
            if (bg == null) {
                bg = new MeshItem(0, this.layer);
                setFrontFaceForeground(ctx, bg);
                faces.add(bg);
                visibleFaces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.frontfacefg);
                visibleFaces.add(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 1 && item.state.drawNo == 1;
            });
            if (bg == null) {
                bg = new MeshItem(1, this.layer);
                setBackFaceBackground(ctx, bg);
                faces.add(bg);
                visibleFaces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.backfacebg);
                visibleFaces.add(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 1 && item.state.drawNo == 2;
            });
            if (bg == null) {
                bg = new MeshItem(1, this.layer);
                setBackFaceForeground(ctx, bg);
                faces.add(bg);
                visibleFaces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.backfacefg);
                visibleFaces.add(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 2 && item.state.drawNo == 1;
            });
            if (bg == null) {
                bg = new MeshItem(2, this.layer);
                setTopFaceBackground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.topfacebg);
                // Top, bottom, left and right entries are never added to visibleFaces; for a
                // loaded one the matching on*FaceLoaded hook runs, which is empty in this class.
                onTopFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 2 && item.state.drawNo == 2;
            });
            if (bg == null) {
                bg = new MeshItem(2, this.layer);
                setTopFaceForeground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.topfacefg);
                onTopFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 3 && item.state.drawNo == 1;
            });
            if (bg == null) {
                bg = new MeshItem(3, this.layer);
                setBottomFaceBackground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.bottomfacebg);
                onBottomFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 3 && item.state.drawNo == 2;
            });
            if (bg == null) {
                bg = new MeshItem(3, this.layer);
                setBottomFaceForeground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.bottomfacefg);
                onBottomFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 4 && item.state.drawNo == 1;
            });
            if (bg == null) {
                bg = new MeshItem(4, this.layer);
                setLeftFaceBackground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.leftfacebg);
                onLeftFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 4 && item.state.drawNo == 2;
            });
            if (bg == null) {
                bg = new MeshItem(4, this.layer);
                setLeftFaceForeground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.leftfacefg);
                onLeftFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 5 && item.state.drawNo == 1;
            });
            if (bg == null) {
                bg = new MeshItem(5, this.layer);
                setRightFaceBackground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.rightfacebg);
                onRightFaceLoaded(bg);
            }

            bg = ListUtils.find(faces, item -> {
                return item.state.meshId == 5 && item.state.drawNo == 2;
            });
            if (bg == null) {
                bg = new MeshItem(5, this.layer);
                setRightFaceForeground(ctx, bg);
                faces.add(bg);
                getLayerState().addMeshTexture(bg.state);
            } else {
                bg.state.showName = ctx.getString(R.string.rightfacefg);
                onRightFaceLoaded(bg);
            }
            // Sorting puts the pair of every mesh at positions 2m and 2m+1, whatever order the
            // saved states arrived in; both lists use the same key.
            Collections.sort(faces, new Comparator<MeshItem>() {
                @Override
                public int compare(MeshItem o1, MeshItem o2) {
                    int meshId1 = o1.state.meshId;
                    int meshId2 = o2.state.meshId;
                    if (meshId1 != meshId2) {
                        return Integer.compare(meshId1, meshId2);
                    }
                    int draw1 = o1.state.drawNo;
                    int draw2 = o2.state.drawNo;
                    return Integer.compare(draw1, draw2);
                }
            });
            Collections.sort(visibleFaces, new Comparator<MeshItem>() {
                @Override
                public int compare(MeshItem o1, MeshItem o2) {
                    int meshId1 = o1.state.meshId;
                    int meshId2 = o2.state.meshId;
                    if (meshId1 != meshId2) {
                        return Integer.compare(meshId1, meshId2);
                    }
                    int draw1 = o1.state.drawNo;
                    int draw2 = o2.state.drawNo;
                    return Integer.compare(draw1, draw2);
                }
            });
            // Saved angles are applied again through the setters with animate false, so each
            // mesh's static and dynamic entries both end up holding the stored range.
            for (MeshTextureState texture : textureList) {
                setTrackEnd(texture.meshId, texture.maxAngle, false);
                setTrackStart(texture.meshId, texture.minAngle, false);
            }
        } else {
            createDefaultFaces(ctx);
        }
        // Every per-face slot and then the global material (-1) is bound to its saved or new
        // state, so a() can advance all material animations.
        for (int i = 0; i < faceMaterials.length; i++) {
            ensureMaterialObject(i);
        }
        ensureMaterialObject(-1);
    }


    /**
     * Convenience constructor with no override state: states go to layer.getLayerState() and the
     * layer's update listener is registered.
     */
    public Model3DLayer(ExtrudableLayer layer, Context ctx) {
        this(layer, ctx, null);
    }

    /**
     * When layerState is given, states are written to it instead of layer.getLayerState(), the passed Context
     * is used, and no update listener is registered on the layer.
     */
    public Model3DLayer(ExtrudableLayer layer, Context ctx, LayerState layerState) {
        this.layer = layer;
        this.layerState = layerState;
        // The caller's Context is used only when an override state is given; otherwise the current
        // activity is used.
        ctx = layerState == null ? MakerHub.getCurrentActivity() : ctx;
        createDefaultFaces(ctx);
        for (int i = 0; i < faceMaterials.length; i++) {
            ensureMaterialObject(i);
        }
        ensureMaterialObject(-1);
        // With an override state the model is detached from the layer, so no time listener is
        // added.
        if (layerState != null) {
            return;
        }
        // All four callbacks go to the same hook, so any of these layer events leads to
        // onLayerUpdated.
        layer.getTimeListeners().add(new Layer.c0_2() {
            @Override
            public void a(Layer layer, double time) {
                onLayerUpdated();
            }

            @Override
            public void b(Layer layer) {
                onLayerUpdated();
            }

            @Override
            public void c(Layer layer) {
                onLayerUpdated();
            }

            @Override
            public void d(Layer layer) {
                onLayerUpdated();
            }
        });
    }

    /**
     * Hook for layer events; empty in this class.
     */
    public void onLayerUpdated() {

    }

    /**
     * Every state write in this class goes through here, so a model built with its own LayerState
     * never touches the layer's own state.
     */
    public final LayerState getLayerState() {
        if (layerState != null) {
            return layerState;
        }
        return layer.getLayerState();
    }

    /**
     * Builds a model for target with fresh default faces, then copies thickness, the animated
     * flag, every face texture, the face angles and the materials onto it. Faces are matched by
     * position, which works because both lists use the same mesh id and draw number order.
     */
    public Model3DLayer copy(ExtrudableLayer target) {
        Model3DLayer result = new Model3DLayer(target, target.getComposition().e);
        PointFAnimatable thickness = thicknessAnimatable;
        if (thickness != null) {
            // The thickness animatable is copied onto target and a new animation is made from the
            // copy, so the two models never share keyframes; its state is registered on the
            // target's layer state.
            result.thicknessAnimation = (PointFKeyframeAnimation) (result.thicknessAnimatable = (PointFAnimatable) thickness.copy(target.a)).createAnimation();
            target.getLayerState().addAnimatableState(THICKNESS_NAME, result.thicknessAnimatable.getState());
        }
        target.getLayerState().isThicknessAnimated = getLayerState().isThicknessAnimated;
        // Each copied face state is registered on the target, which lets the copied textures be
        // saved with the target layer.
        for (int i = 0; i < faces.size(); i++) {
            MeshItem face = faces.get(i);
            MeshItem copied = result.faces.get(i);
            face.copyWithLayer(target, copied);
            target.getLayerState().addMeshTexture(copied.state);
        }
        // Both calls go to target.getModel3D().e, the max-angle setter, so the min angle is set there with
        // e as well.
        for (int i = 0; i < faces.size(); i++) {
            MeshItem face = faces.get(i);
            if (!face.isFirstDraw()) {
                target.getModel3D().setTrackStart(face.getMeshId(), face.getMinAngle(), false);
                target.getModel3D().setTrackEnd(face.getMeshId(), face.getMaxAngle(), false);
            }
        }
        // Moves the copy to the source layer's current progress so its thickness, faces and
        // materials match what this model shows now.
        result.a(layer.getCurrentProgress());
        copyMaterials(result, target);
        return result;
    }

    /**
     * A first-draw face is swapped for the other entry of the same mesh, the one found by
     * findDynamicFace; any other face is returned unchanged.
     */
    public MeshItem resolveFace(MeshItem face) {
        if (!face.isFirstDraw()) {
            return face;
        }
        return findDynamicFace(face.getMeshId());
    }

    /** The face that shows the layer as its texture (draw type 1), or null. */
    public MeshItem getMeshItemFor(Layer textureLayer) {
        // Compares against the layer's renderer rather than the Layer itself; findFaceByLayer does
        // the reverse lookup through drawLayer.getLayer().
        BaseLayer drawn = textureLayer.getRenderer();
        if (drawn == null) {
            return null;
        }
        for (MeshItem face : faces) {
            if (face.getDrawType() == 1 && face.drawLayer == drawn) {
                return face;
            }
        }
        return null;
    }

    /**
     * Empty hooks that the restoring constructor calls for each loaded side face.
     */
    public void onTopFaceLoaded(MeshItem face) {


    }


    public void onBottomFaceLoaded(MeshItem face) {


    }

    public void onLeftFaceLoaded(MeshItem face) {


    }

    public void onRightFaceLoaded(MeshItem face) {


    }

    /**
     * Recomputes angles on both entries of mesh id; the mesh must exist, because neither lookup
     * result is checked for null.
     */
    public void resetFace(int id) {
        MeshItem front = findDynamicFace(id);
        MeshItem back = findStaticFace(id);
        back.updateAngles();
        front.updateAngles();
    }

    /**
     * Returns the first layer-textured face whose drawn layer is target, or null when none
     * matches.
     */
    public MeshItem findFaceByLayer(Layer target) {
        for (MeshItem face : faces) {
            if (face.isLayerDrawType()) {
                if (face.drawLayer != null && face.drawLayer.getLayer() == target) {
                    return face;
                }
            }
        }
        return null;
    }

    /**
     * Advances every animation owned by the model to one progress value: thickness if present,
     * every face's keyframes, the five properties of each per-face material and then the global
     * material.
     */
    @Override
    public void a(float progress) {
        if (thicknessAnimatable != null) {
            thicknessAnimation.setProgress(progress);
        }
        for (MeshItem face : faces) {
            face.setKeyframeProgress(progress);
        }
        // No null checks here, because the constructors have already run ensureMaterialObject on
        // every per-face slot.
        for (int i = 0; i < faceMaterials.length; i++) {
            MaterialObject material = faceMaterials[i];
            material.roughnessAnimation.setProgress(progress);
            material.reflectAnimation.setProgress(progress);
            material.clearcoatRoughnessAnimation.setProgress(progress);
            material.metalicAnimation.setProgress(progress);
            material.clearCoatAnimation.setProgress(progress);
        }
        // The global material's animations are checked one by one, unlike the per-face loop above.
        if (materialObject != null) {
            if (materialObject.roughnessAnimation != null) {
                materialObject.roughnessAnimation.setProgress(progress);
            }
            if (materialObject.reflectAnimation != null) {
                materialObject.reflectAnimation.setProgress(progress);
            }
            if (materialObject.clearcoatRoughnessAnimation != null) {
                materialObject.clearcoatRoughnessAnimation.setProgress(progress);
            }
            if (materialObject.metalicAnimation != null) {
                materialObject.metalicAnimation.setProgress(progress);
            }
            if (materialObject.clearCoatAnimation != null) {
                materialObject.clearCoatAnimation.setProgress(progress);
            }
        }
    }

    @Override
    public Layer getLayer() {
        return layer;
    }

    @Override
    public List<MeshItem> getClips() {
        if(thicknessAnimatable==null||(thicknessAnimatable.isStatic()&&getThicknessSum()==0)){
            return visibleFaces;
        }
        return faces;
    }

    /**
     * Sends a "doAction" event with the face each time a render method is called with isVisible
     * set; getClipStream returns this dispatcher.
     */
    public ActionDispatcher<ActionCallback<MeshItem>> actionDispatcher = new ActionDispatcher<>();

    @Override
    public ActionDispatcher<ActionCallback<MeshItem>> getClipStream() {
        return actionDispatcher;
    }

    /**
     * Turns a float thickness into a point with the old value in x and 0 in y; for example a
     * default of 12 becomes (12, 0), and a null default gives (0, 0).
     */
    public PointFAnimatable convertLegacyThickness(AnimatableState<Float> state) {
        PointF pt = new PointF();
        if (state.defaultValue != null) {
            pt.x = state.defaultValue;
        }
        PointFAnimatable animatable = new PointFAnimatable(layer.a, pt);
        try {
            // Each keyframe keeps its interpolator and start time, and only the start value is
            // moved into x.
            if (state.keyframeStates != null) {
                List<Keyframe<PointF>> list = new ArrayList<>(2);
                for (KeyframeState<Float> keyframeState : state.keyframeStates) {
                    PointF value = new PointF(keyframeState.getStartValue().floatValue(), 0);
                    Keyframe keyframe = new Keyframe(layer.a, animatable, value, keyframeState.getInterpolator(), keyframeState.fStartTime);
                    list.add(keyframe);
                }
                // Keyframes are applied only after the whole list is built, so a failure on any
                // keyframe leaves the animatable with just its default value.
                animatable.updateKeyframes(list);
            }
        } catch (Exception e) {
            AppLogger.error("Animatable3DModel", "failed to covnert old thick");
            AppLogger.exception("Animatable3DModel", e);
        }
        return animatable;
    }

    public MaterialObject getGlobalMaterialObject() {
        return materialObject;
    }

    /**
     * Index -1 selects the global material; any other index reads faceMaterials directly without a
     * range check.
     */
    public MaterialObject getMaterialObject(int faceIndex) {
        MaterialObject result = faceIndex == -1 ? materialObject : faceMaterials[faceIndex];
        return result;
    }

    /**
     * Binds a material object to its saved state, creating the object or the state when missing,
     * then rebuilds each of the five animatables from the saved state or from a default. Defaults
     * are written back into the state, so a fresh model stores a full set.
     */
    public MaterialObject ensureMaterialObject(int faceIndex) {
        MaterialObject faceMtl = faceIndex >= 0 ? faceMaterials[faceIndex] : materialObject;
        if (faceMtl == null) {
            faceMtl = new MaterialObject();
            if (faceIndex >= 0) {
                faceMaterials[faceIndex] = faceMtl;
            } else {
                materialObject = new MaterialObject();
            }
        }
        LayerState layerState = getLayerState();
        MaterialObjectState faceMtlState = faceIndex >= 0 ? layerState.faceMaterials[faceIndex] : layerState.materialObjectState;

        if (faceMtlState == null) {
            faceMtlState = new MaterialObjectState();
            if (faceIndex >= 0) {
                getLayerState().faceMaterials[faceIndex] = faceMtlState;
            } else {
                getLayerState().materialObjectState = faceMtlState;
            }
        }
        // From here the object and the layer-state entry share one state instance, so later
        // changes through either are saved.
        faceMtl.state = faceMtlState;
        {
            // The defaults used when a property was never saved are: clear coat roughness 1,
            // reflectance 0.65, roughness 1, clear coat 0 and metallic 0. initMaterialAnimations
            // uses the same values.
            AnimatableState<Float> initialState = faceMtlState.clearCoatRoughnessState;
            if (initialState != null) {
                faceMtl.clearCoatRoughness = new FloatAnimatable(layer.a, (initialState));
            } else {
                faceMtlState.clearCoatRoughnessState = (faceMtl.clearCoatRoughness = new FloatAnimatable(layer.a, 1f)).getState();
            }
            faceMtl.clearcoatRoughnessAnimation = (FloatKeyframeAnimation) faceMtl.clearCoatRoughness.createAnimation();
        }
        {
            AnimatableState<Float> initialState = faceMtlState.reflectanceState;
            if (initialState != null) {
                faceMtl.reflectance = new FloatAnimatable(layer.a, (initialState));
            } else {
                faceMtlState.reflectanceState = (faceMtl.reflectance = new FloatAnimatable(layer.a, .65f)).getState();
            }
            faceMtl.reflectAnimation = (FloatKeyframeAnimation) faceMtl.reflectance.createAnimation();
        }
        {

            AnimatableState<Float> initialState = faceMtlState.roughnessState;
            if (initialState != null) {
                faceMtl.roughness = new FloatAnimatable(layer.a, (initialState));
            } else {
                faceMtlState.roughnessState = (faceMtl.roughness = new FloatAnimatable(layer.a, 1f)).getState();
            }
            faceMtl.roughnessAnimation = (FloatKeyframeAnimation) faceMtl.roughness.createAnimation();
        }
        {

            AnimatableState<Float> initialState = faceMtlState.clearcoatState;
            if (initialState != null) {
                faceMtl.clearCoat = new FloatAnimatable(layer.a, (initialState));
            } else {
                faceMtlState.clearcoatState = (faceMtl.clearCoat = new FloatAnimatable(layer.a, 0f)).getState();
            }
            faceMtl.clearCoatAnimation = (FloatKeyframeAnimation) faceMtl.clearCoat.createAnimation();
        }
        {

            AnimatableState<Float> initialState = faceMtlState.metalicState;
            if (initialState != null) {
                faceMtl.metalic = new FloatAnimatable(layer.a, (initialState));
            } else {
                faceMtlState.metalicState = (faceMtl.metalic = new FloatAnimatable(layer.a, 0f)).getState();
            }
            faceMtl.metalicAnimation = (FloatKeyframeAnimation) faceMtl.metalic.createAnimation();
        }

        // The new animations have no progress set until the next a() call.
        return faceMtl;
    }


    /**
     * Sets thickness as a static value; applyThicknessPoint still adds a keyframe when thickness
     * is already animated.
     */
    public void setThicknessPoint(float width, float height, double onFrame, InterpolatorItem interpolator) {
        applyThicknessPoint(width, height, onFrame, interpolator, false);
    }

    /**
     * True if thickness is non-static, any material has an animation, or any face reports
     * animation; it checks in that order and stops at the first hit.
     */
    public boolean hasAnyAnimation2() {
        if (hasAnimatedThickness()) {
            return true;
        }
        for (int i = 0; i < faceMaterials.length; i++) {
            if (faceMaterials[i].hasAnyAnimation()) {
                return true;
            }
        }
        if (materialObject != null) {
            if (materialObject.hasAnyAnimation()) {
                return true;
            }
        }
        for (MeshItem m : faces) {
            if (m.isAnimated()) {
                return true;
            }

        }
        return false;
    }


    public void setThicknessPointAnimated(float width, float height, double onFrame, InterpolatorItem interpolator) {
        applyThicknessPoint(width, height, onFrame, interpolator, true);
    }

    /**
     * Writes one thickness value at onFrame. On the first call it only creates the animatable with
     * that value; after that it sets a static value, or inserts a keyframe when the animated flag
     * is set or the animatable is already animating. The layer is notified after either change.
     */
    public final void applyThicknessPoint(float width, float height, double onFrame, InterpolatorItem interpolator, boolean animate) {
        if (animate) {
            TextMotionCompatibility.checkLayerCompatible(layer, width, height, onFrame);
        }
        // Width and height land swapped: x takes height and y takes width, so (width 10, height 4)
        // is stored as (4, 10) and getThicknessX then returns 4.
        PointF src = new PointF(height, width);
        if (initThickness(src, onFrame)) {
            return;
        }
        // This check needs thicknessAnimatable to exist, which initThickness guarantees by this
        // point.
        if (!getLayerState().isThicknessAnimated && !thicknessAnimatable.isAnimating()) {
            layer.setValueAt(thicknessAnimatable, src, Layer.g0, onFrame, 1);
        } else {
            layer.putKeyframe(thicknessAnimatable, src, onFrame, interpolator, Layer.g0, 1);
        }
        layer.notifyLayerChanged();
    }


    /**
     * Sum of both thickness components at the current progress; a stored (4, 10) gives 14. It is 0
     * when thickness has no animation or no current value, which is the case getClips treats as
     * flat.
     */
    public float getThicknessSum() {
        if (thicknessAnimation == null) {
            return 0;
        }
        PointF pt = thicknessAnimation.getCurrentValue();
        return pt == null ? 0 : pt.x + pt.y;
    }

    public float getThicknessX() {
        if (thicknessAnimation != null) {
            PointF pt = thicknessAnimation.getCurrentValue();
            if (pt != null) {
                return pt.x;
            }
        }
        return 0;
    }

    public float getThicknessY() {
        if (thicknessAnimation != null) {
            PointF pt = thicknessAnimation.getCurrentValue();
            if (pt != null) {
                return pt.y;
            }
        }
        return 0;
    }

    /**
     * Turns thickness animation on or off at onFrame. When no animatable exists, the current state
     * is read from the saved flag. A request matching the current state does nothing; otherwise
     * thickness is created at (0, 0) if needed, then the flag and the animatable are switched and
     * the layer is marked modified.
     */
    public void setThicknessAnimated(boolean animate, double onFrame) {
        boolean animated = thicknessAnimatable != null ? hasThicknessAnimation() : getLayerState().isThicknessAnimated;
        if (animated == animate) {
            return;
        }
        initThickness(new PointF(), onFrame);


        getLayerState().isThicknessAnimated = animate;
        thicknessAnimatable.setAnimated(animate, onFrame, 1);
        layer.setModified(true);
    }


    /**
     * Creates the thickness animatable with value at frame, registers its state and syncs its
     * animation to the layer's progress. It returns true only when it created one, and returns
     * false without changes when thickness already exists.
     */
    public boolean initThickness(PointF value, double frame) {
        if (thicknessAnimatable != null) {
            return false;
        }
        thicknessAnimatable = new PointFAnimatable(layer.a, value, frame);
        getLayerState().addAnimatableState(THICKNESS_NAME, thicknessAnimatable.getState());

        thicknessAnimation = (PointFKeyframeAnimation) thicknessAnimatable.createAnimation();
        thicknessAnimation.setProgress(layer.getCurrentProgress());
        layer.markChanged(true);
        return true;
    }

    /**
     * Removes the thickness keyframe at onFrame; thickness must already exist.
     */
    public void updateThickness(double onFrame) {
        layer.removeKeyframeAt(thicknessAnimatable, onFrame, 1);
    }

    /**
     * The frame passes through to Layer.keyframeAt, which receives a null animatable if thickness was
     * never created.
     */
    public Keyframe<PointF> getThicknessKeyframe(double frame) {
        return Layer.keyframeAt(thicknessAnimatable, frame);
    }

    /**
     * Creates a (0, 0) thickness at the layer's current keyframe time when none exists; an
     * existing thickness is returned unchanged.
     */
    public PointFAnimatable createThickness() {
        initThickness(new PointF(0, 0), layer.getCurrentKeyframeTime());
        return thicknessAnimatable;
    }

    /**
     * Positions 0 and 1 hold mesh 0's pair; true when either entry has draw type 1, the type
     * getMeshItemFor treats as a layer texture. The other is*FaceActive methods read the pair at
     * 2m and 2m+1 in the same way.
     */
    public boolean isFrontFaceActive() {
        MeshItem back = faces.get(0);
        MeshItem front = faces.get(1);
        return back.getDrawType() == 1 || front.getDrawType() == 1;
    }

    public boolean isBackFaceActive() {
        MeshItem back = faces.get(2);
        MeshItem front = faces.get(3);
        return back.getDrawType() == 1 || front.getDrawType() == 1;
    }

    public boolean isBottomFaceActive() {
        MeshItem back = faces.get(6);
        MeshItem front = faces.get(7);
        return back.getDrawType() == 1 || front.getDrawType() == 1;
    }

    public boolean isTopFaceActive() {
        MeshItem back = faces.get(4);
        MeshItem front = faces.get(5);
        return back.getDrawType() == 1 || front.getDrawType() == 1;
    }

    public boolean isLeftFaceActive() {
        MeshItem back = faces.get(8);
        MeshItem front = faces.get(9);
        return back.getDrawType() == 1 || front.getDrawType() == 1;
    }

    public boolean isRightFaceActive() {
        MeshItem back = faces.get(10);
        MeshItem front = faces.get(11);
        return back.getDrawType() == 1 || front.getDrawType() == 1;
    }

    /**
     * faceIndex uses the order front, back, left, right, top, bottom, so 2 maps to left, whose
     * faces sit at mesh id 4, and 4 maps to top at mesh id 2. getFaceSizeArray uses the same
     * order.
     */
    public boolean isFaceActive(int faceIndex) {
        if (faceIndex == 0) {
            return isFrontFaceActive();
        }
        if (faceIndex == 1) {
            return isBackFaceActive();
        }
        if (faceIndex == 2) {
            return isLeftFaceActive();
        }
        if (faceIndex == 4) {
            return isTopFaceActive();
        }
        if (faceIndex == 3) {
            return isRightFaceActive();
        }
        // Only 5 reaches the bottom check; any value outside 0 to 5 throws.
        if (faceIndex != 5) {
            throw new IllegalStateException("invalid faceidx:" + faceIndex);
        }
        return isBottomFaceActive();
    }

    /**
     * True when either entry of the pair has any non-zero draw type; unlike is*FaceActive, this
     * includes non-layer draw types.
     */
    public boolean isFrontFaceAnimated() {
        MeshItem back = faces.get(0);
        MeshItem front = faces.get(1);
        return back.getDrawType() != 0 || front.getDrawType() != 0;
    }

    public boolean isBackFaceAnimated() {
        MeshItem back = faces.get(2);
        MeshItem front = faces.get(3);
        return back.getDrawType() != 0 || front.getDrawType() != 0;
    }

    public boolean isBottomFaceAnimated() {
        MeshItem back = faces.get(6);
        MeshItem front = faces.get(7);
        return back.getDrawType() != 0 || front.getDrawType() != 0;
    }

    public boolean isTopFaceAnimated() {
        MeshItem back = faces.get(4);
        MeshItem front = faces.get(5);
        return back.getDrawType() != 0 || front.getDrawType() != 0;
    }

    public boolean isLeftFaceAnimated() {
        MeshItem back = faces.get(8);
        MeshItem front = faces.get(9);
        return back.getDrawType() != 0 || front.getDrawType() != 0;
    }

    public boolean isRightFaceAnimated() {
        MeshItem back = faces.get(10);
        MeshItem front = faces.get(11);
        return back.getDrawType() != 0 || front.getDrawType() != 0;
    }

    /**
     * Requires a non-zero draw type on the pair first; then both entries must report transparency.
     * A pair with draw type 0 on both entries returns false.
     */
    public boolean isFrontFaceStatic() {
        if (!isFrontFaceAnimated()) {
            return false;
        }
        MeshItem back = faces.get(0);
        MeshItem front = faces.get(1);
        return back.hasTransparency() && front.hasTransparency();
    }

    public boolean isBackFaceStatic() {
        if (!isBackFaceAnimated()) {
            return false;
        }
        MeshItem back = faces.get(2);
        MeshItem front = faces.get(3);
        return back.hasTransparency() && front.hasTransparency();
    }

    public boolean isBottomFaceStatic() {
        if (!isBottomFaceAnimated()) {
            return false;
        }
        MeshItem back = faces.get(6);
        MeshItem front = faces.get(7);
        return back.hasTransparency() && front.hasTransparency();
    }

    public boolean isTopFaceStatic() {
        if (!isTopFaceAnimated()) {
            return false;
        }
        MeshItem back = faces.get(4);
        MeshItem front = faces.get(5);
        return back.hasTransparency() && front.hasTransparency();
    }

    public boolean isLeftFaceStatic() {
        if (!isLeftFaceAnimated()) {
            return false;
        }
        MeshItem back = faces.get(8);
        MeshItem front = faces.get(9);
        return back.hasTransparency() && front.hasTransparency();
    }

    public boolean isRightFaceStatic() {
        if (!isRightFaceAnimated()) {
            return false;
        }
        MeshItem back = faces.get(10);
        MeshItem front = faces.get(11);
        return back.hasTransparency() && front.hasTransparency();
    }

    /**
     * Same index order as isFaceActive, but any index other than 0 to 4 falls through to the
     * bottom check instead of throwing.
     */
    public boolean isFaceStatic(int faceIndex) {
        if (faceIndex == 0) {
            return isFrontFaceStatic();
        }
        if (faceIndex == 1) {
            return isBackFaceStatic();
        }
        if (faceIndex == 2) {
            return isLeftFaceStatic();
        }
        if (faceIndex == 3) {
            return isRightFaceStatic();
        }
        if (faceIndex == 4) {
            return isTopFaceStatic();
        }
        return isBottomFaceStatic();
    }

    /**
     * True as soon as any of the faces has a non-zero draw type.
     */
    public boolean hasAnyFaceAnimation() {
        for (MeshItem face : faces) {
            if (face.getDrawType() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the entry of meshId that is not the first draw, or null. The angle getters and
     * setters below dereference the result directly.
     */
    public MeshItem findDynamicFace(int meshId) {
        for (MeshItem item : faces) {
            if (!item.isFirstDraw() && item.getMeshId() == meshId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Counterpart of findDynamicFace that returns the first-draw entry of meshId, or null.
     */
    public MeshItem findStaticFace(int meshId) {
        for (MeshItem item : faces) {
            if (item.isFirstDraw() && item.getMeshId() == meshId) {
                return item;
            }
        }
        return null;
    }

    public boolean isMeshRenderEnabled() {
        return layer.needsTextureMigration();
    }

    /**
     * Renders the upper texture of a pair for renderFacePair. Colour and gradient faces fill a
     * bitmap of the requested size, and a layer face is drawn at the layer's own size, cropped to
     * the face's texture window and then scaled. The dispatcher is notified only when isVisible is
     * set.
     */
    public Bitmap renderFaceMesh(MeshItem face, int expectedWidth, int expectedHeight, boolean isVisible){
        // Both sizes are raised to at least the value from getFloatBytes, so a zero or tiny
        // request still yields a usable bitmap.
        final int minSize = ModelBuffersKt.getFloatBytes();
        if (expectedWidth<minSize||expectedHeight<minSize) {
            if (expectedWidth<minSize) {
                expectedWidth = minSize;
            }
            if (expectedHeight<minSize) {
                expectedHeight = minSize;
            }
        }
        // A colour face with no colour returns null before anything is allocated or dispatched.
        if (face.isColorDrawType()){
            Integer color = face.getColor();
            if (color==null) {
                return null;
            }
            Bitmap result = BitmapPool.obtainArgb8888(expectedWidth, expectedHeight);
            Canvas c = new Canvas(result);
            c.drawColor(color);
            if(isVisible) {
                actionDispatcher.dispatch("doAction", c1 -> c1.doAction(face));
            }
            return result;
        }
        // Gradient endpoints are stored normalised and scaled here to pixels. With the defaults
        // (0,0) and (0,1) on a 200x100 bitmap, the gradient runs vertically from (0,0) to (0,100).
        if (face.isGradientDrawType()) {
            GradientColor gradientColor = face.getGradientColor();
            if (gradientColor==null) {
                return null;
            }
            final Bitmap result = BitmapPool.obtainArgb8888(expectedWidth, expectedHeight);
            Canvas rc = new Canvas(result);
            PointF start = face.getGradientStart();
            if (start==null) {
                start = new PointF(0, 0);
            }
            PointF end = face.getGradientEnd();
            if (end==null) {
                end = new PointF(0, 1);
            }
            LinearGradient linearGradient = getLinearGradient(
                    gradientColor, new PointF(start.x * expectedWidth, start.y * expectedHeight),
                    new PointF(end.x * expectedWidth, end.y * expectedHeight)
            );
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setShader(linearGradient);
            rc.drawRect(new RectF(0, 0, expectedWidth, expectedHeight), p);
            if (isVisible) {
                actionDispatcher.dispatch("doAction", c2 -> c2.doAction(face));
            }
            return result;
        }
        // The layer branch needs both a drawn layer and the layer draw type; a face that has
        // neither a colour, a gradient nor a layer falls through and returns null.
        if (face.drawLayer != null && face.isLayerDrawType()) {
            PerfTracker perf = PerfRegistry.getCurrentTracker();
            perf.startSection("drawMeshLayer");
            // The visible flag is cleared before the layer is drawn.
            clearFaceDirty(face, expectedWidth, expectedHeight);

            Bitmap result = face.drawLayer.createPartBitmap(255, CancelToken.DEFAULT);
            if (result == null) {
                perf.endSection();
                return null;
            }
            RectF artboard = new RectF(0, 0, result.getWidth(), result.getHeight());
            // Only while the composition is paused and the preview cache is on, the anchor marker
            // is stamped on a pooled copy, centred on the normalised anchor. For example, anchor
            // (0.5, 0.25) on a 400x200 texture puts it at (200, 50).
            if (!getLayer().getComposition().isPlaying() && !getLayer().getComposition().isPreviewCacheOff()) {
                Bitmap anchorBitmap = getAnchorBitmap();
                Point3D anchor = face.drawLayer.getLayer().getCurrentAnchor();
                Bitmap anchored = BitmapPool.obtainArgb8888((int) artboard.width(), (int) artboard.height());
                Canvas c = new Canvas(anchored);
                c.drawBitmap(result, 0, 0, BitmapUtils.noFilterPaint);
                float anchorX = artboard.width() * anchor.x;
                float anchorY = artboard.height() * anchor.y;
                if (anchorBitmap != null && !anchorBitmap.isRecycled()) {
                    c.drawBitmap(anchorBitmap, anchorX - anchorBitmap.getWidth() / 2, anchorY - anchorBitmap.getHeight() / 2, BitmapUtils.antiAliasPaint);
                }
                result = anchored;
            }
            // The crop runs after the anchor stamp, so the marker is cut away when it lies outside
            // the face's texture window.
            result = cropToFaceTexture(result, face);
            artboard.set(0, 0, result.getWidth(), result.getHeight());
            // The bitmap is rescaled around its centre into a bitmap of the scaled size; for
            // example 200x100 at factor 1.5 becomes 300x150. A factor that truncates a side to 0
            // returns null.
            float scaleFactor = face.getTextureScaleFactor();
            if (scaleFactor != 1) {
                int totalWidth = (int) (artboard.width() * scaleFactor);
                int totalHeight = (int) (artboard.height() * scaleFactor);
                if (totalWidth <= 0 || totalHeight <= 0) return null;
                Matrix matrix = new Matrix();
                float px = artboard.centerX();
                float py = artboard.centerY();
                matrix.setTranslate((totalWidth - artboard.width()) / 2, (totalHeight - artboard.height()) / 2);
                matrix.preScale(scaleFactor, scaleFactor, px, py);
                Bitmap targetBitmap = BitmapPool.obtainArgb8888(totalWidth, totalHeight);
                Canvas c = new Canvas(targetBitmap);
                c.drawBitmap(result, matrix, BitmapUtils.antiAliasPaint);
                result = targetBitmap;
            }
            perf.endSection();
            if(isVisible) {
                actionDispatcher.dispatch("doAction", c->c.doAction(face));
            }
            return result;
        }
        // Faces with no drawable texture still notify listeners when visible, before returning
        // null.
        if(isVisible) {
            actionDispatcher.dispatch("doAction", c->c.doAction(face));
        }
        return null;
    }

    /**
     * Renders one face at the requested size, optionally drawing a background with it through
     * BitmapUtils.overlayBitmap. Colour and gradient faces fill the full size; a layer face is
     * either fitted into the requested size or cropped, trimmed and scaled, depending on
     * isAutoScaleMap. It returns null when the texture is missing or ends up empty.
     */
    public Bitmap renderFace(Bitmap background, MeshItem face, int expectedWidth, int expectedHeight, boolean isVisible) {
        final int minSize = ModelBuffersKt.getFloatBytes();
        if (expectedWidth < minSize||expectedHeight<minSize) {
            if (expectedWidth < minSize) {
                expectedWidth = minSize;
            }
            if (expectedHeight < minSize) {
                expectedHeight = minSize;
            }
        }
        if (face.isColorDrawType()) {
            Integer color = face.getColor();
            if (color == null) {
                return null;
            }
            Bitmap result = BitmapPool.obtainArgb8888(expectedWidth, expectedHeight);
            Canvas c = new Canvas(result);
            c.drawColor(color);
            // A background of the wrong size is rescaled to exactly the requested size before it
            // is combined.
            if (background != null) {
                if (background.getWidth() != expectedWidth || background.getHeight() != expectedHeight) {
                    // resize
                    background = Bitmap.createScaledBitmap(background, expectedWidth, expectedHeight, true);
                }
                result = BitmapUtils.overlayBitmap(result, background);
            }
            if(isVisible) {
                actionDispatcher.dispatch("doAction", c1 -> c1.doAction(face));
            }
            return result;
        }
        if (face.isGradientDrawType()) {
            GradientColor gradientColor = face.getGradientColor();
            if (gradientColor == null) {
                return null;
            }
            Bitmap result = BitmapPool.obtainArgb8888(expectedWidth, expectedHeight);
            Canvas rc = new Canvas(result);
            PointF start = face.getGradientStart();
            if (start == null) {
                start = new PointF(0, 0);
            }
            PointF end = face.getGradientEnd();
            if (end == null) {
                end = new PointF(0, 1);
            }
            LinearGradient linearGradient = getLinearGradient(
                    gradientColor, new PointF(start.x * expectedWidth, start.y * expectedHeight),
                    new PointF(end.x * expectedWidth, end.y * expectedHeight)
            );
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setShader(linearGradient);
            rc.drawRect(new RectF(0, 0, expectedWidth, expectedHeight), p);
            if (background != null) {
                if (background.getWidth() != expectedWidth || background.getHeight() != expectedHeight) {
                    // resize
                    background = Bitmap.createScaledBitmap(background, expectedWidth, expectedHeight, true);
                }
                result = BitmapUtils.overlayBitmap(result, background);
            }
            if (isVisible) {
                actionDispatcher.dispatch("doAction", c2 -> c2.doAction(face));
            }
            return result;
        }
        if (face.drawLayer != null && face.isLayerDrawType()) {
            PerfTracker perf = PerfRegistry.getCurrentTracker();
            perf.startSection("drawMeshLayer");
            clearFaceDirty(face, expectedWidth, expectedHeight);
            if (!face.drawLayer.getLayer().isTimeVarying(false) && !face.initialized) {
            }

            Bitmap result = face.drawLayer.createPartBitmap(255, CancelToken.DEFAULT);
            if (result == null) {
                perf.endSection();
                return null;
            }
            RectF artboard = new RectF(0, 0, result.getWidth(), result.getHeight());
            // Auto-scaled textures are centred in the requested size. The default fits the whole
            // image, and isResizeType3 fills the area instead. Example: a 400x200 texture into
            // 200x200 with factor 1 gives min 0.5, a 200x100 image centred vertically, or with max
            // 1.0 the centre 200x200 region.
            if (face.state.isAutoScaleMap()) {
                Matrix matrix = new Matrix();
                float px = artboard.centerX();
                float py = artboard.centerY();
                float kx = (expectedWidth - artboard.width()) / 2;
                float ky = (expectedHeight - artboard.height()) / 2;
                matrix.setTranslate(kx, ky);
                float scaleFactor = face.getTextureScaleFactor();
                if (face.isResizeType3()) {
                    scaleFactor = scaleFactor * Math.max(expectedWidth / artboard.width(), expectedHeight / artboard.height());
                    matrix.preScale(scaleFactor, scaleFactor, px, py);
                } else {
                    scaleFactor = scaleFactor * Math.min(expectedWidth / artboard.width(), expectedHeight / artboard.height());
                    matrix.preScale(scaleFactor, scaleFactor, px, py);
                }
                Bitmap targetBitmap = BitmapPool.obtainArgb8888(expectedWidth, expectedHeight);
                Canvas c = new Canvas(targetBitmap);
                c.drawBitmap(result, matrix, BitmapUtils.antiAliasPaint);
                result = targetBitmap;
            } else {
                // Offsets are fractions of the texture size. Offset (0.25, 0) on a 400x200 texture
                // crops from x = 100, with a crop size equal to the requested size.
                if (face.state.textureOffsetX != 0 || face.state.textureOffsetY != 0) {
                    // crop
                    result = BitmapUtils.cropRect(result, (int) (face.state.textureOffsetX * artboard.width()), (int) (face.state.textureOffsetY * artboard.height()), expectedWidth, expectedHeight);
                    artboard.set(0, 0, result.getWidth(), result.getHeight());
                }

                // A texture that is fully transparent makes the face invisible, so null is
                // returned.
                if (face.shouldRemoveTransparent()) {
                    // need to remove transparent area.
                    Rect bounds = BitmapUtils.getNonTransparentRect(result);
                    if (bounds.width() < 1 || bounds.height() < 1) {
                        return null;
                    }
                    if (bounds.width() != result.getWidth() || bounds.height() != result.getHeight()) {
                        result = BitmapUtils.cropBitmap(result, bounds);
                        artboard.set(0, 0, result.getWidth(), result.getHeight());
                    }
                }
                float scaleFactor = face.getTextureScaleFactor();
                if (scaleFactor != 1) {
                    int totalWidth = (int) (artboard.width() * scaleFactor);
                    int totalHeight = (int) (artboard.height() * scaleFactor);
                    if (totalWidth <= 0 || totalHeight <= 0) return null;
                    Matrix matrix = new Matrix();
                    float px = artboard.centerX();
                    float py = artboard.centerY();
                    matrix.setTranslate((totalWidth - artboard.width()) / 2, (totalHeight - artboard.height()) / 2);
                    matrix.preScale(scaleFactor, scaleFactor, px, py);
                    Bitmap targetBitmap = BitmapPool.obtainArgb8888(totalWidth, totalHeight);
                    Canvas c = new Canvas(targetBitmap);
                    c.drawBitmap(result, matrix, BitmapUtils.antiAliasPaint);
                    result = targetBitmap;
                }
                if (result == null) {
                    result = BitmapPool.obtainArgb8888(expectedWidth, expectedHeight);
                } else {
                    // Only a bitmap smaller than requested on either side is resized. Resize type
                    // 1 is passed through and every other type is mapped to 0.
                    if (!(result.getWidth() >= expectedWidth && result.getHeight() >= expectedHeight)) {
                        int oldScale = face.state.resizeType;
                        oldScale = oldScale == 1 ? 1 : oldScale == 0 ? 0 : 0;
                        result = BitmapUtils.applyScaleMode(result, oldScale, expectedWidth, expectedHeight);
                    }
                }
            }


            perf.endSection();
            // A recycled background is ignored. Otherwise it is rescaled with mode 4 to the layer
            // result's size before being combined.
            if (background != null && !background.isRecycled()) {
                perf.startSection("maskMeshLayer");
                if (background.getWidth() != result.getWidth() || background.getHeight() != result.getHeight()) {
                    // resize
                    background = BitmapUtils.applyScaleMode(background, 4, result.getWidth(), result.getHeight());
                }
                result = BitmapUtils.overlayBitmap(result, background);
                perf.endSection();
            }
            // The marker is added only in paused previews with the preview cache on, and only for
            // auto-scaled faces whose source layer is selected.
            if (!getLayer().getComposition().isPlaying() && !getLayer().getComposition().isPreviewCacheOff()) {
                if (face.state.isAutoScaleMap()) {
                    // draw anchor bitmap.
                    if (face.drawLayer.getLayer().isSelected()) {
                        Bitmap anchorBitmap = getAnchorBitmap();
                        // Here the anchor is used as pixel coordinates, unlike the normalised
                        // anchor getCurrentAnchor in renderFaceMesh.
                        Point3D anchor = face.drawLayer.getLayer().getAnchorInPixels();
                        Canvas c = new Canvas(result);
                        if (anchorBitmap != null && !anchorBitmap.isRecycled()) {
                            c.drawBitmap(anchorBitmap, anchor.x - anchorBitmap.getWidth() / 2, anchor.y - anchorBitmap.getHeight() / 2, BitmapUtils.antiAliasPaint);
                        }
                    }
                }
            }
            if(isVisible) {
                actionDispatcher.dispatch("doAction", c->c.doAction(face));
            }
            return result;
        }
        if(isVisible) {
            actionDispatcher.dispatch("doAction", c->c.doAction(face));
        }
        return null;
    }

    /**
     * Endpoints arrive as new PointF objects on each call, so the cache hit relies on equals
     * comparing their coordinates. A miss replaces all four cached fields together.
     */
    public LinearGradient getLinearGradient(GradientColor color, PointF start, PointF end) {
        if (cachedGradient != null && color.equals(cachedGradientColor) && start.equals(cachedGradientStart) && end.equals(
                cachedGradientEnd)) {
            return cachedGradient;
        }
        cachedGradientColor = color;
        cachedGradientStart = start;
        cachedGradientEnd = end;
        cachedGradient =
                new LinearGradient(start.x, start.y, end.x, end.y, color.colors, color.positions, Shader.TileMode.CLAMP);
        return cachedGradient;
    }


    /**
     * The resource is trimmed to its non-transparent bounds and drawn into a square 8 density
     * units wide; at density 2 that is a 16x16 ARGB_4444 bitmap.
     */
    public Bitmap getAnchorBitmap() {
        if (anchorBitmap != null && !anchorBitmap.isRecycled()) {
            return anchorBitmap;
        }
        Bitmap textureStamp = BitmapFactory.decodeResource(
                layer.getComposition().e.getResources(), R.drawable.anchorpt);
        Rect rect = BitmapUtils.getNonTransparentRect(textureStamp);
        int stampSize = (int) (AppUtils.getDensity() * 8);
        anchorBitmap = Bitmap.createBitmap(stampSize, stampSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(anchorBitmap);
        canvas.drawBitmap(textureStamp, rect, new RectF(0, 0, stampSize, stampSize), BitmapUtils.antiAliasPaint);
        return anchorBitmap;
    }

    /**
     * Crops to the window between the texture offsets and the right and bottom clips, all
     * fractions of the source size. Example: 100x80 with offsetX 0.1, clipRight 0.6, offsetY 0 and
     * clipBottom 1 keeps x 10 to 60, a 50x80 crop. A full window is returned uncropped.
     */
    public Bitmap cropToFaceTexture(Bitmap src, MeshItem face) {
        if (src == null) {
            return null;
        }
        if (face.state.textureOffsetX > 0 || face.state.textureOffsetY > 0
                || face.clipRight.w().floatValue() < 1 ||
                face.clipBottom.w().floatValue() < 1) {

            int realWidth = src.getWidth();
            int realHeight = src.getHeight();
            int normalizedX = (int) (face.state.textureOffsetX * realWidth);
            int normalizedY = (int) (face.state.textureOffsetY * realHeight);
            return BitmapUtils.cropRect(src, normalizedX, normalizedY,
                    (int) (face.clipRight.w().floatValue() * realWidth) - normalizedX,
                    (int) (face.clipBottom.w().floatValue() * realHeight) - normalizedY
            );
        }
        return src;
    }

    /**
     * index must be the first entry of a pair, so it reads index and index + 1. When layer.is3DHidden() is
     * set or hasVolume() is off, both textures are simply stacked, and the stack is passed through BaseLayer.H0
     * unless either texture is a layer face. Otherwise the second texture is rendered as the mesh
     * and the first is drawn under it at the mesh's size.
     */
    public Bitmap renderFacePair(int index, int expectedWidth, int expectedHeight) {
        if (layer.is3DHidden() || !layer.hasVolume()) {
            // just render src
            Bitmap render = mergeBitmaps(renderFace(null, faces.get(index), expectedWidth, expectedHeight, true),
                    renderFace(null, faces.get(index + 1), expectedWidth, expectedHeight, true));
            // A layer texture is returned at full size; only a colour or gradient stack goes
            // through BaseLayer.limitBitmapSize.
            return faces.get(index).isLayerDrawType() || faces.get(index + 1).isLayerDrawType() ? render : BaseLayer.limitBitmapSize(render, false);
        }
        MeshItem front = faces.get(index);
        MeshItem back = faces.get(index + 1);

        // The mesh is rendered first because its size decides how large the first texture is
        // drawn; without a mesh the requested size is used.
        Bitmap mesh = renderFaceMesh(back, expectedWidth, expectedHeight, true);
        // clip with mesh bitmap
        Bitmap backBitmap = renderFace(null, front, mesh != null ? mesh.getWidth() : expectedWidth,
                mesh != null ? mesh.getHeight() : expectedHeight, true
        );
        // The mesh goes on top of the first texture; when either is null, mergeBitmaps returns the
        // other one.
        backBitmap = mergeBitmaps(backBitmap, mesh);
        // Transparent margins are trimmed only when the upper face has a sampler flag other than
        // FLAG_NONE and asks for removal; a fully transparent result becomes null.
        if (back.textureSampler.w() != RenderFlagsZero.FLAG_NONE && back.shouldRemoveTransparent()) {
            Rect bounds = BitmapUtils.getNonTransparentRect(backBitmap);
            if (bounds.width() < 1 || bounds.height() < 1) {
                backBitmap = null; //not visible.
            } else if (bounds.width() != backBitmap.getWidth() || bounds.height() != backBitmap.getHeight()) {

                backBitmap = BitmapUtils.cropBitmap(backBitmap, bounds);
            }
        }
        return backBitmap;
    }

    /**
     * Only face.visible is changed: a visible face is marked not visible, and the size arguments
     * do not affect it.
     */
    public void clearFaceDirty(MeshItem face, int width, int height) {
        if (!face.visible) {
            return;
        }
        face.visible = false;
    }

    /**
     * Builds the twelve default entries already in sorted order, each registered in the layer
     * state. Only the four front and back entries go into visibleFaces.
     */
    public void createDefaultFaces(Context ctx) {
        {
            MeshItem bg = new MeshItem(0, layer);
            setFrontFaceBackground(ctx, bg);
            faces.add(bg);
            visibleFaces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(0, layer);
            setFrontFaceForeground(ctx, bg);
            faces.add(bg);
            visibleFaces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(1, layer);
            setBackFaceBackground(ctx, bg);
            faces.add(bg);
            visibleFaces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(1, layer);
            setBackFaceForeground(ctx, bg);
            faces.add(bg);
            visibleFaces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            // From mesh id 2 onward the entries take the side setters, which also set a -45 to 45
            // degree angle range.
            MeshItem bg = new MeshItem(2, layer);
            setTopFaceBackground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(2, layer);
            setTopFaceForeground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {
            MeshItem bg = new MeshItem(3, layer);
            setBottomFaceBackground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(3, layer);
            setBottomFaceForeground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {
            MeshItem bg = new MeshItem(4, layer);
            setLeftFaceBackground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(4, layer);
            setLeftFaceForeground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }

        {
            MeshItem bg = new MeshItem(5, layer);
            setRightFaceBackground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }
        {

            MeshItem bg = new MeshItem(5, layer);
            setRightFaceForeground(ctx, bg);
            faces.add(bg);
            getLayerState().addMeshTexture(bg.state);
        }

    }


    /**
     * Each setter gives a face its localised display name and its draw number; the front and back
     * setters leave the angles unchanged.
     */
    public void setFrontFaceBackground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.frontfacebg);
        item.state.drawNo = 1;
    }

    public void setFrontFaceForeground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.frontfacefg);
        item.state.drawNo = 2;
    }

    public void setBackFaceBackground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.backfacebg);
        item.state.drawNo = 1;
    }

    public void setBackFaceForeground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.backfacefg);
        item.state.drawNo = 2;
    }


    /**
     * Side faces start with a symmetric -45 to 45 degree range, which setTrackStart and
     * setTrackEnd can later change.
     */
    public void setTopFaceBackground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.topfacebg);
        item.state.drawNo = 1;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    public void setTopFaceForeground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.topfacefg);
        item.state.drawNo = 2;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    public void setBottomFaceBackground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.bottomfacebg);
        item.state.drawNo = 1;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    public void setBottomFaceForeground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.bottomfacefg);
        item.state.drawNo = 2;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    public void setLeftFaceBackground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.leftfacebg);
        item.state.drawNo = 1;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    public void setLeftFaceForeground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.leftfacefg);
        item.state.drawNo = 2;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }


    public void setRightFaceBackground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.rightfacebg);
        item.state.drawNo = 1;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    public void setRightFaceForeground(Context ctx, MeshItem item) {
        item.state.showName = ctx.getString(R.string.rightfacefg);
        item.state.drawNo = 2;
        item.state.minAngle = -45f;
        item.state.maxAngle = 45f;
    }

    /**
     * The front renderer points at faces index 0 and the back renderer at index 2, the start of
     * each pair. The same instance is refreshed with new part data on every call.
     */
    public PartTexture getFrontRenderer(WorldCoordinates prev, PartTexture texture, int id, int styleFlags) {
        if (frontRenderer == null) {
            frontRenderer = new MeshPartTexture(this, 0);
        }
        frontRenderer.updatePartData(prev, texture, id, styleFlags);
        return frontRenderer;
    }

    public PartTexture getBackRenderer(WorldCoordinates prev, PartTexture texture, int id, int styleFlags) {
        if (backRenderer == null) {
            backRenderer = new MeshPartTexture(this, 2);
        }
        backRenderer.updatePartData(prev, texture, id, styleFlags);
        return backRenderer;
    }

    /**
     * Unlike getBackRenderer, the instance belongs to the caller: a null one is created, updated
     * and returned, and the field is not touched.
     */
    public MeshPartTexture updateBackRenderer(WorldCoordinates prev, MeshPartTexture meshTexture, PartTexture texture, int id, int styleFlags) {
        if (meshTexture == null) {
            meshTexture = new MeshPartTexture(this, 2);
        }
        meshTexture.updatePartData(prev, texture, id, styleFlags);
        return meshTexture;
    }

    public MeshPartTexture updateFrontRenderer(WorldCoordinates prev, MeshPartTexture meshTexture, PartTexture texture, int id, int styleFlags) {
        if (meshTexture == null) {
            meshTexture = new MeshPartTexture(this, 0);
        }
        meshTexture.updatePartData(prev, texture, id, styleFlags);
        return meshTexture;
    }

    /**
     * Side renderers receive no source texture, so updatePartData gets null for it.
     */
    public PartTexture getTopRenderer(WorldCoordinates prev, int id, int styleFlags) {
        if (topRenderer == null) {
            topRenderer = new MeshPartTexture(this, 4);
        }
        topRenderer.updatePartData(prev, null, id, styleFlags);
        return topRenderer;
    }

    public PartTexture getBottomRenderer(WorldCoordinates prev, int id, int styleFlags) {
        if (bottomRenderer == null) {
            bottomRenderer = new MeshPartTexture(this, 6);
        }
        bottomRenderer.updatePartData(prev, null, id, styleFlags);
        return bottomRenderer;
    }

    public PartTexture getLeftRenderer(WorldCoordinates prev, int id, int styleFlags) {
        if (leftRenderer == null) {
            leftRenderer = new MeshPartTexture(this, 8);
        }
        leftRenderer.updatePartData(prev, null, id, styleFlags);
        return leftRenderer;
    }

    public PartTexture getRightRenderer(WorldCoordinates prev, int id, int styleFlags) {
        if (rightRenderer == null) {
            rightRenderer = new MeshPartTexture(this, 10);
        }
        rightRenderer.updatePartData(prev, null, id, styleFlags);
        return rightRenderer;
    }

    /**
     * Angles are read from the dynamic entry; the mesh must exist, because the lookup result is
     * dereferenced.
     */
    @Override
    public float getTrackStart(int original) {
        return findDynamicFace(original).state.minAngle;
    }

    @Override
    public float getTrackEnd(int original) {
        return findDynamicFace(original).state.maxAngle;
    }

    /**
     * Sets the minimum angle on both faces of the mesh; the layer is flagged with 1 or 8,
     * depending on is3DHidden(), only when the dynamic face reports a change.
     */
    @Override
    public void setTrackStart(int original, float start, boolean animate) {
        // The static entry is always updated, but only a change reported by the dynamic entry
        // marks the layer.
        MeshItem item = findDynamicFace(original);
        MeshItem b = findStaticFace(original);
        b.setMinAngle(start, animate);
        if (item.setMinAngle(start, animate)) {
            if (layer.is3DHidden()) {
                layer.markChanged(true, 1);
            } else {
                layer.markChanged(true, 8);
            }
        }
    }

    @Override
    public void setTrackEnd(int original, float end, boolean animate) {
        // Same rules as setTrackStart, applied to the maximum angle.
        MeshItem item = findDynamicFace(original);
        MeshItem b = findStaticFace(original);
        b.setMaxAngle(end, animate);
        if (item.setMaxAngle(end, animate)) {
            if (layer.is3DHidden()) {
                layer.markChanged(true, 1);
            } else {
                layer.markChanged(true, 8);
            }
        }
    }

    /**
     * The flag is narrowed to short when stored; an unchanged value skips both the modified flag
     * and the change mark.
     */
    public void setMaterialType(int faceIndex, int subtleFlag) {
        MaterialObject material = getMaterialObject(faceIndex);
        if (material.state.materialType == subtleFlag) {
            return;
        }
        material.state.materialType = (short) subtleFlag;
        getLayerState().setModified(true);
        layer.markChanged(true, 64);
    }

    /**
     * With delegate set, a per-face type of 0 reads the global material's type instead, so a face
     * left at 0 follows the global setting.
     */
    public int getMaterialType(int faceIndex, boolean delegate) {
        MaterialObject material = getMaterialObject(faceIndex);
        if (delegate && material.state.materialType == 0) {
            // use delegate's type
            return materialObject.state.materialType;
        }
        return material.state.materialType;
    }

    /**
     * Setting useSetTwoSideRender makes isTwoSideRender read this face's value from now on, even
     * when it later matches the global one.
     */
    public void setTwoSideRender(int faceIndex, boolean subtleFlag) {
        MaterialObject material = getMaterialObject(faceIndex);
        MaterialObjectState state = material.state;
        if (state.useTwoSideRender == subtleFlag) {
            return;
        }
        state.useTwoSideRender = subtleFlag;
        state.useSetTwoSideRender = true;
        getLayerState().setModified(true);
        layer.markChanged(true, 64);
    }

    /**
     * Falls back to the global material until the face's two-side value has been set once. For
     * faceIndex -1 both paths read the global state.
     */
    public boolean isTwoSideRender(int faceIndex) {
        MaterialObject material = getMaterialObject(faceIndex);
        MaterialObjectState state = material.state;
        if (state.useSetTwoSideRender) {
            // use material's
            return state.useTwoSideRender;
        }
        return materialObject.state.useTwoSideRender;
    }

    /**
     * The material decides whether the mode changed; only a change marks the layer and returns
     * true.
     */
    public boolean setTransparencyMode(int faceIndex, int subtleFlag) {
        MaterialObject material = getMaterialObject(faceIndex);
        if (material.setTranparencyMode(subtleFlag)) {
            getLayerState().setModified(true);
            layer.markChanged(true, 1);

            return true;
        }
        return false;
    }

    public int getTransparencyMode3(int faceIndex) {
        MaterialObject material = getMaterialObject(faceIndex);
        return material.getTransparencyMode();
    }

    public short getTextureMode(int faceIndex) {
        MaterialObject material = getMaterialObject(faceIndex);
        return material.state.textureMode;
    }

    /**
     * Marks useSetRenderFace together with the new mode; an unchanged value does nothing.
     */
    public void setTextureMode(int faceIndex, short value) {
        MaterialObject material = getMaterialObject(faceIndex);
        MaterialObjectState state = material.state;
        if (state.textureMode == value) {
            return;
        }
        state.textureMode = value;
        state.useSetRenderFace = true;
        getLayerState().setModified(true);
        layer.markChanged(true, 1);
    }

    /**
     * sourceLayer receives the copies: each per-face and global state is cloned into its layer
     * state and bound to mesh's objects, and the animatables are copied over. Nothing is copied
     * when this model's faceMaterials array is null.
     */
    public void copyMaterials(Model3DLayer mesh, Layer sourceLayer) {
        if (getLayerState().faceMaterials == null) {
            return;
        }

        // A slot whose saved state is null is skipped, and mesh keeps the defaults from its own
        // constructor for that slot.
        for (int i = 0; i < 6; i++) {
            if (getLayerState().faceMaterials[i] != null) {
                MaterialObjectState state = getLayerState().faceMaterials[i].clone();
                sourceLayer.getLayerState().faceMaterials[i] = state;

                MaterialObject fo = mesh.faceMaterials[i];
                fo.state = state;
                initMaterialAnimations(fo, state, sourceLayer, faceMaterials[i]);
            }
        }
        if (getLayerState().materialObjectState != null) {
            MaterialObjectState state = getLayerState().materialObjectState.clone();
            sourceLayer.getLayerState().materialObjectState = state;
            MaterialObject foo = mesh.materialObject;
            foo.state = state;

            initMaterialAnimations(foo, state, sourceLayer, materialObject);
        }
    }


    /**
     * Copies each of the five animatables from source onto layerToInit, or uses the
     * ensureMaterialObject defaults when source lacks one, then points state at the new animatable
     * states and rebuilds the animations.
     */
    public void initMaterialAnimations(MaterialObject mtl, MaterialObjectState state, Layer layerToInit, MaterialObject source) {
        FloatAnimatable roughness = source.roughness;
        if (roughness != null) {
            mtl.roughness = (FloatAnimatable) roughness.copy(layerToInit.a);
        } else {
            mtl.roughness = new FloatAnimatable(layerToInit.a, 1f);
        }
        state.roughnessState = mtl.roughness.getState();
        mtl.roughnessAnimation = (FloatKeyframeAnimation) mtl.roughness.createAnimation();

        FloatAnimatable reflectance = source.reflectance;
        if (reflectance != null) {
            mtl.reflectance = (FloatAnimatable) reflectance.copy(layerToInit.a);
        } else {
            mtl.reflectance = new FloatAnimatable(layerToInit.a, .65f);
        }
        state.reflectanceState = mtl.reflectance.getState();
        mtl.reflectAnimation = (FloatKeyframeAnimation) mtl.reflectance.createAnimation();

        FloatAnimatable clearCoatRoughness = source.clearCoatRoughness;
        if (clearCoatRoughness != null) {
            mtl.clearCoatRoughness = (FloatAnimatable) clearCoatRoughness.copy(layerToInit.a);
        } else {
            mtl.clearCoatRoughness = new FloatAnimatable(layerToInit.a, 1f);
        }
        state.clearCoatRoughnessState = mtl.clearCoatRoughness.getState();
        mtl.clearcoatRoughnessAnimation = (FloatKeyframeAnimation) mtl.clearCoatRoughness.createAnimation();

        FloatAnimatable clearCoat = source.clearCoat;
        if (clearCoat != null) {
            mtl.clearCoat = (FloatAnimatable) clearCoat.copy(layerToInit.a);
        } else {
            mtl.clearCoat = new FloatAnimatable(layerToInit.a, 0f);
        }
        state.clearcoatState = mtl.clearCoat.getState();
        mtl.clearCoatAnimation = (FloatKeyframeAnimation) mtl.clearCoat.createAnimation();


        FloatAnimatable metalic = source.metalic;
        if (metalic != null) {
            mtl.metalic = (FloatAnimatable) metalic.copy(layerToInit.a);
        } else {
            mtl.metalic = new FloatAnimatable(layerToInit.a, 0f);
        }
        state.metalicState = mtl.metalic.getState();
        mtl.metalicAnimation = (FloatKeyframeAnimation) mtl.metalic.createAnimation();

    }

    public boolean hasThickness() {
        return (null != thicknessAnimatable);
    }

    public boolean hasThicknessAnimation() {
        // Reads the saved flag first; when it is false this dereferences thicknessAnimatable, so
        // callers need thickness to exist.
        return getLayerState().isThicknessAnimated || thicknessAnimatable.isAnimating() || !thicknessAnimatable.isStatic();
    }

    /**
     * Null-safe: a model without thickness reports no animation.
     */
    public boolean hasAnimatedThickness() {
        return thicknessAnimatable != null && !thicknessAnimatable.isStatic();
    }

    /**
     * Packs, for mesh ids 4, 5, 2 and 3 in that order, the min angle, the max angle and the
     * position of the entry's update stamp in the sorted stamp list. Example: stamps 30, 10, 20, 5
     * give positions 3, 1, 2, 0 in slots 2, 5, 8 and 11.
     */
    public float[] getFaceAngles() {
        List<Long> list = getAngleUpdateStamps();
        // Both checks rely on getAngleUpdateStamps returning the four stamps in ascending order; a
        // stamp that cannot be found throws.
        Preconditions.checkArgument(list.get(0) <= list.get(list.size() - 1), "importance sort is not correct");

        float[] result = new float[12];
        {
            MeshItem t = findDynamicFace(4);
            result[0] = t.state.minAngle;
            result[1] = t.state.maxAngle;

            result[2] = ListUtils.indexOf(list, new Predicate<Boolean, Long>() {
                @Override
                public Boolean Func1(Long arg) {
                    return arg == t.state.angleUpdateStamp;
                }
            });
            Preconditions.checkArgument(result[2] >= 0, "failed to find index");
        }
        {
            MeshItem t = findDynamicFace(5);
            result[3] = t.state.minAngle;
            result[4] = t.state.maxAngle;
            result[5] = ListUtils.indexOf(list, new Predicate<Boolean, Long>() {
                @Override
                public Boolean Func1(Long arg) {
                    return arg == t.state.angleUpdateStamp;
                }
            });
            Preconditions.checkArgument(result[5] >= 0, "failed to find index");
        }
        {
            MeshItem t = findDynamicFace(2);
            result[6] = t.state.minAngle;
            result[7] = t.state.maxAngle;
            result[8] = ListUtils.indexOf(list, new Predicate<Boolean, Long>() {
                @Override
                public Boolean Func1(Long arg) {
                    return arg == t.state.angleUpdateStamp;
                }
            });
            Preconditions.checkArgument(result[8] >= 0, "failed to find index");
        }
        {
            MeshItem t = findDynamicFace(3);
            result[9] = t.state.minAngle;
            result[10] = t.state.maxAngle;
            result[11] = ListUtils.indexOf(list, new Predicate<Boolean, Long>() {
                @Override
                public Boolean Func1(Long arg) {
                    return arg == t.state.angleUpdateStamp;
                }
            });
            Preconditions.checkArgument(result[11] >= 0, "failed to find index");
        }
        return result;
    }

    /**
     * Collects the update stamps of the dynamic entries for meshes 4, 5, 2 and 3 and sorts them in
     * ascending order, so a stamp's position gives its rank.
     */
    public List<Long> getAngleUpdateStamps() {
        List<Long> list = new ArrayList<>(4);
        MeshItem face = findDynamicFace(4);
        list.add(face.state.angleUpdateStamp);
        face = findDynamicFace(5);
        list.add(face.state.angleUpdateStamp);
        face = findDynamicFace(2);
        list.add(face.state.angleUpdateStamp);
        face = findDynamicFace(3);
        list.add(face.state.angleUpdateStamp);
        Collections.sort(list, new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o1.compareTo(o2);
            }
        });
        return list;
    }

    /**
     * Fills width and height per slot at 2i and 2i+1, with slots in the isFaceActive order. A left
     * face measuring 120x80 sets entries 4 and 5; a face without a size leaves its two entries at
     * 0.
     */
    public int[] getFaceSizeArray() {
        int[] array = new int[12];
        fillFaceSize(array, 0, getFrontFaceSize());
        fillFaceSize(array, 1, getBackFaceSize());
        fillFaceSize(array, 2, getLeftFaceSize());
        fillFaceSize(array, 4, getTopFaceSize());
        fillFaceSize(array, 3, getRightFaceSize());
        fillFaceSize(array, 5, getBottomFaceSize());
        return array;
    }

    public void fillFaceSize(int[] measure, int i, MySize frontFaceSize) {
        if (frontFaceSize != null) {
            measure[i * 2] = frontFaceSize.width;
            measure[i * 2 + 1] = frontFaceSize.height;
        }
    }

    /**
     * Side sizes are measured from the second entry of each pair (draw number 2) and are null
     * unless it shows a layer.
     */
    public MySize getTopFaceSize() {
        return measureFace(faces.get(5));
    }

    public MySize getBottomFaceSize() {
        return measureFace(faces.get(7));
    }

    public MySize getLeftFaceSize() {
        return measureFace(faces.get(9));
    }

    /**
     * Unlike the sides, a front without a layer texture falls back to the layer's own size, so the
     * front always has a size.
     */
    public MySize getFrontFaceSize() {
        MySize size = measureFace(faces.get(1));
        if (size != null) {
            return size;
        }
        return layer.getLayerSize();
    }

    /**
     * The back falls back to the layer size only when the front pair has a non-zero draw type;
     * otherwise it may be null.
     */
    public MySize getBackFaceSize() {
        MySize size = measureFace(faces.get(3));
        if (size == null && isFrontFaceAnimated()) {
            return layer.getLayerSize();
        }
        return size;
    }

    public MySize getRightFaceSize() {
        return measureFace(faces.get(11));
    }

    /**
     * Measures the source layer's size restricted by the offsets and right and bottom clips, then
     * multiplies by the texture scale and truncates. Non-layer faces return null.
     */
    public MySize measureFace(MeshItem face) {
        if (face.drawLayer == null || !face.isLayerDrawType()) {
            return null;
        }
        MySize size = face.drawLayer.getLayer().getLayerSize();
        RectF rect = BitmapUtils.scaledRect(size.width, size.height, face.offsetX.w().floatValue(), face.clipRight.w().floatValue(), face.offsetY.w().floatValue(), face.clipBottom.w().floatValue());
        float factor = face.getTextureScaleFactor();
        return new MySize((int) (rect.width() * factor), (int) (rect.height() * factor));
    }
}
