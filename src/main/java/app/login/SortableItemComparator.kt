package app.login

import app.catalog.ResourceUploadTask

/**
 * Orders upload tasks ascending by the time they were created.
 */
class SortableItemComparator : Comparator<ResourceUploadTask<*>> {
    override fun compare(o1: ResourceUploadTask<*>, o2: ResourceUploadTask<*>): Int {
        val k1 = o1.createdTime
        val k2 = o2.createdTime
        return compareValues(k1, k2)
    }
}
