package layout.ae.ui.animationassistlayout;

import com.elrirel.data.MySize;

/**
 * What a two-value editor (EditTwoPropertiesLayout, EditTwoPropertiesWithLockLayout) shows: a
 * title, the name and unit of each value, the values that "reset to default" sets, and the edit
 * range (editSize; with hasCenter each range is centred on 0). The last flag tells the plain editor
 * to report "%" values as fractions and the lock editor to keep the locked pair by ratio rather
 * than by difference.
 */
public class TwoPropertyConfig {
    public String title;
    public String name1;
    public String name2;
    public String unit1;
    public String unit2;
    public boolean hasCenter;
    public float defaultValue1;
    public float defaultValue2;
    public MySize editSize;
    public boolean scalePercent;
    /** The hide button is shown. */
    public boolean showHideButton = true;

    public TwoPropertyConfig(String title, String name1, String name2, String unit1, String unit2,
                             boolean hasCenter, float defaultValue1, float defaultValue2, MySize editSize) {
        this(title, name1, name2, unit1, unit2, hasCenter, defaultValue1, defaultValue2, editSize, true);
    }

    public TwoPropertyConfig(String title, String name1, String name2, String unit1, String unit2,
                             boolean hasCenter, float defaultValue1, float defaultValue2, MySize editSize,
                             boolean scalePercent) {
        this.title = title;
        this.name1 = name1;
        this.name2 = name2;
        this.unit1 = unit1;
        this.unit2 = unit2;
        this.hasCenter = hasCenter;
        this.defaultValue1 = defaultValue1;
        this.defaultValue2 = defaultValue2;
        this.editSize = editSize;
        this.scalePercent = scalePercent;
    }
}
