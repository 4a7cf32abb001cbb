package ev.mana.launcher.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The Mana mark, drawn in a 24 × 7 unit space: five dipping double-arches and
 * two short levelling strokes sweep on in sequence. The writing-on reveal plays
 * once per [key] (not looped), then stays as stationary vector art. The gradient
 * runs left-to-right — amber → orange → red. Render it with
 * `Modifier.width(w).height(w * 7f / 24f)` to preserve the artwork's aspect.
 */
@Composable
fun ManaLogo(modifier: Modifier = Modifier, key: Int = 0) {
    // One-shot "writing on" pass, replayed whenever [key] changes.
    val progress = remember { Animatable(0f) }
    // Keyed on [key], so a new key cancels a running pass and starts over; recomposing with the
    // same key does not replay it.
    LaunchedEffect(key) {
        // Reset first, so a replay starts from a blank mark, not from the finished one.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(durationMillis = 1500, easing = LinearEasing))
    }

    Canvas(modifier) {
        // Artwork units: 24 wide, 7 tall.
        val u = size.width / 24f
        // Kept separate from u, so a canvas that isn't 24:7 stretches the artwork rather than
        // clipping it.
        val v = size.height / 7f

        // 1.2 units wide, e.g. 12 px when the canvas is 240 px wide.
        val stroke = Stroke(width = u * 1.2f, cap = StrokeCap.Round)
        // The gradient spans the whole canvas, so a stroke's colour comes from its x position and
        // doesn't shift while it grows.
        val brush = Brush.linearGradient(
            colors = listOf(Color(0xFFFFB700), Color(0xFFFF6600), Color(0xFFFF0002)),
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
        )

        fun arch(
            x0: Float, y0: Float, c1x: Float, c1y: Float,
            c2x: Float, c2y: Float, ex: Float, ey: Float,
        ): Path = Path().apply {
            moveTo(x0 * u, y0 * v)
            cubicTo(c1x * u, c1y * v, c2x * u, c2y * v, ex * u, ey * v)
        }

        fun line(x0: Float, y0: Float, x1: Float, y1: Float): Path = Path().apply {
            moveTo(x0 * u, y0 * v)
            lineTo(x1 * u, y1 * v)
        }

        // Five dipping double-arches ("m") — the stroke sweep order is the
        // reading order, left arch first.
        val arches = listOf(
            arch(2.02969f, 5.99999f, 1.52978f, 0.499995f, 7.52979f, -1.5f, 6.02969f, 5.99999f),
            arch(6.02969f, 5.9035f, 5.52978f, 0.403514f, 11.5298f, -1.59648f, 10.0297f, 5.9035f),
            arch(10.0297f, 5.9035f, 9.52978f, 0.403514f, 15.5298f, -1.59648f, 14.0297f, 5.9035f),
            arch(14.0297f, 5.9035f, 13.5298f, 0.403514f, 19.5298f, -1.59648f, 18.0297f, 5.9035f),
            arch(18.0297f, 5.9035f, 17.5298f, 0.403514f, 23.5298f, -1.59648f, 22.0297f, 5.9035f),
        )
        // The two levelling strokes, finishing after the arches.
        val finals = listOf(
            line(11.0298f, 4.0f, 13.0298f, 4.0f),
            line(19.0f, 4.0f, 21.0f, 4.0f),
        )

        // Read during drawing, so each animation frame redraws the canvas.
        val p = progress.value
        val measure = PathMeasure()

        // Each arch writes on over 52% of the pass, starting 12% after the
        // previous one, in a cascade that the fifth arch ends at 100%; the two
        // levelling strokes write on over the final 22%.
        arches.forEachIndexed { i, path ->
            val t = ((p - i * 0.12f) / 0.52f).coerceIn(0f, 1f)
            // An arch whose start time hasn't been reached is skipped entirely.
            if (t <= 0f) return@forEachIndexed
            measure.setPath(path, forceClosed = false)
            // A fresh Path for each stroke keeps segments from being merged.
            val part = Path()
            // With t = 0.5, the first half of the arch's length is drawn.
            measure.getSegment(0f, measure.length * t, part, startWithMoveTo = true)
            drawPath(part, brush = brush, style = stroke)
        }
        // For example, p = 0.89 gives f = 0.5; both strokes share f and grow together.
        val f = ((p - 0.78f) / 0.22f).coerceIn(0f, 1f)
        if (f > 0f) {
            finals.forEach { path ->
                measure.setPath(path, forceClosed = false)
                val part = Path()
                measure.getSegment(0f, measure.length * f, part, startWithMoveTo = true)
                drawPath(part, brush = brush, style = stroke)
            }
        }
    }
}
