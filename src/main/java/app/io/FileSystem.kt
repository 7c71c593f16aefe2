package app.io

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okio.Sink
import okio.Source

/**
 * A hierarchical file system. Use this interface to read files from the host machine's file system.
 */
interface FileSystem {
    /** Returns true if `file` exists in this file system. */
    fun exists(file: File): Boolean

    /** Returns the length of `file` in bytes. */
    fun size(file: File): Long

    /** Returns a new source from which `file`'s data can be read. */
    @Throws(FileNotFoundException::class)
    fun source(file: File): Source

    /** Returns a new sink that writes to `file`. */
    @Throws(FileNotFoundException::class)
    fun sink(file: File): Sink

    /** Returns a new sink that appends to `file`. File is created if it doesn't exist. */
    @Throws(FileNotFoundException::class)
    fun appendingSink(file: File): Sink

    /** Delete `file` which points to a single file from disk. */
    @Throws(IOException::class)
    fun delete(file: File)

    /** Write the contents of `from` to `to`. */
    @Throws(IOException::class)
    fun copy(from: File, to: File)

    /** Make all directories in the `directory`, creating all missing ancestor directories as needed. */
    @Throws(IOException::class)
    fun createDirectory(directory: File)
}
