package edu.branevia.gicitc.app.data.offline

import edu.branevia.gicitc.app.platform.FileStore
import edu.branevia.gicitc.app.platform.ioDispatcher
import edu.branevia.gicitc.app.resources.Res
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * Makes downloaded pages self-contained: the pinned CDN sources are shipped as app
 * assets and script/link references are rewritten to the local copies.
 * Install is version-gated: bump [VERSION] and ship the new files whenever the assets change.
 */
object OfflinePages {
    const val VERSION = "2"
    const val DIR = "offline-assets"

    private const val HIGHLIGHT = "https://cdnjs.cloudflare.com/ajax/libs/highlight.js/11.11.1"
    private val LANGUAGES = listOf(
        "java", "dockerfile", "kotlin", "scala", "protobuf",
        "groovy", "gherkin", "http", "cpp", "cmake"
    )

    /** Absolute CDN URL → local path inside the store/assets (without [DIR]). */
    val assets: Map<String, String> = buildMap {
        put("https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/css/bootstrap.min.css", "bootstrap/bootstrap.min.css")
        put("https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/js/bootstrap.bundle.min.js", "bootstrap/bootstrap.bundle.min.js")
        put("https://cdn.jsdelivr.net/npm/bootstrap-icons@1.11.3/font/bootstrap-icons.min.css", "bootstrap-icons/bootstrap-icons.min.css")
        put("$HIGHLIGHT/highlight.min.js", "highlight/highlight.min.js")
        put("$HIGHLIGHT/styles/github.min.css", "highlight/styles/github.min.css")
        put("$HIGHLIGHT/styles/github-dark.min.css", "highlight/styles/github-dark.min.css")
        LANGUAGES.forEach { put("$HIGHLIGHT/languages/$it.min.js", "highlight/languages/$it.min.js") }
    }

    /** Every local asset path, incl. paths referenced from the icon CSS. */
    val files: List<String> = assets.values.toList() +
        "bootstrap-icons/fonts/bootstrap-icons.woff2"

    private val TAG = Regex("""<(?:link|script)\b[^>]*>""", RegexOption.IGNORE_CASE)
    // integrity/crossorigin attributes, stripped from rewritten tags.
    private val CORS_ATTRIBUTES =
        Regex("""\s+(?:integrity|crossorigin)(?:\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+))?""", RegexOption.IGNORE_CASE)

    /** Rewrites CDN references inside script/link tags to local files; leaves anchors,
     *  images etc. untouched (cross-document refs handled by [linkTarget]). */
    fun rewrite(html: String): String = TAG.replace(html) { match ->
        val tag = match.value
        // Requiring the surrounding quotes makes this an exact attribute match, so a key that is
        // only a prefix of a longer URL in the tag is not taken.
        val url = assets.keys.firstOrNull { tag.contains("\"$it\"") || tag.contains("'$it'") }
            ?: return@replace tag
        // integrity and crossorigin are stripped only from tags that get rewritten; other tags
        // come back unchanged.
        CORS_ATTRIBUTES.replace(tag, "").replace(url, "$DIR/${assets.getValue(url)}")
    }

    /**
     * Maps a webview link navigation to an in-app target.
     * - `null`: the clicked `file:` URL points at the current page.
     * - otherwise: non-`file:` URLs unchanged; `file:` URLs as the path from the current
     *   page to the target, applied to [pageUrl], with the clicked fragment kept.
     */
    fun linkTarget(clicked: String, localPath: String, pageUrl: String): String? {
        if (!clicked.startsWith("file:", ignoreCase = true)) return clicked
        // Query and fragment are cut off before decoding, so an encoded '#' or '?' stays part of
        // the path.
        val target = filePath(percentDecode(clicked.substringAfter(':').substringBefore('#').substringBefore('?')))
        val fragment = clicked.substringAfter('#', "").let { if (it.isEmpty()) "" else "#$it" }
        val page = filePath(localPath)
        // The page counts as the same even when only the fragment differs.
        if (target == page) return null

        // Path from the current page's directory to the target, applied to pageUrl.
        val from = page.substringBeforeLast('/').split('/').filter { it.isNotEmpty() }
        val to = target.split('/').filter { it.isNotEmpty() }
        // For page "a/b/p.html" and target "a/c/t.html": from [a, b], to [a, c, t.html], common 1,
        // relative [.., c, t.html].
        val common = from.zip(to).takeWhile { (a, b) -> a == b }.count()
        val relative = List(from.size - common) { ".." } + to.drop(common)
        val base = pageUrl.substringBefore('#').substringBeforeLast('/')
            .split('/').toMutableList()
        for (segment in relative) {
            if (segment == "..") {
                // The first segment, the scheme part of pageUrl, is never removed, so surplus ".."
                // segments stop there.
                if (base.size > 1) base.removeAt(base.lastIndex)
                continue
            }
            base.add(segment)
        }
        return base.joinToString("/") + fragment
    }

    // Strips leading slashes and the "private/" prefix.
    private fun filePath(path: String) = path.trimStart('/').removePrefix("private/")

    /** Percent-decodes a URL path segment; invalid sequences are kept verbatim. */
    private fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val bytes = ArrayList<Byte>(s.length)
        var i = 0
        while (i < s.length) {
            // Requires two characters after '%'; a shorter tail is copied literally.
            if (s[i] == '%' && i + 2 <= s.lastIndex) {
                val value = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (value != null) {
                    bytes.add(value.toByte())
                    i += 3
                    continue
                }
            }
            // Other characters go in as UTF-8 bytes, so decoded multi-byte sequences and literal
            // text form one byte stream.
            bytes.addAll(s[i].toString().encodeToByteArray().toList())
            i++
        }
        // Malformed UTF-8 becomes replacement characters rather than an exception.
        return bytes.toByteArray().decodeToString()
    }

    /**
     * Serialises installs so concurrent calls never interleave writes or the marker check.
     */
    private val installing = Mutex()

    /** Ships all asset files into the store once per [VERSION] (safe under concurrent
     *  calls). [read] resolves an asset resource path to its bytes. */
    suspend fun install(store: FileStore, read: suspend (String) -> ByteArray = shippedFiles) = installing.withLock {
        withContext(ioDispatcher) {
            val marker = store.downloadPath("$DIR/version.txt")
            if (store.read(marker)?.decodeToString() == VERSION) return@withContext
            for (file in files) {
                store.write(store.downloadPath("$DIR/$file"), read("files/offline/$file"))
            }
            // The marker is written only after every file, so an install that throws midway runs
            // again on the next call.
            store.write(marker, VERSION.encodeToByteArray())
        }
    }

    /** Production resolver for the shipped asset bytes. */
    @OptIn(ExperimentalResourceApi::class)
    val shippedFiles: suspend (String) -> ByteArray = { path ->
        Res.readBytes(path)
    }
}
