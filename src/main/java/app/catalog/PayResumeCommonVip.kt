/*
 * Resumes a common-resource purchase started by payAsVip: after a successful payment it calls
 * retryPurchaseAfterPay with the stored arguments, and an unsuccessful result does nothing.
 */
package app.catalog

import android.content.Context
import app.callback.ActionCallback
import layout.ae.goods.base.UserBaseResource

class PayResumeCommonVip(
    private val resource: UserBaseResource,
    private val context: Context,
    private val fragmentContainerId: Int,
    private val actionOnSucc: ActionCallback<Boolean>,
) : DownloadCallback {
    override fun onComplete(suc: Boolean) { if (suc) ResourcePurchase.retryPurchaseAfterPay(resource, context, fragmentContainerId, actionOnSucc) }
}
