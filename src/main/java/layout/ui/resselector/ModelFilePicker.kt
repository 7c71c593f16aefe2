/*
 * Builds model resource records and lets the user pick a 3D model file, via the system file picker
 * or an in-app ResourceSelectorFragment driven by ModelDataHandler. showModelSelector uses the
 * picker only when not uploading and AppUtils.isROrLater() is true. toCommonResource stands apart
 * from the selection flow and turns a path into an AECommonResource of the model type.
 */
package layout.ui.resselector

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.glb.ModelConverter
import app.ui.FilePicker
import app.ui.ToastUtils
import app.util2.AppUtils
import app.util2.ListUtils
import app.util2.Md5Utils
import com.elrirel.R
import com.elrirel.utils.FileUtils
import layout.ae.goods.data.AECommonResource

object ModelFilePicker {

fun toCommonResource(path:String): AECommonResource {
    val effect= AECommonResource()
    val resId:String
    // Asset URIs get their id from the MD5 of the path text itself; other paths go through
    // Md5Utils.fileMd5ForPath.
    if(FileUtils.isAssetsUri(path)) {
        resId=Md5Utils.md5OfString(path)
    }else {
        resId=Md5Utils.fileMd5ForPath(path,true)
    }
    effect.dataFileSize= FileUtils.getAvailableSize(path).toInt()

    effect.title= FileUtils.getFileNameWithoutExtension(path)
    effect.resType=SearchLauncher.model3dType

    effect.dataUri=path
    effect.resId=resId
    return effect
}

@JvmStatic
fun getModelExtensions():List<String> {
    return listOf("obj",  "off","stl","wrl","ply","mesh", ModelConverter.getCacheSuffix(),"glb")
}
fun getBasicModelExtensions():List<String> {
    return listOf("obj",  "off","stl","wrl","ply","mesh", "glb")
}
fun pickModel(onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>) {
 val filepicker= FilePicker({
     if (getModelExtensions().contains(FileUtils.getFileExt(it))) {
         onFinish.doAction(ListUtils.asList(ResourceSelectorFragment.BaseUIType(it)))
     }
     else{
         ToastUtils.showShortToast(MakerHub.getActiveActivity(), R.string.notmodel)
     }
 })
 filepicker.launchPicker(MakerHub.getActiveActivity())
}

fun showModelSelector(forUpload:Boolean,
                      fragmentId: Int,
                      activity: FragmentActivity,
                      onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>){
    if(!forUpload&&AppUtils.isROrLater())
        pickModel(onFinish)
    else {
        val fragmentManager = activity.supportFragmentManager
        val fragment = ResourceSelectorFragment(ModelDataHandler(forUpload), onFinish)
        val tag =  "ResourceManageFragment" + System.currentTimeMillis()
        fragmentManager
            .beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
            .add(fragmentId, fragment, tag).addToBackStack(tag)
            .commit()
    }
}
}
