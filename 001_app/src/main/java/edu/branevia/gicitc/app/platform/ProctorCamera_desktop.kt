package edu.branevia.gicitc.app.platform

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.proctor.ProctorImage
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import org.koin.mp.KoinPlatform

private const val PHOTO_SIDE = 640
internal const val PHOTO_WAIT_MS = 3000L
internal const val PREVIEW_PAUSE_MS = 120L

/**
 * Expects `pixels` in row-major order with exactly width × height entries; the alpha byte is
 * dropped because the target type is RGB.
 */
fun ProctorImage.toBufferedImage(): BufferedImage {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    return image
}

/**
 * Converts an AWT image to a [ProctorImage], scaled down so its longer side is at most
 * [PHOTO_SIDE] pixels.
 */
fun BufferedImage.toProctorImage(): ProctorImage {
    // Never upscales: a 1920×1080 frame gets scale 640/1920 = 1/3 and becomes 640×360, while a
    // 320×240 frame keeps scale 1.0.
    val scale = min(1.0, PHOTO_SIDE.toDouble() / max(width, height))
    // Clamped to one pixel so very thin images still yield a valid size, e.g. 6400×5 would
    // otherwise round its height to 0.
    val outWidth = max(1, (width * scale).toInt())
    val outHeight = max(1, (height * scale).toInt())
    val out = BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(this, 0, 0, outWidth, outHeight, null)
    g.dispose()
    val pixels = IntArray(outWidth * outHeight)
    out.getRGB(0, 0, outWidth, outHeight, pixels, 0, outWidth)
    for (i in pixels.indices) pixels[i] = pixels[i] or (0xFF shl 24) // opaque ARGB
    return ProctorImage(outWidth, outHeight, pixels)
}

/**
 * In debug mode, a source that reads the debug frame from the app folder, decoding it again only
 * when the file's last-modified time changes. A missing file yields null. Null when debug mode
 * is off or Koin is not started.
 */
fun debugPicture(): (() -> ProctorImage?)? {
    val koin = KoinPlatform.getKoinOrNull() ?: return null
    val debug = koin.get<AppEnvironment>().isDebug
    if (!debug) return null
    val frame = koin.get<AppFolder>()
        .file("proctor-debug${File.separator}frame.jpg")
    // The file's last-modified time and the image it produced; a new write invalidates both.
    var decoded: Pair<Long, ProctorImage?>? = null

    return {
        if (!frame.isFile) {
            null
        } else {
            val stamp = frame.lastModified()
            val previous = decoded
            if (previous != null && previous.first == stamp) {
                previous.second // nothing new on disk — reuse the last decode
            } else {
                // An undecodable frame is remembered as null until the file changes.
                ImageIO.read(frame)?.toProctorImage().also { decoded = stamp to it }
            }
        }
    }
}

@Composable
fun ProctorCameraView(
    onCamera: (ProctorCamera?) -> Unit,
    modifier: Modifier,
) {
    // The feed outlives recompositions; `rememberUpdatedState` lets the disposable effect
    // deliver the latest callback.
    val currentOnCamera by rememberUpdatedState(onCamera)
    // `debugPicture()` is evaluated only when the feed is first created, so a debug-mode change
    // later does not reach this feed.
    val feed = remember { CameraFeed(debugPicture()) }
    // Starts the feed once, hands it to the caller, and on leave withdraws and closes it.
    DisposableEffect(feed) {
        // Started before being handed out, so the caller always receives a running feed.
        feed.start()
        currentOnCamera(feed)
        onDispose {
            // The caller is told the camera is gone before it is closed, so it never holds a
            // closed feed.
            currentOnCamera(null)
            feed.close()
        }
    }
    CameraPreview(feed, modifier)
}

@Composable
fun CameraPreview(feed: CameraFeed, modifier: Modifier) {
    // Latest preview frame; while it is null only the black backdrop shows.
    val frame by feed.preview.collectAsState()

    // Convert to a bitmap only when the frame changes.
    val image = remember(frame) { frame?.toBufferedImage()?.toComposeImageBitmap() }

    // The frame is mirrored around its vertical axis so it reads like a webcam window.
    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        if (image != null) {
            // Crop fills the whole box and trims whatever overflows, so no backdrop shows beside
            // the frame.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.matchParentSize().graphicsLayer { scaleX = -1f },
                contentScale = ContentScale.Crop,
            )
        }
    }
}
