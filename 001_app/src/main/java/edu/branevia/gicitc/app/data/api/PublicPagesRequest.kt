/*
 * Serializable data carrying one boolean flag, serialized under the name publicPages.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PublicPagesRequest(val publicPages: Boolean)
