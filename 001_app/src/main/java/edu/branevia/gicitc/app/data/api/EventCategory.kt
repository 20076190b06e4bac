package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Event categories. */
@Serializable
enum class EventCategory { SEMINAR, WORKSHOP, COMPETITION, CAREER, SOCIAL, ACADEMIC, OTHER }
