/*
 * Hooks the pipeline calls to produce and consume numbered items, poll for cancel, report errors
 * and finish.
 */
package app.util2

import com.elrirel.utils.FileUtils

interface PipelineCallback<T:ExitableItem> {
    fun obtainItem(iseq: Int): T
    fun consumeItem(iseq: Int, item: T)
    @Throws(FileUtils.RenameException::class)
    fun onComplete(success:Boolean)
    fun onError(ex:Exception)
    fun isUserCancelled():Boolean
}
