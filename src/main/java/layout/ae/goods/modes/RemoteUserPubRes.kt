/*
 * Carries a user's public statistics in serializable form and converts them to UserPublicAllInfo.
 * toUserPublicAllInfo copies the scalar totals, derives VIP status from the expiry time, and
 * spreads the two (type, count) lists onto per-type on-sell and sale-count fields.
 */
package layout.ae.goods.modes

import java.io.Serializable
import java.util.Date

class RemoteUserPubRes:Serializable {
    var resId : String = ""
    var vipExpireTime: Date ?= null
    var totalTemplateSaleCount: Long = 0
    var totalOnSellTemplateCount: Long = 0
    var totalAppenticeCount:Long = 0
    // (ResType to cnt) pairs
    var totalCommonResOnSellCount: MutableList<Pair<String, Long>> ?= null
    var totalCommonResSoldCount: MutableList<Pair<String, Long>> ?= null

    fun toUserPublicAllInfo() : UserPublicAllInfo {
        val theInfo = UserPublicAllInfo()
        // VIP only while the expiry lies strictly after the current time; a null expiry or one
        // equal to now gives false.
        theInfo.isVip = if(vipExpireTime == null) false else vipExpireTime!!.after(Date())
        theInfo.totalTemplateSaleCount = totalTemplateSaleCount
        theInfo.totalOnSellTemplateCount = totalOnSellTemplateCount
        theInfo.totalAppenticeCount = totalAppenticeCount
        // Each pair sets one on-sell field by its type key, e.g. ("font", 3) sets
        // totalOnSellFontCount to 3; unknown keys are ignored, a repeated key keeps its last
        // count, and a null list leaves all those fields untouched.
        totalCommonResOnSellCount?.forEach {
            when (it.first) {
                "sticker" -> theInfo.totalOnSellStickerCount = it.second
                "transition" -> theInfo.totalOnSellTransitionCount = it.second
                "effect" -> theInfo.totalOnSellEffectCount = it.second
                "ibl" -> theInfo.totalOnSellIblCount = it.second
                "font" -> theInfo.totalOnSellFontCount = it.second
                "pure3dmodel" -> theInfo.totalOnSell3DModelCount = it.second
                "shape_mask" -> theInfo.totalOnSellShapeCount = it.second
                "audioeffect" -> theInfo.totalOnSellAudioCount = it.second
                "particle" -> theInfo.totalOnSellParticleCount = it.second
                "green_screen" -> theInfo.totalOnSellVideoCount = it.second
            }
        }
        // Same mapping for sold counts; "green_screen" feeds the video totals and "shape_mask" the
        // shape totals.
        totalCommonResSoldCount?.forEach {
            when (it.first) {
                "sticker" -> theInfo.totalStickerSaleCount = it.second
                "transition" -> theInfo.totalTransitionSaleCount = it.second
                "effect" -> theInfo.totalEffectSaleCount = it.second
                "ibl" -> theInfo.totalIblSaleCount = it.second
                "font" -> theInfo.totalFontSaleCount = it.second
                "pure3dmodel" -> theInfo.total3DModelSaleCount = it.second
                "shape_mask" -> theInfo.totalShapeSaleCount= it.second
                "audioeffect" ->theInfo.totalAudioSaleCount = it.second
                "particle" -> theInfo.totalParticleSaleCount = it.second
                "green_screen" -> theInfo.totalVideoSaleCount = it.second
            }
        }
        return theInfo
    }
}
