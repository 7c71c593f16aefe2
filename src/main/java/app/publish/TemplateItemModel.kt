/*
 * Wraps an uploadable template resource together with per-row display switches and passes upload
 * events to the list UI. bindTo attaches one lazily created callback to an upload task. Each event
 * is checked against the wrapped item's resource and moved to the main thread. There it may update
 * the item's upload state, move the progress ring of whichever row currently holds this model, and
 * notify the weakly held listener. The row is reached only through viewHolderRef, which
 * GoodsItemHolder sets.
 */
package app.publish

import app.callback.ActionCallback
import app.catalog.ResourceItem
import app.catalog.ResourceUploadTask
import app.config.MakerHub
import app.resource2.ResourceItemBase
import app.ui.ToastUtils
import app.callback.ResourceCallback
import app.util2.ThreadPools
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.template.AETemplateItem
import java.lang.ref.WeakReference

/**
 * GoodsItemHolder.bindData reads the display flags on every bind, so changing them takes effect
 * only on the next bind.
 */
open class TemplateItemModel(
    item: ResourceItem<AETemplateItem>,
    var progress:Float = 0f,
    var showStatus:Boolean = true,
    var showPriceInfo:Boolean = true,
    var showUserImage:Boolean = false,
    var showSellInfo:Boolean = false): ResourceItemBase<AETemplateItem>(MakerHub.getActiveActivity(),item) {

    var position: Int = 0
    var viewHolderRef: WeakReference<GoodsItemHolder>? = null
    var listenerRef: WeakReference<ActionCallback<TemplateItemModel>>? = null
    /**
     * This is null when no row has bound this model or the row has been collected, and in that
     * case every UI update below is skipped.
     */
    val viewHolder: GoodsItemHolder?
    get() = viewHolderRef?.get()
    private var resourceCallback:ResourceCallback<UserBaseResource>?=null

    fun getCallback(): ResourceCallback<UserBaseResource>? {
        // The callback is created once and cached, so repeated bindTo calls give every task the
        // same callback instance.
        if(resourceCallback == null){
            resourceCallback = object : ResourceCallback<UserBaseResource> {
                override fun onFinish(data: UserBaseResource) {
                    ThreadPools.postOnMain {
                        // 不是同一个对象，则忽略
                        if (item!!.resource != data) return@postOnMain
                        viewHolder?.setProgressVisible(false)
                        // finish runs before the listener is notified, so the listener already
                        // sees the completed state.
                        item!!.finish()
                        // Detaching the callback after success means the finished upload no longer
                        // reaches this model.
                        item!!.listener = null
                        val listener = listenerRef?.get()
                        listener?.doAction(this@TemplateItemModel)
                    }
                }

                override fun onError(data: UserBaseResource, error: String?) {
                    ThreadPools.postOnMain {
                        // 不是同一个对象，则忽略
                        if (item!!.resource != data) return@postOnMain
                        // A null error is stored as an empty message, and the toast is shown only
                        // while a row is bound to supply its context.
                        item!!.errorMessage = error ?: ""
                        val listener = listenerRef?.get()
                        listener?.doAction(this@TemplateItemModel)
                        viewHolder?.let {
                            ToastUtils.showShortToast(it.context, error)
                        }
                    }
                }

                override fun onStart(data: UserBaseResource) {
                    ThreadPools.runOnUiThread {
                        // 不是同一个对象，则忽略
                        if (item!!.resource != data) return@runOnUiThread
                        viewHolder?.setProgressVisible(true)
                        // The upload state is switched on before the listener is told, mirroring
                        // the order used in onFinish.
                        item!!.beginUpload()
                        val listener = listenerRef?.get()
                        listener?.doAction(this@TemplateItemModel)
                    }
                }

                override fun onProgress(data: UserBaseResource, curr: Long, total: Long) {
                    ThreadPools.runOnUiThread {
                        // 不是同一个对象，则忽略
                        if (item!!.resource != data) return@runOnUiThread
                        viewHolder?.run {
                            setProgressVisible(true)
                            // The ring gets the ratio of the two counts; for example, curr 512 of
                            // total 2048 gives 0.25, which the holder shows as 25.
                            setProgress(curr / total.toFloat())
                        }
                    }
                }
            }
        }
        return resourceCallback
    }

    /**
     * The parameter named item is the upload task, and inside this method it shadows the model's
     * own item property.
     */
    fun bindTo(item:TemplateUploadTask){
        item.listener = getCallback()
        // 上传任务变化时刷新预览图
        item.statusListener = ActionCallback { task->
            viewHolder?.let {
                // Only resource upload tasks carry a preview to refresh; other task types are
                // ignored, as is any event that arrives while no row is bound.
                if(task is ResourceUploadTask<*>) {
                    it.preview.setImageUrl(
                        task.item.previewUri,
                        null,
                        false,
                        task.item.previewFileSize
                    )
                }
            }
        }
    }
}
