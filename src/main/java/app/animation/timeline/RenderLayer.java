package app.animation.timeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import analytics.BitmapPool;

import animation.keyframe.WorldCoordinates;

import app.render.MaskEffectLayer;
import app.render.SceneTextureNode;

import app.util2.BitmapUtils;
import app.util2.CancelToken;
import app.util2.EffectPaths;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.data.MySize;

public class RenderLayer extends BaseLayer {
    public SceneTextureNode maskEffect;
    public MaskEffectLayer maskTexture5;

    public RenderLayer(Layer layerModel) {
        super(layerModel);
    }

    /**
     * Gives a canvas-sized pooled bitmap only when hasLayerMaskOrParent(true) holds. Otherwise it
     * returns null and draws nothing. The caller owns the returned bitmap.
     */
    public Bitmap renderFullBitmap() {
        if(hasLayerMaskOrParent(true)) {
            MySize size = EffectPaths.getCanvasSize();
            Bitmap bitmap = BitmapPool.obtainArgb8888(size.width, size.height);
            Canvas tmpCanvas = new Canvas(bitmap);
            drawMaskedLayer(tmpCanvas, bitmap, BitmapUtils.matrix, false);
            return bitmap;
        }
        return null;
    }

    @Override
    public TextureOrColor createFallbackTexture(WorldCoordinates coordinates) {
        if(maskEffect == null) {
            this.maskEffect = new SceneTextureNode(this);
        }
        if(maskTexture5 == null) {
            maskTexture5 = new MaskEffectLayer(getLayerName() + "_maskeffecttexture", EffectPaths.getEffectRootDir());
        }
        return applyMaskEffect(maskTexture5, new TextureOrColor(maskEffect, null), true);
    }

    @Override
    public void drawLayer(Canvas canvas, Bitmap mSoftwareCaches, Matrix renderMatrix, int alpha, CancelToken cancelToken) {

    }


}
