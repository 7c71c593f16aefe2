package paging

import app.pager.PagerLoopHelper

class LoopingPositionMapper(var itemCount: Int) : PagerLoopHelper {

    private var currentPosition: Int = 0

    override fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

    /**
     * Throws ArithmeticException when the data set is empty, since the modulus is then zero.
     */
    override fun getRealPosition(adapterPosition: Int): Int {
        return adapterPosition % getDataSetItemCount()
    }

    // A non-empty data set is exposed as an effectively endless list so it can loop
    override fun getRealCount(): Int {
        return if (getDataSetItemCount() == 0) 0 else Int.MAX_VALUE
    }

    // Maps the data set position into the middle of the endless range
    override fun getAdapterPosition(dataSetPosition: Int): Int {
        // Example: 10 items gives 1073741823 / 10 * 10 + 3 = 1073741823 for position 3, a multiple
        // of the count plus the offset.
        return getRealCount() / 2 / getDataSetItemCount() * getDataSetItemCount() + dataSetPosition
    }

    fun getDataSetItemCount(): Int = itemCount
}
