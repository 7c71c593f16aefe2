/*
 * Maps a template version code to its display name, using a bundled JSON asset that is kept in
 * memory after the first load.
 */
package app.publish

import android.content.Context
import org.json.JSONObject
import java.io.FileNotFoundException

object TemplateVersions {

    @JvmStatic
    fun getVersionName(context: Context, code: Int): String? {
        val json = cachedVersions ?: loadVersionsJson(context).also { cachedVersions = it }
        json.optJSONObject("versions")?.optString(code.toString())
            ?.takeIf { it.isNotEmpty() }?.let { return it }

        // As a fallback, the candidate entry counts only when its code equals the one asked for;
        // otherwise the result is null.
        return json.optJSONObject("candidate")
            ?.takeIf { it.optInt("code") == code }
            ?.optString("versionName")
            ?.takeIf { it.isNotBlank() }
    }

    private fun loadVersionsJson(context: Context): JSONObject {
        return try {
            // A missing asset becomes an empty object, which is cached too, so every later lookup
            // returns null.
            context.assets.open("template-release-versions.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: FileNotFoundException) {
            JSONObject()
        }
    }

    private var cachedVersions: JSONObject? = null
}
