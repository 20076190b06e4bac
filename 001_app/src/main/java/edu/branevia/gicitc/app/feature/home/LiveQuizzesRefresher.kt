package edu.branevia.gicitc.app.feature.home

import java.util.concurrent.CancellationException

/**
 * Refreshes the live quizzes feed. Cancellation rethrows;
 * on failure the previous value is kept.
 */
internal class LiveQuizzesRefresher(private val model: HomeViewModel) {

    suspend fun refresh() {
        try {
            model.liveQuizzes.value = model.api.myLiveQuizzes()
        } catch (ce: CancellationException) {
            // Rethrown so a cancelled refresh stops instead of being swallowed by the catch below.
            throw ce
        } catch (_: Exception) {
        }
    }
}
