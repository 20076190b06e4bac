/*
 * Declares the gic_logo drawable as a lazily created resource with a single PNG variant, and adds
 * it to a map supplied by the caller.
 */
package edu.branevia.gicitc.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/edu.branevia.gicitc.app.resources/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-1335770532)
internal val Res.drawable.gic_logo: DrawableResource by
      lazy {
    // The id keeps the drawable: prefix, but the collector below registers it under the bare name.
    DrawableResource("drawable:gic_logo",
        setOf(
          ResourceItem(setOf(),
            "${MD}drawable/gic_logo.png", -1, -1),
        )
    )
  }

@InternalResourceApi
 internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
      map.put("gic_logo", Res.drawable.gic_logo)
  }
