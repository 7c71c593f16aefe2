/*
 * Contract through which the application supplies its AEResourceService to GoodsManageLocator.
 */
package app.goods

import app.login.AEResourceService

interface GoodsManageProvider {
    fun provideGoodsManage(): AEResourceService
}
