/*
 * Keeps launcher settings in a Preferences DataStore. Each setting is exposed as a Flow that
 * re-parses the stored value on every change, and each has suspend mutators that rewrite one key
 * inside store.edit. Lists, sets and maps are flattened into newline-separated records, with the
 * fields inside a record joined by SEP. Readers drop blank records and records with too few or
 * non-numeric fields. Every mutator reads, changes and writes its key within a single edit block,
 * so DataStore applies overlapping changes in turn rather than losing one.
 */
package ev.mana.launcher.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Preferences DataStore backing the launcher settings. The dock favorites are written as a single
 * newline-joined string under key "dock_favorites".
 */
class LauncherPrefs(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.dataStore

    internal val favoritesKey = stringPreferencesKey("dock_favorites")
    internal val appearanceKey = stringPreferencesKey("appearance")
    // Apps whose toggle is currently active, one per line.
    internal val activeTogglesKey = stringPreferencesKey("active_toggles")
    // Memo inbox: lines of "id<SEP>headline<SEP>timestamp"; bounded to 5.
    internal val memoInboxKey = stringPreferencesKey("memo_inbox")
    // Homescreen widgets: lines of "provider<SEP>appWidgetId".
    internal val widgetIdsKey = stringPreferencesKey("widget_ids")
    // Widget arrangement: lines of "appWidgetId<SEP>provider<SEP>col<SEP>row<SEP>wSpan<SEP>hSpan".
    internal val widgetPlacementsKey = stringPreferencesKey("widget_placements")
    // Icon slots: lines of "slot<SEP>value".
    internal val iconSlotsKey = stringPreferencesKey("icon_slots")
    // Whether the wordmark is shown on the homescreen.
    internal val showWordmarkKey = booleanPreferencesKey("show_wordmark")

    /**
     * An absent key becomes an empty string, which splits to a single blank entry; the filter
     * removes it, so an unset value reads as an empty list.
     */
    val favorites: Flow<List<String>> =
        store.data.map { p -> p[favoritesKey].orEmpty().split('\n').filter { it.isNotBlank() } }

    /**
     * An unset appearance reads as "auto".
     */
    val appearance: Flow<String> = store.data.map { p -> p[appearanceKey] ?: "auto" }

    val showWordmark: Flow<Boolean> = store.data.map { p -> p[showWordmarkKey] ?: false }

    suspend fun setShowWordmark(value: Boolean) {
        store.edit { p -> p[showWordmarkKey] = value }
    }

    val iconSlots: Flow<Map<Int, String>> = store.data.map { p ->
        p[iconSlotsKey].orEmpty().split('\n').filter { it.isNotBlank() }
            .mapNotNull { line ->
                val parts = line.split(SEP)
                // Records with fewer than two fields or a non-integer slot are dropped, and fields
                // after the second are ignored. If two records share a slot, toMap keeps the later
                // one.
                if (parts.size < 2) null else parts[0].toIntOrNull()?.let { it to parts[1] }
            }.toMap()
    }

    suspend fun setIconSlots(slots: Map<Int, String>) {
        // The whole mapping is replaced, so an empty map writes an empty string, which reads back
        // as no slots.
        store.edit { p -> p[iconSlotsKey] = slots.entries.joinToString("\n") { "${it.key}$SEP${it.value}" } }
    }

    // The set of toggle apps currently on.
    val activeToggles: Flow<Set<String>> =
        store.data.map { p ->
            p[activeTogglesKey].orEmpty().split('\n').filter { it.isNotBlank() }.toSet()
        }

    suspend fun setToggleActive(packageName: String, active: Boolean) {
        store.edit { prefs ->
            val set = (prefs[activeTogglesKey]?.split('\n')?.filter { it.isNotBlank() }
                ?.toMutableSet()) ?: mutableSetOf()
            // Because the value is a set, activating an already active package or deactivating an
            // absent one leaves the stored list unchanged.
            if (active) set += packageName else set -= packageName
            prefs[activeTogglesKey] = set.joinToString("\n")
        }
    }

    // Memo inbox: most-recent-first, bounded to 5 entries.
    val memoInbox: Flow<List<MemoInboxEntry>> =
        store.data.map { p ->
            p[memoInboxKey].orEmpty().split('\n').filter { it.isNotBlank() }
                .mapNotNull { line ->
                    val parts = line.split(SEP)
                    // A record with at least three fields is kept even if its timestamp is not
                    // numeric; in that case the timestamp becomes 0.
                    if (parts.size < 3) null
                    else MemoInboxEntry(
                        id = parts[0],
                        headline = parts[1],
                        timestamp = parts[2].toLongOrNull() ?: 0L,
                    )
                }
        }

    suspend fun addMemoInbox(id: String, headline: String, timestamp: Long) {
        // SEP and newlines in the headline become spaces, so the new record stays one line with
        // exactly three fields.
        val safe = headline.replace(SEP, " ").replace("\n", " ").trim()
        store.edit { p ->
            val current = p[memoInboxKey].orEmpty().split('\n').filter { it.isNotBlank() }
                .toMutableList()
            // Any record with the same id is removed before the new one is put first. With ids
            // a,b,c,d,e, adding f gives f,a,b,c,d, and adding c gives c,a,b,d,e.
            current.removeAll { it.substringBefore(SEP) == id }
            current.add(0, "$id$SEP$safe$SEP$timestamp")
            // The cap of five is enforced here on write, not on read.
            p[memoInboxKey] = current.take(5).joinToString("\n")
        }
    }

    suspend fun removeMemoInbox(id: String) {
        store.edit { p ->
            val current = p[memoInboxKey].orEmpty().split('\n').filter { it.isNotBlank() }
                .toMutableList()
            current.removeAll { it.substringBefore(SEP) == id }
            p[memoInboxKey] = current.joinToString("\n")
        }
    }

    // Homescreen widget ids keyed by provider (one widget per provider).
    val widgetIds: Flow<Map<String, Int>> =
        store.data.map { p ->
            p[widgetIdsKey].orEmpty().split('\n').filter { it.isNotBlank() }
                .mapNotNull { line ->
                    val parts = line.split(SEP)
                    // A non-integer widget id makes the lambda return null, which drops that
                    // record.
                    if (parts.size < 2) null else parts[0] to (parts[1].toIntOrNull() ?: return@mapNotNull null)
                }.toMap()
        }

    suspend fun setWidgetId(provider: String, appWidgetId: Int) {
        store.edit { p ->
            val map = (p[widgetIdsKey]?.split('\n')?.filter { it.isNotBlank() }
                ?.mapNotNull { line ->
                    val parts = line.split(SEP)
                    // Unlike the widgetIds flow, this keeps ids as raw strings, so records with
                    // non-numeric ids survive a rewrite.
                    if (parts.size < 2) null else parts[0] to parts[1]
                }?.toMap()?.toMutableMap()) ?: mutableMapOf()
            // Each provider has one id, so setting it again replaces the previous id.
            map[provider] = appWidgetId.toString()
            p[widgetIdsKey] = map.entries.joinToString("\n") { "${it.key}$SEP${it.value}" }
        }
    }

    suspend fun removeWidgetId(provider: String) {
        store.edit { p ->
            val map = (p[widgetIdsKey]?.split('\n')?.filter { it.isNotBlank() }
                ?.mapNotNull { line ->
                    val parts = line.split(SEP)
                    if (parts.size < 2) null else parts[0] to parts[1]
                }?.toMap()?.toMutableMap()) ?: mutableMapOf()
            map.remove(provider)
            p[widgetIdsKey] = map.entries.joinToString("\n") { "${it.key}$SEP${it.value}" }
        }
    }

    // The placed widgets and their grid cells.
    val widgetPlacements: Flow<List<WidgetPlacement>> =
        store.data.map { p -> p[widgetPlacementsKey].orEmpty().split('\n').filter { it.isNotBlank() }.mapNotNull(::parsePlacement) }

    /**
     * An existing entry with the same appWidgetId is removed first, so an updated placement moves
     * to the end of the list.
     */
    suspend fun upsertWidgetPlacement(placement: WidgetPlacement) {
        store.edit { p ->
            val list = placements(p)
            list.removeAll { it.appWidgetId == placement.appWidgetId }
            list.add(placement)
            p[widgetPlacementsKey] = serialize(list)
        }
    }

    suspend fun moveWidgetPlacement(appWidgetId: Int, col: Int, row: Int) {
        store.edit { p ->
            val list = placements(p)
            val i = list.indexOfFirst { it.appWidgetId == appWidgetId }
            // If the id is unknown, nothing is written.
            if (i >= 0) {
                list[i] = list[i].copy(col = col, row = row)
                p[widgetPlacementsKey] = serialize(list)
            }
        }
    }

    suspend fun removeWidgetPlacement(appWidgetId: Int) {
        store.edit { p ->
            val list = placements(p)
            list.removeAll { it.appWidgetId == appWidgetId }
            p[widgetPlacementsKey] = serialize(list)
        }
    }

    /**
     * This uses the same parser as the flow, so a malformed record is silently dropped and
     * disappears the next time a mutator writes.
     */
    private fun placements(p: Preferences): MutableList<WidgetPlacement> =
        p[widgetPlacementsKey]?.split('\n')?.filter { it.isNotBlank() }?.mapNotNull(::parsePlacement)
            ?.toMutableList() ?: mutableListOf()

    internal fun parsePlacement(line: String): WidgetPlacement? {
        val f = line.split(SEP)
        val id = f.getOrNull(0)?.toIntOrNull()
        val col = f.getOrNull(2)?.toIntOrNull()
        val row = f.getOrNull(3)?.toIntOrNull()
        val wSpan = f.getOrNull(4)?.toIntOrNull()
        val hSpan = f.getOrNull(5)?.toIntOrNull()
        // At least six fields are required, and any extra fields are ignored. For example,
        // "7␟p␟0␟1␟2␟2" parses to id 7, provider "p", col 0, row 1 and a 2×2 span, while a record
        // whose fifth field is "x" gives null.
        if (f.size < 6 || id == null || col == null || row == null || wSpan == null || hSpan == null) return null
        return WidgetPlacement(id, f[1], col, row, wSpan, hSpan)
    }

    private fun serialize(list: List<WidgetPlacement>): String =
        list.joinToString("\n") {
            // The field order must match the indexes read in parsePlacement.
            listOf(it.appWidgetId, it.provider, it.col, it.row, it.wSpan, it.hSpan).joinToString(SEP)
        }

    suspend fun setAppearance(value: String) {
        store.edit { p -> p[appearanceKey] = value }
    }

    suspend fun toggleFavorite(componentShortString: String) {
        store.edit { prefs ->
            val current = prefs[favoritesKey].orEmpty()
                .split('\n')
                .filter { it.isNotBlank() }
                .toMutableList()
            // remove returns true when the entry was present, which unfavorites it; otherwise the
            // entry is appended at the end of the list.
            if (!current.remove(componentShortString)) current += componentShortString
            prefs[favoritesKey] = current.joinToString("\n")
        }
    }

    /**
     * Only the list passed in is checked; this does not read the store.
     */
    suspend fun isFavorite(componentShortString: String, favs: List<String>): Boolean =
        componentShortString in favs

    private companion object {
        /**
         * The U+001F unit separator splits fields within a record, and newline splits the records.
         */
        const val SEP = "\u001F"
    }
}
