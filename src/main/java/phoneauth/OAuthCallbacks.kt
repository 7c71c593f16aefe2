/*
 * Keeps at most one pending external-login callback, tied to a state token from beginLogin.
 * dispatchResult posts each result to the main thread. There, deliverResult hands the credential
 * over only if the store consumes the token, and it clears the pending slot under the same lock.
 */
package phoneauth

import android.os.Handler
import android.os.Looper
import com.elrirel.data.TYExternalLoginData
import app.callback.ActionCallback

/** 外部登录回调管理器 */
object OAuthCallbacks {
    private var pendingCallback: ActionCallback<TYExternalLoginData>? = null
    private var pendingState: String? = null
    private val store = PendingStateStore()

    @JvmStatic
    @Synchronized
    fun beginLogin(callback: ActionCallback<TYExternalLoginData>): String {
        // The previous login's token is removed and its callback replaced, so only the newest
        // login keeps a callback.
        pendingState?.let { store.remove(it) }
        pendingCallback = callback
        val state = store.generate()
        pendingState = state
        return state
    }

    @JvmStatic
    @Synchronized
    fun clearPending(state: String?) {
        // Clears the pending slot only when the given token is the current one; a stale token is
        // ignored.
        if (state == pendingState) {
            state?.let { store.remove(it) }
            pendingCallback = null
            pendingState = null
        }
    }

    @JvmStatic
    fun dispatchResult(state: String?, credential: TYExternalLoginData?) {
        Handler(Looper.getMainLooper()).post { deliverResult(credential, state) }
    }

    private fun deliverResult(credential: TYExternalLoginData?, state: String?) {
        // 只有 state 仍然有效时才把结果交给等待中的回调
        val callback = synchronized(this) {
            if (state == null || !store.consume(state)) return
            val cb = pendingCallback
            pendingCallback = null
            pendingState = null
            cb
        }
        // The callback runs outside the lock, and the credential passed to it may be null.
        callback?.doAction(credential)
    }
}
