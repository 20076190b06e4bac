package edu.branevia.gicitc.app.feature.courses

import edu.branevia.gicitc.app.data.api.CourseRole
import edu.branevia.gicitc.app.data.api.Question
import edu.branevia.gicitc.app.data.api.QuestionType
import edu.branevia.gicitc.app.data.api.Quiz
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * One chapter quiz. The quiz is not cached, so it lives only in this view model; the picks are
 * kept per question index as the set of chosen option indices.
 */
class QuizViewModel(
    private val slug: String,
    private val number: Int,
    private val courses: CourseRepository,
) : CachedScreenViewModel() {
    private val quiz = MutableStateFlow<Cached<Quiz>?>(null)
    val state: StateFlow<Loadable<Quiz>> = asLoadable(quiz)

    private val _picks = MutableStateFlow<Map<Int, Set<Int>>>(emptyMap())
    val picks: StateFlow<Map<Int, Set<Int>>> = _picks.asStateFlow()

    /** True once the answers have been checked; the marks and score show from then on. */
    private val _checked = MutableStateFlow(false)
    val checked: StateFlow<Boolean> = _checked.asStateFlow()

    init {
        refresh()
    }

    /** Teacher-only questions are dropped unless the cached course says you teach or assist in it. */
    fun refresh() = launchRefresh {
        val fetched = courses.quiz(slug, number)
        val staff = courses.course(slug).first()?.data?.myRole.let { it != null && it != CourseRole.STUDENT }
        quiz.value = Cached(if (staff) fetched else fetched.copy(questions = fetched.questions.filterNot { it.teacherOnly }), Clock.System.now())
    }

    /** A multiple-choice question toggles the option; the others keep only the last pick. */
    fun pick(question: Question, index: Int, option: Int) {
        if (_checked.value) return
        _picks.update { picks ->
            val now = picks[index].orEmpty()
            picks + (index to when (question.type) {
                QuestionType.MULTIPLE -> if (option in now) now - option else now + option
                QuestionType.SINGLE, QuestionType.TRUE_FALSE -> setOf(option)
            })
        }
    }

    fun check() {
        _checked.value = true
    }

    fun reset() {
        _picks.value = emptyMap()
        _checked.value = false
    }

    companion object {
        /** A question counts as right when exactly its correct options were picked. */
        fun isRight(question: Question, picked: Set<Int>): Boolean =
            question.options.indices.filter { question.options[it].correct == true }.toSet() == picked

        /** Right answers out of the questions shown, or null when the quiz carries no answers. */
        fun score(quiz: Quiz, picks: Map<Int, Set<Int>>): Int? =
            if (!quiz.answersIncluded) null
            else quiz.questions.withIndex().count { (i, q) -> isRight(q, picks[i].orEmpty()) }
    }
}
