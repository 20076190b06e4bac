package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * One group's timetable for a single week, with the dates of the
 * neighbouring weeks for navigation.
 */
@Serializable
data class GroupWeek(
    val termId: Long = 0,
    val termName: String = "",
    val groupName: String = "",
    val yearLevel: Int = 0,
    val label: String = "",
    @Serializable(with = LocalDateIso8601Serializer::class)
    val weekStart: LocalDate,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val weekEnd: LocalDate,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val termStartsOn: LocalDate? = null,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val termEndsOn: LocalDate? = null,
    /** null when there is no earlier week to step to. */
    @Serializable(with = LocalDateIso8601Serializer::class)
    val previousWeek: LocalDate? = null,
    /** null when there is no later week to step to. */
    @Serializable(with = LocalDateIso8601Serializer::class)
    val nextWeek: LocalDate? = null,
    val days: List<TimetableDay> = emptyList(),
    val parentGroup: String? = null,
    val subgroups: List<String> = emptyList(),
    val includedGroups: List<String> = emptyList(),
) {
    /** True when the week merges more than one group. */
    val combined: Boolean get() = includedGroups.size > 1

    /**
     * True also when days is empty, because all() holds for an empty list. Only entries are
     * checked, so a week whose days carry holidays but no entries still counts as empty.
     */
    val isEmpty: Boolean get() = days.all { it.entries.isEmpty() }

    /**
     * False when days is empty. This is independent of isEmpty, so a week can be both empty and
     * have holidays.
     */
    val hasHolidays: Boolean get() = days.any { it.holiday != null }

    /** An empty group name marks the user's own timetable. */
    val isMine: Boolean get() = groupName.isEmpty()
}
