/*
 * A process-wide static map from string keys to ForegroundLocationInfo. The getter returns that
 * same mutable map, so every caller sees the same changes.
 */
package app.state;

import com.elrirel.data.compositor_entity.ForegroundLocationInfo;

import java.util.HashMap;

public class LocationInfoHolder {
    public static HashMap<String, ForegroundLocationInfo> locationInfoMap = new HashMap<String, ForegroundLocationInfo>();

    public static HashMap<String, ForegroundLocationInfo> getLocationInfoMap() {
        return locationInfoMap;
    }
}
