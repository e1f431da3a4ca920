/*
 * Drives the Bluetooth side of the plug-in through HostActivity's method channel under
 * Robolectric, with shadows standing in for the adapter, the scanner, the devices and the GATT
 * clients. Helpers build what each test needs in order: permissions and an enabled adapter, an
 * advertised charger, a bond, then an accepted GATT connection. Events on the bt channel are read
 * back by type, and awaitValue polls because replies and events arrive asynchronously.
 */
package app.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val address = "AA:BB:CC:DD:EE:01"
    /**
     * The permissions the plug-in needs for Bluetooth; tests that start ready grant them.
     */
    private val grants = PermissionType.Bluetooth.getPermissions()

    /**
     * Permissions and the adapter state are set before the host starts, so its first checks
     * already see them.
     */
    private fun readyHost(): HostActivity {
        shadowOf(app).grantPermissions(*grants)
        shadowOf(adapter).setEnabled(true)
        return startHost()
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds in all, idling the main looper each
     * round so that posted work runs; the first non-null value is returned.
     */
    private fun <T> awaitValue(what: String, get: () -> T?): T {
        repeat(500) {
            idleMain()
            get()?.let { return it }
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
        // Never reached, because fail throws; it only lets the function end with type T.
        throw IllegalStateException()
    }

    /**
     * Each bt message is a map with type and msg; this returns the msg maps of one type, oldest
     * first.
     */
    private fun HostActivity.events(type: String) =
        messages("bt").map { it as Map<*, *> }.filter { it["type"] == type }.map { it["msg"] as Map<*, *> }

    /**
     * Waits for the count-th event of the type and returns the newest, so count 2 waits for a
     * second event after an earlier one.
     */
    private fun HostActivity.awaitEvent(type: String, count: Int = 1) =
        awaitValue(type) { events(type).takeIf { it.size >= count }?.last() }

    /**
     * The newest callback registered with the shadow LE scanner, which exists only after the
     * plug-in has started a scan.
     */
    private fun scanner(): ScanCallback = awaitValue("scan") { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.lastOrNull() }

    private fun advertise(name: String, mac: String = address) {
        val nameBytes = name.toByteArray()
        // Advertisement data is a series of structures, each a length byte counting the type and
        // payload, then the type, then the payload. The name goes in a 0x09 structure, length 9
        // for an eight-character name, and the 0xFF structure carries the four bytes that the
        // charger event reports as man 2e0c1234.
        val record = byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes + byteArrayOf(5, 0xFF.toByte(), 0x2E, 0x0C, 0x12, 0x34)
        // The rssi of -48 comes back in the charger event.
        scanner().onScanResult(1, ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -48, 0L))
    }

    /**
     * Stands in for the system's bond-state broadcast for the test device.
     */
    private fun bondBroadcast(state: Int) = app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address))
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))

    private fun gatt(): BluetoothGatt = awaitValue("gatt") { shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.lastOrNull() }

    /** The charger answers the GATT connection. */
    private fun HostActivity.chargerAccepts(): BluetoothGatt {
        val gatt = gatt()
        // Reports the connection as established; the connected event shows the plug-in took it in.
        shadowOf(gatt).notifyConnection(address)
        awaitEvent("connected")
        return gatt
    }

    /**
     * One characteristic for each UuidUtils entry, readable, writable and notifiable, so every
     * command and read in the tests has a target.
     */
    private val characteristics = UuidUtils.values().associateWith {
        BluetoothGattCharacteristic(it.toUuid(), BluetoothGattCharacteristic.PROPERTY_READ or
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    }

    /** Scans the charger, bonds and connects to it. */
    private fun HostActivity.connected(): BluetoothGatt {
        // The scan and the bond come first: connect refuses an address no scan reported, and a
        // device that is already bonded needs no pairing.
        assertEquals("scanning", call("bt.scan.start", hashMapOf<String, Any?>()).value)
        advertise("EH123456")
        awaitEvent("charger")
        shadowOf(adapter.getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED)
        assertEquals(true, call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        return chargerAccepts()
    }

    @Test
    fun authorizationIsAskedAndAnsweredThroughThePermissionResult() {
        val host = startHost()
        assertEquals("not_determined", host.call("bt.getCurrentAuthorizationStatus").value)
        val request = host.call("bt.requestAuthorizationStatus")
        // Grants exactly what the host asked for, then delivers the result, as the system would
        // after the user accepts.
        shadowOf(app).grantPermissions(*shadowOf(host).lastRequestedPermission.requestedPermissions)
        host.answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertEquals(true, request.value)
        assertEquals("authorized", host.call("bt.getCurrentAuthorizationStatus").value)
        // What the user granted is enough to scan.
        shadowOf(adapter).setEnabled(true)
        assertEquals("scanning", host.call("bt.scan.start", hashMapOf<String, Any?>()).value)
        scanner()
    }

    @Test
    fun statusFollowsAdapterAndPermissions() {
        val host = startHost()
        // Without permissions every entry point refuses: status and scan name the reason, while
        // connect and adjust_mtu answer false.
        assertEquals("missing_permissions", host.call("bt.status").value)
        assertEquals("missing_permissions", host.call("bt.scan.start", hashMapOf<String, Any?>()).value)
        assertEquals(false, host.call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        assertEquals(false, host.call("bt.adjust_mtu", hashMapOf<String, Any?>("id" to address, "mtu" to 185)).value)
        shadowOf(app).grantPermissions(*grants)
        // With permissions but the adapter off, status and scan report not_enabled.
        shadowOf(adapter).setEnabled(false)
        assertEquals("not_enabled", host.call("bt.status").value)
        assertEquals("not_enabled", host.call("bt.scan.start", hashMapOf<String, Any?>()).value)
        shadowOf(adapter).setEnabled(true)
        assertEquals("ready", host.call("bt.status").value)
        assertEquals(true, host.call("bt.setup").value)
    }

    @Test
    fun scanReportsSupportedChargersUntilStopped() {
        val host = readyHost()
        assertEquals("scanning", host.call("bt.scan.start", hashMapOf<String, Any?>("verbose" to true)).value)
        // A name the plug-in does not report, on a second address; the count check below shows it
        // was filtered.
        advertise("XX999999", "AA:BB:CC:DD:EE:02")
        advertise("EC123456")
        // The event joins serial from the name, id from the address, rssi from the scan result and
        // man as lowercase hex of the manufacturer bytes.
        assertEquals(mapOf("serial" to "EC123456", "id" to address, "rssi" to -48, "man" to "2e0c1234"), host.awaitEvent("charger"))
        assertEquals(1, host.events("charger").size)
        assertEquals(true, host.call("bt.scan.stop").value)
        // The scan callback may be removed after the reply, so its removal is awaited.
        awaitValue("scan stop") { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty().takeIf { it } }
    }

    @Test
    fun lookForFindsOneChargerById() {
        val host = readyHost()
        // Without chargerId there is nothing to look for, so the answer is unknown and no scan
        // starts.
        assertEquals("unknown", host.call("bt.look_for.start", hashMapOf<String, Any?>()).value)
        assertEquals("scanning", host.call("bt.look_for.start", hashMapOf<String, Any?>("chargerId" to "EH123456")).value)
        advertise("EH123456")
        assertEquals("EH123456", host.awaitEvent("charger_found")["serial"])
        assertEquals(true, host.call("bt.look_for.stop").value)
        awaitValue("scan stop") { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty().takeIf { it } }
        // A charger found by look-for can be connected to.
        shadowOf(adapter.getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED)
        assertEquals(true, host.call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        host.chargerAccepts()
    }

    @Test
    fun connectBondsFirst() {
        val host = readyHost()
        assertEquals("scanning", host.call("bt.scan.start", hashMapOf<String, Any?>()).value)
        advertise("EH123456")
        host.awaitEvent("charger")
        // A call with no id, or with an address no scan reported, is refused at once.
        assertEquals(false, host.call("bt.connect", hashMapOf<String, Any?>()).value)
        assertEquals(false, host.call("bt.connect", hashMapOf<String, Any?>("id" to "AA:BB:CC:DD:EE:09")).value)

        // createBond refused: pairing fails at once.
        assertEquals(true, host.call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        host.awaitEvent("pairing_failed")
        assertEquals("pairing_failed", host.call("bt.status").value)

        val device = shadowOf(adapter.getRemoteDevice(address))
        // Once createBond succeeds, status stays pairing until a broadcast arrives; BOND_NONE then
        // fails the pairing a second time, this time as pairing_rejected.
        device.setCreatedBond(true)
        assertEquals(true, host.call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        assertEquals("pairing", host.call("bt.status").value)
        bondBroadcast(BluetoothDevice.BOND_NONE)
        host.awaitEvent("pairing_failed", 2)
        assertEquals("pairing_rejected", host.call("bt.status").value)

        // A bond already under way ends with its broadcast.
        device.setBondState(BluetoothDevice.BOND_BONDING)
        // With a bond already in progress, connect waits for its broadcast; BOND_BONDED then lets
        // the GATT connection open.
        assertEquals(true, host.call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        device.setBondState(BluetoothDevice.BOND_BONDED)
        bondBroadcast(BluetoothDevice.BOND_BONDED)
        val first = host.chargerAccepts()
        assertEquals("ready", host.call("bt.status").value)
        // Connecting again replaces the open connection.
        assertEquals(true, host.call("bt.connect", hashMapOf<String, Any?>("id" to address)).value)
        // The first client is closed before the second opens, so the test waits for a client other
        // than the first.
        awaitValue("first closed") { shadowOf(first).isClosed.takeIf { it } }
        shadowOf(awaitValue("second gatt") { gatt().takeIf { it != first } }).notifyConnection(address)
        host.awaitEvent("connected", 2)

        // The charger drops the link while it has no bond: the failure says the pairing was removed.
        device.setBondState(BluetoothDevice.BOND_NONE)
        shadowOf(gatt()).notifyDisconnection(address)
        assertEquals("peer_removed_pairing_information", host.awaitEvent("connection_failed")["code"])
    }

    @Test
    fun discoveredServicesNotifyTheirChanges() {
        val host = readyHost()
        assertEquals(false, host.call("bt.discover", hashMapOf<String, Any?>("id" to address)).value)
        val gatt = host.connected()
        val service = BluetoothGattService(UuidUtils.Hello.toUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // allowCharacteristicNotification lets the shadow accept the plug-in's subscription to
        // each characteristic.
        characteristics.values.forEach { service.addCharacteristic(it); shadowOf(gatt).allowCharacteristicNotification(it) }
        // The service is found by the next discovery, which the plug-in reports as
        // service_discovery_successful.
        shadowOf(gatt).addDiscoverableService(service)
        assertEquals(true, host.call("bt.discover", hashMapOf<String, Any?>("id" to address)).value)
        host.awaitEvent("service_discovery_successful")

        // The charger notifies until the plug-in, once subscribed, reports the change.
        val state = characteristics.getValue(UuidUtils.State)
        state.value = byteArrayOf(0x01, 0x02)
        // The change is fired again on each poll because the subscription may come later than
        // discovery; state_changed carries the value as hex, so 0x01 0x02 gives 0102.
        assertEquals(mapOf("data" to "0102"), awaitValue("state_changed") {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, state)
            host.events("state_changed").lastOrNull()
        })
    }

    @Test
    fun mtuThenCommandsWriteTheirCharacteristics() {
        val host = readyHost()
        val gatt = host.connected()
        val service = BluetoothGattService(UuidUtils.Hello.toUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristics.values.forEach { service.addCharacteristic(it) }
        shadowOf(gatt).addDiscoverableService(service)
        assertEquals(true, host.call("bt.discover", hashMapOf<String, Any?>("id" to address)).value)
        host.awaitEvent("service_discovery_successful")

        // Without an MTU no command is sent.
        assertEquals(false, host.call("bt.send_command", hashMapOf<String, Any?>("id" to address, "cmd" to "reboot")).value)
        assertEquals(false, host.call("bt.adjust_mtu", hashMapOf<String, Any?>("id" to address)).value)
        val mtu = host.call("bt.adjust_mtu", hashMapOf<String, Any?>("id" to address, "mtu" to 185))
        // mtu_successful reports 185 for writes both with and without response, and the call's
        // reply arrives later as a single true.
        assertEquals(mapOf("with_response" to 185, "without_response" to 185), host.awaitEvent("mtu_successful"))
        assertEquals(listOf(true), awaitValue("mtu reply") { mtu.values.takeIf { it.isNotEmpty() } })

        // Sends one write call and waits for the characteristic's value, read back as text;
        // clearing it afterwards makes the next wait see only the next write.
        fun written(method: String, cmd: String, characteristic: UuidUtils): String {
            assertEquals(true, host.call(method, hashMapOf<String, Any?>("id" to address, "cmd" to cmd)).value)
            return awaitValue(method) { characteristics.getValue(characteristic).value?.let { String(it) } }
                .also { characteristics.getValue(characteristic).value = null }
        }
        assertEquals("reboot", written("bt.send_command", "reboot", UuidUtils.Command))
        // hello decodes its cmd from hex, so 0a0b is written as the two bytes 0x0A 0x0B; the other
        // calls write their text as it is.
        assertEquals(String(byteArrayOf(0x0A, 0x0B)), written("bt.hello", "0a0b", UuidUtils.Hello))
        assertEquals("state?", written("bt.get_state", "state?", UuidUtils.State))
        assertEquals("config?", written("bt.get_config", "config?", UuidUtils.Config))
        assertEquals("debug?", written("bt.get_debug", "debug?", UuidUtils.Debug))
        assertEquals("structure?", written("bt.get_structure", "structure?", UuidUtils.Structure))
        // A hello whose cmd is not hex, or any command without an id, is refused.
        assertEquals(false, host.call("bt.hello", hashMapOf<String, Any?>("id" to address, "cmd" to "not hex")).value)
        assertEquals(false, host.call("bt.get_state", hashMapOf<String, Any?>("cmd" to "state?")).value)

        // get_time reads the Time characteristic, so this preset value comes back in time_changed,
        // 0x65 0x43 giving 6543.
        characteristics.getValue(UuidUtils.Time).value = byteArrayOf(0x65, 0x43)
        assertEquals(true, host.call("bt.get_time", hashMapOf<String, Any?>("id" to address)).value)
        assertEquals(mapOf("data" to "6543"), host.awaitEvent("time_changed"))

        assertEquals(true, host.call("bt.disconnect", hashMapOf<String, Any?>("id" to address)).value)
        // After the GATT client is closed, commands to the device are refused, while the adapter
        // status returns to ready.
        awaitValue("closed") { shadowOf(gatt).isClosed.takeIf { it } }
        assertEquals(false, host.call("bt.get_state", hashMapOf<String, Any?>("id" to address, "cmd" to "state?")).value)
        assertEquals("ready", host.call("bt.status").value)
    }
}
