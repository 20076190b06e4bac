package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.UiError

/** 申請における一過性の通知（成功確認／失敗メッセージ）。 */
data class AbsenceNotice(
    val done: AbsenceDone? = null,
    val error: UiError? = null,
)
