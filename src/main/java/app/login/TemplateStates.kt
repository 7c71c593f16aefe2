/*
 * Stateless helpers that classify template resource types and category labels by exact,
 * case-sensitive string matches against fixed literals, and that build a state marker file path
 * inside a directory.
 */
package app.login

import com.elrirel.utils.FileUtils
import app.dialog3.SearchLauncher

object TemplateStates {

const val moduleName = "AETemplateManage"

fun getModuleName() = moduleName

/**
 * Only delegates to statePath, so both give the same path for the same input.
 */
fun resolveStatePath(path: String?): String {
    return statePath(path)
}

// Path of the "up.state" marker file inside the given directory.
fun statePath(dir: String?): String{
    return FileUtils.combinePath(dir, "up.state")
}

fun isTemplateResType(resType: String): Boolean{
    // Matches only exact equality with SearchLauncher.templateType.
    if (resType.equals(SearchLauncher.templateType))
        return true
    return false
}


fun isDefaultCategory(cata: String):Boolean{
    if (cata=="默认")
        return true
    return false
}

fun isLatestOrHottestEmojiCategory(cataId: String):Boolean{
    // Either literal matches; surrounding whitespace makes the check fail.
    if ("最新表情"==cataId
        || "最热表情"==cataId)
        return true
    return false
}

fun isMemberFreeCategory(cata: String):Boolean{
    if (cata=="会员免费")
        return true
    return false
}

fun isHotCategory(cataId: String):Boolean{
    if ("热门"==cataId
        || "最热"==cataId)
        return true
    return false
}

fun isNewestCategory(cataId: String):Boolean{
    if ("最新"==cataId)
        return true
    return false
}
}
