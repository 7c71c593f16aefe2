/*
 * Builds the File for a named datastore file kept under the app's private files directory.
 */
package app.datastore

import android.content.Context
import java.io.File

/**
 * Goes through applicationContext, so any Context gives the same path, for example
 * "datastore/user.pb" under filesDir; the file is not created here.
 */
fun Context.getDataStoreFile(fileName: String): File =
    File(applicationContext.filesDir, "datastore/$fileName")
