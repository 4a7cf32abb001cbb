/*
 * Turns a vertical drag on a pointer input scope into opening the drawer.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Opens the drawer after an upward drag of more than 120 px.
 */
internal class DrawerSwipeGesture(private val drawerOpen: MutableState<Boolean>) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Upward movement is negative, so a 150 px swipe up ends at -150 and passes the -120
        // check. The total resets at each drag start, and a cancelled drag never opens the drawer.
        var dragTotal = 0f
        scope.detectVerticalDragGestures(
            onDragStart = { dragTotal = 0f },
            onDragEnd = {
                if (dragTotal < -120f) drawerOpen.value = true
            },
            onVerticalDrag = { _, dy -> dragTotal += dy },
        )
    }
}
