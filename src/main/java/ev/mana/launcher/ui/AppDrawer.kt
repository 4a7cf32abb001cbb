/*
 * Shows a full-screen black column with a search field on top and an adaptive grid of app icons
 * and labels below it. The query is local state. The filtered list is recomputed only when the app
 * list or the query changes. A tap on a cell calls onLaunch and a long press calls onLongPress,
 * both with that cell's entry. When autoFocus is true, the field asks for keyboard focus once the
 * first frame is composed.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ev.mana.launcher.data.AppEntry
import ev.mana.tokens.Mana
import ev.mana.tokens.Spacing

/** All apps in a grid under a search field that filters them by label. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppDrawer(
    apps: List<AppEntry>,
    onLaunch: (AppEntry) -> Unit,
    onLongPress: (AppEntry) -> Unit,
    autoFocus: Boolean,
) {
    // The query is held with remember, not rememberSaveable, so it starts empty again whenever the
    // drawer leaves and re-enters composition.
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The query is trimmed and matched case-insensitively anywhere in the label, so "  NOTES "
    // matches "My Notes". An empty or blank query matches every label, because contains("") is
    // true.
    val shown = remember(apps, query) { apps.filter { it.label.contains(query.trim(), ignoreCase = true) } }
    // Keyed on autoFocus, so the effect reruns only when the flag changes: false to true requests
    // focus again, and true to false does nothing. It runs after composition, by which time the
    // focusRequester modifier below is attached.
    LaunchedEffect(autoFocus) { if (autoFocus) focus.requestFocus() }

    // imePadding shrinks the column while the keyboard is open, so the grid's last rows stay
    // reachable above it.
    Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding().imePadding()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Apps durchsuchen") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(Spacing.md).focusRequester(focus),
        )
        // Adaptive(80.dp) fits as many columns of at least 80 dp as the width allows and shares
        // out the rest: 360 dp gives four columns of 90 dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(80.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Keys let cells keep their identity as the filter adds and removes entries. Lazy
            // grids reject duplicate keys, so each shown entry's key must be distinct.
            items(shown, key = { it.key }) { app ->
                Column(
                    modifier = Modifier.combinedClickable(onClick = { onLaunch(app) }, onLongClick = { onLongPress(app) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // No description on the icon because the label text under it already names the
                    // app.
                    Image(app.icon, contentDescription = null, modifier = Modifier.size(48.dp))
                    Text(
                        app.label,
                        color = Mana.colors.foreground,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = Spacing.xxs, start = Spacing.xxs, end = Spacing.xxs),
                    )
                }
            }
        }
    }
}
