package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto

/** Maps an item index of the session list to the content type of the session at that index. */
class SessionContentTypeLookup(
    private val contentType: (SessionDto) -> Any?,
    private val items: List<SessionDto>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
