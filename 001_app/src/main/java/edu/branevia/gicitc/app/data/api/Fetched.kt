package edu.branevia.gicitc.app.data.api

/** A conditional read's outcome: either unchanged, or a new value with its ETag. */
sealed interface Fetched<out T> {
    /**
     * Typed as Nothing, so via out-variance it fits any Fetched<T>.
     */
    data object NotModified : Fetched<Nothing>
    data class Changed<T>(val value: T, val etag: String?) : Fetched<T>
}
