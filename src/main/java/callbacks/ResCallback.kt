package callbacks

import ae.melvinor.ResourceHolder

interface ResCallback {
    /**
     * isFromCalviVo tells the receiver where the resource came from.
     */
    fun onResult(res: ResourceHolder, isFromCalviVo: Boolean)
    fun onError(ex: Exception)
}
