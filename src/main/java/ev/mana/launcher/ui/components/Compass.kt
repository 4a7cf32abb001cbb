/*
 * Draws a small compass dial that turns with the device's heading. A rotation-vector sensor
 * listener writes the azimuth into a float state, registering when the composable enters
 * composition and unregistering on dispose. The Canvas and the letter labels both read that state,
 * so each sensor update redraws them. The tick ring and needle are rotated by the negative
 * heading, so they stay aligned with north while the amber top marker stays fixed to the device.
 */
package ev.mana.launcher.ui.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Compass(modifier: Modifier = Modifier, sizeDp: Int = 60) {
    val context = LocalContext.current
    // Holds the azimuth in degrees within [0, 360). It stays 0 until the first sensor event
    // arrives, or stays 0 for good if no sensor is available.
    val heading = remember { mutableFloatStateOf(0f) }
    // The Unit key registers the listener only once for this composition. If the sensor service or
    // the rotation-vector sensor is missing, nothing is registered and the dial stays at north.
    DisposableEffect(Unit) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val listener = object : SensorEventListener {
            // These buffers are reused for every event rather than allocated per callback: a 3x3
            // rotation matrix and azimuth/pitch/roll.
            private val rotationMatrix = FloatArray(9)
            private val orientation = FloatArray(3)

            override fun onSensorChanged(event: SensorEvent) {
                // Any exception thrown during conversion is swallowed, and the previous heading is
                // kept.
                runCatching {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                    SensorManager.getOrientation(rotationMatrix, orientation)
                    // The azimuth comes back in radians within -π..π. For example, -π/2 gives
                    // -90°, and (-90 + 360) % 360 = 270.
                    val deg = Math.toDegrees(orientation[0].toDouble()).toFloat()
                    heading.floatValue = (deg + 360f) % 360f
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        if (sensorManager != null && rotationSensor != null) {
            // SENSOR_DELAY_UI is a rate suited to UI updates rather than the fastest sampling.
            sensorManager.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sensorManager?.unregisterListener(listener) }
    }

    Box(modifier = modifier.size(sizeDp.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(sizeDp.dp)) {
            val center = Offset(size.width / 2, size.height / 2)
            // Using the smaller side keeps the dial inside the canvas even if it is not square.
            val radius = (size.minDimension / 2)

            // Hintergrund + 3D-Ring
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF161616), Color(0xFF0A0A0A)),
                    center = Offset(center.x, center.y - radius * 0.3f),
                    radius = radius * 1.3f,
                ),
                radius = radius - 1f,
            )
            // The three rims are drawn at fixed pixel insets from the edge, giving a dark outer
            // line, a light highlight and an inner shadow.
            drawCircle(color = Color(0xFF000000), radius = radius - 0.5f, style = Stroke(width = 2.5.dp.toPx()))
            drawCircle(color = Color(0xFF3C3C3C), radius = radius - 2f, style = Stroke(width = 1.dp.toPx()))
            drawCircle(color = Color(0xFF1C1C1C), radius = radius - 4f, style = Stroke(width = 1.dp.toPx()))

            // ── Windrose (dreht um -heading) ──────────────────
            rotate(-heading.floatValue, center) {
                // This draws 24 ticks, one every 15°. Multiples of 90 reach 12px inward, other
                // multiples of 45 reach 9px, and the rest reach 7px. All ticks start 4.5px inside
                // the edge.
                for (i in 0 until 360 step 15) {
                    val rad = Math.toRadians(i.toDouble())
                    val isCardinal = i % 90 == 0
                    val isMajor = i % 45 == 0
                    val inner = radius - 4.5f
                    val outer = radius - when {
                        isCardinal -> 12f
                        isMajor -> 9f
                        else -> 7f
                    }
                    val col = if (isCardinal) Color(0xFFBFBFBF) else Color(0xFF5A5A5A)
                    // Sin is used for x and minus cos for y, so 0° points up and angles grow
                    // clockwise in screen coordinates. For example, i = 90 gives a tick on the
                    // right, level with the center.
                    val x1 = center.x + (inner * sin(rad)).toFloat()
                    val y1 = center.y - (inner * cos(rad)).toFloat()
                    val x2 = center.x + (outer * sin(rad)).toFloat()
                    val y2 = center.y - (outer * cos(rad)).toFloat()
                    drawLine(col, Offset(x1, y1), Offset(x2, y2), strokeWidth = if (isCardinal) 2f else 1f)
                }
            }

            // ── Nadel: rot N-Spitze, silber S ─────────────────
            rotate(-heading.floatValue, center) {
                // Each half is a kite whose tip lies 62% of the radius from the center. The north
                // half also extends 0.6 × needleW below the center, and the south half extends the
                // same amount above it, so the two overlap slightly around the pivot.
                val needleLen = radius * 0.62f
                val needleW = radius * 0.12f
                val northPath = Path().apply {
                    moveTo(center.x, center.y - needleLen)
                    lineTo(center.x - needleW, center.y)
                    lineTo(center.x, center.y + needleW * 0.6f)
                    lineTo(center.x + needleW, center.y)
                    close()
                }
                drawPath(northPath, Color(0xFFFF453A))
                val southPath = Path().apply {
                    moveTo(center.x, center.y + needleLen)
                    lineTo(center.x - needleW, center.y)
                    lineTo(center.x, center.y - needleW * 0.6f)
                    lineTo(center.x + needleW, center.y)
                    close()
                }
                drawPath(southPath, Color(0xFF9A9A9A))
            }

            // ── Pivot ─────────────────────────────────────────
            drawCircle(color = Color(0xFF2A2A2A), radius = radius * 0.13f, center = center)
            drawCircle(color = Color(0xFF606060), radius = radius * 0.13f, center = center, style = Stroke(width = 1.dp.toPx()))

            // ── Gerätedreh-Zeiger oben ────────────────────────
            val topY = center.y - radius + 1f
            // This triangle is drawn outside any rotation, so it always marks the top of the
            // device and shows the direction the device faces against the needle.
            drawPath(
                Path().apply {
                    moveTo(center.x, topY + 1f)
                    lineTo(center.x - radius * 0.1f, topY + radius * 0.18f)
                    lineTo(center.x + radius * 0.1f, topY + radius * 0.18f)
                    close()
                },
                color = Color(0xFFFFB020),
            )
        }

        // N, O, S, W immer richtig ausgerichtet (drehen um heading)
        listOf("N" to 0f, "O" to 90f, "S" to 180f, "W" to 270f).forEach { (label, deg) ->
            val r = (sizeDp / 2f) - 10f
            // The heading is subtracted to match the canvas rotation by -heading. With sizeDp =
            // 60, r is 20dp, and at heading 90 the N label sits at deg -90, which gives x = -20, y
            // = 0, on the left side. The offsets are taken from the Box center because of the
            // center alignment.
            val rad = Math.toRadians((deg - heading.floatValue).toDouble())
            val x = (r * sin(rad)).toFloat()
            val y = (-r * cos(rad)).toFloat()
            Text(
                text = label,
                color = if (label == "N") Color(0xFFFF6B61) else Color(0xFFCFCFCF),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.offset(x.dp, y.dp),
            )
        }
    }
}
