/*
 * Describes a sellable, encrypted template resource and drives its download and unpacking. The FST
 * @Version fields let older serialized items still load. getDownloadUrlAndCheckLocalPath extends
 * the base download list with state.zip, res.zip, one .zeff per effect and one file per model,
 * deleting any local zip whose CRC32 differs from the expected one. After the download,
 * copyFileToRootIfNeed runs the base copy, then unpacks each item by its path. state.zip goes to
 * workstate or filedbs directories depending on templateVersion, res.zip goes to the registry
 * resource file, and .zeff files go to effects. canUpdate and isUpdateProj decide whether a new
 * update may be made.
 */
package layout.ae.goods.template

import android.content.Context
import android.text.TextUtils

import com.airbnb.lottie.LottieComposition
import com.elrirel.utils.FileUtils
import com.elrirel.utils.ZipUtils

import java.util.Date

import analytics.AppSetting

import app.util2.AppLogger
import app.util2.CrcUtils
import app.util2.Md5Utils
import app.util2.ObjectSerializer

import layout.ae.goods.base.EncryptUserBaseResource
import layout.ae.goods.base.UserBaseResource.DownloadItem
import layout.ae.persist.WorkSpaceState

import net.lingala.zip4j.exception.ZipException

import org.nustaq.serialization.annotations.Version

import ae.melvinor.ResourceRegistry

class AETemplateItem : EncryptUserBaseResource() {

    @Version(28)
    var templateVersion: Int = 0

    @Version(28)
    var totalFileSize = 0

    //total video file size
    @Version(28)
    var videoFileSize = 0

    @Version(28)
    var layerCount: Int = 0

    @Version(28)
    var buildTime: Int = 0

    @Version(30)
    var nonEditableProj: Boolean = false

    @Version(31)
    var supportStreaming = false

    @Version(32)
    var videoWidth: Int = 0

    @Version(32)
    var videoHeight: Int = 0

    /**
     * Remote paths of effect packages; each is saved as rootdir/<name without extension>.zeff, so
     * "a/glow.bin" becomes rootdir/glow.zeff.
     */
    @Version(37)
    var effects: ArrayList<String> = arrayListOf()

    @Version(38)
    var transitions: ArrayList<Long> = arrayListOf()

    /**
     * A pending updated copy of this template; isUpdateProj counts it only when both its stateUri
     * and resStateUri are non-empty.
     */
    @Version(44)
    var updateTemplate: AETemplateItem? = null

    /**
     * Null means canUpdate allows an update at once, whatever minEditDays is.
     */
    @Version(45)
    var lastUpdateTime: Date? = null

    /**
     * Remote model paths, each saved under LottieComposition.getModelDir(rootdir) with its own
     * file name.
     */
    @Version(47)
    var models: ArrayList<String> = arrayListOf()

    var uploaded: Boolean = false

    var videoUri: String = ""

    //for edit ,like proj state
    var stateUri: String = ""
    var resStateUri: String = ""

    /**
     * Expected CRC32 of state.zip; 0 turns off the local check in getDownloadUrlAndCheckLocalPath.
     * resStateCrc32 plays the same role for res.zip.
     */
    var stateCrc32 = 0

    var resStateCrc32 = 0

    val replacedResIds: ArrayList<Long> = arrayListOf()

    //string : content, long: id
    val replacedTextLayerIds: ArrayList<Pair<String, Long>> = arrayListOf()

    var shareUri: String = ""

    fun cloneTemplate(): AETemplateItem {
        // Makes the copy by a serialize/deserialize round trip, so nested objects such as
        // updateTemplate and the lists are rebuilt from bytes, not shared.
        return ObjectSerializer.deserialize(ObjectSerializer.serialize(this)) as AETemplateItem
    }

    @Throws(ZipException::class)
    override fun copyFileToRootIfNeed(
        rootdir: String,
        files: List<DownloadItem>,
        pwd: String,
        context: Context
    ) {
        // The base class handles its own files first; this override then handles only the extra
        // items matched by path below.
        super.copyFileToRootIfNeed(rootdir, files, pwd, context)
        AppLogger.error("aetemplate", "copyfile templateversion:%d", templateVersion)
        //state.zip                     ------><id>/state.zip
        //res.zip                       -------><id>/res.zip
        for (item in files) {
            val ext = FileUtils.getFileExt(item.localDest)
            // Matching is by substring of the local path, and state.zip is tested before res.zip
            // and before the .zeff extension.
            if (item.localDest.contains("state.zip")) {
                when {
                    //older templates keep their state in workstate dirs
                    templateVersion <= 28 -> {
                        var dstDir = FileUtils.getOrCreateSubDir(rootdir, "workstate")
                        var dstCopyDir = FileUtils.getOrCreateSubDir(rootdir, "workstate_copy")
                        // Both destinations are removed before copying, so the unpacked state
                        // replaces earlier state instead of merging with it.
                        FileUtils.deleteDirPath(dstCopyDir, false)
                        FileUtils.deleteDirPath(dstDir, false)

                        // The random md5 suffix gives each extraction its own cache directory, so
                        // repeated or parallel unpacks of the same resId do not share files.
                        var cacheDir = FileUtils.getOrCreateSubDir(
                            FileUtils.getCacheDirPath(context),
                            "${resId}_state_${Md5Utils.generateRandomUuidMd5()}"
                        )
                        FileUtils.deleteDirContents(cacheDir)
                        ZipUtils.unzipFile(item.localDest, cacheDir, pwd)

                        var cacheWorkStateDir = FileUtils.getOrCreateSubDir(cacheDir, "workstate")
                        var cacheWorkCopyStateDir =
                            FileUtils.getOrCreateSubDir(cacheDir, "workstate_copy")

                        //maybe don't has file
                        if (FileUtils.hasFiles(cacheWorkStateDir))
                            FileUtils.copyDirByPath(cacheWorkStateDir, dstDir)
                        if (FileUtils.hasFiles(cacheWorkCopyStateDir))
                            FileUtils.copyDirByPath(cacheWorkCopyStateDir, dstCopyDir)

                        // Only the contents are cleared here.
                        FileUtils.deleteDirContents(cacheDir)
                    }
                    else -> {
                        // Same unpack, copy and cleanup sequence as the older branch, using the
                        // newer directory names.
                        var dstDir = FileUtils.getOrCreateSubDir(rootdir, "filedbs")
                        var dstCopyDir = FileUtils.getOrCreateSubDir(rootdir, "filedbs_modified")
                        FileUtils.deleteDirPath(dstCopyDir, false)
                        FileUtils.deleteDirPath(dstDir, false)

                        var cacheDir = FileUtils.getOrCreateSubDir(
                            FileUtils.getCacheDirPath(context),
                            "${resId}_state_${Md5Utils.generateRandomUuidMd5()}"
                        )
                        FileUtils.deleteDirContents(cacheDir)
                        ZipUtils.unzipFile(item.localDest, cacheDir, pwd)

                        var cacheWorkStateDir = FileUtils.getOrCreateSubDir(cacheDir, "filedbs")
                        var cacheWorkCopyStateDir =
                            FileUtils.getOrCreateSubDir(cacheDir, "filedbs_modified")

                        //maybe don't has file
                        if (FileUtils.hasFiles(cacheWorkStateDir))
                            FileUtils.copyDirByPath(cacheWorkStateDir, dstDir)
                        if (FileUtils.hasFiles(cacheWorkCopyStateDir))
                            FileUtils.copyDirByPath(cacheWorkCopyStateDir, dstCopyDir)

                        FileUtils.deleteDirContents(cacheDir)
                    }
                }
            } else if (item.localDest.contains("res.zip")) {
                // res.zip carries one resource file, whose location under both rootdir and the
                // cache comes from ResourceRegistry. It is copied only if unzipping produced a
                // readable file there.
                val dstFile = ResourceRegistry.getResourceFilePath(rootdir)
                val cacheDir = FileUtils.getOrCreateSubDir(
                    FileUtils.getCacheDirPath(context),
                    "${resId}_resstate_${Md5Utils.generateRandomUuidMd5()}"
                )
                FileUtils.deleteDirContents(cacheDir)
                ZipUtils.unzipFile(item.localDest, cacheDir, pwd)

                val cacheWorkResDir = ResourceRegistry.getResourceFilePath(cacheDir)
                if (FileUtils.isReadableFile(cacheWorkResDir))
                    FileUtils.copyFile(cacheWorkResDir, dstFile)
                FileUtils.deleteDirContents(cacheDir)
            } else if (ext == "zeff") {
                //unzip the effect package
                val effectDir = FileUtils.joinDirPath(rootdir, "effects")
                FileUtils.getFileNameWithoutExt(item.localDest)
                // Effect packages unzip into rootdir/effects with an empty password, unlike the
                // state and res zips, which use pwd.
                ZipUtils.unzipFile(item.localDest, effectDir, "")
            }
        }
    }

    /**
     * Prepares a newly authored template: resId and decodePwd each get their own generated md5,
     * default prices and commission are set, and templateVersion takes the current
     * WorkSpaceState.kVersion.
     */
    fun initWithDefault(templateDir: String) {
        resId = Md5Utils.generateUuidMd5()
        price = 200
        vipPrice = 160
        templateVersion = WorkSpaceState.kVersion
        promoteCommission = 20
        previewUri = FileUtils.joinFilePath(templateDir, "preview")
        decodePwd = Md5Utils.generateUuidMd5()
    }


    /**
     * Allows an update when edit checking is off, when no update has happened yet, or when
     * minEditDays have passed. For example, with minEditDays 3 and 2.5 days elapsed, 216,000,000
     * ms is less than 259,200,000 ms, so it returns false.
     */
    fun canUpdate(): Boolean {
        //if edit time checking is off, always can update
        if (!AppSetting.instance.canCheckProjEdit())
            return true
        if (lastUpdateTime == null)
            return true
        var now = Date()
        var time = now.time - lastUpdateTime!!.time
        AppLogger.error("aetemplate", "time from last update:${time.toFloat() / (1000*24*60*60)} days")
        // The 1000L literal makes the day-length product a Long before it multiplies minEditDays.
        return time >= AppSetting.instance.minEditDays * (1000L * 24 * 60 * 60)
    }

    fun copyUsefullInfoToUpdateTemplate() {

    }

    /**
     * True only when updateTemplate exists and both of its state URIs are non-empty.
     */
    fun isUpdateProj(): Boolean {
        if (updateTemplate != null &&
            !TextUtils.isEmpty(updateTemplate!!.stateUri)
            && !TextUtils.isEmpty(updateTemplate!!.resStateUri)
        ) {
            return true;
        }
        return false
    }

    /**
     * Every path through this method returns true, so every download item is treated as required.
     */
    override fun resMustHave(ll: DownloadItem): Boolean {
        if (super.resMustHave(ll))
            return true

        if (ll.localDest.contains("state.zip"))
            return true

        if (ll.localDest.contains("res.zip"))
            return true

        return true
    }

    /**
     * Builds the list in this order: base items, state.zip, res.zip, effects, then models. Both
     * zips are always appended, even when their URIs are empty.
     */
    override fun getDownloadUrlAndCheckLocalPath(rootdir: String): MutableList<DownloadItem> {
        var files = super.getDownloadUrlAndCheckLocalPath(rootdir)
        var zippedFile = FileUtils.joinFilePath(rootdir, "state.zip")
        // A cached zip that fails its CRC32 check is deleted so it is fetched again. A zero
        // expected CRC skips the check and keeps the file.
        if (FileUtils.isReadableFile(zippedFile) && stateCrc32 != 0
            && !CrcUtils.verifyFileCrc32(zippedFile, stateCrc32)
        ) {
            AppLogger.error("crc", "crc is not same,delete it $zippedFile")
            FileUtils.deleteFile(zippedFile)
        }
        files.add(DownloadItem(zippedFile, stateUri, stateCrc32, false))

        zippedFile = FileUtils.joinFilePath(rootdir, "res.zip")
        if (FileUtils.isReadableFile(zippedFile) && resStateCrc32 != 0
            && !CrcUtils.verifyFileCrc32(zippedFile, resStateCrc32)
        ) {
            AppLogger.error("crc", "crc is not same,delete it $zippedFile")
            FileUtils.deleteFile(zippedFile)
        }
        files.add(DownloadItem(zippedFile, resStateUri, resStateCrc32, false))

        if (effects.size > 0) {
            for (item in effects) {
                var fname =
                    FileUtils.joinFilePath(rootdir, FileUtils.getFileNameWithoutExt(item) + ".zeff")
                // Effect and model items are given CRC 0, so they carry no checksum.
                files.add(DownloadItem(fname, item, 0, false))
            }
        }

        if (models != null && models.size > 0) {
            val root = LottieComposition.getModelDir(rootdir)
            for (item in models) {
                var mpath =
                    FileUtils.joinFilePath(root, FileUtils.getFileNameFromPath(item))
                files.add(DownloadItem(mpath, item, 0, false))
                AppLogger.error("AETemplate", "remote model url:${item},local save path:${mpath}")
            }
        }
        return files
    }

    override fun getTotalDownloadCount(): Int {
        // The +2 stands for the state.zip and res.zip items this class adds.
        return super.getTotalDownloadCount() + 2
    }
}
