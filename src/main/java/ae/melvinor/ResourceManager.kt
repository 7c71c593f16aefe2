/*
 * Keeps the media resources of one project folder in a map keyed by resource id and stores them as
 * JSON in two files: a working ("modified") copy and a main copy. Construction registers the
 * manager and loads the modified file, falling back to the main one. Most changes to the map run
 * under resourceLock and call markChanged, which puts off a save of the modified file until 100 ms
 * after the last change; the creators that add new media also save at once. Incoming media paths
 * are imported into the res folder under content-hash names, and commitResources either promotes
 * the working copy to main or restores main over it.
 */
package ae.melvinor

import app.album.CutTaskManager
import android.net.Uri
import android.text.TextUtils
import android.util.LongSparseArray
import app.config.MakerHub
import app.callback.ActionCallback
import com.airbnb.lottie.model.layer.Layer
import com.airbnb.lottie.model.layer.CompositionModel
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.data.maker_entity.VideoToGifItem
import com.elrirel.utils.FileUtils
import com.elrirel.videos.MyVideoFormat
import analytics.AppSetting as AppContext
import analytics.MediaFrameCache
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import layout.ae.resourcemanage.mode.AEAudioState
import layout.ae.resourcemanage.mode.AEColorState
import layout.ae.resourcemanage.mode.AEImageResourceState
import layout.ae.resourcemanage.mode.AEMediaListState
import layout.ae.resourcemanage.mode.AEPrecompResourceState
import layout.ae.resourcemanage.mode.AEResourceState
import layout.ae.resourcemanage.mode.AEVideoResourceState
import layout.ae.resourcemanage.mode.CalviVoState
import app.data.MeshItem
import app.data.Model3DLayer
import app.util2.ActionDispatcher
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ImageTypeUtils
import app.util2.ListUtils
import app.util2.Md5Utils
import app.util2.ObjectSerializer
import app.util2.ThreadPools

class ResourceManager(
    val workDir: String,
    val templateMode: Boolean
) {

    /**
     * Adds this manager to ResourceRegistry; commitResources removes it again.
     */
    init {
        ResourceRegistry.register(this)
    }

    /**
     * Held while importToResDir copies a file into resDir under its hash name, so two imports of
     * the same content are not copied onto one target at once.
     */
    val fileLock = Any()

    /**
     * Guards writes of the two JSON files and the copies between them (writeModified, saveAll,
     * commitResources, removeUnusedResources); when both locks are needed, resourceLock is taken
     * first.
     */
    val saveLock = Any()
    /**
     * LongSparseArray keeps its keys in ascending order, so the valueAt(i) loops in this class
     * visit resources by ascending id.
     */
    val resources = LongSparseArray<ResourceHolder>()
    /**
     * Guards resources, changeCount, snapshotSeq and saveTimer; markChanged and the map methods
     * can take it again inside it because Kotlin synchronized is reentrant.
     */
    val resourceLock = Any()

    /**
     * Result of createMediaResource: createdNew is false when usethesame found an existing
     * resource with the same resolved path, and that holder is returned instead of a new one.
     */
    data class MediaResourceCreation(
        val resource: ResourceHolder,
        val createdNew: Boolean
    )
    /**
     * Number of changes since the last snapshot; a snapshot is skipped when this is 0 unless
     * forced, and taking one resets it to 0.
     */
    @Volatile
    var changeCount = 0

    /**
     * Shared solid used in place of any resource whose data can't be built; it is created lazily
     * once and then reused, so it keeps the comp size it had when first created.
     */
    var fallbackResource: MediaSource2? = null

    /**
     * The pending delayed save, or null; it is replaced on each markChanged and cleared by the
     * task itself when it runs.
     */
    var saveTimer: Timer? = null

    /**
     * snapshotSeq numbers each snapshot taken under resourceLock; writtenSeq is the number of the
     * snapshot last written to the modified file, and is read and set only under saveLock.
     */
    private var snapshotSeq = 0L
    private var writtenSeq = 0L

    val stateHolder = CutTaskManager()

    /**
     * Listeners that receive the average precomp progress; postProgressUpdate dispatches to them
     * on the UI thread.
     */
    val progressCallbacks = ActionDispatcher<ActionCallback<Int>>()

    /**
     * Path of the committed resource file for workDir; modifiedSavePath is the working copy that
     * every save writes first.
     */
    val mainSavePath = ResourceRegistry.getResourceFilePath(workDir)

    val modifiedSavePath = ResourceRegistry.getModifiedResourceFilePath(workDir)

    /**
     * Folder under workDir that imported media are copied into; it is created when the manager is
     * built.
     */
    val resDir: String = FileUtils.getOrCreateSubDir(workDir, "res")

    /**
     * Composition size stored in the saved JSON and used as the size of the solids made by
     * createSolidResource.
     */
    var compWidth = 0
    var compHeight = 0

    /**
     * Loading runs during construction, so a failed or missing file leaves the manager empty
     * rather than throwing.
     */
    init {
        loadInitialResources()
    }

    /**
     * Tries the modified file first, because it holds edits not yet committed. If that file is
     * missing or fails to parse, the main file is copied over it and loaded through the modified
     * path, so from here on both files start out identical. When neither file exists, the project
     * is treated as new and the map stays empty.
     */
    private fun loadInitialResources() {
        if (FileUtils.isReadableFile(modifiedSavePath)) {
            if (loadResources(modifiedSavePath)) {
                AppLogger.error(ResourceRegistry.getTag(), "use modified res path," + modifiedSavePath)
                return
            }
            AppLogger.error(
                ResourceRegistry.getTag(),
                "failed to load from modified save path:$modifiedSavePath,try main:$mainSavePath"
            )
        }

        if (FileUtils.isReadableFile(mainSavePath)) {
            // Copying before loading means the modified file is overwritten by main here even when
            // main then fails to load as well.
            FileUtils.copyFile(mainSavePath, modifiedSavePath)
            if (!loadResources(modifiedSavePath)) {
                AppLogger.error(
                    ResourceRegistry.getTag(),
                    "failed to load res from main save path:$mainSavePath"
                )
                return
            }
            AppLogger.error(ResourceRegistry.getTag(), "use save res path," + mainSavePath)
            return
        }
        AppLogger.error(ResourceRegistry.getTag(), "file not exist,maybe new created")
    }

    /**
     * Used by loadResources to put restored clips back. A resource that is not a ResourceClip is
     * logged and dropped, and an existing entry with the same id is replaced.
     */
    fun addDrawResource(res: ManagedResource) {
        synchronized(resourceLock) {
            if (res is ResourceClip) {
                resources.put(
                    res.id,
                    ResourceHolder(res)
                )
                markChanged()
            } else {
                AppLogger.error(ResourceRegistry.getTag(), "res is not draw resource")
            }
        }
    }

    /**
     * Stores a copy of srcres under the copy's id, so the caller's clip is never the instance held
     * here, and saves the modified file at once rather than waiting for the timer.
     */
    fun attachDrawResource(srcres: ResourceClip): ResourceHolder {
        val draw = srcres.copy()
        synchronized(resourceLock) {
            val created = ResourceHolder(draw.id, draw)
            resources.put(draw.id, created)
            markChanged()
            saveModified()
            return created
        }
    }

    /**
     * Builds a PrecompResource from the composition's name, layer id, size and frame rate, with
     * the max time rounded to a whole number; the result is not put into the map.
     */
    fun createCompResource(compMode: CompositionModel): MediaSource2 {
        val size = compMode.getLayerSize()
        return PrecompResource(
            compMode.getLayerName(),
            compMode.getLayerId().toInt(),
            compMode.Yb(),
            size.width,
            size.height,
            compMode.getFrameRate(),
            Math.round(compMode.getMaxTime())
        )
    }

    /**
     * Wraps the single item in a list and registers it like any media list, without reusing
     * existing entries.
     */
    fun createFromMedia(medias: VideoToGifItem): ResourceHolder {
        return createFromMediaList(ListUtils.listOf(medias))
    }

    /**
     * The extension is read from the first item's path before resolution, because resolveUri can
     * rename files to their hash. Every item's raw path is then rewritten to its imported
     * location. A single still image becomes an ImageResource built from getmVideoPath; anything
     * else, including one video, becomes a MediaList.
     */
    fun createFromMedias(medias: List<VideoToGifItem>): MediaSource2 {
        val ext = FileUtils.getFileExt(medias[0].getmVideoPath())
        for (v in medias) {
            val tmp = v.getmVideoPath()!!
            v.mRawVideoPath = resolveUri(tmp)
        }
        return if (medias.size == 1 && medias[0].isImages) {
            val imageUri = medias[0].getmVideoPath()
            createImageResource(imageUri, ext)
        } else {
            createMediaListResource(medias)
        }
    }

    /**
     * Converts each item with toImageVideoToGifItem and goes through createFromMediaList without
     * reuse.
     */
    fun createFromItems(medias: List<ItemIsStringOrVideo>): ResourceHolder {
        return createFromMediaList(
            medias.map(ItemIsStringOrVideo::toImageVideoToGifItem)
        )
    }

    /**
     * Returns a new list, so callers can iterate it after the lock is released; sorting by id
     * follows creation order for ids from generateResourceId, which grow with the clock.
     */
    fun getDrawResourcesSorted(): List<ManagedResource> {
        synchronized(resourceLock) {
            val data: ArrayList<ManagedResource> = ArrayList(resources.size())
            for (i in 0..resources.size() - 1) {
                data.add(
                    resources.valueAt(i)!!.resource
                )
            }
            if (data.size > 1) {
                Collections.sort(data, DrawResourceIdComparator())
            }
            return data
        }
    }

    /**
     * Ends the editing session, and the manager leaves the registry first. With saveModified true,
     * unused resources and their files are dropped, the modified file is force-written and then
     * copied over main; the result reports only that write. With false and a readable main file,
     * main is copied over modified to throw the edits away. With false and no main file, the else
     * branch runs, so modified is still copied to main.
     */
    fun commitResources(saveModified: Boolean): Boolean {
        ResourceRegistry.removeManager(this)
        var success = true

        if (saveModified) {
            removeUnusedResources()
            success = saveModified(true)
        }

        synchronized(saveLock) {
            if (!saveModified && FileUtils.isReadableFile(mainSavePath)) {
                AppLogger.error(
                    ResourceRegistry.getTag(),
                    "keep main resources,discard modified res"
                )
                if (FileUtils.isReadableFile(mainSavePath)) {
                    FileUtils.copyFile(mainSavePath, modifiedSavePath)
                } else {
                    AppLogger.error(ResourceRegistry.getTag(), "main res file not exists")
                }
            } else {
                AppLogger.error(ResourceRegistry.getTag(), "save modified resources to main")
                FileUtils.copyFile(modifiedSavePath, mainSavePath)
            }
        }

        return success
    }

    /**
     * Only constructs the AudioClip; nothing is registered.
     */
    fun createAudioResource(
        uri: String,
        name: String,
        fileext: String,
        startms: Long,
        endms: Long
    ): MediaSource2 {
        return AudioClip(uri, name, fileext, startms, endms)
    }

    /**
     * Registers an audio clip of raw_uri between startms and endms. With usethesame, an existing
     * holder whose resource path equals the new clip's cache key is returned and nothing is added.
     * Otherwise a new ResourceClip sized 0 by 0 is stored under a fresh id and the modified file
     * is saved at once.
     */
    fun createClipResource(
        raw_uri: String,
        startms: Long,
        endms: Long,
        usethesame: Boolean = false
    ): ResourceHolder {
        val fileName = FileUtils.getFileNameFromPath(raw_uri)
        val ext = FileUtils.getFileExt(raw_uri)
        // Imports the file into resDir first, so the clip and its cache key refer to the hashed
        // copy.
        val tmp = resolveUri(raw_uri)
        val audioResource = createAudioResource(tmp, fileName, ext, startms, endms)
        if (usethesame) {
            val obj = findResourceByUrl(audioResource.getCacheKey())
            if (obj != null) {
                return obj
            }
        }
        synchronized(resourceLock) {
            audioResource.name = fileName
            val draw = ResourceClip(
                this,
                generateResourceId(),
                audioResource,
                0,
                0
            )
            val resh = ResourceHolder(draw)
            resources.put(draw.id, resh)
            markChanged()
            saveModified()
            return resh
        }
    }

    /**
     * The name comes from the last path segment of uri, which after import is the hash-based file
     * name.
     */
    fun createImageResource(uri: String, fileext: String): MediaSource2 {
        val name = FileUtils.getFileNameFromPath(uri)
        return ImageResource(uri, name, fileext)
    }

    /**
     * An empty list gives an empty name instead of failing on the first item.
     */
    fun createMediaListResource(mediaList: List<VideoToGifItem>): MediaSource2 {
        val name =
            if (mediaList.size > 0) FileUtils.getFileNameFromPath(mediaList[0].getmVideoPath()) else ""
        return MediaList(mediaList, name)
    }

    /**
     * Chooses the resource kind from the uri. A video uri is probed with detectFormat: 0 yields an
     * image, and any other value yields a one-item MediaList that has audio unless the format is 1
     * and is pure audio when it is 3. A non-video uri with an audio extension becomes a pure-audio
     * VideoResource, and everything else becomes an image. The resource is registered under a
     * fresh id with the source's own size and saved at once.
     */
    fun createMediaResource(
        raw_uri: String,
        usethesame: Boolean
    ): MediaResourceCreation {
        val source: MediaSource2
        val ext = FileUtils.getFileExt(raw_uri)
        val tmp = resolveUri(raw_uri)
        // The lookup compares against the resolved path, so two different source paths with the
        // same content match once both are imported under the same hash name.
        if (usethesame) {
            val obj = findResourceByUrl(tmp)
            if (obj != null) {
                return MediaResourceCreation(obj, false)
            }
        }
        if (ImageTypeUtils.isVideoUri(raw_uri)) {
            val format = MyVideoFormat.detectFormat(raw_uri)
            source = if (format == 0) {
                createImageResource(tmp, ext)
            } else {
                createVideoToGifResource(tmp, ext, format != 1, format == 3)
            }
        } else {
            source = if (ImageTypeUtils.isAudioExt(ext)) {
                createVideoResource(tmp, ext, true, true)
            } else {
                createImageResource(tmp, ext)
            }
        }
        // The name is taken from raw_uri, so the original file name is kept rather than the hash
        // name.
        synchronized(resourceLock) {
            val name = FileUtils.getFileNameFromPath(raw_uri)
            source.name = name
            val draw = ResourceClip(
                this,
                generateResourceId(),
                source,
                source.width,
                source.height
            )
            val resh = ResourceHolder(draw)
            resources.put(draw.id, resh)
            markChanged()
            saveModified()
            return MediaResourceCreation(resh, true)
        }
    }

    /**
     * Builds an unregistered ColorClip of the given size and sets its display name.
     */
    fun createNamedSolid(name: String, color: Int, width: Int, height: Int): MediaSource2 {
        val c_ =
            ColorClip(
                color,
                width,
                height
            )
        c_.name = name
        return c_
    }

    /**
     * Rebuilds a clip from saved state. A zero or negative output size in the state is filled in
     * from the source, so out_with 0 with a 1280-wide image becomes 1280; the state object itself
     * is changed.
     */
    fun createResource(state: AEResourceState): ManagedResource? {
        val s1 = createResourceFromData(state.type, state.renderData)
        if (state.out_with <= 0) {
            state.out_with = s1.width
        }
        if (state.out_height <= 0) {
            state.out_height = s1.height
        }
        return ResourceClip(state, s1, this )
    }

    /**
     * Parses renderData as JSON for the saved type code: 2 image, 6 video, 3 media list, 1 color,
     * 4 audio, 5 precomp; an unknown code yields the shared fallback solid. File paths in image,
     * video, audio and media list state go through normalizeUri, so projects copied from elsewhere
     * point into this resDir.
     */
    fun createResourceFromData(type: Int, data: String): MediaSource2 {
        var e: Exception
        var source: MediaSource2
        var sourceImage: AEImageResourceState
        var sourceVideo: AEVideoResourceState
        var sourcePreComp: AEPrecompResourceState
        var sourceColor: AEColorState
        var sourceAudio: AEAudioState
        var audioResource: MediaSource2
        var sourceMediaList: AEMediaListState
        var uri: String
        try {
            when (type) {
                2 -> {
                    sourceImage = ObjectSerializer.fromJson2(
                        data,
                        AEImageResourceState::class.java
                    )
                    val uri2= normalizeUri(sourceImage.uri)
                    sourceImage.uri = uri2
                    source = ImageResource(sourceImage)
                }
                6 -> {
                    sourceVideo = ObjectSerializer.fromJson2(
                        data,
                        AEVideoResourceState::class.java
                    )
                    sourceVideo.uri = normalizeUri(sourceVideo.uri)
                    source = VideoResource(sourceVideo)
                }
                3 -> {
                    sourceMediaList = ObjectSerializer.fromJson2(
                        data,
                        AEMediaListState::class.java
                    )
                    for (item in sourceMediaList.mediaList) {
                        val c = item.mRawVideoPath
                        item.mRawVideoPath = normalizeUri(c)
                    }
                    source = MediaList(sourceMediaList)
                }
                1 -> {
                    sourceColor =
                        ObjectSerializer.fromJson2(data, AEColorState::class.java)
                    source = ColorClip(sourceColor)
                }
                4 -> {
                    sourceAudio =
                        ObjectSerializer.fromJson2(data, AEAudioState::class.java)
                    uri = normalizeUri(sourceAudio.uri)
                    sourceAudio.uri = uri
                    audioResource = AudioClip(sourceAudio)
                    source = audioResource
                }
                5 -> {
                    sourcePreComp = ObjectSerializer.fromJson2(
                        data,
                        AEPrecompResourceState::class.java
                    )
                    source = PrecompResource(sourcePreComp)
                }
                else -> {
                    return getDefaultSolidResource()
                }
            }
            return source
        } catch (ex: Exception) {
            e = ex
            AppLogger.error(ResourceRegistry.getTag(), "failed to create ${type} render ,use default")
            AppLogger.error(ResourceRegistry.getTag(), e)
            // audio resources have no fallback
            if (type == 4) {
                throw e
            }
            val fb = fallbackResource
            return if (fb != null) {
                fb
            } else {
                val source = createSolidResource(-7829368)
                fallbackResource = source
                source
            }
        }
    }

    /**
     * Registers a named solid of the given color and size under a fresh id and saves at once.
     */
    fun createSolid(color: Int, name: String, width: Int, height: Int): ResourceHolder {
        synchronized(resourceLock) {
            val source2 = createNamedSolid(name, color, width, height)
            val res1 = ResourceClip(
                this,
                generateResourceId(),
                source2,
                width,
                height
            )
            val drh = ResourceHolder(res1.id, res1)
            resources.put(res1.id, drh)
            markChanged()
            saveModified()
            return drh
        }
    }

    /**
     * Uses the current comp size, so a solid made before setCompSize or loadResources has set it
     * is 0 by 0.
     */
    fun createSolidResource(color: Int): MediaSource2 {
        val source = ColorClip(
            color,
            compWidth,
            compHeight
        )
        return source!!
    }

    /**
     * pureAudio defaults to false, and the name is the last segment of uri.
     */
    fun createVideoResource(
        uri: String,
        fileext: String,
        hasAudio: Boolean,
        pureAudio: Boolean = false
    ): MediaSource2 {
        val name = FileUtils.getFileNameFromPath(uri)
        return VideoResource(name, uri, hasAudio, fileext, pureAudio)
    }

    /**
     * Looks up image info for the video in MediaFrameCache and wraps it in a one-item MediaList,
     * so video content is handled by the same list type as image sequences.
     */
    fun createVideoToGifResource(
        videoUri: String,
        fileext: String,
        hasAudio: Boolean,
        pureAudio: Boolean
    ): MediaSource2 {
        val imageInfo = MediaFrameCache.getInstance().getImageInfo(videoUri)
        return createMediaListResource(
            ListUtils.listOf(
                VideoToGifItem(
                    videoUri,
                    imageInfo,
                    fileext,
                    hasAudio,
                    pureAudio
                )
            )
        )
    }

    /**
     * Writes a JSON snapshot to destPath that leaves out unused non-audio resources, unlike
     * saveModified, which writes every entry. Returns false if serialization yields null or
     * anything throws; it doesn't touch changeCount or the save files.
     */
    fun exportUsedTo(destPath: String): Boolean {
        try {
            val info = CalviVoState()
            synchronized(resourceLock) {
                info.compHeight = compHeight
                info.compWidth = compWidth
                for (i in 0..resources.size() - 1) {
                    val resource = resources.valueAt(i)
                    if (!resource!!.isAudio() && resource!!.isUnused()) {
                        AppLogger.error(
                            ResourceRegistry.getTag(),
                            "not used res :" + resource!!.getRenderName()
                        )
                    } else {
                        val state = resource.resource.newState()
                        resource.resource.fillState(state)
                        info.resstates.add(state)
                    }
                }
            }
            val data = ObjectSerializer.toJson3(info)
            if (data != null) {
                FileUtils.writeBytesToFile(destPath, data.toByteArray())
                return true
            }
        } catch (e: Exception) {
            AppLogger.error(ResourceRegistry.getTag(), e)
        }
        return false
    }

    /**
     * Averages countPending over the precomp resources only. With precomps reporting 40 and 80 the
     * result is 60, and with no precomp it is 100. Integer division drops the fraction, so 33 and
     * 34 give 33.
     */
    val averageProgress: Int
        get() {
            synchronized(resourceLock) {
                var count = 0
                var sum = 0
                for (i in 0..resources.size() - 1) {
                    val res = resources.valueAt(i)
                    val src = res.resource.getSource().getRender()
                    if (src is PrecompResource) {
                        sum += src.countPending(this)
                        ++count
                    }
                }
                return if (count == 0) 100 else sum / count
            }
        }

    /**
     * Same lazy fallback as in the catch of createResourceFromData.
     */
    private fun getDefaultSolidResource(): MediaSource2 {
        val fb = fallbackResource
        if (fb != null) {
            return fb
        }
        val source = createSolidResource(-7829368)
        fallbackResource = source
        return source
    }

    /**
     * Keys the precomp by the composition's own resource id, not a generated one. When that id
     * already exists, the clip inside the existing holder is replaced, so code holding that holder
     * sees the new clip. Nothing is saved at once; the delayed save from markChanged writes it.
     */
    fun getOrCreateCompResource(compMode: CompositionModel): ResourceHolder {
        synchronized(resourceLock) {
            var resourceId = compMode.getResId()
            val source = this.createCompResource(compMode)
            val res = ResourceClip(
                this,
                resourceId,
                source,
                source.width,
                source.height
            )
            val current = resources.get(resourceId)
            if (current == null) {
                val created = ResourceHolder(res)
                resources.put(res.id, created)
                markChanged()
                return created
            } else {
                current.resource = res
                markChanged()
                return current
            }
        }
    }

    /**
     * Convenience over createMediaResource that drops the createdNew flag.
     */
    fun getOrCreateResource(raw_uri: String, usethesame: Boolean = false): ResourceHolder {
        val s1 = createMediaResource(raw_uri, usethesame)
        return s1.resource!!
    }

    fun getResourcesSorted(): List<ResourceHolder> {
        synchronized(resourceLock) {
            val data: ArrayList<ResourceHolder> = ArrayList(resources.size())
            for (i in 0..resources.size() - 1) {
                data.add(resources.valueAt(i))
            }
            if (data.size > 1) {
                Collections.sort(data, ResourceIdComparator())
            }
            return data
        }
    }

    /**
     * Lists used or audio resources that have at least one media path that is not a readable file;
     * each resource is added once, at its first such path.
     */
    fun getResourcesWithMissingFiles(): List<ResourceHolder> {
        val lis: MutableList<ResourceHolder> = ArrayList()
        synchronized(resourceLock) {
            for (i in 0..resources.size() - 1) {
                val re = resources.valueAt(i)
                if (!re.isAudio() && re.isUnused()) {
                    continue
                }
                val list = re.resource.getSource().getRender().getMediaPaths(this)!!
                if (list.size > 0) {
                    for (path in list) {
                        if (!FileUtils.isReadableFile(path)) {
                            lis.add(re)
                            break
                        }
                    }
                }
            }
        }
        return lis
    }

    /**
     * Copies the content behind a content Uri into resDir and returns the new path. The file name
     * is the MD5 of the bytes read with a 10 MiB limit; when that read yields null, "" is returned
     * and nothing is copied. A missing extension is guessed: "mp4" when the uri path contains
     * "/video", otherwise detected from the stream, which is opened a second time for that.
     */
    @Throws(Exception::class)
    fun importContentUri(uri: Uri): String {

            var ext= FileUtils.getFileExtension(MakerHub.getCurrentActivity(), uri)
            AppLogger.error(ResourceRegistry.getTag(), "move uri ext:$ext,uri:$uri");
            val mediaUri = uri.path

            val md5 = MakerHub.getCurrentActivity().getContentResolver().openInputStream(uri).use { inputStream ->
                val bytes: ByteArray? = FileUtils.readAvailableBytes(inputStream, 10 * 1024 * 1024)
                if (bytes == null) {
                    return ""
                }
                Md5Utils.md5OfBytes(bytes)
            }
            if (TextUtils.isEmpty(ext)) {
                val isVideo =
                    (mediaUri!!.indexOf("/video", 0, false) >= 0)
                if (isVideo) {
                    ext = "mp4"
                } else {
                    ext = MakerHub.getCurrentActivity().getContentResolver().openInputStream(uri).use { ins ->
                        ImageTypeUtils.detectExtension(ins)
                    }
                }
            }


            var target = FileUtils.joinFilePath(
                resDir,
                if (!TextUtils.isEmpty(ext)) (md5 + "." + ext) else md5
            )
             if (!TextUtils.isEmpty(ext)) {
                target=FileUtils.addAeExt(target)
            }
            FileUtils.copyUriToFile(uri, target)
            return target
    }

    /**
     * Updates each precomp that belongs to compMode. refreshLayerResource returns true for every
     * holder, so countResourcesWhere visits all of them; then a save is scheduled and progress is
     * posted.
     */
    fun refreshLayerResources(compMode: CompositionModel) {
        countResourcesWhere { h:ResourceHolder -> refreshLayerResource(compMode,h) }
        markChanged()
        postProgressUpdate()
    }

    /**
     * Takes resourceLock before saveLock. Non-audio resources reported unused are removed from the
     * map. A removed resource's files are deleted only when no kept resource uses any of its
     * paths; only kept resources are checked for shared paths.
     */
    fun removeUnusedResources() {
        synchronized(resourceLock) {
        synchronized(saveLock) {
            val usedResources = ArrayList<ResourceHolder>()
            val unusedResources = ArrayList<ResourceHolder>()
            for (i in 0..resources.size() - 1) {
                val res= resources.valueAt(i)
                if (res.isUnused() && !res.isAudio()) {
                    unusedResources.add(res)
                } else {
                    usedResources.add(res)
                }
            }
            if (unusedResources.size > 0) {
                AppLogger.error(ResourceRegistry.getTag(), "start to remove no used resources")
                for (res in unusedResources) {
                    resources.remove(res.id)
                    val paths = res.resource.getSource().getRender().getMediaPaths(this)!!
                    if (paths.size > 0) {
                        var isused = false
                        for (path in paths) {
                            // usesUri is asked of each kept resource in turn, and the first hit
                            // ends the search for this removed resource.
                            val ois = usedResources.firstOrNull { f -> f.resource.usesUri(path, this) }
                            isused = ois != null
                            if (isused) {
                                break
                            }
                        }
                        if (!isused) {
                            AppLogger.error(
                                ResourceRegistry.getTag(),
                                "start to delete res name:" + res.getRenderName() + ",resid:" + res.id
                            )
                            res.resource.getSource().getRender().deleteMediaFiles(this)
                        } else {
                            AppLogger.error(
                                ResourceRegistry.getTag(),
                                "some resources is used by other res,so cannot delete its files"
                            )
                        }
                    }
                }
                markChanged()
            }
        }
        }
    }

    /**
     * The entry is removed by id, whatever holder is stored there; onDispose runs only in template
     * mode, and no media files are deleted.
     */
    fun removeResource(res: ManagedResource) {
        synchronized(resourceLock) {
            if (templateMode) {
                res.onDispose()
            }
            resources.remove(res.id)
            markChanged()
        }
    }

    /**
     * Removes expected only if it is still the exact holder stored under its id, so a stale holder
     * can't remove a newer one, and only while its refCount is 0; the check and the removal happen
     * under the resource's own monitor. Returns true only when the entry was removed.
     */
    fun tryRemoveResource(expected: ResourceHolder): Boolean {
        synchronized(resourceLock) {
            if (resources.get(expected.id) === expected) {
                synchronized(expected.resource) {
                    if (expected.resource.refCount == 0) {

                        if (templateMode) {
                            expected.resource.onDispose()
                        }

                        val clip = expected.resource.getSource().getRender()
                        val usedpaths = clip.getMediaPaths(this)
                        // The entry is removed before the scan, so the resource doesn't count as
                        // using its own paths.
                        resources.remove(expected.id)
                        if (usedpaths != null || !usedpaths!!.isEmpty()) {
                            var isOtherUsed = false
                            outer@ for (path in usedpaths) {
                                for (i in 0..resources.size() - 1) {
                                    if (resources.valueAt(i).resource.usesUri(path, this)) {
                                        isOtherUsed = true
                                        break@outer
                                    }
                                }
                            }
                            if (!usedpaths.isEmpty() && !isOtherUsed) {
                                clip.deleteMediaFiles(this)
                            }
                        }
                        markChanged()
                        return true
                    }
                    return false
                }
            }
            return false
        }
    }

    /**
     * Calls onDispose on each resource regardless of templateMode; the entries stay in the map.
     */
    fun updateAllResources() {
        synchronized(resourceLock) {
            for (i in 0..resources.size() - 1) {
                val res = resources.valueAt(i)
                res.resource.onDispose()
            }
        }
    }

    /**
     * Calls bindCalviVo on every non-audio resource, used or not.
     */
    fun refreshVisualResources() {
        synchronized(resourceLock) {
            for (i in 0..resources.size() - 1) {
                val res = resources.valueAt(i)
                if (!res.isAudio()) {
                    res.resource.bindCalviVo()
                }
            }
        }
    }

    /**
     * Sets sourceScale on the matching precomps; unlike refreshLayerResources, it doesn't mark the
     * project changed.
     */
    fun updateLayerTextures(compMode: CompositionModel) {
        countResourcesWhere { h -> updateLayerTexture(
            compMode,
            h
        )}
        postProgressUpdate()
    }

    fun findResourceById(id: Long): ResourceHolder? {
        synchronized(resourceLock) {
            return resources.get(id) ?: return null
        }
    }

    /**
     * action runs while resourceLock is held, so it must not wait on another thread that needs
     * this lock; it receives null for an unknown id.
     */
    fun withResource(id: Long, action: (ResourceHolder?) -> Unit) {
        synchronized(resourceLock) {
            action(resources.get(id))
        }
    }

    /**
     * Linear scan comparing getResourcePath with url; the first match in ascending id order wins.
     */
    fun findResourceByUrl(url: String): ResourceHolder? {
        synchronized(resourceLock) {
            for (i in 0..resources.size() - 1) {
                val res = resources.valueAt(i)
                if (res.getResourcePath() == url) {
                    return res
                }
            }
            return null
        }
    }

    /**
     * Starts at the current time in milliseconds and steps by 100 until the id is free, so with T
     * and T+100 taken it returns T+200.
     */
    fun generateResourceId(): Long {
        synchronized(resourceLock) {
            var id = System.currentTimeMillis()
            while (resources.get(id) != null) {
                id += 100
            }
            return id
        }
    }

    /**
     * Derives a stable file name for a trimmed clip: the MD5 of "uri_begin_end" plus the source
     * extension, or m4a for pure audio, inside resDir. "/a/b.mp4", 0, 5000 hashes
     * "/a/b.mp4_0_5000" and keeps mp4, so the same trim always maps to the same path.
     */
    fun getCachedClipPath(
        raw_uri: String,
        begin_ms: Long,
        end_ms: Long,
        ispureaudio: Boolean
    ): String {
        val tmp = raw_uri + "_" + begin_ms + "_" + end_ms
        val ext = if (!ispureaudio) FileUtils.getFileExt(raw_uri) else "m4a"
        val targetText = Md5Utils.md5OfString(tmp) + "." + ext
        return FileUtils.addAeExt(FileUtils.joinFilePath(resDir, targetText))
    }

    /**
     * Undo side of detachResourceLayers. The holder is put back under its id, and when token is
     * the LayerChangeSet that call returned, its layers are reinserted; any other token only
     * restores the map entry.
     */
    fun restoreResource(res: ResourceHolder, token: Any) {
        synchronized(resourceLock) {
            resources.put(res.id, res)
            if (token is LayerChangeSet) {
                token.applyChanges()
            }
            markChanged()
        }
    }

    /**
     * Removes the holder and takes each of its visible layers out of the composition, recording
     * where they were. The returned LayerChangeSet is the token restoreResource needs to undo
     * this.
     */
    fun detachResourceLayers(res: ResourceHolder): Any {
        synchronized(resourceLock) {
            this.resources.remove(res.id)
            var layers = res.getVisibleLayers()
            val changes = LayerChangeSet()
            for (layer in layers!!) {
                changes.recordLayer(layer)
            }
            markChanged()
            return changes
        }
    }

    /**
     * Same as resolveUri; both import into resDir through importToResDir.
     */
    fun toResourceUri(uri: String): String {
        return resolveUri(uri)
    }

    fun resolveUri(tmp: String): String {
        return importToResDir(tmp, true)
    }

    /**
     * Relinks the source of each resource, skipping those used by no layer when onlyCopyUsedRes is
     * set. It then either saves the modified file or, with copyModifiedToMainAndDeleteIt, writes
     * both files through saveAll(true). Relinking runs under resourceLock, and the save takes the
     * lock again afterwards.
     */
    fun exportResources(copyModifiedToMainAndDeleteIt: Boolean, onlyCopyUsedRes: Boolean) {
        synchronized(resourceLock) {
            for (i in 0..resources.size() - 1) {
                val res = resources.valueAt(i)
                if (onlyCopyUsedRes && res.countLayersUsing() <= 0) {
                    AppLogger.error(
                        ResourceRegistry.getTag(),
                        "res is not used ,so don't copy ,name:" + res.getRenderName()
                    )
                } else {
                    res.resource.getSource().relink(this)
                }
            }
        }
        if (!copyModifiedToMainAndDeleteIt) {
            saveModified()
        } else {
            saveAll(true)
        }
    }

    /**
     * Copies this project's resources into another project folder, and does nothing when that
     * folder's resource file is this manager's main file. The resource file there comes from a
     * forced save of the modified file or, for upload, from exportUsedTo, which omits unused
     * resources; a failed export throws. The folder's modified file is then deleted, and its res
     * folder is cleared and refilled from this resDir.
     */
    @Throws(Exception::class)
    fun copyToDirectory(rootDir: String, forUpload: Boolean) {
        val proj = ResourceRegistry.getResourceFilePath(rootDir)
        if (proj == mainSavePath) {
            return
        }
        AppLogger.error(ResourceRegistry.getTag(), ("copy to other dir:" + rootDir + ",isUp:" + forUpload))
        if (!forUpload) {
            saveModified(true)
            FileUtils.copyFile(modifiedSavePath, proj)
        } else {
            if (!exportUsedTo(proj)) {
                throw IllegalStateException("failed to save resource")
            }
        }
        FileUtils.deleteFile(ResourceRegistry.getModifiedResourceFilePath(rootDir))
        val oresdir: String = FileUtils.getOrCreateSubDir(rootDir, "res")!!
        FileUtils.deleteDirPath(oresdir, false)
        FileUtils.copyDirByPathWithScan(resDir, oresdir, null, false)
    }

    /**
     * Returns the path a media uri should be stored under. Empty gives "", and paths already in
     * resDir come back unchanged. Drawable uris are downloaded once into resDir by file name, and
     * asset uris are copied there on every call. Other paths that aren't readable are remapped
     * below workDir when they come from a moved project. A readable file is hashed and, on Android
     * Q or later or with keep-media-in-project on, copied into resDir under its MD5; otherwise its
     * own path is returned.
     */
    fun importToResDir(tmp: String, checkUIThread: Boolean): String {
        var tmp = tmp
        if (TextUtils.isEmpty(tmp)) {
            return ""
        }
        if (isInResDir(tmp)) {
            return tmp
        }
        if (FileUtils.isDrawableUri(tmp)) {
            val name = FileUtils.joinFilePath(
                resDir,
                FileUtils.getFileNameFromPath(tmp)
            )
            val targetText = FileUtils.addAeExt(name)
            if (FileUtils.isReadableFile(targetText)) {
                return targetText
            }
            FileUtils.downloadFile(tmp, targetText)
            return targetText
        } else if (FileUtils.isAssetsUri(tmp)) {
            val name1 = FileUtils.joinFilePath(
                resDir,
                FileUtils.getFileNameFromPath(tmp)
            )
            val targetText = FileUtils.addAeExt(name1)
            FileUtils.copyAssetToFile(tmp, targetText)
            return targetText
        }
        val oldFile = tmp
        if (!FileUtils.isReadableFile(tmp)) {
            if (!tmp.startsWith(workDir)) {       // the project may have moved; rebuild the path below the current work dir
                // "/workspaces/" is 12 characters long, so the search for the next slash starts
                // after the marker, and e1 ends the project folder name.
                // "/x/workspaces/p1/res/a.jpg" gives subPath "/res/a.jpg", which is joined to
                // workDir. A marker at index 0 is not matched, because c1 must be above 0.
                val c1 = oldFile.indexOf("/workspaces/", 0)
                if (c1 > 0) {
                    val e1 = oldFile.indexOf("/", c1 + 12)
                    if (e1 > 0) {
                        val subPath = oldFile.substring(e1)
                        tmp = FileUtils.joinFilePath(workDir, subPath)
                    }
                } else {
                    // Backslash-separated variant of the same marker; the project folder end is
                    // searched with a backslash as well.
                    val c2 = oldFile.indexOf("\\workspaces\\", 0)
                    if (c2 > 0) {
                        val e2 = oldFile.indexOf("\\", c2 + 12)
                        if (e2 > 0) {
                            val subPath2 = oldFile.substring(e2).replace('\\', '/')
                            tmp = FileUtils.joinFilePath(workDir, subPath2)
                        }
                    }
                }
            } else {
                AppLogger.error(
                    ResourceRegistry.getTag(),
                    "file $oldFile not exist for move."
                )
            }
            // If the remapped path is still unreadable, the original path is returned unchanged.
            if (!FileUtils.isReadableFile(tmp)) {
                return oldFile
            }
            AppLogger.error(
                ResourceRegistry.getTag(),
                ("old uri:" + oldFile + " not exist,use replaced uri:" + tmp)
            )
        }
        // A failed hash leaves the file where it is rather than copying it under an empty name.
        val md5 = Md5Utils.fileMd5ForPath(tmp, true)
        if (TextUtils.isEmpty(md5)) {
            AppLogger.error(ResourceRegistry.getTag(), "failed to get md5 of file:$tmp")
            return tmp
        }
        synchronized(fileLock) {
            // The copy is skipped when the target already exists, so identical content imported
            // twice shares one file; markChanged runs even when nothing was copied. A file with
            // hash h and extension jpg lands at resDir/h.jpg, passed through addAeExt.
            if (AppUtils.isQOrLater() || AppContext.instance!!.isKeepMediaInProj()) {
                val ext = FileUtils.getFileExt(tmp)
                var target = FileUtils.joinFilePath(
                    resDir,
                    if (!TextUtils.isEmpty(ext)) (md5 + "." + ext) else md5
                )
                if (!TextUtils.isEmpty(ext)) {
                    target = FileUtils.addAeExt(target)
                }
                if (!FileUtils.isReadableFile(target)) {
                    FileUtils.copyFile(tmp, target)
                }
                markChanged()
                return target
            } else {
                return tmp
            }
        }
    }

    /**
     * Plain prefix test on the path string.
     */
    fun isInResDir(uri: String): Boolean {
        return uri.startsWith(resDir)
    }

    /**
     * Maps a saved path into this project. Empty yields "", and a readable file goes through
     * importToResDir. An unreadable path outside resDir that contains "/medias/" or "/res/" is
     * rewritten to resDir plus its file name, without checking that the file exists there;
     * anything else is returned as it is.
     */
    fun normalizeUri(uri: String): String {
        if (TextUtils.isEmpty((uri)
            )
        ) {
            return ""
        }
        if (FileUtils.isReadableFile(uri)) {
            val newdir = importToResDir(uri, false)
            if (newdir != (uri)
            ) {
                AppLogger.error(
                    ResourceRegistry.getTag(),
                    "move resource from system dir to resource dir,system dir:" + uri + ",newdir:" + newdir
                )
            }
            return newdir
        }
        if (!uri.startsWith(resDir)) {
            if (uri.contains("/medias/")) {
                val fileName = FileUtils.getFileNameFromPath(uri)
                val resFile = FileUtils.joinFilePath(resDir, fileName)
                AppLogger.error(
                    ResourceRegistry.getTag(),
                    "try to adjust medias:" + uri + " ,to res dir:" + resFile
                )
                return resFile
            } else if (uri.contains("/res/")) {
                val fileName2 = FileUtils.getFileNameFromPath(uri)
                val resFile2 = FileUtils.joinFilePath(resDir, fileName2)
                return resFile2
            }
        }
        return uri
    }

    /**
     * Throws IllegalStateException at the first used or audio resource with a media path that is
     * outside resDir or not readable; unused non-audio resources are only logged.
     */
    fun verifyResourcesInResDir() {
        synchronized(resourceLock) {
            for (i in 0..resources.size() - 1) {
                val res = resources.valueAt(i)
                if (!res.isAudio() && res.isUnused()) {
                    AppLogger.error(
                        ResourceRegistry.getTag(),
                        "res:" + res.getRenderName() + " is not used,so can ignore"
                    )
                } else {
                    val src = res.resource.getSource().getRender()
                    val ps = src.getMediaPaths(this)!!
                    if (ps.size > 0) {
                        for (v in ps) {
                            if (!isInResDir(v) || !FileUtils.isReadableFile(v)) {
                                throw IllegalStateException("res:" + v + " is not in resdir,so cannot upload")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set while the saved state is archived (template upload): changes are then neither scheduled
     * nor written, so the files stay as they were saved.
     */
    @Volatile
    var readOnly = false

    /**
     * Each change cancels the pending timer and starts a new 100 ms one, so a burst of changes
     * ends in one write 100 ms after the last. In readOnly mode nothing is counted or scheduled.
     */
    fun markChanged() {
        if (readOnly) return
        synchronized(resourceLock) {
            changeCount++
            cancelScheduledSave()
            scheduleSave()
        }
    }

    /**
     * Writes the modified file from a snapshot unless a newer one is already on disk. Called under
     * saveLock.
     */
    private fun writeModified(seq: Long, json: String) {
        if (seq > writtenSeq) {
            FileUtils.writeBytesToFile(modifiedSavePath, json.toByteArray())
            writtenSeq = seq
        }
    }

    /**
     * Takes a snapshot under resourceLock only when forced or when changes are pending, serializes
     * it outside the lock and writes it under saveLock. The sequence number keeps an older
     * snapshot from replacing a newer one: if snapshots 5 and 6 are taken and 6 is written first,
     * 5 is skipped. Returns true also when nothing needed saving, and false on a null
     * serialization or an exception.
     */
    fun saveModified(force: Boolean = false): Boolean {
        if (readOnly) return true
        try {
            val info = CalviVoState()
            var seq = 0L
            synchronized(resourceLock) {
                if (force || changeCount >= 1) {
                    info.compHeight = compHeight
                    info.compWidth = compWidth
                    changeCount = 0
                    // seq is taken in the same locked section as the snapshot, so a higher number
                    // always means newer content.
                    seq = ++snapshotSeq
                    for (i in 0..resources.size() - 1) {
                        val resource = resources.valueAt(i)
                        val state = resource.resource.newState()
                        resource.resource.fillState(state)
                        info.resstates.add(state)
                    }
                } else {
                    return true
                }
            }

            // Serialization runs outside resourceLock, so edits aren't held up while the JSON is
            // built from the snapshot object.
            val jsr = ObjectSerializer.toJson3(info)
            if (jsr != null) {
                synchronized(saveLock) {
                    writeModified(seq, jsr)
                }
                return true
            }
        } catch (e: Exception) {
            AppLogger.error(ResourceRegistry.getTag(), e)
        }
        return false

    }

    /**
     * Cancelling the Timer drops its pending task and ends its thread; a task that is already
     * running is not stopped.
     */
    fun cancelScheduledSave() {
        val timer = saveTimer
        if (timer != null) {
            timer.cancel()
            saveTimer = null
        }
    }

    /**
     * Each call creates its own Timer thread. The task clears saveTimer under resourceLock before
     * saving, then cancels its own Timer so the thread ends. It is called from markChanged while
     * resourceLock is held.
     */
    fun scheduleSave() {
        val timer = Timer()
        saveTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                synchronized(resourceLock) { saveTimer = null }
                saveModified()
                timer.cancel()
            }
        }, 100)
    }

    /**
     * Same snapshot logic as saveModified, but it writes the main file as well; exportResources
     * uses it when the working copy is to be promoted.
     */
    fun saveAll(forcesave: Boolean): Boolean {
        if (readOnly) return true
        try {
            val info = CalviVoState()
            var seq = 0L
            synchronized(resourceLock) {
                if (changeCount >= 1 || forcesave) {
                    info.compHeight = compHeight
                    info.compWidth = compWidth
                    changeCount = 0
                    seq = ++snapshotSeq
                    for (i in 0..resources.size() - 1) {
                        val resource = resources.valueAt(i)
                        val state = resource.resource.newState()
                        resource.resource.fillState(state)
                        info.resstates.add(state)
                    }
                } else {
                    return true
                }
            }

            val jsr = ObjectSerializer.toJson3(info)
            if (jsr != null) {
                synchronized(saveLock) {
                    // Writes both files from the same snapshot so main and modified stay identical
                    // after a full save; modified is left alone when a newer snapshot is already
                    // on disk.
                    writeModified(seq, jsr)
                    FileUtils.writeBytesToFile(mainSavePath, jsr.toByteArray())
                }
                return true
            }
        } catch (e: Exception) {
            AppLogger.error(ResourceRegistry.getTag(), e)
        }
        return false
    }

    /**
     * Marks a change only when the size actually differs, so repeated calls with the same size
     * don't trigger saves.
     */
    fun setCompSize(w: Int, h: Int) {
        if (compWidth == w && compHeight == h) {
            return
        }
        compWidth = w
        compHeight = h
        markChanged()
    }

    /**
     * Replaces the map content with the resources parsed from path. The map is cleared first, so a
     * missing or broken file leaves it empty and returns false. Entries that fail to build are
     * logged and skipped while the rest load, and the result stays true. addDrawResource marks
     * each entry as changed, which schedules a save shortly after loading.
     */
    fun loadResources(path: String): Boolean {
        try {
            resources.clear()
            if (!FileUtils.isReadableFile(path)) {
                return false
            }
            val data = FileUtils.readUrlText(path, "UTF-8")
            if (data == null || data.length < 1) {
                throw Exception("data lis null")
            }
            val info = ObjectSerializer.fromJson2(data, CalviVoState::class.java)
            if (info == null) {
                throw Exception("failed to parse resource data")
            }
            // Comp size is set before resources are built, so fallback solids made while loading
            // use the loaded size.
            compWidth = info.compWidth
            compHeight = info.compHeight
            for (state in info.resstates) {
                try {
                    val res = createResource(state)
                    if (res != null) {
                        addDrawResource(res)
                    }
                } catch (e1: Exception) {
                    AppLogger.error(
                        ResourceRegistry.getTag(),
                        "failed to create resource for id:" + state.id
                    )
                    AppLogger.error(ResourceRegistry.getTag(), e1)
                }
            }
        } catch (e1: Exception) {
            AppLogger.error(ResourceRegistry.getTag(), "failed to load resource from path:$path")
            AppLogger.error(ResourceRegistry.getTag(), e1)
            return false
        }
        return true
    }

    fun createFromMediaList(medias: List<VideoToGifItem>): ResourceHolder {
        return createFromMediaList(medias, false)
    }

    /**
     * Throws IllegalStateException on an empty list. The file name is taken from the first item
     * before import renames it. The source is built, importing its files, before the usethesame
     * lookup by cache key, so a reused match still leaves the imported copies in resDir. A new
     * clip gets a fresh id and is saved at once.
     */
    fun createFromMediaList(
        medias: List<VideoToGifItem>,
        usethesame: Boolean
    ): ResourceHolder {
        if (medias.size < 1) {
            throw IllegalStateException("medias is empty for createmedia")
        }
        val fileName = FileUtils.getFileNameFromPath(medias[0].getmVideoPath())
        val source = createFromMedias(medias)
        if (usethesame) {
            val obj = findResourceByUrl(source.getCacheKey())
            if (obj != null) {
                return obj!!
            }
        }
        source.name = fileName
        val draw = ResourceClip(
            this,
            generateResourceId(),
            source,
            source.width,
            source.height
        )
        val res = ResourceHolder(draw)
        synchronized(resourceLock) {
            resources.put(draw.id, res)
            markChanged()
            saveModified()
        }
        return res
    }

    // counting stops at the first resource the callback rejects
    fun countResourcesWhere(callback: (resource: ResourceHolder)-> Boolean):Int {
        // The callback runs while resourceLock is held; the count is the length of the accepted
        // run, starting from the lowest id.
        synchronized(resourceLock) {
            var count = 0
            for (i in 0..resources.size() - 1) {
                val resource = resources.valueAt(i)
                val accept = callback(resource)
                if (accept) {
                    count++
                } else {
                    break
                }
            }
            return count
        }
    }

    /**
     * Relative path under the project folder, so "a.jpg" gives "res/a.jpg"; resDir is not
     * consulted.
     */
    fun toResPath(filename: String): String {
        return "res/$filename"
    }

    /**
     * The average is computed on the calling thread under resourceLock; only the dispatch to
     * progressCallbacks moves to the UI thread.
     */
    fun postProgressUpdate() {
        val average = averageProgress
        ThreadPools.runOnUiThread {
            notifyProgress(
                this@ResourceManager,
                average
            )
        }
    }

    /**
     * Orders holders by ascending id for getResourcesSorted.
     */
    class ResourceIdComparator : Comparator<ResourceHolder>{
        override fun compare(o: ResourceHolder, o1: ResourceHolder): Int {
            return compareValues(o.id, o1.id)
        }
    }



    /**
     * Undo record for detachResourceLayers. removedLayers keeps layers taken out of a parent
     * together with their index there, and textureLayers keeps layers shown as a texture together
     * with the mesh item that drew them.
     */
    class LayerChangeSet(
        val removedLayers: ArrayList<Pair<Layer, Int>> = ArrayList(),
        val textureLayers: ArrayList<Pair<Layer, MeshItem>> = ArrayList()

    ) {

        /**
         * A layer with an index in its parent is stored at the front of removedLayers, so
         * applyChanges reinserts in reverse removal order. If layers at 2 and 5 are removed in
         * that order, the second is recorded at 4 after the first shifts it. Reinsertion puts it
         * back at 4, then the first at 2, which moves the second to 5. Texture layers have their
         * mesh item set to draw type 0 with no renderer, and other layers are only logged.
         */
        fun recordLayer(layer: Layer) {
            val changeOrder = layer.getIndexInParent()
            if (changeOrder >= 0) {
                removedLayers.add(0, layer to changeOrder)
                layer.removeFromComposition(true, true)
            } else {
                if (layer.isShownAsTexture()) {
                    val v = layer.getOwnerLayer()
                    val ml = v.getModel3D() as Model3DLayer
                    val mitem = ml.getMeshItemFor(layer)
                    if (mitem != null) {
                        textureLayers.add(layer to mitem)
                        mitem.setDrawType(v, 0, null)
                    }
                    layer.removeFromComposition(true, true)
                } else {
                    AppLogger.error(ResourceRegistry.getTag(), "is not texture layer for addremove")
                }

            }

        }

        /**
         * Reinserts each removed layer into its container at its recorded index. Then, for each
         * texture layer, it calls Sa on the container with the layer's renderer and sets the mesh
         * item back to draw type 1 with that renderer.
         */
        fun applyChanges() {
            for (v in removedLayers) {
                val destview = v.first.getContainerParent()
                destview.insertLayer(v.first, v.second)
            }

            for (v in textureLayers) {
                v.first.getContainerParent().Sa(v.first.getRenderer())
                v.second.setDrawType(
                    v.first.getOwnerLayer(),
                    1,
                    v.first.getRenderer()
                )
            }

        }
    }

    companion object{
        /**
         * Matches a precomp to compMode by layer id. On a match the precomp is refreshed from the
         * composition and the clip's size is reset. Returns true for every holder, so
         * countResourcesWhere never stops early.
         */
        fun refreshLayerResource(compMode: CompositionModel, holder: ResourceHolder): Boolean{
            val src = holder.resource.getSource().getRender()
            if (src is PrecompResource) {
                val p = src.layerId == compMode.getLayerId().toInt()
                if (p) {
                    src.updateFromComposition(compMode)
                    holder.resource.reset_size()
                }
            }
            return true
        }


        /**
         * On a precomp whose layer id matches, sourceScale takes the value of compMode.Ub(); other
         * holders are left as they are. Returns true for every holder.
         */
        fun updateLayerTexture(
            compMode: CompositionModel,
            holder: ResourceHolder
        ): Boolean {

            val src = holder.resource.getSource().getRender()
            if (src is PrecompResource) {
                val p = src.layerId == compMode.getLayerId().toInt()
                if (p) {
                    src.sourceScale = compMode.Ub()
                }
            }
            return true

        }

        /**
         * Calls doAction with the progress on each registered callback.
         */
        private fun notifyProgress(q: ResourceManager, progress:Int) {
            q.progressCallbacks.dispatch { item->item.doAction(progress) }
        }
    }




    /**
     * Orders ManagedResource entries by ascending id for getDrawResourcesSorted.
     */
    class DrawResourceIdComparator : Comparator<ManagedResource>{
        override fun compare(o: ManagedResource, o1: ManagedResource): Int {
            return compareValues(o.id, o1.id)
        }
    }


}
