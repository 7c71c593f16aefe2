/*
 * Log tag shared by the effect upload code in this package.
 */
package app.editor

val TAG = "effectuploader"
