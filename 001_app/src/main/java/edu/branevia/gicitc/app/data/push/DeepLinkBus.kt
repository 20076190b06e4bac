package edu.branevia.gicitc.app.data.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a deep link opened from a notification until the shell acts on it and
 * calls [consumed]. Each link carries the [Pending.notificationId] and the
 * [Pending.category] it was opened with.
 */
class DeepLinkBus {
    data class Pending(
        val link: String,
        /** Id of the notification the link came from, if any. */
        val notificationId: Long? = null,
        /** The notification's category; `null` = unknown. */
        val category: String? = null,
    )

    private val _pending = MutableStateFlow<Pending?>(null)
    val pending: StateFlow<Pending?> = _pending.asStateFlow()

    /** Queue a deep link to open. Blank links are ignored. A blank/absent
     *  [category] is stored as `null` (unknown). */
    fun open(link: String, notificationId: Long? = null, category: String? = null) {
        /**
         * Only one link is held; opening another before consumed() replaces the unread one.
         * Re-opening an identical pending link emits nothing, since StateFlow skips equal values.
         */
        if (link.isBlank()) return
        _pending.value = Pending(link, notificationId, category.takeUnless { it.isNullOrBlank() })
    }

    /** Clear the queue once the shell has acted on (or skipped) it. */
    fun consumed() {
        // Resetting to null lets the same link be opened again later.
        _pending.value = null
    }
}
