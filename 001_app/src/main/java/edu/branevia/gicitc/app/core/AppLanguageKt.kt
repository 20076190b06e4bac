@file:JvmName("AppLanguageKt")

package edu.branevia.gicitc.app.core

/** Picks the Khmer value when available, otherwise the English fallback. */
fun localized(en: String, km: String?, language: AppLanguage): String =
    if (language == AppLanguage.KM && !km.isNullOrBlank()) km else en
