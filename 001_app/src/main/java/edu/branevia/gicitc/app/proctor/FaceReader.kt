package edu.branevia.gicitc.app.proctor

/**
 * The two readings the flow needs about a face.
 *
 * [FaceScan] asks these and acts on the results; it doesn't know where they
 * come from.
 */
interface FaceReader {
    /** Every face in the frame, in detector order. */
    fun faces(image: ProctorImage): List<FaceFound>

    /** The identity of [face]. */
    fun embedding(image: ProctorImage, face: FaceFound): FloatArray
}
