/*
 * Exercises the courses feature against the portal stub: the course lists, a course detail that
 * fills the chapter cache, quiz scoring, material and page downloads written under the temporary
 * app folder, and a refused download. openCourse returns only after the detail has loaded, so
 * later reads of state.value see data without another wait. Download results are checked three
 * ways: through the course's downloads helper, through DownloadsViewModel and PdfViewModel, and on
 * disk.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.ErrorMessage
import edu.branevia.gicitc.app.data.repo.ChapterPage
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.feature.courses.ChapterViewModel
import edu.branevia.gicitc.app.feature.courses.CourseDetailViewModel
import edu.branevia.gicitc.app.feature.courses.CourseListViewModel
import edu.branevia.gicitc.app.feature.courses.DownloadsViewModel
import edu.branevia.gicitc.app.feature.courses.OfflinePageViewModel
import edu.branevia.gicitc.app.feature.courses.PdfViewModel
import edu.branevia.gicitc.app.feature.courses.QuizViewModel
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

class CoursesJobTest : JobTest() {
    /**
     * Blocks until the detail data is present, so callers can read state.value.data directly.
     */
    private fun openCourse(slug: String = "net"): CourseDetailViewModel =
        koin.get<CourseDetailViewModel> { parametersOf(slug) }.also { vm -> awaitValue(vm.state) { it.data != null } }

    @Test
    fun `a student sees their courses, current term first, and the whole catalogue`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<CourseListViewModel>()
        assertEquals(listOf("net", "db", "ai"), awaitValue(vm.mine) { !it.data.isNullOrEmpty() }.data!!.map { it.course.slug })
        assertEquals(listOf("net", "db", "ai"), awaitValue(vm.catalogue) { !it.data.isNullOrEmpty() }.data!!.map { it.slug })
    }

    @Test
    fun `opening a course caches its chapters for the chapter page`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // Opening the course is what puts its chapters in the cache, so the chapter view model can
        // find chapter 2 without its own course load.
        assertEquals(11L, openCourse().state.value.data!!.myOfferingId)
        val chapter = koin.get<ChapterViewModel> { parametersOf("net", 2) }
        assertEquals("IP addressing", awaitValue(chapter.chapter) { it != null }!!.titleEn)
    }

    @Test
    fun `a student takes the chapter quiz and sees the score`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<QuizViewModel> { parametersOf("net", 1) }
        val quiz = awaitValue(vm.state) { it.data != null }.data!!
        // Questions marked teacher-only are left out of a student's quiz.
        assertTrue(quiz.questions.none { it.teacherOnly })
        vm.pick(quiz.questions[0], 0, 1)
        vm.pick(quiz.questions[1], 1, 0)
        vm.pick(quiz.questions[2], 2, 0)
        vm.check()
        // score is a function of the quiz and the picks alone, so it can be checked straight from
        // the picks flow after check.
        assertEquals(1, QuizViewModel.score(quiz, vm.picks.value))
    }

    @Test
    fun `a material downloads, shows in Downloads, opens and is deleted, a saved page opens offline`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val course = openCourse()
        var opened: String? = null
        // The callback records the id of the item the app opens once the file is saved.
        course.downloads.downloadMaterial("net", course.state.value.data!!.materials.first { it.id == 1L }) { opened = it }
        // The progress map empties when no download is running any more, which marks this one as
        // finished.
        awaitValue(course.downloads.progress) { it.isEmpty() }
        assertEquals(DownloadRepository.materialId(1), opened)
        val downloads = koin.get<DownloadsViewModel>()
        val item = awaitValue(downloads.items) { !it.isNullOrEmpty() }!!.single()
        // The PDF view model resolves the downloaded item to the same local file that Downloads
        // lists.
        assertEquals(item.localPath, awaitValue(koin.get<PdfViewModel> { parametersOf(item.id) }.item) { !it.loading }.value?.localPath)

        val chapter = koin.get<ChapterViewModel> { parametersOf("net", 1) }
        chapter.downloads.downloadPage("net", awaitValue(chapter.chapter) { it != null }!!, ChapterPage.SLIDES)
        val pageId = DownloadRepository.pageId("net", 1, ChapterPage.SLIDES)
        // isDownloaded gives a flow per page id, which turns true once the page is saved.
        awaitValue(chapter.downloads.isDownloaded(pageId)) { it }
        val page = awaitValue(koin.get<OfflinePageViewModel> { parametersOf(pageId) }.state) { !it.loading }
        // The saved page refers to its stylesheet by a relative path. The next line checks that
        // this file was written beside the page.
        assertTrue(File(page.item!!.localPath).readText().contains("offline-assets/bootstrap/bootstrap.min.css"))
        assertTrue(File(File(page.item!!.localPath).parentFile, "offline-assets/bootstrap/bootstrap.min.css").readText().contains("Bootstrap  v5.3.3"))

        downloads.delete(item.id)
        // The deleted item must leave the list before the test looks for the file.
        awaitValue(downloads.items) { list -> list!!.none { it.id == item.id } }
        assertTrue(!File(item.localPath).exists())
    }

    @Test
    fun `a download the portal refuses shows its error and leaves nothing behind`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val course = openCourse()
        // The portal refuses material 2, and the error surfaces on the downloads helper rather
        // than through the callback.
        course.downloads.downloadMaterial("net", course.state.value.data!!.materials.first { it.id == 2L }) {}
        assertEquals(ErrorMessage.FORBIDDEN, awaitValue(course.downloads.error) { it != null }!!.message)
        // The wait skips the initial null, so an empty list shows that nothing was recorded.
        assertEquals(emptyList(), awaitValue(koin.get<DownloadsViewModel>().items) { it != null })
    }
}
