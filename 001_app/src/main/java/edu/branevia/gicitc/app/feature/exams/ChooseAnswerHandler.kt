package edu.branevia.gicitc.app.feature.exams

internal class ChooseAnswerHandler(private val viewModel: ExamPaperViewModel) :
    (Long, Int) -> Unit {
    /**
     * Passes both arguments to viewModel.choose in the same order.
     */
    override fun invoke(p1: Long, p2: Int) {
        viewModel.choose(p1, p2)
    }
}
