package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowLayoutKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.ui.unit.Dp
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.TeamPage

/**
 * Row body for one project: lays out its content in a FlowRow built from p and current by
 * ProjectFlowRowContent.
 */
internal class ProjectFlowRow(private val p: PageProject, private val current: TeamPage) : (Composer, Int) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  @FunctionKeyMeta(key = 1204583146, startOffset = 27287, endOffset = 27677)
  override fun invoke(composer: Composer, changed: Int) {
    ComposerKt.sourceInformation(composer, "C550@27427L224,550@27317L334:TeamPageScreens.kt#fj95e0")
    // When the low two bits of changed equal 2, the body is skipped and the previous group is
    // kept.
    if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventStart(1204583146, changed, -1, "edu.branevia.gicitc.app.feature.teams.TeamPageScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TeamPageScreens.kt:550)")
      }
      // Items sit 6 dp apart horizontally and wrapped rows 4 dp apart vertically.
      FlowLayoutKt.FlowRow(null, Arrangement.spacedBy(Dp(6f)), Arrangement.spacedBy(Dp(4f)), null, 0, 0, ComposableLambdaKt.rememberComposableLambda(1308567845, true, ProjectFlowRowContent(p, current), composer, 54), composer, 1573296, 57)
      if (ComposerKt.isTraceInProgress()) {
        ComposerKt.traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
