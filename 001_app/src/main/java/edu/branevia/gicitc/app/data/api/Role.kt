package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

// ---- Enums -----------------------------------------------------------------

@Serializable enum class Role { STUDENT, TEACHER, EDITOR, ADMIN }
