/*
 * Copies GPU driver diagnostics from two text files into a trace session. A LogCursor notes the
 * error file's length when it is created. Its first drain logs a summary of the errors written
 * before that point, and each later drain logs only lines added since the previous call. dumpTail
 * finishes the cursor and then logs the last lines of the trace file, and it does nothing unless a
 * trace file is set. Read failures are logged by exception class name rather than thrown.
 */
package app.render2

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.ArrayDeque

internal object GpuDiagnostics {
    private var errorFile: File? = null
    private var traceFile: File? = null

    @JvmStatic
    @Synchronized
    fun init(context: Context) {
    }

    fun newCursor(): LogCursor = LogCursor()

    fun dumpTail(session: DiagnosticTracer.TraceSession, cursor: LogCursor) {
        val file = traceFile ?: return
        // Draining with finishing set raises the record limit to 4096, so late driver errors are
        // logged before the trace tail.
        cursor.drain(session, "end", finishing = true)
        try {
            val lines = readTailLines(file, 32)
            val errors = errorFile
            session.log(
                "gpuDriverTrace",
                "family=current bytes=${file.length()} errorsBytes=${errors?.length()} " +
                        "modeUnchanged=true forcedSync=false extraReadback=false"
            )
            lines.forEach { line -> session.log("gpuAllocationTail", line) }
        } catch (error: Exception) {
            session.log("gpuDiagnosticReadFailure", error.javaClass.simpleName)
        }
    }

    private fun readTailLines(file: File, maxLines: Int): List<String> {
        val lines = ArrayDeque<String>(maxLines)
        RandomAccessFile(file, "r").use { source ->
            val start = maxOf(source.length() - 32_768L, 0L)
            source.seek(start)
            // Skip the partial line at the seek position.
            if (start > 0L) source.readLine()
            while (true) {
                val line = source.readLine() ?: break
                if (lines.size == maxLines) lines.removeFirst()
                lines.addLast(line)
            }
        }
        return lines.toList()
    }

    class LogCursor(
        private val file: File? = errorFile
    ) {
        private val exportLength: Long = file?.length() ?: 0L
        private var offset = exportLength
        private var headerWritten = false
        private val errorCounts = IntArray(3)
        private val truncatedCategories = BooleanArray(3)

        fun drain(
            session: DiagnosticTracer.TraceSession,
            point: String,
            finishing: Boolean = false
        ) {
            val source = file ?: return
            try {
                RandomAccessFile(source, "r").use { reader ->
                    if (!headerWritten) {
                        headerWritten = true
                        session.log(
                            "gpuDriverHistory",
                            "bytesBeforeExport=$exportLength newErrorsStartAt=$offset"
                        )
                        reader.seek(0L)
                        // Reads up to eight lines from the start and skips any read once the
                        // position reaches exportLength, so newer lines are never reported as
                        // prior errors.
                        repeat(8) {
                            val position = reader.filePointer
                            if (position < exportLength) {
                                reader.readLine()?.let {
                                    session.log("gpuDriverPriorFirstError", it)
                                }
                            }
                        }
                        val tail = ArrayDeque<String>(16)
                        // Scans the 16 KiB before exportLength, starting at 3,616 when
                        // exportLength is 20,000. It skips the partial first line and keeps the
                        // last 16 lines.
                        reader.seek(maxOf(exportLength - 16_384L, 0L))
                        if (reader.filePointer > 0L) reader.readLine()
                        while (reader.filePointer < exportLength) {
                            val line = reader.readLine() ?: break
                            if (tail.size == 16) tail.removeFirst()
                            tail.addLast(line)
                        }
                        tail.forEach { session.log("gpuDriverPriorError", it) }
                    }
                    // If the file is now shorter than the saved offset, it is read again from the
                    // start.
                    if (reader.length() < offset) offset = 0L
                    reader.seek(offset)
                    var newRecords = 0
                    // Each call reads at most 128 lines, or 4096 when finishing, and
                    // truncation-marker lines count toward this cap.
                    val limit = if (finishing) 4096 else 128
                    while (newRecords < limit) {
                        val line = reader.readLine() ?: break
                        newRecords++
                        if (line.contains("stage=traceTruncated")) {
                            session.log("gpuDriverNativeTruncated", line)
                            continue
                        }
                        val category = when {
                            line.contains("stage=fboError") -> 2
                            line.contains("stage=allocation") -> 1
                            else -> 0
                        }
                        val categoryLimit = if (category == 2) 256 else 1024
                        if (errorCounts[category]++ < categoryLimit) {
                            session.log("gpuDriverError", "observedAt=$point $line")
                            continue
                        }
                        if (!truncatedCategories[category]) {
                            truncatedCategories[category] = true
                            session.log(
                                "gpuDriverTruncated",
                                "category=$category limit=$categoryLimit " +
                                        "nativeFileBytes=${reader.length()}"
                            )
                        }
                    }
                    // Saving the position lets the next drain resume after the last line read,
                    // including lines hidden by the category limits.
                    offset = reader.filePointer
                    if (finishing && offset < reader.length()) {
                        session.log(
                            "gpuDriverUnread",
                            "offset=$offset nativeFileBytes=${reader.length()}"
                        )
                    }
                }
            } catch (error: Exception) {
                session.log("gpuDiagnosticReadFailure", error.javaClass.simpleName)
            }
        }
    }
}
