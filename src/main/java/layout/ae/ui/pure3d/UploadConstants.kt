/*
 * Holds the log tag and the file extension given to zipped model outputs.
 */
package layout.ae.ui.pure3d

val tag = "ModelUploader"
val fileExtension = "hobje"
