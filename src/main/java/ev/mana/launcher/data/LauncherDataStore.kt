package ev.mana.launcher.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The Preferences DataStore "launcher_prefs" behind [LauncherPrefs]. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "launcher_prefs")
