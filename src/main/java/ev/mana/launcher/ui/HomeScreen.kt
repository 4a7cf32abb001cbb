/*
 * Builds the launcher's home surface from the installed-app list and several preference flows
 * (active toggles, memo inbox, icon slots, wordmark flag), all collected as lifecycle-aware state.
 * UI flags for the drawer, sheets and memo overlay live in remembered MutableState holders. The
 * holders themselves, not their values, are handed to the pager pages and the drawer, so children
 * can read and flip them. A two-page pager opens on page 1, the home page; back presses and a
 * rising homePressSignal return to it and close the drawer. The top-level helpers launch apps,
 * edit icon slots, open memos and fire toggle actions, writing preference changes through
 * container.prefs inside coroutines.
 */
package ev.mana.launcher.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.AppEntry
import ev.mana.launcher.data.ManaCoreAction
import ev.mana.launcher.data.MemoInboxEntry
import ev.mana.tokens.Mana
import ev.mana.tokens.Radius
import ev.mana.tokens.Spacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * German locale gives German names, e.g. a weekday such as "Montag" and a day line such as "3.
 * März"; SimpleDateFormat keeps mutable state, and here it is read only from DateBlock during
 * composition.
 */
private val weekdayFmt = SimpleDateFormat("EEEE", Locale.GERMAN)
private val dayFmt = SimpleDateFormat("d. MMMM", Locale.GERMAN)

/**
 * Der Home-Bildschirm des mana-Launchers.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(homePressSignal: Int = 0) {
    val context = LocalContext.current
    // Remembered without keys, so the container is looked up once for as long as HomeScreen stays
    // composed; the cast throws if the application object is not a LauncherApp.
    val container = remember { (context.applicationContext as LauncherApp).container }
    val scope = rememberCoroutineScope()

    // The State object is kept alongside the delegated value so it can be passed down, letting
    // children read the latest value on their own recomposition.
    val appsState = container.installedApps.apps.collectAsStateWithLifecycle()
    val apps by appsState
    // Until each flow first emits, these initial values are used: an empty set, list or map, and
    // false for the wordmark.
    val activeTogglesState = container.prefs.activeToggles.collectAsStateWithLifecycle(initialValue = emptySet())
    val memoInboxState = container.prefs.memoInbox.collectAsStateWithLifecycle(initialValue = emptyList())
    val memoInbox by memoInboxState
    val iconSlotsState = container.prefs.iconSlots.collectAsStateWithLifecycle(initialValue = emptyMap())
    val iconSlots by iconSlotsState

    val drawerOpenState = remember { mutableStateOf(false) }
    var drawerOpen by drawerOpenState
    val showAccountState = remember { mutableStateOf(false) }
    var showAccount by showAccountState
    // Vom Drawer gesetztes Flag; wird zurückgesetzt, sobald der Drawer geschlossen ist.
    val pendingMenuCloseState = remember { mutableStateOf(false) }
    var pendingMenuClose by pendingMenuCloseState
    val menuAppState = remember { mutableStateOf<AppEntry?>(null) }
    var menuApp by menuAppState
    var showProfile by remember { mutableStateOf(false) }
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettings by showSettingsState
    val showMemoOverlayState = remember { mutableStateOf(false) }
    var showMemoOverlay by showMemoOverlayState
    // Starts as true and is replaced on the first resume by the check below.
    val isDefaultHomeState = remember { mutableStateOf(true) }
    var isDefaultHome by isDefaultHomeState
    val showWordmarkState = container.prefs.showWordmark.collectAsStateWithLifecycle(initialValue = false)
    val showWordmark by showWordmarkState

    // The block runs on every ON_RESUME, so returning from system settings or another app
    // re-checks the default-home status and reloads data; the Unit key keeps recomposition from
    // restarting it.
    LifecycleResumeEffect(Unit) {
        // Is the current home screen the default Launcher?
        val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        // A null resolveInfo gives a null package, which compares unequal, so isDefaultHome
        // becomes false.
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val currentHomePackage = resolveInfo?.activityInfo?.packageName
        isDefaultHome = currentHomePackage == context.packageName

        // Bei jedem Resume neu laden.
        scope.launch { TodayRefresh(container)() }
        // The API requires a pause/dispose block; nothing needs undoing here.
        onPauseOrDispose {}
    }

    // Nach dem Schließen der Account-Sheet die Tafel neu laden.
    LaunchedEffect(showAccount) {
        // showAccount starts false, so this also refreshes once on first composition, not only
        // after the account sheet closes.
        if (!showAccount) container.today.refresh()
    }

    // Apps auf der Home-Fläche: mana-Apps, der Store und Apps in belegten
    // Icon-Slots, ohne den Launcher selbst.
    val homeApps = remember(apps, iconSlots) {
        // Keyed on apps and iconSlots, so the list is rebuilt only when one of them changes; the
        // launcher's own package is excluded even if it is flagged isMana.
        val ownPkg = context.packageName
        // For example, a mana app or "how.mana.store" always passes, while a third-party app
        // passes only if its package appears as a value in some icon slot.
        apps.filter {
            it.packageName != ownPkg &&
                (it.isMana || it.packageName == "how.mana.store" || iconSlots.containsValue(it.packageName))
        }
    }

    // The back dispatcher favours the most recently added enabled callback, so the order in which
    // these handlers are first composed decides which one wins when several are enabled.
    BackHandler(enabled = drawerOpen) { drawerOpen = false }
    BackHandler(enabled = showMemoOverlay) { showMemoOverlay = false }

    // Ein Druck auf HOME schließt auch den Drawer.
    LaunchedEffect(homePressSignal) {
        // Zero is the default meaning no press; the effect reruns only when the value changes, so
        // the caller must send a new number for each press.
        if (homePressSignal > 0) drawerOpen = false
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Two pages, starting on page 1, the home page; page 0 is the side page.
        val pagerState = rememberPagerState(initialPage = 1) { 2 }

        // Zurück führt von der Nebenseite auf die Home-Seite.
        BackHandler(enabled = pagerState.currentPage != 1 && !drawerOpen) {
            scope.launch { PagerScrollToHome(pagerState)() }
        }

        // Keyed on the same signal; if a new press arrives during the animation, the running
        // effect is cancelled and started again.
        LaunchedEffect(homePressSignal) {
            if (homePressSignal > 0 && pagerState.currentPage != 1) {
                pagerState.animateScrollToPage(1)
            }
        }

        // Every page calls the same content builder with its page index, receiving the shared
        // state holders so that it can open the drawer, sheets or app menu.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            HomeScreenPagerContent(
                drawerOpen = drawerOpenState,
                homeApps = homeApps,
                container = container,
                context = context,
                scope = scope,
                showAccount = showAccountState,
                showSettings = showSettingsState,
                homePressSignal = homePressSignal,
                showWordmark = showWordmarkState,
                memoInbox = memoInboxState,
                showMemoList = showMemoOverlayState,
                isDefaultHome = isDefaultHomeState,
                activeToggles = activeTogglesState,
                iconSlots = iconSlotsState,
                menuApp = menuAppState,
            ).run { invoke(page) }
        }

        // App-Drawer, von unten eingeblendet.
        AnimatedVisibility(
            visible = drawerOpen,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) { AppDrawerPanel(container, appsState, pendingMenuCloseState, drawerOpenState, menuAppState) }

        // The overlay is also hidden while the inbox is empty; showMemoOverlay is not reset in
        // that case, so the overlay appears again once an entry arrives while the flag is still
        // true.
        if (showMemoOverlay && memoInbox.isNotEmpty()) {
            // openMemo already removes the opened entry from the inbox, so onOpen only has to hide
            // the overlay.
            MemoInboxOverlay(
                entries = memoInbox,
                onOpen = { memo ->
                    openMemo(context, scope, container, memo)
                    showMemoOverlay = false
                },
                onDismiss = { memo ->
                    scope.launch { container.prefs.removeMemoInbox(memo.id) }
                },
                onClose = { showMemoOverlay = false },
            )
        }
    }

    // The reset runs in the composition body, so it happens on the first recomposition after the
    // drawer closes, and the write schedules one more.
    if (!drawerOpen && pendingMenuClose) {
        pendingMenuClose = false
    }

    // Closing this sheet, either directly or through onOpenProfile, sets showAccount to false and
    // so triggers the refresh effect above.
    if (showAccount) {
        AccountSheet(
            auth = container.auth,
            credits = container.credits,
            onDismiss = { showAccount = false },
            onOpenProfile = {
                showAccount = false
                showProfile = true
            },
        )
    }

    // Profile is opened only by way of the account sheet's onOpenProfile.
    if (showProfile) {
        ProfileSheet(profile = container.profile, onDismiss = { showProfile = false })
    }

    // Launcher-Einstellungen.
    if (showSettings) {
        // The wordmark setting is saved in a coroutine; the sheet sees the new value once the
        // preference flow emits it.
        LauncherSettingsSheet(
            showWordmark = showWordmark,
            onSetShowWordmark = { scope.launch { container.prefs.setShowWordmark(it) } },
            onDismiss = { showSettings = false },
        )
    }

    // The sheet is shown whenever menuApp is non-null, which the drawer or a pager page may set
    // through menuAppState; each action clears it again.
    menuApp?.let { app ->
        // Bottom-Sheet mit den Aktionen zur gewählten App.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(
            onDismissRequest = { menuApp = null },
            sheetState = sheetState,
            containerColor = Mana.colors.surface,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                Text(
                    app.label,
                    color = Mana.colors.foreground,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    modifier = Modifier.padding(bottom = Spacing.xs),
                )
                // True if any slot holds this package.
                val onHome = iconSlots.containsValue(app.packageName)
                // Mana apps, the store and slotted apps already pass the homeApps filter, so "add"
                // is offered only for apps that would otherwise be absent from the home page.
                if (!app.isMana && app.packageName != "how.mana.store" && !onHome) {
                    SheetAction(Icons.Filled.Add, "Zum Home hinzufügen") {
                        addToHome(homeApps, scope, iconSlots, container, app)
                        menuApp = null
                    }
                }
                // A mana app stays on home through isMana even without a slot, so "remove" is
                // offered only for non-mana apps.
                if (onHome && !app.isMana) {
                    SheetAction(Icons.Filled.Close, "Vom Home entfernen") {
                        removeFromHome(scope, container, iconSlots, app)
                        menuApp = null
                    }
                }
                SheetAction(Icons.Filled.Info, "App-Info") {
                    container.installedApps.openAppInfo(app)
                    menuApp = null
                }
            }
        }
    }
}

/**
 * The drawer is closed after the launch request, so returning to the launcher shows the home page.
 */
fun launchApp(container: LauncherApp.Container, drawerOpen: MutableState<Boolean>, app: AppEntry) {
    container.installedApps.launch(app)
    drawerOpen.value = false
}

/**
 * Legt die App in den Slot hinter dem höchsten belegten Slot und hinter
 * allen Home-Apps.
 */
private fun addToHome(
    homeApps: List<AppEntry>,
    scope: CoroutineScope,
    iconSlots: Map<Int, String>,
    container: LauncherApp.Container,
    app: AppEntry,
) {
    // For example, slot keys {0, 3} with five home apps give max(3, 4) + 1 = 5; with no slots and
    // no home apps, max(-1, -1) + 1 = 0.
    val nextSlot = (iconSlots.keys.maxOrNull() ?: -1).coerceAtLeast(homeApps.size - 1) + 1
    scope.launch {
        // The new map is built from the iconSlots snapshot passed in, so it is written as it stood
        // when the call was made, plus one entry.
        val newMap = iconSlots.toMutableMap()
        newMap[nextSlot] = app.packageName
        container.prefs.setIconSlots(newMap)
    }
}

private fun removeFromHome(
    scope: CoroutineScope,
    container: LauncherApp.Container,
    iconSlots: Map<Int, String>,
    app: AppEntry,
) {
    scope.launch {
        val newMap = iconSlots.toMutableMap()
        // Every slot holding the package is removed, so an app stored in more than one slot
        // disappears entirely.
        newMap.entries.removeAll { it.value == app.packageName }
        container.prefs.setIconSlots(newMap)
    }
}

@Composable
private fun SheetAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label text describes the action, so the icon has no content description; the leading
    // spaces in the label put a gap after the icon.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = Mana.colors.primary)
            Text("   $label", color = Mana.colors.foreground)
        }
    }
}

@Composable
fun DateBlock() {
    // Remembered without keys, so the date is formatted once and stays the same while the block
    // remains composed.
    val weekday = remember { weekdayFmt.format(Date()) }
    val day = remember { dayFmt.format(Date()) }
    Column {
        Text(
            weekday, color = Color(0xFFEDEDED), fontWeight = FontWeight.SemiBold, fontSize = 34.sp,
            lineHeight = 36.sp,
        )
        // The second line is dimmed to 60% alpha and moved up 6dp to sit closer to the weekday.
        Text(
            day, color = Color(0xFFEDEDED).copy(alpha = 0.6f), fontWeight = FontWeight.SemiBold,
            fontSize = 34.sp, lineHeight = 36.sp, modifier = Modifier.offset(y = (-6).dp),
        )
    }
}

/**
 * Karte, die dazu auffordert, mana als Standard-Start-App festzulegen.
 */
@Composable
fun SetDefaultCard(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller supplies both the click action and any outer modifier, so what "Jetzt festlegen"
    // does is decided by the caller.
    Surface(
        modifier = modifier.wrapContentHeight(),
        shape = RoundedCornerShape(Radius.lg),
        color = Color(0xFF0E0E0E),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "mana als Start-App festlegen, um die Tafel überall zu sehen.",
                color = Color(0xFFAFAFAF),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(Radius.md),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Mana.colors.primary,
                    contentColor = Mana.colors.primaryForeground,
                ),
            ) { Text("Jetzt festlegen") }
        }
    }
}

/** Öffnet das Memo in der Memoro-App und entfernt es aus der Inbox. */
fun openMemo(
    context: Context,
    scope: CoroutineScope,
    container: LauncherApp.Container,
    memo: MemoInboxEntry,
) {
    // getLaunchIntentForPackage returns null when the package has no launchable activity; the safe
    // calls then leave intent null.
    val intent = context.packageManager.getLaunchIntentForPackage("ev.mana.memoro")
        ?.putExtra("ev.mana.memoro.MEMO_ID", memo.id)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching discards any exception from startActivity, such as a missing activity.
    runCatching { if (intent != null) context.startActivity(intent) }
    // The entry is removed whether or not an activity was started.
    scope.launch { container.prefs.removeMemoInbox(memo.id) }
}

/** Toggle-Aktionen werden an- bzw. abgeschaltet, alle anderen einfach gestartet. */
fun toggle(
    scope: CoroutineScope,
    context: Context,
    container: LauncherApp.Container,
    action: ManaCoreAction,
    activating: Boolean,
) {
    // Non-toggle actions ignore activating and leave the stored toggle state unchanged.
    if (!action.isToggle) {
        runCatching { action.build(context)?.let { context.startActivity(it) } }
        return
    }
    // The toggle state is saved in a coroutine, while the intent below is started right away
    // without waiting for the write.
    scope.launch { container.prefs.setToggleActive(action.packageName, activating) }
    // When deactivating, stopBuild is used if it exists and returns an intent; otherwise build is
    // used. For example, a null stopBuild falls back to action.build(context).
    val intent = if (activating) action.build(context) else (action.stopBuild?.invoke(context) ?: action.build(context))
    runCatching { if (intent != null) context.startActivity(intent) }
}
