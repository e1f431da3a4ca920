/*
 * Forwards the GATT events that GattConnection broadcasts locally into the Link UI's JavaScript.
 * Intents without an address, or with an action other than disconnect or characteristic change,
 * are dropped.
 */
package io.enode.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.enode.link.ble.GattConnection
import io.enode.link.bridge.ble.model.event.CharacteristicDataEvent
import io.enode.link.bridge.ble.model.event.ConnectionEvent

/**
 * LinkKit's GATT receiver: hands each broadcast to the Link UI page as
 * linkKitBluetoothEvent(action, event JSON).
 */
class ReceiverKey(private val kit: LinkKit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val address = intent.getStringExtra(GattConnection.EXTRA_ADDRESS) ?: return
        val event = when (intent.action) {
            GattConnection.DEVICE_DISCONNECTED -> ConnectionEvent(address).serialize()
            // A missing service UUID, characteristic UUID or hex extra becomes an empty string.
            GattConnection.CHARACTERISTIC_CHANGED -> CharacteristicDataEvent(
                address,
                intent.getStringExtra(GattConnection.EXTRA_SERVICE_UUID) ?: "",
                intent.getStringExtra(GattConnection.EXTRA_CHARACTERISTIC_UUID) ?: "",
                intent.getStringExtra(GattConnection.EXTRA_HEX) ?: "",
            ).serialize()
            else -> return
        }
        // For example, io.enode.linkkit.intent.gatt-device-disconnected is passed as
        // gatt-device-disconnected.
        val action = intent.action!!.substringAfterLast('.')
        // The event JSON is inserted unquoted as a JavaScript expression, so the page receives an
        // object and not a string.
        kit.webController.linkUiView().evaluateJavascript("window.linkKitBluetoothEvent('$action', $event)", null)
    }
}
