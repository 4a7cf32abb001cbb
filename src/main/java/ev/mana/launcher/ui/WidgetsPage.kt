/*
 * Shows a launcher page where widgets sit on a grid with four columns and square cells, measured
 * below a fixed header inset. Each placement comes from the preferences store, and a
 * WidgetHostController creates its hosted view. WidgetsPage handles long-presses for edit mode and
 * the cell picker. placeWidget allocates an id and either binds it directly or first asks
 * permission through the system bind screen. place turns the provider's preferred size into cell
 * spans and saves the placement. GridWidget keeps each widget's position and size in pixels while
 * it is dragged, snaps them to cells on release, and reports the result through callbacks that
 * save it.
 */
package ev.mana.launcher.ui

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.WidgetHostController
import ev.mana.launcher.data.WidgetPlacement
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** mana Widgets page — a 4-column grid the user can place widgets on.
 *
 *  Column width is a quarter of the screen width (at least 64 dp); row height
 *  is one column cell so widgets snap to a square grid. Long-press enters edit
 *  mode; in edit mode, long-press a free spot to add a widget there, and tap to
 *  leave edit mode. Widgets are moved/resized/removed via their handles in edit
 *  mode. State is a plain pixel offset while dragging and snaps to grid cells on
 *  release, persisted as (col, row, widthCells, heightCells). */
private const val COLUMNS = 4

@Composable
fun WidgetsPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = remember {
        (context.applicationContext as LauncherApp).container
    }
    val widgets = container.widgets
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val providers = remember { widgets.manaProviders() }

    val placements by container.prefs.widgetPlacements
        .collectAsStateWithLifecycle(initialValue = emptyList())

    val config = LocalConfiguration.current
    val widthDp = config.screenWidthDp
    // Integer division rounds the cell size down, with a 64 dp minimum: a 360 dp screen gives 90
    // dp cells, and a 200 dp screen gives 50, which is raised to 64.
    val cellDp = (widthDp / COLUMNS).coerceAtLeast(64)
    val cellPx = with(density) { cellDp.dp.toPx() }
    // Grid rows start below the header.
    val topInsetPx = with(density) { 72.dp.toPx() }

    var editMode by remember { mutableStateOf(false) }
    // Holds the (col, row) picked by a long-press in edit mode; while it is non-null the provider
    // sheet below is shown.
    var pickerForCell by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Keeps the provider, the allocated widget id and the target cell while the system bind screen
    // is open, because the result callback receives only the activity result.
    val pendingAdd = remember {
        mutableStateOf<Triple<AppWidgetProviderInfo, Int, Pair<Int, Int>>?>(null)
    }

    // Permission flow for the bind intent.
    val bindLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val pending = pendingAdd.value ?: return@rememberLauncherForActivityResult
        // Cleared before the result is handled, so a later result cannot place the same widget
        // again.
        pendingAdd.value = null
        val (info, widgetId, cell) = pending
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            place(widgets, cellDp, scope, container, info, widgetId, cell.first, cell.second)
        } else {
            // When the user declines, the allocated id is released so it does not stay allocated
            // in the host with no placement.
            widgets.deleteId(widgetId)
        }
    }

    // Allocates a new id for every add. If binding is already allowed, the widget is placed at
    // once; otherwise the system bind screen is launched and placement resumes in bindLauncher's
    // callback.
    fun placeWidget(info: AppWidgetProviderInfo, cell: Pair<Int, Int>) {
        val id = widgets.allocateId()
        if (widgets.bindAllowed(id, info.provider)) {
            place(widgets, cellDp, scope, container, info, id, cell.first, cell.second)
        } else {
            pendingAdd.value = Triple(info, id, cell)
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            }
            // If the bind screen cannot be launched, the freshly allocated id is deleted.
            runCatching { bindLauncher.launch(intent) }
                .onFailure { widgets.deleteId(id) }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(editMode, cellPx, topInsetPx) {
                detectTapGestures(
                    onLongPress = { offset ->
                        if (!editMode) {
                            editMode = true
                        } else {
                            // Maps the press position to a cell. With cellPx 270 and an inset of
                            // 216, a press at (600, 500) gives col 2 and row (500-216)/270 ≈ 1.05,
                            // so row 1. A press above the inset truncates toward zero and is held
                            // at row 0.
                            val col = (offset.x / cellPx).toInt().coerceIn(0, COLUMNS - 1)
                            val row = ((offset.y - topInsetPx) / cellPx).toInt().coerceAtLeast(0)
                            pickerForCell = col to row
                        }
                    },
                    onTap = {
                        if (editMode) editMode = false
                    },
                )
            },
    ) {
        Text(
            text = if (editMode) "Widgets bearbeiten" else "Widgets",
            color = Color(0xFFEDEDED),
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp),
        )
        // The Done chip is a second way out of edit mode, next to tapping the page.
        if (editMode) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 12.dp)
                    .background(Color(0xFF1E1E1E), CircleShape)
                    .clickable { editMode = false }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF34C759),
                )
                Text(
                    " Fertig",
                    color = Color(0xFFEDEDED),
                    fontSize = 14.sp,
                )
            }
        }
        // The hint appears only when nothing is stored, and its wording depends on the mode.
        if (placements.isEmpty()) {
            Text(
                text = if (editMode) "Lange auf eine freie Stelle drücken, " +
                    "um ein Widget hinzuzufügen."
                else "Lange drücken, um Widgets hinzuzufügen und zu bearbeiten.",
                color = Color(0xFF7A7A7A),
                fontSize = 14.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 32.dp),
            )
        }

        // Render placed widgets.
        for (placement in placements) {
            // The provider info is fetched once per widget id. A placement whose id no longer
            // resolves is skipped and not drawn.
            val info = remember(placement.appWidgetId) { widgets.info(placement.appWidgetId) }
                ?: continue
            GridWidget(
                placement = placement,
                editMode = editMode,
                cellDp = cellDp,
                cellPx = cellPx,
                topInsetPx = topInsetPx,
                createView = { widgets.createView(placement.appWidgetId, info) },
                onMove = { col, row ->
                    scope.launch {
                        // Copies the placement captured in this composition and changes only the
                        // position, so the spans and provider stay as they are.
                        container.prefs.upsertWidgetPlacement(placement.copy(col = col, row = row))
                    }
                },
                onResize = { w, h ->
                    widgets.setSize(placement.appWidgetId, w * cellDp, h * cellDp)
                    scope.launch {
                        container.prefs.upsertWidgetPlacement(placement.copy(wSpan = w, hSpan = h))
                    }
                },
                onRemove = {
                    widgets.deleteId(placement.appWidgetId)
                    scope.launch { container.prefs.removeWidgetPlacement(placement.appWidgetId) }
                },
            )
        }
    }

    // Bottom sheet: pick a provider to add at the chosen cell.
    val cell = pickerForCell
    // The sheet stays open while a cell is pending; dismissing it clears the cell.
    if (cell != null) {
        ModalBottomSheet(
            onDismissRequest = { pickerForCell = null },
            sheetState = rememberModalBottomSheetState(),
            containerColor = Color(0xFF141414),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    "Widget hinzufügen",
                    color = Color(0xFFEDEDED),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                if (providers.isEmpty()) {
                    Text(
                        "Keine mana-Widgets installiert.",
                        color = Color(0xFF7A7A7A),
                        fontSize = 14.sp,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
                for (p in providers) {
                    // The label is cached per provider, and if loading it throws, "Widget" is
                    // shown instead.
                    val label = remember(p) {
                        runCatching { p.loadLabel(context.packageManager).toString() }
                            .getOrDefault("Widget")
                    }
                    Text(
                        label,
                        color = Color(0xFFDADADA),
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The sheet closes right away, even when placement must still wait
                                // for the bind permission result.
                                placeWidget(p, cell)
                                pickerForCell = null
                            }
                            .padding(vertical = 14.dp),
                    )
                }
            }
        }
    }
}

/**
 * Works out spans from the provider's preferred size in dp. With cellDp 90, a preferred width of
 * 250 gives ceil(2.78) = 3 and a height of 110 gives ceil(1.22) = 2. Width spans are limited to
 * 1..4 and height spans to 1..6.
 */
private fun place(
    widgets: WidgetHostController,
    cellDp: Int,
    scope: CoroutineScope,
    container: LauncherApp.Container,
    info: AppWidgetProviderInfo,
    widgetId: Int,
    col: Int,
    row: Int,
) {
    val wSpan = (widgets.preferredWidthDp(info).toDouble() / cellDp.toDouble())
        .let { ceil(it).toInt().coerceIn(1, COLUMNS) }
    val hSpan = (widgets.preferredHeightDp(info).toDouble() / cellDp.toDouble())
        .let { ceil(it).toInt().coerceIn(1, 6) }
    // Moves the widget left so it fits in the four columns: col 3 with wSpan 3 is limited to 0..1,
    // so it becomes 1.
    val clampedCol = col.coerceIn(0, COLUMNS - wSpan)
    // The host size is set synchronously, while the placement is saved in the page's coroutine
    // scope.
    widgets.setSize(widgetId, wSpan * cellDp, hSpan * cellDp)
    scope.launch {
        // Saves the provider as its flattened component string, along with the clamped column, a
        // row of at least 0 and both spans.
        container.prefs.upsertWidgetPlacement(
            WidgetPlacement(
                appWidgetId = widgetId,
                provider = info.provider.flattenToString(),
                col = clampedCol,
                row = row.coerceAtLeast(0),
                wSpan = wSpan,
                hSpan = hSpan,
            )
        )
    }
}

/**
 * Draws one placed widget at its pixel offset and size. In edit mode it also shows three chips:
 * move, remove and resize. Drag gestures change the pixel state directly; on release the values
 * snap to whole cells and are passed to onMove or onResize.
 */
@Composable
private fun GridWidget(
    placement: WidgetPlacement,
    editMode: Boolean,
    cellDp: Int,
    cellPx: Float,
    topInsetPx: Float,
    createView: () -> AppWidgetHostView?,
    onMove: (col: Int, row: Int) -> Unit,
    onResize: (wSpan: Int, hSpan: Int) -> Unit,
    onRemove: () -> Unit,
) {
    val density = LocalDensity.current
    val widgetId = placement.appWidgetId
    // Pixel position/size while dragging; snap-aligned at gesture end.
    val offsetX = remember(widgetId, cellPx) { mutableStateOf(placement.col * cellPx) }
    val offsetY =
        remember(widgetId, cellPx) {
            // The y offset includes topInsetPx, the same inset the page's long-press uses when it
            // maps a press to a row.
            mutableStateOf(topInsetPx + placement.row * cellPx)
        }
    val wPx = remember(widgetId, cellPx) { mutableStateOf(placement.wSpan * cellPx) }
    val hPx = remember(widgetId, cellPx) { mutableStateOf(placement.hSpan * cellPx) }

    // The pixel size is converted back to dp because Modifier.size takes Dp values.
    val widgetWidthDp = with(density) { wPx.value.toDp() }
    val widgetHeightDp = with(density) { hPx.value.toDp() }

    Box(
        modifier = Modifier
            .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
            .size(width = widgetWidthDp, height = widgetHeightDp)
            .padding(3.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF101010),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The factory runs when the view is first created; if the host returns no view, an
            // empty FrameLayout fills the slot.
            AndroidView(
                factory = { ctx ->
                    createView() ?: FrameLayout(ctx)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (editMode) {
            // Top-left drag handle = move.
            HandleChip(
                icon = Icons.Filled.DragIndicator,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .pointerInput(widgetId, cellPx, placement) {
                        // The handler is keyed on placement, so the drag-end clamp uses the
                        // current wSpan.
                        detectDragGestures(
                            onDragEnd = {
                                val col = (offsetX.value / cellPx)
                                    .roundToInt().coerceIn(0, COLUMNS - placement.wSpan)
                                val row = ((offsetY.value - topInsetPx) / cellPx)
                                    .roundToInt().coerceAtLeast(0)
                                offsetX.value = col * cellPx
                                offsetY.value = topInsetPx + row * cellPx
                                onMove(col, row)
                            },
                        ) { change, drag ->
                            change.consume()
                            // During a drag the offset follows the finger freely; it is snapped
                            // only in onDragEnd.
                            offsetX.value += drag.x
                            offsetY.value += drag.y
                        }
                    },
            )
            // Removing takes effect at once, with no confirmation step.
            HandleChip(
                icon = Icons.Filled.Close,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clickable { onRemove() },
            )
            // Bottom-right resize handle = drag to widen/lengthen.
            HandleChip(
                icon = Icons.Filled.OpenInFull,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .pointerInput(widgetId, cellPx, placement) {
                        // Resizing grows or shrinks from the bottom-right corner while the
                        // top-left stays fixed.
                        detectDragGestures(
                            onDragEnd = {
                                val w = (wPx.value / cellPx)
                                    .roundToInt().coerceIn(1, COLUMNS - placement.col)
                                val h = (hPx.value / cellPx).roundToInt().coerceIn(1, 6)
                                wPx.value = w * cellPx
                                hPx.value = h * cellPx
                                onResize(w, h)
                            },
                        ) { change, drag ->
                            change.consume()
                            // Raw pixel deltas are added here; values below one cell are raised
                            // back to one span only at drag end.
                            wPx.value += drag.x
                            hPx.value += drag.y
                        }
                    },
            )
        }
    }
}

/**
 * A 26 dp circular chip holding a 16 dp icon. The caller's modifier comes first in the chain, so
 * alignment, clicks and pointer input are attached before this chip's own padding and size.
 */
@Composable
private fun HandleChip(icon: ImageVector, modifier: Modifier = Modifier) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .padding(2.dp)
            .size(26.dp)
            .background(Color(0xCC1E1E1E), CircleShape),
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFEDEDED),
        )
    }
}
