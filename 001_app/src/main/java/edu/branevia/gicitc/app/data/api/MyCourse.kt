package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** A course that the caller is a member of, with the caller's role in it. */
@Serializable
data class MyCourse(
    val offeringId: Long,
    val role: CourseRole = CourseRole.STUDENT,
    val groupName: String? = null,
    val termName: String? = null,
    val currentTerm: Boolean = false,
    val course: CourseCard
)
