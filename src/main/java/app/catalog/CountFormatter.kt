/*
 * Turns counts into short display strings: formatCountLong holds the thresholds and formatCount
 * widens an Int into it. The two goods formatters apply the same thresholds after a localized
 * label and a colon, and formatBuyUserCount falls back to the hot value when no buyer is counted.
 */
package app.catalog

import android.content.Context
import app.ui.language.LanguageUtils.isChineseContext
import com.elrirel.R
import layout.ae.goods.base.UserBaseResource

object CountFormatter {

fun formatCount(context: Context, count: Int, emptyIfZero: Boolean = true): String {
    return formatCountLong(context, count.toLong(), emptyIfZero)
}

// Shortens large counts with a thousand or, in Chinese, a ten-thousand unit.
fun formatCountLong(context: Context, count: Long, emptyIfZero: Boolean = true): String {
    // Zero and negative counts give an empty string, or "0" when emptyIfZero is false.
    if (count < 1) {
        return if (emptyIfZero) {
            ""
        } else {
            "0"
        }
    }
    if (count < 1000) {
        return String.format("%s", count.toString())
    }

    // Integer division truncates: 12345 gives 1 with goods_wan in a Chinese context and 12 with
    // goods_thousand otherwise, while 5000 always takes the thousand unit.
    if (isChineseContext(context) && count >= 10000) {
        return String.format("%s", (count / 10000).toString() + context.getString(R.string.goods_wan))
    }
    return String.format("%s", (count / 1000).toString() + context!!.getString(R.string.goods_thousand))
}

fun formatBuyUserCount(context: Context, goods: UserBaseResource): String {
    // With no buyers the line shows the hot value instead, which may itself be empty.
    if (goods!!.buyUserCount < 1) {
        return formatHotValue(context, goods)
    }
    var hot = context!!.getString(R.string.goods_usecount)
    return if (goods!!.buyUserCount < 1000) {
        hot = hot + ":" + goods!!.buyUserCount
        hot
    } else if (isChineseContext(context) && goods!!.buyUserCount >= 10000) {
        hot = hot + ":" + goods!!.buyUserCount / 10000 + context!!.getString(R.string.goods_wan)
        hot
    } else {
        hot = hot + ":" + goods!!.buyUserCount / 1000 + context!!.getString(R.string.goods_thousand)
        hot
    }
}

fun formatHotValue(context: Context, goods: UserBaseResource): String {
    if (goods!!.useHotValue < 1) {
        return ""
    }
    var hot = context!!.getString(R.string.hot)
    return if (goods!!.useHotValue < 1000) {
        hot = hot + ":" + goods!!.useHotValue
        hot
    } else if (isChineseContext(context) && goods!!.useHotValue >= 10000) {
        hot = hot + ":" + goods!!.useHotValue / 10000 + context!!.getString(R.string.goods_wan)
        hot
    } else {
        hot = hot + ":" + goods!!.useHotValue / 1000 + context!!.getString(R.string.goods_thousand)
        hot
    }
}
}
