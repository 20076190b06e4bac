package edu.branevia.gicitc.app.proctor

import kotlin.math.abs

/**
 * The registration sequence, as a small state machine: feed it frames, it
 * tells you what to do.
 *
 * While the face looks at the screen it samples embeddings; after three it
 * averages them into a reference. Then the head has to turn to one side and
 * to the other. The flow is over only when a later, upright face still
 * matches that reference; otherwise it starts over.
 */
class FaceScan(private val analyzer: FaceReader) {

    var step: ScanStep = ScanStep.LOOK
        private set

    var hint: ScanHint = ScanHint.NONE
        private set

    /** The mean of the first straight samples; matched against at the end. */
    var reference: FloatArray? = null
        private set

    /** The frame that passed the final match. */
    var portrait: ProctorImage? = null
        private set

    private val samples = ArrayList<FloatArray>()
    private var firstSide = 0f

    fun feed(image: ProctorImage): ScanStep {
        if (step == ScanStep.DONE) return step   // the flow is over
        // Cleared on every frame, so the hint only describes the latest frame.
        hint = ScanHint.NONE

        // These checks run in this order and return without changing the step, so progress is
        // kept.
        if (image.brightness() < ProctorLimits.SCAN_LIGHT) return stay(ScanHint.LIGHT)

        val faces = analyzer.faces(image)
        val face = faces.firstOrNull() ?: return stay(ScanHint.NO_FACE)

        // Another face at least half as wide as the main one counts as a second person.
        if (faces.drop(1).any { it.width >= face.width * ProctorLimits.OTHER_FACE }) {
            return stay(ScanHint.ONE_PERSON)
        }
        // The face must fill at least a quarter of the frame width.
        if (face.width < image.width * ProctorLimits.SCAN_FACE_WIDTH) return stay(ScanHint.CLOSER)

        val turn = face.turn
        // Straight means within 0.25, while the side steps need 0.4, so turns in between count as
        // neither.
        val lookingAtScreen = abs(turn) <= ProctorLimits.SCAN_FRONT

        when (step) {
            ScanStep.LOOK -> {
                if (!lookingAtScreen) return stay(ScanHint.STRAIGHT)
                // Samples need not be consecutive: frames rejected above neither add samples nor
                // discard any.
                samples.add(analyzer.embedding(image, face))
                if (samples.size >= ProctorLimits.SCAN_SAMPLES) {
                    reference = ProctorAnalyzer.mean(samples)
                    step = ScanStep.ONE_SIDE
                }
            }
            // Small turns here give no hint; the step just waits.
            ScanStep.ONE_SIDE ->
                if (abs(turn) >= ProctorLimits.SCAN_SIDE) {
                    firstSide = turn
                    step = ScanStep.OTHER_SIDE
                }
            ScanStep.OTHER_SIDE ->
                if (abs(turn) >= ProctorLimits.SCAN_SIDE && turn * firstSide < 0f) {
                    step = ScanStep.LOOK_AGAIN
                }
            ScanStep.LOOK_AGAIN -> {
                if (!lookingAtScreen) return stay(ScanHint.STRAIGHT)
                // Live confirmation: the person who turned left and right must
                // still be the person looking back.
                val same = reference != null && ProctorAnalyzer.cosine(
                    analyzer.embedding(image, face), reference!!
                ) >= ProctorLimits.SAME_PERSON
                if (same) {
                    step = ScanStep.DONE
                    portrait = image
                } else {
                    // A mismatch drops the reference and all samples, so registration begins again
                    // with new samples.
                    restart()
                }
            }
            ScanStep.DONE -> Unit
        }
        return step
    }

    /** Start over from the first step, forgetting everything gathered. */
    fun restart() {
        step = ScanStep.LOOK
        hint = ScanHint.NONE
        reference = null
        portrait = null
        samples.clear()
        firstSide = 0f
    }

    private fun stay(why: ScanHint): ScanStep {
        hint = why
        return step
    }
}
