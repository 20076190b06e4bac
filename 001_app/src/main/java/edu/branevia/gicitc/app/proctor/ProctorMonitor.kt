package edu.branevia.gicitc.app.proctor

import edu.branevia.gicitc.app.data.api.ExamEventKind
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Turns what the model saw in each picture into what the candidate is told, and stays quiet
 * about problems that only show up briefly.
 *
 * An event is only reported once the same problem has been seen several pictures in a row, and
 * a warning of the same kind is not repeated for [ProctorLimits.AGAIN].
 */
class ProctorMonitor(private val random: () -> Double) {

    private val streak = mutableMapOf<ExamEventKind, Int>()
    /**
     * This is not cleared when a streak resets, so a problem that disappears and returns within
     * AGAIN stays silent.
     */
    private val told = mutableMapOf<ExamEventKind, Instant>()

    fun soon(): Duration = ProctorLimits.SOON

    fun check(findings: Findings?, now: Instant): ProctorVerdict {
        val seen = problems(findings)
        val flags = mutableListOf<ProctorFlag>()

        for (kind in WATCHED) {
            // Only the first flag of each kind in a picture is considered.
            val problem = seen.firstOrNull { it.kind == kind }
            if (problem == null) {
                // A single clean picture starts the count for this kind over from zero.
                streak[kind] = 0
                continue
            }
            val count = (streak[kind] ?: 0) + 1
            streak[kind] = count
            val last = told[kind]
            // The count keeps rising while a problem persists, so once AGAIN has passed since the
            // last report it is reported again without a fresh streak. Looking away on pictures 1,
            // 2 and 3 is first reported at picture 3.
            if (count >= needed(kind) && (last == null || now - last >= ProctorLimits.AGAIN)) {
                flags += problem
                told[kind] = now
            }
        }

        // Anything but looking away schedules a confirming picture; otherwise the next one comes
        // after a randomised regular interval.
        val serious = seen.filter { it.kind != ExamEventKind.LOOKING_AWAY }

        val next = if (serious.isNotEmpty()) {
            ProctorLimits.CONFIRM
        } else {
            // The random value is clamped to 0..1, so the wait always lies between REGULAR_MIN and
            // REGULAR_MIN + REGULAR_SPREAD.
            ProctorLimits.REGULAR_MIN + ProctorLimits.REGULAR_SPREAD * random().coerceIn(0.0, 1.0)
        }
        return ProctorVerdict(flags, serious.firstOrNull()?.kind, next)
    }

    /** Pictures in a row needed before a problem is reported: three for looking away, two otherwise. */
    private fun needed(kind: ExamEventKind): Int = if (kind == ExamEventKind.LOOKING_AWAY) 3 else 2

    private fun problems(findings: Findings?): List<ProctorFlag> {
        // No picture at all counts as a blocked camera, and nothing else is checked.
        if (findings == null) return listOf(ProctorFlag(ExamEventKind.CAMERA_BLOCKED, detail = "no picture"))
        // A covered or dark lens is reported as blocked rather than as a missing face.
        if (findings.brightness < ProctorLimits.DARK) {
            return listOf(ProctorFlag(ExamEventKind.CAMERA_BLOCKED, detail = "dark picture"))
        }

        val found = mutableListOf<ProctorFlag>()
        val candidate = findings.faces.firstOrNull()

        if (candidate == null) {
            found += ProctorFlag(ExamEventKind.NO_FACE)
        } else {
            val similarity = findings.similarity
            if (similarity != null && similarity < ProctorLimits.SAME_PERSON) {
                found += ProctorFlag(
                    ExamEventKind.DIFFERENT_PERSON,
                    score = similarity.coerceIn(0f, 1f),
                    detail = "similarity ${hundredths(similarity)}",
                )
            }
            // Only other faces at least half as wide as the candidate's count.
            val threshold = candidate.width * ProctorLimits.OTHER_FACE
            // The first face is taken as the candidate, and only the faces after it are compared
            // with it.
            val bystanders = findings.faces.drop(1).count { it.width >= threshold }
            if (bystanders > 0) found += ProctorFlag(ExamEventKind.OTHER_FACE, detail = "${bystanders + 1} faces")
        }

        // Somebody standing at the candidate's shoulder reads to the face detector as part of the
        // candidate, which is why this cannot wait for there to be no face at all.
        if (found.none { it.kind == ExamEventKind.OTHER_FACE }) {
            val imageArea = findings.width.toFloat() * findings.height
            val minimum = imageArea * ProctorLimits.PERSON_AREA
            val centre = candidate?.let { it.x + it.width / 2 } to candidate?.let { it.y + it.height / 2 }
            val visitors = findings.persons.filter { person ->
                person.score >= ProctorLimits.PERSON &&
                    person.width * person.height >= minimum &&
                    (candidate == null || centre.first == null || centre.second == null ||
                        !person.contains(centre.first!!, centre.second!!))
            }
            // With no face found, one person may be the candidate turned away, so only people
            // beyond the first in the list count.
            val unexplained = if (candidate == null) visitors.drop(1) else visitors
            if (unexplained.isNotEmpty()) {
                found += ProctorFlag(ExamEventKind.PERSON_BEHIND, score = unexplained.maxOf { it.score })
            }
        }

        val phone = findings.phones.maxOfOrNull { it.score }
        if (phone != null && phone >= ProctorLimits.PHONE) {
            found += ProctorFlag(ExamEventKind.PHONE, score = phone.coerceIn(0f, 1f))
        }

        if (candidate != null && abs(candidate.turn) >= ProctorLimits.TURNED_AWAY) {
            found += ProctorFlag(ExamEventKind.LOOKING_AWAY)
        }
        return found
    }

    private fun hundredths(value: Float): String {
        val rounded = kotlin.math.round(value * 100).toInt()
        // This is clamped to 99, so 1.0 reads "0.99". For example, 0.357 rounds to 36 and gives
        // "0.36".
        return (if (rounded < 0) "-" else "") + "0." +
            abs(rounded).coerceAtMost(99).toString().padStart(2, '0')
    }

    private companion object {
        val WATCHED = listOf(
            ExamEventKind.CAMERA_BLOCKED,
            ExamEventKind.NO_FACE,
            ExamEventKind.DIFFERENT_PERSON,
            ExamEventKind.OTHER_FACE,
            ExamEventKind.PERSON_BEHIND,
            ExamEventKind.PHONE,
            ExamEventKind.LOOKING_AWAY,
        )
    }
}
