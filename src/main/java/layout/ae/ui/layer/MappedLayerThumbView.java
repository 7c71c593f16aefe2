/*
 * Feeds a ThumbRangeView from a Lottie layer. The strip uses the layer's ruler duration and mapped
 * thumbnail frame count, with the in point as its start time. renderFrame turns a frame index into
 * layer time plus the in point and queues a draw into the pooled bitmap. A listener on the layer's
 * composition stores the playback time, which the play line uses unconverted. setLayer must run
 * before the view draws; until then the getters fail and updateThumbs logs the exception.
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
 * Same as LayerThumbView but uses the getRulerDuration and getMappedThumbnailFrameCount duration and frame count, keeps the listener time
 * unmapped, and has no drawEnabled switch.
 */
public class MappedLayerThumbView extends ThumbRangeView {
    public final static String TAG3 = MappedLayerThumbView.class.getSimpleName();
    /**
     * A random key per instance, so the shared memory cache keeps this view's thumbnails apart
     * from other views'.
     */
    public String cacheKey = Md5Utils.generateUuidMd5();
    public double currentTime;
    public Layer layer;
    public LottieComposition.n_2 timeListener = new LottieComposition.n_2() {
        @Override
        public void a(double animationTime) {

        }

        @Override
        public void b(double animationTime) {

        }

        @Override
        public void c(double animationTime) {
            // Only c reports a time here. The value is read only when the play line is drawn, so a
            // redraw is posted to the UI thread only while showPlayFlag is set.
            currentTime = animationTime;
            if (showPlayFlag) {
                ThreadPools.runOnUiThread(MappedLayerThumbView.this::invalidate);
            }

        }
    };

    public MappedLayerThumbView(Context context) {
        super(context);
        init(context);
    }

    public MappedLayerThumbView(Context context, @Nullable AttributeSet attrs) {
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
        // Returned as received, so the play line compares composition time directly with
        // getStartTime and getRulerDuration.
        return currentTime;
    }

    @Override
    public double getStartTime() {
        return layer.getInPoint();
    }

    @Override
    public double getTotalDuration() {
        return layer.getRulerDuration();
    }

    @Override
    public long getTotalFrames() {
        return layer.getMappedThumbnailFrameCount();
    }

    @Override
    public void renderFrame(long frame, Bitmap bitmap, CancelToken task, TaskHandler.Callback callback) {
        // A draw is queued only when the composition's y is set; otherwise the callback never runs
        // and the thumbnail stays undrawn.
        if (layer.getComposition().y != null) {
                try {
                    // Adding the in point to the frame's time keeps the request on the same axis
                    // as getStartTime. Exceptions are logged here and no callback is made from
                    // this method.
                    double time = layer.timeOfFrame(frame);
                    layer.getComposition().getRootModel().Ec().postLayerDraw(bitmap,
                            layer, time+layer.getInPoint(),
                            true,
                            task,
                            callback);
                } catch (Exception ex) {
                    AppLogger.error(TAG3, ex);
                }

        }
    }

    public void setLayer(Layer layer){
        // The listener leaves the old composition and is removed from the new one before being
        // added, so it is never registered twice. Resetting lastWidth and lastHeight forces the
        // next updateThumbs to rebuild at the same size.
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
