/*
 * Turns the editor's effect into an uploadable resource and opens the publish screen for it.
 * onCancel calls createSampleImage, which creates the resource with a random id and loads a
 * bundled sample image into the editor. onFinish then writes the first filter's data into the
 * resource and shows a loading dialog. On a background thread it exports templates, copies the
 * effect files, writes prop.json and zips the folder with a random password, then returns to the
 * UI thread to call uploadEffect.
 */
package app.editor

import app.action.Action
import app.cache.EffectUploader
import app.dialog3.SearchLauncher
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.picker.LoadingDialog
import app.publish.PublishInfoUtils
import app.render.ImageEffectUtils
import app.render2.AppInfo
import app.resource2.ResourceTabFactory
import app.ui.ToastUtils
import app.util2.AppLogger
import app.util2.CrcUtils
import app.util2.Md5Utils
import app.util2.ObjectSerializer
import app.util2.ThreadPools
import com.airbnb.lottie.kaiqi.filters.GPUBaseFilter
import com.airbnb.lottie.model.layer.ImageLayer
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import layout.ae.goods.data.AECommonResource
import layout.ae.ui.EditorActivity

class EffectUploadTask(private val activityweak : WeakReference<EditorActivity>) : PlayerCallback{
    var imageLayer : ImageLayer? = null
    var filter : GPUBaseFilter? = null
    val activity : EditorActivity
        get() = activityweak.get()!!
    /**
     * Created by createSampleImage and read with !! in onFinish, so onFinish throws if
     * createSampleImage never ran.
     */
    var resource : AECommonResource? = null
    override fun onCancel() {
        createSampleImage()
    }

    fun createSampleImage(){
        val activity = this.activity
        resource = AECommonResource().also { res ->
            res.resId = Md5Utils.GenerateRandomId()
            res.resType = SearchLauncher.getEffectType()
        }
        val appContext = activity.context
        val inpath = FileUtils.getImageCachePath("raw.jpg",appContext)
        FileUtils.openAsset("effect_sample.jpg",appContext).use { iss ->
            FileOutputStream(inpath).use { ops ->
                FileUtils.copyStream(iss,ops)
            }
        }
        activity.player.frameRate = 10f
        activity.uploadingEffect = true
        // The callback stores the loaded layer; onFinish falls back to the composition when it is
        // still null.
        activity.loadImage(inpath){ layer -> imageLayer = layer }
    }
    override fun onFinish() {
        val activity = this.activity
        var layer = imageLayer
        if(layer == null){
            val layers = activity.getEngine().getComposition().models
            // Falls back to the first composition model when the load callback has not stored a
            // layer. This throws on an empty list or on a model that is not an ImageLayer.
            layer = layers.first() as ImageLayer
            if(layer == null){
                throw IllegalStateException("failed to find image layer")
            }else{
                imageLayer = layer
            }
        }
        var currentFilter = filter
        if(currentFilter == null){
            //获得一个滤镜
            if(layer.getFilters().size < 1){
                throw IllegalStateException("effect list is empty")
            }
            // Only the layer's first filter is used, and the cast throws if it is not a
            // GPUBaseFilter.
            currentFilter = layer.getFilters()[0] as GPUBaseFilter
            filter = currentFilter
        }
        val effectFilter = currentFilter
        val data = effectFilter.Z()
        val res = resource!!
        // The filter data is changed in place: minVer becomes the app's versionCode, and each
        // key/value pair from Y(), which must be non-null, becomes a default value.
        data.minVer = AppInfo.versionCode
        effectFilter.Y()!!.forEach { (key, value) ->
            data.setDefaultValue(key,value)
        }
        res.aeFilter = data
        // Because resId is a fresh random id for each createSampleImage call, each run gets its
        // own subdirectory under the effect upload directory.
        val uploadDir = res.resId.let {
            //要上传的资源目录
            FileUtils.getOrCreateSubDir(FileUtils.getUploadResDir(SearchLauncher.getEffectType()),it)
        }
        FileUtils.joinFilePath(uploadDir,"preview.png")
        val dailog = LoadingDialog.create(activity.context)
        dailog.show()
        val zippedPath = FileUtils.getOrCreateSubDir(uploadDir,"templates")

        ThreadPools.submitNonNetwork {
            try {
                this.activity.exportTemplates(zippedPath)
                val lib = this.activity.getEngine()
                val enginePath = lib.effectRootDir

                //copy 到要上传的目录
                val localEffectDir = ImageEffectUtils.combineEffectDir(enginePath, data)
                AppLogger.error(TAG, "start to copy local effect dir:$localEffectDir to upload dir:$uploadDir")
                FileUtils.copyDirByPath(localEffectDir, uploadDir)

                // Removes any prop.toml copied from the engine directory; the uploaded folder
                // carries prop.json instead.
                FileUtils.deleteFile(FileUtils.joinFilePath(uploadDir, "prop.toml"))

                //并把相关的数据写入到这个目录里
                val jsonStr = ObjectSerializer.toJson3(data)
                AppLogger.error(TAG, "jsonstr:$jsonStr")
                val propPath = FileUtils.joinFilePath(uploadDir, "prop.json")
                FileUtils.writeStringToFile(propPath, jsonStr)

                // The random key becomes the archive password and is kept on the resource as
                // decodePwd.
                val key = Md5Utils.GenerateRandomId()
                res.decodePwd = key

                //把zip文件也放到里面
                val zipfullPath = FileUtils.joinFilePath(uploadDir, "data.zip")
                // An archive left by an earlier run sits inside the folder being zipped, so it is
                // removed before zipping.
                if(FileUtils.isReadableFile(zipfullPath)){
                    //删除已有的压缩文件
                    FileUtils.deleteFile(zipfullPath)
                }
                val zipped = ZipUtils.zip(uploadDir, zipfullPath,false, res.decodePwd)

                res.dataUri = zipped
                res.setDataCrc32(CrcUtils.computeFileCrc32(res.dataUri))
                res.vipPrice = 0
                res.price = 200

                if(res.dataUri == null){
                    throw IllegalStateException("failed to zip effect file for dir:$uploadDir")
                }else{
                    AppLogger.error(TAG,"srcdir:$uploadDir zip fullpath:${res.dataUri}")
                }
                ThreadPools.runOnUiThread {
                    dailog.dismiss()
                    uploadEffect(uploadDir,res,zippedPath)
                }
            }catch (e : Exception){
                AppLogger.logException(TAG,e)
                ThreadPools.runOnUiThread {
                    dailog.dismiss()
                    ToastUtils.showShortToast(activity.context,e.message)
                }
            }
        }
    }

    /**
     * Shows the publish screen for an EffectUploader built from the folder. The first callback
     * empties the upload folder, and the last registers the uploader as a local resource and opens
     * the My Works tab for effects.
     */
    fun uploadEffect(uploaddir: String, res : AECommonResource, tempdir : String){
        val activity = this.activity
        val uploader = EffectUploader(activity.context!!,res,uploaddir,tempdir)
        PublishInfoUtils.showPublishInfoWithFetch(activity.getContainerId(), activity.activity!!,0.8f, uploader, {
            FileUtils.deleteDirContents(uploaddir)
        },ActionCallback(),{
            GoodsManageLocator.getGoodsManage().addLocalRes(uploader)
            ResourceTabFactory.createMyWorksTab(activity.getContainerId(), activity.activity!!, SearchLauncher.getEffectType())
        })
    }
    /**
     * Reloads the effect category tree for each dispatched action.
     */
    class ActionCallback : ActionDispatcher{
        override fun dispatch(action: Action) {
            GoodsManageLocator.getGoodsManage().loadCategoryTree(SearchLauncher.getEffectType(),action)
        }
    }

}
