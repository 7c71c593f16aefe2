@file:JvmName("UploadConstants")

package app.catalog

/**
 * Shared tag string for upload-related code.
 */
val UPLOAD_TAG = "BaseUpload"
