package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.proctor.ScanHint
import edu.branevia.gicitc.app.proctor.ScanStep

/**
 * What the face check shows at a given moment.
 */
sealed interface FaceGate {
    /** Before it is known whether a check is needed — shows nothing yet. */
    data object Checking : FaceGate

    /** No check to show. */
    data object None : FaceGate

    /**
     * An explanation, optionally leading into the photo step or reporting a failed attempt.
     */
    data class Explain(val startPhoto: Boolean = false, val failed: Boolean = false) : FaceGate

    /**
     * The scan is in progress at the given step, with a hint and whether the camera is on.
     */
    data class Scanning(
        val step: ScanStep = ScanStep.LOOK,
        val hint: ScanHint = ScanHint.NONE,
        val camera: Boolean = true,
    ) : FaceGate
}
