package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.LiveRecord

/**
 * The roster search.
 *
 * Blank matches all. Name, Khmer name, and student ID; case-insensitive.
 */
internal fun matchesStudent(record: LiveRecord, query: String): Boolean {
    // Surrounding whitespace is ignored, so a query of only spaces matches everyone.
    val q = query.trim()
    if (q.isEmpty()) return true
    return listOfNotNull(record.name, record.nameKm, record.studentId).any { it.contains(q, ignoreCase = true) }
}

/**
 * "Khmer (ID)" when we have both, the lone one otherwise, null when neither.
 * The Khmer name only appears when it differs from the English one.
 */
internal fun studentSubtitle(name: String, nameKm: String?, studentId: String?): String? {
    // Compared after trimming, so a Khmer name that differs only by spaces is hidden.
    val km = nameKm?.trim()?.takeIf { it.isNotEmpty() && it != name.trim() }
    val id = studentId?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        km == null -> id
        id == null -> km
        else -> "$km ($id)"
    }
}
