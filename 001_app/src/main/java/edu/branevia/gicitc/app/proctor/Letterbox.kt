package edu.branevia.gicitc.app.proctor

/**
 * One scale for both axes maps model boxes back onto the frame.
 */
class Letterbox(
    val tensor: FloatArray,   // what a model is fed
    val scale: Float         // so boxes map back onto the frame
)
