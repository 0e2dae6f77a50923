package datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * [DataStore] 구현을 감싼 래퍼입니다.
 *
 * [updateData] 블록이 반환한 [MutablePreferences]마다 freeze를 강제 호출합니다.
 * `updateData` 콜백(기록 경로)만 가로채고 [data] Flow(읽기 경로)는 위임합니다.
 */
class DelegatingDataStore(
    val delegate: DataStore<Preferences>,
) : DataStore<Preferences> {

    override val data: Flow<Preferences>
        get() = delegate.data

    /**
     * The cast requires transform to return a MutablePreferences. Any other Preferences type
     * throws inside updateData and the write fails. Freezing happens before the delegate stores
     * the value.
     */
    override suspend fun updateData(
        transform: suspend (Preferences) -> Preferences,
    ): Preferences = delegate.updateData { preferences ->
        transform(preferences).also { updated ->
            (updated as MutablePreferences).freeze()
        }
    }
}
