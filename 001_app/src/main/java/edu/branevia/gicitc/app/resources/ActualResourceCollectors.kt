/*
 * Builds, for each resource kind reachable through Res, a map from a resource's bare name to its
 * resource object. Each map is filled on first access by calling that kind's per-file collector
 * functions in turn. String arrays and plural strings have no collectors, so their maps stay
 * empty. Each map is the mutable map returned from the lazy block, exposed only through the
 * read-only Map type.
 */
package edu.branevia.gicitc.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy block runs once, on the first read, and later reads get the same cached map.
 */
@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
  _collectCommonMainDrawable0Resources(map)
      map
  }

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by lazy {
      val map = mutableMapOf<String, StringResource>()
  // All ten string collectors write into one shared map, so a name put by an earlier collector
  // would be replaced if a later one put the same name.
  _collectCommonMainString0Resources(map)
  _collectCommonMainString1Resources(map)
  _collectCommonMainString2Resources(map)
  _collectCommonMainString3Resources(map)
  _collectCommonMainString4Resources(map)
  _collectCommonMainString5Resources(map)
  _collectCommonMainString6Resources(map)
  _collectCommonMainString7Resources(map)
  _collectCommonMainString8Resources(map)
  _collectCommonMainString9Resources(map)
      map
  }

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      map
  }

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      map
  }

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
  _collectCommonMainFont0Resources(map)
      map
  }
