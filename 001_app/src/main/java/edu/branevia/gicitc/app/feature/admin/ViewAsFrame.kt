package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.view_as_banner
import edu.branevia.gicitc.app.resources.view_as_end
import org.jetbrains.compose.resources.stringResource

/**
 * Wraps the app while an admin views it as another user: a banner names the viewed user
 * ([viewedUser] is the session's user) and offers to end the view.
 */
@Composable
fun ViewAsFrame(viewedUser: UserDto, onEndViewAs: () -> Unit, content: @Composable () -> Unit) {
    Column {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.tertiaryContainer).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(Res.string.view_as_banner, viewedUser.displayName ?: viewedUser.email),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            TextButton(onClick = onEndViewAs) { Text(stringResource(Res.string.view_as_end)) }
        }
        content()
    }
}
