/*
 * Carries a page change's confirmation or error; both fields default to null.
 */
package edu.branevia.gicitc.app.feature.teams

import edu.branevia.gicitc.app.data.api.UiError

data class PageNotice(val done: PageDone? = null, val error: UiError? = null)
