package edu.branevia.gicitc.app.data.repo

/**
 * @param pendingOnly true selects the pending requests, false the latest ones.
 * @param all true adds the ".all" suffix to the cache key.
 */
data class DecisionFilter(
    val pendingOnly: Boolean = true,
    val all: Boolean = false,
) {
    /**
     * Defaults give "teach.absence-requests.pending"; pendingOnly=false, all=true gives
     * "teach.absence-requests.latest.all".
     */
    val key: String get() =
        "teach.absence-requests." + (if (pendingOnly) "pending" else "latest") +
            if (all) ".all" else ""
}
