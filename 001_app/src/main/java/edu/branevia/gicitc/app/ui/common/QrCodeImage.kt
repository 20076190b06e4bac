/*
 * Draws text as a QR code on a square Compose canvas. The symbol is encoded once for each text and
 * ecc pair and kept across recompositions. Each draw pass sizes the modules to fit the canvas's
 * shorter side, paints a white field, then fills the dark modules in black, shifted inward by a
 * quiet border.
 */
package edu.branevia.gicitc.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import edu.branevia.gicitc.app.core.qr.QrCode

@Composable
fun QrCodeImage(
    text: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    ecc: QrCode.Ecc? = QrCode.Ecc.MEDIUM,
) {
    // Encoding runs again only when text or ecc changes.
    val code = remember(text, ecc) { QrCode.encodeText(text, ecc) }
    Canvas(
        modifier = modifier.aspectRatio(1f).semantics { this.contentDescription = contentDescription },
    ) {
        // The quiet zone is four modules wide on every side.
        val quiet = 4
        val modules = code.size + quiet * 2
        // Example: a 21-module code spans 29 cells, so a 290px canvas gives 10px cells.
        val cell = size.minDimension / modules.toFloat()
        // White field covering the code and its quiet zone.
        drawRect(color = Color.White, size = androidx.compose.ui.geometry.Size(cell * modules, cell * modules))
        for (y in 0 until code.size) {
            for (x in 0 until code.size) {
                // Light modules are not drawn, so the white field shows through.
                if (code.isDark(x, y)) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((x + quiet) * cell, (y + quiet) * cell),
                        // Each dark module is drawn 0.5px larger so neighbours overlap.
                        size = androidx.compose.ui.geometry.Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}
