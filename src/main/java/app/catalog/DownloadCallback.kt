package app.catalog

/**
 * 处理结果回调
 */
interface DownloadCallback{
    /**
     * 处理完成
     * @param suc   结果成功/失败
     */
    fun onComplete(suc:Boolean)
}
