/*
 * Wraps a single-pass glass sphere GPU filter as an animatable layer effect. Its state comes
 * either from a resource, first topped up with the three opacity properties of a default
 * GPUImageGlassSphereFilter, or from a saved GPUFilterState whose missing resource is rebuilt by
 * reflection from the stored class name. prepareFilter repeats the top-up and gives each opacity
 * property still lacking an animation an OpacityAnimatable. getParams calls updateValues for the
 * layer's current progress and returns the same map that putValue writes into.
 */
package app.filter;

import app.anim.ScaledTimeEffect;
import app.animation.animatable.OpacityAnimatable;

import android.content.Context;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.FilterState;
import com.airbnb.lottie.persist.GPUFilterState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;

import layout.ae.filters.AEContinousIntFilterProperty;
import layout.ae.filters.AEFilterItem;
import layout.ae.filters.AEFilterProperty;
import layout.ae.filters.GPUFilterAEItems;
import layout.ae.filters.AEPassItem;
import layout.ae.goods.data.AECommonResource;

public class GlassSphereFilterLayer extends FilterSpec {

    /**
     * Property names that ensureProperties adds when absent and that prepareFilter animates by
     * default.
     */
    public static final String[] opacityKeys = new String[] {
            "rimOpacity", "highlightOpacity", "baseOpacity"
    };

    public Context appContext;

    /**
     * Filled by putValue and handed out unchanged by getProperties and getParams.
     */
    public Map<String, Object> properties = new HashMap<>();

    public static boolean isGlassSphereFilter(AECommonResource commonResource, AEFilterItem filterItem) {
        if (commonResource == null
                || !"glassspherefilter".equals(commonResource.resId)) {
            return false;
        }
        if (filterItem == null) {
            return false;
        }
        // True only for the glass sphere resource id with exactly one pass whose material is the
        // glass sphere effect asset; a null resource or filter item gives false.
        return filterItem.getPasses().size() == 1
                && "assets://materials/glassspherefilter.eff".equals(filterItem.getPasses().get(0).getMaterial());
    }

    // Adds any missing opacity properties, taken from a default glass sphere filter
    public static AECommonResource ensureProperties(AECommonResource commonResource) {
        if (commonResource != null
                && "glassspherefilter".equals(commonResource.resId)) {
            AEFilterItem filterItem = commonResource.getAEFilter();
            if (isGlassSphereFilter(commonResource, filterItem)) {
                AEPassItem pass = filterItem.getPasses().get(0);
                // A copy collects the additions, so the pass is written back only when at least
                // one key was missing.
                List<AEContinousIntFilterProperty> continousIntProperties = new ArrayList<>(pass.getContiousIntProperties());
                boolean changed = false;
                AEFilterItem defaultItem = null;
                for (String key : opacityKeys) {
                    AEFilterProperty property = filterItem.findProperty(key);
                    if (property == null) {
                        if (defaultItem == null) {
                            // The default filter item is built at most once, and only if some key
                            // is missing.
                            defaultItem = GPUFilterAEItems.toAEItem(new GPUImageGlassSphereFilter()).getAEFilter();
                        }
                        // The missing property is copied from the default filter and is cast to
                        // the continuous int type the pass list holds.
                        continousIntProperties.add((AEContinousIntFilterProperty) defaultItem.findProperty(key));
                        changed = true;
                    }
                }
                if (changed) {
                    pass.setContiousIntProperties(continousIntProperties);
                    // The same filter item is set back on the resource after its pass has changed.
                    commonResource.setAEFilter(filterItem);
                }
            }
        }
        return commonResource;
    }

    public GlassSphereFilterLayer(Context context, Layer layer, AECommonResource aeResource) {
        // ensureProperties runs as an argument, so the base class already receives the completed
        // resource.
        super(layer, ensureProperties(aeResource));
        this.appContext = context.getApplicationContext();
    }

    public GlassSphereFilterLayer(Context context, Layer layer, GPUFilterState state) {
        super(layer, state);
        this.appContext = context.getApplicationContext();
        // A restored state without a resource is rebuilt from its class name; if that class cannot
        // be instantiated, the resource stays null.
        if (state.filterResource == null) {
            reloadFilterResource();
        }
    }

    /** A new filter of the named GPUImage filter class, or null when the name resolves to none. */
    private static GPUImageFilter newFilter(String className) {
        if (className == null) {
            return null;
        }
        try {
            // Needs a public no-argument constructor; a missing class, failed construction or
            // linkage error gives null, as does an object that is not a GPUImageFilter.
            Object filter = Class.forName(className).newInstance();
            return filter instanceof GPUImageFilter ? (GPUImageFilter) filter : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    @Override
    public AECommonResource createFilterResource() {
        GPUImageFilter filter = newFilter(getFilterState().gpuFilterClassName);
        if (filter != null) {
            return GPUFilterAEItems.toAEItem(filter);
        }
        return null;
    }

    @Override
    public FilterState createState() {
        return new GPUFilterState();
    }

    @Override
    public void prepareFilter() {
        // The top-up is repeated because a state restored through the GPUFilterState constructor
        // never passed through ensureProperties; the resource must be non-null here.
        ensureProperties(modelContext.filterResource);
        this.filterItem = modelContext.filterResource.getAEFilter();
        super.prepareFilter();
        if (isGlassSphereFilter(modelContext.filterResource, filterItem)) {
            // Only keys still without a property item get the default opacity animation, so
            // existing animations are kept.
            for (String key : opacityKeys) {
                if (getPropertyItem(key) == null) {
                    setPropertyAnimation(filterItem.findProperty(key), false, new OpacityAnimatable(layer.a, 100));
                }
            }
        }
    }

    @Override
    public void putValue(String s, Object o) {
        properties.put(s, o);
    }

    @Override
    public ScaledTimeEffect cloneForLayer(Layer layer) {
        // The cloned state goes through the state constructor, so a clone lacking a resource is
        // rebuilt there.
        return new GlassSphereFilterLayer(this.appContext, layer, getFilterState().clone());
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }

    /** The filter's parameters at the layer's current time, for its render node. */
    public Map<String, Object> getParams() {
        // Values are refreshed before returning, unlike getProperties, which returns the map as
        // last filled.
        updateValues(layer.getCurrentProgress());
        return this.properties;
    }

    public AEFilterItem getFilterItem() {
        return this.filterItem;
    }

    public GPUFilterState getFilterState() {
        return (GPUFilterState) this.modelContext;
    }

    public String getPreviewUri() {
        return getFilterState().filterResource.getPreviewUri();
    }

    public void reloadFilterResource() {
        GPUImageFilter filter = newFilter(getFilterState().gpuFilterClassName);
        if (filter != null) {
            // Only on success are the resource and filterItem replaced and the state marked
            // modified; otherwise nothing changes.
            getFilterState().filterResource = GPUFilterAEItems.toAEItem(filter);
            this.filterItem = getFilterState().filterResource.getAEFilter();
            getFilterState().setModified(true);
        }
    }

    @Override
    public void setDefaultValues() {
        // Properties with null or empty defaults are skipped; the rest are set at the current
        // keyframe time.
        List<AEFilterProperty> properties = filterItem.getAllProperties();
        if (properties != null && properties.size() > 0) {
            for (AEFilterProperty property : properties) {
                int[] defaultValues = property.getDefaultValues();
                if (defaultValues != null && defaultValues.length > 0) {
                    // A single-item property gets just its first default, so defaults {50} set the
                    // scalar 50, while multi-item properties get the whole array.
                    if (property.getItemCount() == 1) {
                        setPropertyValue(property.getPropname(), defaultValues[0], layer.getCurrentKeyframeTime());
                    } else {
                        setPropertyValue(property.getPropname(), defaultValues, layer.getCurrentKeyframeTime());
                    }
                }
            }
        }
    }

    @Override
    public boolean hasFrames() {
        // True when the filter item reports any frames either after or before the current one.
        return filterItem.getNextFrameCount() > 0
                || filterItem.getPreFrameCount() > 0;
    }

}
