/*
 * Loads every ProctorModel into an ONNX-backed engine and encodes proctor frames as JPEG bytes.
 * engine() reads the model bytes on the IO dispatcher, while jpeg() runs synchronously on the
 * caller's thread.
 */
package edu.branevia.gicitc.app.platform

import edu.branevia.gicitc.app.proctor.OrtProctorEngine
import edu.branevia.gicitc.app.proctor.ProctorEngine
import edu.branevia.gicitc.app.proctor.ProctorImage
import edu.branevia.gicitc.app.proctor.ProctorModel
import edu.branevia.gicitc.app.resources.Res

import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Desktop proctoring device: ONNX models loaded from the bundled resources,
 *  and JPEG encoding via ImageWriter at the requested quality. */
internal class DesktopProctorDevice : ProctorDevice {

    override suspend fun engine(): ProctorEngine = withContext(Dispatchers.IO) {
        OrtProctorEngine().apply {
            // Each model file is read from the bundled files/proctor folder and loaded before the
            // engine is returned.
            ProctorModel.entries.forEach { model ->
                load(model, Res.readBytes("files/proctor/${model.file}"))
            }
        }
    }

    override fun jpeg(image: ProctorImage, quality: Int): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            // Quality is clamped, then scaled: 85 gives 0.85, 0 gives 0.01 and 150 gives 1.0.
            compressionQuality = quality.coerceIn(1, 100) / 100f
        }
        val out = ByteArrayOutputStream()
        try {
            // Closing the stream flushes its cache into out before the bytes are taken. The
            // finally block disposes the writer even if encoding fails.
            MemoryCacheImageOutputStream(out).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(image.toBufferedImage(), null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return out.toByteArray()
    }
}
