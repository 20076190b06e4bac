/*
 * Renders server HTML in Compose. HtmlParts.split cuts the markup into text runs, images and
 * tables, and each part gets its own view. Table cells hold parts of their own and are rendered
 * recursively. Text runs become annotated strings whose link taps go to LocalLinkHandler. Images
 * resolve their src against the site address and take their size from the tag's attributes,
 * falling back to the loaded picture.
 */
package edu.branevia.gicitc.app.ui.common

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import edu.branevia.gicitc.app.core.AppEnvironment
import org.koin.compose.koinInject

/**
 * Server HTML (page bodies, announcements) as Compose: text runs through [htmlToAnnotatedString],
 * images load from the site, tables become rows of cells. A tapped link goes to [LocalLinkHandler],
 * so site links open their screen in the app.
 */
@Composable
fun HtmlText(html: String, modifier: Modifier = Modifier) {
    // The split is remembered per html string, so the markup is parsed again only when it changes.
    val parts = remember(html) { HtmlParts.split(html) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        parts.forEach { HtmlPartView(it) }
    }
}

@Composable
private fun HtmlPartView(part: HtmlPart) {
    when (part) {
        is HtmlPart.Text -> HtmlRun(part.html)
        is HtmlPart.Image -> HtmlImage(part)
        is HtmlPart.Table -> Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
            part.rows.forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { cell ->
                        Column(Modifier.weight(1f).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant).padding(6.dp)) {
                            // In header cells, text parts are wrapped in <b> so they render bold;
                            // images and nested tables pass through unchanged. Every cell has
                            // weight 1f, so the cells in a row share the width equally whatever
                            // they contain.
                            cell.parts.forEach { HtmlPartView(if (cell.header && it is HtmlPart.Text) HtmlPart.Text("<b>${it.html}</b>") else it) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HtmlRun(html: String) {
    val openLink = LocalLinkHandler.current
    val linkColor = MaterialTheme.colorScheme.primary
    // The string is rebuilt when the handler or the link colour changes. Without those keys, the
    // listener would keep calling an old handler. Only URL annotations are opened; other link
    // annotations are ignored.
    val text = remember(html, openLink, linkColor) {
        htmlToAnnotatedString(
            html,
            TextLinkStyles(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline)),
            LinkInteractionListener { link -> (link as? LinkAnnotation.Url)?.let { openLink(it.url) } },
        )
    }
    Text(text, style = MaterialTheme.typography.bodyLarge)
}

/** Sized by the tag's width/height within the available width; a missing side follows the loaded picture. */
@Composable
private fun HtmlImage(image: HtmlPart.Image) {
    val env = koinInject<AppEnvironment>()
    // This holds the picture's pixel size after it loads and is reset when src changes. shownSize
    // uses it for any side the tag left out.
    var loaded by remember(image.src) { mutableStateOf<IntSize?>(null) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // A null width makes the image fill the available width, and a null height adds no height
        // constraint. With ContentScale.Fit, the picture keeps its proportions inside whatever box
        // results. An empty alt gives no content description.
        val (width, height) = image.shownSize(maxWidth, loaded)
        AsyncImage(
            model = env.absoluteUrl(image.src),
            contentDescription = image.alt.ifEmpty { null },
            modifier = Modifier.then(width?.let { Modifier.width(it) } ?: Modifier.fillMaxWidth())
                .then(height?.let { Modifier.height(it) } ?: Modifier),
            contentScale = ContentScale.Fit,
            onSuccess = { loaded = IntSize(it.result.image.width, it.result.image.height) },
        )
    }
}
