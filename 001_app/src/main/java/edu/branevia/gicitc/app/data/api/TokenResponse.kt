/*
 * Token payload decoded via kotlinx.serialization: access and refresh tokens, their expiry
 * instants, and the user.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * The refresh expiry defaults to null when the input omits it.
 */
@Serializable
data class TokenResponse(
  val accessToken: String,
  @Serializable(with = InstantIsoSerializer::class)
  val accessTokenExpiresAt: Instant,
  val refreshToken: String,
  @Serializable(with = InstantIsoSerializer::class)
  val refreshTokenExpiresAt: Instant? = null,
  val user: UserDto,
)
