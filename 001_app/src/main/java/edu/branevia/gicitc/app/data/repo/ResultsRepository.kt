package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.api.MyScores
import edu.branevia.gicitc.app.data.api.ResultTerm
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer

/**
 * Repository for the student's results, saved scores and result terms.
 * Data is fetched from the API and stored in the [CacheStore], keyed per
 * term; a null term maps to the "current" document.
 */
class ResultsRepository(private val api: GicitcApi, private val cache: CacheStore) {

    /**
     * Observe the cached results snapshot. Pass null for [termId] to observe
     * the current snapshot rather than a term-scoped one.
     */
    fun results(termId: Long? = null): Flow<Cached<MyResults>?> =
        cache.document(key(termId), MyResults.serializer())

    suspend fun refresh(termId: Long? = null) {
        // The fetch runs before putDocument is called, so if it throws, the cached snapshot is
        // left as it was.
        cache.putDocument(key(termId), MyResults.serializer(), api.myResults(termId))
    }

    /**
     * Cached quiz-score details, keyed per term in the same way as [results].
     */
    fun scores(termId: Long? = null): Flow<Cached<MyScores>?> =
        cache.document(scoresKey(termId), MyScores.serializer())

    /**
     * Uses the scores key namespace, so refreshing scores never overwrites a results snapshot.
     */
    suspend fun refreshScores(termId: Long? = null) {
        cache.putDocument(scoresKey(termId), MyScores.serializer(), api.myScores(termId))
    }

    fun terms(): Flow<Cached<List<ResultTerm>>?> =
        cache.documentList(KEY_TERMS, ResultTerm.serializer())

    suspend fun refreshTerms() {
        // Written as a whole list under the same key that terms() reads from, replacing the
        // previous list.
        cache.putDocument(KEY_TERMS, ListSerializer(ResultTerm.serializer()), api.resultTerms())
    }

    companion object {
        const val KEY_CURRENT = "me.results"
        const val KEY_TERMS = "me.results.terms"
        const val KEY_SCORES = "me.scores"
        /**
         * A term id renders as digits, so term keys such as "me.results.42" never match KEY_TERMS.
         */
        fun key(termId: Long?) = if (termId == null) KEY_CURRENT else "$KEY_CURRENT.$termId"
        // Kept on a separate key namespace from the results snapshot above.
        fun scoresKey(termId: Long?) = if (termId == null) KEY_SCORES else "$KEY_SCORES.$termId"
    }
}
