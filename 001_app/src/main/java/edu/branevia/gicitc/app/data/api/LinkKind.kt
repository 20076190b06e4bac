/*
 * Declares three link kinds that kotlinx.serialization encodes by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class LinkKind { FILE, LINK, PAGE }
