package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.Team
import edu.branevia.gicitc.app.data.api.TeamBoard
import edu.branevia.gicitc.app.data.api.TeamMember
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teams_absent
import edu.branevia.gicitc.app.resources.teams_asks_change
import edu.branevia.gicitc.app.resources.teams_empty_team
import edu.branevia.gicitc.app.resources.teams_representative
import edu.branevia.gicitc.app.resources.teams_size
import edu.branevia.gicitc.app.resources.teams_team_page
import edu.branevia.gicitc.app.resources.teams_you
import edu.branevia.gicitc.app.resources.teams_your_team
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.StatusChip
import edu.branevia.gicitc.app.ui.theme.LocalStatusColors

import org.jetbrains.compose.resources.stringResource

private val Dark = Color(0xFF1F2421)

/**
 * Teams index this list by position, so reordering or inserting entries changes every team's
 * colour. Each header colour carries its own text colour.
 */
private val palette = listOf(
    TeamColours(Color(0xFF355A1C), Color.White),
    TeamColours(Color(0xFFEEB84A), Dark),
    TeamColours(Color(0xFFAAA84C), Dark),
    TeamColours(Color(0xFFFBE8A0), Dark),
    TeamColours(Color(0xFF2C6A6E), Color.White),
    TeamColours(Color(0xFFE8956F), Dark),
    TeamColours(Color(0xFF47639A), Color.White),
    TeamColours(Color(0xFFDCB0CC), Dark),
)

/** Colours for a team; any index, negative ones too, wraps onto the palette. */
fun teamColours(colour: Int): TeamColours = palette[colour.mod(palette.size)]

val NoTeamColours = TeamColours(Color(0xFFCED4DA), Dark)

/**
 * Sequential by design: select one student, tap a second to swap the two.
 */
fun tapOnStudent(board: TeamBoard, selected: Long?, tapped: Long): StudentTap = when {
    selected == null      -> StudentTap.Select(tapped)
    // Order matters: the deselect test must come before the team comparison, or tapping the
    // selected student would re-select them. Two students whose teamOf is null compare equal, so
    // unassigned students never swap with each other.
    selected == tapped    -> StudentTap.Deselect
    // Students of the same team are not swapped; the tap just moves the selection.
    board.teamOf(selected)?.id == board.teamOf(tapped)?.id -> StudentTap.Select(tapped)
    else                  -> StudentTap.Swap(selected, tapped)
}

/**
 * A team's header, logo and its members.
 *
 *  - [mine]     the viewer's own team gets a thicker primary border and a badge;
 *  - [selected] the student chosen for a swap;
 *  - [onStudent]makes the member rows tappable; null leaves them inert;
 *  - [footer]   whatever the screen needs under the member list.
 */
@Composable
fun TeamCard(
    name: String,
    colours: TeamColours,
    members: List<TeamMember>,
    modifier: Modifier = Modifier,
    mine: Boolean = false,
    selected: Long? = null,
    onStudent: ((TeamMember) -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    logoUrl: String? = null,
) {
    val language = LocalAppLanguage.current
    // The own team gets a 4dp primary border; every other team gets a 2dp border in its header
    // colour.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(if (mine) 4.dp else 2.dp, if (mine) MaterialTheme.colorScheme.primary else colours.header),
    ) {
        // Header in the team's colour.
        Row(
            Modifier.fillMaxWidth().background(colours.header).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (logoUrl != null) TeamLogo(logoUrl, name, colours.header, 28.dp)
            // Weight, not width: the "Your team" badge must always fit, and the
            // name is the thing that has to yield.
            Text(
                name,
                Modifier.weight(1f),
                color = colours.onHeader,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The palette repeats, so a colour alone can't mark the own team;
            // the badge does.
            if (mine) StatusChip(stringResource(Res.string.teams_your_team), Color.White, Dark)
            // stringResource is composable, so the label is resolved here rather than inside the
            // semantics block. Screen readers get the full phrase, while the circle shows only the
            // formatted count.
            val size = stringResource(Res.string.teams_size, DateFormats.number(members.size, language))
            Box(
                Modifier.size(32.dp).border(2.dp, colours.onHeader, CircleShape)
                    .semantics { contentDescription = size },
                contentAlignment = Alignment.Center,
            ) {
                Text(DateFormats.number(members.size, language), color = colours.onHeader, fontWeight = FontWeight.SemiBold)
            }
        }

        Column(Modifier.padding(vertical = 4.dp)) {
            // With no members the placeholder stands in, and forEach below adds nothing.
            if (members.isEmpty()) Text(
                stringResource(Res.string.teams_empty_team),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Rows match the selection by userId; a null selection highlights none.
            members.forEach { MemberRow(it, selected == it.userId, onStudent) }
        }
        // The footer sits inside the card, below the member list and its padding.
        footer?.invoke()
    }
}

@Composable
private fun MemberRow(member: TeamMember, selected: Boolean, onStudent: ((TeamMember) -> Unit)?) {
    val status = LocalStatusColors.current
    // A null absent flag counts as present.
    val absent = member.absent == true
    // The swap marker must win over every status — a student selected while away
    // has to *look* selected.
    val background = when {
        selected -> MaterialTheme.colorScheme.secondaryContainer
        absent   -> MaterialTheme.colorScheme.errorContainer
        else     -> Color.Transparent
    }
    // Only tappable rows expose a selected state; inert rows stay plain. The modifier is applied
    // before background and padding, so the whole padded row takes the tap.
    val tap = onStudent?.let { cb ->
        Modifier.semantics { this.selected = selected }.clickable(role = Role.Button) { cb(member) }
    } ?: Modifier

    // Names and chips wrap onto further lines.
    FlowRow(
        Modifier.fillMaxWidth().then(tap).background(background).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.Center,
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            member.name,
            color = if (absent && !selected) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (member.me) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (member.me) Text(stringResource(Res.string.teams_you), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        if (member.representative) StatusChip(stringResource(Res.string.teams_representative), MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
        // The absent chip shows even when the row is selected, so the absence stays visible once
        // the background no longer marks it.
        if (absent) StatusChip(stringResource(Res.string.teams_absent), status.absent, status.onStatus)
        if (member.requestedChange == true) StatusChip(stringResource(Res.string.teams_asks_change), status.late, status.onStatus)
    }
}

/** A text button that opens the team's page. */
@Composable
fun TeamPageButton(teamId: Long, onTeamPage: (Long) -> Unit) {
    TextButton(onClick = { onTeamPage(teamId) }, modifier = Modifier.padding(horizontal = 8.dp)) {
        Text(stringResource(Res.string.teams_team_page))
        Icon(Icons.AutoMirrored.Filled.ArrowRight, contentDescription = null)
    }
}

/**
 * Convenience overload: takes name, colours, members and logo from the Team, with the colour index
 * wrapped by teamColours.
 */
@Composable
fun TeamCard(
    team: Team,
    modifier: Modifier = Modifier,
    mine: Boolean = false,
    selected: Long? = null,
    onStudent: ((TeamMember) -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) = TeamCard(
    team.name, teamColours(team.colour), team.members, modifier, mine, selected, onStudent,
    footer, logoUrl = team.logoUrl,
)

/** A team's logo in a circle; the team colour shows behind a logo that is loading or missing. */
@Composable
fun TeamLogo(url: String, name: String, background: Color, size: Dp) {
    AsyncImage(
        model = url,
        contentDescription = name,
        modifier = Modifier.size(size).clip(CircleShape).background(background),
        contentScale = ContentScale.Crop,
    )
}
