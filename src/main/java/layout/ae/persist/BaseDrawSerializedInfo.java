/*
 * Serializable draw info holding media fragments. Outside the default workspace, fixPathIfNeed
 * rewrites each fragment url against the given workspace through FileUtils.resolveResourcePath.
 */
package layout.ae.persist;

import com.elrirel.data.maker_entity.MediaFragment;
import com.elrirel.mode.CacheManager;
import com.elrirel.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseDrawSerializedInfo extends DrawSerializedInfo {
    public List<MediaFragment> mediaFragments = new ArrayList<>();

    public void fixPathIfNeed(String workspace) {
        if (!CacheManager.isDefaultWorkspace()) {
            for (MediaFragment fragment : mediaFragments) {
                fragment.url = FileUtils.resolveResourcePath(fragment.url, workspace);
            }
        }
    }
}
