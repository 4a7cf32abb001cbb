package ev.mana.launcher.data

/**
 * One row in the Memoro widget's inbox: a recently recorded memo shown as a
 * headline.
 */
data class MemoInboxEntry(
    /** Memoro memo id. */
    val id: String,
    /** Short label for the row. */
    val headline: String,
    /** Creation time (ms). */
    val timestamp: Long,
)
