/*
 * Declares what proctoring needs from the device: a suspending loader for the detection engine and
 * a JPEG encoder.
 */
package edu.branevia.gicitc.app.platform

import edu.branevia.gicitc.app.proctor.ProctorEngine
import edu.branevia.gicitc.app.proctor.ProctorImage

/** What exam proctoring needs from the machine: the face models and a JPEG encoder. */
interface ProctorDevice {
    suspend fun engine(): ProctorEngine
    fun jpeg(image: ProctorImage, quality: Int): ByteArray
}
