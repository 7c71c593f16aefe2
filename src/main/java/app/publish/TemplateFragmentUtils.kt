/*
 * untitledTemplateName builds a name such as the untitled string followed by "(3)", using
 * WorkUtils.nextTemplateIndex. showUntitledEditor adds a TemplateSizeFragment with fades,
 * back-stacked under a time-stamped tag that the fragment also receives, together with the
 * container id.
 */
package app.publish

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.elrirel.R
import layout.aftereffects.ui.works.WorkUtils

fun untitledTemplateName(context: Context): String {
    return String.format("%s(%d)", context.getString(R.string.untitle_template), WorkUtils.nextTemplateIndex())
}

fun showUntitledEditor(fragmentContainerId: Int, activity: FragmentActivity): TemplateSizeFragment? {
    val manager = activity.supportFragmentManager
    val tag = "aetemplate"+System.currentTimeMillis()
    val addFragment = TemplateSizeFragment(fragmentContainerId, tag)
    manager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(fragmentContainerId, addFragment, tag)
            .addToBackStack(tag)
            .commit()
    return addFragment
}
