/*
 * Supplies the app's locale tag to Compose and sets the JVM default locale to match.
 */
package edu.branevia.gicitc.app.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

object LocalAppLocale {
    private val LocalLocale: ProvidableCompositionLocal<String> =
        staticCompositionLocalOf { Locale.getDefault().toString() }

    val current: String
        @Composable get() = LocalLocale.current

    /**
     * The JVM default captured on the first provides call, and restored whenever value is null.
     */
    private var defaultLocale: Locale? = null

    @Composable
    infix fun provides(value: String?): ProvidedValue<*> {
        if (defaultLocale == null) defaultLocale = Locale.getDefault()
        val locale = if (value == null) defaultLocale!! else Locale.forLanguageTag(value)
        // Changes the process-wide default, so later Locale.getDefault() calls anywhere in the
        // process see the chosen locale.
        Locale.setDefault(locale)
        return LocalLocale.provides(locale.toString())
    }
}
