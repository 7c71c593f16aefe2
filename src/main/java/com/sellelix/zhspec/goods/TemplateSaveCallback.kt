/*
 * Finishes a template save request by first restoring the item's last-update and created times
 * from the given dates on both success and failure. It then forwards a MyHttpReturnValue<Int> to
 * the caller's callback. Only an OK result stores the item under the manager's user review list
 * key, and a null result becomes a failed value with a status description.
 */
package com.sellelix.zhspec.goods

import app.callback.ActionCallback as Consumer
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import java.util.Date
import layout.ae.goods.template.AETemplateItem

class TemplateSaveCallback(private val item: AETemplateItem, private val lastUpdateTime: Date, private val createdTime: Date, private val manage:
AETemplateResourceManage, private val callback: Consumer<MyHttpReturnValue<Int>>): HttpManage.ResultCallback<MyHttpReturnValue<Int>> {
    override fun onFailure(res: TYJsonStatusRes?) {
        item.lastUpdateTime = lastUpdateTime
        item.createdTime = createdTime
        val returnValue = MyHttpReturnValue<Int>()
        // With a status response, its status is copied into a fresh value; without one, a generic
        // failure is built.
        if (null != res) {
            returnValue.setStatus(res)
            callback.doAction(returnValue)
        } else {
            returnValue.setFail()
            returnValue.statusdesc = "return null on fail"
            callback.doAction(returnValue)
        }
    }

    override fun onSuccess(value: MyHttpReturnValue<Int>?) {
        item.lastUpdateTime = lastUpdateTime
        item.createdTime = createdTime
        if (null != value) {
            // Non-OK values still reach the callback, but the item is stored only when the value
            // is OK.
            if (value.isOk) {
                manage.storeIdentity(manage.userReviewListKey, item, true)
            }
            callback.doAction(value)
        } else {
            val returnValue = MyHttpReturnValue<Int>()
            returnValue.setFail()
            returnValue.statusdesc = "return null on succeed"
            callback.doAction(returnValue)
        }
    }
}
