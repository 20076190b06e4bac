package edu.branevia.gicitc.app.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * A suspend-safe [runCatching]. Kotlin's stdlib version catches [Throwable], which
 * would wrap a [CancellationException] into a `Result.failure` and silently swallow a
 * coroutine cancellation, breaking structured concurrency. This rethrows
 * cancellation and captures only real errors, so it is the catcher to use inside any
 * `suspend` block.
 */
inline fun <T> runSuspendCatching(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (error: Exception) {
    // Only Exception is caught, so an Error such as OutOfMemoryError still propagates.
    Result.failure(error)
}

/**
 * Runs all [tasks] concurrently and, once all have settled, rethrows the first failure if
 * any. A failing task does not cancel the others.
 */
suspend fun runAllInParallel(vararg tasks: suspend () -> Unit) {
    // Each task's failure becomes a value, so no async fails and the siblings keep running. The
    // first failure in argument order is rethrown, not the earliest in time, and the rest are
    // dropped.
    coroutineScope { val failures = tasks.map { task -> async { runSuspendCatching { task() }.exceptionOrNull() } }.awaitAll(); failures.filterNotNull().firstOrNull()?.let { throw it } }
}
