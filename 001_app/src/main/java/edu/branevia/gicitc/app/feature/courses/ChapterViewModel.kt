package edu.branevia.gicitc.app.feature.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.Chapter
import edu.branevia.gicitc.app.data.repo.CourseRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** One chapter of a course, observed from the repository. */
class ChapterViewModel(
    slug: String,
    number: Int,
    courses: CourseRepository,
    downloadControllers: DownloadControllerFactory,
) : ViewModel() {
    /** Per-screen download controller bound to this view model's scope. */
    val downloads: DownloadController = downloadControllers.create(viewModelScope)

    /**
     * Null until the repository first emits. The upstream stays subscribed for 5 s after the last
     * collector leaves, so a brief gap in collection does not restart it.
     */
    val chapter: StateFlow<Chapter?> =
        courses.chapter(slug, number)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
