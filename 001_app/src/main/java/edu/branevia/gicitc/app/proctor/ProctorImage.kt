package edu.branevia.gicitc.app.proctor

import kotlin.math.max

/**
 * A picture, as pixels.
 */
class ProctorImage(
    val width: Int,
    val height: Int,

    /** One ARGB colour per pixel, row by row. */
    val pixels: IntArray,
) {
    init {
        // Throws IllegalArgumentException unless the pixel count matches width × height exactly.
        require(width > 0 && height > 0 && pixels.size == width * height) {
            "A picture of $width x $height needs ${width * height} pixels"
        }
    }

    /** Average luma of about 4096 sampled pixels: 0 is dark, 1 is white. */
    fun brightness(): Float {
        // Step so that about 4096 pixels are read: 640×480 steps by 75.
        val step = max(1, pixels.size / 4096)
        var sum = 0L
        var n = 0
        var i = 0
        while (i < pixels.size) {
            val p = pixels[i]
            // Integer luma weighted 299/587/114 per thousand, truncated per pixel.
            sum += ((p shr 16 and 0xff) * 299 + (p shr 8 and 0xff) * 587 + (p and 0xff) * 114) / 1000
            n++
            i += step
        }
        return sum / (n * 255f)
    }
}
