package app.publish

import app.util2.AppLogger
import app.callback.ActionCallback
import app.catalog.ResourceItem
import layout.ae.goods.template.AETemplateItem
import layout.common.recycleview.MyLoadItemList

object GoodsListDefaults {
    private val TAG = "AEListhandler"
    val DEFAULT_LOADER =
        object : MyLoadItemList.PageLoader<TemplateItemModel> {
            override fun fetchPage(
                forcerefresh: Boolean,
                from: Int,
                requestCount: Int,
                onLoad: ActionCallback<MutableList<TemplateItemModel>>?,
                onError: ActionCallback<Exception>?
            ) {
                // Reaching this means no loader was supplied; no page is ever delivered and no
                // error callback fires, so the list stays empty.
                AppLogger.error(TAG, "user default loader")
            }
        }

    /**
     * Wraps each item in its own model while keeping the input order; an empty input gives
     * an empty list.
     */
    fun toUiItems(items: List<ResourceItem<AETemplateItem>>): MutableList<TemplateItemModel> =
        items.map { TemplateItemModel(it) }.toMutableList()
}
