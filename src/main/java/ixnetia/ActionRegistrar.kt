package ixnetia

import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.callback.ActionCallback

/**
 * Dispatches actions by loading the particle category tree for them.
 */
class ActionRegistrar : ActionDispatcher {
    override fun dispatch(action: ActionCallback<*>) {
        GoodsManageLocator.getGoodsManage()
            .loadCategoryTree(SearchLauncher.getParticleType(), action)
    }
}
