package edu.branevia.gicitc.app.core

/**
 * app-wide language preference.
 */
enum class LanguagePreference {
    SYSTEM, EN, KM;

    /** resolves to a concrete language, reading `SYSTEM` from the device tag and defaulting to EN. */
    fun resolve(systemTag: String): AppLanguage = when (this) {
        EN -> AppLanguage.EN
        KM -> AppLanguage.KM
        // fromTag returns null for a tag it cannot match, so English is the fallback.
        SYSTEM -> AppLanguage.fromTag(systemTag) ?: AppLanguage.EN
    }
}
