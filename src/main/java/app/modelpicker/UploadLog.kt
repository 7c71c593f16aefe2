/*
 * Supplies the single log tag shared by the upload task's messages.
 */
package app.modelpicker

object UploadLog{
    private val TAG = "transition uploader"
    fun getTag()= TAG
}
