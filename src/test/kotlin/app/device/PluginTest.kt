package app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun hostStartsThePluginWhichAnswersKnownAndUnknownMethods() {
        val host = startHost()
        assertEquals("Android 15", host.call("getPlatformVersion").value)
        val unknown = host.call("noSuchMethod")
        assertTrue(unknown.notImplemented)
        assertTrue(unknown.values.isEmpty())
    }
}
