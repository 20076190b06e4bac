package edu.branevia.gicitc.app.proctor

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Bilinear lookup. Points outside the picture read as black. */
fun ProctorImage.sample(x: Float, y: Float, rgb: FloatArray) {
    // Clamping to -1..size keeps floor() in Int range. Any point at or past the clamp has all its
    // weight on pixels outside the picture, so it reads black.
    val cx = x.coerceIn(-1f, width.toFloat())
    val cy = y.coerceIn(-1f, height.toFloat())
    val x0 = floor(cx).toInt()
    val y0 = floor(cy).toInt()
    val fx = cx - x0
    val fy = cy - y0

    var r = 0f
    var g = 0f
    var b = 0f
    for (dy in 0..1) {
        val py = y0 + dy
        val wy = if (dy == 0) 1f - fy else fy
        if (py !in 0 until height || wy == 0f) continue
        for (dx in 0..1) {
            val px = x0 + dx
            val w = wy * (if (dx == 0) 1f - fx else fx)
            if (px !in 0 until width || w == 0f) continue
            val argb = pixels[py * width + px]
            // The channels stay unnormalised, from 0 to 255 weighted by the sample.
            r += w * (argb shr 16 and 0xff)
            g += w * (argb shr 8 and 0xff)
            b += w * (argb and 0xff)
        }
    }
    rgb[0] = r
    rgb[1] = g
    rgb[2] = b
}

/**
 * Letterbox: scale into the top-left of the square keeping the aspect ratio, pad with [fill].
 *
 * [bgr] writes the channels in BGR order instead of RGB.
 */
internal fun ProctorImage.letterbox(size: Int, fill: Float, bgr: Boolean): Letterbox {
    // A 640x480 picture into 320 gives scale 0.5 and a 320x240 image. Rows 240 to 319 keep [fill].
    val scale = min(size / width.toFloat(), size / height.toFloat())
    val w = max(1, min(size, (width * scale).toInt()))
    val h = max(1, min(size, (height * scale).toInt()))
    val plane = size * size
    val out = FloatArray(3 * plane) { fill }
    val first = if (bgr) 2 else 0            // where red goes in the output
    val rgb = FloatArray(3)

    for (y in 0 until h) {
        // This maps pixel centres onto pixel centres, so the picture is not shifted by half a
        // pixel.
        val sy = (y + 0.5f) / scale - 0.5f
        for (x in 0 until w) {
            sample((x + 0.5f) / scale - 0.5f, sy, rgb)
            val at = y * size + x
            out[first * plane + at] = rgb[0]
            out[plane + at] = rgb[1]
            out[(2 - first) * plane + at] = rgb[2]
        }
    }
    return Letterbox(out, scale)
}

/**
 * Similarity transform (rotation and scale) carrying [from] onto [to], least squares, as
 * (a, b, tx, ty).
 */
fun similarity(from: FloatArray, to: FloatArray): FloatArray {
    val n = from.size / 2
    var fx = 0f
    var fy = 0f
    var tx = 0f
    var ty = 0f
    for (i in 0 until n) {
        fx += from[2 * i]
        fy += from[2 * i + 1]
        tx += to[2 * i]
        ty += to[2 * i + 1]
    }
    fx /= n
    fy /= n
    tx /= n
    ty /= n

    var dot = 0f
    var cross = 0f
    var norm = 0f
    for (i in 0 until n) {
        val x = from[2 * i] - fx
        val y = from[2 * i + 1] - fy
        val u = to[2 * i] - tx
        val v = to[2 * i + 1] - ty
        dot += x * u + y * v
        cross += x * v - y * u
        norm += x * x + y * y
    }
    // When every source point is the same, only a translation can be fitted.
    if (norm == 0f) return floatArrayOf(1f, 0f, tx - fx, ty - fy)
    val a = dot / norm
    val b = cross / norm
    // The result maps (x, y) to (a·x − b·y + tx, b·x + a·y + ty).
    return floatArrayOf(a, b, tx - (a * fx - b * fy), ty - (b * fx + a * fy))
}

/** The face, rotated and scaled onto the face template in a 112 square. CHW. */
internal fun ProctorImage.alignedFace(points: FloatArray): FloatArray {
    val size = ProctorAnalyzer.IDENTITY_SIZE
    val m = similarity(points, ProctorAnalyzer.FACE_TEMPLATE)
    val a = m[0]
    val b = m[1]
    val det = a * a + b * b
    val plane = size * size
    val out = FloatArray(3 * plane)
    val rgb = FloatArray(3)

    // Each output pixel is mapped back into the picture through the inverse transform.
    for (v in 0 until size) {
        for (u in 0 until size) {
            val dx = u - m[2]
            val dy = v - m[3]
            // This inverts the rotation and scale: dividing by a² + b² undoes both.
            val sx = (a * dx + b * dy) / det
            val sy = (-b * dx + a * dy) / det
            sample(sx, sy, rgb)
            val at = v * size + u
            out[at] = rgb[0]
            out[plane + at] = rgb[1]
            out[2 * plane + at] = rgb[2]
        }
    }
    return out
}

/**
 * Greedy suppression by overlap. The models hand back the same object several times at different
 * scores, which would read as several people or several phones.
 */
internal fun <T> suppress(
    items: List<T>,
    overlap: Float,
    score: (T) -> Float,
    box: (T) -> FloatArray,
): List<T> {
    val kept = mutableListOf<T>()
    val boxes = mutableListOf<FloatArray>()
    // Items go in highest score first, so of any overlapping group the best-scored one is kept.
    for (item in items.sortedByDescending(score)) {
        val b = box(item)
        if (boxes.none { iou(it, b) > overlap }) {
            kept += item
            boxes += b
        }
    }
    return kept
}

private fun iou(a: FloatArray, b: FloatArray): Float {
    // Boxes are (left, top, width, height). Two 10x10 boxes 5 apart horizontally share 50 of 150,
    // giving an IoU of 1/3.
    val w = min(a[0] + a[2], b[0] + b[2]) - max(a[0], b[0])
    val h = min(a[1] + a[3], b[1] + b[3]) - max(a[1], b[1])
    if (w <= 0f || h <= 0f) return 0f
    val both = w * h
    return both / (a[2] * a[3] + b[2] * b[3] - both)
}
