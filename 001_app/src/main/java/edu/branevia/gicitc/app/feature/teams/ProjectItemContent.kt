package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.TeamPage

/**
 * Renders the clickable row for the PageProject at index; clicks pass that project to onProject.
 */
class ProjectItemContent(private val items: List<Any?>, private val onProject: (PageProject) -> Unit, private val current: TeamPage) : (LazyItemScope, Int, Composer, Int) -> Unit {
  @Composable
  @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Bits 0x6 track the item scope, bits 0x30 the index
    var dirty: Int = changed
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // Skipped only when scope and index are both known unchanged and bit 0 is clear.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Throws ClassCastException if the element is not a PageProject.
      val p: PageProject = items.get(index = index) as PageProject
      // Only bits 0xe are kept, so the later 112 and 48 masks see zero and p is always checked
      // with changedInstance.
      val itemChanged: Int = 0xe and dirty
      composer.startReplaceGroup(1646032512)
      ComposerKt.sourceInformation(composer, "CN(p)*556@27858L19,548@27224L17,549@27287L390,547@27172L728:TeamPageScreens.kt#fj95e0")
      ComposerKt.sourceInformationMarkerStart(composer, 191666398, "CC(remember):TeamPageScreens.kt#9igjgp")
      // The click callback is remembered until onProject or the project changes
      val invalid: Boolean = composer.changed(onProject) or (itemChanged and 112 xor 48 > 32 && composer.changedInstance(p) || itemChanged and 48 == 32)
      val cached: Any? = composer.rememberedValue()
      val onClick: Any?
      if (!invalid && cached !== Composer.Empty) {
        onClick = cached
      } else {
        // The new lambda captures the current p, so a click reports the project now shown.
        val value: () -> Unit = { onProject(p) }
        composer.updateRememberedValue(value)
        onClick = value
      }
      ComposerKt.sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      val modifier: Modifier = Modifier.clickable(onClick = onClick as () -> Unit)
      // ProjectTitleContent is the headline and ProjectFlowRow the supporting content; the
      // trailing slot uses a shared singleton lambda.
      ListItemKt.ListItem_HXNGIdc(ComposableLambdaKt.rememberComposableLambda(74729165, true, ProjectTitleContent(p), composer, 54), modifier, null, ComposableLambdaKt.rememberComposableLambda(1204583146, true, ProjectFlowRow(p, current), composer, 54), null, `ComposableSingletons$TeamPageScreensKt`.INSTANCE.`getLambda$526163368$gicitc_app_composeApp`(), null, 0.0F, 0.0F, composer, 199686, 468)
      composer.endReplaceGroup()
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
