/*
 * Converts objects to and from bytes with FST, and to and from JSON with Gson. The static block
 * sets up one shared FSTConfiguration. It allows classes that are not Serializable, builds
 * read-back objects through their own no-argument constructors, fills classRegistry, installs it
 * as the fallback lookup for class names FST cannot load, and pre-registers a fixed list of app
 * and graphics classes. The JSON side builds a single Gson on first use and runs every conversion
 * in this class under one lock. Null input to the byte methods gives null output.
 */
package app.util2;

import android.graphics.Rect;
import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elrirel.data.maker_entity.MakerFrame;
import com.elrirel.data.maker_entity.MediaFragment;
import com.elrirel.utils.MyRectF;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;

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
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelThresholdFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSolarizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVibranceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageZoomBlurFilter;

import layout.ae.persist.BaseDrawSerializedInfo;
import layout.ae.persist.DrawSerializedInfo;
import layout.ae.persist.ImageSequenceSerializedInfo;
import layout.aftereffects.ui.works.WorkItem;

import org.nustaq.serialization.FSTConfiguration;

public class ObjectSerializer {
    /**
     * Maps class names that may appear in stored FST data to the classes to load for them; it is
     * read only through findClass. As a Hashtable, its methods are synchronized.
     */
    public static Map<String, Class> classRegistry = new Hashtable<>();

    public static FSTConfiguration fstConfig;
    public final static Charset utf8 = Charset.forName("UTF-8");

    static {
        fstConfig = FSTConfiguration.createDefaultConfiguration();

        // Lets FST write objects whose classes do not implement Serializable.
        fstConfig.setForceSerializable(true);
        // A class read back is made with its own no-argument constructor where it has one, as on
        // Android, so its transient fields (states' counters and child lists) get their initial
        // values; the JVM's serialization constructor would leave them null.
        fstConfig.setInstantiator(new org.nustaq.serialization.FSTDefaultClassInstantiator() {
            @Override
            public java.lang.reflect.Constructor findConstructorForSerializable(Class clazz) {
                try {
                    java.lang.reflect.Constructor own = clazz.getDeclaredConstructor();
                    own.setAccessible(true);
                    return own;
                } catch (NoSuchMethodException e) {
                    return super.findConstructorForSerializable(clazz);
                }
            }
        });

        // The registry has to be filled before any read. Filling it inside the static block
        // guarantees this, because no serializer call can run until class initialisation finishes.
        registerFilters();

        fstConfig.setLastResortResolver(new FSTConfiguration.LastResortClassResolver() {
            @Override
            public Class getClass(String s) {
                // FST asks this only when it cannot load a class by the name read from the data.
                // An unregistered name returns null, which leaves FST without a class for that
                // object.
                return findClass(s);
            }
        });

        // Registered classes are written as compact identifiers assigned in this order, not as
        // full names, so bytes already stored depend on this list. Reading them with a reordered
        // or shortened list would map identifiers to the wrong classes.
        fstConfig.registerClass(
                MediaFragment.class,
                MakerFrame.class,
                ImageSequenceSerializedInfo.class,
                DrawSerializedInfo.class,
                BaseDrawSerializedInfo.class,
                WorkItem.class,
                MyRectF.class,
                RectF.class,
                Rect.class
                );
    }

    public static Class findClass(String name)
    {
        return classRegistry.get(name);
    }

    /**
     * A null object returns null instead of being written; otherwise obj and what it references
     * are written with the shared configuration.
     */
    public static byte[] serialize(Object obj) {
        if(obj != null)
            return fstConfig.asByteArray(obj);

        return null;
    }

    /**
     * The cast to T is unchecked, so a type mismatch shows up as a ClassCastException where the
     * caller uses the result, not here. Null data returns null.
     */
    public static <T> T deserialize(byte[] data) {
        if(data != null)
            return (T)fstConfig.asObject(data);

        return null;
    }

    /**
     * Built by getGson on first use and reused afterwards.
     */
    public static Gson gson;
    /**
     * Every JSON conversion in this class takes this monitor. Conversions from different threads
     * therefore run one at a time, and none of them enters getGson at the same moment as another.
     */
    public static Object lock = new Object();
    public static <T> String toJson3( T obj) {
        synchronized (lock) {
            return getGson().toJson(obj);
        }
    }

    /**
     * Gson fills a new instance of clz from the JSON; a null string gives null.
     */
    public static <T> T fromJson2(String json, Class<T> clz) {
        synchronized (lock) {
            return getGson().fromJson(json, clz);
        }
    }

    public static <T> String toJson(T obj) {
        return toJson3(obj);
    }

    public static <T> T fromJson(String json, Class<T> clz) {
        return fromJson2(json, clz);
    }

    /**
     * Takes a Type so that generic targets, such as a list built with Gson's TypeToken, keep their
     * element type.
     */
    public static <T> T fromJson(String json, Type type) {
        return fromJsonType(json, type);
    }

    /**
     * Produces the FST byte form, unlike the JSON methods around it; null gives null.
     */
    public static byte[] toBytes(Object obj) {
        return serialize(obj);
    }

    public static <T> T fromJsonType(String json, Type type) {
        synchronized (lock) {
            return getGson().fromJson(json, type);
        }
    }

    /**
     * The null check and assignment here are not synchronised; the JSON methods above call this
     * only while holding lock. Dates are written and read with a pattern of date, a literal T,
     * time, then a time-zone name.
     */
    public static Gson getGson() {
        if(gson != null)
            return gson;
        gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz")
                .create();
        return gson;
    }

    /**
     * Each key is a class name as it may appear in stored data, and each value is the gpuimage
     * filter class to create for it. Adding or changing a pair changes which class FST builds when
     * it meets that name. Keys must be unique, because a later put replaces an earlier one.
     */
    public static void registerFilters()
    {
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.e", GPUImageBilateralFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.f", GPUImageBoxBlurFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.g", GPUImageBrightnessFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.h", GPUImageBulgeDistortionFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.i", GPUImageColorBalanceFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ag", GPUImageGlassSphereFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.m", GPUImageColorInvertFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.p", GPUImageContrastFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.q", GPUImageCrosshatchFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.t", GPUImageDilationFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.u", GPUImageDirectionalSobelEdgeDetectionFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.x", GPUImageEmbossFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.z", GPUImageExposureFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.aa", GPUImageFalseColorFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ad", GPUImageGammaFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.af", GPUImageGaussianBlurFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ah", GPUImageGrayscaleFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ai", GPUImageHalftoneFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ak", GPUImageHazeFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.al", GPUImageHighlightShadowFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.an", GPUImageHueFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ao", GPUImageKuwaharaFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ap", GPUImageLevelsFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.as", GPUImageLuminanceThresholdFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.ax", GPUImageMonochromeFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bd", GPUImagePixelationFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.be", GPUImagePosterizeFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bf", GPUImageRGBFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bh", GPUImageSaturationFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bj", GPUImageSepiaFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bk", GPUImageSharpenFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bl", GPUImageSketchFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bm", GPUImageSmoothToonFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bn", GPUImageSobelThresholdFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bp", GPUImageSolarizeFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.br", GPUImageSwirlFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bw", GPUImageVibranceFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bx", GPUImageVignetteFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.by", GPUImageWhiteBalanceFilter.class);
        classRegistry.put("jp.co.cyberagent.android.gpuimage.filter.bz", GPUImageZoomBlurFilter.class);
    }
}
