package app.garnotec.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.garnotec.android.currentLanguage
import app.garnotec.android.data.Book
import app.garnotec.android.data.reconcileQuietly
import app.garnotec.android.ui.launch.currencyChoices
import app.garnotec.android.ui.theme.dashedBorder
import app.garnotec.android.ui.theme.green
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The two children of the main pager, by page index: the pad is the
 * first page, the ledger the second. */
private const val PAD_PAGE = 0
private const val HOME_PAGE = 1

/**
 * The app's permanent shell: a keypad page is the FIRST page, the
 * book screen the second, joined by a horizontal pager.
 */
@Composable
fun MainPager(
    book: Book,
    services: Services,
    /** a reminder's cheque to open on the ledger, null when there is
     * none; onPendingHandled is called once it has been consumed */
    pendingChequeId: String?,
    onPendingHandled: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val language = currentLanguage(configuration).code
    // the app's version, read once from the package manager
    val version = remember {
        context.packageManager.getPackageInfo(context.packageName, 0)
            .versionName.orEmpty().ifEmpty { "0" }
    }
    val scope = rememberCoroutineScope()
    // the app is back in front: refresh the rates if they are due,
    // and quietly reconcile the scheduled reminders
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Separate launches, so a slow rate refresh does not hold back the reminders.
        scope.launch { services.rates.refreshIfDue(version, language, book.baseCurrency) }
        scope.launch { reconcileQuietly(services.reminders) }
    }
    // the manual refresh of the rates, right now
    val connect = {
        scope.launch { services.rates.refreshNow(version, language, book.baseCurrency) }
    }
    // The flow is rebuilt only when the book changes, and reads as an empty list until its first
    // value arrives.
    val currenciesUsed = remember(book.id) {
        services.books.currenciesEverUsed(book.id)
    }.collectAsState(initial = emptyList<String>()).value
    val currencyChoices = currencyChoices(currenciesUsed, book.baseCurrency)
    // a pending cheque (reminder tap) opens on the ledger, otherwise
    // the pager starts on the pad
    val pagerState = rememberPagerState(
        initialPage = if (pendingChequeId != null) HOME_PAGE else PAD_PAGE,
    ) { 2 }
    // the settings sheet, opened from either page; rendered here so
    // it outlives the pager's pages
    var settingsOpen by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf(false)
    }
    // the ledger's pieces, lifted here so the system back itself can
    // unwind them
    var tab by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf(app.garnotec.android.ui.book.BookTab.HOME)
    }
    var personRouteId by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    var chequeRouteId by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    // Without a person id, a leftover cheque id alone opens nothing.
    val personRoute = personRouteId?.let {
        app.garnotec.android.ui.book.PersonRoute(it, chequeRouteId)
    }
    var categoryRouteId by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    var categoryRouteMonth by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    val categoryRoute = categoryRouteId?.let {
        // The route needs both the id and the month; either one alone yields no category route.
        categoryRouteMonth?.let { m ->
            app.garnotec.android.ui.reports.CategoryRoute(it, m)
        }
    }
    var activityOpen by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf(false)
    }
    // the reports month (null: the latest), lifted here with the rest of the
    // ledger's state
    var reportsMonth by androidx.compose.runtime.saveable.rememberSaveable {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }
    // a reminder opens its cheque: the pager swipes to the ledger and
    // the person route is planted. A cheque that is gone, or whose
    // person is not in this book, opens the cheques tab instead.
    androidx.compose.runtime.LaunchedEffect(pendingChequeId) {
        val chequeId = pendingChequeId ?: return@LaunchedEffect
        try {
            // the cheque's person must be in THIS book for the route
            // to resolve
            val cheque = services.cheques.find(chequeId)
            // With no cheque the people lookup is skipped, and known stays false.
            val known = cheque != null &&
                services.people.people(book.id).first().any { it.id == cheque.personId }
            // settle the pager on the ledger before touching its state
            if (pagerState.currentPage != HOME_PAGE) {
                pagerState.scrollToPage(HOME_PAGE)
                // Wait until the pager really reports the ledger page before the routes below are
                // written, so they land while the ledger is the current page rather than during
                // the jump.
                snapshotFlow { pagerState.currentPage }.first { it == HOME_PAGE }
            }
            if (cheque != null && known) {
                // The activity view is closed so the planted person route is the topmost layer and
                // the first one back unwinds.
                activityOpen = false
                personRouteId = cheque.personId
                chequeRouteId = cheque.id
            } else {
                personRouteId = null
                chequeRouteId = null
                tab = app.garnotec.android.ui.book.BookTab.CHEQUES
            }
        } catch (c: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown, not logged: a new pendingChequeId restarts this effect and
            // cancels the old run, which must end quietly.
            throw c
        } catch (e: Exception) { // a failing lookup must not be silent
            android.util.Log.e("MainPager", "opening the reminder's cheque failed", e)
        } finally {
            // This runs on success, on a failed lookup and on cancellation alike, so a pending
            // cheque is always marked handled once per attempt and never retried on its own.
            onPendingHandled()
        }
    }
    // the ledger's system back: the topmost layer steps back first;
    // nothing is open → the swipe to the pad
    androidx.activity.compose.BackHandler(
        enabled = pagerState.currentPage == HOME_PAGE,
    ) {
        when {
            // The order is the stacking order: a category route sits above a person route, which
            // sits above the activity view, which sits above a non-home tab; reordering would
            // close a lower layer while an upper one stays open.
            categoryRoute != null -> { categoryRouteId = null; categoryRouteMonth = null }
            personRoute != null -> { personRouteId = null; chequeRouteId = null }
            activityOpen -> activityOpen = false
            tab != app.garnotec.android.ui.book.BookTab.HOME -> tab = app.garnotec.android.ui.book.BookTab.HOME
            else -> scope.launch { pagerState.animateScrollToPage(PAD_PAGE) }
        }
    }
    val openSettings = { settingsOpen = true }
    androidx.compose.runtime.CompositionLocalProvider(
        app.garnotec.android.ui.launch.LocalCurrencyChoices provides currencyChoices,
    ) {
        androidx.compose.foundation.pager.HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().testTag("pager"),
            // the other page stays composed next to the current one
            beyondViewportPageCount = 1,
            // while a route or the activity is open the pager stands
            // down, so the ledger's own gestures cannot become page
            // swipes
            userScrollEnabled =
                personRoute == null && categoryRoute == null && !activityOpen,
            pageContent = { page -> when (page) {
                PAD_PAGE -> app.garnotec.android.ui.entry.EntryPadScreen(
                    book = book, services = services,
                    onOpenSettings = openSettings,
                )
                HOME_PAGE -> app.garnotec.android.ui.book.BookScreen(
                    book = book, services = services,
                    tab = tab, onTabChange = { toTab ->
                        // entering the reports tab from another tab
                        // clears its month
                        if (toTab == app.garnotec.android.ui.book.BookTab.REPORTS &&
                            tab != app.garnotec.android.ui.book.BookTab.REPORTS
                        ) reportsMonth = null
                        tab = toTab
                    },
                    route = personRoute,
                    onRouteChange = { r ->
                        personRouteId = r?.personId
                        chequeRouteId = r?.chequeId
                    },
                    categoryRoute = categoryRoute,
                    onCategoryRouteChange = { r ->
                        categoryRouteId = r?.categoryId
                        categoryRouteMonth = r?.month
                    },
                    isActivityOpen = activityOpen,
                    onActivityOpenChange = { activityOpen = it },
                    reportsMonth = reportsMonth,
                    onReportsMonthChange = { reportsMonth = it },
                    onConnect = { connect() },
                    onOpenSettings = openSettings,
                    onAddEntry = { scope.launch { pagerState.animateScrollToPage(PAD_PAGE) } },
                )
                else -> Unit
            } },
        )
    }
    // Drawn outside the pager, so the sheet is not tied to either page's composition.
    if (settingsOpen) {
        SettingsSheet(
            onClose = { settingsOpen = false },
        )
    }
}

/** the bottom page dots: the ACTIVE dot widens to a pill and takes
 * the brand green; the inactive one sits as a muted dot. */
@androidx.compose.runtime.Composable
fun PageDots(activePage: Int) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // One dot per page, in page order: the pad first, then the ledger.
        for (page in listOf(PAD_PAGE, HOME_PAGE)) {
            val active = page == activePage
            androidx.compose.foundation.layout.Row(
                Modifier
                    .size(width = if (active) 16.dp else 6.dp, height = 6.dp)
                    .background(
                        if (active) green else dashedBorder,
                        RoundedCornerShape(3.dp),
                    ),
            ) {}
        }
    }
}
