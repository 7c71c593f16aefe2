/*
 * Lists effect resources for a catalog through ResourceListAdapter with SearchLauncher.effectType.
 * For the catalog type with the default catalog id, it loads the common resource list from
 * GoodsManage instead. Items from that path get uploadFlag = true and a status refresh before
 * reaching callback; every other case uses the parent's loading.
 */
package app.cache

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.resource2.CommonResItem
import app.resource2.ResourceListAdapter
import app.resource2.ResourceTypes

class FilterCataLoader(
    cata: String,
    fragmentContainerId: Int,
    activity: FragmentActivity,
    loadCataId: String,
    onInitItem: ActionCallback<CommonResItem>?,
) : ResourceListAdapter(
    SearchLauncher.effectType,
    cata,
    fragmentContainerId,
    activity,
    loadCataId,
    onInitItem
) {



    // the default catalog is named either in Chinese or in English
    fun isDefaultCata(): Boolean = loadCataId == "默认" || loadCataId == "Default"

    override fun loadItems(
        isRefresh: Boolean,
        start: Int,
        len: Int,
        callback: ActionCallback<List<CommonResItem>>?,
        errCallback: ActionCallback<Exception>?
    ) {
        // Only the catalog type combined with the default id takes this branch; start and len go
        // straight to loadCommonResList.
        if (cata == ResourceTypes.catalog && isDefaultCata()) {
            GoodsManageLocator.getGoodsManage().loadCommonResList(
                start,
                len
            ) { list ->
                val items = toItems(list)
                items.forEach {
                    it.uploadFlag = true
                    it.item.refreshStatus()
                }
                callback?.doAction(items)
            }
        } else {
            super.loadItems(isRefresh, start, len, callback, errCallback)
        }
    }
}
