/*
 * Describes one selectable effect by class name and builds the TimeEffect that applies it to a
 * layer. The class and filter objects are transient and cached on first use, so after
 * deserialization they are rebuilt from className. isGPUImageFilter, isTimeEffect and
 * needPrevAndNextFrames read the cached filter, so they return false until getLayerFilter (called
 * by getShowName) has built it. Equality and hashing use className only.
 */
package layout.ae.ui.special_effect;

import android.content.Context;

import com.airbnb.lottie.model.layer.Layer;

import app.ui.language.LanguageUtils;

import java.io.Serializable;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import layout.ae.filters.GPUFilterAEItems;

import app.util2.AppLogger;

import app.filter.GlassSphereFilterLayer;

import app.anim.TimeEffect;
import app.anim.ScaledTimeEffect;
import app.anim.CurveTimeEffect;

public class SpecialEffectItem implements Serializable {
    public String className;
    /**
     * May be overwritten by getLayerFilter and by EffectRegistry.findItem.
     */
    public boolean hasParameters = true;
    protected transient TimeEffect layerFilter;
    protected transient Class classobj;
    public String previewUrl;
    public boolean appyTheWholeLayer = false;

    public final Class getEffectClass() throws ClassNotFoundException {
        if (classobj != null) {
            return classobj;
        }
        classobj = Class.forName(className);
        return classobj;
    }

    public TimeEffect getLayerFilter(Context context, Layer layerModel) throws Exception {
        // The cached filter is returned whatever layer is passed, so it stays attached to the
        // layer from the first call.
        if (layerFilter != null) {
            return layerFilter;
        }
        Class clazz = getEffectClass();
        Object im = clazz.newInstance();
        if (im instanceof TimeEffect) {
            layerFilter = ((TimeEffect) im);
            layerFilter.attachLayer(layerModel);
            return layerFilter;
        } else if (im instanceof GPUImageFilter) {
            GlassSphereFilterLayer filterLayer = new GlassSphereFilterLayer(context, layerModel, GPUFilterAEItems.toAEItem((GPUImageFilter) im));
            hasParameters = filterLayer.isEnabled();
            previewUrl = filterLayer.getPreviewUri();
            layerFilter = filterLayer;
        }
        // For any other class the cache stays null, so the next call creates a new instance again.
        return layerFilter;
    }

    /**
     * Unlike getLayerFilter, this builds a fresh instance on every call and leaves the item's
     * cache and fields untouched. It returns null for classes of any other type.
     */
    public TimeEffect createLayerFilter(Context context, Layer layerModel) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class clazz = getEffectClass();
        Object im = clazz.newInstance();
        if (im instanceof TimeEffect) {
            TimeEffect layerFilter = ((TimeEffect) im);
            layerFilter.attachLayer(layerModel);
            return layerFilter;
        } else if (im instanceof GPUImageFilter) {
            return new GlassSphereFilterLayer(context, layerModel, GPUFilterAEItems.toAEItem((GPUImageFilter) im));
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpecialEffectItem)) {
            return false;
        }
        SpecialEffectItem that = (SpecialEffectItem) obj;
        if (this.className != null) {
            return this.className.equals(that.className);
        }
        // Two items with null class names are equal, which matches the hash of 0 below.
        return that.className == null;
    }

    @Override
    public int hashCode() {
        return this.className != null ? this.className.hashCode() : 0;
    }

    public boolean isGPUImageFilter() {
        return layerFilter != null && layerFilter instanceof ScaledTimeEffect;
    }

    public boolean isTimeEffect() {
        return layerFilter != null && layerFilter instanceof CurveTimeEffect;
    }

    public boolean needPrevAndNextFrames() {
        if (isGPUImageFilter()) {
            return ((ScaledTimeEffect) layerFilter).isActive();
        }
        return false;
    }

    public String getShowName(Context context, Layer layer) {
        try {
            // Builds and caches the filter as a side effect. Any failure, including a null filter,
            // is logged and yields an empty name.
            return getLayerFilter(context, layer).getProperty(LanguageUtils.getContextLanguage(context));
        } catch (Exception e) {
            AppLogger.error("SpecialEffectItem", e);
        }
        return "";
    }
}
