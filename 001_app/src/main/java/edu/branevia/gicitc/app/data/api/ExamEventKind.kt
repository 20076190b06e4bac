package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming or removing a constant changes what is sent and stops
 * reports using the old name from decoding.
 */
@Serializable
enum class ExamEventKind {
    NO_FACE,                // no face on camera
    DIFFERENT_PERSON,       //   face doesn't match the candidate
    OTHER_FACE,             //   a second face in frame
    PERSON_BEHIND,          //   a person behind the candidate
    PHONE,                  //   a phone in frame
    LOOKING_AWAY,           //   looking away from the screen
    CAMERA_BLOCKED,         //   camera covered or blocked
    LEFT_APP,               // left the exam app
    SCREENSHOT,             // a screenshot was taken
    SCREEN_RECORDING,       //   the screen is being recorded
    SECOND_SCREEN,          //   a second display is in use
    OTHER,
}
