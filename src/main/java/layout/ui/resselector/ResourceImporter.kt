/*
 * Imports a zipped transition package into a folder named after the archive's MD5 and turns its
 * config.json into an AECommonResource. It can also open a ResourceSelectorFragment with
 * AEResourceDataHandler and return it to the caller. getResourcePath resolves the same per-resId
 * folder under the transitions directory that importResource extracts into, since resId is set to
 * that MD5.
 */
package layout.ui.resselector

import androidx.fragment.app.FragmentActivity
import app.callback.ActionCallback
import app.dialog3.SearchLauncher
import app.util2.Md5Utils
import app.util2.ObjectSerializer
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.transition.AETransitionItem
import net.lingala.zip4j.exception.ZipException

object ResourceImporter {

fun getResourcePath(item:AECommonResource):String{
    return  FileUtils.getOrCreateSubDir(FileUtils.getTransitionsDir(),item.resId)
}

fun showResourceSelector(fragmentId: Int,
                        activity: FragmentActivity,
                        onFinish: ActionCallback<List<ResourceSelectorFragment.BaseUIType>>): ResourceSelectorFragment<ResourceSelectorFragment.BaseUIType> {
    val fragmentManager = activity.supportFragmentManager
    val fragment = ResourceSelectorFragment(AEResourceDataHandler(), onFinish)
    val tag =  "ResourceManageFragment" + System.currentTimeMillis()
    fragmentManager
        .beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out )
        .add(fragmentId, fragment, tag).addToBackStack(tag)
        .commit()
    return fragment
}
@Throws(ZipException::class)
fun importResource( fullpath:String, deletesrc: Boolean= true):AECommonResource{
    val md5= Md5Utils.fileMd5ForPath(fullpath,true)
    val dstDir=FileUtils.getOrCreateSubDir(FileUtils.getTransitionsDir(),md5)
    // Re-importing an identical archive maps to the same folder, which is passed to deleteDirPath
    // before the new extraction.
    FileUtils.deleteDirPath(dstDir,false)
    val extractDir= ZipUtils.unzip(fullpath,dstDir,"")
    if(extractDir==null){
        throw IllegalStateException("failed to unzip to src:${fullpath} to dstdir:${dstDir}")
    }
    val res= AECommonResource()
    res.resId=md5
    res.title=FileUtils.getFileNameWithoutExtension(fullpath)
    res.resType=SearchLauncher.transitionType
    val configPath=FileUtils.joinFilePath(dstDir,"config.json")
    // A missing, empty or unparsable config.json each throws IllegalStateException, and the
    // extracted files stay in dstDir.
    if(!FileUtils.isReadableFile(configPath)){
        throw IllegalStateException("config.json not exists")
    }
    val str=FileUtils.readUrlTextUtf8(configPath)
    if(str==null||str.length<1)
        throw IllegalStateException("config.json is empty")
    val item= ObjectSerializer.fromJson2(str,
        AETransitionItem::class.java)
    if(item==null)
        throw IllegalStateException("invalid config.json")
    item.resId=md5
    res.setTransition(item)
    // The source archive is deleted only after every check has passed, so a failed import leaves
    // it in place.
    if(deletesrc)
        FileUtils.deleteFile(fullpath)
    return res
}
}
