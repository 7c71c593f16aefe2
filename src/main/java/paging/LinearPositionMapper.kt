/*
 * Identity mapping between adapter positions and data set positions for a pager that does not
 * loop. The reported count is itemCount as given, and the current position is only stored.
 */
package paging

import app.pager.PagerLoopHelper

class LinearPositionMapper(var itemCount: Int) : PagerLoopHelper {

    private var currentPosition = 0

    override fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

    override fun getRealPosition(adapterPosition: Int): Int {
        return adapterPosition
    }

    override fun getRealCount(): Int {
        return getDataSetItemCount()
    }

    override fun getAdapterPosition(dataSetPosition: Int): Int {
        return dataSetPosition
    }

    fun getDataSetItemCount(): Int = itemCount
}
