/*
 * A single-method contract that supplies a PurchaseNavigator instance to its callers.
 */
package app.host

import app.apprentice.PurchaseNavigator

/**
 * 购买会员的对外接入点
 */
interface VipHost {
    fun provideBuyVip(): PurchaseNavigator
}
