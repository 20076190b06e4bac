package edu.branevia.gicitc.app.feature.courses

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.CourseDetail
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

/**
 * Course detail: the cached course is observed, and a refresh from the
 * repository is started once on creation.
 */
class CourseDetailViewModel(
    private val slug: String,
    private val courses: CourseRepository,
    downloadControllers: DownloadControllerFactory,
) : CachedScreenViewModel() {
    /** Per-screen download controller bound to this view model's scope. */
    val downloads: DownloadController = downloadControllers.create(viewModelScope)

    val state: StateFlow<Loadable<CourseDetail?>> = asLoadable(courses.course(slug))

    /**
     * Runs after the property initialisers above, so [state] already exists when the first refresh
     * starts.
     */
    init {
        refresh()
    }

    fun refresh() {
        // Can also be called again later; each call goes through launchRefresh.
        launchRefresh { courses.refreshCourse(slug) }
    }
}
