package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * 開講クラスの授業コマ1件分の情報（曜日・時刻・教室・実施週）。
 */
@Serializable
data class TeachingSlot(
    val slotId: Long,
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String = "",
    val termName: String = "",
    val dayOfWeek: Int,
    val startTime: String,
    val endTime: String,
    val room: String? = null,
    val weeks: SlotWeeks = SlotWeeks.ALL,
)
