/*
 * Draws the on/off controls of an app tile and picks one of three variants from the action's
 * style. AppToggle dispatches to two animated switches, which share SwitchScaffold, or to a
 * one-shot camera button. The switches keep no checked state of their own. A tap only reports the
 * inverted value through the callback, and the knob moves only once the caller recomposes with the
 * new checked value. Each variant supplies its own brushes, glow colour and knob icon, while the
 * scaffold owns the geometry and the animations.
 */
package ev.mana.launcher.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ev.mana.launcher.data.ManaCoreAction

// Ein/Aus-Schalter der App-Tile: Pill-Aufbau (Glow, Ring, Ober-/Unterlicht,
// weicher Knopf mit Lichtfleck), in drei Varianten je nach Funktion.
private val TRACK_W = 58.dp
/**
 * The track is 30dp tall and the knob is 26dp, so a vertically centred knob leaves a 2dp gap above
 * and below. SwitchScaffold's horizontal pad of 2dp matches that gap.
 */
private val TRACK_H = 30.dp
private val KNOB = 26.dp

/**
 * The checked value is passed through to the switch variants only. The photo variant ignores it
 * and always reports true.
 */
@Composable
fun AppToggle(
    action: ManaCoreAction,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (action.style) {
        ManaCoreAction.ToggleStyle.RECORD -> RecordSwitch(checked, onToggle, modifier)
        ManaCoreAction.ToggleStyle.TRACK -> TrackSwitch(checked, onToggle, modifier)
        // Momentaktion: jeder Tap löst aus und meldet immer true.
        ManaCoreAction.ToggleStyle.PHOTO -> PhotoButton({ onToggle(true) }, modifier)
    }
}

/**
 * There is no checked state and no knob here, only a fixed gradient pill with a centred camera
 * icon. It has the same size as the switches, so tiles line up whichever variant is shown.
 */
@Composable
private fun PhotoButton(onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(50)
    // Momentaktion statt Schalter: dunkles Pill ohne Knopf, nur mit Kamera.
    val fill = Brush.verticalGradient(
        listOf(
            Color(0xFF101A13),
            Color(0xFF1E2C22),
        ),
    )
    // The interaction source is remembered so it stays the same across recompositions. It is
    // passed with indication = null, so a tap shows no ripple.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier
            .width(TRACK_W)
            .height(TRACK_H)
            .background(fill, shape)
            .border(1.dp, Color(0xFF000000), shape)
            .clickable(interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.PhotoCamera,
            contentDescription = "Essen fotografieren",
            modifier = Modifier.size(21.dp),
            tint = Color(0xFF6FBF84),
        )
    }
}

// ── Pill-Gehäuse + Knopf ───────────────────────────────────────────────────────

@Composable
private fun SwitchScaffold(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier,
    trackBrush: Brush,
    glowColor: Color,
    knobBrush: Brush,
    knobBorderColor: Color,
    knobContent: @Composable () -> Unit,
) {
    // The knob target is worked out from constants. When checked, it is 58 - 26 - 2 = 30dp from
    // the start. When unchecked, it is 2dp. This leaves the same 2dp inset on either side.
    val pad = 2.dp
    val target = if (checked) TRACK_W - KNOB - pad else pad
    // A damping ratio below 1 makes the knob overshoot slightly and settle with a small bounce. It
    // does not stop dead.
    val knobOffset by animateDpAsState(
        targetValue = target,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 680f),
        label = "knob",
    )
    // The glow fades between transparent and the variant's colour. It is drawn as a second
    // background over the track brush, so the track gradient still shows through the translucent
    // glow.
    val glow by animateColorAsState(
        targetValue = if (checked) glowColor else Color.Transparent,
        label = "glow",
    )
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(50)

    // The click handler sends the negated current value. Two quick taps before recomposition would
    // both see the same stale checked value.
    Box(
        modifier
            .width(TRACK_W)
            .height(TRACK_H)
            // Hit-Target ist nur der Schalter selbst.
            .clickable(interaction, indication = null) { onCheckedChange(!checked) },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The track is drawn in layers: gradient, glow, an outer 1dp black ring, then a 1dp inset
        // before a 0.5dp gradient ring. This gives a double-edged rim.
        Box(
            Modifier
                .size(TRACK_W, TRACK_H)
                .background(trackBrush, shape)
                .background(glow, shape)
                .border(1.dp, Color(0xFF000000), shape)
                .padding(1.dp)
                .border(0.5.dp, Brush.verticalGradient(listOf(Color(0x33000000), Color(0x11FFFFFF))), shape),
        )

        // The knob's shadow uses clip = false, so the shadow is not clipped to the knob's bounds.
        Box(
            Modifier
                .offset(x = knobOffset)
                .size(KNOB)
                .shadow(elevation = 5.dp, shape = CircleShape, clip = false)
                .background(knobBrush, CircleShape)
                .border(0.5.dp, knobBorderColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The highlight's centre and radius are passed as pixels taken from the dp number.
            // With KNOB at 26 they are (28.6, 26) and 62.4 px.
            Box(
                Modifier
                    .size(KNOB)
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0x66FFFFFF), Color.Transparent),
                            Offset(KNOB.value * 1.1f, KNOB.value * 1.0f),
                            KNOB.value * 2.4f,
                        ),
                        CircleShape,
                    ),
            )
            // The content is emitted after the highlight, so the icon sits on top of the light
            // spot.
            knobContent()
        }
    }
}

// ── Aufnahme-Switch: aus dunkel, an rot ────────────────────────────────────────

@Composable
private fun RecordSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier) {
    val red = Color(0xFFFF3B30)
    val glassFrame = Brush.verticalGradient(listOf(Color(0xFF3A3A3A), Color(0xFF141414)))
    val trackBrush = Brush.verticalGradient(listOf(Color(0xFF050505), Color(0xFF222222)))

    // The red glow is 45% opaque, so the dark track stays visible under it when checked.
    val glowColor = red.copy(alpha = 0.45f)
    // The knob ring is brighter when checked (alpha 0x66) than when unchecked (alpha 0x33).
    val knobBorder = Color(if (checked) 0x66FFFFFF else 0x33FFFFFF)
    // When unchecked, the knob reuses the dark vertical gradient. When checked, it switches to a
    // red radial gradient that runs light, then mid, then dark from the centre out.
    val knobBrush = if (checked) {
        Brush.radialGradient(listOf(Color(0xFFFFC9C2), Color(0xFFFF3B30), Color(0xFF7E0C06)))
    } else {
        glassFrame
    }

    SwitchScaffold(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        trackBrush = trackBrush,
        glowColor = glowColor,
        knobBrush = knobBrush,
        knobBorderColor = knobBorder,
    ) {
        // The icon has no content description. Its tint is dark on the lit knob and a muted red on
        // the dark one.
        Icon(
            Icons.Filled.FiberManualRecord,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = Color(if (checked) 0xFF3A0502 else 0xFFB0524C),
        )
    }
}

// ── GPS-Switch: aus dunkel, an grün ────────────────────────────────────────────

@Composable
private fun TrackSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier) {
    val green = Color(0xFF30D158)
    val glassFrame = Brush.verticalGradient(listOf(Color(0xFF3A3A3A), Color(0xFF141414)))
    val trackBrush = Brush.verticalGradient(listOf(Color(0xFF05100A), Color(0xFF18301F)))

    // This mirrors RecordSwitch with green in place of red and a slightly weaker 42% glow.
    val glowColor = green.copy(alpha = 0.42f)
    val knobBorder = Color(if (checked) 0x66FFFFFF else 0x33FFFFFF)
    val knobBrush = if (checked) {
        Brush.radialGradient(listOf(Color(0xFFD8FFE2), Color(0xFF30D158), Color(0xFF0E5A24)))
    } else {
        glassFrame
    }

    SwitchScaffold(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        trackBrush = trackBrush,
        glowColor = glowColor,
        knobBrush = knobBrush,
        knobBorderColor = knobBorder,
    ) {
        // The tint flips the same way as the record icon: dark green when checked, muted green
        // when unchecked.
        Icon(
            Icons.Filled.NearMe,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color(if (checked) 0xFF062611 else 0xFF5E8A6E),
        )
    }
}
