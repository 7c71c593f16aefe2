package app.publish

import analytics.AppSetting
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.util2.AppUtils
import com.elrirel.R
import layout.aftereffects.ui.works.WorkUtils

object DefaultTitleHelper {
    /**
     * The title of a new untitled work, "<default name>(n)": n is the next untitled number, which
     * the works list keeps one above the highest in use and which this call advances.
     */
    @JvmStatic
    fun createDefaultTitle(context: Context): String {
        val name = WorkUtils.defaultName.ifEmpty { context.getString(R.string.default_work_name) }
        val count = AppUtils.parseIntOrDefault(AppSetting.getInstance().getString("k_untitleworkcount"), 1)
        WorkUtils.saveUntitledWorkCount(count + 1)
        return "$name($count)"
    }

    /**
     * Publishing a work starts from the template's size page: a new work, or a saved one picked
     * from the works, opens in the editor, whose publish button publishes it.
     */
    @JvmStatic
    fun showPublish(fragmentContainerId: Int, activity: FragmentActivity) {
        showUntitledEditor(fragmentContainerId, activity)
    }
}
