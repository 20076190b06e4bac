package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** A scheduled slot's kind. */
@Serializable enum class TimetableEntryKind { REGULAR, EXTRA, CANCELLED }
