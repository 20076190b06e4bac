/*
 * Wraps a ZXing module matrix for drawing. The private constructor leaves encodeText as the only
 * way to build one. The drawing code then reads the grid back through size and isDark.
 */
package edu.branevia.gicitc.app.core.qr

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/**
 * A QR code's module grid, encoded by ZXing. [size] modules a side, without the quiet zone, which
 * the drawing adds (QrCodeImage).
 */
class QrCode private constructor(private val modules: ByteMatrix) {
    /**
     * The matrix is square, so its width alone gives the side; a version 1 code, for example, is
     * 21 modules.
     */
    val size: Int get() = modules.width

    /**
     * x is the column and y the row. A cell holding 1 is dark, and any other value reads as light.
     */
    fun isDark(x: Int, y: Int): Boolean = modules.get(x, y).toInt() == 1

    /** Error correction: a higher level survives more damage (a printed sheet) at a denser grid. */
    enum class Ecc(internal val level: ErrorCorrectionLevel) {
        /**
         * Each constant carries the ZXing level that Encoder takes, so callers never import ZXing
         * themselves.
         */
        LOW(ErrorCorrectionLevel.L), MEDIUM(ErrorCorrectionLevel.M),
        QUARTILE(ErrorCorrectionLevel.Q), HIGH(ErrorCorrectionLevel.H),
    }

    /**
     * encodeText goes here rather than in a public constructor, so every QrCode comes from a
     * finished encode.
     */
    companion object {
        /** UTF-8, so Khmer text survives; a null [ecc] takes MEDIUM. */
        fun encodeText(text: String, ecc: Ecc?): QrCode = QrCode(
            Encoder.encode(text, (ecc ?: Ecc.MEDIUM).level, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix,
        )
    }
}
