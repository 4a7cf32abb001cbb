package ev.mana.launcher.data

import android.content.ComponentName
import android.os.UserHandle
import androidx.compose.ui.graphics.ImageBitmap

/**
 * One launchable item for a given user, with its icon and glyph already
 * decoded into ImageBitmaps.
 */
data class AppEntry(
    val label: String,
    val packageName: String,
    val componentName: ComponentName,
    val user: UserHandle,
    val icon: ImageBitmap,
    /** Monochrome themed glyph. */
    val glyph: ImageBitmap,
) {
    /** Identity built from the component and the owning user. */
    val key: String get() = "${componentName.flattenToShortString()}#${user.hashCode()}"
    /**
     * The trailing dot in the prefix keeps a package such as ev.manager from matching; only
     * ev.mana.* packages count.
     */
    val isMana: Boolean get() = packageName.startsWith("ev.mana.")
}
