/*
 * Builds, renders, packs and unpacks particle presets. A preset is a folder or an .aepd zip,
 * protected with RustNatives.getZipPassword(), that holds a state.bin written through
 * RustNatives.encryptStr, the image files its resource and mask ids refer to, an optional mesh
 * model with its preview, and a rendered preview.webp. packParticleState stages these files from a
 * live ParticleSystem and calls renderToFile on the staged folder before zipping it.
 * loadStateFromDir and unpackStateFromFile read a preset back: they rewrite its stored resource
 * ids to ids from the target composition's resource manager and copy mesh files into that
 * composition's model folder.
 */
package app.particle

import android.graphics.Rect
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.persist.MeshInfo
import com.airbnb.lottie.persist.ParticleSystemState
import com.airbnb.lottie.persist.kParticleMinV
import com.elrirel.natives.RustNatives
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils
import com.nostra13.universalimageloader.core.download.ImageDownloader
import com.nostra13.universalimageloader.core.download.a_2
import app.config.MakerHub
import app.dialog3.SearchLauncher
import app.ae.audioselect.ResourceUtils
import app.export.FrameDurationBuildTask
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.Md5Utils
import layout.ae.goods.data.AECommonResource
import download.DownloadListener
import java.io.FileOutputStream

object ParticleSystemBuilder {
    val TAG ="ParitcleSystem"
    /**
     * Built from STATE_EXT, which is declared below. Because STATE_EXT is a const it is inlined,
     * so the name is "state.bin" even though this initializer runs first.
     */
    val STATE_FILE_NAME = "state.$STATE_EXT"

    /**
     * The extension that marks the encrypted state file. When a preset folder or unzipped archive
     * is scanned, every file with any other extension is indexed by name as a possible resource.
     */
    const val STATE_EXT="bin"
    /**
     * The extension of a packed archive. loadStateFromResource and packToUrl compare it exactly,
     * so case matters.
     */
    const val PACK_EXT="aepd"

    fun getTag():String{
        return TAG
    }

    /**
     * Renders a preset folder to dst_full_path through a throwaway composition of width by height.
     * It returns false if the state cannot be loaded or if the build throws; in the throw case the
     * message also goes to progress.onError. The composition is released on every path, so nothing
     * created here outlives the call.
     */
    fun renderToFile(src_dir:String,width:Int,height:Int,
                             cancelToken: CancelToken,dst_full_path: String,meshUri: String?,
                     meshPreview:String?,progress: DownloadListener?):Boolean {
        AppLogger.log(getTag(),"start to build particle")
        val cache_dir = FileUtils.getLowerCaseImageDir(MakerHub.getCurrentActivity())

        val composition= LottieComposition(MakerHub.getCurrentActivity(),false,cache_dir)
        composition.n = false
        // The canvas uses the requested output size, so the rendered file has the caller's
        // dimensions, for example 800 by 800 from packParticleState.
        composition.createNew(Rect(0, 0, width, height), 10f)
        // The state has to load against this composition before the layer is built, because
        // loading rewrites its resource and mask ids into this composition's resource manager.
        val state = loadStateFromDir(composition, src_dir, meshUri, meshPreview)
        if (state == null) {
            AppLogger.log(getTag(),"failed to create state from $src_dir")
            // This early return comes before the try/finally below, so it has to release the
            // composition itself.
            composition.release()
            return false
        }
        val layer = ParticleLayer.create(composition.getActiveComposite())
        layer.particleSystem = ParticleSystem(layer, state)
        // The layer spans 0 to 4000 ms (its in and out points).
        layer.setTimeRange(0.0, 4000.0)
        composition.getActiveComposite().addLayer(layer)
        composition.setPreviewCacheEnabled(false)
        try {
            // The finally releases the composition after a successful build as well, so nothing
            // may use it after this returns.
            return FrameDurationBuildTask(dst_full_path, 100, cancelToken, progress).build(composition)
        } catch (e: Exception) {
            AppLogger.error(getTag(),e)
            progress?.onError(e.message)
            return false
        } finally {
            composition.release()
        }
    }

    /**
     * Reads one preset folder. It decrypts and parses the file with STATE_EXT, rewrites its ids to
     * resources in the composition, and places the mesh model in the composition's model folder.
     * It returns null if decrypting gives an empty string, if parsing fails, if no state file is
     * found, or if any exception is thrown. When a folder holds several .bin files, the last one
     * listed wins.
     */
    fun loadStateFromDir(composition: LottieComposition,dir:String,meshUri:String?,meshPreview:String?):ParticleSystemState?{
        try {
            AppLogger.log(getTag(),"create particle state from dir:$dir,meshuri:$meshUri,preview:$meshPreview")
            val name2path = mutableMapOf<String,String>()
            var state:ParticleSystemState?=null
            for( f in FileUtils.listFilePaths(dir)){
                if(FileUtils.getFileExt(f) == STATE_EXT){
                    var state_json = RustNatives.decryptStr(FileUtils.readUrlTextUtf8(f))
                    if(state_json.length < 1){
                        AppLogger.log(getTag(),"failed to decrypt str")
                        return null
                    }
                    state = ParticleSystem.loadParticleState(state_json.toString())
                    if(state == null){
                        AppLogger.log(getTag(),"failed to get obj from json")
                        return null
                    }
                }else{
                    // Files are keyed by bare file name, because resid2filename stores only names
                    // and not paths.
                    name2path[FileUtils.getFileNameFromPath(f)] = f
                }
            }
            if(state == null){
                AppLogger.log(getTag(),"failed to decode particle state")
                return null
            }

            val resmanager = composition.getResourceManager()
            //add resource to composition
            for( pair in state.resid2filename){
                val item_path = name2path[pair.second]
                if(item_path != null && item_path.isNotEmpty()){
                    val res = resmanager.getOrCreateResource(item_path)
                    // Because this is an else-if, when resourceId and maskResId hold the same old
                    // id, only resourceId is rewritten.
                    if (state.resourceId == pair.first) {
                        AppLogger.log(getTag(),"change filename:${item_path} resid from :${state.resourceId} to ${res.id}")
                        state.resourceId = res.id
                    } else if (state.maskResId == pair.first) {
                        AppLogger.log(getTag(),"change filename:${item_path} mask id from :${state.maskResId} to ${res.id}")
                        state.maskResId = res.id
                    }
                }else{
                    AppLogger.log(getTag(),"failed to find filename:${pair.second} for res id:${pair.first}")
                }
            }

            //保证所有路径都是相对路径并且模型文件存在
            var real_mesh_uri:String?=null
            var real_mesh_preview:String?=null
            var real_model_path:String?=null
            var real_preview_path:String?=null
            // There are three cases. If no meshUri is given and the emitter is not a sphere, the
            // mesh is left alone. If no meshUri is given and the emitter is a sphere, the paths
            // come from state.meshInfo. If meshUri is given, the model and its preview are
            // expected next to the state file, matched only by file name.
            if(meshUri == null){
                if(state.emitterType != ParticleSystem.getSphereType()){
                    //do nothing
                }else{
                    val mm = state.meshInfo
                    real_mesh_uri = mm?.uri
                    real_mesh_preview = mm?.previewUri
                    AppLogger.log(getTag(),"current input mesh uri is null,so we try to use state:${real_mesh_uri},preview:${real_mesh_preview}")

                    if (!real_mesh_uri.isNullOrEmpty()) {
                        // An asset uri is kept as it is, and the check at the copy step skips it,
                        // so asset models are never copied.
                        real_model_path = if (!FileUtils.isAssetsUri(real_mesh_uri)) {
                            composition.toAbsolutePath(real_mesh_uri)
                        } else {
                            real_mesh_uri
                        }
                    }
                    if( !real_mesh_preview.isNullOrEmpty() ){
                        real_preview_path = if(!FileUtils.isAssetsUri(real_mesh_preview)) {
                            composition.toAbsolutePath(real_mesh_preview)
                        }else{
                            // An asset preview gives no preview path, so the stored preview
                            // becomes empty even though the model is kept.
                            null
                        }
                    }
                }
            }else{
                real_mesh_uri = meshUri
                real_mesh_preview = meshPreview
                if(!FileUtils.isAssetsUri(meshUri)){
                    // Only the file name of meshUri is used. For "models/ball.obj", the file
                    // looked up is ball.obj inside dir.
                    real_model_path = FileUtils.combinePath(dir, FileUtils.getFileNameFromPath(meshUri))
                }
                if(meshPreview != null && meshPreview.isNotEmpty() && !FileUtils.isAssetsUri(meshPreview)){
                    real_preview_path = FileUtils.combinePath(dir, FileUtils.getFileNameFromPath(meshPreview))
                }
            }
            // Copies the model into the composition's model folder under its own file name. If a
            // readable file with that name is already there, it is reused and not overwritten.
            // Afterwards meshInfo holds paths relative to the composition.
            if(real_model_path != null && !FileUtils.isAssetsUri(real_model_path)){
                val dst_model_path = composition.getModelPath(FileUtils.getFileNameFromPath(real_mesh_uri))
                val dst_rel = composition.deconstructToRelPath(dst_model_path)
                if (!FileUtils.isReadableFile(dst_model_path)) {
                    FileUtils.copyFile(real_model_path, dst_model_path)
                }
                AppLogger.log(getTag(),"move model to dstpath:$dst_model_path")
                // This stays empty when there is no usable preview, and that empty string is what
                // goes into the new MeshInfo.
                var dst_preview_rel = ""
                if (real_preview_path.isNullOrEmpty() || FileUtils.isAssetsUri(real_preview_path)) {
                    AppLogger.log(getTag(),"null model preview ")
                } else {
                    AppLogger.log(getTag(),"move model preview to dstpath:$real_mesh_preview")
                    // The preview's destination name comes from Md5Utils.getMd5 of the source
                    // preview plus the extension of real_mesh_preview.
                    val dst_preview = FileUtils.addAeExt(composition.getModelPath("${Md5Utils.getMd5(real_preview_path, true)}.${FileUtils.getFileExt(real_mesh_preview)}"))
                    // The copy is skipped when the file with this name is already present and
                    // readable.
                    if (!FileUtils.isReadableFile(dst_preview)) {
                        FileUtils.copyFile(real_preview_path, dst_preview)
                    }
                    dst_preview_rel = composition.deconstructToRelPath(dst_preview)
                }
                // The stored title is kept, or set to empty when there was no meshInfo.
                state.meshInfo = MeshInfo(dst_rel, dst_preview_rel, state.meshInfo?.title ?: "")
            }
            return state

        }catch (e:Exception){
            // Every failure reaches callers only as null. loadStateFromResource adds its own try
            // as well, but this one already catches everything.
            AppLogger.error(getTag(),e)
            return null
        }
    }


    /**
     * Finds a local file for the resource item. For an http dataUri it uses the first cached copy;
     * otherwise it uses dataUri as a path. It returns null unless that file is readable. The
     * pack-or-folder choice looks at the extension of item.dataUri, not at the cached file's path.
     */
    fun loadStateFromResource(composition: LottieComposition,item: AECommonResource,pwd: String):ParticleSystemState?{
        AppLogger.log(getTag(),"start to create particle state,dataurl:${item.dataUri}")
        val data_path = if(FileUtils.isHttpUrl(item.dataUri)){
            ResourceUtils.firstCachedFile(item)
        }else{
            item.dataUri
        }
        if(data_path != null && FileUtils.isReadableFile(data_path)){
            if(FileUtils.getFileExt(item.dataUri) == PACK_EXT){
                //unpack to resource directly
                return unpackStateFromFile(composition,data_path,pwd)
            }else{
                //read data
                try{
                    // The folder read comes from item.resId under the particles folder, not from
                    // data_path. The mesh hints are the "mesh_uri" and "mesh_preview" values that
                    // packParticleState stores on the item.
                    return loadStateFromDir(composition, FileUtils.getOrCreateSubDir(FileUtils.getParticlesDir(), item.resId), item.getOtherData("mesh_uri"), item.getOtherData("mesh_preview"))
                }catch (e:Exception){
                    AppLogger.error(getTag(),e)
                    return null
                }
            }
        }else{
            AppLogger.log(getTag(),"data uri not exists:${item.dataUri}")
        }
        return null
    }

    fun getStateFileName(): String {
        return ParticleSystemBuilder.STATE_FILE_NAME
    }

    fun isPackExt(ext:String?):Boolean{
        // A null ext is simply unequal, so this returns false.
        return ParticleSystemBuilder.PACK_EXT == ext
    }

    /**
     * Packs a live particle system into a new library item. Files are staged in dst_dir/tmppack,
     * an 800 by 800 preview is rendered from that staged folder, and everything is zipped into
     * dst_dir/particle.aepd. If rendering fails or anything throws, the whole dst_dir is deleted
     * and null is returned.
     */
    fun packParticleState(ps: ParticleSystem,cancelToken: CancelToken,progress: DownloadListener?): AECommonResource? {
        // One random md5 names the folder and also becomes the item's resId.
        val md5 = Md5Utils.generateUuidMd5()
        val dst_dir = FileUtils.createUniqueDir(FileUtils.getParticlesDir(),md5)
        val pack_state_dir = FileUtils.getOrCreateSubDir(dst_dir,"tmppack")
        val zip_dst_path = FileUtils.combinePath(dst_dir, "particle.${PACK_EXT}")

        try{
            val item = AECommonResource()
            progress?.onBegin()
            item.resType = SearchLauncher.particleType
            item.title = ps.layer.getLayerName()
            //clear resid2filename
            ps.particleState.clearResid2Filename()
            //should copy meset source,res source,resid,maskid so on
            val files_to_zip = mutableListOf<String>()

            val effect_res_id = ps.resourceIdParam.w()
            // An id of zero or less is treated as "no resource", and nothing is copied for it.
            if((effect_res_id as Long) > 0){
                val res = ps.layer.composition.getResourceManager().findResourceById(effect_res_id)
                if(res != null){
                    val cs = res.resource.getSource()
                    // The source may copy several files, but only the first one is recorded in the
                    // mapping and zipped.
                    val effect_res_source = cs.copyTo(pack_state_dir)
                    if(effect_res_source.size > 0){
                        val effect_file_name = FileUtils.getFileNameFromPath(effect_res_source[0])
                        ps.particleState.addResIdFileName((effect_res_id as Long),effect_file_name)
                        AppLogger.log(getTag(),"resid:${effect_res_id},filename:${effect_file_name}")
                        files_to_zip.add(effect_res_source[0])
                    }
                }
            }

            val effect_mask_id =  ps.maskResIdParam.w()
            if((effect_mask_id as Long) > 0){
                val res = ps.layer.composition.getResourceManager().findResourceById(effect_mask_id as Long)
                if(res != null){
                    val cs = res.resource.getSource()
                    val effect_mask_source = cs.copyTo(pack_state_dir)
                    if(effect_mask_source.size > 0){
                        val mask_file_name = FileUtils.getFileNameFromPath(effect_mask_source[0])
                        ps.particleState.addResIdFileName((effect_mask_id as Long),mask_file_name)
                        AppLogger.log(getTag(),"mask id:${effect_mask_id},filename:${mask_file_name}")
                        files_to_zip.add(effect_mask_source[0])
                    }
                }
            }

            // check emitter type
            var meshInfo:MeshInfo?=null
            // A mesh is considered only for sphere emitters. This matches the sphere-only branch
            // in loadStateFromDir.
            if(ps.isEmitterSphereType()){
                meshInfo = ps.meshInfoParam.w()
            }
            var preview_uri:String?=null
            var pack_model_uri:String?=null
            // An asset mesh is not copied. pack_model_uri then stays null, so the item gets no
            // mesh hints and the preview render reads the mesh from the state instead.
            if(meshInfo != null && !FileUtils.isAssetsUri(meshInfo.uri)){
                pack_model_uri = meshInfo.uri
                val src_model_path = ps.layer.composition.toAbsolutePath(meshInfo.uri)
                if(FileUtils.isReadableFile(src_model_path)){
                    val dst_model_path = FileUtils.combinePath(pack_state_dir,FileUtils.getFileNameFromPath(meshInfo.uri))
                    FileUtils.copyFile(src_model_path,dst_model_path)
                    files_to_zip.add(dst_model_path)
                    preview_uri = null
                    // preview_uri is set only when the preview file is readable and has been
                    // copied, so the render and the item never point at a missing preview.
                    if(meshInfo.previewUri.isNotEmpty()){
                        val preview_path = ps.layer.composition.toAbsolutePath(meshInfo.previewUri)
                        if(FileUtils.isReadableFile(preview_path)){
                            val dst_preview = FileUtils.combinePath(pack_state_dir,FileUtils.getFileNameFromPath(meshInfo.previewUri))
                            FileUtils.copyFile(preview_path,dst_preview)
                            files_to_zip.add(dst_preview)
                            preview_uri = meshInfo.previewUri
                        }
                    }
                }
            }

            val state_path = FileUtils.combinePath(pack_state_dir,STATE_FILE_NAME)
            // The state is saved only after both addResIdFileName calls, so the mapping is in
            // place before it is serialized.
            FileUtils.writeTextToFile(state_path,RustNatives.encryptStr(ps.saveToJson()))
            files_to_zip.add(state_path)

            //render preview
            val rendered_preview_path = FileUtils.addAeExt(FileUtils.combinePath(dst_dir,"preview.webp"))
            // This render reloads the staged folder through loadStateFromDir. Passing
            // pack_model_uri makes that load look for the model by file name in tmppack, where it
            // was just copied. The preview is written to dst_dir, outside tmppack, so the scan
            // never sees it. Only progress and error callbacks are forwarded.
            if(renderToFile(pack_state_dir,800,800,cancelToken,rendered_preview_path,pack_model_uri,preview_uri,object:DownloadListener{
                override fun onBegin() {
                }

                override fun onProgress(curr: Long, total: Long) {
                    progress?.onProgress(curr,total)
                }

                override fun onError(error:String?) {
                    progress?.onError(error)
                }

                override fun onFinish() {
                }
            })){
                files_to_zip.add(rendered_preview_path)

                // The false flag is passed through unchanged. The archive uses the same password
                // that unpackToResource uses.
                val zipout = ZipUtils.zipFiles(files_to_zip, zip_dst_path, false, RustNatives.getZipPassword())
                AppLogger.log(getTag(),"pack particle zip files:${files_to_zip.joinToString()},dst:$zipout")
                item.dataUri = zip_dst_path
                item.resId = md5
                // Sizes are truncated to Int.
                item.dataFileSize = FileUtils.getAvailableSize(zip_dst_path).toInt()
                item.previewUri = rendered_preview_path
                item.previewFileSize = FileUtils.getAvailableSize(rendered_preview_path).toInt()
                item.minVersion = kParticleMinV
                if(pack_model_uri != null){
                    item.setOtherData("mesh_uri",pack_model_uri)
                    if(preview_uri != null){
                        item.setOtherData("mesh_preview",preview_uri)
                    }
                }
                // Only the staging folder is removed. The zip and the preview stay in dst_dir, and
                // the item refers to them.
                FileUtils.deleteDirPath(pack_state_dir,true)
                return item
            }else{
                FileUtils.deleteDirPath(dst_dir,true)
                return null
            }
        }catch (e:Exception){
            AppLogger.error(getTag(),e)
            progress?.onError(e.message)
            FileUtils.deleteDirPath(dst_dir,true)
            return null
        }

    }

    /**
     * Produces a shareable .aepd path. Remote items give null, and an already packed item returns
     * its own path. For a state.bin item, every child of its folder is zipped into the shared
     * folder under the item's title, so an item titled "Snow" becomes Snow.aepd.
     */
    fun packToUrl(item:AECommonResource):String?{
        AppLogger.log(getTag(),"start to pack to url:${item.dataUri}")
        if(FileUtils.isHttpUrl(item.dataUri)){
            AppLogger.log(getTag(),"remote url not support pack")
            return null
        }else if( FileUtils.getFileExt(item.dataUri) == ParticleSystemBuilder.PACK_EXT ){
            AppLogger.log(getTag(),"already pack,directly return :${item.dataUri}")
            return item.dataUri
        }else if( FileUtils.getFileExt(item.dataUri) == ParticleSystemBuilder.STATE_EXT ){
            val dir = FileUtils.getParentDirPath(item.dataUri)
            val all_files = FileUtils.listChildPaths(dir)
            AppLogger.log(getTag(),"all files to zip to pack:${all_files.joinToString()}")
            // A null or empty title falls back to "particle".
            val title = if( item.title != null && item.title!!.isNotEmpty() ) item.title else "particle"
            val zip_name = FileUtils.getSharedFile("${title}.${ParticleSystemBuilder.PACK_EXT}")
            // A null result from zipFiles is taken as failure.
            if (ZipUtils.zipFiles(all_files,zip_name, false, RustNatives.getZipPassword()) == null) return null
            AppLogger.log(getTag(),"pack to zip:${zip_name}")
            return zip_name
        }else{
            AppLogger.log(getTag(),"ext:${FileUtils.getFileExt(item.dataUri)} not support to pack")
        }
        return null
    }


    /**
     * Unpacks an archive into a unique work folder named after the archive title and loads its
     * state into the composition. The steps match loadStateFromDir. The work folder is deleted on
     * every exit, including success, so only files copied out of it remain.
     */
    fun unpackStateFromFile(composition: LottieComposition,fullpath:String,pwd:String):ParticleSystemState?{
        val title = FileUtils.getFileNameWithoutExtension(fullpath)
        val workDir = FileUtils.createUniqueSubDir(FileUtils.getParticlesDir(),title)
        var from_url = false
        var p = fullpath
        AppLogger.log(getTag(),"start to unpack particle:${fullpath}")
        val resmanager = composition.getResourceManager()
        try{
            // Any scheme other than FILE is treated as remote. The stream opened on the next line
            // is copied to p.zip in workDir, and that copy is what gets unzipped.
            if (ImageDownloader.Scheme.ofUri(fullpath) !== ImageDownloader.Scheme.FILE) {
                val imgStream = a_2.c(fullpath, null)
                p = FileUtils.combinePath(workDir,"p.zip")
                imgStream.use { input ->
                    FileOutputStream(p).use { output ->
                        FileUtils.copyStream(input, output)
                    }
                }
                from_url = true
            }
        }catch (e:Exception){
            AppLogger.error(getTag(),e)
            FileUtils.deleteDirPath(workDir,true)
            return null
        }

        try{
            val subDir = FileUtils.getOrCreateSubDir(workDir,"unzip")
            val files = ZipUtils.unzipFiles(p, subDir, pwd)
            if(from_url){
                // The downloaded copy is removed as soon as it has been unzipped.
                FileUtils.deleteFile(p)
            }
            if( files == null || files.size < 1 ){
                AppLogger.log(getTag(),"unzip file is empty")
                FileUtils.deleteDirPath(workDir,true)
                return null
            }
            val name2path = mutableMapOf<String,String>()
            var state:ParticleSystemState?=null
            for( f in files){
                val pp = f.absolutePath
                if(FileUtils.getFileExt(pp) == STATE_EXT){
                    var state_json = RustNatives.decryptStr(FileUtils.readUrlTextUtf8(pp))
                    if(state_json.length < 1){
                        AppLogger.log(getTag(),"failed to decrypt str")
                        FileUtils.deleteDirPath(workDir,true)
                        return null
                    }
                    state = ParticleSystem.loadParticleState(state_json.toString())
                    if(state == null){
                        AppLogger.log(getTag(),"failed to get obj from json")
                        FileUtils.deleteDirPath(workDir,true)
                        return null
                    }
                }else{
                    name2path[FileUtils.getFileNameFromPath(pp)] = pp
                }
            }
            if(state == null){
                AppLogger.log(getTag(),"failed to decode particle state")
                FileUtils.deleteDirPath(workDir,true)
                return null
            }
            //add resource to composition
            for( pair in state.resid2filename){
                val item_path = name2path[pair.second]
                if(item_path != null && item_path.isNotEmpty()){
                    // Unlike loadStateFromDir, a resource is registered here only when its pair
                    // matches resourceId or maskResId.
                    if (state.resourceId == pair.first) {
                        val res = resmanager.getOrCreateResource(item_path)
                        AppLogger.log(getTag(),"change filename:${item_path} resid from :${state.resourceId} to ${res.id}")
                        state.resourceId = res.id
                    } else if (state.maskResId == pair.first) {
                        val res = resmanager.getOrCreateResource(item_path)
                        AppLogger.log(getTag(),"change filename:${item_path} mask id from :${state.maskResId} to ${res.id}")
                        state.maskResId = res.id
                    }
                }else{
                    AppLogger.log(getTag(),"failed to find filename:${title} for res id:${pair.first}")
                }
            }

            val model_path = state.meshInfo?.uri
            val model_preview_path = state.meshInfo?.previewUri
            // Unlike loadStateFromDir, the mesh is handled whatever the emitter type is, whenever
            // meshInfo has a non-asset uri. The model is looked up by file name in the unzip
            // folder. If it is missing, meshInfo is left as stored.
            if(model_path != null && !FileUtils.isAssetsUri(model_path)){
                val file_name = FileUtils.getFileNameFromPath(model_path)
                val dst_model_path = FileUtils.combinePath(subDir,file_name)
                val bfileValid = FileUtils.isReadableFile(dst_model_path)
                AppLogger.log(getTag(),"model ${dst_model_path} exists:${bfileValid}")
                if(bfileValid){
                    val dst_path = composition.getModelPath(file_name)
                    val dst_rel = composition.deconstructToRelPath(dst_path)
                    if (!FileUtils.isReadableFile(dst_path)) {
                        FileUtils.copyFile(dst_model_path, dst_path)
                    }
                    AppLogger.log(getTag(),"move model to dstpath:$dst_path")
                    var dst_preview_rel = ""
                    if (model_preview_path == null || model_preview_path.isEmpty() ) {
                        AppLogger.log(getTag(),"null model preview ")
                    } else {
                        val dst_preview = FileUtils.combinePath(subDir,FileUtils.getFileNameFromPath(model_preview_path))
                        if(FileUtils.isReadableFile(dst_preview)) {
                            AppLogger.log(getTag(),"move model preview to dstpath:$dst_preview")
                            // The copied preview is named from Md5Utils.getMd5 of the unzipped
                            // preview plus that file's extension, with addAeExt applied.
                            val dst_preview_file = FileUtils.addAeExt(composition.getModelPath("${Md5Utils.getMd5(dst_preview, true)}.${FileUtils.getFileExt(dst_preview)}"))
                            if (!FileUtils.isReadableFile(dst_preview_file)) {
                                FileUtils.copyFile(dst_preview, dst_preview_file)
                            }
                            dst_preview_rel = composition.deconstructToRelPath(dst_preview_file)
                        }else{
                            AppLogger.log(getTag(),"mesh preview not exists,${dst_preview}")
                        }
                    }
                    state.meshInfo = MeshInfo(dst_rel, dst_preview_rel, state.meshInfo?.title ?: "")
                }else{
                    AppLogger.log(getTag(),"mesh info is invalid,model not exist")
                }
            }
            // Deleting the work folder here is safe only because the mesh files were copied into
            // the model folder first.
            FileUtils.deleteDirPath(workDir,true)
            return state

        }catch (e:Exception){
            AppLogger.error(getTag(),e)
            FileUtils.deleteDirPath(workDir,true)
        }
        return null
    }


    //解压aepd到libary目录
    @Throws(FileUtils.CreateDirectoryException::class)
    fun unpackToResource(fullpath:String):AECommonResource?{
        AppLogger.log(getTag(),"start to unpack particle:${fullpath}")
        val md5 = Md5Utils.generateUuidMd5()
        val dst_dir = FileUtils.createUniqueDir(FileUtils.getParticlesDir(),md5)
        val res = AECommonResource()
        res.resType = SearchLauncher.particleType
        res.resId = md5
        res.title = FileUtils.getFileNameWithoutExtension(fullpath)
        try{
            val pwd = RustNatives.getZipPassword()
            // This uses the fixed zip password rather than a caller-supplied one. An empty result
            // counts as failure, and the new folder is removed.
            if (ZipUtils.unzipFile(fullpath, dst_dir, pwd).isNotEmpty()) {
                val preview_path = FileUtils.addAeExt(FileUtils.combinePath(dst_dir, "preview.webp"))
                if (FileUtils.isReadableFile(preview_path)) {
                    // previewUri is set only when preview.webp is readable.
                    res.previewUri = preview_path
                }
                res.previewFileSize = FileUtils.getAvailableSize(preview_path).toInt()
                res.dataUri = FileUtils.combinePath(dst_dir, ParticleSystemBuilder.STATE_FILE_NAME)
                res.minVersion = kParticleMinV
            }else{
                AppLogger.log(getTag(),"failed to unzip $fullpath,dst:${dst_dir}")
                FileUtils.deleteDirPath(dst_dir,true)
                return null
            }
            return res
        }catch (e:Exception){
            AppLogger.error(getTag(),e)
            FileUtils.deleteDirPath(dst_dir,true)
            return null
        }

    }
}
