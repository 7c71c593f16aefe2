/*
 * Renders a shape layer as an ordered list of ContentGroup objects, one per ShapeGroup in the
 * model. Shapes can be added, inserted or removed at runtime. Each insert re-syncs the animation
 * time, so a new group starts at the current time. Drawing, bounds and progress are passed on to
 * each group in list order. The same groups can yield raster bitmaps, a 2D shape texture
 * (optionally wrapped in a mask and effect layer), 3D renderables, or a 3D mask texture. Which one
 * is used depends on the layer's 3D flags and whether it has masks.
 */
package app.animation.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import analytics.BitmapPool;

import animation.content3d.BaseStrokeContent;
import animation.content3d.ContentGroup;

import animation.keyframe.WorldCoordinates;

import app.geom.RectPool;
import app.graph.MeshNode;
import app.render.MaskEffectLayer;
import app.render.MaskLayer;
import app.render.PartTexture;
import app.render.FiShape2DTexture;

import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.EffectPaths;
import app.util2.ListUtils;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.ShapeLayer;
import com.sellelix.math.Matrix4;
import com.elrirel.data.MySize;

import app.async.Predicate;

import java.util.ArrayList;
import java.util.List;

public class RenderLayer2 extends BaseLayer {
    /**
     * Holds one group per ShapeGroup model, compared by identity. List order is draw order.
     * insertShape keeps out duplicates.
     */
    public final List<ContentGroup> shapeContents = new ArrayList<>();
    /**
     * Scratch objects reused by renderBitmap. They are shared across calls, so concurrent calls
     * would overwrite each other's values.
     */
    public final Matrix tempMatrix = new Matrix();
    public final Rect clipRect = new Rect();

    public MaskLayer texture3dMask;
    public MaskEffectLayer maskTexture6;
    public FiShape2DTexture texture2d;

    public RenderLayer2(ShapeLayer layerModel) {
        super(layerModel);
        for (ShapeGroup shape : layerModel.getShapeGroups()) {
            addShape(shape);
        }
    }

    /**
     * Unions every group's bounds under the given matrix, then shifts the result by the layer's
     * left and top. With no groups, the union is an empty rectangle offset to the layer origin.
     */
    @Override
    public RectF getTransformedBounds(Matrix matrix) {
        RectF bounds = new RectF();
        RectF contentBounds = new RectF();
        for (ContentGroup content : shapeContents) {
            content.getBounds(contentBounds, matrix);
            bounds.union(contentBounds);
        }

        RectF layerRect = layer.getLayerRect();
        bounds.offset(layerRect.left, layerRect.top);

        return bounds;
    }

    /**
     * Passes getCurrentTime() to each group, not the raw progress value. This means any time
     * conversion done by the base class applies to the shapes too.
     */
    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);

        for (ContentGroup content: shapeContents) {
            content.setProgress(getCurrentTime());
        }
    }

    public void addShape(ShapeGroup shapeGroup) {
        insertShape(shapeGroup, shapeContents.size());
    }

    /**
     * Draws one stroke content so it fills the whole bitmap. The destination Rect is borrowed from
     * RectPool and returned right after the draw.
     */
    public void drawIntoBitmap(Bitmap bitmap, BaseStrokeContent content) {
        Canvas drawContentCanvas = new Canvas(bitmap);
        Rect destRect = RectPool.Companion.getInstance().obtainRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        content.drawWithBitmap(drawContentCanvas, bitmap, destRect);
        RectPool.Companion.getInstance().recycleRect(destRect);
    }

    public void drawContentIntoBitmap(Bitmap bitmap, ContentGroup group) {
        Canvas drawContentCanvas = new Canvas(bitmap);
        group.drawChildren(drawContentCanvas, bitmap);
    }

    /**
     * Matches by reference identity, not equals. Returns null when the group is absent.
     */
    public ContentGroup findContent(ShapeGroup shapeGroup) {
        for (ContentGroup content : shapeContents) {
            if (content.getModel() == shapeGroup) {
                return content;
            }
        }
        return null;
    }

    /**
     * Draws the layer into a padded pooled bitmap, then crops it to the content bounds plus 1px.
     * For bounds (10,5,110,55), clipRect is (9,4,111,56), 102x52, and the temp bitmap is 122x72.
     * The translation is (11,16), so the crop starts at (20,20). The temp bitmap goes back to the
     * pool only when createBitmap returned a different bitmap. The caller owns the result.
     */
    public Bitmap renderBitmap(int parentAlpha) {
        RectF bounds = getLayerRect();
        RectF layerRect = layer.getLayerRect();
        bounds.offset(-layerRect.left, -layerRect.top);
        // cliPadding widens the clip by one pixel on each side so edge pixels survive rounding.
        // transPadding offsets the drawing into the temp bitmap and adds 20px to its width and
        // height.
        final int cliPadding = 1;
        final int transPadding = 20;
        clipRect.set((int) bounds.left - cliPadding, (int) bounds.top - cliPadding, (int) bounds.right + cliPadding, (int) bounds.bottom + cliPadding);

        Bitmap tmpBitmap = BitmapPool.obtainArgb8888(clipRect.width() + transPadding, clipRect.height() + transPadding);
        Canvas tmpCanvas = new Canvas(tmpBitmap);

        float adjustLeft = -clipRect.left + transPadding;
        float adjustTop = -clipRect.top + transPadding;
        tempMatrix.setTranslate(adjustLeft, adjustTop);

        drawLayer(tmpCanvas, tmpBitmap, tempMatrix, 255, CancelToken.DEFAULT);

        // 剪切掉多余的空白
        Bitmap clipBitmap = Bitmap.createBitmap(tmpBitmap, (int) (clipRect.left + adjustLeft), (int) (clipRect.top + adjustTop),
                clipRect.width(), clipRect.height());

        // Bitmap.createBitmap may return the source itself when the crop covers all of it. Pooling
        // that bitmap would hand the returned object to another user.
        if(clipBitmap != tmpBitmap) {
            BitmapPool.returnToPool(tmpBitmap);
        }
        return clipBitmap;
    }

    /**
     * Returns null when there is no mask on the layer or its parents. Otherwise it returns a
     * pooled, canvas-sized bitmap of the masked layer that the caller must release.
     */
    public Bitmap renderLayerBitmap() {
        if(hasLayerMaskOrParent(true)) {
            MySize size = EffectPaths.getCanvasSize();
            Bitmap bitmap = BitmapPool.obtainArgb8888(size.width, size.height);
            Canvas tmpCanvas = new Canvas(bitmap);
            drawMaskedLayer(tmpCanvas, bitmap, BitmapUtils.matrix, false);
            return bitmap;
        }
        return null;
    }

    /**
     * Builds the world matrix for one group. It starts with an optional translation to the layer
     * origin. The layer transform is added with mulLeft, then the group's own transform is
     * combined with that result through mulLeft. The group skips its rotation-style transform when
     * the layer auto-orients along a path, because the flag passed is !autoOrient.
     */
    public Matrix4 computeMatrix(WorldCoordinates coordinates, boolean withLayerOffset, ContentGroup content) {
        Matrix4 layerMatrix = new Matrix4();
        if(withLayerOffset) {
            RectF layerRect = layer.getLayerRect();
            // The translation is applied only for a nonzero origin. Both axes go through scaleX,
            // and y is negated: a top of 10 becomes -scaleX(10).
            if ((layerRect.left != 0 || layerRect.top != 0)) {
                layerMatrix.setTranslation(coordinates.scaleX(layerRect.left),
                        -coordinates.scaleX(layerRect.top), 0.0f);
            }
        }

        layerMatrix.mulLeft(getTransformMatrix(coordinates, true));

        Matrix4 transformMatrix = new Matrix4();
        boolean autoOrient = layer.isOrientingAlongPath();
        content.applyTransform(coordinates, transformMatrix, !autoOrient);
        transformMatrix.mulLeft(layerMatrix);
        return transformMatrix;
    }

    /**
     * 2D layers use the base behaviour. A 3D layer adds one renderable per group: from the group's
     * mask when visible, or from its transform when marked 3D-hidden.
     */
    @Override
    public void collectRenderables(WorldCoordinates coordinates, List<MeshNode> generatedRenderables) {
        if(!layer.is3D()) {
            super.collectRenderables(coordinates, generatedRenderables);
            return;
        }

        if(!layer.is3DHidden()) {
            for (ContentGroup content: shapeContents) {
                generatedRenderables.add(content.getMask().render(coordinates));
            }
        } else {
            for (ContentGroup content: shapeContents) {
                generatedRenderables.add(content.getTransform().render(coordinates));
            }
        }
    }

    /**
     * Creates the texture once and then rebuilds its shape list on each call from the groups'
     * current content models. Its bounds are reset to the layer rectangle every time.
     */
    public FiShape2DTexture buildTexture(WorldCoordinates coordinates) {
        if(texture2d == null)
            texture2d = new FiShape2DTexture(getDebugName() + "_2dtexture", this);

        List contentModels = new ArrayList<>(shapeContents.size());
        for (ContentGroup content: shapeContents) {

            contentModels.add(content.toContentModel(coordinates));
        }
        texture2d.setBounds(getLayerRect());
        texture2d.setShapes(contentModels);
        return texture2d;
    }

    /**
     * 2D layers defer to the base class. For 3D, the mask texture is created on first use and
     * returned only when the layer or a parent has a mask.
     */
    @Override
    public PartTexture getMatteEffect() {
        if(!layer.is3D()) {
            return super.getMatteEffect();
        }

        // 3D图层隐藏之后，不显示遮罩效果，直接返回
        if(layer.is3DHidden())
            return null;

        if (hasLayerMaskOrParent(true)) {
            if(texture3dMask == null) {
                texture3dMask = new MaskLayer(getDebugName() + "_shape_3dmasktexture", this);
            }
            return texture3dMask;
        }
        return null;
    }

    /**
     * index may equal size(), which appends. Anything outside 0..size() throws. Inserting a
     * ShapeGroup already present, checked by identity, does nothing and keeps the existing
     * position.
     */
    public void insertShape(final ShapeGroup shape, int index) {
        if(index < 0 || index > shapeContents.size())
            throw new IllegalArgumentException("invalid shape render index");

        ContentGroup content = ListUtils.findFirst(shapeContents, new Predicate<Boolean, ContentGroup>() {
            @Override
            public Boolean Func1(ContentGroup layerContent) {
                return layerContent.getModel() == shape;
            }
        });
        if(content != null)
            return;
        content = new ContentGroup(this, shape);
        shapeContents.add(index, content);

        // Sets the new group's animation time to match the others. Without this it would draw its
        // initial state until the next progress update.
        setProgress(getCurrentTime());
    }

    /**
     * Removes only the first identity match and reports whether one was found.
     */
    public boolean removeShape(ShapeGroup shape) {
        int index = 0;
        for (ContentGroup content : shapeContents) {
            if(content.getModel() == shape) {
                // Returning right after removing means the loop's iterator is never advanced
                // again, so no ConcurrentModificationException occurs.
                shapeContents.remove(index);
                return true;
            }
            index++;
        }
        return false;
    }

    /**
     * dirtyRect1 is in parent coordinates and is converted to layer-local coordinates. With the
     * layer at (100,50) and dirty (110,60,150,80), the bitmap is 40x20 and the group is drawn
     * shifted by (-10,-10). The pooled bitmap belongs to the caller.
     */
    public Bitmap renderContentRegion(RectF dirtyRect1, ContentGroup content) {
        float outleft = dirtyRect1.left;
        float outTop = dirtyRect1.top;
        RectF layerRect = layer.getLayerRect();
        float left = outleft - layerRect.left;
        float top = outTop - layerRect.top;
        Bitmap tempBitmap = BitmapPool.obtainArgb8888(Math.round(dirtyRect1.width()), Math.round(dirtyRect1.height()));
        Matrix mapToNodeMatrix = new Matrix();
        mapToNodeMatrix.setTranslate(-left, -top);
        Canvas texCanvas = new Canvas(tempBitmap);
        content.drawWithMatrix(texCanvas, tempBitmap, mapToNodeMatrix);
        return tempBitmap;
    }

    /**
     * Returns null for 3D layers. For 2D, it returns the raw shape texture when there is neither a
     * layer mask nor an alpha mask. Otherwise it wraps the texture in an effect layer that is
     * created once and reconfigured on every call.
     */
    @Override
    public TextureOrColor createFallbackTexture(WorldCoordinates coordinates) {
        boolean hasLayerMask = hasLayerMaskOrParent(false);
        boolean maskFollowing = isAlphaMask();
        if (!layer.is3D()) {
            FiShape2DTexture rawTexture = buildTexture(coordinates);
            if (!maskFollowing && !hasLayerMask) {
                return new TextureOrColor(rawTexture, null);
            } else {
                // Bound, raw texture, mask and effects are all overwritten on each call, so the
                // effect layer never keeps settings from a previous state.
                if(maskTexture6 == null) {
                    maskTexture6 = new MaskEffectLayer(getDebugName() + "_maskeffectTexture", EffectPaths.getEffectRootDir());
                }
                maskTexture6.setBound(layer.getLayerRect());
                maskTexture6.setRawTexture(rawTexture);
                if (hasLayerMask) {
                    maskTexture6.setMask(getMaskTexture("layermask"));
                } else {
                    maskTexture6.setMask(null);
                }
                // Layer effects are applied only for an alpha mask. With only a layer mask, the
                // shared scratch list is passed, together with the same timing values.
                if(maskFollowing) {
                    maskTexture6.updateEffects(getEffects(), (float) layer.getTimeSinceInPoint(),
                            (float) layer.getVisibleLength(), layer.getFrameRate());
                } else {
                    maskTexture6.updateEffects(ListUtils.getScratchList(), (float) layer.getTimeSinceInPoint(),
                            (float) layer.getVisibleLength(), layer.getFrameRate());
                }
                return new TextureOrColor(maskTexture6, null);
            }
        } else {
            return null;
        }
    }

    /**
     * Groups draw in list order. The cancel check runs before each group, so cancelling stops
     * between groups and can leave the canvas partly drawn.
     */
    @Override
    public void drawLayer(@NonNull Canvas canvas, Bitmap inputBitmap, Matrix matrix, int parentAlpha, CancelToken cancelToken) {
        for (ContentGroup content : shapeContents) {
            // 实现取消
            if (cancelToken.isCancelled())
                break;
            content.drawWithOpacity(canvas, inputBitmap, matrix, parentAlpha);
        }
    }

    @Override
    public RectF getLayerRect() {
        return layer.getLayerRect();
    }

    /**
     * After the base release, each group drops its own caches. The groups stay in the list, so the
     * layer can still be drawn later.
     */
    @Override
    public void release() {
        super.release();
        for (ContentGroup content: shapeContents) {
            content.clearCaches();
        }
    }

}
