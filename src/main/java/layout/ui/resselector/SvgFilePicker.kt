/*
 * Lets the user choose one SVG file, through the system file picker or an in-app
 * ResourceSelectorFragment with SvgDataHandler, and reports it to onFinish as a one-element list.
 * The picker is used only when not uploading and AppUtils.isROrLater() is true; otherwise the
 * fragment is added and can be popped with Back.
 */
package layout.ui.resselector

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.config.MakerHub
import app.ui.FilePicker
import app.ui.ToastUtils
import app.util2.AppUtils
import app.util2.ListUtils
import com.elrirel.R
import com.elrirel.utils.FileUtils

object SvgFilePicker {

private val typeName="SVG"
 fun getSvgTypeName(): String {
    return typeName
}

 fun pickSvg(onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>) {
 val filepicker= FilePicker({
     // Only an extension exactly equal to svg is accepted; anything else shows a toast and skips
     // the callback.
     if (FileUtils.getFileExt(it)=="svg") {
         onFinish.doAction(ListUtils.asList(ResourceSelectorFragment.BaseUIType(it)))
     }
     else{
         ToastUtils.showShortToast(MakerHub.getActiveActivity(), R.string.notsvg)
     }
 })
 filepicker.launchPicker(MakerHub.getActiveActivity())
}

fun showSvgSelector(forUpload:Boolean, fragmentId: Int,
                    activity: FragmentActivity,
                    onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>,
                    maxCount:Int){
    if(!forUpload&&AppUtils.isROrLater())
        pickSvg(onFinish)
    else {
        val fragmentManager = activity.supportFragmentManager
        // maxCount reaches only SvgDataHandler; the picker route reports a single file.
        val fragment = ResourceSelectorFragment(SvgDataHandler(forUpload,maxCount), onFinish)
        val tag =  "ResourceManageFragment" + System.currentTimeMillis()
        fragmentManager
            .beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
            .add(fragmentId, fragment, tag).addToBackStack(tag)
            .commit()
    }
}
}
