/*
 * Runs a NanoHTTPD server on port 33643 of the device address. It serves a localized upload page
 * at "/" and takes multipart uploads at "/uploadfiles", handing each stored temp file to the file
 * handlers. Any other path is treated as an action name and routed to a POST/PUT or GET handler.
 * Handler lists are copy-on-write, so request threads can iterate them while registration runs.
 * Registration also locks the list, so each check and the add that follows it happen as one step.
 */
package app.emoji

import android.content.Context
import app.async.TriFunction2
import app.callback.ActionCallback
import callback.ResultCallback
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ValuePair
import com.elrirel.R
import com.elrirel.utils.FileUtils
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

// Listens on the address it hands out (the Wi-Fi address), not on every interface.
class UploadHttpServer(val context: Context, val hostAddress: String = AppUtils.getIPAddress(context, true)):NanoHTTPD(hostAddress, 33643) {
    /**
     * Upload page read from assets once at construction, with its placeholders already replaced.
     */
    val indexHtml:String
    /**
     * Each handler gets the temp file path, the base name of the client's file name, and all
     * request parameters, and returns true once it has taken the file.
     */
    val fileHandlers = CopyOnWriteArrayList<TriFunction2<Boolean, String/*filePath*/, String/*fileName*/,  Map<String, List<String>> /*params of request*/>>()
    val postHandlers = CopyOnWriteArrayList<ValuePair<String, ResultCallback<String, Map<String, List<String>>>>>()
    val getHandlers = CopyOnWriteArrayList<ValuePair<String, ActionCallback<Map<String, List<String>>>>>()
    init {
        AppLogger.error(HttpServerTag.tag, "website:"+getBaseUrl())
        val htmlTxt = FileUtils.readAsset(context, "upload.html")
        indexHtml = localizeHtml(htmlTxt)
    }

    /**
     * Replaces the callback of an existing entry for the same action in place, otherwise appends.
     * The lock keeps two concurrent registrations of one action from both appending.
     */
    fun registerPostHandler(action:String, handler:ResultCallback<String, Map<String, List<String>>>) {
        synchronized(postHandlers)
        {
            val value = postHandlers.firstOrNull { action ==  it.a }
            if (value != null)
            {
                value.b = handler
            }
            else
            {
                postHandlers.add(ValuePair<String, ResultCallback<String, Map<String, List<String>>>>(action, handler))
            }
        }
    }

    /**
     * Port has to match the one passed to the NanoHTTPD constructor.
     */
    fun getBaseUrl():String = "http://${hostAddress}:33643/"

    fun notFoundResponse():Response =
        newResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.")
    fun textResponse(message:String):Response  =
        newResponse(Response.Status.OK, "text/plain", message)

    /**
     * Returns null when no handler matches, so that serve answers 404. A handler that throws
     * produces a 500 with body "error", and a handler that succeeds produces "ok".
     */
    fun handleAction(action:String, session: IHTTPSession):Response?{
        val method = session.getMethod()
        if (method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PUT) {
            val map = HashMap<String, String>()
            session.parseBody(map)
            // the request body is read back from the map filled by parseBody
            val postData = map["postData"]
            val paras = session.getParameters()
            val value = postHandlers.firstOrNull { action ==  it.a }
            // An entry whose callback is null counts as no match.
            if (value != null && value.b != null) {
                try {
                    value.b!!.onResult(postData, paras)
                } catch (e:Exception) {
                    AppLogger.error(HttpServerTag.tag, "on handle action:" + action)
                    AppLogger.error(HttpServerTag.tag, e)
                    return newResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error")
                }
                return textResponse("ok")
            }
            // POST or PUT without a matching handler returns here, before the failure log below.
            return null
        } else if (method == NanoHTTPD.Method.GET) {
            val value = getHandlers.firstOrNull { action ==  it.a }
            val paras = session.getParameters()
            if (value != null && value.b != null) {
                try {
                    value.b!!.doAction(paras)
                } catch (e:Exception) {
                    AppLogger.error(HttpServerTag.tag, "on handle action:" + action)
                    AppLogger.error(HttpServerTag.tag, e)
                    return newResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error")
                }
                return textResponse("ok")
            }
        }
        AppLogger.error(HttpServerTag.tag, "failed to find handler for action:" + action)
        return null
    }

    fun dispatchToFileHandlers(
        filePath: String,
        fileName: String,
        paras: Map<String, List<String>>
    ) {
        // stops at the first handler that reports the file as handled
        fileHandlers.any { it.apply(filePath, fileName, paras) }
    }

    /**
     * Every response built here is fixed-length and advertises byte-range support.
     */
    fun newResponse(status: Response.IStatus, mimeType: String, message: String): Response {
        val response = newFixedLengthResponse(status, mimeType, message)
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    /**
     * Replaces each %name% placeholder of the page with its string resource, so "%title%" becomes
     * the uploadhtml_title text.
     */
    fun localizeHtml(htmlTxt:String):String
    {
        val title = context.getString(R.string.uploadhtml_title)
        var html = htmlTxt.replace("%title%", title)
        val uploadfiles = context.getString(R.string.uploadhtml_uploadfiles)
        html = html.replace("%uploadfiles%", uploadfiles)
        val selectfiles = context.getString(R.string.uploadhtml_selectfiles)
        html = html.replace("%selectfiles%", selectfiles)
        val upload = context.getString(R.string.uploadhtml_upload)
        return html.replace("%upload%", upload);
    }

    override fun serve(session: IHTTPSession?) :Response {
        val mimeStr = session!!.headers["content-type"]
        // A content type without a charset gets UTF-8, so the body is decoded as UTF-8 later.
        val d = ContentType(mimeStr).tryUTF8()
        session.headers.put("content-type", d.getContentTypeHeader())
        val headers = session.headers
        val parms = session.getParameters()
        val method = session.getMethod()
        var uri: String? = session.uri
        // parseBody fills this map with form field names and the temp paths of their uploaded
        // files.
        val files = HashMap<String, String>()
        AppLogger.error(HttpServerTag.tag, "httpserver uri:" + uri)
        if (uri != null) // Remove URL arguments
        {
            // Trims characters at or below a space from both ends. For " /a?x=1 ", startIndex
            // becomes 1 and endIndex 6, giving "/a?x=1", and cutting the query leaves "/a". An
            // all-blank or empty uri becomes "".
            var startIndex = 0
            var endIndex = uri.length - 1
            var startFound = false
            for (i in uri.indices) {
                val j1 = if (startFound) endIndex else startIndex
                var spaceFound = (uri.get(j1) <= ' ')
                if (startFound) {
                    if (!spaceFound)
                        break
                    --endIndex
                } else if (spaceFound) {
                    ++startIndex
                } else {
                    startFound = true
                }
            }

            // On Android the separator is already '/', so the replace changes nothing there.
            uri = uri.subSequence(startIndex, endIndex + 1).toString().replace(File.separatorChar, '/')
            val queryIndex = uri.indexOf('?')
            if (queryIndex >= 0) {
                uri = uri.substring(0, queryIndex)
            }
        }
        if ("/" == uri) {
            return newResponse(Response.Status.OK, "text/html", indexHtml)
        }
        if ("/favicon.ico" == uri) {
            return notFoundResponse()
        }
        // Path match ignores case, so "/UploadFiles" is accepted too.
        return if (uri.equals("/uploadfiles", true))
        {
            var rst: Response? = null
            try {
                // parseBody fills this map with the temporary paths of the uploaded files
                session.parseBody(files)
            } catch (e: IOException) {
                return textResponse("Internal Error IO Exception: " + e.message)
            } catch (e: ResponseException) {
                return newResponse(e.status, "text/plain", e.message ?: "")
            }

            // get the right file name
            for (i in parms.entries) {
                val key = i.key
                val value = i.value
                if (value == null) {
                    AppLogger.error(HttpServerTag.tag, "key:" + key + ",value:null")
                    continue
                }
                // Any parameter whose name starts with "filename", in any case, names a client
                // file, and its uploaded temp path is stored in files under the same name.
                if (key.length >= "filename".length) {
                    val cmpKey = key.subSequence(0, "filename".length).toString()
                    if (cmpKey.equals("filename", true)) {
                        // the file uploaded for this parameter is stored in this location
                        val tmpFilePath = files.get(key)
                        // The value is a list, so toString gives "[cat.png]" and the trim leaves
                        // "cat.png". Two values would give "a, b".
                        val values = value.toString()
                        val tmpFile = values.trim('[', ']')
                        AppLogger.error(HttpServerTag.tag, "filename:" + tmpFile + ",filepath:" + tmpFilePath)
                        if (tmpFilePath != null) {
                            try {
                                dispatchToFileHandlers(
                                        tmpFilePath,
                                        baseFileName(tmpFile),
                                        parms
                                )
                            } catch (e: Exception) {
                                AppLogger.error(HttpServerTag.tag, e)
                                // A throwing handler stops the loop, and the exception text is
                                // returned with status OK.
                                return textResponse(e.toString())
                            }
                        } else {
                            return textResponse("tmpFilePath is null")
                        }
                    }
                }
            }
            // Once every file is dispatched, the browser is sent back to the upload page.
            rst = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "")
            rst!!.addHeader("Location", "/")
            rst
        } else {
            // Strips the leading slash, so "/like" becomes action "like".
            if (uri!!.startsWith('/'))
                uri = uri.substring(1);
            handleAction(uri, session) ?: notFoundResponse()
        }
    }

    /**
     * Drops any client directory part, so "C:\pics\a.png" becomes "a.png". A bare "." or ".."
     * becomes "".
     */
    private fun baseFileName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base == "." || base == "..") "" else base
    }

    /**
     * A handler already present, by equality, is not added again. Handlers are tried in the order
     * they were added.
     */
    fun addFileHandler(handler:TriFunction2<Boolean, String, String, Map<String, List<String>>>) {
        synchronized(fileHandlers)
        {
            if (!fileHandlers.contains(handler))
                fileHandlers.add(handler)
        }
    }
}
