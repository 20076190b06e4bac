/*
 * Declares the Noto Sans Khmer regular font as a lazily created FontResource that points at one
 * TTF file, and adds it to a map supplied by the caller, keyed by the font's bare name.
 */
package edu.branevia.gicitc.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix as in Res. The file resolves to
 * composeResources/edu.branevia.gicitc.app.resources/font/noto_sans_khmer_regular.ttf.
 */
private const val MD: String = "composeResources/edu.branevia.gicitc.app.resources/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1331190920)
internal val Res.font.noto_sans_khmer_regular: FontResource by
      lazy {
    // There is one ResourceItem with an empty qualifier set, so this file is the font's only
    // variant.
    FontResource("font:noto_sans_khmer_regular",
        setOf(
          ResourceItem(setOf(),
            "${MD}font/noto_sans_khmer_regular.ttf", -1,
            -1),
        )
    )
  }

@InternalResourceApi
 internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
      map.put("noto_sans_khmer_regular", Res.font.noto_sans_khmer_regular)
  }
