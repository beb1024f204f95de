/*
 * Shows one open book as a single page with bottom navigation. The caller owns navigation state
 * (tab, person route, category route, Activity flag, reports month) and gets every change back
 * through callbacks. Notices, the open sheet and the dashboard's cheque filter and owing-scroll
 * request live here. The page is chosen in a fixed order: category detail, then Activity, then
 * person, then the current tab's content. TabContent turns records and ids into person routes and
 * sheet requests, and BottomBar sends taps through selectTab, which clears the dashboard requests
 * before changing tab.
 */
package app.garnotec.android.ui.book

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.data.BookType
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.ui.Notice
import app.garnotec.android.ui.NoticeBar
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.activity.ActivityScreen
import app.garnotec.android.ui.cheques.ChequeFilter
import app.garnotec.android.ui.cheques.ChequesScreen
import app.garnotec.android.ui.debts.DebtsScreen
import app.garnotec.android.ui.debts.PersonScreen
import app.garnotec.android.ui.form.ChequePrefill
import app.garnotec.android.ui.form.SheetHost
import app.garnotec.android.ui.form.SheetRequest
import app.garnotec.android.ui.home.HomeScreen
import app.garnotec.android.ui.reports.CategoryEntriesScreen
import app.garnotec.android.ui.reports.CategoryRoute
import app.garnotec.android.ui.reports.ReportsScreen
import app.garnotec.android.ui.shop.ShopHomeScreen
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.hairline
import app.garnotec.android.ui.theme.muted

/**
 * The open book: the current tab's content, or a pushed person, category or Activity page,
 * above the bottom navigation (see [BottomBar]), with a transient [Notice] and a sheet host
 * driven locally.
 */
@Composable
fun BookScreen(
    book: Book,
    services: Services,
    tab: BookTab,
    onTabChange: (BookTab) -> Unit,
    route: PersonRoute?,
    onRouteChange: (PersonRoute?) -> Unit,
    categoryRoute: CategoryRoute?,
    onCategoryRouteChange: (CategoryRoute?) -> Unit,
    isActivityOpen: Boolean,
    onActivityOpenChange: (Boolean) -> Unit,
    reportsMonth: String?,
    onReportsMonthChange: (String?) -> Unit,
    onConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onAddEntry: () -> Unit,
) {
    // The notice uses plain remember, so it is lost on Activity recreation, while the sheet
    // request below is kept by rememberSaveable and reopens after recreation.
    var notice by remember { mutableStateOf<Notice?>(null) }
    var sheet by rememberSaveable { mutableStateOf<SheetRequest?>(null) }
    // Any tab switch, pushed-route change or Activity page toggle dismisses a notice carried
    // over from the previous screen.
    LaunchedEffect(tab, route?.personId, categoryRoute, isActivityOpen) { notice = null }

    // Cheque filter and owing-section scroll requested from the shop home dashboard for the
    // People and Cheques tabs; saveable so they survive an Activity recreation.
    var chequeFilter by rememberSaveable { mutableStateOf(ChequeFilter.ALL) }
    // Set to true when the shop dashboard asks for the People tab at its owing section. It stays
    // true across recompositions and is cleared only by a bottom-bar selection through selectTab.
    var scrollDebtToOwing by rememberSaveable { mutableStateOf(false) }

    // Switching tabs through the bottom bar also resets the requested filter and scroll.
    val selectTab: (BookTab) -> Unit = { newTab ->
        chequeFilter = ChequeFilter.ALL
        scrollDebtToOwing = false
        onTabChange(newTab)
    }

    // The page fills the area inside the system bars, with the notice and bottom bar stacked under
    // the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            // Stable tag for the book surface in UI tests.
            .testTag("book-screen"),
    ) {
        // weight(1f) gives the page whatever height remains after the notice bar and the 64dp
        // bottom bar, so those two are never pushed off screen.
        Box(Modifier.weight(1f)) {
            // Branch order sets precedence. For example, with isActivityOpen true and a person
            // route set, the person screen shows, because the Activity branch also needs route ==
            // null.
            when {
                // A pushed category detail takes precedence over everything else.
                categoryRoute != null -> CategoryEntriesScreen(
                    book, services, categoryRoute,
                    onBack = { onCategoryRouteChange(null) },
                )
                // Entries opened here go to the local sheet, so the Activity page stays underneath
                // while the sheet is shown.
                isActivityOpen && route == null -> ActivityScreen(
                    book, services,
                    onBack = { onActivityOpenChange(false) },
                    onOpenEntry = { sheet = SheetRequest.Entry(it) },
                )
                // The person screen gets the notice and its own dismiss callback, because the
                // bottom NoticeBar is not drawn while a route is pushed.
                route != null -> PersonScreen(
                    book, services, route.personId, route.chequeId, notice,
                    dismissNotice = { notice = null },
                    openSheet = { sheet = it },
                    onBack = { onRouteChange(null) },
                )
                else -> TabContent(
                    book, services, tab,
                    destination = TabDestination(
                        chequesFilter = chequeFilter,
                        scrollsToOwing = scrollDebtToOwing,
                        onOpenDebts = { owing ->
                            scrollDebtToOwing = owing
                            onTabChange(BookTab.DEBTS)
                        },
                        onOpenCheques = { filter ->
                            chequeFilter = filter
                            onTabChange(BookTab.CHEQUES)
                        },
                    ),
                    reports = ReportsState(
                        month = reportsMonth,
                        onMonthChange = onReportsMonthChange,
                        onOpenCategory = { id, month -> onCategoryRouteChange(CategoryRoute(id, month)) },
                    ),
                    onTabChange = onTabChange,
                    onRouteChange = onRouteChange,
                    onConnect = onConnect,
                    onOpenSettings = onOpenSettings,
                    onAddEntry = onAddEntry,
                    onSeeAllEntries = { onActivityOpenChange(true) },
                    openSheet = { sheet = it },
                )
            }
        }
        // The notice bar and tab bar appear only on tab pages and the Activity page. The Activity
        // page shows the notice but not the tab bar.
        if (route == null && categoryRoute == null) {
            notice?.let {
                NoticeBar(
                    it, onDone = { notice = null },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // The tab bar is hidden while the Activity page is open.
            if (!isActivityOpen) BottomBar(tab, selectTab)
        }
    }

    // The sheet is independent of which page is current. A notice it raises through onNotice
    // outlives the sheet's dismissal.
    sheet?.let { request ->
        SheetHost(
            book, services, request,
            onNotice = { notice = it },
            onClose = { sheet = null },
            // Opening a person closes the Activity page first, then pushes the person route;
            // chequeId, when given, points the person screen at that cheque.
            onOpenCheque = { personId, chequeId ->
                onActivityOpenChange(false)
                onRouteChange(PersonRoute(personId, chequeId))
            },
        )
    }
}

/**
 * Maps the current tab to its screen and adapts the shared callbacks into the forms each screen
 * takes. It gets the raw onTabChange, not selectTab, so tab switches made from inside a screen
 * keep the current cheque filter and owing scroll.
 */
@Composable
private fun TabContent(
    book: Book,
    services: Services,
    tab: BookTab,
    destination: TabDestination,
    reports: ReportsState,
    onTabChange: (BookTab) -> Unit,
    onRouteChange: (PersonRoute) -> Unit,
    onConnect: () -> Unit,
    onOpenSettings: () -> Unit,
    onAddEntry: () -> Unit,
    onSeeAllEntries: () -> Unit,
    openSheet: (SheetRequest) -> Unit,
) {
    // Opening a cheque pushes its person's page, pointed at that cheque. Opening a debt person
    // pushes the page with no cheque.
    val openCheque = { cheque: ChequeRecord -> onRouteChange(PersonRoute(cheque.personId, cheque.id)) }
    val openDebtPerson = { personId: String -> onRouteChange(PersonRoute(personId, null)) }
    // Each call builds a new request, so every tap opens a fresh add-debt sheet.
    val addDebt = { openSheet(SheetRequest.AddDebt()) }
    val openEntry = { entryId: String -> openSheet(SheetRequest.Entry(entryId)) }
    when (tab) {
        // Shop books get the dashboard, whose debt and cheque links set the filter or owing scroll
        // before switching tab. Other books get HomeScreen, whose cheques link only switches tab
        // through onTabChange, so the filter is whatever chequeFilter already holds.
        BookTab.HOME -> if (book.type == BookType.SHOP) ShopHomeScreen(
            book, services, onConnect, onOpenSettings, onAddEntry,
            openSheet, destination.onOpenDebts, destination.onOpenCheques,
            onSeeAllEntries, onOpenEntry = openEntry,
        ) else HomeScreen(
            book, services, onConnect, onOpenSettings, onAddEntry,
            openCheque, { onTabChange(BookTab.CHEQUES) } , onSeeAllEntries, openEntry,
        )
        // For example, onOpenDebts(true) sets scrollDebtToOwing and switches to DEBTS, so this
        // receives true until the bottom bar is used.
        BookTab.DEBTS -> DebtsScreen(book, services, openDebtPerson, addDebt, destination.scrollsToOwing)
        // The add-cheque action always starts from a default ChequePrefill, unlike sheets opened
        // from elsewhere with their own requests.
        BookTab.CHEQUES -> ChequesScreen(book, services, openCheque, { openSheet(SheetRequest.AddCheque(ChequePrefill())) }, destination.chequesFilter)
        BookTab.REPORTS -> ReportsScreen(
            book, services, reports.month, reports.onMonthChange, reports.onOpenCategory,
            onConnect, onOpenSettings, onAddEntry, openSheet,
        )
    }
}

/**
 * Shows the four tabs in a fixed order (Home, People, Cheques, Reports), each with its own test
 * tag. Every tap goes to onSelect, which in BookScreen is selectTab.
 */
@Composable
private fun BottomBar(tab: BookTab, onSelect: (BookTab) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(card)
            .border(1.dp, hairline).height(64.dp).testTag("bottom-bar"),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        BarItem(BookTab.HOME, R.string.home_title, R.drawable.ic_home, R.drawable.ic_home_filled, "tab-home", tab, onSelect)
        BarItem(BookTab.DEBTS, R.string.nav_debts, R.drawable.ic_people, R.drawable.ic_people_filled, "tab-debts", tab, onSelect)
        BarItem(BookTab.CHEQUES, R.string.nav_cheques, R.drawable.ic_calendar, R.drawable.ic_calendar_filled, "tab-cheques", tab, onSelect)
        BarItem(BookTab.REPORTS, R.string.nav_reports, R.drawable.ic_chart, R.drawable.ic_chart_filled, "tab-reports", tab, onSelect)
    }
}

/**
 * A single tab cell. weight(1f) splits the bar's width evenly across the four cells. selectable
 * with Role.Tab exposes the selected state to accessibility services, and tapping an already
 * selected tab still calls onSelect.
 */
@Composable
private fun RowScope.BarItem(
    tab: BookTab,
    label: Int,
    outline: Int,
    filled: Int,
    tag: String,
    selected: BookTab,
    onSelect: (BookTab) -> Unit,
) {
    // Selection is worked out from the tab values alone, so exactly one cell is highlighted for
    // any current tab.
    val isSelected = tab == selected
    val color = if (isSelected) green else muted
    Column(
        modifier = Modifier.weight(1f).fillMaxSize().testTag(tag)
            .selectable(isSelected, role = Role.Tab) { onSelect(tab) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The filled icon marks the selected tab and the outline icon the others. The icon has no
        // content description because the text label below names the tab.
        Icon(painterResource(if (isSelected) filled else outline), null, Modifier.size(22.dp), tint = color)
        Text(
            stringResource(label), color = color, fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            lineHeight = 16.sp,
        )
    }
}
