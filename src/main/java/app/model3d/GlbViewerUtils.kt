/*
 * Helpers for the 3D model preview. One checks the build channel and that the GLB file is
 * readable, then adds a GlbViewerFragment, carrying the path and title as arguments, into a
 * container and onto the back stack. The other makes a Filament renderer clear each frame to
 * opaque black.
 */
@file:JvmName("GlbViewerUtils")

package app.model3d

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import analytics.AppSetting
import app.util2.AppLogger
import com.google.android.filament.Renderer
import com.elrirel.utils.FileUtils

/**
 * 在指定容器中显示 GLB 预览。
 * @param fragmentContainerId 承载预览 Fragment 的容器 ID
 * @param activity 当前 Activity
 * @param glbPath 本地 GLB 文件路径
 * @param title 预览时显示的标题
 */
fun showGlbViewer(fragmentContainerId: Int, activity: FragmentActivity,
                   glbPath: String?, title: String): GlbViewerFragment? {
    // Returns null without adding anything when the channel check fails, so callers must handle a
    // missing viewer.
    if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
        return null
    }
    if (glbPath == null || !FileUtils.isReadableFile(glbPath)) {
        AppLogger.error("GlbViewerFragment", "glb not exists:$glbPath")
        return null
    }
    val fragmentManager = activity.supportFragmentManager
    val viewer = GlbViewerFragment()
    val bundle = Bundle()
    bundle.putString("glb_path", glbPath)
    bundle.putString("view_title", title)
    viewer.arguments = bundle
    // The millisecond timestamp gives calls at different times distinct tags, so each open gets
    // its own fragment and back-stack entry.
    val tag = "glbviewer${System.currentTimeMillis()}"
    fragmentManager.beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .add(fragmentContainerId, viewer, tag)
        .addToBackStack(tag)
        .commit()
    return viewer
}

/**
 * 将渲染器的清屏颜色设为不透明黑色。
 */
fun configureClearOptions(renderer: Renderer) {
    val clearOptions = renderer.clearOptions
    clearOptions.clearColor = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    clearOptions.clear = true
    // The setter call is what hands the edited options back to the renderer.
    renderer.clearOptions = clearOptions
}
