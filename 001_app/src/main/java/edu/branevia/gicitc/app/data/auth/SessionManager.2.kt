package edu.branevia.gicitc.app.data.auth

import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.UserDto

/** A teacher can see teacher content; ADMIN counts as TEACHER. */
val UserDto.isTeacher: Boolean get() = role == Role.TEACHER || role == Role.ADMIN

/** A real admin session, not one viewing the app as another user. */
val UserDto.isAdmin: Boolean get() = role == Role.ADMIN && viewedBy == null

/** This session is an admin previewing the app as another user. */
val UserDto.isViewedAs: Boolean get() = viewedBy != null
