/*
 * Contract mapping relative file paths to remote URLs and to nullable local paths.
 */
package app.catalog

interface FileRatio {
    fun putRemoteUrl(relfilepath: String, remoteUrl: String)

    fun getLocalPath(relfilepath: String): String?


}
