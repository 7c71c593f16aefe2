/*
 * Sells a catalog resource to the user. startPurchase either buys at once when the relevant price
 * is zero or opens one of four bottom price dialogs, chosen by VIP status and by whether an
 * AETemplateItem is editable. Confirming a dialog calls payAsVip or payAsNonVip, which fetch the
 * account balance and then either buy directly through buyResource or open the payment UI for the
 * shortfall, handing it a PayResume callback. After a successful payment, that callback calls
 * retryPurchaseAfterPay, which finishes the purchase through purchaseWithServer. Network steps
 * show a LoadingDialog, and every success path posts actionOnSucc.doAction(false) to the main
 * thread.
 */
package app.catalog

import android.content.Context
import android.util.Pair
import android.view.Gravity
import android.view.View
import androidx.fragment.app.FragmentManager
import app.apprentice.UserDataLayer
import app.callback.ActionCallback
import app.config.MakerHub
import app.dialog.DialogBuilder
import app.goods.GoodsManageLocator
import app.picker.LoadingDialog
import app.ui.ToastUtils
import app.ui.WindowInsetsHelper
import app.util2.ThreadPools
import com.elrirel.R
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.template.AETemplateItem
import layout.useraccount.UserAccountDataLayer

/**
 * The object holds no fields, so all data travels through parameters and lambda captures, and
 * purchases of different items share no state.
 */
object ResourcePurchase {

/**
 * Chooses the purchase path. With price 300 and vipPrice 0, a VIP user gets a direct buy and a
 * non-VIP user gets the non-VIP dialog. With price 300 and vipPrice 200, a VIP user buying an
 * editable template gets showVipEditableDialog.
 */
internal fun startPurchase(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    currentIsVip: Boolean,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>,
) {
    // Items with no regular price are bought immediately with showSucDlg=false: no success toast
    // appears, but actionOnSucc still fires.
    if (item.price <= 0) {
        buyResource(item, shareBy, context, fragmentContainerId, actionOnSucc, false)
        return
    }
    // A VIP user buying an item whose VIP price is zero or below also skips the dialog. A non-VIP
    // user falls through to the dialogs even in that case.
    if (item.vipPrice <= 0 && currentIsVip) {
        buyResource(item, shareBy, context, fragmentContainerId, actionOnSucc, false)
        return
    }

    // VIP users are shown the VIP price and pay through payAsVip. The else branch shows non-VIP
    // users the regular price and routes them to payAsNonVip.
    if (currentIsVip) {
        // Only AETemplateItem is checked for nonEditableProj. Every other resource type goes to
        // the non-editable dialog.
        if (item is AETemplateItem) {
            if (!item.nonEditableProj) {
                showVipEditableDialog(
                    userId,
                    item,
                    shareBy,
                    currentIsVip,
                    context,
                    fragmentContainerId,
                    fragmentManager,
                    actionOnSucc
                )
            } else {
                showVipNonEditableDialog(
                    userId,
                    item,
                    shareBy,
                    context,
                    fragmentContainerId,
                    fragmentManager,
                    actionOnSucc
                )
            }
        } else {
            showVipNonEditableDialog(
                userId,
                item,
                shareBy,
                context,
                fragmentContainerId,
                fragmentManager,
                actionOnSucc
            )
        }
    } else {
        if (item is AETemplateItem) {
            if (!item.nonEditableProj) {
                showNonVipEditableDialog(
                    userId,
                    item,
                    shareBy,
                    context,
                    fragmentContainerId,
                    fragmentManager,
                    actionOnSucc
                )
            } else {
                showNonVipNonEditableDialog(
                    userId,
                    item,
                    shareBy,
                    context,
                    fragmentContainerId,
                    fragmentManager,
                    actionOnSucc
                )
            }
        } else {
            showNonVipNonEditableDialog(
                userId,
                item,
                shareBy,
                context,
                fragmentContainerId,
                fragmentManager,
                actionOnSucc
            )
        }
    }
}

/**
 * Bottom sheet for a VIP user buying an editable template. Its buy_for_vip button closes the sheet
 * and hands off to payAsVip, and R.id.cancel closes it through setCancelView.
 */
private fun showVipEditableDialog(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    currentIsVip: Boolean,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>,
) {
    // Divides by 100 and keeps two decimals, so vipPrice 1999 becomes "19.99". The result is
    // appended directly after the localized buy_for_vip label.
    val strVipPrice = "%.2f".format(item.vipPrice / 100f)
    val strBuyNonVip = context.getString(R.string.buy_for_vip)
    val str = strBuyNonVip + strVipPrice
    val dialog = DialogBuilder.create(context, R.layout.user_buy_res_price_dialog)
    dialog.setGravity(Gravity.BOTTOM).setDimAmount(0.5f).setCancelView(R.id.cancel)
        .setWidthPercent(1.0).setText(R.id.buy_for_vip_text, str).setAnimation("bottom")
        .setOnClickListener(object : DialogBuilder.OnClickListener {
            override fun onClick(view: View?, lDialog: DialogBuilder?) {
                // The sheet is dismissed before payAsVip runs, so it is already gone when payAsVip
                // shows its LoadingDialog or buys at once.
                dialog.dismiss()
                payAsVip(
                    userId,
                    item,
                    shareBy,
                    context,
                    fragmentContainerId,
                    fragmentManager,
                    actionOnSucc
                )
            }
        }, R.id.buy_for_vip)
    dialog.show()
    WindowInsetsHelper.setupDialogEdgeToEdge(dialog)
}

/**
 * Same VIP flow as the editable sheet, but with a different layout. Here reminder_proj is shown
 * only when the item is an AETemplateItem, which on this path means a non-editable template rather
 * than another resource type.
 */
private fun showVipNonEditableDialog(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>,
) {
    val strVipPrice = "%.2f".format(item.vipPrice / 100f)
    val strBuyNonVip = context.getString(R.string.buy_for_vip)
    val str = strBuyNonVip + strVipPrice
    val dialog = DialogBuilder.create(context, R.layout.user_buy_nonedtiable_res_price_dialog)
    dialog.setGravity(Gravity.BOTTOM).setDimAmount(0.5f).setCancelView(R.id.cancel)
        .setWidthPercent(1.0).setVisible(R.id.reminder_proj, item is AETemplateItem)
        .setText(R.id.buy_for_vip_text, str)
        .setAnimation("bottom").setOnClickListener(object : DialogBuilder.OnClickListener {
            override fun onClick(view: View?, lDialog: DialogBuilder?) {
                dialog.dismiss()
                payAsVip(
                    userId,
                    item,
                    shareBy,
                    context,
                    fragmentContainerId,
                    fragmentManager,
                    actionOnSucc
                )
            }
        }, R.id.buy_for_vip)
    dialog.show()
    WindowInsetsHelper.setupDialogEdgeToEdge(dialog)

}

/**
 * Non-VIP sheet: it puts the regular price in buy_for_non_vip_text, hides buy_for_vip_text, and
 * routes the buy_for_non_vip button to payAsNonVip.
 */
private fun showNonVipNonEditableDialog(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>
) {
    val strBuyNonVip = context.getString(R.string.buy_for_nonvip)
    // The regular price is formatted the same way as the VIP price, so price 500 becomes "5.00".
    val strNonVipPrice = "%.2f".format(item.price / 100f)
    val strNonVip = strBuyNonVip + strNonVipPrice

    val strVipPrice = "%.2f".format(item.vipPrice / 100f)

    val dialog = DialogBuilder.create(context, R.layout.nonvip_buy_noneditable_res)
    // This sheet also serves non-template resources, so reminder_proj is toggled on only for
    // AETemplateItem.
    dialog.setGravity(Gravity.BOTTOM).setDimAmount(0.5f).setCancelView(R.id.cancel)
        .setWidthPercent(1.0).setVisible(R.id.reminder_proj, item is AETemplateItem)
        .setText(R.id.buy_for_non_vip_text, strNonVip)
        .setVisible(R.id.buy_for_vip_text, false)
        .setAnimation("bottom").setOnClickListener(
            object : DialogBuilder.OnClickListener {
                override fun onClick(view: View?, lDialog: DialogBuilder?) {
                    dialog.dismiss()
                    payAsNonVip(
                        userId,
                        item,
                        shareBy,
                        context,
                        fragmentContainerId,
                        fragmentManager,
                        actionOnSucc
                    )
                }
            },
            R.id.buy_for_non_vip
        )
    dialog.show()
    WindowInsetsHelper.setupDialogEdgeToEdge(dialog)
}

/**
 * Editable-template variant of the non-VIP sheet. It has the same price text and button wiring,
 * but a different layout and no reminder_proj toggle.
 */
private fun showNonVipEditableDialog(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>
) {
    val strBuyNonVip = context.getString(R.string.buy_for_nonvip)
    val strNonVipPrice = "%.2f".format(item.price / 100f)
    val strNonVip = strBuyNonVip + strNonVipPrice

    val dialog = DialogBuilder.create(context, R.layout.nonvip_buy_editable_res)
    dialog.setGravity(Gravity.BOTTOM).setDimAmount(0.5f).setCancelView(R.id.cancel)
        .setWidthPercent(1.0).setText(R.id.buy_for_non_vip_text, strNonVip)
        .setVisible(R.id.buy_for_vip_text, false)
        .setAnimation("bottom").setOnClickListener(
            object : DialogBuilder.OnClickListener {
                override fun onClick(view: View?, lDialog: DialogBuilder?) {
                    dialog.dismiss()
                    payAsNonVip(
                        userId,
                        item,
                        shareBy,
                        context,
                        fragmentContainerId,
                        fragmentManager,
                        actionOnSucc
                    )
                }
            },
            R.id.buy_for_non_vip
        )
    dialog.show()
    WindowInsetsHelper.setupDialogEdgeToEdge(dialog)
}

/**
 * Non-VIP payment: compares the account balance with item.price, then either buys directly or
 * sends the user to pay the difference.
 */
internal fun payAsNonVip(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>
) {
    val price = item.vipPrice
    // This loading dialog stays visible until fetchBalance reports back through onError or
    // onSuccess.
    val loading = LoadingDialog(context)
    loading.show()
    UserAccountDataLayer.fetchBalance(object : UserDataLayer.ResultCallback<MyHttpReturnValue<Long>> {
        private fun dismissAndBuy(
            loading: LoadingDialog, item: UserBaseResource, shareBy: String, context: Context,
            fragmentContainerId: Int, actionOnSucc: ActionCallback<Boolean>,
        ) {
            loading.dismiss(); buyResource(
            item, shareBy, context, fragmentContainerId, actionOnSucc
        )
        }

        private fun dismissLoading(loading: LoadingDialog) {
            loading.dismiss()
        }

        // A failed balance request does not stop the flow. On the UI thread the loading dialog is
        // closed and buyResource is tried anyway, so the outcome depends on the purchase call.
        override fun onError(statusRes: TYJsonStatusRes) {
            ThreadPools.runOnUiThread { dismissAndBuy(loading, item, shareBy, context, fragmentContainerId, actionOnSucc) }
        }

        override fun onSuccess(ret: MyHttpReturnValue<Long>?) {
            // Only the dismissal is posted to the UI thread. The rest of onSuccess, including
            // buyResource and startPayment, runs on whichever thread delivers this callback.
            ThreadPools.runOnUiThread { dismissLoading(loading) }
            // A null or non-OK reply ends the flow silently: the loading dialog closes, and no
            // toast or callback follows.
            if (ret == null || !ret.isOk()) return
            // Already enough balance — buy directly
            if (ret.value >= item.price) { buyResource(item, shareBy, context, fragmentContainerId, actionOnSucc); return }
            if (false && ret.value >= item.vipPrice) { buyResource(item, shareBy, context, fragmentContainerId, actionOnSucc); return }
            // The shortfall is item.price minus the balance. For example, price 500 with balance
            // 120 gives needed 380, which is the amount the payment UI is asked to collect.
            val needed = (if (false) item.vipPrice else item.price) - ret.value
            if (needed <= 0) return
            // Extra key/value pairs sent with the payment request; whoshare always carries
            // shareBy.
            val opts = ArrayList<Pair<String, String>>()
            opts.add(Pair("whoshare", shareBy))
            // The payment type string and resume callback depend on the item's class. Templates
            // use "aetemplate" with PayResumeAetemplate. Common resources use "commonres" with
            // PayResumeCommon and also get a restype option. An item of neither class gets no
            // payment UI.
            if (item is AETemplateItem) {
                (MakerHub.getApplication() as PaymentUiProvider).providePaymentUI().startPayment(
                    fragmentManager, fragmentContainerId, userId, needed, "aetemplate",
                    item.resId, item.title, opts, PayResumeAetemplate(item, context, fragmentContainerId, actionOnSucc))
            } else if (item is AECommonResource) {
                opts.add(Pair("restype", (item as AECommonResource).resType))
                (MakerHub.getApplication() as PaymentUiProvider).providePaymentUI().startPayment(
                    fragmentManager, fragmentContainerId, userId, needed, "commonres",
                    item.resId, item.title, opts, PayResumeCommon(item, context, fragmentContainerId, actionOnSucc))
            }
        }
    })
}

/**
 * VIP payment: follows the same structure as payAsNonVip, but compares the balance with vipPrice
 * and uses the Vip resume callbacks.
 */
internal fun payAsVip(
    userId: String,
    item: UserBaseResource,
    shareBy: String,
    context: Context,
    fragmentContainerId: Int,
    fragmentManager: FragmentManager,
    actionOnSucc: ActionCallback<Boolean>
) {
    // A VIP price of zero or below buys without a balance check. Unlike the free path in
    // startPurchase, this path shows the success toast, because showSucDlg defaults to true.
    if (item.vipPrice <= 0) {
        // It is free for VIP
        buyResource(item, shareBy, context, fragmentContainerId, actionOnSucc)
        return
    }
    val loading = LoadingDialog(context)
    loading.show()
    UserAccountDataLayer.fetchBalance(object : UserDataLayer.ResultCallback<MyHttpReturnValue<Long>> {
        private fun dismissAndBuy(
            loading: LoadingDialog, item: UserBaseResource, shareBy: String, context: Context,
            fragmentContainerId: Int, actionOnSucc: ActionCallback<Boolean>,
        ) {
            loading.dismiss(); buyResource(
            item, shareBy, context, fragmentContainerId, actionOnSucc
        )
        }

        private fun dismissLoading(loading: LoadingDialog) {
            loading.dismiss()
        }

        // As in payAsNonVip, a balance error leads to an attempted purchase rather than ending the
        // flow.
        override fun onError(statusRes: TYJsonStatusRes) {
            ThreadPools.runOnUiThread { dismissAndBuy(loading, item, shareBy, context, fragmentContainerId, actionOnSucc) }
        }

        override fun onSuccess(ret: MyHttpReturnValue<Long>?) {
            ThreadPools.runOnUiThread { dismissLoading(loading) }
            // A null or non-OK balance reply stops here, after the loading dialog has been closed.
            if (ret == null || !ret.isOk()) return
            // If account balance is at least the vip price, directly buy it.
            if (ret.value >= item.vipPrice) {
                buyResource(item, shareBy, context, fragmentContainerId, actionOnSucc)
                return
            }
            // For example, vipPrice 800 with balance 300 gives needed 500, which is sent to the
            // payment UI.
            val needed = item.vipPrice - ret.value
            if (needed <= 0) return
            val opts = ArrayList<Pair<String, String>>()
            opts.add(Pair("whoshare", shareBy))
            // Uses the same option list and type strings as payAsNonVip, but completion goes to
            // PayResumeAetemplateVip or PayResumeCommonVip.
            if (item is AETemplateItem) {
                (MakerHub.getApplication() as PaymentUiProvider).providePaymentUI().startPayment(
                    fragmentManager, fragmentContainerId, userId, needed, "aetemplate",
                    item.resId, item.title, opts, PayResumeAetemplateVip(item, context, fragmentContainerId, actionOnSucc))
            } else if (item is AECommonResource) {
                opts.add(Pair("restype", (item as AECommonResource).resType))
                (MakerHub.getApplication() as PaymentUiProvider).providePaymentUI().startPayment(
                    fragmentManager, fragmentContainerId, userId, needed, "commonres",
                    item.resId, item.title, opts, PayResumeCommonVip(item, context, fragmentContainerId, actionOnSucc))
            }
        }
    })
}

// showSucDlg: show a toast after a successful purchase.
private fun buyResource(
    item: UserBaseResource, shareBy: String, context: Context,
    fragmentContainerId: Int, actionOnSucc: ActionCallback<Boolean>,
    showSucDlg: Boolean = true
) {
    // buyResource shows its own LoadingDialog, separate from the one payAs* showed, and closes it
    // in onTemplateBought or onCommonBought.
    val loading = LoadingDialog(context)
    loading.show()
    // Templates are bought with shareBy attached, while buyCommonRes receives only the item.
    if (item is AETemplateItem) {
        GoodsManageLocator.getGoodsManage().buyTemplate(item, shareBy) { value ->
            onTemplateBought(loading, showSucDlg, context, actionOnSucc, value)
        }
    } else if (item is AECommonResource) {
        GoodsManageLocator.getGoodsManage().buyCommonRes(item) { value ->
            onCommonBought(loading, showSucDlg, context, actionOnSucc, value)
        }
    }
}

/**
 * Handles the buyTemplate result. It closes the loading dialog; on success it shows the toast only
 * if showSucDlg is set and then fires actionOnSucc; on failure it toasts value.toString().
 */
private fun onTemplateBought(
    loading: LoadingDialog, showSucDlg: Boolean, context: Context,
    actionOnSucc: ActionCallback<Boolean>, value: MyHttpReturnValue<*>,
) {
    loading.dismiss()
    if (value.isOk()) {
        if (showSucDlg) {
            ToastUtils.showShortToast(context, R.string.succeedbuy)
        }
        // Posting to the main thread makes actionOnSucc run there, whichever thread delivered the
        // purchase result.
        ThreadPools.postOnMain { actionOnSucc.doAction(false) }
    } else {
        ToastUtils.showShortToast(context, value.toString())
    }
}

/**
 * Handles buyCommonRes results exactly as onTemplateBought handles template results.
 */
private fun onCommonBought(
    loading: LoadingDialog, showSucDlg: Boolean, context: Context,
    actionOnSucc: ActionCallback<Boolean>, value: MyHttpReturnValue<*>,
) {
    loading.dismiss()
    if (value.isOk()) {
        if (showSucDlg) {
            ToastUtils.showShortToast(context, R.string.succeedbuy)
        }
        ThreadPools.postOnMain { actionOnSucc.doAction(false) }
    } else {
        ToastUtils.showShortToast(context, value.toString())
    }
}

// PayResumeAetemplate / PayResumeCommon / PayResumeAetemplateVip / PayResumeCommonVip are top-level

internal fun retryPurchaseAfterPay(
    resource: UserBaseResource, context: Context,
    fragmentContainerId: Int, actionOnSucc: ActionCallback<Boolean>,
) {
    // Called from the PayResume callbacks once payment succeeds. It goes straight to the server
    // purchase, with no new balance check and no dialog.
    purchaseWithServer(resource, context, fragmentContainerId, actionOnSucc)
}

/**
 * After payment, the purchase is completed through different GoodsManage calls from those
 * buyResource uses: createShareCode for templates and downloadRes for common resources, each
 * passed false.
 */
private fun purchaseWithServer(
    item: UserBaseResource, context: Context, fragmentContainerId: Int,
    actionOnSucc: ActionCallback<Boolean>,
) {
    val loading = LoadingDialog(context)
    loading.show()
    if (item is AETemplateItem) {
        GoodsManageLocator.getGoodsManage().createShareCode(item.resId, false) { value ->
            onTemplateBoughtDirect(loading, context, actionOnSucc, value)
        }
    } else if (item is AECommonResource) {
        // downloadRes receives the resource type and an empty first callback; only the final
        // result lambda is handled.
        GoodsManageLocator.getGoodsManage().downloadRes(item.resId, (item as AECommonResource).resType, false,
            { /* no-op */ }
        ) { value -> onCommonBoughtDirect(loading, context, actionOnSucc, value) }
    }
}

/**
 * Result handler for the post-payment template path. Unlike onTemplateBought, it accepts a null
 * value and always shows the success toast.
 */
private fun onTemplateBoughtDirect(
    loading: LoadingDialog, context: Context,
    actionOnSucc: ActionCallback<Boolean>, value: MyHttpReturnValue<*>?,
) {
    loading.dismiss()
    // There are three outcomes. An OK reply gives the succeedbuy toast and doAction(false) on the
    // main thread. A non-OK reply is shown through its toString(). A null reply gives the generic
    // failedtobuy toast.
    if (value != null && value.isOk()) {
        ToastUtils.showShortToast(context, R.string.succeedbuy)
        ThreadPools.postOnMain { actionOnSucc.doAction(false) }
    } else if (value != null) {
        ToastUtils.showShortToast(context, value.toString())
    } else {
        ToastUtils.showShortToast(context, R.string.failedtobuy)
    }
}

/**
 * Applies the same three-way handling to the downloadRes result for common resources.
 */
private fun onCommonBoughtDirect(
    loading: LoadingDialog, context: Context,
    actionOnSucc: ActionCallback<Boolean>, value: MyHttpReturnValue<*>?,
) {
    loading.dismiss()
    if (value != null && value.isOk()) {
        ToastUtils.showShortToast(context, R.string.succeedbuy)
        ThreadPools.postOnMain { actionOnSucc.doAction(false) }
    } else if (value != null) {
        ToastUtils.showShortToast(context, value.toString())
    } else {
        ToastUtils.showShortToast(context, R.string.failedtobuy)
    }
}
}
