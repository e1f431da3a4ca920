/*
 * Checks the plug-in's platform methods through the method channel of a Robolectric host: Play
 * services, permissions, Wi-Fi, settings pages and time zones. Calls that depend on Android answer
 * later. Permission requests wait for answerPermissions, and Wi-Fi connects wait for a
 * ConnectivityManager network callback. The tests therefore check that the reply is still empty,
 * drive the callback, then read the reply. The default time zone is saved on construction and
 * restored after each test, because one test changes it for the whole process.
 */
package app.device

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so this captures the zone before each test body
     * runs.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    @Test
    fun googlePlayServicesAreAskedOfThePackageManager() {
        // Robolectric's package manager leads to false here.
        assertEquals(false, startHost().call("googlePlayServicesAvailable").value)
    }

    @Test
    fun cameraAndWifiAuthorizationAnswerThroughThePermissionResult() {
        val host = startHost()
        assertEquals("not_determined", host.call("getCurrentCameraAuthorizationStatus").value)
        val camera = host.call("requestCameraAuthorizationStatus")
        // Nothing is answered until the permission result comes back.
        assertTrue(camera.values.isEmpty())
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(host).lastRequestedPermission.requestedPermissions.toList())
        // The grant is recorded before answering, so the later status check reads "authorized".
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        host.answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertEquals(true, camera.value)
        assertEquals("authorized", host.call("getCurrentCameraAuthorizationStatus").value)

        val wifi = host.call("requestWifiAuthorizationStatus")
        host.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals(false, wifi.value)
        assertEquals("denied", host.call("getWifiAuthorizationStatus").value)
        // A request code that no permission type issued reaches no handler.
        host.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        // There is still one value, because the stray result was not delivered to the Wi-Fi
        // request.
        assertEquals(1, wifi.values.size)
    }

    @Test
    fun notificationAuthorizationTellsNeverAskedFromDenied() {
        val host = startHost()
        assertEquals("not_determined", host.call("getCurrentNotificationAuthorizationStatus").value)
        val request = host.call("requestNotificationAuthorizationStatus")
        host.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals(false, request.value)
        // After a denied request the status is "denied" rather than "not_determined", so the
        // plug-in tells asked from never asked.
        assertEquals("denied", host.call("getCurrentNotificationAuthorizationStatus").value)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Granting afterwards changes the status to "authorized" without another request.
        assertEquals("authorized", host.call("getCurrentNotificationAuthorizationStatus").value)
    }

    @Test
    fun currentNetworkAndScanLevels() {
        val host = startHost()
        val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("home")
        wifi.setConnectionInfo(info)
        assertEquals("home", host.call("currentWiFiNetwork").value)
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
        // A default WifiInfo carries no SSID, and the reply is null.
        assertNull(host.call("currentWiFiNetwork").value)

        wifi.setScanResults(listOf(
            ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -40, 2412),
            ShadowScanResult.newInstance("", "00:11:22:33:44:56", "", -70, 2412),
            ShadowScanResult.newInstance("\"cafe\"", "00:11:22:33:44:57", "", -60, 2412),
        ))
        // Keys are SSIDs and values are signal levels. The empty SSID is dropped and the quotes
        // around "\"cafe\"" are removed.
        assertEquals(mapOf("home" to -40, "cafe" to -60), host.call("wifiNetworkScanning").value)
    }

    @Test
    fun connectAndDisconnectThroughNetworkRequests() {
        val host = startHost()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Both methods answer "ssid_missing" when the arguments lack ssid.
        assertEquals("ssid_missing", host.call("connectToWiFiNetwork", hashMapOf<String, Any?>()).value)
        assertEquals("ssid_missing", host.call("disconnectFromWiFiNetwork", hashMapOf<String, Any?>()).value)

        val connect = host.call("connectToWiFiNetwork", hashMapOf<String, Any?>("ssid" to "home", "password" to "secret123"))
        assertTrue(connect.values.isEmpty())
        // single() also asserts that the connect registered exactly one network callback.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        idleMain()
        assertEquals("connected", connect.value)

        val disconnect = host.call("disconnectFromWiFiNetwork", hashMapOf<String, Any?>("ssid" to "home"))
        assertEquals("disconnected", disconnect.value)
        // Disconnecting answers at once and unregisters the request.
        assertTrue(connectivity.networkCallbacks.isEmpty())

        val unavailable = host.call("connectToWiFiNetwork", hashMapOf<String, Any?>("ssid" to "away"))
        connectivity.networkCallbacks.single().onUnavailable()
        assertEquals("failed", unavailable.value)
        // An unavailable network answers "failed" and also unregisters the request.
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // A network lost after it connected unregisters its request; the caller was answered once.
        val lost = host.call("connectToWiFiNetwork", hashMapOf<String, Any?>("ssid" to "cafe"))
        val request = connectivity.networkCallbacks.single()
        request.onAvailable(ShadowNetwork.newInstance(8))
        request.onLost(ShadowNetwork.newInstance(8))
        idleMain()
        // onLost after onAvailable sends no second answer, since value would throw if two had
        // arrived.
        assertEquals("connected", lost.value)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun openStartsEachSettingsPage() {
        val host = startHost()
        val pages = mapOf(
            "settings" to Settings.ACTION_SETTINGS,
            "nfc_settings" to Settings.ACTION_NFC_SETTINGS,
            "bluetooth_settings" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "app_settings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "notification_settings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        )
        for ((page, action) in pages) {
            // Each known page answers true and starts one activity, which nextStartedActivity
            // takes off the queue.
            assertEquals(true, host.call("open", hashMapOf<String, Any?>("page" to page)).value)
            val started = shadowOf(host).nextStartedActivity
            assertEquals(action, started.action)
            if (page == "app_settings") assertEquals("package:${host.packageName}", started.dataString)
            if (page == "notification_settings") assertEquals(host.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        // An unknown page still answers true but starts nothing.
        assertEquals(true, host.call("open", hashMapOf<String, Any?>("page" to "nowhere")).value)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun timezonesAndConversionToTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"))
        val host = startHost()
        assertEquals("Europe/Oslo", host.call("getLocalTimezone").value)
        assertTrue((host.call("getTimezones").value as List<*>).containsAll(listOf("Europe/Oslo", "Asia/Tokyo")))
        val tokyo = hashMapOf<String, Any?>("timezone" to "Asia/Tokyo", "year" to 2024, "month" to 1, "day" to 1,
            "hour" to 3, "minute" to 30, "second" to 15)
        // Tokyo is nine hours ahead of UTC and Oslo one hour ahead in winter. So 03:30:15 on 1
        // January 2024 becomes 19:30:15 on 31 December 2023, and months count from 1.
        assertEquals(mapOf("timezone" to "Europe/Oslo", "year" to 2023, "month" to 12, "day" to 31,
            "hour" to 19, "minute" to 30, "second" to 15), host.call("convertToLocalTime", tokyo).value)
        tokyo.remove("minute")
        // Without minute, the single reply is null rather than an error.
        assertEquals(listOf(null), host.call("convertToLocalTime", tokyo).values)
    }
}
