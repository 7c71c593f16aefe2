/*
 * Defines the calls a pluggable module implements. setup and teardown receive the Application, and
 * onResume does nothing unless it is overridden.
 */
package app.plugin

import android.app.Application
import android.content.Context
import app.async.HideListener
import com.elrirel.MyBaseActivity

interface ModuleHost {
    fun setup(appcontext: Application)
    fun teardown(appcontext: Application)
    fun onResume() {}
    fun showFragment(activity: MyBaseActivity, fragmentContainerId:Int)
    fun showText(context: Context?, text: String, fragmentContainerId: Int, onComplete: HideListener?)
}
