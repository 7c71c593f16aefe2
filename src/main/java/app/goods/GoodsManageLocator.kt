package app.goods

import app.config.MakerHub
import app.login.AEResourceService

/**
 * Throws ClassCastException if the application does not implement GoodsManageProvider.
 */
fun getGoodsManage(): AEResourceService {
    val application = MakerHub.getApplication()
    return (application as GoodsManageProvider).provideGoodsManage()
}
