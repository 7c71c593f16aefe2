/*
 * Holds the log tag shared by every log call of the upload HTTP server.
 */
package app.emoji

object HttpServerTag {
    val tag = "HttpSever"
}
