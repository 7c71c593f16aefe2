/*
 * Contract to start a payment inside a fragment container and report the result through a
 * DownloadCallback.
 */
package app.catalog

import android.util.Pair
import androidx.fragment.app.FragmentManager

interface PayApi {
    fun startPayment(fragmentManager: FragmentManager?, containerId: Int, userId: String?, needmoney: Long, goodsType: String?, goodResId: String?, goodsName: String?, goodsParam: List<Pair<String, String>>?, onPayResult: DownloadCallback?)
}
