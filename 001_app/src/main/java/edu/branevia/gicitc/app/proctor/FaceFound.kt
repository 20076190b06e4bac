package edu.branevia.gicitc.app.proctor

/** A face the detector saw, plus everything the flow needs about it. */
class FaceFound(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val points: FloatArray,  // landmark coordinates from the detector
    val score: Float
) {
    /**
     * Which way the face turns, -1..+1, from how unequal the two horizontal
     * gaps around the landmark at points[4] are. A total gap of zero or less
     * counts as fully turned.
     */
    val turn: Float
        get() {
            val leftGap = points[4] - points[0]
            val rightGap = points[2] - points[4]
            val total = leftGap + rightGap
            if (total <= 0f) return if (leftGap >= rightGap) 1f else -1f
            // Gaps 20 and 10 give 10/30 ≈ 0.33; a negative gap can push the ratio past ±1, hence
            // the clamp.
            return ((leftGap - rightGap) / total).coerceIn(-1f, 1f)
        }
}
