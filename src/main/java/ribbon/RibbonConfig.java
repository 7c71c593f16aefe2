/*
 * Holds the mutable settings of one ribbon. copy makes an independent duplicate, and validate
 * lists every broken rule without throwing, leaving the caller to act on the list.
 */
package ribbon;

import java.util.ArrayList;
import java.util.List;

public final class RibbonConfig {
    /**
     * Stored settings with any other schemaVersion fail validate.
     */
    public static final int SCHEMA_VERSION = 1;
    public int schemaVersion = SCHEMA_VERSION;
    /**
     * validate checks none of the boolean fields.
     */
    public boolean mirrored = false;
    public boolean autoScroll = false;
    
    /**
     * Ribbon size as a fraction of the composition height, from .01 to 2.
     */
    public float height = 0.28f;
    
    /** Travel speed in pixels per second. Zero is valid. */
    public float speed = 80f;
    
    public boolean enabled = true;
    
    /** Up to twelve positive resource identifiers. */
    public long[] resourceIds = new long[0];
    
    public boolean clipToBounds = false;

    public RibbonConfig copy() {
        RibbonConfig result = new RibbonConfig();
        result.schemaVersion = schemaVersion;
        result.mirrored = mirrored;
        result.autoScroll = autoScroll;
        result.height = height;
        result.speed = speed;
        result.enabled = enabled;
        // The array is cloned so edits to one copy's IDs never reach the other. A null array stays
        // null and then fails validate.
        result.resourceIds = resourceIds == null ? null : resourceIds.clone();
        result.clipToBounds = clipToBounds;
        return result;
    }

    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        // A null array is reported as a slot-count error. Each non-positive ID adds its own
        // message, so several bad IDs repeat that message.
        if (resourceIds == null || resourceIds.length > 12) {
            errors.add("Ribbon must contain at most 12 media slots");
        }
        if (resourceIds != null) {
            for (long id : resourceIds) {
                if (id <= 0) {
                    errors.add("Ribbon resource IDs must be positive");
                }
            }
        }
        if (schemaVersion != SCHEMA_VERSION) {
            errors.add("Unsupported ribbon schema: " + schemaVersion);
        }
        if (!Float.isFinite(height) || height < .01f || height > 2f) {
            errors.add("Ribbon height must be between .01 and 2 composition heights");
        }
        if (!Float.isFinite(speed) || speed < -4000f || speed > 4000f) {
            errors.add("Ribbon speed must be between -4000 and 4000 pixels/second");
        }
        return errors;
    }
}
