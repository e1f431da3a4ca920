/*
 * Tests LinkKit, the activity that reads a link token, binds a BluetoothService and shows the link
 * UI in a web view, along with the service and device dialog it uses. start() builds a real
 * service and registers its binder with the shadow application, so the activity's bindService
 * connects to it as on a device. Idling the main looper then runs the connection callback that
 * loads the UI. Tests drive the web view, back presses, GATT callbacks and the lifecycle through
 * Robolectric shadows, and read the activity's result intent.
 */
package io.enode.link

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.BluetoothService
import io.enode.link.model.LogRequest
import io.enode.link.model.appJson
import io.enode.link.ui.BluetoothDialog
import io.enode.link.ui.ScanDevice
import io.enode.link.util.LinkLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LinkKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: BluetoothService

    /**
     * Session data shared by the token and the logs; tests compare it with LinkLogger.state and
     * the x-link-state header.
     */
    private val linkState = b64("""{"userId":"user-1","clientId":"client-1","token":"t-1"}""")
    /**
     * The session data and API base URL travel as one encoded path segment after the host, and
     * LinkKit loads this URL unchanged.
     */
    private fun linkUrl(apiBaseUrl: String) = "https://link.invalid/" + b64("""{"linkState":"$linkState","apiBaseUrl":"$apiBaseUrl"}""")
    /**
     * The token nests the link URL and the redirect URI. The extra key shows that an unknown key
     * does not stop start-up.
     */
    private fun token(apiBaseUrl: String = "", url: String = linkUrl(apiBaseUrl)) = b64("""{"linkUrl":"$url","redirectUri":"app://linked","extra":1}""")

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts LinkKit with the service bound as Android binds it. */
    private fun start(token: String?): ActivityController<LinkKit> {
        service = Robolectric.buildService(BluetoothService::class.java).create().get()
        val bind = Intent(app, BluetoothService::class.java)
        // Binding this intent now yields this service's binder, so kit.webController.boundService
        // can be compared with it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, BluetoothService::class.java), service.onBind(bind))
        // A null token leaves out the LinkToken extra entirely, which is the missing-token case.
        val intent = Intent(app, LinkKit::class.java).apply { token?.let { putExtra("LinkToken", it) } }
        // Idling runs the service connection that was posted during setup.
        return Robolectric.buildActivity(LinkKit::class.java, intent).setup().also { idleMain() }
    }

    /**
     * Reads the error code from the result intent that was set before finishing.
     */
    private fun LinkKit.errorCode() = shadowOf(this).resultIntent.getStringExtra("ERROR_CODE")

    @Test
    fun startsTheLinkUiOnceTheServiceIsBound() {
        val kit = start(token()).get()
        assertFalse(kit.isFinishing)
        assertTrue(shadowOf(app).boundServiceConnections.contains(kit.bluetoothConnection))
        assertEquals(service, kit.webController.boundService)
        assertEquals("app://linked", kit.webController.redirectConfig.redirectUri)
        assertEquals(linkState, LinkLogger.state)
        assertTrue(LinkLogger.isInitialized)
        assertTrue(kit.webController.isLinkUiVisible)
        // The page loaded is the link URL itself, here with an empty apiBaseUrl.
        assertEquals(linkUrl(""), shadowOf(kit.webController.linkUiView()).lastLoadedUrl)
        // A link URL with no path carries no session data, and still loads.
        val bare = start(token(url = "https://ui.example.test")).get()
        assertFalse(bare.isFinishing)
        assertEquals("https://ui.example.test", shadowOf(bare.webController.linkUiView()).lastLoadedUrl)
    }

    @Test
    fun missingOrUnreadableTokenFinishesWithItsError() {
        val missing = start(null).get()
        assertTrue(missing.isFinishing)
        // A missing token cancels with missingLinkToken, and an unreadable one finishes with
        // malformedLinkToken.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).resultCode)
        assertEquals("missingLinkToken", missing.errorCode())
        val malformed = start("not a token!").get()
        assertTrue(malformed.isFinishing)
        assertEquals("malformedLinkToken", malformed.errorCode())
    }

    @Test
    fun backGoesThroughHistoryThenHidesTheLinkUiThenCancels() {
        val kit = start(token()).get()
        val linkUi = shadowOf(kit.webController.linkUiView())
        linkUi.setCanGoBack(true)
        // With history, back steps the web view back.
        kit.onBackPressed()
        assertEquals(1, linkUi.goBackInvocations)
        linkUi.setCanGoBack(false)
        kit.onBackPressed()
        // Without history, back hides the link UI but keeps the activity open.
        assertFalse(kit.webController.isLinkUiVisible)
        assertFalse(kit.isFinishing)
        kit.onBackPressed()
        assertTrue(kit.isFinishing)
        // A third back, with the UI already hidden, cancels the flow.
        assertEquals("cancelledByUser", kit.errorCode())
    }

    @Test
    fun navigatingToTheRedirectUriEndsTheFlow() {
        val kit = start(token()).get()
        val view = kit.webController.linkUiView()
        val client = shadowOf(view).webViewClient
        // Other URLs return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://link.invalid/next"))
        assertFalse(kit.isFinishing)
        // The redirect URI, here with a query, is intercepted and returned as the result data with
        // RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(view, "app://linked?code=42"))
        assertTrue(kit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(kit).resultCode)
        assertEquals("app://linked?code=42", shadowOf(kit).resultIntent.dataString)
    }

    @Test
    fun pauseSendsTheLogToTheApiUnderTheTokensBaseUrl() {
        // use closes the stub API when the block ends. Pausing sends the log to the base URL
        // carried in the token.
        LinkApiStub().use { api ->
            start(token(api.baseUrl)).pause()
            val request = arrived(api.next())
            assertEquals("/logs", request.path)
            assertEquals(linkState, request.headers["x-link-state"])
            val log = appJson.decodeFromString(LogRequest.serializer(), request.body)
            assertEquals("android", log.platform)
            // The session-start message names the user and client read from linkState.
            assertTrue(log.messages.any { it.msg == "New LinkKit session initiated -- UserId: user-1 -- ClientId: client-1" })
        }
    }

    /**
     * Fails the test with "nothing arrived" on null, and otherwise returns the value as non-null.
     */
    private fun <T> arrived(value: T?): T = value.also { assertNotNull("nothing arrived", it) }!!

    @Test
    fun bluetoothServiceKeepsOneGattConnectionPerDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val kit = start(token()).get()
        val service = kit.webController.boundService!!
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        service.connect("00:11:22:AA:BB:CC")
        // A second connect to the same address reuses the connection, leaving one GATT and one
        // entry.
        service.connect("00:11:22:AA:BB:CC")
        val gatts = shadowOf(adapter.getRemoteDevice("00:11:22:AA:BB:CC")).bluetoothGatts
        assertEquals(1, gatts.size)
        assertEquals(1, service.connections.size)
        service.disconnect("00:11:22:AA:BB:CC")
        assertTrue(shadowOf(gatts.single()).isClosed)
        assertTrue(service.connections.isEmpty())
        // Lower-case hex is rejected with this message, because Android's address check accepts
        // only upper case.
        assertEquals("Provided device address is invalid", runCatching { service.connect("00:11:22:aa:bb:cc") }.exceptionOrNull()?.message)

        service.connect("00:11:22:AA:BB:01")
        service.connect("00:11:22:AA:BB:02")
        // Unbinding closes and drops every open connection.
        service.onUnbind(Intent(app, BluetoothService::class.java))
        assertTrue(service.connections.isEmpty())
        assertTrue(listOf("00:11:22:AA:BB:01", "00:11:22:AA:BB:02").all { shadowOf(shadowOf(adapter.getRemoteDevice(it)).bluetoothGatts.single()).isClosed })
    }

    @Test
    fun destroyUnbindsTheService() {
        val controller = start(token())
        val kit = controller.get()
        controller.pause().stop().destroy()
        // Destroy unbinds the very connection that setup bound.
        assertTrue(shadowOf(app).unboundServiceConnections.contains(kit.bluetoothConnection))
    }

    @Test
    fun bluetoothServiceWithoutAnAdapterAnnouncesItAndStops() {
        // Bluetooth is marked unsupported before the service is created.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val announced = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { announced += intent.action }
        }, IntentFilter("io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"))
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        idleMain()
        // The announcement is a local broadcast sent once during create, and it is delivered after
        // idling.
        assertEquals(listOf("io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"), announced)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The stopped service still refuses connect with this message.
        assertEquals("Attempted to connect without Bluetooth Adapter", runCatching { service.connect("00:11:22:AA:BB:CC") }.exceptionOrNull()?.message)
    }

    @Test
    fun gattEventsReachTheLinkUiPage() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val kit = start(token()).get()
        kit.webController.boundService!!.connect("00:11:22:AA:BB:CC")
        val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val gatt = shadowOf(adapter.getRemoteDevice("00:11:22:AA:BB:CC")).bluetoothGatts.single()
        val serviceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val characteristic = BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), 0, 0)
        // Adding the characteristic to a service links the two, which the event needs for its
        // serviceUUID.
        BluetoothGattService(serviceUuid, 0).addCharacteristic(characteristic)
        characteristic.value = byteArrayOf(0x0F, 0x70)
        // The changed value goes out as lower-case hex, so 0x0F 0x70 becomes "0f70".
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        idleMain()
        val page = shadowOf(kit.webController.linkUiView())
        assertEquals("window.linkKitBluetoothEvent('gatt-characteristic-changed', " +
            """{"address":"00:11:22:AA:BB:CC","serviceUUID":"$serviceUuid","characteristicUUID":"${characteristic.uuid}","hex":"0f70"})""",
            page.lastEvaluatedJavascript)
        shadowOf(gatt).notifyConnection("00:11:22:AA:BB:CC")
        shadowOf(gatt).notifyDisconnection("00:11:22:AA:BB:CC")
        idleMain()
        // After a connect and a disconnect, the disconnect event is the last script the page ran.
        assertEquals("""window.linkKitBluetoothEvent('gatt-device-disconnected', {"address":"00:11:22:AA:BB:CC"})""", page.lastEvaluatedJavascript)
    }

    @Test
    fun deviceDialogListsDevicesAndHandsOnTheTappedOne() {
        val kit = start(token()).get()
        val chosen = mutableListOf<ScanDevice>()
        val dialog = BluetoothDialog.newInstance("Chargers") { chosen += it }
        // Items are set before show, so the dialog opens with the list.
        dialog.pendingItems = setOf(ScanDevice("00:11:22:AA:BB:01", "Charger one"), ScanDevice("00:11:22:AA:BB:02", "Charger two"))
        dialog.show(kit.supportFragmentManager, "devices")
        idleMain()
        val alert = dialog.dialog as AlertDialog
        assertFalse(dialog.isCancelable)
        assertEquals(2, alert.listView.adapter.count)
        // Clicking position 1 hands on the second device and dismisses the dialog.
        shadowOf(alert.listView).performItemClick(1)
        idleMain()
        assertEquals(listOf(ScanDevice("00:11:22:AA:BB:02", "Charger two")), chosen)
        assertNull(kit.supportFragmentManager.findFragmentByTag("devices"))

        val waiting = BluetoothDialog.newInstance("Chargers")
        waiting.show(kit.supportFragmentManager, "waiting")
        idleMain()
        val spinner = waiting.dialog as AlertDialog
        // With no items, the dialog shows a progress bar instead of a list.
        assertNotNull(spinner.window!!.decorView.findProgressBar())
        spinner.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertNull(kit.supportFragmentManager.findFragmentByTag("waiting"))
        // Cancel dismisses without choosing, so chosen still holds only the earlier pick.
        assertEquals(1, chosen.size)
    }

    /**
     * Depth-first search for the first ProgressBar in a view tree; returns null when there is
     * none.
     */
    private fun android.view.View.findProgressBar(): ProgressBar? = when (this) {
        is ProgressBar -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findProgressBar() }
        else -> null
    }
}
