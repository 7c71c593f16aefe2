/*
 * Picks the pager position mapper: LoopingPositionMapper for infinite paging, otherwise
 * LinearPositionMapper, both built over the data set's item count.
 */
package app.pager

import paging.LinearPositionMapper
import paging.LoopingPositionMapper

/**
 * 工厂类
 */
object PagerLoopHelperFactory {
    @JvmStatic
    fun createLoopHelper(isInfinite: Boolean, dataSetItemCount: Int): PagerLoopHelper{
        if (isInfinite) {
            return LoopingPositionMapper(dataSetItemCount)
        }
        return LinearPositionMapper(dataSetItemCount)
    }
}
