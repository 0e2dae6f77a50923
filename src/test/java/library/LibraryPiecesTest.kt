/*
 * Robolectric tests of small library pieces, each against a minimal double of its own. Shifting
 * reports a size that differs from what it iterates, to check collections.toArray. PlainStore is a
 * DataStore that keeps whatever its transform returns, so the freezing seen through
 * DelegatingDataStore and edit is theirs. Probe records NetworkActivity's callbacks in order while
 * networks come and go. The last test checks ActivityResultType.factory on an intent with data,
 * without data and with none.
 */
package library

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import app.boardingpass.NetworkActivity
import collections.toArray
import com.cyvovo.cyvovo.base.ActivityResultType
import datastore.DelegatingDataStore
import datastore.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    /** Reports one size and iterates another, as a collection changing meanwhile would. */
    private class Shifting(private val reported: Int, private val items: List<Any?>) : AbstractCollection<Any?>() {
        /**
         * Size and iteration disagree on purpose.
         */
        override val size get() = reported
        override fun iterator() = items.iterator()
    }

    @Test
    fun toArrayFollowsTheIteratorNotTheSize() {
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), toArray(listOf(1, 2, 3)))
        // The result length follows iteration: size 3 with one item gives [1], size 2 with four
        // items gives [1, 2, 3, 4].
        assertArrayEquals(arrayOf<Any?>(1), toArray(Shifting(3, listOf(1))))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4), toArray(Shifting(2, listOf(1, 2, 3, 4))))
        val target = arrayOf<Any?>("x", "x", "x", "x")
        // A target of length 4 holds two items, so the same array comes back with 1, 2, then null
        // after the last element and the remaining "x" untouched.
        assertSame(target, toArray(listOf(1, 2), target))
        assertArrayEquals(arrayOf<Any?>(1, 2, null, "x"), target)
    }

    /** Stores what the transform returns as it is, frozen or not. */
    private class PlainStore : DataStore<Preferences> {
        /**
         * The flow holds the current preferences; updateData reads it, applies the transform and
         * stores the result without copying.
         */
        override val data = MutableStateFlow(emptyPreferences())
        override suspend fun updateData(transform: suspend (Preferences) -> Preferences) =
            transform(data.value).also { data.value = it }
    }

    @Test
    fun editThroughDelegatingDataStoreStoresAndFreezes(): Unit = runBlocking {
        val key = stringPreferencesKey("agent")
        val store = DelegatingDataStore(PlainStore())
        val written = store.edit { this[key] = "A1" }
        assertEquals("A1", store.data.first()[key])
        // The preferences returned by edit refuse further writes with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { (written as MutablePreferences)[key] = "B2" }
    }

    class Probe : NetworkActivity() {
        val events = mutableListOf<String>()
        override fun onConnected() { events += "connected" }
        override fun onDisconnected() { events += "disconnected" }
    }

    @Test
    fun networkActivityReportsConnectedThenDisconnectedWhenTheLastNetworkGoes() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network has internet capability before the activity starts.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val probe = Robolectric.buildActivity(Probe::class.java).setup().get()
        val wifi = ShadowNetwork.newInstance(1)
        val mobile = ShadowNetwork.newInstance(2)
        // Each registered callback sees wifi up, mobile up, then wifi lost; mobile remains, so
        // only one "connected" is recorded.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi); it.onAvailable(mobile); it.onLost(wifi) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("connected"), probe.events)
        // Losing mobile, the last network, gives "disconnected".
        shadowOf(cm).networkCallbacks.forEach { it.onLost(mobile) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("connected", "disconnected"), probe.events)
    }

    @Test
    fun resultFactoryTellsUriFromNoResult() {
        val uri = Uri.parse("content://files/1")
        // -1 is Activity.RESULT_OK; an intent with data gives a UriResult with that uri, while no
        // data or a null intent gives the NoResult singleton.
        val result = ActivityResultType.factory.fromIntent(-1, Intent().setData(uri))
        assertEquals(uri, (result as ActivityResultType.UriResult).uri)
        assertSame(ActivityResultType.NoResult.INSTANCE, ActivityResultType.factory.fromIntent(-1, Intent()))
        assertSame(ActivityResultType.NoResult.INSTANCE, ActivityResultType.factory.fromIntent(-1, null))
    }
}
