package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** A browsable group: a section in a term, or **"My Classes"**, the signed-in
 *  student's own timetable (`groupName == ""`). [label] is the display label.
 *  [mine] describes the student's membership for a section group; null for the
 *  synthetic "My Classes" entry.
 *
 *  Nested subgroups set [parentGroup] to the `groupName` of the parent.
 *  [subgroups] lists the group's children. */
@Serializable data class TimetableGroup(
    val termId: Long,
    val termName: String = "",
    val yearLevel: Int = 0,
    val groupName: String,
    val label: String = "",
    val mine: GroupMembership? = null,
    val parentGroup: String? = null,
    val subgroups: List<String> = emptyList(),
) {
    /** True only for the synthetic "My Classes" entry. */
    val isMine: Boolean get() = groupName.isEmpty()
    /** Identity key; the "My Classes" entry always uses [MY_CLASSES_KEY]. */
    val key: String get() = if (isMine) MY_CLASSES_KEY else "$termId|$yearLevel|$groupName"

    companion object {
        /**
         * Section keys always contain two "|" separators, for example "12|2|A", so this value
         * never equals one.
         */
        const val MY_CLASSES_KEY = "mine"
        /**
         * Empty groupName makes isMine true, so key is MY_CLASSES_KEY and termId 0 never reaches
         * the key.
         */
        val MY_CLASSES = TimetableGroup(termId = 0, groupName = "")
    }
}
