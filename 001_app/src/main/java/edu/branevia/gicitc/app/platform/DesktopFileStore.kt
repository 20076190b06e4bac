/*
 * Keeps files as plain files on disk. Download paths resolve inside a downloads folder that is
 * created up front, while the other calls take whatever path the caller gives.
 */
package edu.branevia.gicitc.app.platform

import java.io.File
import java.io.FileOutputStream

/**
 * Desktop [FileStore]: plain File-IO, with downloads under a `downloads` folder in the
 * [AppFolder] store.
 */
class DesktopFileStore(folder: AppFolder) : FileStore {

    private val directory = folder.file("downloads").also { it.mkdirs() }

    override fun downloadPath(fileName: String): String = File(directory, fileName).absolutePath

    override fun openSink(path: String): FileSink {
        // Parent folders are created first so FileOutputStream doesn't fail on a new path, and an
        // existing file is truncated.
        File(path).parentFile?.mkdirs()
        val out = FileOutputStream(path)
        return object : FileSink {
            override fun write(bytes: ByteArray, offset: Int, length: Int) =
                out.write(bytes, offset, length)

            override fun close() = out.close()
        }
    }

    override fun exists(path: String): Boolean = File(path).exists()

    override fun delete(path: String) {
        File(path).delete()
    }

    /**
     * Null for a missing path or a directory.
     */
    override fun read(path: String): ByteArray? = File(path).takeIf { it.isFile }?.readBytes()

    override fun write(path: String, bytes: ByteArray) {
        File(path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    }
}
