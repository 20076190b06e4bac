/*
 * Lists the outcomes of board actions, each tied to the string resource that words it; BoardNotice
 * carries one as its done value. The entries cover swapping, moving, choosing a representative,
 * picking, saving, and approving or declining both requests and profiles, and text is the only
 * data each holds.
 */
package edu.branevia.gicitc.app.feature.teams

import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teams_done_approved
import edu.branevia.gicitc.app.resources.teams_done_declined
import edu.branevia.gicitc.app.resources.teams_done_moved
import edu.branevia.gicitc.app.resources.teams_done_picked
import edu.branevia.gicitc.app.resources.teams_done_profile_approved
import edu.branevia.gicitc.app.resources.teams_done_profile_declined
import edu.branevia.gicitc.app.resources.teams_done_representative
import edu.branevia.gicitc.app.resources.teams_done_saved
import edu.branevia.gicitc.app.resources.teams_done_swapped
import org.jetbrains.compose.resources.StringResource

/** Action outcomes. */
enum class BoardDone(val text: StringResource) {
    SWAPPED(Res.string.teams_done_swapped),
    MOVED(Res.string.teams_done_moved),
    REPRESENTATIVE(Res.string.teams_done_representative),
    PICKED(Res.string.teams_done_picked),
    SAVED(Res.string.teams_done_saved),
    APPROVED(Res.string.teams_done_approved),
    DECLINED(Res.string.teams_done_declined),
    /**
     * Profile approvals and declines have their own entries, separate from APPROVED and DECLINED.
     */
    PROFILE_APPROVED(Res.string.teams_done_profile_approved),
    PROFILE_DECLINED(Res.string.teams_done_profile_declined),
}
