package app.resource2

/**
 * @brief 资源属性
 */
object ResourceTypes {
    /**
     * @brief 表明是已购资源
     */
    val bought = "Bought";

    /**
     * @brief 表明是已下载并正在编辑的资源
     */
    val local = "Local";

    /**
     * @brief 表明是已提交待审核的资源
     */
    val underView = "UnderView";

    /**
     * @brief 表明是已拒绝资源
     */
    val reject = "Reject";

    /**
     * @brief 表明是已审核通过资源
     */
    val review = "Remiview";

    /**
     * @brief 表明是已上架资源
     */
    val sell = "Sell";

    /**
     * @brief 表明是已收藏资源
     */
    val favorite = "Fav";

    /**
     * @brief 表明是按分类加载
     */
    val catalog = "CataStr";


    /**
     * @brief 表明从导入项目
     */
    val importSource = "Import";

    /**
     * @brief 最近打开的本地资源
     */
    val recent = "Recent";
    /**
     * @brief 表明是用户发布的资源
     */
    val userPubRes = "UserPubRes";

}
