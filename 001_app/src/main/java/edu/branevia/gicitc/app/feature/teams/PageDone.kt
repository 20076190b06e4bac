/*
 * Lists the confirmations for team page changes, each tied to the string resource that words it;
 * PageNotice carries one as its done value. The entries cover saving the page, sending or
 * cancelling a profile, deleting an image or project, queuing a check and releasing.
 */
package edu.branevia.gicitc.app.feature.teams

import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teams_done_profile_cancelled
import edu.branevia.gicitc.app.resources.teams_done_image_deleted
import edu.branevia.gicitc.app.resources.teams_done_page_saved
import edu.branevia.gicitc.app.resources.teams_done_profile_sent
import edu.branevia.gicitc.app.resources.teams_done_project_deleted
import edu.branevia.gicitc.app.resources.teams_done_check_queued
import edu.branevia.gicitc.app.resources.teams_done_released
import org.jetbrains.compose.resources.StringResource

/** Confirmations of page changes. */
enum class PageDone(val text: StringResource) {
    /**
     * This is separate from BoardDone.SAVED and has its own page-specific text.
     */
    SAVED(Res.string.teams_done_page_saved),
    PROFILE_SENT(Res.string.teams_done_profile_sent),
    PROFILE_CANCELLED(Res.string.teams_done_profile_cancelled),
    IMAGE_DELETED(Res.string.teams_done_image_deleted),
    PROJECT_DELETED(Res.string.teams_done_project_deleted),
    CHECK_QUEUED(Res.string.teams_done_check_queued),
    RELEASED(Res.string.teams_done_released),
}
