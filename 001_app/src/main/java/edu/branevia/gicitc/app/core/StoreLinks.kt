package edu.branevia.gicitc.app.core

import kotlin.text.Regex

/**
 * Builds the public store-page URL behind each mobile platform's "rate this app" surface.
 *
 * Windows and macOS have no store link, so they return `null`.
 */
object StoreLinks {
    /** The Play Store web listing page. */
    private const val PLAY_PAGE = "https://play.google.com/store/apps/details"

    /** Digits of a numeric Apple App Store id, i.e. the `idNNNNN` path segment of a listing. */
    private val appStoreId = Regex("""apps\.apple\.com/.*\bid(\d+)""")

    /**
     * The review URL for [platform], or `null` when none can be built from [storeUrl].
     *   · Android accepts [storeUrl] as-is when it starts with the Play Store listing page.
     *   · iOS builds an `https://apps.apple.com/app/id…?action=write-review` URL from the
     *     numeric Apple id; an all-zero id counts as unset and yields `null`.
     */
    fun review(platform: Platform, storeUrl: String): String? {
        return when (platform) {
            // This is only a prefix check. Any other URL yields null.
            Platform.ANDROID -> storeUrl.takeIf { it.startsWith(PLAY_PAGE) }
            // The greedy .* makes the last `id` followed by digits win. An id made only of zeros
            // yields null.
            Platform.IOS -> appStoreId.find(storeUrl)?.groupValues?.get(1)?.takeIf { id -> id.any { it != '0' } }?.let { "https://apps.apple.com/app/id$it?action=write-review" }
            Platform.WINDOWS, Platform.MACOS -> null
        }
    }
}
