package edu.branevia.gicitc.app.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Renders a small HTML subset (block tags flattened, inline emphasis, links,
 * line-list items) as an [AnnotatedString]. Deliberately NOT a full HTML
 * engine; anything unrecognised is ignored, its text kept.
 */
object SimpleHtml {

    fun parse(
        html: String,
        linkStyles: TextLinkStyles? = null,
        linkInteractionListener: LinkInteractionListener? = null,
    ): AnnotatedString {
        val out = Output()
        val stack = ArrayList<String>()
        // One counter per open list level; a null entry means a <ul> (bullets),
        // a number means an <ol> with that next number. <li> reads the top.
        val listStack = ArrayList<Int?>()
        var skipping: String? = null

        for (match in TOKEN.findAll(html)) {
            val textRun = match.groups[4]?.value
            val name = match.groups[2]?.value?.lowercase()
            val closing = match.groups[1]?.value == "/"

            // Inside <script> or <style>, text and nested tags are all discarded until the
            // matching closer.
            if (skipping != null) {
                if (closing && name == skipping) skipping = null
                continue
            }
            if (textRun != null) {            // text run
                // Entities are decoded only after lexing, so "&lt;b&gt;" comes out as literal
                // text, never as a tag.
                out.text(decode(textRun))
                continue
            }
            if (name == null) {               // <!-- comment --> or a stray <
                // A "<" that starts no tag is kept as text. A comment produces nothing.
                if (match.value == "<") out.text("<")
                continue
            }
            if (name in SKIPPED && !closing) {
                skipping = name
                continue
            }

            if (closing) {
                if (name in PARAGRAPHS) out.breakLines(2)
                if (name == "ul" || name == "ol") {
                    // A stray list closer with no open list leaves the counters untouched.
                    if (listStack.isNotEmpty()) listStack.removeAt(listStack.lastIndex)
                }
                // Close the top-most matching open tag, tolerating loose markup
                // (e.g. an unclosed <b> inside an already-ended block).
                val index = stack.lastIndexOf(name)
                if (index >= 0) {
                    // Pops every style pushed above the matching tag as well, so tags left open
                    // inside it lose their styling at this point.
                    repeat(stack.size - index) { out.builder.pop() }
                    while (stack.size > index) stack.removeAt(stack.lastIndex)
                }
                continue
            }

            // Opening tag.
            if (name in PARAGRAPHS) out.breakLines(2)
            if (name in LINES) out.breakLines(1)

            when (name) {
                "li" -> {
                    val ordinal = listStack.lastOrNull()
                    // The marker uses the value read before the increment. After <ol> pushes 1,
                    // the first <li> prints "1. " and stores 2.
                    if (listStack.isNotEmpty() && ordinal != null) {
                        listStack[listStack.lastIndex] = ordinal + 1
                    }
                    // Two spaces per nesting level beyond the first. An <li> outside any list gets
                    // no indent and a bullet.
                    val indent = "  ".repeat((listStack.size - 1).coerceAtLeast(0))
                    val marker = if (ordinal != null) "$ordinal. " else "\u2022 "
                    out.text(indent + marker, keepSpacesAndBreaks = true)
                }
                "ol" -> listStack.add(1)
                "ul" -> listStack.add(null)
            }

            val style = styleFor(name)
            if (style != null) {
                out.builder.pushStyle(style)
                stack.add(name)
            } else if (name == "a") {
                // Exactly one of the three quoting alternatives captures a value, and drop(1)
                // skips the whole-match group. An empty href yields null, so no link is pushed.
                val href = HREF.find(match.groups[3]?.value.orEmpty())
                    ?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
                if (href != null) {
                    // Pass through the host's link styles and interaction listener, if any.
                    out.builder.pushLink(
                        LinkAnnotation.Url(
                            url = decode(href),
                            styles = linkStyles,
                            linkInteractionListener = linkInteractionListener,
                        ),
                    )
                    stack.add(name)
                }
                // An anchor without an href pushed nothing; ignore the closer.
            }
        }
        // Unclosed tags at end-of-input: drop their styling but keep the text.
        repeat(stack.size) { out.builder.pop() }

        val result = out.builder.toAnnotatedString()
        // Trailing breaks and spaces are cut. subSequence keeps the spans clipped to the shortened
        // text.
        return result.subSequence(0, result.text.trimEnd().length)
    }

    private fun styleFor(name: String): SpanStyle? = when (name) {
        "strong", "b", "h1", "h2", "h3", "h4", "h5", "h6" -> SpanStyle(fontWeight = FontWeight.Bold)
        "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
        "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
        else -> null
    }

    /** Accumulates styled text, collapsing runs of whitespace the way HTML does. */
    private class Output {
        val builder = AnnotatedString.Builder()
        private var started = false
        private var newlines = 0
        private var spaceBefore = false

        fun text(value: String, keepSpacesAndBreaks: Boolean = false) {
            // Explicit text (list markers) keeps its own spacing; document text
            // collapses like an HTML renderer does.
            val normalised = if (keepSpacesAndBreaks) value else value.replace(SPACE_RUN, " ")
            // A leading space is dropped at the very start, right after a block break, or when the
            // previous run already ended in a space, so "a <b> b</b>" keeps only one space.
            val leadingSpace = !keepSpacesAndBreaks
                && normalised.startsWith(" ")
                && (!started || newlines > 0 || spaceBefore)
            val body = if (leadingSpace) normalised.substring(1) else normalised
            if (body.isEmpty()) return
            builder.append(body)
            started = true
            newlines = 0
            spaceBefore = !keepSpacesAndBreaks && normalised.endsWith(" ")
        }

        /** Ask for a block break; none before any content, and repeated requests don't stack. */
        fun breakLines(count: Int) {
            if (!started) return
            // newlines counts the breaks already emitted since the last text, so a closing </p>
            // followed by <p> yields two breaks, not four.
            while (newlines < count) {
                builder.append('\n')
                newlines++
            }
            spaceBefore = false
        }
    }

    // ---- Entity decode -------------------------------------------------------

    private val ENTITY = Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")

    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026",
        "lsquo" to "\u2018", "rsquo" to "\u2019", "ldquo" to "\u201C", "rdquo" to "\u201D",
        "laquo" to "\u00AB", "raquo" to "\u00BB", "copy" to "\u00A9", "bull" to "\u2022",
    )

    fun decode(text: String): String = ENTITY.replace(text) { m ->
        decodeEntity(m)?.toString() ?: m.value
    }

    private fun decodeEntity(m: MatchResult): CharSequence? {
        val ref = m.groupValues[1]
        return when {
            // The hex prefix must be tested before the plain "#" branch, or hex digits would be
            // read as decimal and fail.
            ref.startsWith("#x") || ref.startsWith("#X") ->
                ref.drop(2).toIntOrNull(16)?.codePoint()
            ref.startsWith("#") -> ref.drop(1).toIntOrNull()?.codePoint()
            else -> NAMED[ref.lowercase()]
        }
    }

    private fun Int.codePoint(): String? = when {
        this in 0..0xFFFF -> this.toChar().toString()
        this in 0x10000..0x10FFFF -> {
            val value = this - 0x10000
            // Encodes a code point above 0xFFFF as a UTF-16 surrogate pair. For example, 0x1F600
            // leaves 0xF600, giving the high unit 0xD800 + 0x3D = 0xD83D and the low unit 0xDC00 +
            // 0x200 = 0xDE00.
            charArrayOf((0xD800 + (value ushr 10)).toChar(), (0xDC00 + (value and 0x3FF)).toChar())
                .concatToString()
        }
        else -> null
    }

    // ---- Lexing ----------------------------------------------------------------

    // Group 1 = "/", 2 = tag name, 3 = attribute text; group 4 = a text run.
    // Alternation order matters: a comment is matched before a bare "<" falls
    // through to the last alternative.
    private val TOKEN = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|<!--.*?-->|([^<]+)|<", RegexOption.DOT_MATCHES_ALL)
    private val HREF = Regex("href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
    private val SPACE_RUN = Regex("[ \t\r\n\u000C]+")

    // Block tags that end a paragraph and tags that end a line, per HTML:
    // block elements swallow the whitespace around them, so "a</p> <p>b" gets a single paragraph break.
    private val PARAGRAPHS = setOf("p", "div", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "table")
    private val LINES = setOf("br", "li", "tr")

    private val SKIPPED = setOf("script", "style")
}
