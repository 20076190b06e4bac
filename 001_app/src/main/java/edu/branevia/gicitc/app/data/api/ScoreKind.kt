/*
 * Five serializable score categories, which kotlinx serialization encodes by their constant names.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ScoreKind {
    CLASSWORK, QUIZ, LAB, PARTICIPATION, ATTENDANCE,
}
