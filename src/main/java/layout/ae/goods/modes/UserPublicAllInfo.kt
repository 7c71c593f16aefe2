/*
 * Holds a user's public sales figures, serializable for passing or storing as one object: a VIP
 * flag plus, for each resource kind, a count of sales and a count of items on sale. Every counter
 * is a Long starting at zero, and nothing here updates them.
 */
package layout.ae.goods.modes

import java.io.Serializable

class UserPublicAllInfo : Serializable {
    var isVip = false

    var totalTemplateSaleCount: Long = 0

    var totalIblSaleCount: Long = 0
    var totalOnSellIblCount: Long = 0

    var totalOnSell3DModelCount: Long = 0
    var total3DModelSaleCount: Long = 0

    var totalAudioSaleCount: Long = 0
    var totalOnSellAudioCount: Long = 0

    var totalStickerSaleCount: Long = 0
    var totalOnSellStickerCount: Long = 0

    var totalVideoSaleCount: Long = 0
    var totalOnSellVideoCount: Long = 0

    var totalFontSaleCount: Long = 0
    var totalOnSellFontCount: Long = 0

    var totalEffectSaleCount: Long = 0
    var totalOnSellEffectCount: Long = 0

    var totalTransitionSaleCount: Long = 0
    var totalOnSellTransitionCount: Long = 0

    var totalShapeSaleCount: Long = 0
    var totalOnSellShapeCount: Long = 0

    var totalParticleSaleCount: Long = 0
    var totalOnSellParticleCount: Long = 0

    /**
     * Stands apart from the paired per-kind counters; the name is used as it is.
     */
    var totalAppenticeCount: Long = 0
    var totalOnSellTemplateCount: Long = 0
}
