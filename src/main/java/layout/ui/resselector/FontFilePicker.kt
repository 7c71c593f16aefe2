/*
 * Lets the user choose a font file, via the system file picker or an in-app
 * ResourceSelectorFragment with FontDataHandler, and hands it to onFinish as a one-element list.
 * The picker is used only when not uploading and AppUtils.isROrLater() is true, so upload requests
 * always get the fragment.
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
import com.elrirel.utils.FontManager

object FontFilePicker {

private val typeName="FontData"
 fun getFontTypeName(): String {
    return typeName
}

 fun pickFont(onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>) {
 val filepicker= FilePicker({
     // An extension that FontManager does not support ends in a toast, and the callback is not
     // called.
     if (FontManager.isSupportedExtension(FileUtils.getFileExt(it))) {
         onFinish.doAction(ListUtils.asList<FontDataHandler.FontUIType>(FontDataHandler.FontUIType(it)))
     }
     else{
         ToastUtils.showShortToast(MakerHub.getActiveActivity(), R.string.notfont)
     }
 })
 filepicker.launchPicker(MakerHub.getActiveActivity())
}
fun showFontSelector(forupload:Boolean, fragmentId: Int,
                     activity: FragmentActivity,
                     onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>,
                     exitOnSelect: Boolean = false){
    if(!forupload&&AppUtils.isROrLater())
        pickFont(onFinish)
    else {
        val fragmentManager = activity.supportFragmentManager
        // forupload and exitOnSelect are only passed on to FontDataHandler; the picker route uses
        // neither.
        val fragment = ResourceSelectorFragment(FontDataHandler(forupload,exitOnSelect), onFinish)
        val tag =  "ResourceManageFragment" + System.currentTimeMillis()
        fragmentManager
            .beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
            .add(fragmentId, fragment, tag).addToBackStack(tag)
            .commit()
    }
}
}
