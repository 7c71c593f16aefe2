package app.pager

/**
 * 无限滑动基类
 */
interface PagerLoopHelper {

    /**
     * 更新当前页位置，需实现
     */
    fun setCurrentPosition(position: Int)

    /**
     * 适配器位置到真实位置的映射，需实现
     */
    fun getRealPosition(adapterPosition: Int): Int

    /**
     * 数据源个数，需实现
     */
    fun getRealCount(): Int

    /**
     * 真实位置到适配器位置映射
     */
    fun getAdapterPosition(dataSetPosition: Int): Int
}
