/*
 * Loads one AE template and reports the result. On success it stores the item in the repository,
 * adds it to the current user's bought list and saves its decode password, then hands the response
 * to the ActionCallback. Errors, null responses and exceptions each become a MyHttpReturnValue
 * that is posted to the main thread.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.util2.ThreadPools
import app.callback.ActionCallback
import layout.ae.goods.base.EncryptUserBaseResource
import layout.ae.goods.template.AETemplateItem

/**
 * 加载单个模板
 */
class AETemplateCallback( val repository:TemplateRepository,
                         val callback: ActionCallback<MyHttpReturnValue<AETemplateItem>>) : HttpManage.SimpleCallback<MyHttpReturnValue<AETemplateItem>> {
    override fun onError(res: TYJsonStatusRes?) {
        if (res != null) {
            // An error body that is already a MyHttpReturnValue is forwarded unchanged. Any other
            // status type is copied into a new result that keeps only its code and description.
            if (res is MyHttpReturnValue<*>) {
                ThreadPools.postOnMain {
                    callback.doAction(res as MyHttpReturnValue<AETemplateItem>)
                }
                return
            }
            val r = MyHttpReturnValue<AETemplateItem>()
            r.statuscode = res.statuscode
            r.statusdesc = res.statusdesc
            ThreadPools.postOnMain {
                callback.doAction(r)
            }
        } else {
            val r = MyHttpReturnValue<AETemplateItem>()
            r.setFail()
            ThreadPools.postOnMain {
                callback.doAction(r)
            }
        }
    }

    override fun onSuccess(data: MyHttpReturnValue<AETemplateItem>?) {
        try {
            if (data != null) {
                if (data.isOk) {
                    repository.putResource(data.value)
                    // The bought-list key ends with the user identifier, so the same template
                    // bought under two accounts is stored in two separate lists.
                    val boughtListKey = "aetemplate_boughtlist" + HttpManage.getInstance().userIdentifier
                    repository.addToResList(boughtListKey,data.value,true)
                    repository.saveDecodePwdFor(data.value as EncryptUserBaseResource)
                }
                ThreadPools.postOnMain {
                    callback.doAction(data)
                }
            } else {
                val r = MyHttpReturnValue<AETemplateItem>()
                r.setFail()
                ThreadPools.postOnMain {
                    callback.doAction(r)
                }
            }
        } catch (e:Exception) {
            val r = MyHttpReturnValue<AETemplateItem>()
            r.setFail()
            r.statusdesc = e.toString()
            ThreadPools.postOnMain {
                callback.doAction(r)
            }
        }
    }
}
