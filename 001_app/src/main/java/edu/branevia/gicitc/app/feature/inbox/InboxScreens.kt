/*
 * Builds the Compose screens for the inbox: a two-tab list of announcements and notifications, one
 * announcement's detail page, and the notification preferences list. Each screen gets its view
 * model from Koin and reads its StateFlows with collectAsStateWithLifecycle, so collection pauses
 * while the lifecycle is below started. Taps either go back into the view model (refresh, load
 * more, mark read, change a preference) or go out through the navigation lambdas and link handlers
 * the caller provides. The list screens pass each loaded state to LoadableContent and a
 * LazyColumn. A "load more" row is added at the end while the view model reports further pages.
 */
package edu.branevia.gicitc.app.feature.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.Announcement
import edu.branevia.gicitc.app.data.api.AppNotification
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.announcements_title
import edu.branevia.gicitc.app.resources.empty_announcements
import edu.branevia.gicitc.app.resources.empty_announcements_detail
import edu.branevia.gicitc.app.resources.empty_notifications
import edu.branevia.gicitc.app.resources.empty_notifications_detail
import edu.branevia.gicitc.app.resources.inbox_title
import edu.branevia.gicitc.app.resources.load_more
import edu.branevia.gicitc.app.resources.mark_all_read
import edu.branevia.gicitc.app.resources.notification_preferences
import edu.branevia.gicitc.app.resources.open_link
import edu.branevia.gicitc.app.resources.pinned
import edu.branevia.gicitc.app.resources.unread
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.EmptyPage
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.HtmlText
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.LocalLinkHandler
import edu.branevia.gicitc.app.ui.common.LocalNotificationLinkHandler
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.errorText
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Tab index 0 shows announcements and 1 shows notifications. Signed-out users get no tab row and
 * no actions, and tab starts at 0 for them, so they can only see announcements.
 */
@Composable
fun InboxScreen(
    initialNotifications: Boolean,
    onBack: (() -> Unit)?,
    onAnnouncement: (Long) -> Unit,
    onPreferences: () -> Unit,
) {
    val viewModel = koinViewModel<InboxViewModel>()
    val unread by viewModel.unread.collectAsStateWithLifecycle()
    // The notifications tab is only available to signed-in users.
    var tab by rememberSaveable {
        // Example: initialNotifications true with signedIn false gives 0, not 1. rememberSaveable
        // runs this initializer only when no saved value exists, so after a configuration change
        // the user's chosen tab is restored and this is not evaluated again.
        mutableIntStateOf(if (initialNotifications && viewModel.signedIn) 1 else 0)
    }
    // CompositionLocal values can only be read during composition, not inside the plain onClick
    // lambda of a row, so the handler is captured here and used later.
    val openNotification = LocalNotificationLinkHandler.current

    AppScaffold(
        title = stringResource(Res.string.inbox_title),
        onBack = onBack,
        actions = {
            if (viewModel.signedIn) {
                // Mark-all-read only makes sense for notifications, so the action appears only
                // while that tab is selected.
                if (tab == 1) {
                    IconButton(onClick = viewModel::markAllRead) {
                        Icon(Icons.Filled.DoneAll, contentDescription = stringResource(Res.string.mark_all_read))
                    }
                }
                IconButton(onClick = onPreferences) {
                    Icon(Icons.Filled.Settings, contentDescription = stringResource(Res.string.notification_preferences))
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            if (viewModel.signedIn) {
                PrimaryTabRow(selectedTabIndex = tab) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(Res.string.announcements_title)) })
                    // The badge shows the unread count formatted for the app language and is left
                    // out entirely when the count is zero.
                    Tab(
                        selected = tab == 1,
                        onClick = { tab = 1 },
                        text = {
                            BadgedBox(badge = {
                                if (unread > 0) Badge { Text(DateFormats.number(unread, LocalAppLanguage.current)) }
                            }) { Text(stringResource(Res.string.inbox_title)) }
                        },
                    )
                }
            }
            // The flows are collected inside each branch, so only the visible tab's flows are
            // collected. Switching tabs removes the other branch from composition and stops its
            // collection.
            if (tab == 0) {
                val announcements by viewModel.announcements.collectAsStateWithLifecycle()
                val moreAnnouncements by viewModel.moreAnnouncements.collectAsStateWithLifecycle()
                // viewModel::refresh is passed both here and to statusHeader, so the status rows
                // above the list can trigger the same reload.
                LoadableContent(announcements, viewModel::refresh) { list ->
                    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                        statusHeader(
                            announcements,
                            viewModel::refresh
                        )
                        // An empty list still gets its status header, and this single item takes
                        // the place of the rows. The LazyColumn already scrolls, so the page is
                        // told not to scroll itself.
                        if (list.isEmpty()) {
                            item {
                                EmptyPage(
                                    title = stringResource(Res.string.empty_announcements),
                                    detail = stringResource(Res.string.empty_announcements_detail),
                                    scrollable = false,
                                )
                            }
                        }
                        // Ids serve as lazy list keys, and Compose rejects duplicate keys, so each
                        // id must appear only once in the list.
                        items(list, key = { it.id }) { announcement ->
                            AnnouncementRow(announcement, onClick = { onAnnouncement(announcement.id) })
                        }
                        // The load-more button is always the last item and is shown only while the
                        // view model says more announcements exist.
                        if (moreAnnouncements) {
                            item { LoadMore(viewModel::loadMoreAnnouncements) }
                        }
                    }
                }
            } else {
                // These notification flows follow the same pattern as the announcement branch,
                // with their own paging flag and load-more call.
                val notifications by viewModel.notifications.collectAsStateWithLifecycle()
                val moreNotifications by viewModel.moreNotifications.collectAsStateWithLifecycle()
                LoadableContent(notifications, viewModel::refresh) { list ->
                    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                        statusHeader(
                            notifications,
                            viewModel::refresh
                        )
                        if (list.isEmpty()) {
                            item {
                                EmptyPage(
                                    title = stringResource(Res.string.empty_notifications),
                                    detail = stringResource(Res.string.empty_notifications_detail),
                                    scrollable = false,
                                )
                            }
                        }
                        // A tap marks the notification read, then follows its link with its category.
                        items(list, key = { it.id }) { notification ->
                            NotificationRow(notification, onClick = {
                                viewModel.markRead(notification)
                                notification.link?.let { openNotification(it, notification.category) }
                            })
                        }
                        // This row shows only while the view model reports more notifications and
                        // calls loadMoreNotifications when tapped.
                        if (moreNotifications) {
                            item { LoadMore(viewModel::loadMoreNotifications) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders a full-width row with a centred text button that triggers the next page load passed in
 * by the caller.
 */
@Composable
private fun LoadMore(onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        TextButton(onClick = onClick) { Text(stringResource(Res.string.load_more)) }
    }
}

/**
 * A missing bodyText still produces a supporting slot, holding an empty string, so every
 * announcement row has the same layout. The text is cut at two lines. A pin icon fills the leading
 * slot only for pinned announcements, and null leaves that slot out.
 */
@Composable
private fun AnnouncementRow(announcement: Announcement, onClick: () -> Unit) {
    val language = LocalAppLanguage.current
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(announcement.title) },
        overlineContent = { Text(DateFormats.dateTime(announcement.publishedAt, language)) },
        supportingContent = { Text(announcement.bodyText ?: "", maxLines = 2) },
        leadingContent = if (announcement.pinned) {
            { Icon(Icons.Filled.PushPin, contentDescription = stringResource(Res.string.pinned), modifier = Modifier.size(18.dp)) }
        } else {
            null
        },
    )
}

/**
 * Read state drives two cues: unread titles are bold and get a small dot in the leading slot. When
 * body is null, supportingContent is null too, so the row is laid out without a supporting line,
 * unlike AnnouncementRow.
 */
@Composable
private fun NotificationRow(notification: AppNotification, onClick: () -> Unit) {
    val language = LocalAppLanguage.current
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = {
            Text(notification.title, fontWeight = if (notification.read) FontWeight.Normal else FontWeight.Bold)
        },
        overlineContent = { Text(DateFormats.dateTime(notification.createdAt, language)) },
        supportingContent = notification.body?.let { { Text(it, maxLines = 3) } },
        leadingContent = if (notification.read) null else {
            { Icon(Icons.Filled.Circle, contentDescription = stringResource(Res.string.unread), modifier = Modifier.size(10.dp)) }
        },
    )
}

@Composable
fun AnnouncementScreen(id: Long, onBack: () -> Unit) {
    // The id reaches the view model through Koin's parametersOf, so this screen loads only the
    // announcement it was opened for.
    val viewModel = koinViewModel<AnnouncementViewModel> { parametersOf(id) }
    val announcement by viewModel.announcement.collectAsStateWithLifecycle()
    val error by viewModel.failure.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    val openLink = LocalLinkHandler.current

    AppScaffold(title = stringResource(Res.string.announcements_title), onBack = onBack) { padding ->
        val loaded = announcement
        // Loaded content takes priority over an error. If a refresh fails after a successful load,
        // the old content stays and the error shows as a banner with retry. An error with nothing
        // loaded fills the page, and neither state means the load is still running.
        when {
            loaded != null -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                error?.let {
                    ErrorBanner(it, onRetry = viewModel::refresh)
                }
                Text(loaded.title, style = MaterialTheme.typography.headlineSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (loaded.pinned) {
                        // The date line is announced for accessibility, and the pin is shown only
                        // for pinned announcements, so it gets no description.
                        Icon(Icons.Filled.PushPin, contentDescription = null, modifier = Modifier.size(16.dp).padding(end = 4.dp))
                    }
                    Text(DateFormats.dateTime(loaded.publishedAt, language), style = MaterialTheme.typography.labelLarge)
                }
                HorizontalDivider()
                // Plain text is preferred. HTML is rendered only when bodyText is null or blank,
                // and if both are absent no body is shown.
                if (!loaded.bodyText.isNullOrBlank()) {
                    Text(loaded.bodyText, style = MaterialTheme.typography.bodyLarge)
                } else {
                    loaded.bodyHtml?.let { HtmlText(it) }
                }
                // The link button appears only when the announcement carries a link, and it opens
                // through the shared link handler.
                loaded.link?.let { link ->
                    OutlinedButton(onClick = { openLink(link) }) { Text(stringResource(Res.string.open_link)) }
                }
            }
            // error is a delegated property, which Kotlin cannot smart-cast, so the non-null
            // assertion is needed even though the branch has just checked it.
            error != null -> MessagePage(
                message = errorText(error!!),
                modifier = Modifier.padding(padding),
            )
            else -> LoadingPage(Modifier.padding(padding))
        }
    }
}

/**
 * Shows one row per notification category with push and email switches. Each change goes to
 * viewModel.change with only the toggled channel set.
 */
@Composable
fun NotificationPrefsScreen(onBack: () -> Unit) {
    val viewModel = koinViewModel<NotificationPrefsViewModel>()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current

    AppScaffold(title = stringResource(Res.string.notification_preferences), onBack = onBack) { padding ->
        val items = state.items
        // A null items list means nothing has loaded yet. In that case an error replaces the whole
        // page, and with no error a loading page is shown.
        if (items == null) {
            state.error?.let {
                MessagePage(message = errorText(it), modifier = Modifier.padding(padding))
                // Returning from the content lambda ends this composition pass early, so neither
                // the loading page nor the list is also drawn.
                return@AppScaffold
            }
            LoadingPage(Modifier.padding(padding))
            return@AppScaffold
        }
        // The banner sits above the list, not in it: a list keeps its first visible row in place,
        // so a banner item added above that row would stay scrolled out of sight.
        Column(modifier = Modifier.padding(padding)) {
            // Once items exist, a later failure appears as a banner above the list while the
            // current preferences stay visible, and retry runs the full load again.
            state.error?.let { error ->
                ErrorBanner(error, onRetry = viewModel::load, modifier = Modifier.padding(16.dp))
            }
            LazyColumn {
                // Categories are the keys, so each must appear only once. The switches are disabled
                // while a save runs, which blocks a second toggle before the first save finishes.
                items(items, key = { it.category }) { pref ->
                    NotificationPrefRow(
                        pref,
                        language,
                        saving = state.saving,
                        onPush = { viewModel.change(pref.category, push = it) },
                        onEmail = { viewModel.change(pref.category, email = it) },
                    )
                }
            }
        }
    }
}
