package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto

/** Maps an item index of the session list to the key of the session at that index. */
class SessionKeyLookup(
    private val key: (SessionDto) -> Any,
    private val items: List<SessionDto>,
) : (Int) -> Any {
    /**
     * Calls key afresh on each lookup; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
