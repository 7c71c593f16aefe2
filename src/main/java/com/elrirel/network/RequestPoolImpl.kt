/*
 * Keeps one RequestTask per key in a HashMap, and uses that map as the lock for every read and
 * change. Callers that ask for the same key share one task and each has its listener added to it.
 * resendDeadRequests walks the tasks that have timed out and either submits each again or fails
 * it, depending on recent network failures and the task's status count.
 */
package com.elrirel.network

import app.util2.AppLogger
import app.callback.ActionCallback

internal class RequestPoolImpl : RequestPool {
    private val requests = HashMap<String, RequestTask>()

    override fun resendDeadRequests() {
        // The map is copied under the lock so that submitting or failing a task inside the loop
        // does not change the collection being iterated.
        if (requests.size >= 1) {
            val reqs = ArrayList<RequestTask>(requests.size)
            synchronized(requests) { reqs.addAll(requests.values) }
            for (req in reqs) {
                synchronized(requests) {
                    // The copy can be stale, so only tasks whose key is still in the map are
                    // handled.
                    val newVal = requests[req.key]
                    if (newVal != null) {
                        if (req.isTimeout) {
                            val isConnectIssue = HttpManage.isNetworkRecentlyFailed()
                            AppLogger.log(
                                "HttpManage",
                                "request:%s may be died,so resend it,isconnectissue:$isConnectIssue",
                                req.key
                            )
                            // The check below reads status before the increment, so a task whose
                            // status is already 4 or more is failed instead of resubmitted. Any
                            // recent network failure also fails it at once, without a retry.
                            req.reset(false)
                            //恢复这个请求,如果是网络问题，就不要重试了
                            if (isConnectIssue || req.status++ >= 4) {
                                //出现链接错误或者多次提交
                                req.fail(
                                    HttpManage.eTYNetworkStatus.Fail,
                                    Exception("key:${req.key}, out of resend count")
                                )
                            } else {
                                req.submit()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun <T> getOrCreateRequest(
        key: String,
        callback: HttpManage.TransferListener<T>?,
        timeout: Int,
        sendReq: ActionCallback<RequestTask>
    ): RequestTask {
        synchronized(requests) {
            //判断请求是否存在
            var needSubmit = false
            // The whole lookup runs under the lock, so two callers with the same key cannot both
            // create and submit a task.
            var req = requests[key]
            val existed = req != null
            if (req == null) {
                //如果不存在，就创建新的请求
                req = RequestTask(requests, key, timeout, sendReq)
                req.createdTime=System.currentTimeMillis()
                requests[key] = req
                needSubmit = true
            }
            if (callback != null) {
                // Listeners are compared by equals, so registering the same callback twice still
                // leaves only one copy.
                if (!req.listeners.contains(callback)) {
                    req.listeners.add(callback)
                }
            }
            // A task that was just created is never treated as timed out here. An existing task
            // that has timed out is reset and submitted again, while one still running only gains
            // the new listener, for example when a second caller arrives before the first reply.
            if (existed && req.isTimeout) {
                AppLogger.log(
                    "HttpManage",
                    "req:%s is timeout,so cancel old and retry it",
                    key
                )
                req.reset(false)
                needSubmit = true
            }
            if (needSubmit) {
                req.submit()
            }
            return req
        }
    }
}
