/*
 * Returns an entity's entityIndex only when it is present and non-negative: -1 or a null entity
 * gives null, and hasEntityIndex then returns false.
 */
package layout.ae.ui.pure3d

import com.airbnb.lottie.persist.EntityInfo

object EntityIndexUtils {
    fun hasEntityIndex(entity: EntityInfo?): Boolean {
        return getValidEntityIndex(entity) != null
    }

    fun getValidEntityIndex(entity: EntityInfo?): Int? {
        val index = entity?.entityIndex
        if (index == null || index < 0) {
            return null
        }
        return index
    }
}
