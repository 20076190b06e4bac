package edu.branevia.gicitc.app.ui.common

import androidx.compose.runtime.staticCompositionLocalOf
import edu.branevia.gicitc.app.core.AppLanguage

/** The language the UI shows, for server texts that come in both languages (see localized). */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.EN }
