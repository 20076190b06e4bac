package edu.branevia.gicitc.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// Works out the displayed size from the declared width/height, limited to maxWidth,
// and fills a missing side from the loaded image's aspect ratio.
fun HtmlPart.Image.shownSize(maxWidth: Dp, loaded: IntSize?): Pair<Dp?, Dp?> {
    // height per unit of width of the loaded image
    val ratio = loaded?.takeIf { it.width > 0 && it.height > 0 }
        ?.let { it.height.toFloat() / it.width.toFloat() }
    var w = width?.let { size ->
        if (size.endsWith("%")) {
            // 50% of a 300dp maxWidth gives 150dp; percentages above 100 count as 100.
            maxWidth * (size.dropLast(1).toInt().coerceAtMost(100) / 100f)
        } else {
            size.toInt().dp
        }
    }
    // Percentage heights are dropped, so the height then comes from the ratio.
    var h = height?.let { size ->
        size.takeUnless { it.endsWith("%") }?.toInt()?.dp
    }
    if (w == null && h == null) {
        w = loaded?.width?.toFloat()?.dp
    }
    if (w == null && h != null && ratio != null) {
        w = (h.value / ratio).dp
    }
    val wide = w
    if (wide != null && wide > maxWidth) {
        // The declared proportion is kept: 600x400 at maxWidth 300 becomes 300x200.
        h = h?.let { it * (maxWidth / wide) }
        w = maxWidth
    }
    if (h == null && w != null && ratio != null) {
        h = (w.value * ratio).dp
    }
    return w to h
}
