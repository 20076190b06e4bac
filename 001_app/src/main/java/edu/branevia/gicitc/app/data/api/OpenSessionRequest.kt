package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Request body for opening a session; `minutes` is optional. */
@Serializable
data class OpenSessionRequest(val minutes: Int? = null)
