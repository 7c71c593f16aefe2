/*
 * Fetches the AEResourceService from the application object, which must implement
 * GoodsManageProvider for the cast to succeed.
 */
package app.goods

import app.config.MakerHub
import app.login.AEResourceService

object GoodsManageLocator {
    @JvmStatic
    fun getGoodsManage(): AEResourceService {
        val application = MakerHub.getApplication()
        return (application as GoodsManageProvider).provideGoodsManage()
    }
}
