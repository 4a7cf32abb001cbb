/*
 * Lays out apps as a four-column grid of glyph cells that the user can rearrange by long-press
 * dragging. GlyphTablet merges a saved slot-to-package map with the current app list, then renders
 * one fixed-height cell per slot. Each cell writes its root-space center into a shared map, and
 * the drop handler uses that map to pick the nearest cell. GlyphCell detects the gestures and
 * draws the lifted icon, passing taps, drags and toggles back to closures in GlyphTablet that hold
 * the shared drag state. A move or swap is reported through onSlots as a whole new map, and the
 * grid only changes when the caller passes that map back as iconSlots.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ev.mana.launcher.data.AppEntry
import ev.mana.launcher.data.ManaCoreAction
import ev.mana.launcher.ui.components.AppToggle
import ev.mana.launcher.ui.components.MonochromeGlyph

/**
 * Slots are numbered row-major, so slot s sits at row s / COLUMNS and column s % COLUMNS; changing
 * this value reflows every saved slot index.
 */
private const val COLUMNS = 4

@Composable
fun GlyphTablet(
    manaApps: List<AppEntry>,
    activeToggles: Set<String>,
    iconSlots: Map<Int, String>,
    onLaunch: (AppEntry) -> Unit,
    onAppMenu: (AppEntry) -> Unit,
    onToggle: (ManaCoreAction, Boolean) -> Unit,
    onSlots: (Map<Int, String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no apps nothing is composed, not even an empty column, so the modifier has no effect.
    if (manaApps.isEmpty()) return

    // associateBy keeps the last entry for a repeated package name.
    val appsByPkg = remember(manaApps) { manaApps.associateBy { it.packageName } }
    val slots = remember(manaApps, iconSlots) {
        // Honor the saved layout, but drop slots whose package is no longer
        // among the apps.
        val assigned = iconSlots.filterValues { it in appsByPkg }.toMutableMap()
        // A package found in any saved slot counts as placed and is skipped by the automatic
        // placement below.
        val used = assigned.values.toMutableSet()
        val unplaced = manaApps.filter { it.packageName !in used }
        // Keep regular apps ahead of control entries in the default order;
        // the controls start on their own row.
        val appsFirst =
            unplaced
                .filter { ManaCoreAction.controlFor(it.packageName) == null }
                .sortedBy { it.label.lowercase() }
        val controlsLast =
            unplaced
                .filter { ManaCoreAction.controlFor(it.packageName) != null }
                .sortedBy { it.label.lowercase() }
        var cursor = 0
        for (app in appsFirst) {
            // The cursor skips saved slots, so new apps fill gaps in the saved layout first: saved
            // slots {0, 2} plus two new apps gives slots 1 and 3.
            while (assigned.containsKey(cursor)) cursor++
            assigned[cursor] = app.packageName
            cursor++
        }
        if (controlsLast.isNotEmpty()) {
            // Example: if the highest occupied slot is 5, it is in row 1, and (5 / 4 + 1) * 4 = 8
            // is the first slot of row 2. With nothing placed, controls start at 0. Saved slots
            // past this point are still skipped by the loop below.
            val lastIconRow = assigned.keys.maxOrNull()?.let { key -> ((key / COLUMNS) + 1) * COLUMNS } ?: 0
            cursor = lastIconRow
            for (app in controlsLast) {
                while (assigned.containsKey(cursor)) cursor++
                assigned[cursor] = app.packageName
                cursor++
            }
        }
        assigned
    }
    val maxSlot = remember(slots) { slots.keys.maxOrNull() ?: 0 }
    // Example: maxSlot 9 gives 9 / 4 + 1 = 3 rows. Empty slots up to the last row render as blank
    // cells that can still take a drop.
    val rows = remember(maxSlot) { (maxSlot / COLUMNS) + 1 }

    // ---------------- drag-to-reposition ----------------
    // After a long-press the icon follows the finger; on release we snap it to
    // the grid cell nearest to its start center plus the drag delta and swap
    // occupants. A long-press with no drag opens the per-app menu instead.
    var draggingPkg by remember { mutableStateOf<String?>(null) }
    // Accumulates from onDragStart, but reaches the icon only once draggingPkg is set. When the
    // 24-pixel threshold is crossed, the icon therefore jumps to the finger's full offset.
    var dragDelta by remember { mutableStateOf(Offset.Zero) }
    val cellCenters = remember { mutableStateMapOf<Int, Offset>() } // root-space centers, refreshed live

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until rows) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                for (col in 0 until COLUMNS) {
                    val slot = row * COLUMNS + col
                    val pkg = slots[slot]
                    val app = pkg?.let(appsByPkg::get)
                    // Every slot, empty or not, gets a weighted Box. This keeps partial rows
                    // aligned and records each slot's center as a drop target.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(104.dp) // uniform cell height
                            .onGloballyPositioned { cellCenters[slot] = it.boundsInRoot().center },
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        if (app != null) {
                            val myPkg = app.packageName
                            // Taps are ignored while a drag is active. The drag only counts as a
                            // move after the summed delta exceeds 24 pixels, and a shorter
                            // long-press ends in the app menu branch.
                            GlyphCell(
                                app = app,
                                action = ManaCoreAction.controlFor(myPkg),
                                enabled = myPkg in activeToggles,
                                isDragging = draggingPkg == myPkg,
                                dragDelta = if (draggingPkg == myPkg) dragDelta else Offset.Zero,
                                onClick = { if (draggingPkg == null) onLaunch(app) },
                                onToggle = { on -> ManaCoreAction.controlFor(myPkg)?.let { onToggle(it, on) } },
                                onDragStart = { dragDelta = Offset.Zero },
                                onDrag = { delta ->
                                    dragDelta += delta
                                    if (draggingPkg == null && dragDelta.getDistance() > 24f) draggingPkg = myPkg
                                },
                                onDragEnd = {
                                    if (draggingPkg != null) {
                                        // The source slot is found by package in the current
                                        // slots. If several slots hold the package, the first
                                        // entry found is used.
                                        val from = slots.entries.firstOrNull { it.value == myPkg }?.key
                                        val startCenter = from?.let(cellCenters::get)
                                        // The drop point is where the cell's center would land
                                        // after the translation, not the finger position.
                                        val dropCenter = startCenter?.plus(dragDelta)
                                        val target = dropCenter?.let {
                                            // Example: start center (100, 50) plus delta (180, 10)
                                            // gives (280, 60), and the recorded center nearest
                                            // that point wins. Squared distance picks the same
                                            // cell without square roots.
                                            cellCenters.minByOrNull { (_, c) -> (c - it).getDistanceSquared() }?.key
                                        }
                                        // Dropping back on the origin cell, or having no recorded
                                        // center, changes nothing and skips onSlots.
                                        if (from != null && target != null && from != target) {
                                            val next = slots.toMutableMap()
                                            val other = next[target]
                                            // A move to an empty slot removes the old key, so the
                                            // package is not listed twice. A swap rewrites both
                                            // keys instead.
                                            if (other == null) { next.remove(from); next[target] = myPkg }
                                            else { next[target] = myPkg; next[from] = other }
                                            // The whole map is reported, auto-placed entries
                                            // included, so those placements become part of the
                                            // saved layout after the first drop.
                                            onSlots(next)
                                        }
                                    } else {
                                        appsByPkg[myPkg]?.let(onAppMenu) // long-press without drag = app menu
                                    }
                                    draggingPkg = null
                                    dragDelta = Offset.Zero
                                },
                                onDragCancel = { draggingPkg = null; dragDelta = Offset.Zero },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one app's glyph, plus a toggle for control entries, and turns pointer input into the
 * callbacks. Its only drag state is the latest drop handler.
 */
@Composable
private fun GlyphCell(
    app: AppEntry,
    action: ManaCoreAction?,
    enabled: Boolean,
    isDragging: Boolean,
    dragDelta: Offset,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // The lift styling applies only after the drag threshold. The translation moves the drawn
    // layer, not the layout, so other cells do not reflow while dragging.
    val dragMod = if (isDragging) {
        Modifier
            .zIndex(1f)
            .graphicsLayer {
                translationX = dragDelta.x
                translationY = dragDelta.y
                scaleX = 1.15f; scaleY = 1.15f; alpha = 0.92f
            }
    } else Modifier

    // The detector below is keyed on the package and outlives recompositions, so it calls the
    // latest drop handler, which sees the current slots.
    val latestDragEnd by rememberUpdatedState(onDragEnd)
    // Placed after clickable, the detector sees the pointer first, so a long press consumes the
    // release and the tap does not fire.
    val tapOrLongPressDrag = Modifier.clickable(onClick = onClick).pointerInput(app.packageName) {
        // Waits for a long press before reporting drags. Consuming each change keeps enclosing
        // gesture handlers from also acting on it.
        detectDragGesturesAfterLongPress(
            onDragStart = { onDragStart() },
            onDragEnd = { latestDragEnd() },
            onDragCancel = { onDragCancel() },
            onDrag = { change, offset -> change.consume(); onDrag(offset) },
        )
    }
    Column(
        modifier = dragMod,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the glyph carries the tap and drag handling, so the toggle below it responds on its
        // own and cannot start a drag.
        MonochromeGlyph(app, tapOrLongPressDrag, size = 60)
        // Only entries with a control action get a toggle. Its state comes from activeToggles, and
        // changes go back through onToggle.
        if (action != null) AppToggle(action, enabled, onToggle)
    }
}
