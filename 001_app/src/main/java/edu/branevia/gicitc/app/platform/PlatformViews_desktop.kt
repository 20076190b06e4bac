package edu.branevia.gicitc.app.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.open_in_system_viewer
import org.jetbrains.compose.resources.stringResource
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import edu.branevia.gicitc.app.proctor.ProctorImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

/** Reads a QR code off a camera frame with ZXing; null when none is found. */
fun readQrCode(picture: ProctorImage): String? = runCatching {
    val source = RGBLuminanceSource(picture.width, picture.height, picture.pixels)
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    // ZXing throws when no code is found; runCatching turns that and any other failure into null.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
}.getOrNull()

/**
 * QR scanner on desktop — reads QR codes straight off the webcam feed.
 */
@Composable
fun QrScannerView(onScanned: (String) -> Unit, modifier: Modifier) {
    // The collector below runs as long as the feed, so it reads the newest callback through this
    // state instead of restarting.
    val currentOnScanned by rememberUpdatedState(onScanned)
    // Camera feed without a frame processor; frames are only read for QR codes.
    val feed = remember { CameraFeed(null) }
    DisposableEffect(feed) {
        feed.start()
        // Closing on dispose releases the camera when the scanner leaves the screen.
        onDispose { feed.close() }
    }
    LaunchedEffect(feed) {
        // collectLatest drops the decode of an older frame once a newer one arrives, so a slow
        // decode never builds a backlog.
        feed.preview.filterNotNull().collectLatest { picture ->
            val text = withContext(Dispatchers.Default) { readQrCode(picture) }
            // This fires for every frame that holds a code, so the same text can be reported many
            // times in a row.
            if (text != null) currentOnScanned(text)
        }
    }
    CameraPreview(feed, modifier)
}

/**
 * Opens the file with the system's default application and offers a button
 * to open it again.
 */
@Composable
private fun OpenedOutside(path: String, modifier: Modifier) {
    // Keyed on path, so the file opens once per path, not on every recomposition.
    LaunchedEffect(path) { openFile(File(path)) }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        OutlinedButton(onClick = { openFile(File(path)) }) { Text(stringResource(Res.string.open_in_system_viewer)) }
    }
}

/** On desktop the document opens in the system viewer. */
@Composable
fun PdfDocumentView(path: String, modifier: Modifier) {
    OpenedOutside(path, modifier)
}

/** On desktop the page opens outside the app; links are not reported. */
@Composable
fun OfflinePageView(path: String, onLink: (String) -> Unit, modifier: Modifier) {
    OpenedOutside(path, modifier)
}

/** A window on the desktop — nothing to hold awake. */
@Composable
fun KeepScreenBright() {
}

/**
 * Nothing prompts on desktop: every permission except location counts as
 * granted, and a request just reports that state.
 */
@Composable
fun rememberPermissionRequester(
    permission: AppPermission,
    onResult: (Boolean) -> Unit,
): PermissionRequester {
    val currentOnResult by rememberUpdatedState(onResult)
    // Rebuilt only when the permission changes; the callback stays current through
    // currentOnResult.
    return remember(permission) {
        object : PermissionRequester {
            override fun isGranted(): Boolean = permission != AppPermission.LOCATION

            override fun request() = currentOnResult(isGranted())
        }
    }
}
