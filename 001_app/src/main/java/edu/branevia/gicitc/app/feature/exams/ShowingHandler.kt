package edu.branevia.gicitc.app.feature.exams

internal class ShowingHandler(private val viewModel: ExamPaperViewModel) :
    (Int) -> Unit {
    /**
     * Passes the number unchanged to viewModel.showing.
     */
    override fun invoke(number: Int) {
        viewModel.showing(number)
    }
}
