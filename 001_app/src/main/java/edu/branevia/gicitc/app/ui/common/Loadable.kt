package edu.branevia.gicitc.app.ui.common

import edu.branevia.gicitc.app.data.api.UiError
import kotlin.time.Instant

/**
 * UI-facing, stale-while-revalidate state.
 */
data class Loadable<out T>(
    val data: T? = null,
    val updatedAt: Instant? = null,
    val refreshing: Boolean = false,
    val error: UiError? = null,
) {
    /** True only when there is nothing to show yet and a fetch is in flight (first load). */
    val isFirstLoad: Boolean get() = data == null && refreshing
}
