/*
 * Closed set of resource categories, serialized by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ResourceCategory { HANDBOOK, FORM, POLICY, GUIDE, OTHER }
