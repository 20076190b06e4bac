/*
 * Serializable enum with two membership kinds, TEACHING and STUDYING, which kotlinx.serialization
 * encodes by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class GroupMembership { TEACHING, STUDYING }
