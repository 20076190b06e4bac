package edu.branevia.gicitc.app.proctor

/**
 * Running a model: a flat input tensor in, named output tensors out.
 */
interface ProctorEngine {
    /**
     * [input] is laid out as [shape], `1 x 3 x height x width`, one plane per
     * colour channel.
     */
    fun run(model: ProctorModel, input: FloatArray, shape: IntArray): Map<String, FloatArray>

    /** Releases whatever the engine holds; does nothing by default. */
    fun close() {}
}
