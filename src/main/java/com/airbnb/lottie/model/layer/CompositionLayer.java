/*
 * Renders a composition layer in two ways. V0 picks a render size, leases a scene from the
 * composition's SceneManager and gathers a camera and lights when any layer is 3D. It then calls
 * the static X0, which walks the layer list from its last index down, filters layers and gathers
 * their renderable nodes into one GroupRenderNode. The SceneHost then reads that tree into a
 * bitmap. A failed or cancelled V0 frame re-queues its DrawRequest. drawLayer instead draws a
 * decoded frame picked by the composition's local time, and a_2 keys caches by layer id and time.
 */
package com.airbnb.lottie.model.layer;

import app.util2.ThreadPools;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.annotation.FloatRange;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.DrawRequest;
import com.elrirel.data.MySize;

import analytics.BitmapPool;
import analytics.PerfRegistry;
import analytics.PerfStat;

import animation.keyframe.SceneHost;
import animation.keyframe.SceneLease;
import animation.keyframe.SceneManager;
import animation.keyframe.WorldCoordinates;

import app.animation.timeline.TextureOrColor;
import app.camera2.Camera2;
import app.graph.MeshNode;
import app.graph.ViewNode;
import app.render.CacheKey2;
import app.render.CompositeTextureNode;
import app.render.GroupRenderNode;
import app.render.MaskEffectLayer;
import app.render2.RenderConfig;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;

import dratetec.BaseLight;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ae.melvinor.ResourceHolder;
import layout.ae.textmotion.TextMotionCompatibilityException;
import layout.ae.transitions.TransitionLayerPlanner;

public class CompositionLayer extends BaseLayer {

    /**
     * O times the node-collecting loop of X0 and P times sceneHost.readTree; both are static, so
     * every composition feeds the same counters.
     */
    public static final PerfStat O = new PerfStat("phase_addTree");
    public static final PerfStat P = new PerfStat("phase_renderTree");

    /**
     * M and N are built on the first createFallbackTexture call and reused after that.
     */
    public CompositeTextureNode M;
    public MaskEffectLayer N;

    /**
     * X0 is static and reaches this planner through compositionModel.getRenderer(), so it tracks
     * transition state for the layer being rendered.
     */
    public final TransitionLayerPlanner G = new TransitionLayerPlanner();

    /**
     * K is built once, on the first V0 frame, and its third constructor argument comes from that
     * frame's has3D. Later frames reuse it and only update visibility and enabled state.
     */
    public GroupRenderNode K;

    public final RectF H = new RectF();
    public final RectF I = new RectF();

    public PerfStat J = new PerfStat();
    public int L = 0;


    /**
     * Returns sceneHost.readTree's result, or false on cancellation or on a logged exception.
     * TextMotionCompatibilityException, even when wrapped, is rethrown to the caller.
     */
    public static boolean X0(final CompositionModel compositionModel,
                             final SceneManager sceneManager,
                             SceneHost sceneHost,
                             String tag,
                             final ViewNode mainScene,
                             Camera2 camera,
                             List<BaseLight> currentLights,
                             final List<BaseLayer> layers,
                             DrawRequest requestedSize,
                             Bitmap canvasBitmap,
                             CancelToken t) throws Exception {

        long startAddTreeMs = System.currentTimeMillis();

        try {
            // The walk starts at the last index and moves down, so with three layers allScene
            // receives index 2, then 1, then 0.
            int i = layers.size() - 1;

            ArrayList<MeshNode> allScene = new ArrayList<>(layers.size());

            final boolean isLayer3D = c1(layers);

            // Lights are attached only when every layer that reaches the scene has its lighting
            // switch on; one unlit layer clears the lights for the whole frame.
            boolean lastLayerIsAOIT = true;
            if (isLayer3D) {
                mainScene.setCamera(camera.getCameraTransform(sceneHost.getCoordinates()));
                ((GroupRenderNode) mainScene).setHasDepth(true);
            } else {
                mainScene.setCamera(null);
                ((GroupRenderNode) mainScene).setHasDepth(false);
            }

            // The model's renderer must be a CompositionLayer; any other type throws
            // ClassCastException, which the catch below logs before returning false.
            CompositionLayer compositionLayer = (CompositionLayer) compositionModel.getRenderer();
            compositionLayer.G.updateTransitions(compositionModel, layers, sceneHost.getCoordinates());

            // 先算转场场景，知道哪些图层被隐藏了
            while (i >= 0) {

                final BaseLayer layer = layers.get(i);

                // A null entry ends the walk; layers already collected are still rendered, but
                // lower indices are dropped.
                if (layer == null) {
                    AppLogger.error("CompLayer", "layer is null for i:%d", i);
                    break;
                }

                // Cancellation is checked once per layer and returns before any entities are set
                // or O is timed.
                if (t.checkCancelled()) {
                    return false;
                }

                // The index is lowered before any continue, so every skip still moves to the next
                // layer.
                i -= 1;

                if (!layer.layer.isVisible()) {
                    continue;
                }

                if ((layer.layer instanceof ImageLayer) && (((ImageLayer) layer.layer).isMusicLayer())) {
                    continue;
                }

                // A layer serving as the track matte of the layer below it is not drawn itself.
                if (layer.layer.g_2) {
                    continue;
                }
                // An adjustment layer is drawn only when Z9() and la() are both true and i0 holds
                // at least one entry.
                if (layer.layer instanceof com.airbnb.lottie.model.layer.AdjustmentLayer) {
                    com.airbnb.lottie.model.layer.AdjustmentLayer adjustmentLayer = (com.airbnb.lottie.model.layer.AdjustmentLayer) layer.layer;
                    if (adjustmentLayer.Z9() == false ||
                            adjustmentLayer.i0.size() < 1 ||
                            adjustmentLayer.la() == false) {
                        continue;
                    }
                }

                // A true result means the transition planner already took this layer's nodes into
                // allScene, so collecting them again is skipped.
                if (compositionLayer.G.collectLayerNodes(layer, allScene)) {
                    continue;
                }

                if (!compositionLayer.G.isLayerVisible(layer)) {
                    continue;
                }

                lastLayerIsAOIT = lastLayerIsAOIT && layer.layer.C.w().booleanValue();

                layer.collectRenderables(sceneHost.getCoordinates(), allScene);
            }
            // O covers only the loop above, not the scene setup before it or the readTree below.
            O.recordTime(System.currentTimeMillis() - startAddTreeMs, null);
            mainScene.setEntities(allScene);
            // Each light is turned into a fresh node on every frame; without 3D, or with an unlit
            // layer, the scratch list is set instead.
            if (isLayer3D && lastLayerIsAOIT) {
                List collectedLights = new ArrayList<>(currentLights.size());
                for (BaseLight light : currentLights) {
                    collectedLights.add(light.createNode());
                }
                mainScene.setLights(collectedLights);
            } else {
                mainScene.setLights(ListUtils.getScratchList());
            }

            mainScene.setActive(Scene3DLayer.isLightingEnabled(compositionModel));
            mainScene.setTag(tag);

            // Both plane animations are moved to the composition's current progress (getProgressForThread()) before
            // reading, so far and near come from the same moment.
            compositionModel.mc().getValue().getValueAnimation().setProgress(compositionModel.getProgressForThread());
            compositionModel.nc().getValue().getValueAnimation().setProgress(compositionModel.getProgressForThread());
            mainScene.setFarPlane(compositionModel.mc().getValue().getValueAnimation().getCurrentValue());
            mainScene.setNearPlane(compositionModel.nc().getValue().getValueAnimation().getCurrentValue());

            // The environment must be loaded with both planes before readTree draws the tree.
            sceneHost.loadEnvironment(tag, mainScene.getFarPlane(), mainScene.getNearPlane());
            long startRenderTreeMs = System.currentTimeMillis();
            // canvasBitmap is V0's holder, which may be a pooled bitmap of the render size.
            boolean success = sceneHost.readTree(mainScene, canvasBitmap, t);
            P.recordTime(System.currentTimeMillis() - startRenderTreeMs, null);
            O.printEvery(100);
            P.printEvery(100);
            return success;
        } catch (Exception ex) {
            // Any other exception is logged and control falls through to return false.
            if (TextMotionCompatibilityException.find(ex) != null) {
                throw TextMotionCompatibilityException.find(ex);
            } else {
                AppLogger.logException("CompLayer", ex);
            }
        }
        return false;
    }

    /**
     * True as soon as any layer reports is3D(); an empty list gives false, so the scene is built
     * without camera or depth.
     */
    public static boolean c1(List<BaseLayer> layers) {
        for (BaseLayer layer : layers) {
            if (layer.layer.is3D()) {
                return true;
            }
        }
        return false;
    }

    public CompositionLayer(final CompositionModel layerModel, LottieComposition composition) {
        super(layerModel);
    }

    @Override
    public void setProgress(@FloatRange(from = 0f, to = 1f) float progress) {
        super.setProgress(progress);
    }

    /**
     * Returns true only when X0 succeeds and the layer count is unchanged afterward. On false, the
     * request is queued again except in the released and empty cases, which return before the
     * lease is taken.
     */
    public boolean V0(DrawRequest requestedSize,
                      final Canvas canvas,
                      Bitmap canvasBitmap,
                      CancelToken t) throws Exception {

        long lastTime = System.currentTimeMillis();

        // On cancel, the request is queued again (enqueueState), as in the finally block
        // when a frame fails.
        if (t.isCancelled()) {
            a1().enqueueState(requestedSize);
            return false;
        }

        if (composition.isReleased()) {
            AppLogger.error("render", "isDuringInit true,progress:%f", getProgress());
            return false;
        }

        // This return comes before canvas.save, so no restore is needed here.
        if (a1().getBaseLayers().size() < 1) {
            BitmapUtils.fillCanvasMultiply(canvas);
            AppLogger.error("CompLayer", "layer is empty");
            return false;
        }


        if (a1().ld()) {
            i();
        }

        // Paired with canvas.restore in the finally block.
        canvas.save();

        final MySize renderBounds = a1().getLayerSize();
        MySize renderSize = renderBounds;


        // Use the requested size only when it fits within the composition and keeps its aspect ratio.
        MySize requestSize = requestedSize.c();
        // With bounds 1080x1920, a 540x960 request has ratio 0.5625, the same as the bounds, and
        // is used. A 1080x1080 request has ratio 1.0 and is rejected. A null request gives ratio 1
        // but fails the null check.
        float renderRatio = requestSize == null ? 1.f : (float) requestSize.getWidth() / requestSize.getHeight();
        float originalRatio = (float) renderBounds.getWidth() / (float) renderBounds.getHeight();
        if (requestSize != null && requestSize.getWidth() > 0
                && requestSize.getWidth() <= renderBounds.getWidth() &&
                Math.abs(renderRatio - originalRatio) < 0.02f) {
            renderSize = requestSize;
        }

        // 如果有缩放倍率，就使用缩放倍率
        if (RenderConfig.renderScale > 0.f &&
                RenderConfig.renderScale < 1.f) {
            // The render scale, when between 0 and 1, overrides any accepted request. Clearing the
            // low bit makes each side even: bounds 1079x1919 at scale 0.5 give 539 and 959, then
            // 538x958.
            int targetWidth = ((int) (renderBounds.width * RenderConfig.renderScale)) & (~1);
            int targetHeight = ((int) (renderBounds.height * RenderConfig.renderScale)) & (~1);
            // A scaled side of 0 or 1 keeps the size chosen before.
            if (targetWidth > 1 && targetHeight > 1) {
                renderSize = new MySize(targetWidth, targetHeight);
            }
        }

        SceneManager sceneManager = a1().getRenderCache();
        // The cache is flushed before the lease is sized, so the new scene starts from a flushed
        // manager.
        sceneManager.flush();

        SceneLease lease = sceneManager.createLeaseSized(renderSize.width, renderSize.height);
        SceneHost sceneForCurrentLayer = lease.getScene();
        sceneForCurrentLayer.setBackground(requestedSize);

        PerfRegistry.getCurrentTracker().startSection("renderframe");

        Bitmap holder = canvasBitmap;
        // When the canvas bitmap does not match the render size, X0 draws into a pooled bitmap
        // that the finally block returns.
        if (canvasBitmap.getWidth() != renderSize.getWidth() || canvasBitmap.getHeight() != renderSize.getHeight()) {
            holder = BitmapPool.obtainArgb8888(renderSize.getWidth(), renderSize.getHeight());
        }

        sceneManager.attachScene(sceneForCurrentLayer);


        // A work holding a 3D layer is drawn as a 3D scene: X0 views it through the camera.
        boolean has3D = c1(a1().getBaseLayers());
        Camera2 newCamera = null;
        if (has3D) {
            newCamera = a1().getLayer3dScene().getActiveCamera();
            // With no active camera, a new one is created through createCamera(1).
            if (newCamera == null) {
                newCamera = a1().getLayer3dScene().createCamera(1);
            }
        }

        ArrayList<BaseLight> currentLights = new ArrayList<>(10);
        // The same flag chooses the camera above, whether lights are collected, and the third
        // argument of the GroupRenderNode.
        boolean hasTrackMatte = has3D;
        if (hasTrackMatte) {
            a1().getLayer3dScene().collectActiveLights(currentLights);
            // Fall back to a default light when none is active
            if (currentLights.size() == 0) {
                currentLights.add(a1().getLayer3dScene().getOrCreateEnvironmentLight());
            }
        }

        PerfRegistry.getCurrentTracker().startSection("create all model");

        final List<BaseLayer> layers = a1().getBaseLayers();

        boolean ret = false;
        try {

            if (K == null) {
                K = new GroupRenderNode(true, "main scene", hasTrackMatte);
            }
            // Visibility and enabled state are read from the model on every frame, even though K
            // itself is reused.
            K.setVisible(a1().kc().w());
            K.setEnabled(a1().ec().w());
            // The count is taken before X0 so a list changed during rendering can be detected
            // below.
            int layersSize = layers.size();

            sceneManager.setColorGroup(a1().getLayer3dScene().getIblController().getValue());

            ret = X0(a1(), sceneManager, sceneForCurrentLayer, a1().getLayer3dScene().getIblPath(),
                    K, newCamera, (List<BaseLight>) currentLights, layers, requestedSize, holder, t);

            if (ret && layersSize == a1().getBaseLayers().size()) {
                // A pooled holder is scaled back onto the caller's bitmap; when they are the same
                // bitmap, X0 already drew into it.
                if (holder != canvasBitmap) {
                    BitmapUtils.drawBitmapScaled(holder, null ,canvasBitmap, null);
                }
            } else {
                // Discard the frame if the layer list changed while rendering
                ret = false;
            }
            PerfRegistry.getCurrentTracker().endSection();
        } catch (Exception ex) {
            // This closes "create all model" before rethrowing; the finally block closes
            // "renderframe", so both sections end on either path.
            PerfRegistry.getCurrentTracker().endSection();
            throw ex;
        } finally {
            if (canvasBitmap != holder) {
                BitmapPool.returnToPool(holder);
            }

            sceneForCurrentLayer.setBackground(null);
            // !ret is passed to both calls so the manager knows whether the frame succeeded.
            sceneManager.detachScene(sceneForCurrentLayer, !ret);
            sceneManager.finish(!ret);

            canvas.restore();

            PerfRegistry.getCurrentTracker().endSection();

            if (!ret) {
                a1().enqueueState(requestedSize);
            }

            // The lease is released last, after the scene is detached and the manager finished.
            lease.release();
        }

        return ret;
    }

    /**
     * A thin entry point that forwards to drawLayer.
     */
    public void W0(Canvas canvas, Bitmap canvasBitmap, Matrix parentMatrix, int parentAlpha,
                   CancelToken t) {
        drawLayer(canvas, canvasBitmap, parentMatrix, parentAlpha, t);
    }

    /**
     * Forwards to V0 with the same arguments.
     */
    public boolean Y0(DrawRequest request, Canvas canvas, Bitmap canvasBitmap, CancelToken t) throws Exception {
        return V0(request, canvas, canvasBitmap, t);
    }

    /**
     * The width argument is not used; the bitmap always takes the size from getClampedSize().
     */
    public Bitmap Z0(int width) {
        // The bitmap comes from BitmapPool and is drawn at full alpha 255 with the default cancel
        // token; the caller receives it.
        MySize size = getClampedSize();
        Bitmap dest = BitmapPool.obtainArgb8888(size.width, size.height);
        Canvas c = new Canvas(dest);
        W0(c, dest, BitmapUtils.matrix, 255, CancelToken.DEFAULT);
        return dest;
    }

    /**
     * A rebuild that startRender (Wa) marked is finished by CompositionModel.Fb, which must run on the
     * main thread; drawing is not, so it is posted there.
     */
    void i() {
        ThreadPools.postOnMain(() -> a1().Fb(false));
    }

    public CompositionModel a1() {
        // The layer model must be a CompositionModel, or the cast throws.
        return (CompositionModel) getLayer();
    }

    /**
     * Cache key pairing a composition id with a source-time position.
     */
    public static class a_2 extends CacheKey2 {

        /**
         * Two keys are equal when the layer id matches and Layer.isSameTime accepts the two times, but
         * hashCode hashes the exact double.
         */
        public final long a;

        public final double b;

        public a_2(long layerId, double progress) {
            a = layerId;
            this.b = progress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            a_2 that = (a_2) o;
            return a == that.a &&
                    Layer.isSameTime(that.b, b);
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b);
        }
    }

    /**
     * The key uses the model id from Wb() and the current keyframe time converted by toSourceTime.
     */
    public CacheKey2 b1() {
        CompositionModel model = a1();
        double frame = layer.getCurrentKeyframeTime();
        double localTime = ((CompositionModel) layer).toSourceTime(frame);
        return new a_2(model.Wb(), localTime);
    }

    @Override
    public TextureOrColor createFallbackTexture(WorldCoordinates coordinates) {
        if (M == null) {
            M = new CompositeTextureNode(this);
        }
        if (N == null) {
            N = new MaskEffectLayer(getDebugName() + "_maskeffect_texture", composition.getEffectsDir());
        }
        // The composite texture is passed through the mask-effect layer before being returned as
        // the fallback.
        return applyMaskEffect(N, new TextureOrColor(M, null), true);
    }

    @Override
    public void drawLayer(Canvas canvas, Bitmap canvasBitmap, Matrix parentMatrix, int parentAlpha, CancelToken t) {
        if (t.isCancelled()) {
            return;
        }

        // With no layers, the bitmap is cleared to transparent rather than left with old pixels.
        if (a1().getLayerCount() < 1) {
            canvasBitmap.eraseColor(Color.TRANSPARENT);
            return;
        }

        double frame = layer.getCurrentKeyframeTime();
        double localTime = ((CompositionModel) layer).toSourceTime(frame);

        ResourceHolder holder = a1().getResourceLayer();
        // offset is 1000 divided by the frame rate; at 25 fps it is 40.
        float offset = 1000.f / holder.getResource().getSource().getRender().getFrameRate();
        // Half a frame is added before truncating: localTime 100 with offset 40 gives int(120) =
        // 120.
        int frameIndex = (int) (localTime + (offset / 2));
        frameIndex = (int) composition.frameCount(frameIndex, offset);
        // frameCount's result is multiplied by offset to give the time passed to getFrameAt.
        Bitmap framebitmap = holder.getResource().getFrameAt((double) (frameIndex * offset));
        // A missing frame leaves canvasBitmap unchanged.
        if (framebitmap != null) {
            BitmapUtils.drawCenteredBitmap(framebitmap, canvasBitmap);
        }
    }
}
