package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.api.QuestionType
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.course_chapter_quiz
import edu.branevia.gicitc.app.resources.quiz_again
import edu.branevia.gicitc.app.resources.quiz_check
import edu.branevia.gicitc.app.resources.quiz_correct
import edu.branevia.gicitc.app.resources.quiz_empty
import edu.branevia.gicitc.app.resources.quiz_score
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * A chapter quiz: pick answers, then check them. The correct marks and the score only show when
 * the quiz carries its answers.
 */
@Composable
fun QuizScreen(slug: String, number: Int, onBack: () -> Unit) {
    val viewModel = koinViewModel<QuizViewModel> { parametersOf(slug, number) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val picks by viewModel.picks.collectAsStateWithLifecycle()
    val checked by viewModel.checked.collectAsStateWithLifecycle()
    AppScaffold(title = state.data?.title?.ifBlank { null } ?: stringResource(Res.string.course_chapter_quiz), onBack = onBack) { padding ->
        LoadableContent(state, viewModel::refresh, Modifier.padding(padding)) { quiz ->
            LazyColumn {
                if (quiz.questions.isEmpty()) item { Text(stringResource(Res.string.quiz_empty), Modifier.padding(16.dp)) }
                itemsIndexed(quiz.questions) { index, question ->
                    Text("${index + 1}. ${question.text}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
                    question.options.forEachIndexed { o, option ->
                        val picked = o in picks[index].orEmpty()
                        Row(
                            Modifier.clickable(enabled = !checked) { viewModel.pick(question, index, o) }.padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (question.type == QuestionType.MULTIPLE) Checkbox(picked, null) else RadioButton(picked, null)
                            Text(option.text, Modifier.weight(1f))
                            if (checked && option.correct == true) {
                                Icon(Icons.Filled.Check, stringResource(Res.string.quiz_correct), tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
                item {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        val score = QuizViewModel.score(quiz, picks)
                        if (checked && score != null) {
                            Text(stringResource(Res.string.quiz_score, score, quiz.questions.size), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        }
                        if (checked) OutlinedButton(onClick = viewModel::reset) { Text(stringResource(Res.string.quiz_again)) }
                        else Button(onClick = viewModel::check, enabled = quiz.questions.isNotEmpty()) { Text(stringResource(Res.string.quiz_check)) }
                    }
                }
            }
        }
    }
}
