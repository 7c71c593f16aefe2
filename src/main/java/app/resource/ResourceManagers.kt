/*
 * Static helper that passes a resource holder to the given manager's tryRemoveResource.
 */
package app.resource

import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager

/**
 * 资源管理器
 */
object ResourceManagers {

    @JvmStatic
    fun addResource(manager: ResourceManager, resource: ResourceHolder) {
        manager.tryRemoveResource(resource)
    }
}
