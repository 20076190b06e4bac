package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.InstantIsoSerializer
import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.platform.InMemorySecureStore
import edu.branevia.gicitc.app.platform.SecureStore
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.serialization.Serializable

/**
 * Secure state carried across the exam lifecycle: the enrolled **face embedding**
 * (saved once, used for later preflights) and an in-flight attempt's **photos**,
 * cached so a crash or dropped upload never loses proctoring evidence.
 */
class ExamProctorStore(
    private val secure: SecureStore = InMemorySecureStore(),
    private val clock: Clock = Clock.System,
) {

    // ── Enrolled face ────────────────────────────────────────────────────────────────

    @Serializable
    private data class Face(
        val examId: Long,
        @Serializable(with = InstantIsoSerializer::class) val at: Instant,
        val values: List<Float>,
    )

    /** Saves the candidate's face embedding — the reference every preflight compares to. */
    fun saveFace(examId: Long, values: FloatArray) {
        secure.put(
            KEY_FACE,
            AppJson.encodeToString(Face.serializer(), Face(examId, clock.now(), values.toList())),
        )
    }

    /**
     * The saved face embedding, or null when there is none, when [examId] doesn't match,
     * or when it is older than [FACE_KEPT].
     */
    fun face(examId: Long): FloatArray? {
        // An entry that fails to decode counts as no face instead of throwing.
        val saved = secure.get(KEY_FACE)
            ?.let { runCatching { AppJson.decodeFromString(Face.serializer(), it) }.getOrNull() }
            ?: return null
        // The bound is inclusive, so a face saved exactly 24 hours ago still matches.
        return if (saved.examId == examId && clock.now() - saved.at <= FACE_KEPT) {
            saved.values.toFloatArray()
        } else {
            null
        }
    }

    /**
     * Forgets the saved face. With [examId], only when a still-valid face is saved for
     * that exam. Without [examId], wipes it unconditionally.
     */
    fun forgetFace(examId: Long? = null) {
        // A face saved for another exam, or an expired one, is left in place.
        if (examId == null || face(examId) != null) {
            secure.remove(KEY_FACE)
        }
    }

    // ── Attempt photos ───────────────────────────────────────────────────────────────

    /** Caches one photo under a stable [name] so it survives a crash before its upload. */
    fun putPhoto(name: String, photo: ByteArray) {
        // Reusing a name overwrites the photo, and the name set still holds it once.
        secure.put(KEY_PHOTO + name, Base64.encode(photo))
        // Track the name so cleanUp() can find it without scanning the whole store.
        secure.put(KEY_PHOTOS, (photoNames() + name).joinToString(","))
    }

    /**
     * Null for a missing entry or for text that isn't valid Base64.
     */
    fun photo(name: String): ByteArray? = secure.get(KEY_PHOTO + name)?.let { runCatching { Base64.decode(it) }.getOrNull() }

    fun removePhoto(name: String) {
        secure.remove(KEY_PHOTO + name)
        secure.put(KEY_PHOTOS, (photoNames() - name).joinToString(","))
    }

    /** Every cached photo name. */
    fun photoNames(): Set<String> =
        secure.get(KEY_PHOTOS).orEmpty().split(',').filter { it.isNotBlank() }.toSet()

    /**
     * Drops an unreadable or expired face, and every cached photo whose name is not in [waiting].
     */
    fun cleanUp(waiting: Set<String>) {
        // Drop a saved face that is unreadable or older than FACE_KEPT.
        val saved = secure.get(KEY_FACE)?.let { runCatching { AppJson.decodeFromString(Face.serializer(), it) }.getOrNull() }
        // Checking the raw entry too means an unreadable face is dropped, and an absent one is not
        // removed again.
        if (secure.get(KEY_FACE) != null && (saved == null || clock.now() - saved.at > FACE_KEPT)) {
            secure.remove(KEY_FACE)
        }

        (photoNames() - waiting).forEach(::removePhoto)
    }

    /** Forgets the saved face and every cached photo. */
    fun clear() {
        secure.remove(KEY_FACE)
        // Photos go first because their names are read from the index removed next.
        photoNames().forEach { secure.remove(KEY_PHOTO + it) }
        secure.remove(KEY_PHOTOS)
    }

    companion object {
        const val KEY_FACE = "exam.face"
        const val KEY_PHOTOS = "exam.photos"
        const val KEY_PHOTO = "exam.photo."

        /** How long a saved face reference stays usable. */
        val FACE_KEPT: Duration = 24.toDuration(DurationUnit.HOURS)
    }
}
