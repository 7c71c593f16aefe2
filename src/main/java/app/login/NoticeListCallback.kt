/*
 * Saves a remote notice list into the repository, then answers the caller from the repository
 * rather than from the reply. On every path, including a not-ok reply or a transport error, a
 * non-null callback goes to repo.fetchNotices. The caller is therefore still answered through the
 * repository when the remote call fails.
 */
package app.login

import db.TemplateRepository
import com.elrirel.data.MyHttpReturnValue
import com.elrirel.data.TYJsonStatusRes
import com.elrirel.network.HttpManage
import app.callback.ActionCallback
import layout.ae.goods.modes.MessageNoticeItem
import app.util2.AppLogger

internal class NoticeListCallback(
    private val repo: TemplateRepository,
    private val callback: ActionCallback<List<MessageNoticeItem>>?
) :
    HttpManage.SimpleCallback<MyHttpReturnValue<List<MessageNoticeItem>>> {
    override fun onError(res: TYJsonStatusRes?) {
        AppLogger.error(
            TemplateStates.getModuleName(),
            "fetch message notices,return fail:$res"
        )
        if (callback != null) {
            repo.fetchNotices(callback)
        }
    }

    override fun onSuccess(data: MyHttpReturnValue<List<MessageNoticeItem>>) {
        if (data.isOk) {
            //got remote data
            AppLogger.error(
                TemplateStates.getModuleName(), "remote notice message list:"
                        + data.value?.size
            )
            // Only a non-empty list is saved. An ok but empty reply falls through to the final
            // fetch.
            if (data.value != null && data.value!!.size > 0) {
                repo.saveNotices(data.value!!)
                if (callback != null) {
                    repo.fetchNotices(callback)
                    return
                }
                return
            }
        } else {
            // A not-ok reply resets lastNoticeFetch to 0, while a transport error in onError
            // leaves it unchanged.
            repo.lastNoticeFetch = 0
            AppLogger.error(
                TemplateStates.getModuleName(),
                "fetch message notices,return fail:$data"
            )
        }
        if (callback != null) {
            repo.fetchNotices(callback)
        }
    }
}
