/*
 * Reads this module's packaged resources: readBytes and getUri add the module's folder prefix to a
 * relative path before passing it to the Compose resources loader.
 */
package edu.branevia.gicitc.app.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

private const val MD: String = "composeResources/edu.branevia.gicitc.app.resources/"

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal object Res {
  /**
   * Paths are relative to this module's folder: readBytes("files/a.json") reads
   * "composeResources/edu.branevia.gicitc.app.resources/files/a.json".
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes(MD + path)

  @OptIn(ExperimentalResourceApi::class)
  fun getUri(path: String): String = getResourceUri(MD + path)

  /**
   * These empty objects act as receivers for the per-kind extension properties, such as
   * Res.drawable.gic_logo.
   */
  object drawable
  object string
  object array
  object plurals
  object font
}
