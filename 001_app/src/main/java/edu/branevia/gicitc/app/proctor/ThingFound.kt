package edu.branevia.gicitc.app.proctor

/** A person or a phone the object detector saw: its box and how sure it is. */
class ThingFound(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val score: Float
) {
    /** Whether the point lies inside the box, edges included. */
    fun contains(px: Float, py: Float): Boolean = px in x..(x + width) && py in y..(y + height)
}
