/*
 * Serves RegisterLogin and LoginProvider by forwarding each login request to a LoginFragment
 * factory, passing the container id, the fragment manager and the callback on unchanged. It keeps
 * no state beyond a fixed list of two provider names.
 */
package login

import androidx.fragment.app.FragmentManager

import com.elrirel.data.TYExternalLoginData
import com.elrirel.data.TYUserPublicInfo

import app.callback.ActionCallback
import callback.ResultCallback

import app.apprentice.RegisterLogin

import phoneauth.Cancellable
import phoneauth.LoginProvider

//support login,verify phone
class PhoneLoginProvider : RegisterLogin, LoginProvider {
    private val supportedProviders = listOf("qq", "wechat")

    /**
     * Always returns the same fixed two-entry list.
     */
    override val providers: List<String> get() = supportedProviders
    /**
     * The providers argument, not the providers property, goes to the fragment, and the returned
     * Cancellable is the one createPhoneProof gives back.
     */
    override fun startLogin(container: Int, manager: FragmentManager, providers: List<String>, callback: ActionCallback<TYExternalLoginData>): Cancellable {
        return LoginFragment.createPhoneProof(container, manager, providers, callback)
    }

    override fun loginForResult(container: Int, manager: FragmentManager, runnable: ResultCallback<Boolean, TYUserPublicInfo>?) {
        LoginFragment.showLoginWithResult(container, manager, runnable)
    }

    override fun loginForUser(container: Int, manager: FragmentManager, runnable: ActionCallback<TYUserPublicInfo>?) {
        LoginFragment.ensureLogin(container, manager, runnable)
    }

    override fun loginForStatus(container: Int, manager: FragmentManager, runnable: ResultCallback<Boolean, TYUserPublicInfo>?) {
        LoginFragment.ensureLoginWithResult(container, manager, runnable)
    }
}
