/*
 * A FrameLayout that shows an image, GIFs included, in a GifImageView with a donut progress ring,
 * an optional play icon and a size label on top. It also has static helpers that load images into
 * any ImageView on a pool thread. setImageUrl records the main and backup URLs and uses
 * AppSetting's size-limit check to choose between network and backup loading. It then clears the
 * view and starts loadImage through showPlayOverlay or hidePlayOverlay. loadImage hands the chosen
 * URL to MyImageManage and ignores every callback once imageUrl has changed. The static loaders
 * stamp the target view's tag with a fresh long and recheck it at each step, so only a view's
 * newest request sets its image.
 */
package layout.common.views;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.elrirel.R;
import com.elrirel.mode.MyImageManage;
import com.elrirel.network.HttpManage;
import com.elrirel.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;

import analytics.AppSetting;

import app.async.Predicate;
import app.async.Supplier2;

import app.callback.ActionCallback;

import app.util2.AppLogger;
import app.util2.CancelToken;
import app.util2.ThreadPools;

import pl.droidsonroids.gif.GifImageView;

public class MyImageView extends FrameLayout{


    /**
     * Identity of the current request: each loadImage callback compares the URL it captured with
     * this field and does nothing once they differ.
     */
    public String  imageUrl;
    /**
     * Loaded instead of imageUrl whenever loadFromNetwork is false.
     */
    public String  backupUrl;
    /**
     * Set in setImageUrl: it is true when the image is not cacheable; otherwise it is the negation
     * of AppSetting.isUnderSizeLimit for these URLs and cacheMode.
     */
    public boolean loadFromNetwork=true;
    public DonutProgress progressBar;
    public GifImageView gifView;
    public ImageView gifPlayIcon;
    public TextView gifPlayValue;
    public MyImageManage.ImageLoadListener loaderNotify;
    /**
     * Passed to AppSetting both for the size-limit check and for the size text shown in
     * gifPlayValue.
     */
    public int cacheMode;
    public boolean cacheable;
    public boolean initialized;
    /**
     * Set by setImageDrawable and cleared by setImageUrl; while it is true, a tap skips all reload
     * handling and goes only to imageClickListener.
     */
    public boolean customDrawable=false;
    public ImageView.ScaleType scaleType=ImageView.ScaleType.FIT_CENTER;
    public OnClickListener imageClickListener;
    public boolean retryOnFail=true;
    /**
     * Made true by a finished load or a direct drawable and false by a failed load; a tap while it
     * is false, with retryOnFail set, starts a reload.
     */
    public boolean loaded;
    /**
     * Replaced by each loadImage call with a token tied to that call's URL.
     */
    public CancelToken loadToken=new CancelToken();
    public static final String TAG="MyImageView";
    public MyImageView(Context context) {
        super(context);
        // initView does not read its arguments; they are passed only to match its signature.
        initView(null,0,null);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs,0,null);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs,defStyleAttr,null);
    }

    /**
     * The initialized flag makes later calls do nothing, so the layout is inflated into this frame
     * only once.
     */
    public final void initView(AttributeSet attrs, int defStyle, String defBackGroundColor){
        if(initialized==false) {
            inflate(getContext(), R.layout.layout_imageview,this);
            gifView=(GifImageView)findViewById(R.id.gifview);
            gifView.setScaleType(scaleType);
            gifPlayIcon=(ImageView)findViewById(R.id.gifplayid);
            gifPlayValue=(TextView)findViewById(R.id.gifplay_value_id);
            if(gifView!=null){
                // Taps are handled in this order. With a caller-set drawable the tap is only
                // forwarded. When the backup source is in use, the tap hides the overlay and
                // reloads. If the image is not loaded and retryOnFail is set, the view is cleared,
                // reloaded and a retry toast is shown. Otherwise the tap is forwarded to
                // imageClickListener.
                gifView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG,"onClick: click on gif view");
                        if(customDrawable){
                            if(imageClickListener!=null)
                                imageClickListener.onClick(view);
                            return;
                        }
                        if(loadFromNetwork==false) {
                            resetOverlay(MyImageView.this);
                            return;
                        }
                        if (retryOnFail&&!loaded) {
                            gifView.setImageDrawable(null);
                            resetOverlay(MyImageView.this);
                            Toast.makeText(getContext(),R.string.retry_load,Toast.LENGTH_SHORT).show();
                        }else if(imageClickListener!=null) {
                            imageClickListener.onClick(view);
                        }
                    }
                });
            }
            progressBar=(DonutProgress)findViewById(R.id.progress);
            initialized=true;
        }
    }
    /**
     * Asks AppSetting's size-limit check about the current URLs and cacheMode; setImageUrl uses
     * the answer to show or hide the play overlay.
     */
    public final boolean hasCachedImage(){
        return AppSetting.getInstance().isUnderSizeLimit(imageUrl,backupUrl,cacheMode);
    }

    public void loadImage(){
        // The backup URL is used only when loadFromNetwork is false; a null or empty choice starts
        // nothing.
        String currentUrl=loadFromNetwork?imageUrl:backupUrl;
        if(TextUtils.isEmpty(currentUrl)){
            return;
        }

        // the url this request belongs to; results are dropped once imageUrl changes
        String requestUrl=imageUrl;
        // Loading goes ahead only when HttpManage treats requestUrl as a local file or FileUtils
        // reports it readable; otherwise the method returns and no callback follows.
        if(!HttpManage.isLocalFile(requestUrl)&& !FileUtils.isReadableFile(requestUrl)){
            return ;
        }
        // The token reports cancelled as soon as imageUrl stops matching this request's URL, and
        // MyImageManage receives it with the load.
        loadToken=new CancelToken(new Supplier2<Boolean>() {
            @Override
            public Boolean get() {
                return !TextUtils.equals(requestUrl,imageUrl);
            }
        });
        MyImageManage.getInstance().loadImageWithListener(currentUrl,loadToken, new MyImageManage.ImageLoadListener() {
            @Override
            public void onFailed(String url, Exception e, Drawable drawable) {
                AppLogger.error("testimageview","onFailed,url:%s",url);
                AppLogger.logException(TAG,e);
                // A failure still replaces the image with whatever drawable MyImageManage passes,
                // hides the ring and clears loaded, so the next tap can retry.
                if(TextUtils.equals(requestUrl,imageUrl)) {
                    loaded = false;
                    progressBar.setVisibility(GONE);
                    gifView.setImageDrawable(drawable);
                    if(loaderNotify!=null)
                        loaderNotify.onFailed(url,e,drawable);
                }
            }

            @Override
            public void onFinish(String s, String s1, Drawable drawable) {
                // When loaderNotify is set, the drawable is not put into gifView here; the
                // listener receives it instead, while the fade-in and ring hiding still happen.
                if(TextUtils.equals(requestUrl,imageUrl)) {
                    loaded = true;
                    if(loaderNotify==null)
                        gifView.setImageDrawable(drawable);
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                    gifView.startAnimation(fadeInAnimation);
                    if(progressBar.getVisibility()==View.VISIBLE)
                        progressBar.setVisibility(GONE);
                    if(loaderNotify!=null)
                        loaderNotify.onFinish(s,s1,drawable);
                }
            }

            @Override
            public void onProgress(String s, float v) {
                if(TextUtils.equals(requestUrl,imageUrl)) {
                    // The fraction is scaled to a percent and truncated: 0.456 becomes 45, both
                    // for the ring and for loaderNotify.
                    progressBar.setProgress((int)(v*100));
                    if(loaderNotify!=null)
                        loaderNotify.onProgress(s,(int)(v*100));
                }
            }
        });
    }
    /**
     * Goes through setImageDrawable, so a bitmap also counts as a caller-set drawable.
     */
    public void setImage(Bitmap bitmap){
        setImageDrawable(new BitmapDrawable(bitmap));
    }

    public void setPause(boolean val){
        gifView.setFreezesAnimation(val);
    }
    public void setImageClickListener(OnClickListener listener){
        imageClickListener=listener;
    }
    /**
     * Hides the play icon and size label and shows the drawable as if it had loaded;
     * customDrawable stays true until the next setImageUrl.
     */
    public void setImageDrawable(Drawable drawable){
        customDrawable=true;
        if(gifPlayIcon!=null){
            gifPlayIcon.setVisibility(GONE);
        }
        if(gifPlayValue!=null){
            gifPlayValue.setVisibility(GONE);
        }
        int width=drawable!=null?drawable.getBounds().width():0;
        showDrawable(drawable);
    }
    /**
     * Shared by direct drawables: marks the view loaded, fades the image in, hides a visible ring
     * and tells loaderNotify with null URLs.
     */
    public void showDrawable(Drawable drawable){
        loaded=true;
        gifView.setImageDrawable(drawable);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        gifView.startAnimation(fadeInAnimation);
        if(progressBar.getVisibility()==View.VISIBLE)
            progressBar.setVisibility(GONE);
        if(loaderNotify!=null)
            loaderNotify.onFinish(null,null,drawable);
    }
    /**
     * Stores the type as well as applying it, unlike setMyScaleType, which changes only gifView
     * and leaves the scaleType field unchanged.
     */
    public void setScaleType(ImageView.ScaleType scaleType){
        this.scaleType=scaleType;
        if(gifView!=null)
            gifView.setScaleType(scaleType);
    }
    public void setMyScaleType(ImageView.ScaleType scaleType){
        gifView.setScaleType(scaleType);
    }
    public GifImageView getGifView(){
        return gifView;
    }
    /**
     * The size label is shown in white only when AppSetting.formatSize returns non-empty text for
     * cacheMode; either way, loading then starts.
     */
    public final void showPlayOverlay(){
        gifPlayIcon.setVisibility(VISIBLE);
        String text=AppSetting.formatSize(cacheMode);
        if(!TextUtils.isEmpty(text)){
            gifPlayValue.setVisibility(VISIBLE);
            gifPlayValue.setText(text);
            gifPlayValue.setTextColor(Color.WHITE);
        }else{
            gifPlayValue.setVisibility(GONE);
        }
        loadImage();
    }
    /**
     * Reached from setImageUrl and, via resetOverlay, from taps; every path ends by calling
     * loadImage.
     */
    public final void hidePlayOverlay(){
        if(gifPlayIcon!=null)
            gifPlayIcon.setVisibility(GONE);
        if(gifPlayValue!=null)
            gifPlayValue.setVisibility(GONE);
        loadImage();
    }
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);
        // The colour is set on both the frame and gifView so the area around the image and the
        // image view match.
        gifView.setBackgroundColor(color);
    }

    @Override
    public void setClickable(boolean val){
        super.setClickable(val);
        if(gifView!=null)
            gifView.setClickable(val);
        if(progressBar!=null)
            progressBar.setClickable(val);
    }
    /**
     * The URLs and cache settings change only when no URL is set yet or the new one differs.
     * Passing the same URL keeps the earlier backup, cacheable and cacheMode values but still
     * clears the image and starts loading again. A null URL clears the image and returns without
     * loading.
     */
    public void setImageUrl(final String _imageUrl, String _backupUrl, boolean _cacheable, int _cacheMode){
        customDrawable=false;
        if(imageUrl==null||imageUrl.equals(_imageUrl)==false) {
            imageUrl = _imageUrl;
            backupUrl = _backupUrl;
            cacheable = _cacheable;
            cacheMode = _cacheMode;
            if(cacheable)
                loadFromNetwork = !AppSetting.getInstance().isUnderSizeLimit(_imageUrl,_backupUrl,_cacheMode);
            else
                loadFromNetwork=true;
        }
        if(imageUrl==null){
            AppLogger.error(TAG,"murl is null");
            if(gifView!=null)
                gifView.setImageDrawable(null);
            return;
        }
        // The old image is cleared and the ring is shown before loading starts; the progress reset
        // to 0 comes after loadImage has been called.
        gifView.setImageDrawable(null);
        progressBar.setVisibility(VISIBLE);
        if(hasCachedImage()){
            showPlayOverlay();
        }else{
            hidePlayOverlay();
        }
        progressBar.setProgress(0);
    }
    /**
     * Static entry point used by the tap handler; it hides the overlay and reloads.
     */
    public static void resetOverlay(MyImageView myImageView){
        myImageView.hidePlayOverlay();
    }
    public void setImageLoaderNotify(MyImageManage.ImageLoadListener loaderNotify){
        this.loaderNotify=loaderNotify;
    }
    /**
     * A fresh tag no longer equals the stamp stored by any pending static load for this view, so
     * those loads stop at their next check.
     */
    public static void tagWithTimestamp(ImageView view){
        view.setTag(Long.valueOf(System.nanoTime()));
    }
    public interface LoadCallback{
        void onLoaded(Drawable drawable);
    }
    /**
     * An ImageLoader gets the request's token and reports through LoadCallback; a null drawable is
     * still applied and clears the image.
     */
    public interface ImageLoader{
        void load(CancelToken loadToken,LoadCallback loadCallback);
    }

    /**
     * A failed load reports null, which clears the view's image if this request is still current;
     * progress events are ignored.
     */
    public static void loadImageUrl(ImageView view, String url){
        if(TextUtils.isEmpty(url))
            return;
        loadImageAsync(view, new ImageLoader() {
            @Override
            public void load(CancelToken loadToken,LoadCallback callback) {
                MyImageManage.getInstance().loadImageWithListener(url,loadToken,new MyImageManage.ImageLoadListener() {
                    @Override
                    public void onFailed(String s, Exception e, Drawable drawable) {
                        callback.onLoaded(null);
                    }

                    @Override
                    public void onFinish(String s, String s1, Drawable drawable) {
                        callback.onLoaded(drawable);
                    }

                    @Override
                    public void onProgress(String s, float v) {

                    }
                });

            }
        });
    }
    public static void loadImageAsync(final ImageView view, final ImageLoader loader){
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view's tag serves as a request stamp. A later call overwrites it, so an
                // older request fails the Long equality check before loading, when its callback
                // arrives and again on the main thread before it sets the drawable. Any tag set
                // earlier on the view is replaced.
                final long nanoTime=System.nanoTime();
                view.setTag(nanoTime);
                final CancelToken token=new CancelToken(new Supplier2<Boolean>() {
                    @Override
                    public Boolean get() {
                        Object o=view.getTag();
                        boolean result=!(o instanceof  Long&& nanoTime==((Long)o));//true if  image changed
                        return result;
                    }
                });
                ThreadPools.submitToFiveThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        Object o=view.getTag();
                        if(o instanceof  Long== false|| nanoTime!=((Long)o)){
                            return;
                        }
                        loader.load(token, new LoadCallback() {
                            @Override
                            public void onLoaded(final Drawable drawable) {
                                Object o=view.getTag();
                                if(!(o instanceof  Long&& nanoTime==((Long)o))){
                                    return;
                                }
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Object o=view.getTag();
                                        if(!(o instanceof  Long&& nanoTime==((Long)o))){
                                            return;
                                        }
                                        view.setImageDrawable(drawable);
                                    }
                                });

                            }
                        });
                    }
                });

            }
        });

    }
    public static void loadBitmapAsync(final ImageView view, final CancelToken cancelToken,final Predicate<Bitmap,CancelToken> decoder){
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The stamp is only compared for equality, so an overflowing product does no harm.
                final long syncid=System.nanoTime()*view.hashCode();
                view.setTag(syncid);
                final CancelToken token=new CancelToken(new Supplier2<Boolean>() {
                    @Override
                    public Boolean get() {
                        Object o=view.getTag();
                        // The token passed to the decoder reports cancelled when the tag changes
                        // or when the caller's cancelToken does.
                        return !(o instanceof Long&&syncid==((Long)o))||cancelToken.checkCancelled();
                    }
                });

                ThreadPools.submitToFiveThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        Object o=view.getTag();
                        if(!(o instanceof Long&&syncid==((Long)o))) {
                            return;
                        }
                        // Decoding runs on the pool thread; the tag is checked again afterwards so
                        // a stale bitmap is not even posted.
                        final Bitmap bitmap= decoder.Func1(token);
                        Object o2=view.getTag();
                        if(!(o2 instanceof Long&&syncid==((Long)o2))) {
                            return;
                        }
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Object o3=view.getTag();
                                if(!(o3 instanceof Long&&syncid==((Long)o3))) {
                                    return;
                                }
                                // The caller's token is checked again on the main thread, so a
                                // cancel that arrives after decoding still stops the update.
                                if(cancelToken.checkCancelled()) {
                                    return;
                                }
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                });

            }
        });

    }
    /**
     * Same flow as loadBitmapAsync but without an outside token: only a newer tag on the view
     * cancels the decode or the update.
     */
    public static void loadBitmap(final ImageView view,final Predicate<Bitmap,CancelToken> decoder){
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final long syncid=System.nanoTime()*view.hashCode();
                view.setTag(syncid);
                final CancelToken token=new CancelToken(new Supplier2<Boolean>() {
                    @Override
                    public Boolean get() {
                        Object o=view.getTag();
                        return !(o instanceof Long&&syncid==((Long)o));
                    }
                });

                ThreadPools.submitToFiveThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        Object o=view.getTag();
                        if(!(o instanceof Long&&syncid==((Long)o))) {
                            return;
                        }
                        final Bitmap bitmap= decoder.Func1(token);
                        Object o2=view.getTag();
                        if(!(o2 instanceof Long&&syncid==((Long)o2))) {
                            return;
                        }
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Object o3=view.getTag();
                                if(!(o3 instanceof Long&&syncid==((Long)o3))) {
                                    return;
                                }
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                });

            }
        });
    }
    /**
     * Fire-and-forget variant: with no callback, the outcome is seen only in the view and the log.
     */
    public static void loadSvg(SVGImageView svgView,InputStream path){
        loadSvgAsync(svgView,path,null);
    }

    /**
     * The stream belongs to this method once the pool task runs: a stale request closes it without
     * parsing, and every other path closes it in the finally block. The callback receives TRUE on
     * the main thread after the SVG is set and FALSE after a parse failure; a request that goes
     * stale after parsing gets no callback.
     */
    public static void loadSvgAsync(final SVGImageView view,final InputStream path,final ActionCallback<Boolean> callback){
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final long nanoTime=System.nanoTime();
                view.setTag(nanoTime);
                ThreadPools.submitToFiveThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        Object o=view.getTag();
                        if(!(o instanceof  Long&& nanoTime==((Long)o))){
                            try {
                                path.close();
                            } catch (IOException e) {
                                AppLogger.error(TAG,"failed to close path");
                            }
                            return;
                        }
                        try {
                            final SVG svg= SVG.getFromInputStream(path);
                            Object o2=view.getTag();
                            if(!(o2 instanceof  Long&& nanoTime==((Long)o2))){
                                return;
                            }
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Object o3=view.getTag();
                                    if(!(o3 instanceof  Long&& nanoTime==((Long)o3)))
                                        return;

                                    // The CSS given with the SVG sets fills to white and the
                                    // border colour to a grey.
                                    view.setSVG(svg,"* { fill: #ffffff; };* {border-color:#b3b3b3;}");
                                    if(callback!=null)
                                        callback.doAction(Boolean.TRUE);
                                }
                            });
                        } catch (SVGParseException e) {
                            AppLogger.error(TAG,"failed to load svg");
                            AppLogger.logException(TAG,e);
                            if(callback!=null) {
                                ThreadPools.postOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.doAction(Boolean.FALSE);
                                    }
                                });
                            }
                        }finally {
                            try {
                                path.close();
                            } catch (IOException e) {
                                AppLogger.error(TAG,"failed to close path");
                            }
                        }
                    }
                });

            }
        });
    }
}
