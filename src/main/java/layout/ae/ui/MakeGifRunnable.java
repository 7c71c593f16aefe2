/*
 * Background job that renders the composition to a GIF at outputPath and reports the result. The
 * render runs while holding the composition's monitor, so other code synchronizing on the same
 * composition waits. finishMakeGif then receives the outcome, spans, token and onDone. A success
 * posts saveGifAfterMake to the main thread, a failure that was not cancelled posts
 * MakeFailedRunnable, and a cancelled one is only logged. An exception is reported through
 * reportMakeError instead.
 */
package layout.ae.ui;

import android.graphics.Matrix;

import com.airbnb.lottie.LottieComposition;
import com.sellelix.math.Matrix4;
import com.elrirel.analytics.CreationAnalytics;
import com.elrirel.data.MySize;
import com.elrirel.gifmaker.MyGifMaker;

import app.analytics.OperationSpan;

import app.util2.AppLogger;
import app.util2.CancelToken;
import app.util2.ThreadPools;

public class MakeGifRunnable implements Runnable {

    public final EditorActivity activity;
    public final LottieComposition composition;
    public final String outputPath;
    public final OperationSpan parentSpan;
    public final CancelToken cancelToken;
    public final boolean trimmed;
    public final Matrix transform;
    public final Matrix4 matrix4;
    public final OperationSpan span;
    public final Runnable onDone;

    public MakeGifRunnable(EditorActivity activity, LottieComposition composition, boolean trimmed,
                           Matrix transform, Matrix4 matrix4, String outputPath,
                           CancelToken cancelToken, OperationSpan parentSpan, OperationSpan span, Runnable onDone) {
        this.activity = activity;
        this.composition = composition;
        this.outputPath = outputPath;
        this.parentSpan = parentSpan;
        this.cancelToken = cancelToken;
        this.trimmed = trimmed;
        this.transform = transform;
        this.matrix4 = matrix4;
        this.span = span;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        try {
            boolean success;

            synchronized (composition) {
                success = activity.makeGif(trimmed, transform, matrix4, outputPath, cancelToken, parentSpan);
            }

            EditorActivity.finishMakeGif(activity, span, parentSpan, success, cancelToken, outputPath, onDone);
            // The size is read after the render, outside the lock, and captured by the success
            // task below.
            MySize size = composition.getSize();

            if (success) {
                AppLogger.error("VideoEditorActivity", "succeed making gif,to do after save");
                final MakeGifRunnable self=this;
                ThreadPools.postOnMain(()->{
                    self.activity.saveGifAfterMake(self.outputPath, MyGifMaker.eGeneratePictureType.Gif,size);
                });

            } else {
                // A cancelled make is never shown to the user as a failure; it only reaches the
                // log.
                if (!cancelToken.isCancelled()) {
                    AppLogger.error("VideoEditorActivity", "failed to make");
                    MakeGifRunnable self=this;
                    ThreadPools.postOnMain(new MakeFailedRunnable(self));
                } else {
                    AppLogger.error("VideoEditorActivity", "user cancel make");
                }
            }

        } catch (Exception e) {
            // CreationAnalytics.errorReason builds the reported reason from the exception and the
            // text "unexpected".
            String reason = CreationAnalytics.errorReason(e, "unexpected");
            EditorActivity.reportMakeError(activity, parentSpan, span, cancelToken, reason);

            AppLogger.error("VideoEditorActivity", "error on make,see below");
            AppLogger.exception("VideoEditorActivity", e);
        } finally {
            // Because it sits in finally, endRender runs and onMakeFinished is posted even after
            // an exception or a failed make.
            activity.endRender();
            final MakeGifRunnable self=this;
            ThreadPools.postOnMain(() -> self.activity.onMakeFinished());
        }
    }
}
