/*
 * Supplies a ThumbRangeView with a Lottie layer's timeline. The getters read the in point,
 * thumbnail length and thumbnail frame count from the layer. renderFrame turns a frame index into
 * composition time and queues a layer draw into the given bitmap. A listener on the layer's
 * composition stores the playback time for the play line. Until setLayer runs, layer is null, so
 * the getters throw and updateThumbs logs the exception.
 */
package layout.ae.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.Layer;

import app.util2.AppLogger;
import app.util2.CancelToken;
import app.util2.Md5Utils;
import app.util2.ThreadPools;

import app.ui.TaskHandler;

/**
 * 图层多个片段的缩略图
 */
public class LayerThumbView extends ThumbRangeView {

    public final static String TAG2 = LayerThumbView.class.getSimpleName();
    /**
     * A random key per instance, so thumbnails cached by different views don't collide.
     */
    public String cacheKey = Md5Utils.generateUuidMd5();
    public double currentTime;

    public LottieComposition.n_2 timeListener = new LottieComposition.n_2() {
        @Override
        public void a(double animationTime) {

        }

        @Override
        public void b(double animationTime) {

        }

        @Override
        public void c(double animationTime) {
            // Only c stores a time. currentTime is read only when the play line is drawn, so a
            // redraw is requested only while showPlayFlag is set, and invalidate is posted to the
            // UI thread.
            currentTime = animationTime;
            if (showPlayFlag) {
                ThreadPools.runOnUiThread(LayerThumbView.this::invalidate);
            }

        }
    };
    public Layer layer;
    public boolean drawEnabled = true;
    public LayerThumbView(Context context) {
        super(context);
        init(context);
    }

    public LayerThumbView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    @Override
    public double getCurrentTime() {
        // The stored time goes through layer.toKeyframeTime before timeToX places the play line.
        return layer.toKeyframeTime(currentTime);
    }

    @Override
    public double getStartTime() {
        return layer.getInPoint();
    }

    @Override
    public double getTotalDuration() {
        return layer.getThumbnailLength();
    }

    @Override
    public long getTotalFrames() {
        return layer.getThumbnailFrameCount();
    }

    @Override
    public void renderFrame(long frame, Bitmap bitmap, CancelToken task, TaskHandler.Callback callback) {
        // With drawEnabled false, no draw is queued and the callback never runs, so uncached
        // thumbnails stay unloaded and aren't drawn.
        if(drawEnabled){
            if(layer.getComposition().y!=null){
                try {
                    double time = layer.timeOfFrame(frame);
                    layer.getComposition().getRootModel().Ec().postLayerDraw(bitmap,
                            layer, time+layer.getInPoint(),
                            true,
                            task,
                            callback);
                } catch (Exception e) {
                    AppLogger.error(TAG2,e);
                }
            }

        }
    }



    public void setLayer(Layer layer){
        // The listener is detached from the old composition. It is then removed from the new one
        // before being added, so reusing the same composition doesn't register it twice. Zeroing
        // the last size makes updateThumbs rebuild even when the view size hasn't changed.
        if (this.layer != null) {
            this.layer.getComposition().removeFrameListener(timeListener);
        }
        layer.getComposition().removeFrameListener(timeListener);
        layer.getComposition().addFrameListener(timeListener);
        this.layer = layer;
        lastWidth = 0;
        lastHeight = 0;
        updateThumbs();
        items.clear();
        invalidate();
    }
}
