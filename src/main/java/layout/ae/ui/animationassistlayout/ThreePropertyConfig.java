package layout.ae.ui.animationassistlayout;

/**
 * What a three-value editor (EditThreePropertiesLayout, EditThreePropertiesWithLockLayout) shows:
 * a title, the name and unit of each value, the values that "reset to default" sets, and the edit
 * range of each value (with hasCenter each range is centred on 0). "%" values are reported as
 * fractions (scalePercent); the seek bars can be hidden to leave only the number fields.
 */
public class ThreePropertyConfig {
    public String title;
    public String name1;
    public String name2;
    public String name3;
    public String unit1;
    public String unit2;
    public String unit3;
    public boolean hasCenter;
    public int defaultValue1;
    public int defaultValue2;
    public int defaultValue3;
    public int[] ranges;
    public boolean scalePercent = true;
    public boolean showSeekBar = true;
    /** The values can be edited; cleared, the fields and the +/- buttons are disabled. */
    public boolean enabled = true;
    /** The hide button is shown. */
    public boolean showHideButton = true;
    /** The lock editor shows its proportion lock button. */
    public boolean showLockButton = true;

    public ThreePropertyConfig(String title, String name1, String name2, String name3,
                               String unit1, String unit2, String unit3, boolean hasCenter,
                               int defaultValue1, int defaultValue2, int defaultValue3, int[] ranges) {
        this.title = title;
        this.name1 = name1;
        this.name2 = name2;
        this.name3 = name3;
        this.unit1 = unit1;
        this.unit2 = unit2;
        this.unit3 = unit3;
        this.hasCenter = hasCenter;
        this.defaultValue1 = defaultValue1;
        this.defaultValue2 = defaultValue2;
        this.defaultValue3 = defaultValue3;
        this.ranges = ranges;
    }
}
