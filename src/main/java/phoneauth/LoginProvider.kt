/*
 * Defines a login strategy that lists its providers, starts a login in a fragment container, and
 * returns a Cancellable handle.
 */
package phoneauth

import androidx.fragment.app.FragmentManager
import com.elrirel.data.TYExternalLoginData
import app.callback.ActionCallback

/** 登录策略接口 */
interface LoginProvider {
    val providers: List<String>
    fun startLogin(
        fragmentContainer: Int,
        fragmentManager: FragmentManager,
        providers: List<String>,
        callback: ActionCallback<TYExternalLoginData>
    ): Cancellable
}
