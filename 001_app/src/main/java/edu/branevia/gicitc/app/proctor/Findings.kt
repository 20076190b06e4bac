package edu.branevia.gicitc.app.proctor

/**
 * What one frame is worth, summarised for the on-screen panel.
 *
 * [persons] and [phones] come from the detector.
 */
class Findings(
    val width: Int,
    val height: Int,
    val brightness: Float,
    val faces: List<FaceFound>,
    val similarity: Float?,       // face similarity, when measured
    val persons: List<ThingFound>,
    val phones: List<ThingFound>
)
