/*
 * Renders an image or clip-backed layer through one of four paths, picked on each call from the
 * layer's RibbonConfig and its is3D flag. The first path draws the frame bitmap as a plain
 * rectangle. The second is surface mode, which bends the frame onto a mesh that CubicPathRibbon
 * builds from the position keyframe curves. The third is spatial mode, where ProjectedPathRibbon
 * builds the mesh and a Render2DEntity carries it. The fourth is a thick 3D model with six
 * textured faces. Frame bitmaps come from getLayerBitmap, getFrameBitmap or getRibbonBitmap.
 * Lazily created nodes and the cached ribbon geometry live in fields, and release() tears the
 * nodes down.
 */
package com.airbnb.lottie.model.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.animation.keyframe.KeyframeContext;
import com.airbnb.lottie.persist.Point3D;
import com.airbnb.lottie.value.Keyframe;
import com.sellelix.math.Matrix4;
import com.elrirel.data.MySize;
import com.elrirel.mode.MyImageManage;

import app.animation.timeline.LayerClip;
import app.animation.timeline.TextureOrColor;
import app.data.Model3DLayer;
import app.render.MaskEffectLayer;
import app.render.ModelFaceRenderer;
import app.render.ModelNode;
import app.render.RemoveBorderNode;
import render.RenderTracker;
import app.render.RibbonLayer;
import app.render.CuboidNode;
import app.render.MaterialBinding;
import app.render.MeshRenderable;
import app.render.PartTexture;
import app.render.Render2DEntity;
import app.graph.MatrixLayer;
import app.graph.MeshNode;
import app.graph.SizedNode;
import app.geom.RectPool;
import app.geometry.KeyframeCurves;
import app.pixelbuffer.PixelBuffer;
import app.util2.AppLogger;
import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.ListUtils;
import analytics.BitmapPool;
import analytics.MediaFrameCache;
import analytics.PerfRegistry;
import animation.keyframe.WorldCoordinates;
import ribbon.CubicPathRibbon;
import ribbon.ProjectedPathRibbon;
import ribbon.QuadIndices;
import ribbon.RibbonConfig;
import ribbon.RibbonRenderer;
import ribbon.RibbonStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageAdjustAlphaFilter;

/**
 * Every mode query reloads the config through RibbonStore, so a config change takes effect on the
 * next draw or update without any explicit invalidation.
 */
public class ImageRenderLayer extends BaseLayer {
    /**
     * Shared paint for the plain rectangle path in drawLayer. Its alpha is overwritten on every
     * draw, while drawMesh uses a fresh local paint instead.
     */
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public RemoveBorderNode removeBorderNode;
    public RibbonLayer ribbonLayer;
    public final RibbonRenderer ribbonRenderer = new RibbonRenderer();
    public ModelFaceRenderer faceRenderer;
    public CuboidNode cuboidEntity;
    public ModelNode modelEntity;
    public final RenderTracker renderTracker = new RenderTracker(this);
    public MaskEffectLayer ribbonEffects;
    public Object lock = new Object();
    public int state = 0;
    /**
     * Second half of the frame-cache key in getLayerBitmap. It starts at 0 and is replaced with
     * the wall-clock time by markUpdated, so any earlier cached frame stops matching.
     */
    public long lastMarkTime = 0L;
    /**
     * Holds the last control-point array passed to cubicRibbon. computeKeyframeVertices compares
     * new curves against it with Arrays.deepEquals and rebuilds the ribbon only on a difference.
     */
    public float[][] cachedKeyframes;    // cache for CubicPathRibbon
    public CubicPathRibbon cubicRibbon;

    /**
     * Same role as cachedKeyframes, but for the spatial path in computeSpatialVertices and
     * projectedRibbon.
     */
    public float[][] cachedSpatial;      // cache for ProjectedPathRibbon
    public ProjectedPathRibbon projectedRibbon;
    /**
     * Created on the first spatial-mode collectRenderables call, reused afterwards, and destroyed
     * in release.
     */
    public Render2DEntity ribbonEntity;
        public ImageRenderLayer(Layer layer) {
        super(layer);
    }

    /**
     * Returns a single contour holding the four corners in the order top-left, bottom-left,
     * bottom-right, top-right. For example, RectF(0,0,10,5) gives (0,0), (0,5), (10,5), (10,0).
     */
    public static List<List<PointF>> rectCorners(RectF r) {
        List<PointF> contour = new ArrayList<>();
        contour.add(new PointF(r.left,  r.top));
        contour.add(new PointF(r.left,  r.bottom));
        contour.add(new PointF(r.right, r.bottom));
        contour.add(new PointF(r.right, r.top));
        return ListUtils.listOf(contour);
    }

    /**
     * Wraps the main texture with the layer mask. createFallbackTexture creates it only for a
     * masked layer without volume, and destroys it as soon as that stops holding.
     */
    public MaskEffectLayer maskEffectTexture;
    @Override
    public Bitmap createPartBitmap(int alpha, CancelToken cancelToken) {
        if (layer.is3D()){
            return super.createPartBitmap(alpha, cancelToken);
        }

        MySize fullsize = getComposition().getLayerSize();
        Bitmap alphaBitmap = BitmapPool.obtainArgb8888(fullsize.width, fullsize.height);
        if (alphaBitmap == null) {
            Log.e("ImageLayer", "OOM on createLayerSurface");
        } else {
            Canvas emptyCanvas = new Canvas(alphaBitmap);
            // Combines the caller alpha (0 to 255) with the animated opacity (0 to 100) back into
            // the 0 to 255 range. For example, alpha 255 with opacity 50 gives 127.5, which the
            // cast truncates to 127.
            int newAlpha = (int) (alpha / 255f * this.animatableTransform.getOpacity().getCurrentValue() / 100f * 255);
            Matrix matrix = animatableTransform.getMatrix(this.layer.getKeyframeContext(), this.layer.getScreenContext());
            RectF bounds = this.layer.getLayerRect();
            // trans ends up as translate times matrix, so the layer matrix acts on points first
            // and the layer rect's top-left offset last. This places the drawing where the crop
            // with the same bounds picks it up.
            Matrix trans = new Matrix();
            trans.preTranslate(bounds.left, bounds.top);
            trans.preConcat(matrix);
            drawLayer(emptyCanvas, alphaBitmap, trans, newAlpha, CancelToken.DEFAULT);
            Bitmap cropBmp =    BitmapUtils.cropByRectF(alphaBitmap, bounds);
            if (cropBmp == null) {
                AppLogger.error("ImageLayer", "failed to create part bitmap for rendertexture");
            }
            return cropBmp;
        }

        return null;
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
    }

    /**
     * Fills the mesh of a Render2DEntity. Depth testing is on only in spatial mode. Outside
     * surface mode the vertices are cleared and nothing else happens. Both mesh branches produce
     * five floats per vertex (x, y, z, u, v) and then set the node matrix from computeMatrixChain.
     */
    @Override
    public void updateShapeLayer(WorldCoordinates wc, MatrixLayer node) {
        super.updateShapeLayer(wc, node);
        Render2DEntity entity = (Render2DEntity) node;
        entity.getMaterial().setDepthEnabled(isSpatialMode());
        if(!isSurfaceMode()){
            entity.getMesh().setVertices(null);
            return;
        }
        if(isSpatialMode()){
            Matrix4 fullTransform;
            // While the texture is being edited, the transform comes from getTransformAt with the
            // layer's l and m values instead of from the animated transform alone.
            if (layer.isTextureEditing()) {
                fullTransform = animatableTransform.getTransformAt(
                        layer,
                        wc,
                        layer.getLayerRect(),
                        layer.l,
                        layer.m,
                        layer.getKeyframeContext());
            } else {
                fullTransform = animatableTransform.getTransform(
                        layer,
                        wc,
                        layer.getLayerRect(),
                        layer.getKeyframeContext());
            }
            float[] m = fullTransform.getValues();

            // column vectors of the 3D mtx
            float ax = m[0], ay = m[1], az = m[2];   // column 0 -> X axis in 3D space
            // The first two columns of the 4x4 matrix are the transformed X and Y axes, and their
            // lengths are the effective scales. For example, column 0 equal to (0, 2, 0) gives sx
            // = 2, whatever the rotation.
            float bx = m[4], by = m[5], bz = m[6];   // column 1 -> Y axis in 3D space

            float sx = (float) Math.sqrt(ax * ax + ay * ay + az * az);   // X axis scale
            float sy = (float) Math.sqrt(bx * bx + by * by + bz * bz);   // Y axis scale

            // keep the mirroring given by the sign of the scale
            Point3D scale = animatableTransform.scale.getValue();
            // sqrt always gives a non-negative result, so the sign of the animated scale is
            // reapplied. For example, scale.x = -100 makes sx negative and keeps the mirror. A
            // zero scale component makes the factor 0.
            if (scale != null) {
                sx = sx * (float) Math.signum(scale.x);
                sy = sy * (float) Math.signum(scale.y);
            }

            float[] vertexData = computeSpatialVertices(sx,sy);
            float[] meshVertex = new float[vertexData.length];
            // computeSpatialVertices already uses the same five-float stride. Only x and y go
            // through mapPoint, z is converted with scaleY, and u is copied.
            for (int i = 0; i < vertexData.length; i=i+5) {
                float x = vertexData[i];
                float y = vertexData[i + 1];
                float z = vertexData[i + 2];
                PointF pr = wc.mapPoint(x, y);
                meshVertex[i] = pr.x;
                meshVertex[i + 1] = pr.y;
                meshVertex[i + 2] = wc.scaleY(z);
                // v is flipped for the 3D mesh, so 0.25 becomes 0.75. drawMesh keeps v unflipped
                // for Canvas.
                meshVertex[i + 3] = vertexData[i + 3];    //u

                //use it in 3d, reverse v
                meshVertex[i + 4] = 1 - vertexData[i + 4];    //v
            }

            entity.getMesh().setVertices(meshVertex);
            node.setMatrix(computeMatrixChain(new Matrix(), wc).getValues());
            return;
        }else{

            float[] vertexData = computeKeyframeVertices();
            // computeKeyframeVertices emits four floats per vertex (x, y, u, v), and this loop
            // widens them to five with z = 0. For example, 40 input floats give 10 vertices and 50
            // output floats.
            float[] meshVertex = new float[(vertexData.length/4) * 5]; // 5 values per vertex: x, y, z, u, v
            int wri = 0;
            int rdi = 0;
            while (rdi < vertexData.length) {
                float x = vertexData[rdi++];
                float y = vertexData[rdi++];
                PointF pr = wc.mapPoint(x, y);
                meshVertex[wri++] = pr.x;
                meshVertex[wri++] = pr.y;
                meshVertex[wri++] = 0;
                meshVertex[wri++] = vertexData[rdi++]; //u
                meshVertex[wri++] = 1-vertexData[rdi++];   //v
            }


            entity.getMesh().setVertices(meshVertex);
            node.setMatrix(computeMatrixChain(new Matrix(), wc).getValues());
        }
    }


    /**
     * For the edge-constructed model, this builds a six-face ModelNode. The steps run in order:
     * set the matrix, create the face renderer once, feed it the texture and mask, and update the
     * face geometry. After that it fetches one MaterialBinding per face, chooses the rendered
     * children, applies opacity and materials, binds the meshes, and assigns a texture or colour
     * per face.
     */
    @Override
    public void updatePure3DLayer(WorldCoordinates wc, MatrixLayer node) {
        //use the base 3D node unless the edge-constructed model is used
        if(!((ImageLayer)layer).shouldUseEdgeConstruct3D()){
            super.updatePure3DLayer(wc,node);
            return;
        }



            //edge-constructed model
            ModelNode entity = (ModelNode) node;


            entity.setMatrix(getTransformMatrix(wc,true).getValues());
            if (faceRenderer == null) {
                faceRenderer = new ModelFaceRenderer(entity, this);
            }
            Model3DLayer model3D = this.getLayerProperties();
            //update faces
            TextureOrColor texInfo = createFallbackTexture(wc);
            // createFallbackTexture already applies the layer mask when the layer has no volume,
            // so the model receives the masked texture in that case.
            faceRenderer.setModel(texInfo.getTexture());

            // mask texture, if the layer or a parent has a mask
            boolean needMask = hasLayerMaskOrParent(false);
            if (needMask) {
                faceRenderer.setMainMesh(getMaskTexture("layermask"));
            } else {
                faceRenderer.setMainMesh(null);
            }

            // Both thickness values are converted to world units with scaleY before use.
            faceRenderer.updateParams(getBooleanFlags(), getMaterialIndices(),
                    wc.scaleY(model3D.getThicknessY()),wc.scaleY(model3D.getThicknessX()),
                    model3D.getFaceAngles(),
                    wc.getWidth(), wc.getHeight(),wc);



            //get all materials
            MaterialBinding frontMaterialbinding = entity.getOrAddPart(faceRenderer.getFrontFace());
            // getOrAddPart returns the binding that already exists for a face, so repeated updates
            // reuse the same six bindings.
            MaterialBinding backMaterialBinding = entity.getOrAddPart(faceRenderer.getBackFace());
            MaterialBinding leftMaterialBinding = entity.getOrAddPart(faceRenderer.getLeftFace());
            MaterialBinding rightMaterialBinding = entity.getOrAddPart(faceRenderer.getRightFace());
            MaterialBinding topMaterialBinding = entity.getOrAddPart(faceRenderer.getTopFace());
            MaterialBinding bottomMaterialBinding = entity.getOrAddPart(faceRenderer.getBottomFace());


            //collect the meshes of the faces that have slots
            List<MeshRenderable> children = new ArrayList<>();
            // A face becomes a rendered child only when its slot index array is non-null and
            // non-empty. Faces without slots are left out of setChildren, although their materials
            // are still updated below.
            if(faceRenderer.getFrontFace().getSlotIndices()!=null
                    && faceRenderer.getFrontFace().getSlotIndices().length>0){
                children.add(frontMaterialbinding.getSingleMesh());
            }
            if(faceRenderer.getBackFace().getSlotIndices()!=null
                    && faceRenderer.getBackFace().getSlotIndices().length>0){
                children.add(backMaterialBinding.getSingleMesh());
            }
            if(faceRenderer.getLeftFace().getSlotIndices()!=null
                    && faceRenderer.getLeftFace().getSlotIndices().length>0){
                children.add(leftMaterialBinding.getSingleMesh());
            }
            if(faceRenderer.getRightFace().getSlotIndices()!=null
                    && faceRenderer.getRightFace().getSlotIndices().length>0){
                children.add(rightMaterialBinding.getSingleMesh());
            }
            if(faceRenderer.getTopFace().getSlotIndices()!=null
                    && faceRenderer.getTopFace().getSlotIndices().length>0){
                children.add(topMaterialBinding.getSingleMesh());
            }
            if(faceRenderer.getBottomFace().getSlotIndices()!=null
                    && faceRenderer.getBottomFace().getSlotIndices().length>0){
                children.add(bottomMaterialBinding.getSingleMesh());
            }


            entity.setChildren(children);

            //set opacity
            applyOpacityToMaterials(ListUtils.listOf(frontMaterialbinding.getMaterial(),backMaterialBinding.getMaterial(),leftMaterialBinding.getMaterial(),rightMaterialBinding.getMaterial(),topMaterialBinding.getMaterial(),bottomMaterialBinding.getMaterial()));


            //update material
            updateMaterial(0, frontMaterialbinding.getMaterial());
            // Indices 0 to 5 follow the face order used throughout this method: front, back, left,
            // right, top, bottom.
            updateMaterial(1, backMaterialBinding.getMaterial());
            updateMaterial(2, leftMaterialBinding.getMaterial());
            updateMaterial(3, rightMaterialBinding.getMaterial());
            updateMaterial(4, topMaterialBinding.getMaterial());
            updateMaterial(5, bottomMaterialBinding.getMaterial());

            //bind mesh to material
            frontMaterialbinding.getSingleMesh().setSourceMesh(faceRenderer.getFrontFace());
            // Each binding's single mesh draws the geometry that faceRenderer last built for the
            // matching face.
            backMaterialBinding.getSingleMesh().setSourceMesh(faceRenderer.getBackFace());
            leftMaterialBinding.getSingleMesh().setSourceMesh(faceRenderer.getLeftFace());
            rightMaterialBinding.getSingleMesh().setSourceMesh(faceRenderer.getRightFace());
            topMaterialBinding.getSingleMesh().setSourceMesh(faceRenderer.getTopFace());
            bottomMaterialBinding.getSingleMesh().setSourceMesh(faceRenderer.getBottomFace());


            MySize size=layer.getLayerSize();

            // The front and back faces use a dedicated renderer at the layer size when that face
            // has its own mask. Otherwise they use the fallback texture.
            TextureOrColor rawTex = createFallbackTexture(wc);
        if(hasFrontMask()){
            frontMaterialbinding.getMaterial().setTexture(model3D.getFrontRenderer(wc, null, size.width, size.height));
        }
        else{
            frontMaterialbinding.getMaterial().setTexture(rawTex.getTexture());
        }


            if(hasBackMask()){
                backMaterialBinding.getMaterial().setTexture(model3D.getBackRenderer(wc, null, size.width, size.height));
            }
            else{
                backMaterialBinding.getMaterial().setTexture(rawTex.getTexture());
            }

        // Combined thickness, rounded half up by adding 0.5 before the int cast. For example, 3.2
        // + 4.5 = 7.7 becomes 8. It is the width of the left and right textures and the height of
        // the top and bottom textures.
        int des = (int) (model3D.getThicknessY() + model3D.getThicknessX() + 0.5f);
       // Side faces that are not animated reuse the front texture. When there is none, they fall
       // back to the colour carried by rawTex.
       SizedNode frontMat = frontMaterialbinding.getMaterial().getTexture();

            if (model3D.isLeftFaceAnimated()) {
                leftMaterialBinding.getMaterial().setTexture(model3D.getLeftRenderer(wc, des, size.height));
            } else {
                if (frontMat != null) {
                    leftMaterialBinding.getMaterial().setTexture(frontMat);
                } else {
                    leftMaterialBinding.getMaterial().setBaseColor(rawTex.getColor());
                }
            }

        if (model3D.isRightFaceAnimated()) {
            rightMaterialBinding.getMaterial().setTexture(model3D.getRightRenderer(wc, des, size.height));
        } else {
            if (frontMat != null) {
                rightMaterialBinding.getMaterial().setTexture(frontMat);
            } else {
                rightMaterialBinding.getMaterial().setBaseColor(rawTex.getColor());
            }
        }

            if (model3D.isTopFaceAnimated()) {
            topMaterialBinding.getMaterial().setTexture(model3D.getTopRenderer(wc, size.width, des));
        } else {
            if (frontMat != null) {
                topMaterialBinding.getMaterial().setTexture(frontMat);
            } else {
                topMaterialBinding.getMaterial().setBaseColor(rawTex.getColor());
            }
        }
            if (model3D.isBottomFaceAnimated()) {
                bottomMaterialBinding.getMaterial().setTexture(model3D.getBottomRenderer(wc, size.width, des));
            } else {
                if (frontMat != null) {
                    bottomMaterialBinding.getMaterial().setTexture(frontMat);
                } else {
                    bottomMaterialBinding.getMaterial().setBaseColor(rawTex.getColor());
                }
            }
            // The shadow flags are copied from the layer on every update, so toggling them needs
            // no rebuild.
            entity.setShadowFlags(layer.castsShadow(), layer.receivesShadow());
    }

    @Override
    public PartTexture getFaceSourceTexture() {
        // Faces take the same texture node as the 2D path: the ribbon effect texture when ribbon
        // data exists, otherwise the border-removal image node.
        return buildEffectNode();
    }

    @Override
    public boolean hasCustomTransform() {
        if(isSurfaceMode()){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Stretches lastBitmap into the layer rect on a composition-sized pooled bitmap, applies the
     * layer mask, and cuts the rect back out. When the mask step returns a new bitmap, the
     * unmasked one is returned to the pool first.
     */
    public Bitmap cropToLayerBounds(Bitmap lastBitmap) {

        //to crop
        MySize effectMaxDir = composition.getSize();
        Bitmap alphaBmp = BitmapPool.obtainArgb8888(effectMaxDir.width, effectMaxDir.height);
        Canvas cvs = new Canvas(alphaBmp);
        RectF  dstRect = layer.getLayerRect();


        cvs.drawBitmap(lastBitmap, null, dstRect, BitmapUtils.DEFAULT_PAINT);

        Bitmap applyBmp = applyLayerMask(alphaBmp,true, false);
        if (applyBmp != null) {
            BitmapPool.returnToPool(alphaBmp);
            alphaBmp = applyBmp;
        }

        Bitmap cropBmp;

        //crop texture bitmap
        int cropWidth = (int)dstRect.width();
        if((cropWidth+dstRect.left)>alphaBmp.getWidth()){
            cropWidth = (int)(alphaBmp.getWidth() - dstRect.left);
        }
        int cropHeight = (int)dstRect.height();
        if((cropHeight+dstRect.top)>alphaBmp.getHeight()){
            cropHeight = (int)(alphaBmp.getHeight() - dstRect.top);
        }

        cropBmp = Bitmap.createBitmap(alphaBmp, (int)dstRect.left, (int)dstRect.top, cropWidth, cropHeight);
        return cropBmp;
    }

    /**
     * Draws a subdivided image mesh onto the canvas.
     *
     * @param canvas
     * @param bitmap           source image
     * @param matrixValue      transform matrix
     * @param alpha            global alpha
     */
    public final void drawMesh(Canvas canvas,
                                   Bitmap bitmap,
                                   Matrix matrixValue,
                                   int alpha) {


        // Takes the same x, y, u, v groups that surface mode uploads to the GPU. An empty result,
        // for example when the config is not mirrored or the layer is 3D, draws nothing.
        float[] meshVertex = computeKeyframeVertices();
        if (meshVertex.length == 0) {
            return;
        }

        // Splits each group into a position pair and a texture pair. u and v are multiplied by the
        // bitmap size because the BitmapShader samples in pixels. For example, u = 0.5 on a
        // 200-wide bitmap becomes 100.
        float[] vertex = new float[meshVertex.length / 2];
        float[] uvs = new float[meshVertex.length / 2];
        int wri = 0, rdi = 0;
        while(rdi < meshVertex.length){
            vertex[wri] = meshVertex[rdi++];
            vertex[wri+1] = meshVertex[rdi++];
            uvs[wri] = (meshVertex[rdi++] * bitmap.getWidth());
            uvs[wri + 1] = (meshVertex[rdi++] * bitmap.getHeight());
            wri +=2;
        }


        // The index buffer is built for meshVertex.length / 4 vertices, which is one vertex per
        // four-float group.
        short[] idx = QuadIndices.quadIndices(meshVertex.length/4);

        // A local paint keeps the shader off the shared paint field, so the rectangle path in
        // drawLayer never picks it up.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(alpha);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrixValue);
        // Canvas.drawVertices counts vertices as array values, so vertex.length (two values per
        // vertex) is passed as the count.
        canvas.drawVertices(
                Canvas.VertexMode.TRIANGLES,
                vertex.length,
                vertex, 0,
                uvs, 0,
                null, 0,
                idx, 0,
                idx.length, paint);
        canvas.restore();


    }



    /**
     * Creates the border-removal node once and refreshes it on every call: the border alpha, the
     * clip's pixel size when a clip exists, and media visibility. Media is visible only when the
     * layer needs texture migration and has volume.
     */
    public RemoveBorderNode getImageEntity(){
        if (removeBorderNode == null) {
            removeBorderNode = new RemoveBorderNode(getDebugName(),(ImageLayer)layer);
        }
        LayerClip audioResource = ((ImageLayer) layer).getAudioResource();
        float borderAlpha = ((ImageLayer)this.layer).getBlackBorderLimit();
        removeBorderNode.setBorderAlpha(borderAlpha);

        if (audioResource != null) {
            removeBorderNode.setWidth(audioResource.getResWidth());
            removeBorderNode.setHeight(audioResource.getResHeight());
        }

        if (this.layer.needsTextureMigration() && layer.hasVolume()) {
                removeBorderNode.setMediaVisible(true);
        } else {
            removeBorderNode.setMediaVisible(false);
        }

        return removeBorderNode;
    }

    @Nullable
    public Bitmap getLayerBitmap() {
        LayerClip audioResource = ((ImageLayer) layer).getAudioResource();
        boolean isCached =  audioResource != null && (audioResource.getDuration() <= 1.0);
        Bitmap frame = null;
        String key = null;
        if(isCached){
            key = String.format("%d:%d", hashCode(), lastMarkTime);
            frame = MediaFrameCache.getInstance().getMemoryCache().get(key);
            if (frame != null && !frame.isRecycled()){
                return frame;
            }
        }
        // applyAlphaFilter may overwrite a mutable frame in place, so the cached bitmap is the
        // filtered one.
        frame =  applyAlphaFilter(getCurrentFrame());
        if(isCached && frame!=null && !frame.isRecycled()){
            MediaFrameCache.getInstance().getMemoryCache().put(key,frame);
        }
        return frame;
    }

    /**
     * With a clip, this maps the current keyframe time into clip time and asks for a frame scaled
     * to the layer size. Without one, it centres the placeholder image on a layer-sized pooled
     * bitmap, or returns null when the placeholder is missing or recycled. Each return ends the
     * perf section, so any new exit must also call endSection.
     */
    public Bitmap getCurrentFrame() {
        PerfRegistry.getCurrentTracker().startSection("getCurrentFrame");

        Bitmap frame = null;
        LayerClip audioResource = ((ImageLayer) layer).getAudioResource();
        Bitmap thumbBitmap;
        if (audioResource != null) {
            double beginTime = layer.getCurrentKeyframeTime();
            double dstTime = ((ImageLayer) layer).mapToResourceTime(beginTime);
            MySize size = layer.getLayerSize();
            frame = audioResource.bitmapAtTimeScaled(dstTime,size.width,size.height);
            PerfRegistry.getCurrentTracker().endSection();
            return frame;
        }
        else{
            AppLogger.error("ImageLayer", "failed to get imagedata");
            thumbBitmap = MyImageManage.getImageNotExistBitmap();
            if (thumbBitmap != null && (!thumbBitmap.isRecycled())) {
                MySize size = layer.getLayerSize();
                frame = BitmapPool.obtainArgb8888(size.width, size.height);
                BitmapUtils.drawCenteredBitmap(thumbBitmap,frame);
                PerfRegistry.getCurrentTracker().endSection();
                return frame;
            } else {
                AppLogger.error("ImageLayer", "failed to find imagenot exist");
                PerfRegistry.getCurrentTracker().endSection();
                return null;
            }
        }
    }

    /**
     * Returns the clip-relative time used for frame lookups, or 0 when the layer has no clip.
     */
    public double getImageTime() {
        LayerClip audioResource = ((ImageLayer) layer).getAudioResource();
        if (audioResource != null) {
            double beginTime = layer.getCurrentKeyframeTime();
            double dstTime = ((ImageLayer) layer).mapToResourceTime(beginTime);
            return dstTime;
        }
        return 0;
    }

    /**
     * In spatial mode the normal renderables are replaced by the single ribbon entity.
     * updateShapeLayer refreshes its mesh before it is added, and the helper's dirty flag follows
     * isSeparateRenderFor3D.
     */
    @Override
    public void collectRenderables(WorldCoordinates wc, List<MeshNode> out) {
        //in spatial mode, render the ribbon entity instead
        if (!isSpatialMode()){
            super.collectRenderables(wc,out);
            return;
        }
        if(ribbonEntity==null) {
            ribbonEntity = new Render2DEntity(getDebugName()+"_spatial_ribbon", getBasicHelper(), true);
        }
        updateShapeLayer(wc,ribbonEntity);
        getBasicHelper().setDirty(layer.isSeparateRenderFor3D());
        out.add(ribbonEntity);
        return;
    }

    /**
     * Unlike getCurrentFrame, this requests the clip frame without scaling it to the layer size
     * and without the alpha filter. It returns null when there is no clip.
     */
    public Bitmap getFrameBitmap(){
        PerfRegistry.getCurrentTracker().startSection("getFrameBitmap");
        LayerClip audioResource = ((ImageLayer) layer).getAudioResource();
        Bitmap thumbBitmap;
        if (audioResource != null) {
            double beginTime = layer.getCurrentKeyframeTime();
            double dstTime = ((ImageLayer) layer).mapToResourceTime(beginTime);
            thumbBitmap = audioResource.frameImage(dstTime);
            PerfRegistry.getCurrentTracker().endSection();
            return thumbBitmap;
        }
        PerfRegistry.getCurrentTracker().endSection();
        return null;
    }

    /**
     * Renders all ribbon layers at the time elapsed since the layer's in point, honouring the
     * config's clipToBounds flag.
     */
    public Bitmap getRibbonBitmap(){
        RibbonConfig config = RibbonStore.loadConfig(layer);
        return ribbonRenderer.render(((ImageLayer) layer).getRibbonLayers(), layer.getCurrentKeyframeTime()- layer.getInPoint(), config.clipToBounds);
    }

    public long getRibbonTimestamp(){
        return ribbonRenderer.getFrameCount();
    }


    /**
     * With ribbon data, this creates the ribbon layer and its effect wrapper once, registers the
     * wrapper with the tracker, and sizes its bound to the tiled ribbon layout. Without ribbon
     * data, it unregisters the wrapper, releases the renderer and falls back to the image node.
     */
    public final PartTexture buildEffectNode(){
        if(hasRibbonData()){
            if(ribbonLayer == null ){
                ribbonLayer = new RibbonLayer(this);
            }
            if(ribbonEffects == null){
                ribbonEffects = new MaskEffectLayer(getDebugName()+ "_ribbonEffects", composition.getEffectsDir());
            }
            renderTracker.track(ribbonEffects, layer.getLayerName());
            // This local ribbonEntity shadows the field of the same name. The field is not touched
            // here.
            TextureOrColor ribbonEntity = applyMaskEffect(ribbonEffects,new TextureOrColor(ribbonLayer,null), false);
            RibbonConfig config = RibbonStore.loadConfig(layer);
            RibbonRenderer.RibbonLayout layout = new RibbonRenderer.RibbonLayout(config.resourceIds.length, config.clipToBounds);
            ribbonEffects.setBound(new RectF(0,0,layout.totalWidth,layout.totalHeight));
            return ribbonEntity.getTexture();
        }
        else{
            renderTracker.untrack(ribbonEffects);
            ribbonRenderer.release();
        }
        return getImageEntity();
    }

    public float[] computeKeyframeVertices() {
        RibbonConfig config = RibbonStore.loadConfig(layer);
        // Produces vertices only when mirrored and the layer is3D flag is false, which is the
        // non-spatial surface case.
        if (!config.mirrored || layer.is3D()) {
            return new float[0];
        }

        // Each pair of consecutive position keyframes becomes one cubic segment, so fewer than two
        // keyframes give zero segments.
        List<Keyframe<Point3D>> kfs = layer.getPositionAnimatable().getKeyframes();
        int segmentCount = Math.max(0, kfs.size() - 1);
        float[][] curves = new float[segmentCount][8];
        KeyframeContext wc = layer.getKeyframeContext();

        // 1. Build 4-point control rings from keyframes
        for (int i = 0; i < curves.length; i++) {
            // A missing start value in any keyframe aborts the whole mesh with an empty result.
            Point3D inPoint = kfs.get(i).getStartValue();
            Point3D outPoint = kfs.get(i + 1).getStartValue();
            if (inPoint == null || outPoint == null)
                return new float[0];

            PointF inCp = kfs.get(i).getPathCp1();
            PointF outCp = kfs.get(i).getPathCp2();

            // Segment layout: [0,1] is the start point, [2,3] the start control, [4,5] the end
            // control, and [6,7] the end point, all in pixels.
            float[] seg = curves[i];
            seg[0] = wc.toPixelX(inPoint.x);
            seg[1] = wc.toPixelY(inPoint.y);
            seg[6] = wc.toPixelX(outPoint.x);
            seg[7] = wc.toPixelY(outPoint.y);
            // The control points are stored as offsets. The first is added to the start point and
            // the second to the end point. For example, start x = 100 with cp1 x = 20 gives 120. A
            // null control point makes the control coincide with its endpoint.
            seg[2] = seg[0] + (inCp == null ? 0 : wc.toPixelX(inCp.x));
            seg[3] = seg[1] + (inCp == null ? 0 : wc.toPixelY(inCp.y));
            seg[4] = seg[6] + (outCp == null ? 0 : wc.toPixelX(outCp.x));
            seg[5] = seg[7] + (outCp == null ? 0 : wc.toPixelY(outCp.y));
        }

        // 2. Rebuild ribbon if control points changed
        if (!Arrays.deepEquals(curves, cachedKeyframes)) {
            // On the first call cachedKeyframes is null, and deepEquals with null is false, so the
            // ribbon is always built once, even for zero segments.
            cachedKeyframes = curves;
            cubicRibbon = new CubicPathRibbon(cachedKeyframes);
        }

        // 3. Delegate vertex generation to CubicPathRibbon
        LayerClip audio = ((ImageLayer) layer).getAudioResource();
        // The positive-height check keeps the aspect division from dividing by zero. Without a
        // usable clip or a built ribbon, no vertices are produced.
        if (audio != null && audio.getResHeight() > 0 && cubicRibbon != null) {
            // Tile aspect is the clip's width over its height. For example, 1920x1080 gives about
            // 1.78.
            float tcs = (float) audio.getResWidth() / audio.getResHeight();

            // tile aspect ratio when multiple images are used
            if (hasRibbonData()) {
                RibbonRenderer.RibbonLayout layout = new RibbonRenderer.RibbonLayout(
                        config.resourceIds.length, config.clipToBounds);
                tcs = (float) layout.totalWidth / layout.totalHeight;
            }

            // The ribbon height is the config fraction times the context height. Elapsed time is
            // divided by 1000. For example, a current time of 2500 with an in point of 500 gives
            // 2.0.
            return cubicRibbon.buildVertices(
                    config.height * wc.getSize().height,
                    tcs,
                    (layer.getCurrentKeyframeTime() - layer.getInPoint()) / 1000.0,
                    config.speed,
                    config.enabled);
        }

        return new float[0];
    }

    @Override
    public TextureOrColor createFallbackTexture(WorldCoordinates wc) {
        // Builds the main texture first. The mask wrapper is used only for a masked layer without
        // volume, and it is rebuilt each call with the layer rect as bound, the current mask, and
        // effect timing taken from the layer.
        boolean hasMask = hasLayerMaskOrParent(false);
        PartTexture mainTex = buildEffectNode();
        //get mask
        if(!layer.hasVolume() && hasMask){
            if(maskEffectTexture == null) {
                maskEffectTexture = new MaskEffectLayer(getDebugName() + "_maskeffectTexture", composition.getEffectsDir());
            }
            maskEffectTexture.setBound(layer.getLayerRect());
            maskEffectTexture.setRawTexture(mainTex);
                if(hasMask) {
                    maskEffectTexture.setMask(getMaskTexture("layermask"));
                }
                else{
                    maskEffectTexture.setMask(null);
                }
            maskEffectTexture.updateEffects(ListUtils.getScratchList(),(float) layer.getTimeSinceInPoint(),(float) layer.getVisibleLength(),layer.getFrameRate());
            return new TextureOrColor(maskEffectTexture, null);
        }
        else{
            // When masking no longer applies, the wrapper is released and destroyed so its
            // resources are not left behind.
            if(maskEffectTexture!=null){
                maskEffectTexture.onRelease();
                maskEffectTexture.destroy2();
                maskEffectTexture = null;
            }
            return new TextureOrColor(mainTex,null);
        }
    }

    /**
     * Empty unless in spatial mode. The returned vertices are read in groups of five (x, y, z, u,
     * v) by updateShapeLayer. widthScale and heightScale are the signed axis scales taken from the
     * 3D transform.
     */
    public final float[] computeSpatialVertices(float widthScale,float heightScale) {
        if (!isSpatialMode()) return new float[0];
        RibbonConfig config = RibbonStore.loadConfig(layer);

        // 1. Build keyframe curves
        float[][] curves = KeyframeCurves.buildKeyframeCurves(layer);

        // 2. Rebuild ribbon when curves change
        if (!Arrays.deepEquals(curves, cachedSpatial)) {
            // Same rebuild-on-change rule as the cubic path, using the curves from KeyframeCurves.
            cachedSpatial = curves;
            projectedRibbon = new ProjectedPathRibbon(cachedSpatial);
        }

        // 3. Delegate vertex generation to ProjectedPathRibbon
        LayerClip audio = ((ImageLayer) layer).getAudioResource();
        // Tile aspect and time are derived as in computeKeyframeVertices, with the height taken
        // from the keyframe context size.
        if (audio != null && audio.getResHeight() > 0) {
            float tcs = (float) audio.getResWidth() / audio.getResHeight();

            // tile aspect ratio when multiple images are used
            if (hasRibbonData()) {
                RibbonRenderer.RibbonLayout layout = new RibbonRenderer.RibbonLayout(
                        config.resourceIds.length, config.clipToBounds);
                tcs = (float) layout.totalWidth / layout.totalHeight;
            }

            return projectedRibbon.buildMirroredVertices(
                    layer.getKeyframeContext().getSize().height * config.height,
                    tcs,
                    (layer.getCurrentKeyframeTime() - layer.getInPoint()) / 1000.0,
                    config.speed,
                    config.enabled,
                    widthScale,heightScale);
        }

        return new float[0];
    }

    public boolean hasRibbonData(){
        RibbonConfig config = RibbonStore.loadConfig(layer);
        // Because ribbon data requires surface mode, drawLayer sends ribbon frames through
        // drawMesh as well.
        return isSurfaceMode() && config.resourceIds!=null && config.resourceIds.length > 0;
    }

    @Override
    public MatrixLayer getContent3DThick() {
        ImageLayer imageLayer = (ImageLayer) layer;
        // Whichever 3D entity is returned shares the thick cache, which is marked dirty according
        // to isSeparateRenderFor3D.
        getThickCache().setDirty(layer.isSeparateRenderFor3D());
        //fetch cuboid
        if (!imageLayer.shouldUseEdgeConstruct3D()) {
            // The cuboid and the edge-constructed model are each created once and kept, so
            // switching between them reuses the existing node.
            if(cuboidEntity == null){
                cuboidEntity = new CuboidNode(getDebugName() +"_cube_entity", getThickCache());
            }
            return this.cuboidEntity;
        }
        //fetch modelentity
        if(modelEntity == null){
            modelEntity = new ModelNode(getDebugName() +"_curve_entity",getThickCache());
        }
        return modelEntity;
    }

    /**
     * Gets the border contours of the bitmap and shifts every point in place by (deltaX, deltaY).
     * For example, (3,4) becomes (13,24) for a delta of (10,20). Returns null when no contour is
     * found.
     */
    public List<List<PointF>> traceBitmapOutline(Bitmap inputBmp, float deltaX, float deltaY) {
        ImageLayer.OutlineCache cache = new ImageLayer.OutlineCache();
        List<List<PointF>> obstacleContour = BitmapUtils.getBorderPoints(inputBmp);
        cache.width = inputBmp.getWidth();
        cache.height = inputBmp.getHeight();
        cache.offsetX = deltaX;
        cache.offsetY = deltaY;

        if(obstacleContour != null && obstacleContour.size()>0) {
            for(List<PointF> path:obstacleContour){
                for(PointF point:path){
                    point.offset(deltaX,deltaY);
                }
            }
            cache.paths = obstacleContour;
        }
        else
        {
            return null;
        }
        return obstacleContour;
    }

    /**
     * Mirrored with autoScroll true on a 2D layer, or false on a 3D layer, is neither surface nor
     * spatial mode. drawLayer then uses the plain rectangle path.
     */
    public boolean isSurfaceMode(){
        RibbonConfig config = RibbonStore.loadConfig(layer);
        // Holds when mirrored and autoScroll equals the is3D flag; spatial mode is the subset where
        // both are true.
        return config.mirrored && (
                config.autoScroll ? layer.is3D() : !layer.is3D());
    }

    public boolean isSpatialMode(){
        RibbonConfig config = RibbonStore.loadConfig(layer);
        return config.mirrored && config.autoScroll && layer.is3D();
    }

    /**
     * Scales the whole source into a new bitmap sized to rect; only rect's width and height are
     * used, not its position.
     */
    public Bitmap copyBitmapRegion(Bitmap srcBitmap, RectF rect) {
        int msgWidth = (int) rect.width();
        int msgHeight = (int) rect.height();
        // an odd width is rounded up to an even one
        Bitmap wrapperTexture = Bitmap.createBitmap(msgWidth % 2 != 0 ? msgWidth + 1 : msgWidth, msgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wrapperTexture);

// Source rectangle: Define the whole source bitmap area
        Rect srcRect = RectPool.Companion.getInstance().obtainRect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

// Destination rectangle: Define the target area on the canvas
        Rect destRect = RectPool.Companion.getInstance().obtainRect(0, 0, (int) rect.width(), (int) rect.height());

        // Both rects come from RectPool and are recycled straight after the draw, so neither may
        // be kept past this method.
        canvas.drawBitmap(srcBitmap, srcRect, destRect, BitmapUtils.DEFAULT_PAINT);

// recycle the rects
        RectPool.Companion.getInstance().recycleRect(srcRect);
        RectPool.Companion.getInstance().recycleRect(destRect);
        return wrapperTexture;
    }
    /**
     * Runs the GPU alpha filter only when the frame exists and the limit exceeds 1/255. For
     * example, 0.002 leaves the frame untouched. makeCurrent must precede applyFilter, and the
     * buffer is released and handed back to its cache after the read.
     */
    public Bitmap applyAlphaFilter(Bitmap currentFrame) {
        float alpha = ((ImageLayer)this.layer).getBlackBorderLimit();
        //apply alpha filter
        if (currentFrame != null && alpha > 1.0f / 255.0f) {
            {
                Bitmap retBitmap;
                PixelBuffer pb = PixelBuffer.obtainDefault(currentFrame.getWidth(), currentFrame.getHeight(), true);
                GPUImageAdjustAlphaFilter filter = new GPUImageAdjustAlphaFilter(alpha);
                pb.makeCurrent();
                pb.applyFilter(filter, currentFrame);
                // A mutable frame receives the filtered pixels in place. An immutable one cannot,
                // so a pooled bitmap of the buffer's size is returned instead.
                if (currentFrame.isMutable()) {
                    pb.readBitmapInternal(currentFrame);
                    retBitmap = currentFrame;
                } else {
                    retBitmap = BitmapPool.obtainArgb8888(pb.getWidth(), pb.getHeight());
                    pb.readBitmapInternal(retBitmap);
                }
                pb.releaseCurrent();
                PixelBuffer.releaseFromCache(pb);
                return retBitmap;
            }
        }
        return currentFrame;
    }
    /**
     * Changing the timestamp makes getLayerBitmap miss its cache on the next call, and both
     * notifications let listeners refresh texture and content.
     */
    public void markUpdated(){
        lastMarkTime = System.currentTimeMillis();
        layer.notifyTextureChanged(layer);
        layer.notifyContentChanged(layer);
    }
    @Override
    public void drawLayer(@NonNull Canvas canvas, Bitmap bitmap, Matrix matrix, int parentAlpha, CancelToken cancelToken) {
        if(cancelToken.isCancelled()){
            return;
        }
        Bitmap currentFrame = null;
        if (hasRibbonData()) {
            currentFrame = getRibbonBitmap();
        } else if (isSurfaceMode()) {
            currentFrame = getFrameBitmap();
        } else {
            currentFrame = getLayerBitmap();
        }
        if (currentFrame == null || currentFrame.isRecycled()) {
            return;
        }
        if(isSurfaceMode()){
            drawMesh(canvas, currentFrame, matrix, parentAlpha);
            return;
        }
        {
            paint.setAlpha(parentAlpha);
            RectF bounds = layer.getLayerRect();
            canvas.save();
            canvas.concat(matrix);
            Rect srcRt = RectPool.Companion.getInstance().obtainRect(0, 0, currentFrame.getWidth(), currentFrame.getHeight());
            canvas.drawBitmap(
                    currentFrame,
                    srcRt,
                    new RectF(0, 0, bounds.width(), bounds.height()),
                    this.paint);
            RectPool.Companion.getInstance().recycleRect(srcRt);
            canvas.restore();
        }
    }

    /**
     * The base release runs first, then the ribbon, effect and mask nodes are destroyed. The face
     * renderer and the 3D entities are only dropped, so they are recreated on the next 3D update.
     */
    @Override
    public void release() {
        super.release();
        if (ribbonEntity != null) {
            ribbonEntity.destroy2();
            ribbonEntity = null;
        }
        renderTracker.untrack(ribbonEffects);
        ribbonRenderer.release();
        if(ribbonEffects!=null){
            ribbonEffects.destroy2();
            ribbonEffects = null;
        }
        if(ribbonLayer!=null){
            ribbonLayer.destroy2();
            ribbonLayer = null;
        }
        if(maskEffectTexture!=null){
            maskEffectTexture.onRelease();
            maskEffectTexture.destroy2();
            maskEffectTexture = null;
        }
        faceRenderer = null;
        cuboidEntity = null;
        modelEntity = null;
    }

}
