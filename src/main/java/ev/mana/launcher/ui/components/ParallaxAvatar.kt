/*
 * Stacks two images clipped to a circle: an optional depth image at 30 % opacity and the cut-out
 * on top. Both move by one shared offset, the cut-out with it and the depth image against it. Each
 * drag step adds a quarter of the finger's movement to the offset, clamped to ±8 dp on each axis.
 * Ending or cancelling the drag animates the offset back to zero with a spring. The offset lives
 * in an Animatable read inside graphicsLayer, so moving the layers does not recompose them.
 */
package ev.mana.launcher.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** The cut-out photo in a circle that a drag shifts against its faint depth image; it springs back on release. */
@Composable
fun ParallaxAvatar(cutoutUrl: String, depthUrl: String?, size: Dp) {
    // The bound in pixels for the current density: at density 2.75, 8 dp is 22 px.
    val max = with(LocalDensity.current) { 8.dp.toPx() }
    // Both layers are drawn 15 % larger, so a shift of up to 8 dp shows no edge inside the circle.
    val shift = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Gesture callbacks are not suspending, so snaps and springs are launched in this scope, which
    // lives as long as the composable does.
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .pointerInput(Unit) {
                // The lambda ends in Unit so that it fits the () -> Unit shape that onDragEnd and
                // onDragCancel expect.
                val springBack = { scope.launch { shift.animateTo(Offset.Zero, spring()) }; Unit }
                detectDragGestures(onDragEnd = springBack, onDragCancel = springBack) { change, drag ->
                    change.consume()
                    // Each axis is clamped on its own, so the offset stays in a square. With max =
                    // 22 px, a drag of (100, -200) from zero gives (25, -50), which snaps to (22,
                    // -22).
                    val next = shift.value + drag / 4f
                    // snapTo cancels a spring-back that is still running, so a new drag takes over
                    // at once from the current offset.
                    scope.launch { shift.snapTo(Offset(next.x.coerceIn(-max, max), next.y.coerceIn(-max, max))) }
                }
            },
    ) {
        // Without a depth URL only the cut-out is drawn and moves.
        if (depthUrl != null) {
            AsyncImage(
                model = depthUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The depth layer moves opposite to the cut-out. At offset (10, 0) the two
                    // layers are 20 px apart, which doubles the parallax seen for a given shift.
                    scaleX = 1.15f; scaleY = 1.15f; translationX = -shift.value.x; translationY = -shift.value.y; alpha = 0.3f
                },
            )
        }
        // Drawn after the depth image, so the cut-out stays on top.
        AsyncImage(
            model = cutoutUrl,
            contentDescription = "Profilbild",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // The offset is read in the layer block, so each snap only redraws this layer and
                // does not recompose the image.
                scaleX = 1.15f; scaleY = 1.15f; translationX = shift.value.x; translationY = shift.value.y
            },
        )
    }
}
