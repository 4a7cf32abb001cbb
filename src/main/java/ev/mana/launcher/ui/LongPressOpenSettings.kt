/*
 * Turns a long press on a pointer input scope into showing the settings; plain taps do nothing.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Opens the settings on a long press.
 */
internal class LongPressOpenSettings(private val showSettings: MutableState<Boolean>) {
    /**
     * detectTapGestures keeps listening, so invoke runs until its coroutine is cancelled.
     */
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectTapGestures(onLongPress = { showSettings.value = true })
}
