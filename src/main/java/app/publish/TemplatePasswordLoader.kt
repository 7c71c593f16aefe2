/*
 * Ensures a template has its decode password before continuing. A non-blank cached value completes
 * at once; otherwise a share code is requested and its value is stored on the item, so later calls
 * hit the cache.
 */
package app.publish

import app.callback.ActionCallback
import app.login.AEResourceService
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import layout.ae.goods.template.AETemplateItem

/**
 * 为模板补齐解析密码（本地缓存优先，否则向服务端获取）。
 */
object TemplatePasswordLoader {
    @JvmStatic
    fun loadDecodePassword(
        item: AETemplateItem,
        isAdmin: Boolean,
        goods: AEResourceService,
        onComplete: ActionCallback<TYJsonStatusRes>
    ) {
        val cached = item.decodePwd
        if (!cached.isNullOrBlank()) {
            onComplete.doAction(TYJsonStatusRes())
            return
        }

        val resId = item.resId
        goods.createShareCode(resId, isAdmin) { result: MyHttpReturnValue<String> ->
            val outcome = TYJsonStatusRes()
            // The status comes from the request. A successful request with a blank value is
            // downgraded to a failure, while a failed request keeps its own status.
            outcome.setStatus(result)
            if (result.isOk()) {
                val decodePwd: String? = result.value
                if (decodePwd.isNullOrBlank()) {
                    outcome.setFail()
                    outcome.statusdesc = "failed to get decode password"
                } else {
                    item.decodePwd = decodePwd
                }
            }
            onComplete.doAction(outcome)
        }
    }
}
