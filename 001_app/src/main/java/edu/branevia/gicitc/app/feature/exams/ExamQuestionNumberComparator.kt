/*
 * Orders exam questions by ascending number, comparing each question's number with compareValues.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.ExamQuestion

internal class ExamQuestionNumberComparator : Comparator<ExamQuestion> {
    override fun compare(a: ExamQuestion, b: ExamQuestion): Int = compareValues(a.number, b.number)
}
