package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Where a class session stands. */
@Serializable
enum class SessionState { SCHEDULED, OPEN, CLOSED, CANCELLED }
