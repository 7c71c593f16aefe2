/*
 * Supplies a category tree: each dispatch asks the goods manager for the particle-type tree and
 * passes the result to the given callback.
 */
package ixnetia

import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.callback.ActionCallback
import com.elrirel.data.CatagoryItem

class ActionRegistrar : ActionDispatcher<List<CatagoryItem>> {
    override fun dispatch(action: ActionCallback<List<CatagoryItem>>) {
        GoodsManageLocator.getGoodsManage()
            .loadCategoryTree(SearchLauncher.getParticleType(), action)
    }
}
