/*
 * Lets the user choose one audio file, either through the system file picker or through an in-app
 * ResourceSelectorFragment backed by Mp3DataHandler, and reports it to the caller's ActionCallback
 * as a one-element list. showAudioSelector picks the route: when AppUtils.isROrLater() is true it
 * calls pickAudio, otherwise it adds the fragment.
 */
package layout.ui.resselector

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.config.MakerHub
import app.ui.AnyFilePicker
import app.ui.ToastUtils
import app.util2.AppUtils
import app.util2.ImageTypeUtils
import app.util2.ListUtils
import com.elrirel.R
import com.elrirel.utils.FileUtils

object AudioFilePicker {

private val typeName="Mp3DataH"
fun getAudioTypeName(): String {
    return typeName
}
 fun pickAudio(onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>) {
 val filepicker= AnyFilePicker {
     val ext=FileUtils.getFileExt(it)
     // A file that is not an audio type is not reported; onFinish is not called and only a toast
     // is shown.
     if (ImageTypeUtils.isAudioType(ext)) {
         onFinish.doAction(ListUtils.asList<Mp3DataHandler.AudioUIType>(Mp3DataHandler.AudioUIType(it,ext=="mp3")))
     }
     else{
         ToastUtils.showShortToast(MakerHub.getActiveActivity(), R.string.notaudio)
     }
 }
 filepicker.launchPicker(MakerHub.getActiveActivity())
}

fun showAudioSelector(fragmentId: Int,
                    activity: FragmentActivity,
                    onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>,
                      finishOnSelect:Boolean=false,
                      maxFileSize :Int= Int.MAX_VALUE){
    // finishOnSelect and maxFileSize only reach Mp3DataHandler, so the picker route ignores them.
    if(AppUtils.isROrLater())
        pickAudio(onFinish)
    else {
        val fragmentManager = activity.supportFragmentManager
        val fragment = ResourceSelectorFragment(Mp3DataHandler(finishOnSelect,maxFileSize), onFinish)
        // The timestamp suffix gives each added fragment its own tag, which is also the back-stack
        // entry name, so Back removes just this selector.
        val tag =  "ResourceManageFragment" + System.currentTimeMillis()
        fragmentManager
            .beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
            .add(fragmentId, fragment, tag).addToBackStack(tag)
            .commit()
    }
}
}
