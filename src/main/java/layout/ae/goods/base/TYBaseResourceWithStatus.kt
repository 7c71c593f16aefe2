package layout.ae.goods.base

/**
 * 会经过审核的资源
 */
open class TYBaseResourceWithStatus : TYBaseResourceWithCataAndTag() {
    /**
     * 状态
     */
    @GoodsStatus
    var status = "WaitReview"

    /**
     * 未通过时可得知原因
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var reason = ""
}
