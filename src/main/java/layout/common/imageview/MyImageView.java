/*
 * Shows a remote or local image in a FrameLayout holding a GIF-capable image view, a play icon
 * with a size label and a donut progress ring, and offers static helpers that load into any
 * ImageView or SVGImageView. The helpers stamp the target view's tag with a fresh long and
 * re-check it before working, after working and before applying, so a newer request or refreshTag
 * drops older results. On an instance, setImageUrl stores the address, picks the primary or
 * fallback address and toggles the overlay, which runs refreshImage. Load callbacks apply only
 * while url is unchanged; setImageDrawable skips loading and changes what a click does.
 */
package layout.common.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.elrirel.R;
import app.callback.ActionCallback;
import com.elrirel.mode.MyImageManage;
import com.elrirel.network.HttpManage;
import app.util2.CancelToken;
import com.elrirel.utils.FileUtils;
import app.util2.Logger;
import com.elrirel.utils.ThreadUtils;
import app.async.Predicate;
import app.async.Supplier2;

import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifImageView;

public class MyImageView extends FrameLayout {
    static final String TAG = MyImageView.class.getSimpleName();

    /**
     * Address of the current request; refreshImage callbacks compare their captured address with
     * this field and ignore results once it differs.
     */
    String url;
    /**
     * Loaded instead of url when useDefaultUrl is false.
     */
    String fallbackUrl;
    /**
     * True once a drawable has been handed in directly; the click handler then only forwards
     * clicks. setImageUrl resets it to false.
     */
    public boolean imageSet = false;
    boolean useCache;
    /**
     * Read by showGifPlay as a byte count for the size label; 0 or less shows no label.
     */
    int loadType;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    public boolean retryEnabled = true;
    /**
     * When set, a successful network load is not put on gifView by this class; the listener
     * receives the drawable instead.
     */
    MyImageManage.ImageLoadListener loaderNotify;
    GifImageView gifView;
    ImageView playIcon;
    TextView playValueView;
    DonutProgress progress;
    /**
     * Keeps initView from inflating the layout a second time.
     */
    boolean initialized;
    View.OnClickListener imageClickListener;

    /**
     * Receives the finished drawable from an ImageLoader; a null value clears the image when it
     * reaches loadImage.
     */
    public interface DrawableCallback{
        void onLoaded(Drawable drawable);
    }
    /**
     * Does the actual fetch for loadImage; it should check the token, which turns cancelled once
     * the view's tag has moved on, and call the callback once.
     */
    public interface ImageLoader{
        void load(CancelToken cancelToken, DrawableCallback drawableCallback);
    }

    /**
     * Overwrites the tag with a new stamp, so every request still in flight from the loaders below
     * finds a mismatch and is not applied.
     */
    public static void refreshTag(ImageView imageView){
        imageView.setTag(System.nanoTime());
    }

    // The view's tag marks the latest request; results of older requests are dropped.
    public static void loadImage(ImageView imageView, ImageLoader loader){
        // The stamp is written inside runAsync, so the ordering between two calls on one view
        // follows the order in which these runnables run.
        ThreadUtils.runAsync(new Runnable() {
            @Override public void run() {
                final long tag = System.nanoTime();
                imageView.setTag(tag);
                // The supplier answers false only while this request's stamp is still the view's
                // tag, so the loader can stop once a newer request has been made.
                CancelToken cancelToken = new CancelToken(new Supplier2<Boolean>() {
                    @Override public Boolean get() {
                        Object t = imageView.getTag();
                        if(t instanceof Long){
                            if(tag == (Long)t) return false;
                        }
                        return true;
                    }
                });
                ThreadUtils.runInBackground(new Runnable() {
                    @Override public void run() {
                        // First check: skip the load entirely if another request replaced the tag
                        // before this background step started.
                        Object t = imageView.getTag();
                        if(t instanceof Long){
                            if(tag == (Long)t){
                                loader.load(cancelToken, new DrawableCallback() {
                                    @Override public void onLoaded(final Drawable drawable) {
                                        // Second check: the loader may finish after a newer
                                        // request began, so the stamp is compared again before
                                        // posting.
                                        Object t = imageView.getTag();
                                        if(t instanceof Long){
                                            if(tag == (Long)t){
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override public void run() {
                                                        // Final check at apply time, because the tag can
                                                        // still change between posting and running.
                                                        Object t = imageView.getTag();
                                                        if(t instanceof Long){
                                                            if(tag == (Long)t){
                                                                imageView.setImageDrawable(drawable);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * An empty url returns before loadImage, so the tag is untouched and any earlier request can
     * still land.
     */
    public static void loadUrl(ImageView imageView, final String url){
        if(TextUtils.isEmpty(url)) return;
        loadImage(imageView, new ImageLoader() {
            @Override
            public void load(CancelToken cancelToken, final DrawableCallback drawableCallback) {
                MyImageManage.getInstance().loadImageWithListener(url, cancelToken, new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onFailed(String u, Exception e, Drawable drawable) {
                        // A failure reports null, which clears the ImageView instead of leaving an
                        // older picture.
                        drawableCallback.onLoaded(null);
                    }

                    @Override
                    public void onFinish(String u, String uf, Drawable drawable) {
                        drawableCallback.onLoaded(drawable);
                    }

                    @Override
                    public void onProgress(String u, float progress) {

                    }
                });
            }
        });
    }

    /**
     * Like loadImage but with a decoder producing a Bitmap; the caller's cancelToken is combined
     * with the tag check, so the work is dropped when either the tag changes or the caller
     * cancels.
     */
    public static void loadBitmap(ImageView imageView, CancelToken cancelToken, Predicate<Bitmap, CancelToken> decoder){
        ThreadUtils.runAsync(new Runnable() {
            @Override public void run() {
                // The stamp mixes the time with the view's hash code; only equality with the tag
                // matters to the checks below.
                final long tag = System.nanoTime() * imageView.hashCode();
                imageView.setTag(tag);
                CancelToken cancelTokenNew = new CancelToken(new Supplier2<Boolean>() {
                    @Override public Boolean get() {
                        Object t = imageView.getTag();
                        if(t instanceof Long){
                            if(tag == (Long)t){
                                // Still the newest request: cancellation now depends only on the
                                // caller's token.
                                return cancelToken.isCancelled();
                            }
                        }
                        return true;
                    }
                });
                ThreadUtils.runInBackground(new Runnable() {
                    @Override public void run() {
                        Object t = imageView.getTag();
                        if(t instanceof Long){
                            if(tag == (Long)t){
                                // The decoder runs in the background step and receives the
                                // combined token, so it can stop early for either reason.
                                Bitmap bitmap = decoder.Func1(cancelTokenNew);
                                t = imageView.getTag();
                                if(t instanceof Long){
                                    if(tag == (Long)t){
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override public void run() {
                                                Object t = imageView.getTag();
                                                if(t instanceof Long){
                                                    if(tag == (Long)t){
                                                        // The caller's token is checked once more at apply
                                                        // time, since it can be cancelled while the result
                                                        // waits to be applied.
                                                        if(!cancelToken.isCancelled()){
                                                            imageView.setImageBitmap(bitmap);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as loadBitmap, but only a newer request on the same view can stop the decode or
     * its application.
     */
    public static void loadBitmapUncancellable(ImageView imageView, Predicate<Bitmap, CancelToken> decoder){
        ThreadUtils.runAsync(new Runnable() {
            @Override public void run() {
                final long tag = System.nanoTime() * imageView.hashCode();
                imageView.setTag(tag);
                CancelToken cancelTokenNew = new CancelToken(new Supplier2<Boolean>() {
                    @Override public Boolean get() {
                        Object t = imageView.getTag();
                        if(t instanceof Long){
                            if(tag == (Long)t){
                                return false;
                            }
                        }
                        return true;
                    }
                });
                ThreadUtils.runInBackground(new Runnable() {
                    @Override public void run() {
                        Object t = imageView.getTag();
                        if(t instanceof Long){
                            if(tag == (Long)t){
                                Bitmap bitmap = decoder.Func1(cancelTokenNew);
                                t = imageView.getTag();
                                if(t instanceof Long){
                                    if(tag == (Long)t){
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override public void run() {
                                                Object t = imageView.getTag();
                                                if(t instanceof Long){
                                                    if(tag == (Long)t){
                                                        imageView.setImageBitmap(bitmap);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Convenience form with no completion listener.
     */
    public static void loadSvg(SVGImageView svgImageView, InputStream path){
        loadSvgWithListener(svgImageView, path, null);
    }
    /**
     * Parses the stream into an SVG and applies it with a stamp check like the other loaders; the
     * listener gets true after the SVG is applied and false on a parse error. If the request goes
     * stale, the listener is never called.
     */
    public static void loadSvgWithListener(SVGImageView svgImageView, InputStream path, ActionCallback<Boolean> listener){
        ThreadUtils.runAsync(new Runnable() {
            @Override public void run() {
                final long vt = System.nanoTime();
                svgImageView.setTag(vt);
                ThreadUtils.runInBackground(new Runnable() {
                    @Override public void run() {
                        Object vtObj = svgImageView.getTag();
                        if(vtObj instanceof Long){
                            if(vt == ((Long)vtObj).longValue()){
                                try {
                                    // Parsing happens on the background step; only
                                    // SVGParseException is caught here.
                                    final SVG svg = SVG.getFromInputStream(path);
                                    vtObj = svgImageView.getTag();
                                    if(vtObj instanceof Long){
                                        if(vt == ((Long)vtObj).longValue()){
                                            ThreadUtils.runOnMain(new Runnable() {
                                                @Override public void run() {
                                                    Object vtObj = svgImageView.getTag();
                                                    if(vtObj instanceof Long){
                                                        if(vt == ((Long)vtObj).longValue()){
                                                            // The CSS string passed to setSVG styles every
                                                            // element of the image, overriding the file's own
                                                            // colours.
                                                            svgImageView.setSVG(svg, "* { fill: #ffffff; };* {border-color:#b3b3b3;}");
                                                            if(listener != null){
                                                                listener.doAction(true);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (SVGParseException e) {
                                    Logger.w(TAG, "failed to load svg");
                                    Logger.e(TAG, e);
                                    if(listener != null){
                                        // Failure is reported through runOnMain, matching the
                                        // success path.
                                        ThreadUtils.runOnMain(new Runnable() {
                                            @Override public void run() {
                                                listener.doAction(false);
                                            }
                                        });
                                    }
                                } finally {
                                    // The finally block closes the stream whether parsing
                                    // succeeded, failed or went stale afterwards.
                                    try {
                                        path.close();
                                    }catch (IOException e){
                                        Logger.w(TAG, "failed to close path");
                                    }
                                }
                            }else{
                                // The tag changed before parsing began: the stream is closed
                                // unread and the listener is not called.
                                try {
                                    path.close();
                                }catch (IOException e){
                                    Logger.w(TAG, "failed to close path");
                                }
                            }
                        }else{
                            // The tag is no longer a Long, for example after someone else set a
                            // different tag; the stream is still closed.
                            try {
                                path.close();
                            }catch (IOException e){
                                Logger.w(TAG, "failed to close path");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Each constructor inflates the child views immediately, so the fields below are set by the
     * time the constructor returns.
     */
    public MyImageView(Context context) {
        super(context);
        initView(null, 0, null);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr, null);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0, null);
    }

    /**
     * Inflates layout_imageview into this frame and looks up its children; attrs, def and url are
     * not read.
     */
    private void initView(AttributeSet attrs, int def, String url){
        if(!initialized){
            inflate(getContext(), R.layout.layout_imageview, this);
            gifView = findViewById(R.id.gifview);
            // Applies the scaleType field, which is FIT_CENTER unless changed before this call.
            gifView.setScaleType(scaleType);
            playIcon = findViewById(R.id.gifplayid);
            playValueView = findViewById(R.id.gifplay_value_id);
            if(gifView != null) {
                gifView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: click on gif view");
                        // With a directly set image the click is only forwarded.
                        if (imageSet) {
                            if (imageClickListener != null) imageClickListener.onClick(v);
                        } else {
                            // useDefaultUrl is false when the primary address was cached: the
                            // overlay is removed and refreshImage runs again, which still requests
                            // fallbackUrl.
                            if (!useDefaultUrl) {
                                hideGifPlay();
                            } else if (retryEnabled && !loaded) {
                                // loading failed before: clear and retry on click
                                gifView.setImageDrawable(null);
                                // hideGifPlay also calls refreshImage, so this clear-and-hide
                                // starts the new load.
                                hideGifPlay();
                                Toast.makeText(getContext(), R.string.retry_load, Toast.LENGTH_SHORT).show();
                            } else {
                                // Reached when the last load succeeded or retry is disabled.
                                if (imageClickListener != null) imageClickListener.onClick(v);
                            }
                        }
                    }
                });
            }

            progress = findViewById(R.id.progress);

            initialized = true;
        }
    }

    /**
     * Answers for the current url, not for fallbackUrl.
     */
    private boolean isCached(){
        return MyImageManage.getInstance().isCached(url);
    }

    /**
     * Shows the play icon and label, then starts a load through refreshImage.
     */
    private void showGifPlay(){
        playIcon.setVisibility(View.VISIBLE);
        // The label is the file size; an unknown (0) size shows none.
        String mode = loadType > 0 ? FileUtils.formatFileSize(loadType) : null;
        if(!TextUtils.isEmpty(mode)){
            playValueView.setVisibility(VISIBLE);
            playValueView.setText(mode);
            playValueView.setTextColor(Color.WHITE);
        }else{
            playValueView.setVisibility(GONE);
        }

        // Both overlay toggles end here, so showing or hiding the overlay always triggers a load.
        refreshImage();
    }

    /**
     * Null checks allow the call before initView has found the children.
     */
    private void hideGifPlay(){
        if(playIcon != null) playIcon.setVisibility(GONE);
        if(playValueView != null) playValueView.setVisibility(GONE);
        refreshImage();
    }

    /**
     * True means the primary url is loaded; false means fallbackUrl is loaded. Example: useCache
     * true and url already cached gives false, so refreshImage requests fallbackUrl.
     */
    boolean useDefaultUrl = true;
    /**
     * Re-applying the same url keeps the fallback address, cache flag, size and useDefaultUrl from
     * the earlier call; only the display is reset and a load restarted.
     */
    public void setImageUrl(String url, String fallbackUrl, boolean useCache, int loadType){
        imageSet = false;

        if(this.url == null || !this.url.equals(url)) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            this.useCache = useCache;
            this.loadType = loadType;
            if(useCache){
                // Decided once per new url, before any load for it runs.
                useDefaultUrl = !isCached();
            }else{
                useDefaultUrl = true;
            }
        }

        // A null url also passes the check above, so the fields are stored, then the image is
        // cleared and nothing is loaded.
        if(this.url == null){
            Logger.w(TAG, "murl is null");
            if(gifView != null){
                gifView.setImageDrawable(null);
            }
            return;
        }

        gifView.setImageDrawable(null);
        progress.setVisibility(VISIBLE);

        // Either branch calls refreshImage; a cached url also shows the play overlay with its
        // size.
        if(isCached()){
            showGifPlay();
        }else{
            hideGifPlay();
        }

        // Reset after the load has already been started by the overlay call.
        progress.setProgress(0);
    }

    /**
     * Result of the last refreshImage or showDrawable; false after a failure, which is what lets a
     * click retry.
     */
    boolean loaded;
    /**
     * Replaced by each refreshImage call.
     */
    CancelToken loadToken = new CancelToken();
    /**
     * Loads the address chosen by useDefaultUrl, while the staleness checks keep comparing the
     * primary url captured as requestUrl.
     */
    public void refreshImage(){
        final String requestUrl = url;
        final String load = useDefaultUrl  ? url : fallbackUrl;
        if(TextUtils.isEmpty(load)) return;
        // The scheme check tests url, not the address actually loaded, so a fallback is only
        // requested when the primary url is http or a local file.
        if(!HttpManage.isHttpUrl(requestUrl) && !FileUtils.isLocalFile(requestUrl)){
            return;
        }
        // cancelled as soon as another url is set on this view
        loadToken = new CancelToken(new Supplier2<Boolean>() {
            @Override public Boolean get() {
                if(TextUtils.equals(requestUrl, url)){
                    return false;
                }else{
                    return true;
                }
            }
        });
        MyImageManage.getInstance().loadImageWithListener(load, loadToken, new MyImageManage.ImageLoadListener() {
            @Override
            public void onFailed(String url, Exception e, Drawable value) {
                Logger.w("testimageview", "onFailed,url:%s", url);
                Logger.e(TAG, e);
                // A failure for an older url is ignored so it cannot overwrite the newer image.
                if(TextUtils.equals(requestUrl, MyImageView.this.url)) {
                    loaded = false;
                    progress.setVisibility(GONE);
                    // The drawable given with the failure is shown as is, and may be null.
                    gifView.setImageDrawable(value);
                    if (loaderNotify != null) loaderNotify.onFailed(url, e, value);
                }
            }

            @Override
            public void onFinish(String url, String path, Drawable value) {
                if(TextUtils.equals(requestUrl, MyImageView.this.url)) {
                    loaded = true;
                    // With a listener attached, the listener gets the drawable and must show it
                    // itself; the fade-in still runs on gifView.
                    if(loaderNotify == null) {
                        gifView.setImageDrawable(value);
                    }
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(anim);
                    if(progress.getVisibility() == View.VISIBLE){
                        progress.setVisibility(GONE);
                    }
                    if (loaderNotify != null) loaderNotify.onFinish(url, path, value);
                }
            }

            @Override
            public void onProgress(String url, float progress) {
                if(TextUtils.equals(requestUrl, MyImageView.this.url)) {
                    // The fraction becomes a percentage: 0.42 gives 42.
                    MyImageView.this.progress.setProgress((int) (progress * 100));
                    if (loaderNotify != null) loaderNotify.onProgress(url, progress);
                }
            }
        });
    }

    /**
     * Shared by direct image setting: marks success, fades in and hides the ring, then notifies
     * the listener with no url or path.
     */
    void showDrawable(Drawable value){
        loaded = true;
        gifView.setImageDrawable(value);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        gifView.startAnimation(anim);
        if(progress.getVisibility() == View.VISIBLE){
            progress.setVisibility(GONE);
        }
        if(loaderNotify != null) loaderNotify.onFinish(null, null, value);
    }

    public GifImageView getGifView() {
        return gifView;
    }

    /**
     * Wraps the bitmap and goes through setImageDrawable, so it also marks the image as set and
     * hides the overlay.
     */
    public void setImage(Bitmap bitmap) {
        this.setImageDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
        // The child covers the frame, so the colour is applied to both to be visible.
        gifView.setBackgroundColor(color);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // The children take the same clickability; the null checks allow the call before initView
        // has assigned them.
        if(gifView != null) gifView.setClickable(clickable);
        if(progress != null) progress.setClickable(clickable);
    }

    /**
     * Hides the overlay and shows the drawable without any network load; a later setImageUrl
     * resets imageSet.
     */
    public void setImageDrawable(Drawable drawable) {
        imageSet = true;
        if(playIcon != null) playIcon.setVisibility(GONE);
        if(playValueView != null) playValueView.setVisibility(GONE);
        if(drawable != null){
            drawable.getBounds().width();
        }
        showDrawable(drawable);
    }

    /**
     * Replaces any earlier listener; null restores showing loaded images directly.
     */
    public void setImageLoaderNotify(MyImageManage.ImageLoadListener loaderNotify) {
        this.loaderNotify = loaderNotify;
    }

    /**
     * Changes the child only; the scaleType field is left as it was.
     */
    public void setMyScaleType(ScaleType scaleType) {
        this.gifView.setScaleType(scaleType);
    }

    /**
     * Passes the flag to GifImageView.setFreezesAnimation.
     */
    public void setPause(boolean paused) {
        this.gifView.setFreezesAnimation(paused);
    }

    public void setImageClickListener(OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * The field is read only by initView, which has already run by the time this can be called, so
     * the child is updated directly too.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        if(gifView != null) this.gifView.setScaleType(scaleType);
    }
}
