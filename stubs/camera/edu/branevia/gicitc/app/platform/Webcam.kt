/*
 * Decoding happens only when the file's modification time changes; a failed decode is cached as
 * null until then.
 */
package edu.branevia.gicitc.app.platform

import edu.branevia.gicitc.app.proctor.ProctorImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Stand-in for the webcam: this machine has no camera, so frames come from the image file named by
 * the system property `gicitc.camera` (read again when the file changes). Without the property
 * there is no camera and [open] answers null, as a machine without a webcam does.
 */
class Webcam private constructor(private val file: File) : AutoCloseable {
    private var seen: Pair<Long, ProctorImage?>? = null

    /** The picture in the file now, or null when it is missing or cannot be read. */
    fun read(): ProctorImage? {
        val modified = file.lastModified()
        seen?.let { (time, image) -> if (time == modified) return image }
        val image = runCatching { ImageIO.read(file)?.toProctorImage() }.getOrNull()
        seen = modified to image
        return image
    }

    override fun close() {}

    companion object {
        fun open(): Webcam? = System.getProperty("gicitc.camera")?.takeIf { it.isNotBlank() }?.let { Webcam(File(it)) }
    }
}
