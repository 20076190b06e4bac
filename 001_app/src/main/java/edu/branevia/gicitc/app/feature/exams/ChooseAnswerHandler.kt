/*
 * Adapts a two-argument callback, question id then option id, and passes both unchanged to
 * viewModel.choose.
 */
package edu.branevia.gicitc.app.feature.exams

internal class ChooseAnswerHandler(private val viewModel: ExamPaperViewModel) :
    (Long, Int) -> Unit {
    override fun invoke(questionId: Long, optionId: Int) {
        viewModel.choose(questionId, optionId)
    }
}
