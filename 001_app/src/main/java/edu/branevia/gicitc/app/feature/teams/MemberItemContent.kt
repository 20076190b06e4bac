package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.internal.FunctionKeyMeta
import edu.branevia.gicitc.app.data.api.PageMember

/**
 * Renders the row for the item at index, which must be a PageMember.
 */
class MemberItemContent(private val items: List<Any?>) : (LazyItemScope, Int, Composer, Int) -> Unit {
  @Composable
  @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Bits 0x6 track the item scope, bits 0x30 the index
    var dirty: Int = changed
    // Scope and index are compared only when the caller left their bits unset; 4 and 32 mean
    // changed, 2 and 16 unchanged.
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The row may be skipped only when the 147-masked bits equal 146: scope and index unchanged,
    // bit 0 clear.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws ClassCastException if the element is not a PageMember.
      val m: PageMember = items.get(index = index) as PageMember
      composer.startReplaceGroup(-454682579)
      ComposerKt.sourceInformation(composer, "CN(m)*531@26018L100,530@25966L651:TeamPageScreens.kt#fj95e0")
      val headlineContent = ComposableLambdaKt.rememberComposableLambda(-767953335, true, MemberHeaderContent(m), composer, 54)
      // Supporting lines: the non-blank nameKm and the student id, or none at all
      val lines: List<String>? = listOfNotNull(m.nameKm?.takeIf { it.isNotBlank() }, m.studentId).takeIf { it.isNotEmpty() }
      // Distinct group keys keep the two branches apart when lines flips between null and a list.
      // E.g. blank nameKm and studentId "S1" give ["S1"].
      val supportingContent = if (lines == null) {
        composer.startReplaceGroup(-454412478)
        composer.endReplaceGroup()
        null
      } else {
        composer.startReplaceGroup(-454412477)
        ComposerKt.sourceInformation(composer, "*532@26272L35")
        val content = ComposableLambdaKt.rememberComposableLambda(1369684052, true, MemberRolesContent(lines), composer, 54)
        composer.endReplaceGroup()
        content
      }
      // Only representatives get trailing content; there is no overline or leading content.
      ListItemKt.ListItem_HXNGIdc(headlineContent, null, null, supportingContent, null, if (m.representative) `ComposableSingletons$TeamPageScreensKt`.INSTANCE.`getLambda$654874857$gicitc_app_composeApp`() else null, null, 0.0F, 0.0F, composer, 6, 470)
      composer.endReplaceGroup()
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
