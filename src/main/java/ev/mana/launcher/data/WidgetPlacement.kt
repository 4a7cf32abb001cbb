package ev.mana.launcher.data

/** One placed AppWidget instance on the widget grid. */
data class WidgetPlacement(
    val appWidgetId: Int,
    val provider: String,      // provider component as a string
    val col: Int,
    val row: Int,
    val wSpan: Int,            // cell width
    val hSpan: Int,            // cell height
)
