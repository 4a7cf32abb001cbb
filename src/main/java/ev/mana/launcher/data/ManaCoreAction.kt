package ev.mana.launcher.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color

/**
 * A live control for one Mana Core app, used by the capture widgets.
 *
 * Toggle controls target an explicit control activity inside the app and pass
 * a Boolean start/stop extra. If that component does not resolve, they fall
 * back to the app's launch intent with a deep-link action.
 */
data class ManaCoreAction private constructor(
    val packageName: String,
    val actionLabel: String,
    val kind: Kind,
    val accent: Color,
    val style: ToggleStyle,
    val build: (Context) -> Intent?,
    val stopBuild: ((Context) -> Intent?)? = null,
) {
    /** Toggle controls have a start AND a stop pathway; ACTION/OPEN are one-shot. */
    val isToggle get() = kind == Kind.TOGGLE

    /**
     * Only TOGGLE entries set stopBuild. isToggle is true just for TOGGLE.
     */
    enum class Kind { OPEN, TOGGLE, ACTION }

    /** Visual style of the control. */
    enum class ToggleStyle { RECORD, TRACK, PHOTO }

    /**
     * controlFor returns the first entry whose package matches, so a second entry for the same
     * package would never be found.
     */
    companion object {
        private const val MEMORO = "ev.mana.memoro"
        private const val VIADOCU = "ev.mana.viadocu"
        private const val NUTRIPHI = "ev.mana.nutriphi"

        /**
         * ARGB values with alpha 0xFF, so all accents are fully opaque.
         */
        private val REC = Color(0xFFFF453A)
        private val LIVE = Color(0xFF30D158)
        private val PHOTO = Color(0xFF34C759)

        /**
         * RECORD/TRACK: explicit trampoline activity; STOP swaps the extra.
         * Falls back to the app's launch intent if the trampoline isn't installed.
         */
        val ALL: List<ManaCoreAction> = listOf(
            ManaCoreAction(
                MEMORO, "Aufnahme", Kind.TOGGLE, REC, ToggleStyle.RECORD,
                build = { ctx -> trampolineOrApp(ctx, MEMORO,
                    "ev.mana.memoro.android.RecordControlActivity",
                    { it.putExtra("ev.mana.memoro.RECORD_START", true) },
                    { launchMain(ctx, MEMORO)?.setAction("ev.mana.memoro.WIDGET_RECORD")
                        ?.putExtra("ev.mana.memoro.START_RECORDING", true) }) },
                stopBuild = { ctx -> trampolineOrApp(ctx, MEMORO,
                    "ev.mana.memoro.android.RecordControlActivity",
                    { it.putExtra("ev.mana.memoro.RECORD_START", false) },
                    { launchMain(ctx, MEMORO)?.setAction("ev.mana.memoro.WIDGET_RECORD")
                        ?.putExtra("ev.mana.memoro.START_RECORDING", false) }) },
            ),
            ManaCoreAction(
                VIADOCU, "Tracking", Kind.TOGGLE, LIVE, ToggleStyle.TRACK,
                build = { ctx -> trampolineOrApp(ctx, VIADOCU,
                    "ev.mana.viadocu.android.TrackControlActivity",
                    { it.putExtra("ev.mana.viadocu.TRACK_START", true) },
                    { launchMain(ctx, VIADOCU)?.setAction("ev.mana.viadocu.DEEP_START_TRACKING") }) },
                stopBuild = { ctx -> trampolineOrApp(ctx, VIADOCU,
                    "ev.mana.viadocu.android.TrackControlActivity",
                    { it.putExtra("ev.mana.viadocu.TRACK_START", false) },
                    { launchMain(ctx, VIADOCU)?.setAction("ev.mana.viadocu.DEEP_STOP_TRACKING") }) },
            ),
            // NutriPhi is a one-shot action: open the app straight into capture.
            ManaCoreAction(
                NUTRIPHI, "Mahlzeit", Kind.ACTION, PHOTO, ToggleStyle.PHOTO,
                build = { ctx -> launchMain(ctx, NUTRIPHI)?.setAction("ev.mana.nutriphi.DEEP_CAPTURE") },
            ),
        )

        /**
         * Returns null when the package is not installed or has no launcher activity. Callers
         * chain with ?. so that null passes through.
         */
        private fun launchMain(context: Context, pkg: String): Intent? =
            context.packageManager.getLaunchIntentForPackage(pkg)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** Explicit trampoline activity if it resolves; otherwise degrade to launching the app. */
        private fun trampolineOrApp(
            ctx: Context,
            pkg: String,
            trampolineClass: String,
            extras: (Intent) -> Unit,
            fallback: () -> Intent?,
        ): Intent? {
            // The explicit component bypasses intent filters. NEW_TASK is required because a
            // widget starts activities from a non-activity context.
            val intent = Intent().setComponent(ComponentName(pkg, trampolineClass))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Extras go on before the resolve check so the intent returned on success already
            // carries the start/stop flag.
            extras(intent)
            // If the control activity does not resolve, the fallback launch intent is returned
            // instead, and that may itself be null when the app has no launch activity, so build
            // can yield null.
            if (ctx.packageManager.resolveActivity(intent, 0) == null) return fallback()
            return intent
        }

        /** The control for an app package, if it has one. */
        fun controlFor(packageName: String): ManaCoreAction? =
            ALL.firstOrNull { it.packageName == packageName }
    }
}
