package edu.branevia.gicitc.app.proctor

/**
 * The three models this uses, with the file each is stored in.
 */
enum class ProctorModel(val file: String) {
    /**
     * Each entry is handed to ProctorEngine.run. The file names where that model is stored.
     */
    FACES("faces.onnx"),

    IDENTITY("identity.onnx"),

    OBJECTS("objects.onnx"),
}
