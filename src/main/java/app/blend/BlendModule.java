package app.blend;

import com.elrirel.services.IService;

/**
 * A blend service of the image edit component, loaded by its service name. Each one holds the
 * views and listener of the screen that asked for it, so it is not cached for reuse.
 */
public interface BlendModule extends IService {
    @Override
    default boolean canReUse() {
        return false;
    }
}
