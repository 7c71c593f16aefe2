/*
 * Holds a user's public statistics as received remotely and converts them into a
 * UserPublicAllInfo. The template and apprentice counts are copied across directly, and VIP status
 * is derived from the expiry date. The two per-resource-type lists of name/count pairs are spread
 * onto the matching type-specific on-sell and sale fields of the result.
 */
package com.sellelix.zhspec.goods

import java.io.Serializable
import java.util.Date
import kotlin.Pair
import layout.ae.goods.modes.UserPublicAllInfo

class RemoteUserPubRes: Serializable {

    var resId: String = ""
    var vipExpireTime: Date? = null
    var totalTemplateSaleCount: Long = 0
    var totalOnSellTemplateCount: Long = 0
    var totalAppenticeCount: Long = 0

    /**
     * Each pair is a resource type name and a count; a null list leaves every matching target
     * field at its default in the new UserPublicAllInfo.
     */
    var totalCommonResSoldCount: List<Pair<String, Long>>? = null
    var totalCommonResOnSellCount: List<Pair<String, Long>>? = null

    fun toUserPublicAllInfo(): UserPublicAllInfo {
        val userPublicAllInfo =
                UserPublicAllInfo()
        // VIP is true only when an expiry exists and is strictly later than the current time; a
        // null or past expiry gives false.
        userPublicAllInfo.isVip = vipExpireTime != null && vipExpireTime!!.after(Date())
        userPublicAllInfo.totalTemplateSaleCount = totalTemplateSaleCount
        userPublicAllInfo.totalOnSellTemplateCount = totalOnSellTemplateCount
        userPublicAllInfo.totalAppenticeCount = totalAppenticeCount
        // Names not matched below are skipped, and when a name repeats, its last pair wins; for
        // [("font", 3), ("font", 7)] the on-sell font count ends as 7.
        if (null != totalCommonResOnSellCount) {
            for (pair in totalCommonResOnSellCount!!) {
                when(pair.first) {
                    "effect" -> {
                        userPublicAllInfo.setTotalOnSellEffectCount(pair.second)
                    }
                    "font" -> {
                        userPublicAllInfo.setTotalOnSellFontCount(pair.second)
                    }
                    "transition" -> {
                        userPublicAllInfo.setTotalOnSellTransitionCount(pair.second)
                    }
                    "sticker" -> {
                        userPublicAllInfo.setTotalOnSellStickerCount(pair.second)
                    }
                    "audioeffect" -> {
                        userPublicAllInfo.setTotalOnSellAudioCount(pair.second)
                    }
                    "green_screen" -> {
                        // green_screen counts are stored in the video field.
                        userPublicAllInfo.setTotalOnSellVideoCount(pair.second)
                    }
                    "shape_mask" -> {
                        userPublicAllInfo.setTotalOnSellShapeCount(pair.second)
                    }
                    "pure3dmodel" -> {
                        userPublicAllInfo.totalOnSell3DModelCount = pair.second
                    }
                }
            }
        }

        // Sold counts use the same type names, skipping and last-wins behaviour as the on-sell
        // list above.
        if (null != totalCommonResSoldCount) {
            for (pair in totalCommonResSoldCount!!) {
                when(pair.first) {
                    "effect" -> {
                        userPublicAllInfo.setTotalEffectSaleCount(pair.second)
                    }
                    "font" -> {
                        userPublicAllInfo.setTotalFontSaleCount(pair.second)
                    }
                    "transition" -> {
                        userPublicAllInfo.setTotalTransitionSaleCount(pair.second)
                    }
                    "sticker" -> {
                        userPublicAllInfo.setTotalStickerSaleCount(pair.second)
                    }
                    "audioeffect" -> {
                        userPublicAllInfo.setTotalAudioSaleCount(pair.second)
                    }
                    "green_screen" -> {
                        // green_screen again maps to the video sale count.
                        userPublicAllInfo.setTotalVideoSaleCount(pair.second)
                    }
                    "shape_mask" -> {
                        // shape_mask maps to the shape sale count.
                        userPublicAllInfo.totalShapeSaleCount = pair.second
                    }
                    "pure3dmodel" -> {
                        userPublicAllInfo.total3DModelSaleCount = pair.second
                    }
                }
            }
        }

        return userPublicAllInfo
    }
}
