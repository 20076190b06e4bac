/*
 * Tests three jobs of OfflinePages: rewriting saved HTML to use local assets, mapping links
 * clicked inside a saved page, and installing the asset files into the app folder. Each test gets
 * a fresh temporary folder.
 */
package edu.branevia.gicitc.app.data.offline

import edu.branevia.gicitc.app.platform.AppFolder
import edu.branevia.gicitc.app.platform.DesktopFileStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OfflinePagesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `rewrite points a pinned CDN tag at the local copy without its integrity, and leaves other tags alone`() {
        val css = "https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/css/bootstrap.min.css"
        // The rewritten tag drops integrity and crossorigin along with the CDN URL, while the
        // script from another host is kept as it was.
        val html = """<link href="$css" integrity="sha384-x" crossorigin="anonymous" rel="stylesheet"><script src="https://other.example/a.js"></script>"""
        assertEquals(
            """<link href="offline-assets/bootstrap/bootstrap.min.css" rel="stylesheet"><script src="https://other.example/a.js"></script>""",
            OfflinePages.rewrite(html),
        )
    }

    @Test
    fun `linkTarget passes web links, ignores the same page, and maps a file link onto the page's URL`() {
        val page = "/data/downloads/net/slides.html"
        val url = "https://portal.example/courses/net/01/slides"
        assertEquals("https://x.example/", OfflinePages.linkTarget("https://x.example/", page, url))
        // A file link to the open page itself gives null, with or without a fragment.
        assertNull(OfflinePages.linkTarget("file://$page#top", page, url))
        // The saved page sits in folder 01 under URL segment 01, so a file link to 02/lab becomes
        // URL segments 02/lab, with the fragment kept.
        assertEquals("https://portal.example/courses/net/02/lab#q1", OfflinePages.linkTarget("file:///data/downloads/02/lab#q1", "/data/downloads/01/slides.html", url))
    }

    @Test
    fun `install ships every file once, and an install that fails midway runs again`() = runTest {
        val store = DesktopFileStore(AppFolder(dir))
        var reads = 0
        // The third file read throws, so the first install fails partway.
        assertFailsWith<IllegalStateException> { OfflinePages.install(store) { if (++reads == 3) error("disk full") else ByteArray(1) } }
        reads = 0
        OfflinePages.install(store) { reads++; ByteArray(1) }
        // The next install reads every file, including the two read before the failure.
        assertEquals(OfflinePages.files.size, reads)
        // A completed install reads nothing, since this reader would throw on any call.
        OfflinePages.install(store) { error("read again") }
    }
}
