/*
 * Adds an edit helper to Preferences DataStore that copies the current preferences, applies the
 * block to the mutable copy and stores the result.
 */
package datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * `updateData { toMutablePreferences() ... }` 래퍼입니다.
 */
suspend fun DataStore<Preferences>.edit(transform: suspend MutablePreferences.() -> Unit): Preferences {
    return updateData { preferences ->
        preferences.toMutablePreferences().apply { transform() }
    }
}
