/*
 * Profile save flags plus an optional error; every default is false or null.
 */
package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.data.api.UiError

data class ProfileUiState(
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: UiError? = null,
)
