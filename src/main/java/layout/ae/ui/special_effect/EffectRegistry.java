/*
 * Provides one shared registry of selectable effects and the entry point for their preview images.
 * buildItems turns presetTuples into SpecialEffectItem objects once and keeps them in cachedItems.
 * loadEffectList copies those references into effectItems and hands that list back before
 * returning. findItem looks up an item by the class name of a running effect. loadPreview does no
 * preview work itself: it queues a PreviewLoadTask on a shared thread pool, and the task reports
 * through the caller's callback.
 */
package layout.ae.ui.special_effect;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.UiThread;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.utils.Tuple;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLaplacianFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNonMaximumSuppressionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelThresholdFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageZoomBlurFilter;

import app.util2.CancelToken;
import app.util2.ThreadPools;

import callback.ResultCallback;

import animation.effects.RepeatEffect;
import animation.effects.FrozenFrameEffect;
import app.anim.CurveTimeEffect;

public class EffectRegistry {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    public static EffectRegistry instance = new EffectRegistry();
    public List<SpecialEffectItem> pendingItems = new ArrayList<>();

    public final List<Object> listeners = new ArrayList<>();


    /**
     * Guarded by locking on the list itself; buildItems and findItem both synchronize on it.
     */
    public List<SpecialEffectItem> cachedItems = new ArrayList<SpecialEffectItem>();
    public Object cacheLock = new Object();

    /**
     * Each tuple holds the effect class, the value copied into appyTheWholeLayer, and a preview
     * address for an image in the app's assets, wrapped with the image loader's assets scheme.
     */
    public static Tuple<Class, Boolean, String>[] presetTuples = new Tuple[]{
            new Tuple(RepeatEffect.class, false, ImageDownloader.Scheme.ASSETS.wrap("repeat.webp")),
            new Tuple(FrozenFrameEffect.class, false, ImageDownloader.Scheme.ASSETS.wrap("frozen.webp")),
    };

    public static Class[] filterClasses = new Class[]{
            GPUImageBilateralFilter.class,
            GPUImageBoxBlurFilter.class,
            GPUImageBrightnessFilter.class,
            GPUImageSwirlFilter.class,
            GPUImageBulgeDistortionFilter.class,
            GPUImageColorBalanceFilter.class,
            GPUImageColorInvertFilter.class,
            GPUImageContrastFilter.class,
            GPUImageCrosshatchFilter.class,
            GPUImageDilationFilter.class,
            GPUImageDirectionalSobelEdgeDetectionFilter.class,
            GPUImageLaplacianFilter.class,
            GPUImageNonMaximumSuppressionFilter.class,
            GPUImageSobelEdgeDetection.class,
            GPUImageEmbossFilter.class,
            GPUImageExposureFilter.class,
            GPUImageFalseColorFilter.class,
            GPUImageGammaFilter.class,
            GPUImageGaussianBlurFilter.class,
            GPUImageGlassSphereFilter.class,
            GPUImageGrayscaleFilter.class,
            GPUImageHalftoneFilter.class,
            GPUImageHazeFilter.class,
            GPUImageHighlightShadowFilter.class,
            GPUImageHueFilter.class,
            GPUImageKuwaharaFilter.class,
            GPUImageLevelsFilter.class,
            GPUImageLuminanceThresholdFilter.class,
            GPUImageMonochromeFilter.class,
            GPUImagePixelationFilter.class,
            GPUImagePosterizeFilter.class,
            GPUImageRGBFilter.class,
            GPUImageSaturationFilter.class,
            GPUImageSepiaFilter.class,
            GPUImageSharpenFilter.class,
            GPUImageSketchFilter.class,
            GPUImageSmoothToonFilter.class,
            GPUImageToonFilter.class,
            GPUImageSobelThresholdFilter.class,
            GPUImageSolarizeFilter.class,
            GPUImageVibranceFilter.class,
            GPUImageVignetteFilter.class,
            GPUImageWhiteBalanceFilter.class,
            GPUImageZoomBlurFilter.class,

    };

    public static EffectRegistry getInstance() {
        return instance;
    }

    //include preset items
    public List<SpecialEffectItem> buildItems() {
        // Once the list is filled it is returned as is, so every caller shares the same list and
        // the same item objects.
        synchronized (cachedItems) {
            if (cachedItems.size() > 0) {
                return cachedItems;
            }
            // Each preset tuple becomes one item, which keeps its class object so no lookup by
            // name is needed later.
            for (Tuple<Class, Boolean, String> t : presetTuples) {
                SpecialEffectItem item = new SpecialEffectItem();
                item.className = t.first.getName();
                item.classobj = t.first;
                item.appyTheWholeLayer = t.second;
                item.previewUrl = t.third;
                cachedItems.add(item);
            }
            return cachedItems;
        }
    }

    public void loadPreview(
            final Context context,
            final Layer layerModel,
            final SpecialEffectItem item,
            final CancelToken ct,
            ResultCallback<Drawable, SpecialEffectItem> callback) {
        // Returns at once; the result arrives later through the callback, not during this call.
        ThreadPools.submitToFiveThreadPool(new PreviewLoadTask(this, ct, item, callback));
    }

    /**
     * A list separate from cachedItems that holds the same item objects, so a change to an item
     * shows through both.
     */
    public List<SpecialEffectItem> effectItems = new ArrayList<>();

    public interface EffectListCallback {
        void onEffectsLoaded(String name, List<SpecialEffectItem> items, boolean fromCache);
    }

    /**
     * Runs on the UI thread and calls back before returning, so callers have the items as soon as
     * this call completes.
     */
    @UiThread
    public void loadEffectList(final EffectListCallback callback) {
        // Filled only while empty, so repeated calls return the same list without adding the
        // presets again.
        if (effectItems.size() < 1) {
            effectItems.addAll(buildItems());
        }
        // The name is a fixed label, and fromCache is always true on this path.
        callback.onEffectsLoaded("timeeffect", effectItems, true);
    }

    public SpecialEffectItem findItem(CurveTimeEffect layerFilter) {
        synchronized (cachedItems) {
            // Makes sure the presets exist before searching. buildItems takes the same lock again,
            // which Java allows because monitors are reentrant.
            buildItems();
            for (SpecialEffectItem item : cachedItems) {
                // Matches on exact class name, so the first preset whose class equals the effect's
                // runtime class wins; if none matches, null is returned.
                if (layerFilter.getClass().getName().equals(item.className)) {
                    // This overwrites the shared item's hasParameters with the effect's enabled
                    // state, and every holder of that item then sees the new value.
                    item.hasParameters = layerFilter.isEnabled();
                    return item;
                }
            }
        }
        return null;
    }

}
