/*
 * Builds the Compose screens reached from the More tab: a role-dependent menu, a list of central
 * resources grouped by category, a search page with type chips and paging, and a viewer for static
 * HTML pages. Each screen gets its view model from Koin, collects that model's state flows with
 * lifecycle awareness, and draws inside AppScaffold. Navigation goes entirely through callbacks
 * passed in by the caller, so these screens hold no navigation state of their own. The search type
 * label map is read both by the chip row and by each result's overline, so one table controls how
 * a type is named in both places.
 */
package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.LinkKind
import edu.branevia.gicitc.app.data.api.Resource
import edu.branevia.gicitc.app.data.api.ResourceCategory
import edu.branevia.gicitc.app.data.api.SearchHit
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.auth.isAdmin
import edu.branevia.gicitc.app.data.auth.isTeacher
import edu.branevia.gicitc.app.feature.courses.formatSize
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.absence_title
import edu.branevia.gicitc.app.resources.admin_department_device_title
import edu.branevia.gicitc.app.resources.admin_feedback_title
import edu.branevia.gicitc.app.resources.admin_section
import edu.branevia.gicitc.app.resources.admin_users_title
import edu.branevia.gicitc.app.resources.attendance_title
import edu.branevia.gicitc.app.resources.downloads_title
import edu.branevia.gicitc.app.resources.exams_title
import edu.branevia.gicitc.app.resources.feedback_title
import edu.branevia.gicitc.app.resources.help_title
import edu.branevia.gicitc.app.resources.inbox_title
import edu.branevia.gicitc.app.resources.labs_title
import edu.branevia.gicitc.app.resources.load_more
import edu.branevia.gicitc.app.resources.more_title
import edu.branevia.gicitc.app.resources.no_results
import edu.branevia.gicitc.app.resources.privacy_title
import edu.branevia.gicitc.app.resources.profile_title
import edu.branevia.gicitc.app.resources.resource_category_form
import edu.branevia.gicitc.app.resources.resource_category_guide
import edu.branevia.gicitc.app.resources.resource_category_handbook
import edu.branevia.gicitc.app.resources.resource_category_other
import edu.branevia.gicitc.app.resources.resource_category_policy
import edu.branevia.gicitc.app.resources.resources_empty
import edu.branevia.gicitc.app.resources.resources_title
import edu.branevia.gicitc.app.resources.results_title
import edu.branevia.gicitc.app.resources.search_hint
import edu.branevia.gicitc.app.resources.search_title
import edu.branevia.gicitc.app.resources.search_too_short
import edu.branevia.gicitc.app.resources.search_type_all
import edu.branevia.gicitc.app.resources.search_type_announcement
import edu.branevia.gicitc.app.resources.search_type_course
import edu.branevia.gicitc.app.resources.search_type_event
import edu.branevia.gicitc.app.resources.search_type_material
import edu.branevia.gicitc.app.resources.search_type_page
import edu.branevia.gicitc.app.resources.search_type_resource
import edu.branevia.gicitc.app.resources.settings_title
import edu.branevia.gicitc.app.resources.sign_in
import edu.branevia.gicitc.app.resources.teaching_teachers_title
import edu.branevia.gicitc.app.resources.teaching_title
import edu.branevia.gicitc.app.resources.teams_title
import edu.branevia.gicitc.app.resources.timetable_title
import edu.branevia.gicitc.app.resources.totals_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.HtmlText
import edu.branevia.gicitc.app.ui.common.LastUpdated
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.LocalLinkHandler
import edu.branevia.gicitc.app.ui.common.SectionTitle
import edu.branevia.gicitc.app.ui.common.rememberWebOpener
import edu.branevia.gicitc.app.ui.common.statusHeader

/**
 * Maps the type strings of search hits to label resources. A missing key, including null for the
 * "all" chip, falls back in two different ways: chips show search_type_all, while result overlines
 * show the raw type string. So a type listed in SearchViewModel.TYPES but missing here would get a
 * chip labelled "all".
 */
private val searchTypeLabels = mapOf(
    "course" to Res.string.search_type_course,
    "event" to Res.string.search_type_event,
    "resource" to Res.string.search_type_resource,
    "announcement" to Res.string.search_type_announcement,
    "page" to Res.string.search_type_page,
    "material" to Res.string.search_type_material,
)

/** The "More" tab: secondary destinations + legal pages. */
@Composable
fun MoreScreen(
    onInbox: () -> Unit,
    onMyAttendance: () -> Unit,
    onGroupTimetable: () -> Unit,
    onMyResults: () -> Unit,
    onDownloads: () -> Unit,
    onResources: () -> Unit,
    onSearch: () -> Unit,
    onProfile: () -> Unit,
    onSettings: () -> Unit,
    onPage: (String) -> Unit,
    onSignIn: () -> Unit,
    onAbsenceRequests: () -> Unit = {},
    onAbsenceDecisions: () -> Unit = {},
    onLabs: () -> Unit = {},
    onSessionTotals: () -> Unit = {},
    onTeachingReport: () -> Unit = {},
    onTeachingTeachers: () -> Unit = {},
    onMyTeams: () -> Unit = {},
    onMyExams: () -> Unit = {},
    onTeachTeams: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onAdminUsers: () -> Unit = {},
    onAdminFeedback: () -> Unit = {},
    onDepartmentDevice: () -> Unit = {},
) {
    // The view model supplies three flows: the session, the unread inbox count and the teacher's
    // pending request count. Each one recomposes the menu when it changes.
    val vm = koinViewModel<MoreViewModel>()
    val sessionState by vm.user.collectAsStateWithLifecycle()
    val unread by vm.unread.collectAsStateWithLifecycle()
    val teacherPendingRequests by vm.pendingRequests.collectAsStateWithLifecycle()
    // Any session state other than SignedIn, such as signed out, leaves user null, which hides
    // every row that needs an account.
    val user = (sessionState as? SessionState.SignedIn)?.user
    val lang = LocalAppLanguage.current
    AppScaffold(stringResource(Res.string.more_title)) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // Sign-in is offered only when no user is signed in, so it never sits next to the
            // profile row.
            if (user == null) MenuRow(Icons.AutoMirrored.Filled.Login, stringResource(Res.string.sign_in), onClick = onSignIn)
            // The unread count is formatted with DateFormats.number in the current app language. A
            // count of zero or less gives a null badge, so MenuRow draws no trailing slot; a count
            // of 3 shows a badge reading 3.
            MenuRow(
                Icons.Filled.Campaign,
                stringResource(Res.string.inbox_title),
                badge = if (unread > 0) DateFormats.number(unread, lang) else null,
                onClick = onInbox,
            )
            // Each student row repeats the same check (signed in and not a teacher), so the five
            // rows appear or vanish together in this fixed order.
            if (user != null && !user.isTeacher)
                MenuRow(Icons.Filled.Assessment, stringResource(Res.string.results_title), onClick = onMyResults)
            if (user != null && !user.isTeacher)
                MenuRow(Icons.AutoMirrored.Filled.FactCheck, stringResource(Res.string.attendance_title), onClick = onMyAttendance)
            if (user != null && !user.isTeacher)
                MenuRow(Icons.Filled.EventBusy, stringResource(Res.string.absence_title), onClick = onAbsenceRequests)
            if (user != null && !user.isTeacher)
                MenuRow(Icons.Filled.Groups, stringResource(Res.string.teams_title), onClick = onMyTeams)
            if (user != null && !user.isTeacher)
                MenuRow(Icons.Filled.Quiz, stringResource(Res.string.exams_title), onClick = onMyExams)
            // The teacher block reuses the student icons and titles for absence and teams but
            // wires them to onAbsenceDecisions and onTeachTeams. A row that looks the same leads
            // to a different screen depending on role.
            if (user != null && user.isTeacher) {
                // The pending badge follows the same rule as the inbox badge: only a positive
                // count is formatted and shown.
                MenuRow(
                    Icons.Filled.EventBusy,
                    stringResource(Res.string.absence_title),
                    badge = teacherPendingRequests.takeIf { it > 0 }?.let { DateFormats.number(it, lang) },
                    onClick = onAbsenceDecisions,
                )
                MenuRow(Icons.AutoMirrored.Filled.Assignment, stringResource(Res.string.labs_title), onClick = onLabs)
                MenuRow(Icons.Filled.BarChart, stringResource(Res.string.totals_title), onClick = onSessionTotals)
                MenuRow(Icons.Filled.EventNote, stringResource(Res.string.teaching_title), onClick = onTeachingReport)
                MenuRow(Icons.Filled.Groups, stringResource(Res.string.teams_title), onClick = onTeachTeams)
            }
            // The group timetable needs only a signed-in user, so students and teachers both see
            // it.
            if (user != null)
                MenuRow(Icons.Filled.CalendarViewWeek, stringResource(Res.string.timetable_title), onClick = onGroupTimetable)
            // Downloads, resources and search need no account and are always listed.
            MenuRow(Icons.Filled.DownloadDone, stringResource(Res.string.downloads_title), onClick = onDownloads)
            MenuRow(Icons.Filled.FolderOpen, stringResource(Res.string.resources_title), onClick = onResources)
            MenuRow(Icons.Filled.Search, stringResource(Res.string.search_title), onClick = onSearch)
            // The admin check is separate from the teacher check. A user who is both an admin and
            // a teacher sees both the teacher rows and this section.
            if (user != null && user.isAdmin) {
                HorizontalDivider()
                SectionTitle(stringResource(Res.string.admin_section))
                MenuRow(Icons.Filled.ManageAccounts, stringResource(Res.string.admin_users_title), onClick = onAdminUsers)
                MenuRow(Icons.Filled.BugReport, stringResource(Res.string.admin_feedback_title), onClick = onAdminFeedback)
                MenuRow(Icons.Filled.Devices, stringResource(Res.string.admin_department_device_title), onClick = onDepartmentDevice)
                MenuRow(Icons.Filled.SupervisorAccount, stringResource(Res.string.teaching_teachers_title), onClick = onTeachingTeachers)
            }
            // This divider is always drawn, so the profile and settings group is set apart even
            // for signed-out users.
            HorizontalDivider()
            if (user != null) MenuRow(Icons.Filled.Person, stringResource(Res.string.profile_title), onClick = onProfile)
            MenuRow(Icons.Filled.Settings, stringResource(Res.string.settings_title), onClick = onSettings)
            // Help and privacy pass fixed slugs to onPage. PageScreen maps these same two slugs to
            // localized fallback titles, so a new slug here shows its raw text as the title until
            // the page loads.
            MenuRow(Icons.AutoMirrored.Filled.Help, stringResource(Res.string.help_title), onClick = { onPage("help") })
            // Feedback needs an account, like the profile row above.
            if (user != null) MenuRow(Icons.Filled.Feedback, stringResource(Res.string.feedback_title), onClick = onFeedback)
            MenuRow(Icons.Filled.Policy, stringResource(Res.string.privacy_title), onClick = { onPage("privacy") })
        }
    }
}

/**
 * Draws one menu entry. The icon is decorative (no content description), and the whole row is the
 * click target.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    title: String,
    badge: String? = null,
    onClick: () -> Unit,
) {
    // When badge is null the trailing slot itself is null rather than an empty lambda, so ListItem
    // reserves no space for it.
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = if (badge != null) ({ Badge { Text(badge) } }) else null,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Turns a resource category into its localized label. The when has no else branch, so adding a
 * category stops the build until it gets a label here. It is composable because stringResource
 * reads the current locale.
 */
@Composable
fun resourceCategoryLabel(category: ResourceCategory): String = stringResource(
    when (category) {
        ResourceCategory.HANDBOOK -> Res.string.resource_category_handbook
        ResourceCategory.FORM -> Res.string.resource_category_form
        ResourceCategory.POLICY -> Res.string.resource_category_policy
        ResourceCategory.GUIDE -> Res.string.resource_category_guide
        ResourceCategory.OTHER -> Res.string.resource_category_other
    },
)

// region Resources / Search / Static page --------------------------------------------------

/** Central resources grouped by category. */
@Composable
fun ResourcesScreen(onBack: () -> Unit) {
    // LoadableContent handles the loading and error states and passes the loaded list to the
    // content lambda. Retry and the status header both call vm.refresh.
    val vm = koinViewModel<ResourcesViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val openWeb = rememberWebOpener()
    AppScaffold(stringResource(Res.string.resources_title), onBack = onBack) { padding ->
        LoadableContent(state, onRetry = vm::refresh, modifier = Modifier.padding(padding)) { data ->
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                // The status header is the first lazy item, above the empty message and the
                // groups.
                statusHeader(state, vm::refresh)
                // With an empty list only this message is shown, because the grouping below then
                // yields no categories.
                if (data.isEmpty()) item {
                    Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                        Text(
                            stringResource(Res.string.resources_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // groupBy keeps the incoming order inside each category, and the groups are sorted
                // by the natural order of the category values. For example, [FORM a, HANDBOOK b,
                // FORM c] gives HANDBOOK b, then FORM a and c if HANDBOOK sorts first. Header keys
                // use the category text and row keys use resource ids, and all keys in a
                // LazyColumn must be unique.
                data.groupBy { it.category }.toList().sortedBy { it.first }.forEach { (category, group) ->
                    item(key = "cat-$category") { SectionTitle(resourceCategoryLabel(category)) }
                    // A resource id repeated anywhere in the list would clash with another row's
                    // key. Tapping a row opens its URL through the web opener, not through the
                    // link handler used by search.
                    items(group, key = { it.id }) { resource ->
                        ResourceRow(
                            resource = resource,
                            onClick = { openWeb(resource.url) },
                        )
                        // Every row, including the last one in a group, gets a divider under it.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Draws one resource as a list row: title, an optional supporting line and an icon for its link
 * kind.
 */
@Composable
private fun ResourceRow(resource: Resource, onClick: () -> Unit) {
    // The supporting line joins the summary and the formatted size with a middle dot, leaving out
    // whichever is null. If both are null no Text is drawn, so the row is a single line.
    ListItem(
        headlineContent = { Text(resource.title) },
        supportingContent = {
            val parts = listOfNotNull(
                resource.summary,
                resource.size?.let { formatSize(it) },
            )
            if (parts.isNotEmpty()) Text(parts.joinToString(" · "), maxLines = 2)
        },
        trailingContent = {
            Icon(
                when (resource.kind) {
                    // The icon follows LinkKind: a document for FILE, a chain for LINK and an
                    // open-in-new arrow for PAGE. The when is exhaustive, so a new kind must pick
                    // an icon.
                    LinkKind.FILE -> Icons.Filled.Description
                    LinkKind.LINK -> Icons.Filled.Link
                    LinkKind.PAGE -> Icons.AutoMirrored.Filled.OpenInNew
                },
                contentDescription = null,
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** Search with type filtering and paging. */
@Composable
fun SearchScreen(onBack: () -> Unit) {
    // The field text q lives in this composable and survives recreation through rememberSaveable.
    // It is seeded from state.query only on the first composition, so later changes to state.query
    // do not rewrite what the user typed.
    val vm = koinViewModel<SearchViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    var q by rememberSaveable { mutableStateOf(state.query) }
    val openLink = LocalLinkHandler.current
    val lang = LocalAppLanguage.current
    AppScaffold(stringResource(Res.string.search_title), onBack = onBack) { padding ->
        LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(bottom = 16.dp)) {
            // Typing only updates q. A request is sent only from the keyboard's search action, a
            // chip tap or retry, and each one passes the current text and type.
            item {
                OutlinedTextField(
                    value = q,
                    onValueChange = { q = it },
                    placeholder = { Text(stringResource(Res.string.search_hint)) },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.search(q, state.type) }),
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip re-runs the search with the current field text and the new
                    // type. It does not only change the filter. The null type is the "all" chip.
                    items(listOf(null) + SearchViewModel.TYPES) { type ->
                        FilterChip(
                            selected = state.type == type,
                            onClick = { vm.search(q, type) },
                            label = { Text(stringResource(searchTypeLabels[type] ?: Res.string.search_type_all)) },
                        )
                    }
                }
            }
            // Retry repeats the search with the current field text and the currently selected
            // type.
            state.error?.let { item { ErrorBanner(it, onRetry = { vm.search(q, state.type) }, modifier = Modifier.padding(16.dp)) } }
            // The too-short hint is checked against the local field text, trimmed, on every
            // keystroke, even before any search is sent. For example, " a " trims to length 1 and
            // shows the hint if MIN_QUERY is above 1. An empty field shows no hint.
            if (q.isNotEmpty() && q.trim().length < SearchViewModel.MIN_QUERY) {
                item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { Text(stringResource(Res.string.search_too_short), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            }
            // No-results appears only after a search has run, returned nothing and stopped
            // loading, so it does not flash while a request is in flight.
            if (state.searched && state.hits.isEmpty() && !state.loading) {
                item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { Text(stringResource(Res.string.no_results), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            }
            // Keys combine type and URL. Two hits sharing both would collide, while the same URL
            // under two types stays distinct.
            items(state.hits, key = { "${it.type}-${it.url}" }) { hit ->
                SearchResultItem(hit, openLink, lang)
                HorizontalDivider()
            }
            // The load-more button is shown only while the state reports more pages. Its click
            // action is built by SearchLoadMoreAction from the view model.
            if (state.hasMore) item {
                TextButton(onClick = SearchLoadMoreAction(vm), modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(Res.string.load_more))
                }
            }
        }
    }
}

/**
 * Draws one search hit. A tap hands the hit URL to the link handler from the composition, not to
 * the web opener used for resources.
 */
@Composable
private fun SearchResultItem(hit: SearchHit, openLink: (String) -> Unit, language: AppLanguage) {
    ListItem(
        headlineContent = { Text(hit.title) },
        supportingContent = { SearchHitSupportingContent(hit, language) },
        // The overline names the hit's type; a type the app has no label for shows as sent.
        overlineContent = { Text(searchTypeLabels[hit.type]?.let { stringResource(it) } ?: hit.type) },
        modifier = Modifier.clickable { openLink(hit.url) },
    )
}

@Composable
private fun SearchHitSupportingContent(hit: SearchHit, language: AppLanguage) {
    // Snippet and short date, in the given language, are joined with the same middle dot used for
    // resource rows. Unlike ResourceRow, Text is drawn even when both are null, and it is then
    // empty.
    val parts = listOfNotNull(
        hit.snippet,
        hit.updatedAt?.let { DateFormats.shortDate(it, language) },
    )
    Text(parts.joinToString(separator = " \u00b7 "), maxLines = 3)
}

/** Static pages (help / privacy). Body html rendered via [HtmlText]. */
@Composable
fun PageScreen(slug: String, onBack: () -> Unit) {
    // The slug is passed to the view model as a Koin parameter, so each page has its own model and
    // state.
    val vm = koinViewModel<PageViewModel> { parametersOf(slug) }
    val state by vm.state.collectAsStateWithLifecycle()
    // This fallback title is used until page data arrives. Only help and privacy have localized
    // names; any other slug is shown as is.
    val fallback = when (slug) {
        "help" -> stringResource(Res.string.help_title)
        "privacy" -> stringResource(Res.string.privacy_title)
        else -> slug
    }
    // Once loaded, the server's page title replaces the fallback, and it stays even if a later
    // refresh fails, as long as data remains.
    val title = state.data?.title ?: fallback
    AppScaffold(title, onBack = onBack) { padding ->
        LoadableContent(state, onRetry = vm::refresh, modifier = Modifier.padding(padding)) { page ->
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                // This content renders only with page data present. A banner here therefore means
                // an error that came with existing data, such as a failed refresh, and the stale
                // page stays visible below it.
                LastUpdated(state.updatedAt)
                state.error?.let { ErrorBanner(it, onRetry = vm::refresh, modifier = Modifier.padding(vertical = 8.dp)) }
                // The page body is HTML and is drawn by HtmlText below the date and any error
                // banner.
                HtmlText(page.bodyHtml, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

// endregion
