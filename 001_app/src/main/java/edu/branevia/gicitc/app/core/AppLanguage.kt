package edu.branevia.gicitc.app.core

import java.util.Locale

/**
 * Languages the app supports. UI falls back to English for any missing Khmer value
 * (see [localized]).
 */
enum class AppLanguage(val tag: String) {
    EN("en"),
    KM("km");

    companion object {
        /** Matches an arbitrary user-entered tag ("km-KH", "en_US", …) to a supported language, or null. */
        fun fromTag(tag: String?): AppLanguage? = entries.firstOrNull {
            // Case-insensitive prefix match: "KM-kh" gives KM, and null or "fr" gives null.
            tag?.lowercase(Locale.ROOT)?.startsWith(it.tag) == true
        }
    }
}

/** Picks the Khmer value when available, otherwise the English fallback. */
fun localized(en: String, km: String?, language: AppLanguage): String =
    if (language == AppLanguage.KM && !km.isNullOrBlank()) km else en
