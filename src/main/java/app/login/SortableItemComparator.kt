package app.login

import app.catalog.ResourceUploadTask

/**
 * Orders upload tasks ascending by sortKey.
 */
class SortableItemComparator : Comparator<ResourceUploadTask> {
    override fun compare(o1: ResourceUploadTask, o2: ResourceUploadTask): Int {
        val k1 = o1.sortKey()
        val k2 = o2.sortKey()
        return compareValues(k1, k2)
    }
}
