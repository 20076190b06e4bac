package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage

// This part of the MainScreen file holds the composables that draw a navigation tab's
// icon (with its check-in circle and badges) and its label.
// Used here, declared in other parts:
//   private fun mainState(state: State<MainState>): MainState

@Composable
private fun tabIcon(isCheckIn: Boolean, tab: Tab, state: State<MainState>) {
    // Branch order matters: the check-in tab always gets the filled circle and never a badge, even
    // if its route is one that takes a badge.
    when {
        isCheckIn -> Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(tab.icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = MaterialTheme.colorScheme.onPrimary)
            }
        }
        // Unread items show only a dot, without a count; a zero count falls through to the plain
        // icon.
        tab.route == MoreRoute && mainState(state).unread > 0 -> BadgedBox(
            badge = { Badge() },
        ) { Icon(tab.icon, contentDescription = null) }
        tab.route == TeacherSessionsRoute && mainState(state).pendingRequests > 0 -> BadgedBox(
            badge = { Badge { Text(DateFormats.number(mainState(state).pendingRequests, LocalAppLanguage.current)) } },
        ) { Icon(tab.icon, contentDescription = null) }
        else -> Icon(tab.icon, contentDescription = null)
    }
}

@Composable
private fun tabLabel(tab: Tab) {
    // Labels are held to one line so long translations don't wrap.
    Text(tab.label(), maxLines = 1)
}
