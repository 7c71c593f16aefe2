package app.catalog

object UploadConstants {

/**
 * Shared tag string for upload-related code.
 */
val uploadTag = "BaseUpload"
}
