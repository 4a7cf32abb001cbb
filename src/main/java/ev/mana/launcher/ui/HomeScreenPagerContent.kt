/*
 * Renders one page of the launcher's home pager, choosing content by page index: page 0 is the
 * widgets page and every other index gets the home layout. HomeScreenPagerContent holds the shared
 * MutableState and State handles, and its invoke composes from them. Reads of the State values
 * during composition trigger recomposition when they change. User actions either write to the
 * MutableState flags or launch work on the supplied CoroutineScope against the container.
 */
package ev.mana.launcher.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.AppEntry
import ev.mana.launcher.data.ManaCoreAction
import ev.mana.launcher.data.MemoInboxEntry
import ev.mana.launcher.ui.components.Compass
import ev.mana.launcher.ui.components.ManaLogo
import ev.mana.tokens.Spacing
import ev.mana.ui.ManaAccountAvatarButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The fields are captured once per instance. homePressSignal is a plain Int rather than a State,
 * so a new value reaches the logo only through a new instance of this class.
 */
internal class HomeScreenPagerContent(
    private val drawerOpen: MutableState<Boolean>,
    private val homeApps: List<AppEntry>,
    private val container: LauncherApp.Container,
    private val context: Context,
    private val scope: CoroutineScope,
    private val showAccount: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val homePressSignal: Int,
    private val showWordmark: State<Boolean>,
    private val memoInbox: State<List<MemoInboxEntry>>,
    private val showMemoList: MutableState<Boolean>,
    private val isDefaultHome: MutableState<Boolean>,
    private val activeToggles: State<Set<String>>,
    private val iconSlots: State<Map<Int, String>>,
    private val menuApp: MutableState<AppEntry?>,
) {

    /**
     * This is an extension operator on PagerScope, so a pager content lambda can call it directly
     * with the page index.
     */
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // Only index 0 is special. Index 1, 2 or any higher page renders the identical home column
        // below.
        if (page == 0) {
            WidgetsPage(modifier = Modifier.fillMaxSize())
            return
        }
        // The gesture object is remembered and keyed on Unit, so the pointer handler is not
        // restarted on recomposition. It holds the drawerOpen MutableState itself rather than a
        // snapshot of its value.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(
                    start = Spacing.xs,
                    top = Spacing.md,
                    end = Spacing.xs,
                    bottom = Spacing.xxs,
                )
                .pointerInput(Unit, remember { DrawerSwipeGesture(drawerOpen) }::invoke),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // DateBlock top-left + Compass+Avatar pair top-right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.sm, vertical = Spacing.sm),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // SpaceBetween on the outer row pushes the date block to the start edge and the
                // compass and avatar pair to the end edge.
                DateBlock()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The compass and the avatar are both sized at 60, so the centred pair lines
                    // up.
                    Compass(sizeDp = 60)
                    // A click only sets showAccount to true. Nothing in this composable sets it
                    // back to false.
                    ManaAccountAvatarButton(
                        auth = container.auth,
                        avatarStore = container.avatarStore,
                        onClick = { showAccount.value = true },
                        size = 60.dp,
                    )
                }
            }
            // Mana Logo goes here, when appropriate.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .pointerInput(Unit, remember { LongPressOpenSettings(showSettings) }::invoke),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Reading showWordmark.value here subscribes this scope, so toggling it adds or
                // removes the logo without rebuilding the rest of the page.
                if (showWordmark.value) {
                    ManaLogo(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth(0.92f)
                            .aspectRatio(3.4285715f),
                        key = homePressSignal,
                    )
                }
                // Stacks MemoInbox cards over SetDefaultCard.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each remembered callback is keyed on exactly the values it captures. Its
                    // identity therefore stays stable until one of them changes. onExpand is
                    // rebuilt on every recomposition.
                    MemoInboxCards(
                        entries = memoInbox.value,
                        onOpen = remember(context, scope, container) {
                            { entry: MemoInboxEntry ->
                                openMemo(context, scope, container, entry)
                            }
                        },
                        onDismiss = remember(scope, container) {
                            { entry: MemoInboxEntry ->
                                scope.launch {
                                    // The removal runs asynchronously on scope, so the card
                                    // callback returns immediately without waiting for it.
                                    RemoveMemoEntry(container, entry)()
                                }
                                // Without this explicit Unit, the lambda's value would be the Job
                                // returned by launch.
                                Unit
                            }
                        },
                        onExpand = { showMemoList.value = true },
                    )
                    // The card appears only while isDefaultHome is false. This code reads that
                    // flag but never writes it.
                    if (!isDefaultHome.value) {
                        SetDefaultCard(
                            onClick = remember(context) {
                                {
                                    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is
                                    // called from a Context that is not an Activity. Adding it
                                    // lets this call work with whatever context was passed in.
                                    context.startActivity(
                                        Intent(Settings.ACTION_HOME_SETTINGS)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            // Glyph tablet below the logo area.
            GlyphTablet(
                manaApps = homeApps,
                activeToggles = activeToggles.value,
                iconSlots = iconSlots.value,
                onLaunch = remember(container) {
                    { app: AppEntry -> launchApp(container, drawerOpen, app) }
                },
                onAppMenu = { app: AppEntry -> menuApp.value = app },
                onToggle = remember(context, scope, container) {
                    { action: ManaCoreAction, enabled: Boolean ->
                        toggle(scope, context, container, action, enabled)
                    }
                },
                onSlots = remember(scope, container) {
                    { newSlots: Map<Int, String> ->
                        scope.launch {
                            // The slot map is saved asynchronously. iconSlots is a read-only State
                            // here, so the grid sees the new layout only once its source updates
                            // it.
                            SaveIconSlots(container, newSlots)()
                        }
                        // Same as the dismiss callback: this keeps the lambda's result Unit rather
                        // than the launched Job.
                        Unit
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
