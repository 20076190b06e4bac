package edu.branevia.gicitc.app.feature.timetable

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import edu.branevia.gicitc.app.data.api.GroupWeek

/**
 * Deterministic palette for student-group (combined-class) badges: 6 fixed light/dark pairs.
 *
 *  - the student's **own** groups (`GroupWeek.isMine`) are coloured by their own name; and
 *  - the **non-mine** sub-groups of a combined class are coloured by their letter (`2-A`), their
 *    number, or stable-hashed as a fallback.
 *
 * The parent group itself is NOT coloured; it is left out of the map (see [index], [of]).
 */
object GroupColors {
    /** One badge colour set: a light and a dark theme colour, each with its readable text colour. */
    data class Swatch(
        val light: Color,
        val onLight: Color,
        val dark: Color,
        val onDark: Color,
    )

    val palette = listOf(
        Swatch(Color(0xFFB2EBF2), Color(0xFF00363D), Color(0xFF004F58), Color(0xFFB2EBF2)), // teal
        Swatch(Color(0xFFFFE0B2), Color(0xFF4E2600), Color(0xFF5C3A00), Color(0xFFFFE0B2)), // amber
        Swatch(Color(0xFFE1BEE7), Color(0xFF3B0A45), Color(0xFF4A1D56), Color(0xFFE1BEE7)), // purple
        Swatch(Color(0xFFBBDEFB), Color(0xFF0D2A4A), Color(0xFF0F3A66), Color(0xFFBBDEFB)), // blue
        Swatch(Color(0xFFF8BBD0), Color(0xFF4A0D22), Color(0xFF5C1A33), Color(0xFFF8BBD0)), // pink
        Swatch(Color(0xFFD7CCC8), Color(0xFF3E2723), Color(0xFF4E3B35), Color(0xFFD7CCC8)), // brown
    )

    /** Accent for holiday rows. */
    val holiday = Swatch(Color(0xFFFFDBD0), Color(0xFF3B0A00), Color(0xFF6B2A17), Color(0xFFFFDBD0))

    /** Accent for a group's exam-period rows. */
    val examPeriod =
        Swatch(Color(0xFFE0E6EC), Color(0xFF1C2833), Color(0xFF36424E), Color(0xFFE0E6EC))

    /** Deterministic palette slot for [group], stripping the [parent] prefix and separators first:
     *  • a single letter → letter index (`2-C` → C → slot 2);
     *  • 1–3 digits (a bare sub-group number) → numeric order (`3` → slot 2), so a level's
     *    sub-groups get contiguous slots;
     *  • anything else → stable hash of the whole group name.
     */
    fun index(group: String, parent: String): Int {
        /**
         * An empty parent matches every group and strips nothing. Example: "2-C" with parent "2"
         * leaves "-C", which becomes key "C".
         */
        val name = if (group.startsWith(parent, ignoreCase = true)) group.substring(parent.length) else group
        val key = name.trim().trimStart('-', '_', ' ', '.').uppercase()
        return when {
            // Letters past F wrap around: "G" gives 6 % 6, which is slot 0.
            key.length == 1 && key[0] in 'A'..'Z' -> ((key[0] - 'A') % palette.size + palette.size) % palette.size
            // "0" gives -1 % 6 = -1, which becomes slot 5, so the result is always in 0..5.
            key.isNotEmpty() && key.length <= 3 && key.all(Char::isDigit) ->
                ((key.toInt() - 1) % palette.size + palette.size) % palette.size
            else -> {
                // The fold can overflow and go negative, which the outer modulo corrects. It
                // hashes the whole name, not the stripped key.
                val hash = group.uppercase().fold(0) { h, c -> h * 31 + c.code }
                ((hash % palette.size) + palette.size) % palette.size
            }
        }
    }

    /** The groups shown for [week]: its included groups, plus, for the user's own week, the group
     *  names found on the week's days (blank names dropped, case-insensitive duplicates removed). */
    fun groupsShown(week: GroupWeek): List<String> {
        return if (week.isMine) {
            (week.includedGroups + week.days.flatMap { d -> d.entries.mapNotNull { it.groupName } })
                .filter(String::isNotBlank).distinctBy { it.lowercase() }
        } else {
            week.includedGroups
        }
    }

    /** The level group a week belongs to: its parent group, or its own group when it has none. */
    fun mainGroup(week: GroupWeek): String = week.parentGroup ?: week.groupName

    /** The group→colour map for [week]'s badges, keyed by lower-cased group name. The student's OWN
     *  groups are coloured via [ofGroups]; a NON-mine combined class's included groups other than
     *  the parent group are coloured via [index]. Empty for any other week.
     */
    fun of(week: GroupWeek): Map<String, Swatch> = when {
        // Own groups go through ofGroups, so a week showing fewer than two named groups gets an
        // empty map.
        week.isMine -> ofGroups(groupsShown(week))
        // The parent group gets no colour and is left out of the map.
        week.combined -> {
            val parent = mainGroup(week)
            week.includedGroups
                .filterNot { it.equals(parent, ignoreCase = true) }
                .associate { it.lowercase() to palette[index(it, parent)] }
        }
        else -> emptyMap()
    }

    /** Palette assignment for the own groups in [of]: each named group gets a distinct palette
     * colour, colliding groups stepping to the next free slot. Empty when there are fewer than two
     * named groups. */
    fun ofGroups(groups: Collection<String>): Map<String, Swatch> {
        // Names are lower-cased, deduplicated and sorted, so the same set of groups gets the same
        // colours whatever the input order.
        val named = groups
            .filter(String::isNotBlank)
            .map { it.lowercase() }
            .distinct()
            .sorted()
        if (named.size < 2) return emptyMap()

        // Greedy distinct assignment in a stable (name-sorted) order: each group takes its own slot
        // when it is free, otherwise the first free slot after it. So no two groups share a colour
        // until the palette is used up.
        val used = mutableSetOf<Int>()
        return buildMap {
            named.forEach { name ->
                var slot = index(name, parent = "")
                // Once all six slots are taken, probing stops. A seventh group then shares its
                // natural slot's colour, and the guard prevents an endless loop.
                if (used.size < palette.size) while (slot in used) slot = (slot + 1) % palette.size
                used += slot
                put(name, palette[slot])
            }
        }
    }
}

/** Resolves a group's swatch to the pair matching the current light/dark theme. */
@Composable
fun GroupColors.Swatch.colors(): Pair<Color, Color> {
    // Dark is judged from the active scheme's surface colour, not the system setting, so an
    // app-forced scheme is followed.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return if (isDark) dark to onDark else light to onLight
}
