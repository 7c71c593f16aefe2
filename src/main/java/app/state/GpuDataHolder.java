/*
 * A process-wide static map from string keys to ForegroundGPUData, shared by every caller through
 * the field or the getter.
 */
package app.state;

import com.elrirel.data.compositor_entity.ForegroundGPUData;

import java.util.HashMap;

public class GpuDataHolder {
    public static HashMap<String, ForegroundGPUData> gpuDataMap = new HashMap<>();

    public static HashMap<String, ForegroundGPUData> getGpuDataMap() {
        return gpuDataMap;
    }
}
