/*
 * Mask shape backed by an image or video resource: its outline is always the rectangle from the
 * origin to imageSize, and it has no editable vertices. The resource holder is transient;
 * migrateIfNeed rebuilds it from the persisted resId, or looks one up by imageUrl and records its
 * id. normalize and realize convert imageSize between fractions of a layer size and absolute
 * units. Copies made by clone, realize, setShapeData and interpolateBetween share the same holder
 * reference.
 */
package com.airbnb.lottie.persist;

import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.model.content.IShapeData;
import com.airbnb.lottie.model.layer.Layer;

import java.io.Serializable;

import org.nustaq.serialization.annotations.Version;

import ae.melvinor.ResourceHolder;

import app.util2.AppLogger;

//视频蒙板shapedata
public class ImageMaskShapeData implements IShapeData, Serializable {
    /**
     * Absolute size when normalized is false, fractions of the layer size after normalize.
     */
    public PointF imageSize = new PointF();
    public int frameCount;
    public boolean normalized = false;
    public String imageUrl;
    /**
     * Not serialized; after loading it is null until migrateIfNeed or setResourceLayer binds it,
     * and resId is what survives.
     */
    private transient ResourceHolder resourceLayer; //transient not serialize
    @Version(17)
    public Long resId = null;

    @Override
    public void interpolateBetween(IShapeData Ia, IShapeData Ib, float percentage) {
        if (Ia instanceof ImageMaskShapeData) {
            ImageMaskShapeData a = (ImageMaskShapeData) Ia;
            this.resourceLayer = a.resourceLayer;
            this.resId = a.resId;
            this.imageSize.set(a.imageSize);
            this.frameCount = a.frameCount;
            this.normalized = a.normalized;
            this.imageUrl = a.imageUrl;
        }
    }

    @Override
    public void addIntoPath(Path path) {
        path.reset();
        path.addRect(0, 0, imageSize.x, imageSize.y, Path.Direction.CW);
    }

    @Override
    public int getVertexCount() {
        return 4;
    }

    @Override
    public CubicCurveData findVeretxById(int id) {
        return null;
    }

    @Override
    public boolean addVertexAfterVertexId(int id, CubicCurveData cubicCurveData) {
        return false;
    }

    @Override
    public boolean addVertexAfterVertexIdWithSplit(int id, float splitPoint, int tag) {
        return false;
    }

    @Override
    public boolean ensureIdUnique() {
        return false;
    }

    @Override
    public boolean removeVertex(int id) {
        return false;
    }

    @Override
    public void setClose(boolean closed) {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean isNormalized() {
        return normalized;
    }

    @Override
    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    public ResourceHolder getResourceLayer() {
        return resourceLayer;
    }

    /**
     * Duration of the bound resource, or 0.0 while no holder is bound, for example right after
     * deserialization.
     */
    public double getTotalTime() {
        if (resourceLayer != null) {
            return resourceLayer.getResource().getDuration();
        } else {
            return 0.0;
        }
    }

    /**
     * Returns true only when a holder was newly found or created by imageUrl and its id stored. If
     * resId is already set but the holder is missing, it is looked up by id and this layer
     * registered with it, which returns false. Any exception during lookup is logged and also
     * yields false.
     */
    public boolean migrateIfNeed(Layer layer) {
        try {
            if (resId == null) {
                ResourceHolder rl = layer.getComposition().getResourceManager().getOrCreateResource(imageUrl, true);
                resourceLayer = rl;
                if (rl != null) {
                    rl.addLayer(layer);
                    resId = resourceLayer.getId();
                    return true;
                }
            } else if (resourceLayer == null) {
                resourceLayer = layer.getComposition().getResourceManager().findResourceById(resId);
                resourceLayer.addLayer(layer);
            }
        } catch (Exception ex) {
            AppLogger.error("ImageMaskShape", ex);
        }
        return false;
    }

    @Override
    public void normalize(int width, int height) {
        this.imageSize.x /= width;
        this.imageSize.y /= height;
        setNormalized(true);
    }

    @Override
    public IShapeData realize(int width, int height) {
        ImageMaskShapeData shapeData = new ImageMaskShapeData();
        shapeData.imageSize.set(imageSize.x * width, imageSize.y * height);
        shapeData.resourceLayer = this.resourceLayer;
        shapeData.frameCount = this.frameCount;
        shapeData.normalized = false;
        shapeData.resId = resId;
        shapeData.imageUrl = this.imageUrl;
        return shapeData;
    }

    @Override
    public void setShapeData(IShapeData other) {
        if (other instanceof ImageMaskShapeData) {
            ImageMaskShapeData a = (ImageMaskShapeData) other;
            this.resourceLayer = a.resourceLayer;
            this.resId = a.resId;
            this.imageSize.set(a.imageSize);
            this.frameCount = a.frameCount;
            this.normalized = a.normalized;
            this.imageUrl = a.imageUrl;
        }
    }

    @Override
    public IShapeData create() {
        return new ImageMaskShapeData();
    }

    /**
     * Keeps resId in step with the holder so the link survives serialization.
     */
    public void setResourceLayer(ResourceHolder resourceLayer) {
        this.resourceLayer = resourceLayer;
        resId = resourceLayer.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageMaskShapeData)) return false;

        ImageMaskShapeData that = (ImageMaskShapeData) o;

        if (frameCount != that.frameCount) return false;
        if (normalized != that.normalized) return false;
        if (resId != null ? !resId.equals(that.resId) : that.resId != null) return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null)
            return false;
        return imageSize != null ? imageSize.equals(that.imageSize) : that.imageSize == null;
    }

    @Override
    public int hashCode() {
        int result = imageUrl != null ? imageUrl.hashCode() : 0;
        result = 31 * result + (imageSize != null ? imageSize.hashCode() : 0);
        result = 31 * result + frameCount;
        result = 31 * result + (normalized ? 1 : 0);
        result = 31 * result + (int) (resId != null ? resId : 0);
        return result;
    }

    @Override
    public boolean shapeEquals(IShapeData to) {
        if (!(to instanceof ImageMaskShapeData))
            return false;
        ImageMaskShapeData other = (ImageMaskShapeData) to;
        return resId == null || resId.equals(other.resId);
    }

    @Override
    public IShapeData clone() {
        ImageMaskShapeData maskShapeData = new ImageMaskShapeData();
        maskShapeData.imageSize.set(imageSize.x, imageSize.y);
        maskShapeData.imageUrl = imageUrl;
        maskShapeData.resourceLayer = resourceLayer;
        maskShapeData.resId = resId;
        maskShapeData.frameCount = this.frameCount;
        maskShapeData.normalized = this.normalized;
        return maskShapeData;
    }
}
