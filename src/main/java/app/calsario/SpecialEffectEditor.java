/*
 * Builds and drives the property panel for one effect on a layer. Construction lists the effect's
 * property items and registers one captioned property per item. createControl picks a color, one-,
 * two- or three-value screen by the item's type and attaches a listener that writes drags to the
 * filter and posts undo entries. Each build method stores the frame in startTime, which the
 * listeners copy when an edit begins. Keyframe toggles, removals and the keyframe strip all
 * resolve a display name to an item through findTextItem.
 */
package app.calsario;

import android.content.Context;

import app.anim.ScaledTimeEffect;
import app.animation.animatable.AnimatableValue;
import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.animation.animatable.WrapperAnimatable;
import app.async.HideListener;
import app.filter.FilterSpec;
import app.filter.GlassSphereFilterLayer;
import app.keyframe.KeyFrameAdapter;
import app.keyframe.KeyframeBuilder;
import app.ui.language.LanguageUtils;
import app.util2.AppLogger;
import callbacks.EditorView;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.data.MySize;

import java.lang.ref.WeakReference;
import java.util.List;

import layout.ae.filters.AEContiousInt2ArrayFilterProperty;
import layout.ae.filters.AEContiousInt3ArrayFilterProperty;
import layout.ae.ui.animationassistlayout.EditColorLayout;
import layout.ae.ui.animationassistlayout.EditOnePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditPropertySpec;
import layout.ae.ui.animationassistlayout.EditThreePropertiesLayout;
import layout.ae.ui.animationassistlayout.EditTwoPropertiesLayout;
import layout.ae.ui.animationassistlayout.ThreePropertyConfig;
import layout.ae.ui.animationassistlayout.TwoPropertyConfig;
import ui.viewstack.ViewStack;

/**
 * Property editor for a single filter effect on a layer. Only effects that are
 * GlassSphereFilterLayer get items, screens and keyframes; any other effect type leaves every list
 * empty and createControl returns null.
 */
public class SpecialEffectEditor extends PropertyBase {
    /**
     * The edited effect; actions compare their filter against it by identity before touching a
     * layout.
     */
    public ScaledTimeEffect effectData;
    /**
     * Index-aligned with propertyNames: loadItems adds one property per item in the same order, and
     * findTextItem relies on that alignment to map a name to an item.
     */
    public List<FilterSpec.FilterPropertyItem> animatedTexts;
    /**
     * Supplies the undo manager, the settings refreshed when a screen hides, and the setZoom call
     * used by undo entries.
     */
    public EditorView timeline;
    /**
     * Optional extra callback, run after the settings refresh whenever any built screen hides.
     */
    public HideListener onClickHideListener;
    /**
     * Frame of the most recently built screen; ColorChangeListener also reads it live during
     * previews.
     */
    public double startTime;

    public SpecialEffectEditor(Context context, Layer layer, ScaledTimeEffect effectData, EditorView timeline) {
        super(context, layer);
        this.effectData = effectData;
        this.timeline = timeline;
        // Items load during construction, so propertyNames is filled before any lookup by name.
        loadItems();
    }

    /**
     * Two editors are equal when they wrap the same effect instance, whatever their layer or
     * timeline.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SpecialEffectEditor) {
            if (((SpecialEffectEditor) o).effectData == this.effectData) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setValue2(String propName, double frameNumber, boolean isFuture, KeyFrameAdapter adapter) {

        if (effectData instanceof GlassSphereFilterLayer) {
            GlassSphereFilterLayer sp = (GlassSphereFilterLayer) effectData;
            FilterSpec.FilterPropertyItem fi = findTextItem(propName);
            if (fi != null) {
                sp.setKeyframeEnabled(fi.key, isFuture, layer.getCurrentKeyframeTime());
            }
        }

        refreshProperties();
    }

    @Override
    public void release() {
        // Only refreshes the properties; listeners and layouts are left as they are.
        refreshProperties();
    }

    /**
     * Removes the keyframe that the strip item points at from the named property; unknown names
     * and other effect types do nothing.
     */
    @Override
    public void setListener(String propName, KeyFrameAdapter.KeyFrameData item) {
        Keyframe keyframe = item.keyframe;
        // A KeyFrameData without a keyframe gives -1.0, which is passed on to removeKeyframe as
        // is.
        double frameNum = keyframe != null ? keyframe.getStartTime() : -1.0;
        if (effectData instanceof GlassSphereFilterLayer) {
            GlassSphereFilterLayer sp = (GlassSphereFilterLayer) effectData;
            FilterSpec.FilterPropertyItem fi = findTextItem(propName);
            if (fi != null) {
                sp.removeKeyframe(fi.key, frameNum);
            }
        }
    }

    @Override
    public void updateProperty(String propName, boolean enable, double frameNumber) {
        // enable becomes isFuture, so this toggles the keyframe at the layer's current keyframe
        // time.
        setValue2(propName, frameNumber, enable, null);
    }

    @Override
    public void close() {

    }

    @Override
    public String getTitle2() {
        // Without an effect the title falls back to the search-effect string; otherwise the effect
        // is asked for its text in the current language.
        if (effectData == null) {
            return context.getString(R.string.search_effect);
        } else {
            return effectData.getProperty(LanguageUtils.getCurrentLanguage());
        }
    }

    @Override
    public ViewStack.Screen createControl(String propName, double frameNumber) {
        if (effectData instanceof GlassSphereFilterLayer) {
            GlassSphereFilterLayer glassLayer = (GlassSphereFilterLayer) effectData;
            String lang = LanguageUtils.getContextLanguage(context);
            FilterSpec.FilterPropertyItem ap = findTextItem(propName);
            if (ap == null) {
                return null;
            } else {
                String title = ap.property.getShowName(lang);
                // For single-item properties, an OpacityAnimatable gets a one-value screen and an
                // IntegerAnimatable gets a color screen without keyframe support. Any other
                // animatable falls through to the array checks below.
                if (ap.property.getItemCount() == 1) {
                    if (ap.animatable instanceof OpacityAnimatable) {
                        return buildOneValueLayout(propName, title, ap, frameNumber, frameNumber);
                    } else if (ap.animatable instanceof IntegerAnimatable) {
                        return buildColorLayout(propName, false, ap, frameNumber, frameNumber);
                    }
                }
                lang = LanguageUtils.getContextLanguage(context);
                // Multi-item properties are dispatched on the property class, with each axis
                // labelled by its localized item name; other classes get no screen.
                if (ap.property instanceof AEContiousInt2ArrayFilterProperty) {
                    return buildTwoValueLayout(propName,
                            ap.property.getItemName(0, lang),
                            ap.property.getItemName(1, lang), ap, frameNumber, frameNumber);
                } else if (ap.property instanceof AEContiousInt3ArrayFilterProperty) {
                    return buildThreeValueLayout(propName,
                            ap.property.getItemName(0, lang),
                            ap.property.getItemName(1, lang),
                            ap.property.getItemName(2, lang),
                            ap, frameNumber, frameNumber);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Opens the color picker at the item's current value and wires a ColorChangeListener that
     * holds the layout only weakly. supportKeyframe is passed to the factory that creates the
     * picker.
     */
    public ViewStack.Screen buildColorLayout(String propName, boolean supportKeyframe, FilterSpec.FilterPropertyItem ap, Double frameNumber, double currentFrameNum) {
        startTime = currentFrameNum;
        EditColorLayout mLayout = LayoutFactory.getInstance().createColorLayout(context, supportKeyframe);
        mLayout.setHasClearButton(true);
        mLayout.setCurrentColor((Integer) ap.valueSource.getCurrent());
        mLayout.setTitle(propName);
        mLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                timeline.getSettings().refresh();
                if (onClickHideListener != null) {
                    onClickHideListener.onHide();
                }
            }
        });
        // effectData must be a FilterSpec here, or the cast throws ClassCastException.
        ColorChangeListener listener = new ColorChangeListener(this, ap, (FilterSpec) effectData, new WeakReference(mLayout));
        mLayout.setiChangeColorListener(listener);
        return mLayout;
    }

    /**
     * Opens a slider for one integer property sampled at frameNumber. The item's Integer default,
     * when present, becomes the reset value; otherwise the sampled value is used. The change
     * listener is attached only when the effect is a FilterSpec.
     */
    public ViewStack.Screen buildOneValueLayout(String propName, String title, FilterSpec.FilterPropertyItem ap, Double frameNumber, double currentFrameNum) {
        startTime = currentFrameNum;
        // Samples the value at the layer-mapped frame through timeToProgress. The stored integer is a
        // percent-times-100 value shown with a "%" unit and a 100f scale.
        int value = (Integer) ap.valueSource.getValueAt(layer.timeToProgress(frameNumber));
        int defValue = value;
        if (ap.defaultValue != null && ap.defaultValue instanceof Integer) {
            defValue = (Integer) ap.defaultValue;
        }
        if (effectData instanceof FilterSpec) {
            FilterSpec sp = (FilterSpec) effectData;
        }
        EditOnePropertiesLayout mLayout = LayoutFactory.getInstance().createOnePropertiesLayout(context);
        mLayout.setProperty(new EditPropertySpec(propName, title, "%", false, defValue, 100f));
        mLayout.setValue(value);
        mLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                timeline.getSettings().refresh();
                if (onClickHideListener != null) {
                    onClickHideListener.onHide();
                }
            }
        });
        if (effectData instanceof FilterSpec) {
            FilterSpec sp = (FilterSpec) effectData;
            OnePropertyChangeListener w = new OnePropertyChangeListener(this, sp, ap, new WeakReference(mLayout));
            mLayout.setiChangeListener(w);
        }
        return mLayout;
    }

    /**
     * Samples the three values at frameNumber, which must give an int[] of at least three entries.
     * The reset values come from the item's int[] default only when it has exactly three entries;
     * any other default falls back to the sampled values, e.g. a two-entry default is ignored.
     * Each axis shows "%" with a scale of 100.
     */
    public ViewStack.Screen buildThreeValueLayout(String propName, String p1, String p2, String p3, FilterSpec.FilterPropertyItem ap, Double frameNumber, double currentFrameNum) {
        startTime = currentFrameNum;
        EditThreePropertiesLayout mLayout = LayoutFactory.getInstance().createThreePropertiesLayout(context);
        int[] xy = (int[]) ap.valueSource.getValueAt(layer.timeToProgress(frameNumber));
        int value1 = xy[0];
        int value2 = xy[1];
        int value3 = xy[2];
        int[] defV = xy;
        if (ap.defaultValue != null && ap.defaultValue instanceof int[]) {
            int[] dx = (int[]) ap.defaultValue;
            if (dx.length == 3) {
                defV = dx;
            }
        }

        ThreePropertyConfig config = new ThreePropertyConfig(propName, p1, p2, p3, "%", "%", "%", false, defV[0], defV[1], defV[2], new int[]{100, 100, 100});
        mLayout.setProperty(config);
        mLayout.setFValue(value1, value2, value3);
        mLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                timeline.getSettings().refresh();
                if (onClickHideListener != null) {
                    onClickHideListener.onHide();
                }
            }
        });
        // Without a FilterSpec effect the screen shows the values but reports no changes.
        if (effectData instanceof FilterSpec) {
            FilterSpec sp = (FilterSpec) effectData;
            ThreePropertyChangeListener t = new ThreePropertyChangeListener(this, sp, ap, new WeakReference(mLayout));
            mLayout.setChangeListener(t);
        }
        return mLayout;
    }

    /**
     * Same flow for two values: the sample at frameNumber supplies the start values and, unless
     * the item has a two-entry int[] default, the reset values too. The config takes a MySize(100,
     * 100) scale, and the layout also receives the layer.
     */
    public ViewStack.Screen buildTwoValueLayout(String propName, String p1, String p2, FilterSpec.FilterPropertyItem ap, Double frameNumber, double currentFrameNum) {
        startTime = currentFrameNum;
        EditTwoPropertiesLayout mLayout = LayoutFactory.getInstance().createTwoPropertiesLayout(context);
        int[] xy = (int[]) ap.valueSource.getValueAt(layer.timeToProgress(frameNumber));
        int value1 = xy[0];
        int value2 = xy[1];
        int[] defV = xy;
        if (ap.defaultValue != null && ap.defaultValue instanceof int[]) {
            int[] dx = (int[]) ap.defaultValue;
            if (dx.length == 2) {
                defV = dx;
            }
        }
        if (effectData instanceof FilterSpec) {
            FilterSpec sp = (FilterSpec) effectData;
        }
        TwoPropertyConfig config = new TwoPropertyConfig(propName, p1, p2, "%", "%", false,
                defV[0], defV[1], new MySize(100, 100));
        mLayout.setProperty(layer, config);
        mLayout.setFValue(value1, value2);
        mLayout.setOnClickHideListener(new HideListener() {
            @Override
            public void onHide() {
                timeline.getSettings().refresh();
                if (onClickHideListener != null) {
                    onClickHideListener.onHide();
                }
            }
        });
        if (effectData instanceof FilterSpec) {
            FilterSpec sp = (FilterSpec) effectData;
            // The listener keeps the layout weakly, so the screen can be collected while undo
            // entries still refer to the listener.
            TwoPropertyChangeListener t = new TwoPropertyChangeListener(this, sp, ap, new WeakReference(mLayout));
            mLayout.setChangeListener(t);
        }
        return mLayout;
    }


    /**
     * Maps a display name to its item through its index in propertyNames. Returns null and logs an
     * error when the name is unknown; duplicate captions resolve to the first match.
     */
    public FilterSpec.FilterPropertyItem findTextItem(String name) {
        int index = propertyNames.indexOf(name);
        if (index < 0) {
            AppLogger.error("SpecialEffectVary", String.format("failed to find animated text:%s in textlist", name));
            return null;
        }
        return animatedTexts.get(index);
    }

    /**
     * Only a GlassSphereFilterLayer adds properties; for other effect types animatedTexts stays
     * null. A null or empty item list adds none. Each property wraps a supplier that returns
     * item.animatable when asked.
     */
    public void loadItems() {
        if (effectData instanceof GlassSphereFilterLayer) {
            GlassSphereFilterLayer text = (GlassSphereFilterLayer) effectData;
            // Each caption comes from the context language, so propertyNames depends on the locale
            // that was in effect when the editor was built.
            animatedTexts = text.getPropertyItems();
            if (animatedTexts != null && animatedTexts.size() > 0) {
                for (FilterSpec.FilterPropertyItem item : animatedTexts) {
                    String lang = LanguageUtils.getContextLanguage(context);
                    String caption = item.property.getShowName(lang);
                    addProperty(caption, new WrapperAnimatable<>(() -> item.animatable));
                }
            }
        }
    }

    /**
     * Rebuilds the keyframe strip from scratch. The builder and each property's adapter keyframes
     * are cleared before the filter's keyframes are re-added. Index i is the position in
     * propertyNames.
     */
    @Override
    public void bindLayer(KeyframeBuilder builder, KeyFrameAdapter adapter) {
        builder.reset();
        for (int i = 0; i < propertyNames.size(); i++) {
            String name = propertyNames.get(i);
            adapter.clearKeyframes(name);
            if (effectData instanceof GlassSphereFilterLayer) {
                GlassSphereFilterLayer sp = (GlassSphereFilterLayer) effectData;
                FilterSpec.FilterPropertyItem fi = findTextItem(name);
                // fi is not null-checked here; this depends on every entry in propertyNames having
                // been produced by loadItems.
                if (sp.hasKeyframes(fi.key)) {
                    List<Keyframe> ks = sp.getKeyframes(fi.key);
                    // The row is flagged by its propertyNames index even when getKeyframes returns
                    // null.
                    builder.markAnimated(i);
                    if (ks != null) {
                        for (Keyframe d : ks) {
                            // Each keyframe is re-added under its caption at its own start time,
                            // with the key's value type.
                            double frameNum = d.getStartTime();
                            addKeyframe(name, adapter, d, sp.getValueType(fi.key), frameNum);
                        }
                    }
                }
            }
        }
    }
}
