/*
 * Implements PayApi by forwarding every payment argument unchanged to PaymentFragment.newInstance.
 * No checks or defaults are applied here, so nulls reach that factory exactly as given.
 */
package app.payment

import android.util.Pair
import androidx.fragment.app.FragmentManager
import app.catalog.DownloadCallback
import app.catalog.PayApi

class PayLauncher : PayApi {

    override fun startPayment(
        fm: FragmentManager?,
        containerId: Int,
        userId: String?,
        needMoney: Long,
        goodsType: String?,
        goodResIdStr: String?,
        goodsName: String?,
        goodsParams: List<Pair<String, String>>?,
        onPayResult: DownloadCallback?,
    ) {
        PaymentFragment.newInstance(
            fm,
            containerId,
            userId,
            needMoney,
            goodsType,
            goodResIdStr,
            goodsName,
            goodsParams,
            onPayResult
        )
    }

}
