/*
 * Mutable settings: empty version and platform strings, a language supplier that defaults to
 * English, and a string callback that does nothing by default.
 */
package edu.branevia.gicitc.app.data.api

import edu.branevia.gicitc.app.core.AppLanguage

internal class AppHeadersConfig {
    var appVersion: String = ""
    var platform: String = ""
    var language: () -> AppLanguage = { AppLanguage.EN }
    var onMinimumVersion: (String) -> Unit = {}
}
