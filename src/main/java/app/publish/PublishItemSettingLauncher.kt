/*
 * Shows the publish-settings screen as a fragment added over the given container and pushed onto
 * the back stack under a time-stamped tag. The caller gets back the fragment instance.
 */
package app.publish

import androidx.fragment.app.FragmentActivity

import com.airbnb.lottie.model.layer.TextLayer
import com.airbnb.lottie.model.layer.TransitionLayer

import app.callback.ResultCallback2

import app.async.HideListener

import callbacks.EditorView

import ae.melvinor.ResourceHolder

fun openPublishItemSettings(fragmentId: Int,activity: FragmentActivity , workspace: EditorView , validresources: List<ResourceHolder>, alltextmodes: List<TextLayer>,transitonLayers: List<TransitionLayer>,onFinishCallback: ResultCallback2<List<ResourceHolder>, List<TextLayer>,List<TransitionLayer>>,onCancel: HideListener): PublishFragment {
    val fm = activity.supportFragmentManager
    // The constructor takes the transition layers before the text layers, which is the reverse of
    // this function's parameter order.
    val fgmt = PublishFragment(validresources , transitonLayers,alltextmodes, workspace , onFinishCallback,onCancel)
    val tag = "PublishItemSettingFragment" + System.currentTimeMillis()
    fm.beginTransaction().setCustomAnimations( android.R.anim.fade_in,android.R.anim.fade_out).add(fragmentId, fgmt, tag).addToBackStack(tag).commit()
    return fgmt
}
