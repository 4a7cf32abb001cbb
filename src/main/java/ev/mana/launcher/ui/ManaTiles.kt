/*
 * Renders a row of quick-action cards on the home screen, one per entry of ManaCoreAction.ALL
 * whose package is a key in the installed-apps map. ManaTiles filters the actions, then lays out a
 * header and a horizontally scrolling LazyRow, delegating each card to ManaTile. Taps flow back
 * out through the single onAction callback, which receives the tapped action.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ev.mana.launcher.data.AppEntry
import ev.mana.launcher.data.ManaCoreAction
import ev.mana.launcher.ui.components.homeTextShadow
import ev.mana.tokens.Mana
import ev.mana.tokens.Radius
import ev.mana.tokens.Spacing

/**
 * Mana-Core quick actions row.
 *
 * Shows one card per installed Mana-Core app. Tapping a card reports its
 * action through [onAction]. Nothing is shown if none of the apps is
 * installed.
 *
 * @param installedByPackage Map of installed app packages for quick lookup.
 * @param onAction Callback with the matching [ManaCoreAction] for tap.
 */
@Composable
fun ManaTiles(
    installedByPackage: Map<String, AppEntry>,
    onAction: (ManaCoreAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filter to only show tiles for installed Mana-Core apps.
    val tiles = ManaCoreAction.ALL.filter { action ->
        installedByPackage.containsKey(action.packageName)
    }
    // Returning before the Column means neither the header nor the row is emitted, so the caller's
    // modifier takes up no space when no tile qualifies.
    if (tiles.isEmpty()) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is only reached when at least one tile exists, and it uses homeTextShadow as
        // its text shadow.
        Text(
            text = "Schnellzugriff",
            color = Mana.colors.foreground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = Spacing.xs),
            style = TextStyle(shadow = homeTextShadow),
        )
        // Cards keep the order of ManaCoreAction.ALL, with the first action at the start edge
        // because reverseLayout is false.
        LazyRow(
            contentPadding = PaddingValues(
                horizontal = Spacing.xxs,
            ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            reverseLayout = false,
        ) {
            // Keys must be unique within a lazy list, so each packageName may appear at most once
            // among the filtered actions.
            items(tiles, key = { it.packageName }) { action ->
                val entry = installedByPackage[action.packageName]
                // The lambda captures this iteration's action, so each card reports its own action
                // rather than the last one in the list.
                ManaTile(action = action, entry = entry) { onAction(action) }
            }
        }
    }
}

/**
 * Draws one fixed-size card: a 40dp icon above a one-line label, both described by the action's
 * label for accessibility.
 */
@Composable
private fun ManaTile(
    action: ManaCoreAction,
    entry: AppEntry?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(Radius.lg)
    // The whole 84dp-wide surface is the tap target, drawn at 0.92 alpha over whatever lies behind
    // it.
    Surface(
        modifier = Modifier
            .width(84.dp)
            .clickable(onClick = onClick),
        shape = shape,
        color = Mana.colors.surface.copy(alpha = 0.92f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            // Use app icon if available, otherwise the action's own icon tinted in the primary color.
            if (entry != null) {
                // Shows the installed app's own bitmap icon, untinted.
                Image(
                    bitmap = entry.icon,
                    contentDescription = action.actionLabel,
                    modifier = Modifier.size(40.dp),
                )
            } else {
                // The vector icon is tinted with the primary color, since it has no colors of its
                // own.
                Icon(
                    imageVector = action.icon,
                    contentDescription = action.actionLabel,
                    modifier = Modifier.size(40.dp),
                    tint = Mana.colors.primary,
                )
            }
            // The label is held to one centered line and cut with an ellipsis when it is wider
            // than the 84dp card minus its horizontal padding.
            Text(
                text = action.actionLabel,
                color = Mana.colors.foreground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
        }
    }
}
