package edu.branevia.gicitc.app.ui.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.TextLinkStyles

/**
 * All parsing and link handling is delegated to SimpleHtml.
 */
internal fun htmlToAnnotatedString(
    html: String,
    linkStyles: TextLinkStyles,
    linkInteractionListener: LinkInteractionListener,
): AnnotatedString = SimpleHtml.parse(html, linkStyles, linkInteractionListener)
