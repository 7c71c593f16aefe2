package permission

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * While the system asks for permissions, shows at the top of the screen which ones are asked
 * and why; dismiss() takes the note away again.
 */
class PermissionHelper {
    private var noteView: TextView? = null

    fun show(activity: Activity, permissions: Array<String>) {
        dismiss()
        val names = permissions.joinToString("\n") { it.substringAfterLast('.') }
        val view = TextView(activity)
        view.text = "需要以下权限以显示开屏内容：\n$names"
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(0xCC000000.toInt())
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding, padding)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
        )
        (activity.window.decorView as ViewGroup).addView(view, params)
        noteView = view
    }

    fun dismiss() {
        val view = noteView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        noteView = null
    }
}
