/*
 * Shows finished memos still waiting in the inbox, either as a compact card stack or as a
 * full-screen overlay list. MemoInboxCards draws one card for a single entry. For several entries
 * it adds up to two faded layers behind the first entry, and tapping the front card calls onExpand
 * instead of opening it. MemoInboxOverlay lists every entry, each card opening or dismissing its
 * own entry, and the backdrop or close text calls onClose. Both draw their cards through
 * MemoInboxCard and hold no state about the list itself.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ev.mana.launcher.data.MemoInboxEntry

// Cards für fertige Memos, die noch in der Inbox liegen.
// Dunkle Surface mit einer gemeinsamen Akzentfarbe.
private val ACCENT = Color(0xFF7FB2FF)

/**
 * Cards-Stack für die offenen Memos. Wenn nur EIN Memo offen ist, wird es normal angezeigt;
 * bei mehreren bekommt das oberste eine Stack-Optik (Hinweis "weitere darunter"), und
 * ein Tap darauf klappt das Inbox-Overlay auf.
 */
@Composable
fun MemoInboxCards(
    entries: List<MemoInboxEntry>,
    onOpen: (MemoInboxEntry) -> Unit,
    onDismiss: (MemoInboxEntry) -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no entries nothing is emitted, so the stack takes no space.
    if (entries.isEmpty()) return
    // A single entry opens directly on tap, since there is nothing to expand.
    if (entries.size == 1) {
        MemoInboxCard(
            entry = entries[0],
            subtitle = "Memo fertig \u00b7 tippen zum \u00d6ffnen",
            onOpen = { onOpen(entries[0]) },
            onDismiss = { onDismiss(entries[0]) },
            modifier = modifier.fillMaxWidth(),
        )
    } else {
        // The caller's modifier goes on the Box, so it applies to the whole stack. Box children
        // draw in order, so the layers from the loop sit behind the front card added after them.
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Stack-Hintergrund-Cards (nur visuelle Hilfe, höchstens zwei Layer).
            for (i in 2 downTo 1) {
                // Layer i needs more than i entries. With 2 entries only layer 1 is drawn, because
                // 2 > 1 skips layer 2. With 3 or more, both layers are drawn.
                if (i > entries.size - 1) continue
                // Layer i is inset i*11 dp per side, shifted down i*7 dp and faded. Layer 1 is
                // inset 11 dp, shifted 7 dp and drawn at 0.70 alpha. Layer 2 is inset 22 dp,
                // shifted 14 dp and drawn at 0.45 alpha.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = (i * 11).dp)
                        .offset(y = (i * 7).dp)
                        .height(64.dp)
                        .alpha(if (i == 1) 0.70f else 0.45f),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF0F0F0F),
                ) {}
            }
            // The front card always shows entries[0]. Its tap expands the overlay, but its close
            // button still dismisses only that first entry.
            MemoInboxCard(
                entry = entries[0],
                subtitle = "${entries.size} Memos \u00b7 tippen zum Aufklappen",
                onOpen = onExpand,
                onDismiss = { onDismiss(entries[0]) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Expandiertes Inbox-Overlay. Liegt als dunkler Vorhang über dem Inhalt und
 * listet alle offenen Memos in einer scrollbaren Spalte. Tap auf einen Eintrag
 * ruft [onOpen] auf; Tap auf den Vorhang oder "Schließen" schließt das Overlay.
 */
@Composable
fun MemoInboxOverlay(
    entries: List<MemoInboxEntry>,
    onOpen: (MemoInboxEntry) -> Unit,
    onDismiss: (MemoInboxEntry) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The translucent scrim closes the overlay on tap without a ripple, and the interaction source
    // is remembered across recompositions. Taps that no clickable child consumes, such as those on
    // empty header space, also reach this handler.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClose,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // systemBarsPadding keeps the header and list clear of the system bars while the scrim
        // still fills the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .systemBarsPadding()
                .padding(horizontal = 12.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "${entries.size} Memos",
                    color = Color(0xFFEDEDED),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes the leftover width, pushing the close text to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    "Schlie\u00dfen",
                    modifier = Modifier.clickable(onClick = onClose),
                    color = ACCENT,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Only this list scrolls; the header above it stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each card captures its own entry, so the callbacks always get the tapped one.
                // Opening an entry does not call onClose.
                entries.forEach { entry ->
                    MemoInboxCard(
                        entry = entry,
                        subtitle = "Memo fertig \u00b7 tippen zum \u00d6ffnen",
                        onOpen = { onOpen(entry) },
                        onDismiss = { onDismiss(entry) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Tapping the whole surface calls onOpen, while the trailing button calls onDismiss and consumes
 * its own tap, so dismissing never also opens. The subtitle is passed in so the stack and the
 * overlay can word the action differently.
 */
@Composable
private fun MemoInboxCard(
    entry: MemoInboxEntry,
    subtitle: String,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.clickable(onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF1A1A1A),
    ) {
        Row(
            modifier = Modifier
                .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(ACCENT.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // This icon is decorative and has no content description; the close icon below
                // carries the spoken label.
                Icon(
                    Icons.Filled.GraphicEq,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ACCENT,
                )
            }
            // With weight 1 the text column takes the remaining width, so long headlines wrap
            // instead of pushing the close button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    subtitle,
                    color = ACCENT,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
                // A blank or whitespace-only headline shows "Neues Memo" instead. Longer headlines
                // are cut to two lines with an ellipsis.
                Text(
                    entry.headline.ifBlank { "Neues Memo" },
                    color = Color(0xFFEDEDED),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onDismiss) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Memo l\u00f6schen",
                    tint = Color(0xFF9BA4B0),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
