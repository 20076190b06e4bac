package edu.branevia.gicitc.app.feature.exams

internal class ShowingHandler(private val viewModel: ExamPaperViewModel) :
    (Int) -> Unit {
    /**
     * Passes the index unchanged to viewModel.showing.
     */
    override fun invoke(p1: Int) {
        viewModel.showing(p1)
    }
}
