/*
 * Serializable holiday categories, encoded by constant name, so renaming one breaks decoding of
 * existing data.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class HolidayType {
    PUBLIC,
    INTERNATIONAL,
    INSTITUTE,
    EXAM_PERIOD,
}
