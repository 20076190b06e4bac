package edu.branevia.gicitc.app.proctor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtLoggingLevel
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer

/**
 * The real engine, on ONNX Runtime.
 *
 * Models are loaded once each and kept; loading one again replaces and
 * closes the old session.
 */
class OrtProctorEngine : ProctorEngine {

    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val sessions = mutableMapOf<ProctorModel, OrtSession>()

    /** Each session's options; ONNX Runtime needs them open until the session is closed. */
    private val sessionOptions = mutableMapOf<ProctorModel, OrtSession.SessionOptions>()

    /**
     * All three methods share this lock, so run never uses a session that is being replaced or
     * closed.
     */
    @Synchronized
    fun load(model: ProctorModel, file: ByteArray) {
        val options = OrtSession.SessionOptions().apply {
            // Two intra-op threads; log errors only.
            setIntraOpNumThreads(2)
            setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR)
        }
        // The old session is closed only after its replacement is created; if creation throws, it
        // stays loaded.
        sessions.put(model, environment.createSession(file, options))?.close()
        sessionOptions.put(model, options)?.close()
    }

    @Synchronized
    override fun run(model: ProctorModel, input: FloatArray, shape: IntArray): Map<String, FloatArray> {
        val session = sessions[model] ?: error("The model ${model.file} is not loaded")
        // Only the first input name is fed. Outputs are copied into arrays before the tensor and
        // result are closed.
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), shape.map { it.toLong() }.toLongArray())
            .use { tensor ->
                session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                    return result.associate { output ->
                        output.key to (output.value as OnnxTensor).floatBuffer.let { buffer ->
                            FloatArray(buffer.remaining()).also { buffer.get(it) }
                        }
                    }
                }
            }
    }

    @Synchronized
    override fun close() {
        sessions.values.forEach { it.close() }
        sessions.clear()
        sessionOptions.values.forEach { it.close() }
        sessionOptions.clear()
    }
}
