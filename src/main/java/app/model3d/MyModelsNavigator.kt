/*
 * Opens MyModel3DListFragment in the given container. Its arguments carry the container id, the
 * current account and, optionally, the focused order as JSON. The visible fragment already in that
 * container is hidden, and the transaction is added to the back stack. Returns null without
 * touching the fragment manager when the model3d gate fails.
 */
package app.model3d

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson

import analytics.AppSetting

import layout.ae.goods.model3dgen.Model3DGenOrder

/**
 * 打开我的 3D 模型订单列表。
 */
object MyModelsNavigator {
  fun openOrderList(
    fragmentContainerId: Int,
    activity: FragmentActivity,
    focusedOrder: Model3DGenOrder? = null
  ): MyModel3DListFragment? {
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
      return null
    }

    val fragmentManager = activity.supportFragmentManager
    val fragment = MyModel3DListFragment()
    val args = Bundle()
    args.putInt("container_id", fragmentContainerId)
    args.putString("model3d_account", Model3DGenService.getAccount())
    if (focusedOrder != null) {
      args.putString("focused_order", Gson().toJson(focusedOrder))
    }
    fragment.arguments = args

    // The timestamp gives each call its own tag. The same tag also names the back-stack entry.
    val tag = "mymodel3dlist" + System.currentTimeMillis()
    fragmentManager.beginTransaction()
      .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
      .apply {
        // Hides the last visible fragment in that container, so popping the back stack shows it
        // again.
        fragmentManager.fragments
          .lastOrNull { it.id == fragmentContainerId && !it.isHidden }
          ?.let { previous -> hide(previous) }
      }
      .add(fragmentContainerId, fragment, tag)
      .addToBackStack(tag)
      .commit()
    // commit is asynchronous, so the returned fragment may not be attached yet.
    return fragment
  }
}
