/*
 * Maps a work root directory to its committed workstate and working workstate_copy subdirectories.
 */
@file:JvmName("LevelDBLayerStorageImplKt")

package layout.ae.persist

import com.elrirel.utils.FileUtils

fun getMainStateDir(work_rootdir : String ) : String{
    return FileUtils.combineDir(work_rootdir,"workstate")
}

fun getModifiedDir(work_rootdir: String) : String {
    return FileUtils.combineDir(work_rootdir,"workstate_copy")
}
