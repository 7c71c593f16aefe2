/*
 * Exposes the upload tag string both top-level and through UploadConstants.
 */
package app.catalog

val UPLOAD_TAG = "BaseUpload"

object UploadConstants {
    val uploadTag = UPLOAD_TAG
}
