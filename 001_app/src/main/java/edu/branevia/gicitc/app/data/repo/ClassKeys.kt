package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.SessionDto

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Identifies a scheduled class by offering, local calendar date, and start time,
 * compared to the minute.
 */
object ClassKeys {
    /**
     * Seconds are dropped, so sessions of one offering starting in the same local minute share a
     * key.
     */
    fun of(session: SessionDto): String =
        "${session.offeringId}|${date(session)}|${start(session)}"

    /** The class's local start date. */
    fun date(session: SessionDto): LocalDate = DateFormats.local(session.startsAt).date

    /** The class's local start time, as HH:mm. */
    fun start(session: SessionDto): String = hhmm(DateFormats.local(session.startsAt).time)

    /**
     * Zero-padded, so 9:05 renders as 09:05.
     */
    fun hhmm(time: LocalTime): String =
        "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
}
