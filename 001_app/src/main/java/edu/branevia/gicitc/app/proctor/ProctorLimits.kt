/*
 * Holds the proctor's fixed score, ratio and brightness thresholds, sample counts and timing
 * durations in one singleton object.
 */
package edu.branevia.gicitc.app.proctor

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Thresholds and timings the proctor works with.
 */
object ProctorLimits {

    /**
     * These are const, so each use is inlined into the calling code when compiled.
     */
    const val SAME_PERSON = 0.36f
    const val PHONE = 0.35f
    const val PERSON = 0.5f
    const val PERSON_AREA = 0.08f
    const val OTHER_FACE = 0.5f

    const val TURNED_AWAY = 0.6f
    const val DARK = 0.04f

    const val SCAN_SAMPLES = 3
    const val SCAN_FACE_WIDTH = 0.25f

    const val SCAN_LIGHT = 0.20f
    const val SCAN_FRONT = 0.25f
    const val SCAN_SIDE = 0.4f

    /* Timings. */
    val REGULAR_MIN = 45.seconds
    /**
     * Duration values cannot be const, so these timings are plain vals created when the object
     * first loads.
     */
    val REGULAR_SPREAD = 30.seconds
    val CONFIRM = 10.seconds

    val SOON: Duration = 3.seconds

    val AGAIN: Duration = 2.minutes
}
