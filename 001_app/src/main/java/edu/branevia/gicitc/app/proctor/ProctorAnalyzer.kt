package edu.branevia.gicitc.app.proctor

import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Finding people, things, and identity in a single picture.
 */
class ProctorAnalyzer(private val engine: ProctorEngine) : FaceReader {

    /* -------------------------------------------------------------------- *
     * Finding people.
     * -------------------------------------------------------------------- */

    /** Every face in the frame, worth keeping, biggest first. */
    override fun faces(image: ProctorImage): List<FaceFound> {
        // Scaled into a 640 square; every coordinate below is divided by box.scale to map it back
        // onto the picture.
        val box = image.letterbox(FACES_SIZE, 0f, true)
        val heads = engine.run(ProctorModel.FACES, box.tensor, intArrayOf(1, 3, FACES_SIZE, FACES_SIZE))

        val hits = ArrayList<FaceFound>()
        // A stride whose heads the engine did not return is skipped rather than failing.
        for (stride in intArrayOf(8, 16, 32)) {
            val cls = heads["cls_$stride"] ?: continue
            val obj = heads["obj_$stride"] ?: continue
            val box4 = heads["bbox_$stride"] ?: continue
            val marks = heads["kps_$stride"] ?: continue
            val columns = FACES_SIZE / stride
            // Cells run row by row: at stride 8 there are 80 columns, so i = 165 is cell (5, 2).
            for (i in cls.indices) {
                // Two confidences, one answer: how sure are we there is a
                // face here at all.
                val chance = sqrt(cls[i].coerceIn(0f, 1f) * obj[i].coerceIn(0f, 1f))
                // For example, cls 0.9 and obj 0.4 give sqrt(0.36) = 0.6, which just passes.
                if (chance < FACE_SCORE) continue

                val cx = i % columns
                val cy = i / columns

                // Predictions are offsets from the grid cell, in stride units,
                // and the size comes in log-space.
                val w = exp(box4[i * 4 + 2]) * stride
                val h = exp(box4[i * 4 + 3]) * stride
                // These are the box centre. Zero offsets at stride 8 give an 8-pixel box centred
                // on the cell's corner.
                val x = (cx + box4[i * 4]) * stride
                val y = (cy + box4[i * 4 + 1]) * stride

                val points = FloatArray(10)
                for (k in 0 until 5) {
                    // The five points come as x then y, offset from the cell like the box but with
                    // no log-space size.
                    points[k * 2] = (marks[i * 10 + k * 2] + cx) * stride / box.scale
                    points[k * 2 + 1] = (marks[i * 10 + k * 2 + 1] + cy) * stride / box.scale
                }
                hits += FaceFound(
                    x = (x - w / 2) / box.scale,
                    y = (y - h / 2) / box.scale,
                    width = w / box.scale,
                    height = h / box.scale,
                    points = points,
                    score = chance,
                )
            }
        }
        // Overlaps are resolved by score first. The biggest face then comes first, and check()
        // compares only that one.
        return suppress(hits, FACE_OVERLAP, { it.score }, { floatArrayOf(it.x, it.y, it.width, it.height) })
            .sortedByDescending { it.width * it.height }
    }

    /** The face as a unit-length identity vector. */
    override fun embedding(image: ProctorImage, face: FaceFound): FloatArray {
        val input = image.alignedFace(face.points)
        val out = engine.run(ProctorModel.IDENTITY, input, intArrayOf(1, 3, IDENTITY_SIZE, IDENTITY_SIZE))
        // Only the first output is read, whatever its name.
        return out.values.first().let(::normalized)
    }

    /** People and phones, in one pass over the frame. */
    fun things(image: ProctorImage): Pair<List<ThingFound>, List<ThingFound>> {
        // Padded with 114 here, unlike the face input.
        val box = image.letterbox(OBJECTS_SIZE, 114f, true)
        val output = engine.run(ProctorModel.OBJECTS, box.tensor, intArrayOf(1, 3, OBJECTS_SIZE, OBJECTS_SIZE))
            .values.first()

        val people = ArrayList<ThingFound>()
        val phones = ArrayList<ThingFound>()

        // Each cell holds 4 box values, then objectness, then 80 class scores: 85 floats.
        val row = 5 + COCO_CLASSES
        // The cell count runs on across strides, so the output must list every stride-8 cell
        // first: 52² + 26² + 13² = 3549 cells at 416.
        var cell = 0
        for (stride in intArrayOf(8, 16, 32)) {
            val side = OBJECTS_SIZE / stride
            for (cy in 0 until side) {
                for (cx in 0 until side) {
                    val at = cell++ * row

                    // Each class score is scaled by the cell's objectness.
                    val objectness = output[at + 4]
                    val person = objectness * output[at + 5 + COCO_PERSON]
                    val phone = objectness * output[at + 5 + COCO_PHONE]

                    // One cell can yield both a person and a phone with the same box.
                    if (person < THING_SCORE && phone < THING_SCORE) continue

                    val cxp = (output[at] + cx) * stride / box.scale
                    val cyp = (output[at + 1] + cy) * stride / box.scale
                    val w = exp(output[at + 2]) * stride / box.scale
                    val h = exp(output[at + 3]) * stride / box.scale

                    if (person >= THING_SCORE) people += ThingFound(cxp - w / 2, cyp - h / 2, w, h, person)
                    if (phone >= THING_SCORE) phones += ThingFound(cxp - w / 2, cyp - h / 2, w, h, phone)
                }
            }
        }
        val overlap = { t: ThingFound -> floatArrayOf(t.x, t.y, t.width, t.height) }
        return suppress(people, THING_OVERLAP, { it.score }, overlap) to
            suppress(phones, THING_OVERLAP, { it.score }, overlap)
    }

    /* -------------------------------------------------------------------- *
     * Everything found in one frame.
     * -------------------------------------------------------------------- */

    fun check(image: ProctorImage, reference: FloatArray?): Findings {
        val faces = faces(image)
        val similarity = when {
            // With no face or no reference, similarity is null rather than a score.
            reference != null && faces.isNotEmpty() -> cosine(embedding(image, faces.first()), reference)
            else -> null
        }
        val (people, phones) = things(image)
        return Findings(
            width = image.width,
            height = image.height,
            brightness = image.brightness(),
            faces = faces,
            similarity = similarity,
            persons = people,
            phones = phones,
        )
    }

    companion object {
        const val FACES_SIZE = 640
        const val IDENTITY_SIZE = 112
        const val OBJECTS_SIZE = 416

        /** Lowest face confidence that is kept. */
        const val FACE_SCORE = 0.6f

        /** Boxes overlapping more than this are taken as the same face. */
        const val FACE_OVERLAP = 0.3f

        /** Lowest score at which a person or a phone is kept. */
        const val THING_SCORE = 0.25f
        const val THING_OVERLAP = 0.45f

        const val COCO_CLASSES = 80
        const val COCO_PERSON = 0
        const val COCO_PHONE = 67

        /** Where the five points of a face sit on the 112×112 aligned crop. */
        internal val FACE_TEMPLATE = floatArrayOf(
            38.2946f, 51.6963f,
            73.5318f, 51.5014f,
            56.0252f, 71.7366f,
            41.5493f, 92.3655f,
            70.7299f, 92.2041f,
        )

        /** Cosine similarity of two unit-length vectors. */
        fun cosine(a: FloatArray, b: FloatArray): Float {
            var sum = 0f
            // With unequal lengths, only the shared prefix counts. Nothing is divided, so both
            // inputs must already be unit length.
            for (i in 0 until minOf(a.size, b.size)) sum += a[i] * b[i]
            return sum
        }

        /** Unit length, so similarity is the angle and can be thresholded. */
        fun normalized(values: FloatArray): FloatArray {
            val length = sqrt(values.fold(0f) { s, v -> s + v * v })
            // An all-zero vector comes back as a zero copy instead of being divided by zero.
            return if (length == 0f) values.copyOf() else FloatArray(values.size) { values[it] / length }
        }

        fun mean(samples: List<FloatArray>): FloatArray {
            // Throws on an empty list, and every sample must be at least as long as the first. The
            // sum is normalized, so the result is a direction.
            val sum = FloatArray(samples.first().size)
            for (sample in samples) for (i in sum.indices) sum[i] += sample[i]
            return normalized(sum)
        }
    }
}
