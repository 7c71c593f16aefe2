package layout.ae.goods.base

/**
 * 可加密的模型
 */
open class EncryptUserBaseResource : UserBaseResource() {

    /**
     * 加密密码
     */
    var decodePwd = ""
}
