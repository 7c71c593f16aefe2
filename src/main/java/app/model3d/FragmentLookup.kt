/*
 * Builds a Model3DGenFragment and shows it in the given container in one back-stack transaction
 * with fade animations, replacing the container's last visible fragment. Its arguments carry the
 * container id, the account and an optional retry order serialized to JSON with Gson. It returns
 * null without touching the fragment manager when the platform check fails.
 */
@file:JvmName("FragmentLookup")

package app.model3d

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import layout.ae.goods.model3dgen.Model3DGenOrder
import analytics.AppSetting

/**
 * 在容器中添加 Model3DGenFragment，并移除该容器中当前可见的 Fragment
 */
fun addModelFragment(fragmentContainerId: Int, activity: FragmentActivity,
                     retryOrder: Model3DGenOrder? = null): Model3DGenFragment? {
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
        return null
    }

    val fragmentManager = activity.supportFragmentManager
    val fragment = Model3DGenFragment()
    val args = Bundle().apply {
        putInt("container_id", fragmentContainerId)
        putString("model3d_account", Model3DGenService.getAccount())
        retryOrder?.let {
            putString("retry_order", Gson().toJson(it))
        }
    }
    fragment.arguments = args
    // The millisecond timestamp makes each call's tag distinct, and the same string names the
    // back-stack entry.
    val fragmentTag = "model3dgen" + System.currentTimeMillis()

    fragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .apply {
            //remove current fragment
            fragmentManager.fragments.lastOrNull {
                // lastOrNull picks the most recently added visible fragment in this container;
                // hidden ones are left alone, and if none match the transaction only adds.
                it.id == fragmentContainerId && !it.isHidden
            }?.let {
                remove(it)
            }
            //add new fragment
            add(fragmentContainerId, fragment, fragmentTag)
            // Pressing back reverses the whole transaction, restoring the removed fragment.
            addToBackStack(fragmentTag)
        }.commit()
    // commit() only schedules the transaction, so the returned fragment is not yet attached.
    return fragment
}
