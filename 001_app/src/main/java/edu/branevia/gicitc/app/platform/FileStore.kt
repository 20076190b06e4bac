/*
 * Declares file access by absolute path: a download location for a file name, whole-file reads and
 * writes, existence checks, deletes, and streamed writes through a sink.
 */
package edu.branevia.gicitc.app.platform

/** Where downloads and saved pages live, by absolute path. */
interface FileStore {
    fun downloadPath(fileName: String): String
    fun openSink(path: String): FileSink
    fun exists(path: String): Boolean
    fun delete(path: String)
    fun read(path: String): ByteArray?
    fun write(path: String, bytes: ByteArray)
}

/** An open file being written; the caller closes it. */
interface FileSink : AutoCloseable {
    fun write(bytes: ByteArray, offset: Int, length: Int)
    override fun close()
}
