/*
 * Keeps a registry of ManagedResource entries for one work directory, keyed by Long ID in a
 * LongSparseArray, and builds the RenderData behind each entry from files, media lists, audio
 * clips, colors or precomps. Incoming files are copied into the res directory under an MD5-based
 * name, so identical content ends up in one file. Construction loads the modified save file, or
 * copies the main save file over it when that fails. Mutating methods then call markChanged, which
 * restarts a 100 ms timer that writes the modified file; save, forceSave and exportTo carry that
 * state into the main file or another directory. resLock guards the map and change counter,
 * fileLock guards writes to the save files, and md5Lock guards copies into res.
 */
package layout.ae.resourcemanage.mode

import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.LongSparseArray

import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.yb
import com.elrirel.AppContext
import com.elrirel.callback.Consumer
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.mode.ModeManager
import com.elrirel.utils.CollectionUtils
import com.elrirel.utils.FileUtils
import com.elrirel.utils.JsonUtils
import com.elrirel.utils.ListenerList
import com.elrirel.utils.MediaUtils
import app.util2.Md5Utils
import com.elrirel.utils.MyLog
import com.elrirel.utils.PermissionUtils
import com.elrirel.utils.TaskRunner
import com.elrirel.videos.MyVideoFormat

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlin.Pair

import layout.album.LayerStore
import app.data.Model3DLayer as Animatable3DModel
import layout.engine.model.TextureLayerBinding

/**
 * 工作目录下的资源管理器。所有合成共用同一个资源目录
 * 所有资源添加到画布时，需要通过此类
 */
class AEResourceManage(private val workDir: String,
                       private val releaseOnRemove:Boolean/*是否在删除时释放资源*/) {
    /**
     * Composition size, restored by loadResources and written into every save; createDefaultRender
     * also uses it to size the gray fallback.
     */
    private var compWidth: Int = 0
    private var compHeight: Int = 0

    /**
     * Changes since the last write. saveResources and forceSave skip writing while it is zero
     * unless forced. They and exportResources reset it to zero under resLock.
     */
    @Volatile
    private var changeCount: Int = 0
    /**
     * Pending delayed save. markChanged cancels and replaces it, so a burst of changes ends in a
     * single write.
     */
    private var saveTimer:Timer?=null
    /**
     * Shared gray ColorRender that createRender returns for unknown types and failures. It is
     * created on first need and reused after that, so it keeps the composition size of that first
     * use.
     */
    private var defaultRender: RenderData? = null
    /**
     * Held around the copy into resDir in copyToResDir, so two imports of the same content do not
     * copy into one target at once.
     */
    private val md5Lock = Any() //md5验证锁
    /**
     * Held while the modified and main save files are written or copied onto each other.
     */
    private val fileLock = Any() //文件操作锁

    //ID  res根据ID索引资源
    private val resources = LongSparseArray<ManagedResource>()
    /**
     * Guards resources and changeCount. getResLock exposes it, and the Timer task takes it as
     * well.
     */
    private val resLock = Any() //资源锁
    private val layerStore = LayerStore()
    /**
     * Listeners that receive getAverageProgress values from refreshPrecompAsync, on the TaskRunner
     * task rather than on the caller's thread.
     */
    private val callbacks = ListenerList<Consumer<Int>>()

    //保存路径
    private val mainSavePath = ResourceHelper.mainPathOf(workDir)
    /**
     * Working copy of the resource JSON. Delayed saves only write here; save and forceSave move
     * its content into mainSavePath.
     */
    private val modifiedSavePath = ResourceHelper.modifiedPathOf(workDir)
    /**
     * Imported files live here. Any path that starts with this string counts as already imported,
     * see isInResDir.
     */
    private val resDir = FileUtils.combineDir(workDir, "res") //资源保存目录

    /**
     * ResourceHelper.attach runs before anything is loaded. Loaded entries go through
     * attachResource, which calls markChanged, so a successful load schedules a write of the
     * modified file shortly after construction.
     */
    init {
        ResourceHelper.attach(this)//关联资源管理类
        // The modified file is preferred, so edits that were not yet promoted to main survive a
        // restart.
        val hasLoadModified = if(FileUtils.fileExists(modifiedSavePath)) {
            if(loadResources(modifiedSavePath)){
                MyLog.log(ResourceHelper.tag(),"use modified res path,"+modifiedSavePath)
                true
            }
            else{
                MyLog.log(ResourceHelper.tag(),"failed to load from modified save path:"+modifiedSavePath+",try main:"+mainSavePath)
                false
            }
        }
        else{
            false
        }
        // Reached when there is no modified file or it failed to load. Copying main over modified
        // replaces the unloadable file. When neither file exists the manager starts empty.
        if(!hasLoadModified){
            if (FileUtils.fileExists(mainSavePath)) {
                //存在最终的路径
                FileUtils.copyFile(mainSavePath,modifiedSavePath)
                if(!loadResources(modifiedSavePath)){
                    MyLog.log(ResourceHelper.tag(), "failed to load res from main save path:" + mainSavePath)
                }
                else{
                    MyLog.log(ResourceHelper.tag(),"use save res path,"+mainSavePath)
                }
            } else {
                //新建，不用加载资源
                MyLog.log(ResourceHelper.tag(), "file not exist,maybe new created")
            }
        }
    }

    /**
     * Cancels the pending save without running it. It is only called from markChanged, with
     * resLock held.
     */
    private fun cancelTimer(){
        if(saveTimer!=null){
            saveTimer?.cancel()
            saveTimer = null
        }
    }
    /**
     * Each call starts a new Timer. Its task runs once after 100 ms, clears saveTimer under
     * resLock, then calls saveResources(false) outside the lock. That call writes only if
     * changeCount is still above zero.
     */
    private fun scheduleSave(){
        saveTimer = Timer().apply {
            schedule(object:TimerTask(){
                override fun run() {
                    synchronized(resLock) {
                        saveTimer = null
                    }
                    saveResources(false)
                }
            },100)
        }
    }
    /**
     * 加载所有资源
     * @param path 资源保存的路径
     */
    private fun loadResources(path: String):Boolean {
        // The map is cleared first, so a failed attempt leaves it empty before init tries the next
        // file. A missing, empty or unparseable file gives false. Entries that fail on their own
        // are logged and skipped, so a partial load still returns true.
        try {
            resources.clear()
            if (!FileUtils.fileExists(path)) {
                //文件不存在，认为是新建的
                return false
            } else {
                val json = FileUtils.readFileToString(path, "UTF-8")
                // An empty file is thrown into the outer catch, which makes the whole load count
                // as failed.
                if (json == null || json.length < 1) {
                    throw Exception("data lis null")
                } else {
                    val resState: CalviVoState =
                        JsonUtils.fromJson(json, CalviVoState::class.java)
                            ?: throw Exception("failed to parse resource data")
                    //解析所有资源状态
                    for (resstate in resState.getResstates()) {
                        if (resstate != null) {
                            try {
                                //创建资源
                                val res = createResource(resstate)
                                if (res != null) {
                                    attachResource(res)
                                }
                            } catch (e: Exception) {
                                MyLog.log(ResourceHelper.tag(),
                                    "failed to create resource for id:${resstate.getId()}"
                                )
                                MyLog.error(ResourceHelper.tag(), e)
                            }
                        }
                    }
                    // The composition size comes from the same file and overwrites the current
                    // value.
                    compWidth = resState.getCompWidth()
                    compHeight = resState.getCompHeight()
                }
            }
        } catch (e: Exception) {
            MyLog.log(ResourceHelper.tag(), "failed to load resource from path:$path")
            MyLog.error(ResourceHelper.tag(), e)
            return false
        }
        return true
    }

    /**
     * 移除没有使用的资源
     * 原理：
     * 1.如果资源有被某个图层使用，跳过
     * 2.如果上面的全部判断通过，且资源没有被使用，直接删除
     */
    private fun removeUnusedResources(){
        // Splits the map into resources that are removable and unused, and all the rest. The first
        // group is dropped. A dropped resource's files are deleted only when no kept resource
        // answers usesFile for any of them. Example: if B is kept and uses x.mp4, dropping A that
        // lists x.mp4 keeps x.mp4. Two dropped resources sharing a file are not checked against
        // each other.
        synchronized(resLock) {
            val unusedRes = ArrayList<ManagedResource>()
            val usedRes = ArrayList<ManagedResource>()
            for (index in 0 until resources.size()) {
                val value = resources.valueAt(index)
                if (value.isRemovable()&&!value.isUsed()) {
                    unusedRes.add(value)
                } else {
                    usedRes.add(value)
                }
            }
            if (unusedRes.size > 0) {
                MyLog.log(ResourceHelper.tag(), "start to remove no used resources")
                for (res in unusedRes) {
                    // Removal from the map happens before the file check, so it is dropped even
                    // when its files stay on disk.
                    resources.remove(res.getId())
                    //使用此资源的文件列表
                    val resFiles = res.getResource().getRenderHolder().getRender().getFiles(this)
                    // A resource whose render lists no files is only dropped from the map.
                    if (resFiles.size > 0) {
                        var used_by_other_res = false
                        for (resfile in resFiles) {
                            var findIndex = usedRes.indexOfFirst {
                                it.getResource().usesFile(resfile, this)
                            }
                            if (findIndex >= 0) {
                                //有被其他res使用的，就不删除文件了
                                used_by_other_res = true
                                break
                            }
                        }
                        if (!used_by_other_res) {
                            //不需要再用，删除源文件
                            MyLog.log(ResourceHelper.tag(),
                                "start to delete res name:" + res.getName()+",resid:"+res.getId())
                            res.getResource().getRenderHolder().getRender().deleteFiles(this)
                        } else {
                            MyLog.log(ResourceHelper.tag(), "some resources is used by other res,so cannot delete its files")
                        }
                    }//end if
                }
                //资源发生改变
                markChanged()
            }//end if
        }
    }

    /**
     * 根据类型创建渲染资源
     * type: 1 颜色, 2 图片, 3 媒体列表, 4 音频, 5 前合成, 6 视频
     */
    fun createRender(type:Int,data:String): RenderData {
        // The image, video, media-list and audio types pass their stored paths through resolveUri.
        // That call may copy the file into resDir or rewrite the path onto resDir before the
        // render is built.
        try {
            // Example: type 2 with valid JSON yields an ImageRender whose uri is resolved. Type 7
            // yields the shared gray default. Type 6 with unparseable JSON also yields the
            // default, through the catch.
            return when (type) {
                2 -> {
                    val resData = JsonUtils.fromJson(data, AEImageResourceState::class.java)
                    resData.setUri(resolveUri(resData.getUri()))
                    ImageRender(resData)
                }
                6 -> {
                    val videoData = JsonUtils.fromJson(data, AEVideoResourceState::class.java)
                    videoData.setUri(resolveUri(videoData.getUri()))
                    VideoRender(videoData)
                }
                1 -> {
                    val resData = JsonUtils.fromJson(data, AEColorState::class.java)
                    ColorRender(resData)
                }
                3->{
                    val mediaData = JsonUtils.fromJson(data, AEMediaListState::class.java)
                    for(item in mediaData.getMediaList()){
                        item.mRawVideoPath = resolveUri(item.mRawVideoPath)
                    }
                    MediaListRender(mediaData)
                }
                4 -> {
                    val audioData = JsonUtils.fromJson(data, AEAudioState::class.java)
                    audioData.setUri(resolveUri(audioData.getUri()))
                    AudioRender(audioData)
                }
                5 -> {
                    val resData = JsonUtils.fromJson(data, AEPrecompResourceState::class.java)
                    PrecompRender(resData)
                }
                else->{
                    //未知类型，使用默认的灰色render
                    defaultRender ?: createDefaultRender(Color.GRAY).also {
                        defaultRender = it
                    }
                }
            }
        } catch (e: Exception) {
            MyLog.log(ResourceHelper.tag(), "failed to create $type render ,use default")
            MyLog.error(ResourceHelper.tag(), e)
            // Every other type's failure is swallowed here and returns the gray default.
            if(type==4) {
                //音频的创建统一在外部控制
                throw e
            }
            //创建出错，使用默认的图像表示
            return defaultRender ?: createDefaultRender(Color.GRAY).also {
                defaultRender = it
            }
        }
    }
    /**
     * 根据保存的状态创建资源
     */
    fun createResource(state: AEResourceState): Resource? {
        // The render is built first because its size fills in missing output sizes. A stored width
        // or height of zero or less is replaced on the state object itself. For example, out width
        // 0 and a 1280-wide render give 1280.
        val render = createRender(state.getType(), state.getRenderData())
        if (state.getOut_with() <= 0) {
            state.setOut_with(render.getWidth())
        }
        if (state.getOut_height() <= 0) {
            state.setOut_height(render.getHeight())
        }
        return ResourceData(state, render, this)
    }
    fun createDefaultRender(bg: Int):RenderData{
        // This is a new ColorRender at the current composition size. It is not the cached
        // defaultRender.
        return ColorRender(bg, compWidth, compHeight)
    }
    /**
     * 创建一个媒体列表渲染资源
     */
    fun createMediaListRender(mediaList:List<VideoToGifItem>):RenderData{
        // The name comes from the first item's file name, or is empty for an empty list.
        val name = if(mediaList.isNotEmpty()) FileUtils.getFileName(mediaList[0].getmVideoPath())
        else ""
        return MediaListRender(mediaList, name)
    }
    /**
     * 创建视频渲染资源
     * @param uri 原始路径
     * @param fileext 扩展名
     */
    fun createFileRender(uri:String, fileext:String, autoScale:Boolean, withMusic:Boolean = false): RenderData {
        val name = FileUtils.getFileName(uri)
        // The file name of uri becomes the render name. Callers such as createFromFile pass a path
        // that was already imported.
        return VideoRender(name, uri, autoScale, fileext, withMusic)
    }
    /**
     * 创建音频渲染资源
     */
    fun createAudioRender(uri:String,name:String,fileext:String,startTimeInMs:Long,endTimeInMs:Long/*播放结束的时间*/):RenderData{
        return AudioRender(uri,name,fileext,startTimeInMs,endTimeInMs)
    }
    /**
     * 创建图片资源
     * 如果文件不在资源管理类中，需要先调用importXXX
     */
    fun createImageRender(uri:String,fileext:String): RenderData {
        val name = FileUtils.getFileName(uri)
        return ImageRender(uri,name,fileext)
    }

    /**
     * 创建颜色渲染资源
     * name 名字
     * color : 颜色值
     * width 宽度
     * height 高度
     */
    fun createColorRender(name:String, color:Int, width:Int, height:Int): RenderData {
        val colorRender = ColorRender(color, width, height)
        colorRender.setName(name)
        return colorRender
    }
    /**
     * 创建前合成渲染资源
     */
    fun createPrecompRender(compMode: yb): RenderData{
        // Values are read from compMode once, and the last one is rounded with Math.round. Later
        // changes reach the render only through updatePrecompState and PrecompRender.update.
        val size = compMode.u2()
        return PrecompRender(
            compMode.U2(), compMode.l2().toInt(), compMode.Zb(),
            size.width, size.height, compMode.k2(), Math.round(compMode.Fc())
        )
    }

    /**
     * 从多媒体构造一个视频渲染对象，如果只有一张图片；则创建一个ImageRender
     */
    fun createMediaRender(medias: List<VideoToGifItem>): RenderData {
        //取第一个媒体的扩展名
        val fileext = FileUtils.getFileExt(medias[0].getmVideoPath())
        // Each item's mRawVideoPath is set to the path returned by importPath, which mutates the
        // caller's items. The extension comes from the first item, and an empty list fails on
        // medias[0].
        medias.forEach {
            //导入到资源目录，并记录导入后的路径
            val path = it.getmVideoPath()
            it.mRawVideoPath = importPath(path)
        }
        // A single item flagged isImages becomes an ImageRender of the path from getmVideoPath.
        // Everything else, including a single video, becomes a MediaListRender.
        return if (medias.size == 1 && medias[0].isImages) {
            //单视频图片
            val path = medias[0].getmVideoPath()

            createImageRender(path, fileext)
        } else {
            createMediaListRender(medias)
        }
    }

    /**
     * Stores what srcres.duplicate() returns, wrapped and keyed by that object's ID. An existing
     * entry with the same ID is replaced.
     */
    fun addResource(srcres:ResourceData) : ManagedResource {
        synchronized(resLock) {
            val res = srcres.duplicate()
            val r2 = ManagedResource(res.getId(), res)
            resources.put(res.getId(), r2)
            //资源变化触发一次资源保存
            markChanged()
            // markChanged has just raised changeCount, so this writes the modified file at once.
            // The timer it scheduled then finds changeCount at zero and writes nothing unless more
            // changes come.
            saveResources(false)
            return r2
        }
    }
    /**
     * 删除资源
     */
    fun removeResource(res: Resource) {
        // release is called only when releaseOnRemove is set. Files in resDir are left on disk,
        // because removeUnusedResources only deletes files of resources still in the map.
        synchronized(resLock) {
            if(releaseOnRemove) {
                //释放资源,比如关闭文件流
                res.release()
            }
            resources.remove(res.getId())
            markChanged()
        }
    }
    /**
     * 根据ID获取资源，如果不存在返回null
     */
    fun getResourceById(id: Long): ManagedResource?{
        // Returns null for an unknown ID.
        synchronized(resLock) {
            return resources.get(id)
        }
    }

    /**
     * 根据路径查找资源
     */
    fun findResourceByUrl(url: String):ManagedResource?{
        // Compares getUrl by string equality and returns the first match in ascending ID order,
        // the order LongSparseArray keeps its keys in.
        synchronized(resLock) {
            for (index in 0 until resources.size()) {
                if (resources.valueAt(index).getUrl() == url) {
                    return resources.valueAt(index)
                }
            }
            return null
        }
    }

    /**
     * 异步通知所有回调当前的平均进度
     */
     fun refreshPrecompAsync() {
        // Progress is computed on the calling thread under resLock. Only the dispatch to listeners
        // runs through TaskRunner.
        val progress = getAverageProgress()
        TaskRunner.runAsync {
            getCallbacks().dispatch { it.doAction(progress) }
        }
    }
    /**
     * 对资源依次调用callback，遇到返回false时停止，返回此前返回true的次数
     */
    fun countMatching(callback: (ManagedResource) -> Boolean): Int {
        // Iterates in ascending ID order, and the callback runs while resLock is held. Example:
        // results true, true, false, true give 2. Callers that only want a full loop always return
        // true.
        var count = 0
        synchronized(resLock) {
            for (index in 0 until resources.size()) {
                if (callback(resources.valueAt(index))) {
                    count++
                } else {
                    break
                }
            }
        }
        return count
    }

    /**
     * 获取相对路径
     * 对于某一个资源，旧的资源可能在不同的工作目录下，但其后缀名字是不应变的。都表示res/xxx.xxx
     */
    fun getResPath(filename:String):String{
        // Builds the relative form only. It neither checks that the file exists nor joins it with
        // workDir.
        return "res/$filename"
    }
    /**
     * 获取所有资源（按ID排序）
     */
    fun getResources(): List<ManagedResource> {
        // Returns a new list, so later map changes do not affect it. The resources inside it are
        // the live objects.
        val list = ArrayList<ManagedResource>()
        synchronized(resLock) {
            for (i in 0 until resources.size()) {
                list.add(resources.valueAt(i))
            }
            list.sortBy { it.getId() }
        }
        return list
    }

    /**
     * 获取所有的资源的状态对象（按ID排序）
     */
    fun getResourceStates(): List<Resource> {
        // The list holds the live Resource objects wrapped by each entry, sorted by their own
        // getId.
        val list = ArrayList<Resource>()
        synchronized(resLock) {
            for (i in 0 until resources.size()) {
                list.add(resources.valueAt(i).getResource())
            }
            list.sortBy { it.getId() }
        }
        return list
    }

    //设置当前画面大小
    fun setCompSize(width: Int, height: Int) {
        // An unchanged size is ignored, so calling this repeatedly with the same size schedules no
        // save.
        if (compWidth != width || compHeight != height) {
            compWidth = width
            compHeight = height
            //发生了变化，标记修改
            markChanged()
        }
    }
    //标记资源已修改，并延迟保存
    fun markChanged(){
        // Restarting the timer on each call debounces saves. Ten calls 50 ms apart produce one
        // write, about 100 ms after the last call.
        synchronized(resLock) {
            changeCount++

            cancelTimer()
            scheduleSave()
        }
    }

    /**
     * The render is built outside the lock, and the map key is compMode.Ec(). Adding the same comp
     * again swaps the ResourceData inside the existing ManagedResource rather than creating a new
     * entry, so references to that wrapper stay valid.
     */
    fun addPrecomp(compMode: yb): ManagedResource {
        val precompRender = createPrecompRender(compMode)

        synchronized(resLock) {
            val res = ResourceData(
                this,
                compMode.Ec(),
                precompRender,
                precompRender.getWidth(),
                precompRender.getHeight()
            )
            // Neither branch writes immediately. Both rely on the delayed save started by
            // markChanged.
            return resources.get(compMode.Ec())?.let {
                //替换
                it.setResource(res)
                markChanged()
                it
            } ?: let {
                //添加
                val rec = ManagedResource(res)
                resources.put(res.getId(), rec)//资源都保存在ID里
                markChanged()
                rec
            }
        }
    }

    /**
     * 从文件创建资源
     */
    fun createFromFile(url: String,autoAdd:Boolean = false): ManagedResource {
        // The file is imported first, copied into resDir under its MD5 name. With autoAdd, the
        // lookup then matches by the imported path, so the same content picked from another
        // location returns the existing resource.
        val fileext = FileUtils.getFileExt(url)
        //在创建时大量文件拷贝
        val absPath = importPath(url)

        if(autoAdd){
            findResourceByUrl(absPath)?.also {
                return it
            }
        }

        val render: RenderData
        // The type is detected from the original url, while the render points at absPath. A
        // MyVideoFormat result of 0 gives an image render. Otherwise 3 turns on auto scaling and
        // anything other than 1 keeps audio, so 2 means no scaling with audio. Audio extensions
        // use the file render with both flags on.
        if (MediaUtils.isVideoFile(url)) {
            //视频
            val videoFormat = MyVideoFormat.detectFormat(url)
            if (videoFormat == 0) {
                render = createImageRender(absPath, fileext)
            } else {
                val needAutoScale = videoFormat == 3
                val needAudio = videoFormat != 1
                render = createFileRender(absPath, fileext, needAutoScale, needAudio)
            }
        } else if (MediaUtils.isAudioExt(fileext)) {
            //音频
            render = createFileRender(absPath, fileext, true, true)
        } else {
            //图片
            render = createImageRender(absPath,fileext)
        }
        // The ID from getNextId is taken and put inside one resLock block, so a concurrent create
        // cannot take the same value in between.
        synchronized(resLock) {
            val name = FileUtils.getFileName(url)
            render.setName(name)
            //创建资源，这时候确定ID
            val res = ResourceData(this,
                getNextId(),
                render,
                render.getWidth(),
                render.getHeight())


            val rec = ManagedResource(res)
            resources.put(res.getId(), rec)
            markChanged()
            saveResources(false)
            return rec
        }
    }

    /**
     * 通过多媒体对象创建资源
     */
    fun createFromMedia(medias: List<VideoToGifItem>,isReplace:Boolean = false):ManagedResource {
        // Empty input throws before createMediaRender, which reads medias[0].
        if (medias.size < 1) {
            throw IllegalStateException("medias is empty for createmedia")
        }
        val name = FileUtils.getFileName(medias[0].getmVideoPath())

        // createMediaRender imports every item and rewrites its mRawVideoPath, even when isReplace
        // then returns an existing resource.
        val render = createMediaRender(medias)
        // With isReplace, a resource whose URL equals the new render's URI is returned. The render
        // just built is discarded and the name is not applied.
        if (isReplace) {
            findResourceByUrl(render.getUri())?.also {
                return it
            }
        }
        render.setName(name)
        //创建資源，这时候确定ID
        val res = ResourceData(
            this,
            getNextId(),
            render,
            render.getWidth(),
            render.getHeight()
        )

        val rec = ManagedResource(res)
        // The put, markChanged and the immediate save run together under resLock.
        synchronized(resLock) {
            resources.put(res.getId(), rec)
            markChanged()
            saveResources(false)
        }
        return rec
    }

    /**
     * 通过单个多媒体对象创建资源
     */
    fun createFromSingleMedia(media: VideoToGifItem): ManagedResource {
        // Wraps the single item in a list and takes the createFromMedia path without isReplace.
        val list = CollectionUtils.asList(media)
        return createFromMedia(list)
    }

    /**
     * 通过多个条目创建资源
     */
    fun createFromItems(medias: List<ItemIsStringOrVideo>): ManagedResource {
        // Each item is converted with toImageVideoToGifItem and then created as a new resource. No
        // existing resource is looked up.
        val list = medias.map { it.toImageVideoToGifItem() }
        return createFromMedia(list)
    }

    /**
     * 添加音频资源
     */
    fun addAudioResource(raw_uri: String, startTimeInMs: Long, endTimeInMs: Long, reuseExisting: Boolean = false): ManagedResource {
        // The start and end times go into the AudioRender only; the whole file is imported. With
        // reuseExisting, the lookup compares only the URL, so an entry with other times can be
        // returned.
        val name = FileUtils.getFileName(raw_uri)
        val fileext = FileUtils.getFileExt(raw_uri)
        val absPath = importPath(raw_uri)
        val render = createAudioRender(absPath, name, fileext, startTimeInMs, endTimeInMs)
        if (reuseExisting) {
            findResourceByUrl(render.getUri())?.also {
                return it
            }
        }
        synchronized(resLock) {
            render.setName(name)
            // Audio resources are registered with a size of 0×0.
            val res = ResourceData(this, getNextId(), render, 0, 0)
            val rec = ManagedResource(res)
            resources.put(res.getId(), rec)
            markChanged()
            saveResources(false)
            return rec
        }
    }

    /**
     * 添加纯色资源
     */
    fun addColorResource(color:Int,name: String,width:Int,height:Int): ManagedResource {
        // The ID, render and put happen under resLock, followed by an immediate save.
        synchronized(resLock) {
            val res = ResourceData(
                this,
                getNextId(),
                createColorRender(name, color, width, height),
                width,
                height
            )
            val resourceObject = ManagedResource(res.getId(), res)
            resources.put(res.getId(), resourceObject)
            markChanged()
            saveResources(false)
            return resourceObject
        }
    }

    fun getResDir():String{
        return resDir
    }
    fun getMainSavePath():String{
        return mainSavePath
    }
    fun getWorkDir():String{
        return workDir
    }
    fun isReleaseOnRemove(): Boolean {
        return releaseOnRemove
    }

    fun getCompWidth(): Int {
        return compWidth
    }

    fun getCompHeight(): Int {
        return compHeight
    }

    fun getLayerStore(): LayerStore {
        return layerStore
    }

    fun getResLock(): Any {
        return resLock
    }

    fun getModifiedSavePath(): String {
        return modifiedSavePath
    }

    fun getCallbacks(): ListenerList<Consumer<Int>> {
        return callbacks
    }

    /**
     * Replaces the reference without cancelling the timer it held before.
     */
    fun setSaveTimer(timer: Timer?) {
        saveTimer = timer
    }


    /**
     * 释放所有资源
     */
    fun refreshAllRes(){
        // Calls release on every entry but keeps all of them in the map and marks no change.
        synchronized(resLock){
            for(index in 0 until resources.size()){
                val res = resources.valueAt(index)
                res.getResource().release()
            }
        }
    }
    /**
     * 检查所有的资源的路径是否都在resdir下，只适合上传zip前使用
     * @throws IllegalStateException 资源文件不在资源目录或不存在
     */
    fun checkUploadable(){
        // Skips the entries removeUnusedResources would drop. Every file of the rest must start
        // with resDir and exist, and the first file that fails throws with its path in the
        // message.
        synchronized(resLock){
            for(i in 0 until resources.size()){
                val res = resources.valueAt(i)
                if(!res.isUsed()&&res.isRemovable()) {
                    MyLog.log(ResourceHelper.tag(),"res:${res.getName()} is not used,so can ignore")
                }
                else {
                    val resfiles = res.getResource().getRenderHolder().getRender().getFiles(this)
                    for (f in resfiles) {
                        if (!isInResDir(f) || !FileUtils.fileExists(f)) {
                            throw IllegalStateException("res:$f is not in resdir,so cannot upload")
                        }
                    }
                }
            }
        }
    }
    /**
     * 查找缺少文件的资源
     */
    fun findMissingFiles(): List<ManagedResource> {
        // Uses the same skip rule as checkUploadable. A resource is added once per missing file,
        // so one with two missing files appears twice.
        val missingRes = ArrayList<ManagedResource>()
        synchronized(resLock){
            for(i in 0 until resources.size()){
                val res = resources.valueAt(i)
                if(!res.isUsed()&&res.isRemovable()) {
                    continue
                }
                res.getResource().getRenderHolder().getRender().getFiles(this).forEach {
                    if (!FileUtils.fileExists(it)) {
                        missingRes.add(res)
                    }
                }
            }
        }
        return missingRes
    }

    /**
     * 前合成资源的平均进度，没有前合成时为100
     */
    fun getAverageProgress(): Int {
        // Integer mean over PrecompRender entries only. For example, progress 30 and 45 give 75 /
        // 2 = 37. With no precomps the result is 100.
        var count = 0
        var sum = 0
        synchronized(resLock) {
            for (index in 0 until resources.size()) {
                val value = resources.valueAt(index)
                if (value.getResource().getRenderHolder().getRender() is PrecompRender) {
                    sum += value.getResource().getProgress()
                    count++
                }
            }
        }

        return if(count==0){
            100
        }
        else{
            sum/count
        }
    }

    /**
     * 添加一个已经存在的资源
     */
    fun attachResource(res: Resource){
        // Anything that is not a ResourceData is logged and ignored. The key is the resource's own
        // ID, which replaces any entry already there.
        synchronized(resLock) {
            if (res is ResourceData) {
                resources.put(res.getId(), ManagedResource(res))
                markChanged()
            } else {
                MyLog.log(ResourceHelper.tag(), "res is not draw resource")
            }
        }
    }

    /**
     * 获取下一个新的资源ID
     */
    fun getNextId():Long{
        // Starts at the current time in ms and steps by 100 until the key is free. Example: at
        // time 1000 with 1000 and 1100 taken, it returns 1200. Nothing is reserved, so the caller
        // must put the entry before another call can take the same value.
        synchronized(resLock) {
            var newId = System.currentTimeMillis()
            while (resources[newId] != null) {
                newId += 100
            }
            return newId
        }
    }
    /**
     * 检查资源,修正资源在系统路径下的问题
     * 考虑到相对路径
     */
    fun resolveUri(uri: String): String {
        // The order of checks matters. An existing file goes through copyToResDir. A missing path
        // already under resDir is kept. A missing path containing /medias/ or /res/ is moved onto
        // resDir by file name, whether or not that file exists, so /x/medias/a.mp4 becomes resDir
        // plus a.mp4. Anything else is returned unchanged.
        if(TextUtils.isEmpty(uri)){
            return ""
        }
        if(FileUtils.fileExists(uri)){
            val absUri:String = copyToResDir(uri,false)
            if(absUri!=uri) {
                MyLog.log(ResourceHelper.tag(), "move resource from system dir to resource dir,system dir:$uri,newdir:$absUri")
            }
            return absUri
        }
        else if(uri.startsWith(resDir)){
            return uri
        }
        else if(uri.contains("/medias/")){
            //这种存在于media hub目录下
            val name = FileUtils.getFileName(uri)
            val adjusturi = FileUtils.combinePath(resDir, name)//真正在res下的路径
            MyLog.log(ResourceHelper.tag(), "try to adjust medias:$uri ,to res dir:$adjusturi")
            return adjusturi
        }else if(uri.contains("/res/")){
            //这种存在于res下
            val name = FileUtils.getFileName(uri)
            val adjusturi = FileUtils.combinePath(resDir, name)//真正在res下的路径
            return adjusturi
        }
        else{
            return uri
        }
    }

    /**
     * 判断是否在资源目录下
     */
    fun isInResDir(uri: String): Boolean {
        // A plain string prefix test, so a path only matches when written in the same absolute
        // form as resDir.
        return uri.startsWith(resDir)
    }

    /**
     * 根据原始路径与时间段生成资源目录下的目标路径
     */
    fun getClipPath(raw_uri: String, startTimeInMs: Long, endTimeInMs: Long, isAudio: Boolean): String {
        // The file name is the MD5 of raw_uri, start and end joined with underscores, for example
        // /a/b.mp3_0_5000, so the same clip always maps to the same file. Audio clips always get
        // the m4a extension.
        val key = raw_uri + "_" + startTimeInMs + "_" + endTimeInMs
        val ext = if (!isAudio) FileUtils.getFileExt(raw_uri) else "m4a"
        val fileName = Md5Utils.getStringMd5(key) + "." + ext
        return FileUtils.addAEExtForMedia(FileUtils.combinePath(resDir, fileName))
    }

    /**
     * Removes the entry and detaches its layers into a LayerSnapshot, returned as an opaque token
     * for restoreResource. Neither release nor file deletion happens here, whatever
     * releaseOnRemove says.
     */
    fun removeResourceLayers(res: ManagedResource): Any {
        synchronized(resLock) {
            resources.remove(res.getId())
            //保存，方便undo
            val token = LayerSnapshot().also {store->
                res.getLayers().forEach {
                    store.recordLayer(it)
                }
            }
            markChanged()
            return token
        }
    }

    /**
     * Puts the same ManagedResource back under its ID. A token that is not a LayerSnapshot is
     * ignored, and then only the map entry comes back.
     */
    fun restoreResource(res: ManagedResource,token:Any) {
        synchronized(resLock) {
            resources.put(res.getId(), res)
            //移除后的恢复
            (token as? LayerSnapshot)?.also {
                it.restoreLayers()
            }
            markChanged()
        }
    }

    /**
     * Holds what recordLayer captured so restoreLayers can reattach it. Layers with an F2() value
     * of zero or more are kept with that value, and layers passing R4() are kept with their
     * TextureLayerBinding.
     */
    class LayerSnapshot(
        //保存移除前的数据（绑定的层）
        private val removedLayers: ArrayList<Pair<Layer,Int>> = ArrayList(),
        private val textureLayers: ArrayList<Pair<Layer, TextureLayerBinding>> = ArrayList()
    ){
        /**
         * add(0, …) stores entries newest first, so restoreLayers reattaches plain layers in the
         * reverse of the recording order. A layer that is neither kind is only logged and cannot
         * be restored.
         */
        fun recordLayer(layer: Layer){
            val layerIndex = layer.F2()
            if(layerIndex>=0) {
                removedLayers.add(0, layer to layerIndex)
                layer.setMaskShapeAnimated(true)//暂时去掉
            }
            else{
                //纹理层
                if(layer.R4()){
                    val glmodel = layer.getMaskEntityKey()
                    // The binding is looked up on the model cast to Animatable3DModel. A layer
                    // without a binding is not recorded but still gets setMaskShapeAnimated(true).
                    val index = (glmodel.p1() as Animatable3DModel).findBinding(layer)
                    if (index != null) {
                        textureLayers.add(layer to index)
                        // Called here with 0 and null; restoreLayers calls it with 1 and the
                        // layer's timeline time.
                        index.update(glmodel, 0, null)
                    }
                    layer.setMaskShapeAnimated(true)//暂时去掉
                }
                else{
                    MyLog.log(ResourceHelper.tag(), "is not texture layer for addremove")
                }
            }
        }

        /**
         * Plain layers are restored first, then texture layers. The lists are not cleared, so a
         * second call repeats the same work.
         */
        fun restoreLayers(){
            //恢复后的组装
            removedLayers.forEach {
                //恢复最初的图层
                it.first.B1().Tc(it.first, it.second)
            }
            //恢复纹理层
            textureLayers.forEach {
                it.first.B1().Pa(it.first.toTimelineTime())
                it.second.update(it.first.getMaskEntityKey(), 1, it.first.toTimelineTime())
            }
        }
    }
    /**
     * 更新引用此前合成的渲染器的进度
     */
    fun updatePrecompProgress(compMode:yb) {
        // The lambda always returns true, so countMatching visits every resource. Progress is set
        // on each PrecompRender whose comp ID equals compMode.l2().toInt(), and no change is
        // marked.
        countMatching {
            val pre = it.getResource().getRenderHolder().getRender()
            if (pre is PrecompRender) {
                if (pre.getCompId() == compMode.l2().toInt()) {
                    pre.setProgress(compMode.Wb())
                }
            }
            true
        }
        refreshPrecompAsync()
    }
    /**
     * 修改引用此前合成的渲染器状态
     */
    fun updatePrecompState(compMode:yb) {
        // Matches the same way as updatePrecompProgress, but updates the render and refreshes its
        // resource. Afterwards it schedules a save and notifies listeners.
        countMatching {
            val pre = it.getResource().getRenderHolder().getRender()
            if (pre is PrecompRender) {
                if (pre.getCompId() == compMode.l2().toInt()) {
                    pre.update(compMode)
                    it.getResource().refresh()
                }
            }
            true
        }
        markChanged()
        refreshPrecompAsync()
    }
    /**
     * 复位所有被使用的资源
     */
    fun resetPrecomps(){
        // Resets every resource that is used or not removable, not only precomps.
        synchronized(resLock) {
            for (index in 0 until resources.size()) {
                val res = resources.valueAt(index)
                if(res.isUsed()||!res.isRemovable()) {
                    res.getResource().reset()
                }
            }
        }
    }
    /**
     * 导入uri,返回导入后的路径
     */
    @Throws(Exception::class)
    fun importUri(uri: Uri): String {
        // The copy is named by the MD5 of the bytes FileUtils.readBytes returns with a 10 MB
        // (10*1024*1024) limit. If that read returns null, the method returns an empty string and
        // copies nothing.
        var ext = FileUtils.getUriExt(AppContext.getContext(), uri)
        MyLog.log(ResourceHelper.tag(), "move uri ext:$ext,uri:$uri")

        val path = uri.getPath()
        val fis = AppContext.getContext().contentResolver.openInputStream(uri)
        val md5str:String = fis.use {
            val bts = FileUtils.readBytes(it,10*1024*1024) ?: return ""
            Md5Utils.getMD5(bts)
        }

        // Extension fallback: a path containing /video becomes mp4. Otherwise the stream is opened
        // again and the file header is sniffed.
        if (TextUtils.isEmpty(ext)) {
            //无法从表中查询原始类型，
            if (path!!.indexOf("/video") >= 0) {
                ext = "mp4"
            } else {
                //从文件头部判断类型
                AppContext.getContext().contentResolver.openInputStream(uri).use {
                    ext = MediaUtils.detectFileType(it)
                }
            }
        }

        // Without an extension the bare MD5 is used and addAEExtForMedia is skipped. The copy runs
        // every time, even when desFile already exists.
        var desFile = FileUtils.combinePath(resDir, if(!TextUtils.isEmpty(ext)) "$md5str.$ext" else md5str)
        if(!TextUtils.isEmpty(ext)){
            desFile = FileUtils.addAEExtForMedia(desFile)
        }

        FileUtils.copyUriToFile(uri, desFile)
        return desFile
    }
    /**
     * 对资源生成MD5名字，并拷贝到res dir
     * 此方法会有大量的文件拷贝，入口处需要在工作线程内
     */
    fun importPath(tmp: String): String {
        // Hashes the whole file and may copy it, so it blocks on file I/O.
        return copyToResDir(tmp,true)
    }
    /**
     * 导入文件路径，返回导入后的路径
     */
    fun importFile(uri: String): String {
        // Same as importPath.
        return importPath(uri)
    }
    /**
     * 将原始的文件路径对应的文件，保存到资源目录。已经在资源目录返回本身
     */
    fun copyToResDir(tmp: String, orgAdd: Boolean): String {
        //如果在本目录下，不做操作
        if(TextUtils.isEmpty(tmp)){
            // Steps in order: empty gives empty; a path already in resDir is returned as is; an
            // asset path is copied by file name; a missing file is relocated onto workDir if
            // possible; the file is then hashed and copied under its MD5 name.
            return ""
        }
        if(isInResDir(tmp)){
            //已经在目录下
            return tmp
        }
        // Assets keep their own file name rather than an MD5 name, and are copied with no check
        // for an existing target.
        if(FileUtils.isAssetPath(tmp)){
            val body = FileUtils.getFileName(tmp)
            val toFileName = FileUtils.combineDir(resDir,body)
            val desFile = FileUtils.addAEExtForMedia(toFileName)
            FileUtils.copyAssetFile(tmp,desFile)
            return desFile
        }
        var realPath:String = tmp
        // Example: /old/workspaces/p1/res/a.mp4 with a different workDir becomes workDir joined
        // with /res/a.mp4, dropping the folder after /workspaces/. Backslash paths are matched the
        // same way and turned into slashes. If the rewritten path is missing too, the original is
        // returned untouched.
        if(!FileUtils.fileExists(tmp)){
            //如果不是在当前系统的默认工作目录，替换路径头即可
            val replacedPath:String = if(!tmp.startsWith(workDir)){
                //处理在不同项目下路径的问题
                val findIndex = tmp.indexOf("/workspaces/")
                if(findIndex>0){
                    val endIndex = tmp.indexOf("/", findIndex+"/workspaces/".length)
                    if(endIndex>0){
                        FileUtils.combineDir(workDir,tmp.substring(endIndex))
                    }
                    else{
                        tmp
                    }
                }
                else{
                    val findIndex = tmp.indexOf("\\workspaces\\")
                    if(findIndex>0){
                        val endIndex = tmp.indexOf("\\", findIndex+"\\workspaces\\".length)
                        if(endIndex>0){
                            FileUtils.combineDir(workDir,tmp.substring(endIndex).replace('\\', '/'))
                        }
                        else{
                            tmp
                        }
                    }
                    else{
                        tmp
                    }
                }
            }
            else {
                //当前项目下没找到文件
                MyLog.log(ResourceHelper.tag(), "file $tmp not exist for move.")
                tmp
            }

            if(!FileUtils.fileExists(replacedPath)){
                return tmp
            }
            MyLog.log(ResourceHelper.tag(),"old uri:$tmp not exist,use replaced uri:$replacedPath")
            realPath = replacedPath
        }
        // If hashing fails, the file stays outside resDir and its current path is returned.
        val md5str:String = Md5Utils.getFileMd5(realPath,true)
        if(TextUtils.isEmpty(md5str)){
            MyLog.log(ResourceHelper.tag(),"failed to get md5 of file:$realPath")
            return realPath
        }
        synchronized(md5Lock) {
            // The copy happens only with storage permission or in local mode; otherwise the source
            // path is returned. An existing target is kept, so identical content from anywhere
            // resolves to one file. markChanged runs even when nothing was copied.
            if (PermissionUtils.hasStoragePermission()||ModeManager.getInstance().isLocalMode()) {
                val rawExt = FileUtils.getFileExt(realPath)
                val name = if(TextUtils.isEmpty(rawExt)) md5str else "$md5str.$rawExt"
                var desFile = FileUtils.combinePath(getResDir(),name)
                if(!TextUtils.isEmpty(rawExt)){
                    desFile= FileUtils.addAEExtForMedia(desFile)
                }
                if (!FileUtils.fileExists(desFile)) {
                    FileUtils.copyFile(realPath, desFile)
                }
                markChanged()
                return desFile
            }
        }
        return realPath
    }

    /**
     * 保存所有res状态
     */
    fun saveState(isKeepSame:Boolean){
        // Each render holder saves its state first. With isKeepSame false, only the modified file
        // is written, and only if something changed. With true, both modified and main are written
        // unconditionally.
        synchronized(resLock) {
            for (index in 0 until resources.size()) {
                val res = resources.valueAt(index)
                res.getResource().getRenderHolder().saveState(this)
            }
        }
        if (!isKeepSame) {
            saveResources(false)
        } else {
            forceSave(true)
        }

    }
    /**
     * 导出此项目，包括把资源保存到其他路径
     * @param rootDir 目标目录
     * @param isUp 是否为上传到服务器
     * @throws Exception
     */
    @Throws(Exception::class)
    fun exportTo(rootDir:String,isUp:Boolean){
        // Does nothing when rootDir gives the current main path. A local export writes every
        // resource and copies the modified file. An upload writes only used or non-removable ones
        // through exportResources. The target's modified file is deleted, so a manager opened
        // there loads main. All of resDir is copied, unused files included.
        val newMainPath = ResourceHelper.mainPathOf(rootDir)
        if(newMainPath==mainSavePath)return
        MyLog.log(ResourceHelper.tag(),"copy to other dir:$rootDir,isUp:$isUp")
        if(!isUp){
            //保存当前的
            saveResources(true)
            FileUtils.copyFile(modifiedSavePath,newMainPath)
        }
        else{
            saveResources(false)
            if(!exportResources(newMainPath)){
                throw IllegalStateException("failed to save resource")
            }
        }
        val modifiedPath = ResourceHelper.modifiedPathOf(rootDir)
        FileUtils.deleteFile(modifiedPath)
        val srcresDir = FileUtils.combineDir(rootDir,"res")
        FileUtils.createDir(srcresDir,false)
        FileUtils.copyDir(resDir,srcresDir,null,false)
    }
    fun save(isProduction:Boolean){
        // ResourceHelper.onSave runs first. A production save prunes unused resources and writes
        // the modified file before copying it to main.
        ResourceHelper.onSave(this)
        if(isProduction) {
            removeUnusedResources()
            saveResources(true)
        }

        synchronized(fileLock) {
            // A non-production save promotes modified to main only when no main exists yet.
            // Otherwise main overwrites modified, and the resources already in memory are not
            // reloaded.
            if (isProduction || (!FileUtils.fileExists(mainSavePath))) {
                MyLog.log(ResourceHelper.tag(), "save modified resources to main")
                FileUtils.copyFile(modifiedSavePath, mainSavePath)
            } else {
                MyLog.log(ResourceHelper.tag(), "keep main resources,discard modified res")
                //用主配置文件覆盖修改过的配置文件
                if (FileUtils.fileExists(mainSavePath)) {
                    FileUtils.copyFile(mainSavePath, modifiedSavePath)
                }
                else{
                    MyLog.log(ResourceHelper.tag(),"main res file not exists")
                }
            }
        }


    }
    /**
     * 仅保存资源数据到指定文件
     * @param destPath 存储的路径
     * @return true 保存数据到指定路径成功，false：保存失败
     */
    fun exportResources(destPath:String):Boolean{
        // Only used or non-removable resources are written. changeCount is reset as in
        // saveResources, so a delayed save pending at that moment writes nothing unless a new
        // change arrives.
        try {
            val data = CalviVoState()

            synchronized(resLock) {
                data.setCompWidth(getCompWidth())
                data.setCompHeight(getCompHeight())

                changeCount = 0
                for (index in 0 until resources.size()) {
                    val value = resources.valueAt(index)
                    //跳过未被使用的资源
                    if (value.isUsed() || !value.isRemovable()) {
                        val resourceSaveState = value.getResource().createState()
                        value.getResource().fillState(resourceSaveState)
                        data.getResstates().add(resourceSaveState)
                    } else {
                        MyLog.log(ResourceHelper.tag(), "not used res :" + value.getName())
                    }
                }
            }
            val json = JsonUtils.toJson(data)
            if (json != null) {
                FileUtils.writeBytes(destPath, json.toByteArray(Charsets.UTF_8))
                return true
            }
        } catch (e: Exception) {
            MyLog.error(ResourceHelper.tag(), e)
        }
        return false
    }
    /**
     * 保存所有资源数据到修改文件
     */
    fun saveResources(isProduction: Boolean = false): Boolean {
        // The snapshot is taken under resLock. Serialising and writing happen outside it, with
        // only fileLock held during the write. It returns false on an exception or a null JSON
        // result.
        try {
            val data = CalviVoState()
            //此方法会被多线程调用，需要加锁保护
            synchronized(resLock) {
                // With no changes and no force, it returns true without touching the file.
                if (!isProduction && changeCount < 1) {
                    //没有改变或不需要强制保存
                    return true
                }
                data.setCompWidth(getCompWidth())
                data.setCompHeight(getCompHeight())
                changeCount = 0
                for (index in 0 until resources.size()) {
                    val value = resources.valueAt(index)
                    val resourceSaveState = value.getResource().createState()
                    value.getResource().fillState(resourceSaveState)
                    data.getResstates().add(resourceSaveState)
                }
            }
            val json = JsonUtils.toJson(data)
            if (json != null) {
                synchronized(fileLock) {
                    FileUtils.writeBytes(getModifiedSavePath(), json.toByteArray(Charsets.UTF_8))
                }
                return true
            }
        } catch (e: Exception) {
            MyLog.error(ResourceHelper.tag(), e)
        }
        return false
    }

    /**
     * 保存资源数据到修改文件与主配置文件
     * @param isProduction 没有修改时也保存
     * @return true 结果成功,false:结果失败
     */
    fun forceSave(isProduction: Boolean): Boolean {
        // Takes the same snapshot as saveResources, but writes identical JSON to both the modified
        // and the main file inside one fileLock block.
        try {
            val data = CalviVoState()
            //此方法会被多线程调用，需要加锁保护
            synchronized(resLock) {
                if (changeCount < 1&&!isProduction) {
                    //没有改变
                    return true
                }
                data.setCompWidth(getCompWidth())
                data.setCompHeight(getCompHeight())
                changeCount = 0
                for (index in 0 until resources.size()) {
                    val value = resources.valueAt(index)
                    val resourceSaveState = value.getResource().createState()
                    value.getResource().fillState(resourceSaveState)
                    data.getResstates().add(resourceSaveState)
                }
            }
            val json = JsonUtils.toJson(data)
            if (json != null) {
                synchronized(fileLock) {
                    FileUtils.writeBytes(getModifiedSavePath(), json.toByteArray(Charsets.UTF_8))
                    FileUtils.writeBytes(getMainSavePath(), json.toByteArray(Charsets.UTF_8))
                }
                return true
            }
        } catch (e: Exception) {
            MyLog.error(ResourceHelper.tag(), e)
        }
        return false
    }
}
