/*
 * Checks the plug-in's wiring to its host. The channel answers a known method and reports unknown
 * ones as not implemented. After the activity is recreated, permission requests and Bluetooth
 * calls are served through the new activity.
 */
package app.device

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Test
    fun hostStartsThePluginWhichAnswersKnownAndUnknownMethods() {
        val host = startHost()
        assertEquals("Android 15", host.call("getPlatformVersion").value)
        val unknown = host.call("noSuchMethod")
        // notImplemented sends no value, so values stays empty.
        assertTrue(unknown.notImplemented)
        assertTrue(unknown.values.isEmpty())
    }

    @Test
    fun afterAConfigurationChangeThePluginServesTheNewActivity() {
        // recreate() replaces the activity, and the permission answer below goes to the new one.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().recreate().get()
        val camera = host.call("requestCameraAuthorizationStatus")
        host.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals(false, camera.value)
        // Bluetooth is handed its channel and the new activity again.
        assertEquals("missing_permissions", host.call("bt.status").value)
    }
}
