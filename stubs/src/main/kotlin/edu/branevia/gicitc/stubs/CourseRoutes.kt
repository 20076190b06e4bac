// The portal stand-in, courses area: the catalogue, my courses, one course with its
// chapters and materials, chapter pages (HTML with ETag), chapter quizzes and file downloads.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.CourseCard
import edu.branevia.gicitc.app.data.api.CourseDetail
import edu.branevia.gicitc.app.data.api.CourseRole
import edu.branevia.gicitc.app.data.api.MyCourse
import edu.branevia.gicitc.app.data.api.Quiz
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable

/**
 * The seed under "courses"; materials with visibility "TEACHERS" are refused to students. Who teaches
 * and attends a course is the classes area's: an offering there names its course by code.
 */
@Serializable
private class CourseSeed(
    val courses: List<CourseDetail> = emptyList(),
    val quizzes: List<Quiz> = emptyList(),
)

private fun PortalState.courseData(): CourseSeed = area("courses") { seed("courses", CourseSeed.serializer()) ?: CourseSeed() }

/** The catalogue, which search reads too. */
internal fun PortalState.catalogue(): List<CourseDetail> = courseData().courses

/** [userId]'s offering of [course] in the classes area and their role in it: its teacher or one of its students. */
private fun PortalState.membership(userId: Long?, course: CourseDetail): Pair<SeedOffering, CourseRole>? = inClasses {
    offerings.values.filter { it.courseCode == course.code }.firstNotNullOfOrNull { o ->
        when (userId) {
            o.teacherId -> o to CourseRole.TEACHER
            in o.students -> o to CourseRole.STUDENT
            else -> null
        }
    }
}

/**
 * The caller when the request carries a bearer token, else null: course content is public, but
 * answers the signed-in caller's role in it. A dead token is a 401, so the app refreshes it.
 */
internal fun ApplicationCall.optionalCaller(state: PortalState): Long? =
    bearerToken()?.let { (state.grant(it) ?: throw sessionExpired()).userId }

private fun CourseDetail.card() =
    CourseCard(id, code, slug, titleEn, titleKm, credits, creditsExact, yearLevel, semester, tags, coverUrl, chapters.size)

/** The file every PDF route sends: a one-page PDF of the stand-in's own. */
private val samplePdf: ByteArray by lazy {
    requireNotNull(PortalStub::class.java.getResource("/files/sample.pdf")) { "files/sample.pdf is missing" }.readBytes()
}

/** A chapter page as the site renders it; the CDN stylesheet is what the app swaps for its offline copy. */
private fun pageHtml(course: CourseDetail, number: Int, page: String, title: String) = """
    <!doctype html>
    <html><head><meta charset="utf-8"><title>$title</title>
    <link rel="stylesheet" href="https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/css/bootstrap.min.css" crossorigin="anonymous">
    </head><body class="container">
    <h1>${course.code} · $number. $title</h1>
    <p>${if (page == "lab") "Lab exercise: work through the steps below." else "Lecture slides for this chapter."}</p>
    <ol><li>Read the chapter.</li><li>Try the examples.</li><li>Take the quiz.</li></ol>
    <p><a href="../${if (page == "lab") "slides" else "lab"}">${if (page == "lab") "Slides" else "Lab"}</a></p>
    </body></html>
""".trimIndent()

fun Route.courseRoutes(state: PortalState) {
    get("courses") { call.respond(state.courseData().courses.map { it.card() }) }

    route("courses/{slug}/chapters/{n}") {
        get("quiz") {
            val (course, number) = call.chapterOf(state)
            val staff = call.roleIn(state, course)?.let { it != CourseRole.STUDENT } == true
            val quiz = state.courseData().quizzes.firstOrNull { it.courseSlug == course.slug && it.chapterNumber == number }
                ?: throw notFound("This chapter has no quiz")
            // Students never receive teacher-only questions, nor the answers of a quiz that hides them.
            call.respond(
                quiz.copy(questions = quiz.questions.filter { staff || !it.teacherOnly }.map { q ->
                    if (quiz.answersIncluded) q else q.copy(options = q.options.map { it.copy(correct = null) })
                }),
            )
        }
        get("pdf") {
            val (course, number) = call.chapterOf(state)
            if (course.chapters.first { it.number == number }.pdfUrl == null) throw notFound("This chapter has no PDF")
            call.respondBytes(samplePdf, ContentType.Application.Pdf)
        }
        get("{page}") {
            val (course, number) = call.chapterOf(state)
            val page = call.parameters["page"]
            val chapter = course.chapters.first { it.number == number }
            val url = when (page) {
                "slides" -> chapter.slidesUrl
                "lab" -> chapter.labUrl
                else -> null
            }
            if (page == null || url == null) throw notFound("This chapter has no such page")
            call.respondWithETag(pageHtml(course, number, page, chapter.titleEn), ContentType.Text.Html.withParameter("charset", "utf-8"))
        }
    }

    get("materials/{id}/download") {
        val id = call.parameters["id"]?.toLongOrNull()
        val (course, material) = state.courseData().courses.firstNotNullOfOrNull { c -> c.materials.firstOrNull { it.id == id }?.let { c to it } }
            ?: throw notFound("No such file")
        val role = call.roleIn(state, course)
        if (material.visibility == "TEACHERS" && (role == null || role == CourseRole.STUDENT)) {
            throw problem(HttpStatusCode.Forbidden, "This file is for the course's teachers only")
        }
        call.respondBytes(samplePdf, ContentType.parse(material.contentType ?: "application/pdf"))
    }

    // A signed-out caller may open a course too; it simply holds no role in it.
    get("me/courses/{slug}") {
        val course = state.courseData().courses.firstOrNull { it.slug == call.parameters["slug"] } ?: throw notFound("No such course")
        val userId = call.optionalCaller(state)
        val mine = state.membership(userId, course)
        call.respond(course.copy(chapterCount = course.chapters.size, myRole = mine?.second, myOfferingId = mine?.first?.id))
    }

    signedIn(state) {
        get("me/courses") {
            val termName = state.inClasses { seed.termName }
            call.respond(state.catalogue().mapNotNull { c ->
                state.membership(call.caller.userId, c)?.let { (o, role) -> MyCourse(o.id, role, o.groupName, termName, currentTerm = true, c.card()) }
            })
        }
    }
}

/** The course and chapter number a chapter route names; 404 when either is unknown. */
private fun ApplicationCall.chapterOf(state: PortalState): Pair<CourseDetail, Int> {
    val course = state.courseData().courses.firstOrNull { it.slug == parameters["slug"] } ?: throw notFound("No such course")
    val number = parameters["n"]?.toIntOrNull()?.takeIf { n -> course.chapters.any { it.number == n } } ?: throw notFound("No such chapter")
    return course to number
}

private fun ApplicationCall.roleIn(state: PortalState, course: CourseDetail): CourseRole? =
    state.membership(optionalCaller(state) ?: return null, course)?.second
