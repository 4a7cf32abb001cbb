/*
 * Wraps the platform widget host and manager so the launcher can list providers, allocate and bind
 * widget ids, size them and build their host views. Every call except allocateId runs inside
 * runCatching, so a framework exception becomes a no-op, false, null or empty list. An id from
 * allocateId is what the other id-taking methods expect. The host delivers widget updates only
 * between startListening and stopListening.
 */
package ev.mana.launcher.data

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Bundle

/**
 * Thin facade over AppWidgetHost/AppWidgetManager. Failures from the
 * framework are swallowed and mapped to neutral results.
 */
class WidgetHostController(private val appContext: Context) {

    val manager: AppWidgetManager = AppWidgetManager.getInstance(appContext)
    val host: AppWidgetHost = AppWidgetHost(appContext, HOST_ID)

    fun startListening() {
        runCatching { host.startListening() }
    }

    fun stopListening() {
        runCatching { host.stopListening() }
    }

    /** All installed Mana widget providers, sorted by label. */
    fun manaProviders(): List<AppWidgetProviderInfo> = runCatching {
        // Keeps only providers whose package starts with the prefix. Labels are lowercased so the
        // sort ignores case.
        manager.installedProviders
            .filter { it.provider.packageName.startsWith("ev.mana.") }
            .sortedBy { it.loadLabel(appContext.packageManager).toString().lowercase() }
    }.getOrDefault(emptyList())

    /**
     * Unlike the other calls, this is not wrapped, so a host exception reaches the caller.
     */
    fun allocateId(): Int = host.allocateAppWidgetId()

    fun deleteId(id: Int) {
        runCatching { host.deleteAppWidgetId(id) }
    }

    /**
     * False covers both a bind the system refuses without user consent and a thrown exception.
     */
    fun bindAllowed(id: Int, provider: ComponentName): Boolean = runCatching {
        manager.bindAppWidgetIdIfAllowed(id, provider)
    }.getOrDefault(false)

    fun info(id: Int): AppWidgetProviderInfo? = runCatching {
        manager.getAppWidgetInfo(id)
    }.getOrNull()

    /**
     * Pins the widget's min and max size options to the given dp values.
     */
    fun setSize(id: Int, widthDp: Int, heightDp: Int) {
        runCatching {
            // Equal min and max values give the provider one fixed size in each dimension.
            val opts = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
            }
            manager.updateAppWidgetOptions(id, opts)
        }
    }

    fun createView(id: Int, info: AppWidgetProviderInfo): AppWidgetHostView? = runCatching {
        host.createView(appContext, id, info).apply { setAppWidget(id, info) }
    }.getOrNull()

    /** Height (dp) to suggest for a provider, from its minHeight. */
    fun preferredHeightDp(info: AppWidgetProviderInfo): Int {
        // minHeight is in pixels, and a value of zero or less falls back to 110 dp. For example,
        // 330 px at density 2.75 gives 120 dp, which is inside 80..360.
        val px = info.minHeight.takeIf { it > 0 } ?: return 110
        val dp = (px / appContext.resources.displayMetrics.density).toInt()
        return dp.coerceIn(80, 360)
    }

    /** Width (dp), from minWidth. */
    fun preferredWidthDp(info: AppWidgetProviderInfo): Int {
        val px = info.minWidth.takeIf { it > 0 } ?: return 250
        // For example, 1100 px at density 2.0 gives 550 dp, which is then clamped to 400.
        val dp = (px / appContext.resources.displayMetrics.density).toInt()
        return dp.coerceIn(110, 400)
    }

    companion object {
        const val HOST_ID = 0x6D61   // 'ma'
    }
}
