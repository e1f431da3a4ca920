/*
 * Bridges a Flutter message channel to Android BLE through RxAndroidBle: it scans for chargers,
 * bonds and connects to one, discovers its services and exchanges characteristic data. connect
 * must run first, because it stores the activity, event channel and RxBleClient that every later
 * call relies on. Scan results fill two id-keyed maps that connectCharger and disconnect look up.
 * The connected charger is held in trackedDevice, whose connection and MTU gate every read and
 * write. Asynchronous results never return to the caller directly; emit pushes them as typed
 * events, and the public methods only return whether a request was started.
 */
package app.device

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.flutter.plugin.common.BasicMessageChannel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.subjects.PublishSubject

/**
 * BLE bridge for the chargers.
 *
 * Handles scanning, connection lifecycle, notifications and characteristic IO.
 */
class BluetoothPlugin : PermissionHandlerImpl(PermissionType.Bluetooth), BluetoothDelegate {
    /**
     * Updated from the optional "verbose" flag by connectCharger and parse. When the flag is
     * absent the previous value is kept, and log passes this value to logDebug.
     */
    private var debugMode = false
    /**
     * Channel that emit sends events on; while it is null, events are dropped.
     */
    private var eventSink: BasicMessageChannel<Any>? = null

    private var activity: Activity? = null
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var companionDeviceManager: CompanionDeviceManager? = null
    private var rxBleClient: RxBleClient? = null

    /**
     * The single charger this plugin is bonding with or connected to. adjustMtu, sendCommand,
     * getTime, discoverServices and the characteristic writes all act on it, whatever "id" they
     * are given.
     */
    private var trackedDevice: BluetoothCharger? = null
    /**
     * Targeted scan started by startLookFor and disposed by stopLookFor. It is separate from
     * scanSubscription, so a targeted scan and a general scan can run at the same time.
     */
    private var deviceReadySubscription: Disposable? = null
    private var scanSubscription: Disposable? = null
    private var connectionSubscription: Disposable? = null
    private val pairingHandler = PairingManager()

    /**
     * Chargers from the general scan, keyed by charger id. A charger seen again replaces its
     * earlier entry, and nothing in this class removes entries.
     */
    private val discoveredDevices: MutableMap<String, BluetoothCharger> = mutableMapOf()
    /**
     * Chargers found by startLookFor. Lookups check this map only after discoveredDevices, so an
     * id present in both resolves to the general-scan entry.
     */
    private val cachedDevices: MutableMap<String, BluetoothCharger> = mutableMapOf()
    /**
     * Emits once per disconnect call. As a PublishSubject it holds no value, so it stops only a
     * connection stream that is already subscribed at that moment.
     */
    private val disconnectRequested = PublishSubject.create<Unit>()
    /**
     * Holds the MTU, read, write, discovery and notification subscriptions. disconnect clears it,
     * which disposes them all but leaves the container usable for the next connection.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Must be called before any other method. The client and system services come from the given
     * activity; on API levels below O, companionDeviceManager stays null.
     */
    override fun connect(activity: Activity, sink: BasicMessageChannel<Any>?) {
        this.activity = activity
        this.eventSink = sink

        rxBleClient = RxBleClient.create(activity)
        bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            companionDeviceManager =
                activity.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager
        }

        // Installs a process-wide RxJava error handler that replaces any earlier one. Errors that
        // no subscriber can receive, such as those arriving after a disposal, are logged instead
        // of reaching the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { throwable ->
            log("Exception received, not sure what to do $throwable")
        }
    }

    /**
     * Any running general scan is disposed first, so at most one exists at a time. When parse
     * rejects the request, its status is returned unchanged. Otherwise the scan starts and
     * Scanning is returned at once, with results arriving later as Charger events.
     */
    override fun startScan(params: HashMap<String, Any>?): ScanStatus {
        stopScan()

        val preparation = parse(params)

        return when (preparation) {
            is ParseOutcome.Parsed -> preparation.result
            is ParseOutcome.Scanning -> {
                // An empty ScanFilter matches every advertiser. handleScanResult then drops any
                // result that toScanResult cannot turn into a charger.
                scanSubscription = preparation.scanner.scanBleDevices(
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                    ScanFilter.Builder().build()
                ).subscribe(
                    { result ->
                        handleScanResult(result)
                    },
                    { error ->
                        handleScanError(error)
                    })

                ScanStatus.Scanning
            }
        }
    }

    /**
     * getDebug, getStructure, getState and getConfig only write the "cmd" text to their
     * characteristic. The answer arrives later through the matching notification; for example, a
     * Debug notification becomes a DebugChanged event.
     */
    override fun getDebug(info: HashMap<String, Any>?): Boolean {
        return writeCharacteristic(info, UuidUtils.Debug)
    }

    override fun getStructure(details: HashMap<String, Any>?): Boolean {
        return writeCharacteristic(details, UuidUtils.Structure)
    }

    /**
     * Returns true as soon as bonding starts, not when a connection exists; the outcome arrives
     * later as a Connected, ConnectionFailed or PairingFailed event. It returns false when
     * permission is missing, "id" is absent, or the id is in neither map.
     */
    override fun connectCharger(context: Context, deviceInfo: HashMap<String, Any>?): Boolean {
        debugMode = deviceInfo?.get("verbose") as? Boolean ?: debugMode

        val granted = checkPermissionStatus(activity)

        if (granted != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val id = deviceInfo?.get("id") as? String ?: return false
        val pin = deviceInfo?.get("pin") as? String
        val device = discoveredDevices[id] ?: cachedDevices[id] ?: return false
        // Tracked before bonding completes, so getStatus reports this device's pairing state while
        // it is in progress.
        trackedDevice = device

        // On success, connectDevice receives this same device object, so handleConnectionReceived
        // stores the connection on the instance that trackedDevice points to.
        pairingHandler.startBonding(
            context,
            debugMode,
            device,
            pin,
            { success ->
                if (success) {
                    connectDevice(device, id)
                } else {
                    handlePairingFailure()
                }
            })

        return true
    }

    override fun adjustMtu(params: HashMap<String, Any>?, completionHandler: ((Boolean) -> Unit)?) {
        val granted = checkPermissionStatus(activity)

        // Each early exit reports false to the caller.
        if (granted != PackageManager.PERMISSION_GRANTED) {
            completionHandler?.invoke(false)
            return
        }

        val id = params?.get("id") as? String
        if (id == null) {
            completionHandler?.invoke(false)
            return
        }

        val mtu = params?.get("mtu") as? Int
        if (mtu == null) {
            completionHandler?.invoke(false)
            return
        }

        val device = trackedDevice
        if (device == null) {
            completionHandler?.invoke(false)
            return
        }
        val peripheral = device.connection
        if (peripheral == null) {
            completionHandler?.invoke(false)
            return
        }

        log("Requesting MTU $mtu for ${device.serial} - $id")

        // doFinally runs after either callback and also on disposal, so the handler gets true once
        // the request ends or disconnect disposes it. The actual result is reported through the
        // MtuSuccessful or MtuFailed event.
        val sub = peripheral.requestMtu(mtu)
            .doFinally {
                completionHandler?.invoke(true)
            }
            .subscribe({ newMtu ->
                handleMtuChanged(device, newMtu)
            }, { throwable ->
                handleMtuFailure(device, throwable)
            })
        subscriptions.add(sub)
    }

    /**
     * Adapter problems take precedence over pairing; trackedDevice's pairing state is reported
     * only when the client is READY. For example, READY with no tracked device gives "ready",
     * while NOT_ENABLED gives "not_enabled" even in the middle of pairing.
     */
    override fun getStatus(): String {
        val current = getCurrentState()
        return when (current) {
            AdapterState.Unknown -> "unknown"
            AdapterState.NotAvailable -> "not_available"
            AdapterState.NotEnabled -> "not_enabled"
            AdapterState.PermissionsMissing -> "missing_permissions"
            AdapterState.Ready -> when (trackedDevice?.state) {
                PairingState.Normal, null -> "ready"
                PairingState.Pairing -> "pairing"
                PairingState.PairingRejected -> "pairing_rejected"
                PairingState.PairingFailed -> "pairing_failed"
            }
        }
    }

    override fun getState(message: HashMap<String, Any>?): Boolean {
        return writeCharacteristic(message, UuidUtils.State)
    }

    /**
     * Returns true once the write is subscribed. Whether the write succeeds or fails is only
     * logged and never emitted as an event.
     */
    override fun sendCommand(command: HashMap<String, Any>?): Boolean {
        if (checkPermissionStatus(activity) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        if (command == null) {
            return false
        }

        val id = command["id"] as? String ?: return false
        val message = command["cmd"] as? String ?: return false
        val device = trackedDevice ?: return false
        val peripheral = device.connection ?: return false
        // The MTU is stored by handleMtuChanged, so no command is sent
        // until an MTU result has been stored for this device.
        val mtu = device.mtu ?: return false

        val data = message.encodeToData(TextEncoding.UTF8) ?: return false
        log("Going to send command data (mtu:$mtu} ) - ${data.asText()}")
        val sub = peripheral.writeCharacteristic(
            UuidUtils.Command.toUuid(),
            data.getBytes().toByteArray()
        ).subscribe({ response ->
            log("Send Command data sent successfully - ${bytesToHexDirect(response)}")
        }, { error ->
            log("Send Command data failed - $error")
        })
        // Kept in subscriptions so disconnect can dispose pending writes together with the
        // notifications.
        subscriptions.add(sub)

        return true
    }

    /**
     * The reply to Hello comes back as a HelloChanged event through the Hello notification set up
     * in handleServiceDiscovery.
     */
    override fun sendHello(data: HashMap<String, Any>?): Boolean {
        return writeCharacteristicData(data, UuidUtils.Hello)
    }

    /**
     * A missing "chargerId" returns Unknown before parse runs, so the verbose flag is not read in
     * that case. Any earlier targeted scan is disposed first.
     */
    override fun startLookFor(options: HashMap<String, Any>?): ScanStatus {
        stopLookFor()

        val id = options?.get("chargerId") as? String ?: return ScanStatus.Unknown

        val preparation = parse(options)
        return when (preparation) {
            is ParseOutcome.Parsed -> preparation.result
            is ParseOutcome.Scanning -> {
                // The filter matches the advertised device name exactly against chargerId. It uses
                // low-latency mode, which scans more often than the balanced mode used by
                // startScan.
                deviceReadySubscription = preparation.scanner.scanBleDevices(
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                    ScanFilter.Builder()
                        .setDeviceName(id)
                        .build()
                ).subscribe({ result ->
                    handleSpecificScanResult(result)
                }, { error ->
                    handleSpecificScanError(error)
                })

                ScanStatus.Scanning
            }
        }
    }

    override fun getConfig(details: HashMap<String, Any>?): Boolean {
        return writeCharacteristic(details, UuidUtils.Config)
    }

    /**
     * Reads the Time characteristic once instead of writing a request, and
     * handleCharacteristicChanged turns the value into a TimeChanged event. Time is not among the
     * notifications set up after discovery, so this read is the only source of TimeChanged.
     */
    override fun getTime(params: HashMap<String, Any>?): Boolean {
        val granted = checkPermissionStatus(activity)

        if (granted != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        if (params == null) {
            return false
        }

        val id = params["id"] as? String ?: return false
        val device = trackedDevice ?: return false
        val peripheral = device.connection ?: return false

        val subscription = peripheral.readCharacteristic(UuidUtils.Time.toUuid())
            .subscribe({ time ->
                log("GetTime read successfully - ${bytesToHexDirect(time)}")
                handleCharacteristicChanged(time, UuidUtils.Time)
            }, { error ->
                log("GetTime failed - $error")
            })

        subscriptions.add(subscription)

        return true
    }

    /**
     * Repeated calls are harmless: a null subscription is skipped and true is always returned.
     */
    @SuppressLint("MissingPermission")
    override fun stopLookFor(): Boolean {
        deviceReadySubscription?.dispose()
        deviceReadySubscription = null

        return true
    }

    /**
     * Needs the connection stored on Connected. On success, the services are stored and six
     * notifications are set up before ServiceDiscoverySuccessful is emitted.
     */
    override fun discoverServices(params: HashMap<String, Any>?): Boolean {
        if (checkPermissionStatus(activity) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val id = params?.get("id") as? String ?: return false
        val device = trackedDevice ?: return false
        val peripheral = device.connection ?: return false
        log("Discover services ${device.serial} - $id")

        // All the work happens in doOnSuccess. The empty success callback exists only so that
        // errors reach handleDiscoveryError.
        val subscription = peripheral.discoverServices()
            .doOnSuccess { services ->
                handleServiceDiscovery(peripheral, device, services)
            }
            .subscribe({ }, { error ->
                handleDiscoveryError(error)
            })
        subscriptions.add(subscription)

        return true
    }

    @SuppressLint("MissingPermission")
    override fun stopScan(): Boolean {
        scanSubscription?.dispose()
        scanSubscription = null

        return true
    }

    /**
     * The device lookup only checks that the id is known. The teardown acts on trackedDevice and
     * connectionSubscription, whichever charger was named.
     */
    override fun disconnect(arguments: HashMap<String, Any>?): Boolean {
        val granted = checkPermissionStatus(activity)
        if (granted != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val id = arguments?.get("id") as? String ?: return false
        val device = discoveredDevices[id] ?: cachedDevices[id] ?: return false
        log("Disconnecting from ${device.serial} - $id")

        // Signals disconnectRequested before clearing subscriptions; the connection stream in
        // connectDevice is chained with takeUntil(disconnectRequested), so it sees this before
        // trackedDevice is dropped.
        disconnectRequested.onNext(Unit)
        // Clearing disposes notifications, pending writes and MTU requests. Dropping the
        // connection makes later reads and writes return false until a new connection arrives.
        subscriptions.clear()
        trackedDevice?.connection = null
        trackedDevice = null
        connectionSubscription?.dispose()
        connectionSubscription = null

        return true
    }

    /**
     * Returns true once the write is subscribed; the result of the write is only logged. "id" only
     * has to be a String, and the write always goes to trackedDevice's connection.
     */
    private fun writeCharacteristic(
        data: HashMap<String, Any>?,
        characteristic: UuidUtils
    ): Boolean {
        val grantStatus = checkPermissionStatus(activity)
        if (grantStatus != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        if (data == null) {
            return false
        }

        if (data["id"] !is String) {
            return false
        }

        // "cmd" is encoded as text with TextEncoding.UTF8, unlike writeCharacteristicData, which
        // passes it through hexToData.
        val text = data["cmd"] as? String ?: return false
        val device = trackedDevice ?: return false
        val peripheral = device.connection ?: return false
        val bytes = text.encodeToData(TextEncoding.UTF8) ?: return false

        log("Writing ${bytes.asText()} to characteristic")
        val sub = peripheral.writeCharacteristic(
            characteristic.toUuid(),
            bytes.getBytes().toByteArray()
        ).subscribe({ response ->
            log("ReadCharacteristic sent successfully - ${bytesToHexDirect(response)}")
        }, { error ->
            log("ReadCharacteristic failed - $error")
        })

        subscriptions.add(sub)

        return true
    }

    /**
     * Checks run in the same order as in writeCharacteristic: permission, then input, then
     * connection. Only the decoding of "cmd" differs.
     */
    private fun writeCharacteristicData(
        info: HashMap<String, Any>?,
        characteristic: UuidUtils
    ): Boolean {
        val permission = checkPermissionStatus(activity)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        if (info == null) {
            return false
        }

        if (info["id"] !is String) {
            return false
        }

        // "cmd" must parse through hexToData; if it does not, nothing is written and
        // false is returned.
        val command = info["cmd"] as? String ?: return false
        val device = trackedDevice ?: return false
        val peripheral = device.connection ?: return false
        val data = command.hexToData() ?: return false
        log("Writing ${data.asText()} data to characteristic")

        val sub =
            peripheral.writeCharacteristic(
                characteristic.toUuid(),
                data.getBytes().toByteArray()
            ).subscribe({ response ->
                log("WriteCharacteristicData sent successfully - ${bytesToHexDirect(response)}")
            }, { error ->
                log("WriteCharacteristicData failed - $error")
            })
        subscriptions.add(sub)

        return true
    }

    /**
     * When toScanResult returns null, the advertisement is ignored: nothing is stored and nothing
     * is emitted.
     */
    private fun handleScanResult(result: ScanResult) {
        val charger = result.toScanResult() ?: return
        log("Scanned charger with serial ${charger.serial} - ${charger.id} - ${charger.man}")
        discoveredDevices[charger.id] = charger.toDeviceInfo()
        emit(charger.toMap(), EventType.Charger)
    }

    private fun handleScanError(throwable: Throwable) {
        log("Scan failed! $throwable")
    }

    private fun handleSpecificScanResult(result: ScanResult) {
        val charger = result.toScanResult() ?: return
        log("Look For - Found charger with serial ${charger.serial} - ${charger.id} - ${charger.man}")
        // Targeted results go to cachedDevices, not discoveredDevices; connectCharger and disconnect
        // consult both maps.
        cachedDevices[charger.id] = charger.toDeviceInfo()
        emit(charger.toMap(), EventType.ChargerFound)
    }

    private fun handleSpecificScanError(throwable: Throwable) {
        log("Look For - Failed! $throwable")
    }

    private fun connectDevice(device: BluetoothCharger, id: String) {
        log("Connecting to ${device.serial} - $id")

        // Stored separately from subscriptions so disconnect can dispose it after the shared set
        // is cleared. A connection still open from an earlier call is disposed first.
        connectionSubscription?.dispose()
        // establishConnection(true) requests an auto-connect connection. takeUntil completes the
        // stream on the next disconnect signal, and that disposes the upstream connection.
        connectionSubscription =
            device.peripheral.establishConnection(true).takeUntil(disconnectRequested)
                .subscribe({ peripheral ->
                    handleConnectionReceived(device, peripheral)
                }, { throwable ->
                    handleConnectionError(device, throwable)
                })
    }

    /**
     * Emits an empty payload and changes no device state, so trackedDevice still holds the device
     * whose bonding failed.
     */
    private fun handlePairingFailure() {
        log("Pairing failed")
        emit(mapOf(), EventType.PairingFailed)
    }

    private fun handleConnectionReceived(
        device: BluetoothCharger,
        peripheral: RxBleConnection
    ) {
        // Storing the connection on the device is what allows discoverServices, adjustMtu, getTime
        // and the writes to proceed.
        device.connection = peripheral
        log("Connection received")
        emit(mapOf(), EventType.Connected)
    }

    private fun handleConnectionError(
        device: BluetoothCharger,
        throwable: Throwable
    ) {
        log("Connection failure $throwable")
        // The bond state comes from trackedDevice, not from the failing device, and is Unknown
        // when nothing is tracked. For example, a state of None adds the code
        // "peer_removed_pairing_information", while any other state sends only the name. The name
        // is empty when the peripheral reports none.
        val bondState = trackedDevice?.getBondState() ?: BondState.Unknown
        val name = device.peripheral.name ?: ""
        log("Bond state - $bondState")
        if (bondState == BondState.None) {
            emit(
                mapOf("name" to name, "code" to "peer_removed_pairing_information"),
                EventType.ConnectionFailed
            )
        } else {
            emit(mapOf("name" to name), EventType.ConnectionFailed)
        }
    }

    private fun handleServiceDiscovery(
        peripheral: RxBleConnection,
        device: BluetoothCharger,
        services: RxBleDeviceServices
    ) {
        log("Discovery successful")
        // The services are stored before notifications are set up. A notification that fails to
        // subscribe is only logged, so ServiceDiscoverySuccessful is still emitted.
        device.services = services
        // Each of the six subscriptions goes into subscriptions, so disconnect stops them all
        // together.
        subscribeNotifications(peripheral, UuidUtils.Hello)
        subscribeNotifications(peripheral, UuidUtils.Command)
        subscribeNotifications(peripheral, UuidUtils.State)
        subscribeNotifications(peripheral, UuidUtils.Config)
        subscribeNotifications(peripheral, UuidUtils.Structure)
        subscribeNotifications(peripheral, UuidUtils.Debug)
        emit(mapOf(), EventType.ServiceDiscoverySuccessful)
    }

    /**
     * Only emits MtuFailed with the error text. device.mtu keeps its previous value, so
     * sendCommand still refuses to send if no MTU was ever stored.
     */
    @SuppressLint("MissingPermission")
    private fun handleMtuFailure(device: BluetoothCharger, throwable: Throwable) {
        log("MTU failure $throwable - ${device.getBondState().name}")

        emit(mapOf("error" to "$throwable"), EventType.MtuFailed)
    }

    /**
     * The error is passed on as its toString text under "error".
     */
    private fun handleDiscoveryError(throwable: Throwable) {
        log("Discovery failure $throwable")

        emit(
            mapOf(
                "error" to "$throwable"
            ), EventType.ServiceDiscoveryFailed
        )
    }

    /**
     * Characteristics are matched by the string form from uuidToString, and each known one maps to
     * its own event with {"data": hex}. Anything else falls through to ValueUpdateSuccessful and
     * also carries the "id". This includes Command, whose notification is subscribed but has no
     * branch of its own.
     */
    private fun handleCharacteristicChanged(value: ByteArray, characteristic: UuidUtils) {
        val id = uuidToString(characteristic)
        val hex = bytesToHexDirect(value)
        log("Characteristic changed - $id - $hex")
        val result: Map<String, Any>
        val eventType: EventType

        if (id == uuidToString(UuidUtils.Config)) {
            result = mapOf(
                "data" to hex
            )
            eventType = EventType.ConfigChanged
        } else if (id == uuidToString(UuidUtils.Structure)) {
            result = mapOf(
                "data" to hex
            )
            eventType = EventType.StructureChanged
        } else if (id == uuidToString(UuidUtils.State)) {
            result = mapOf(
                "data" to hex
            )
            eventType = EventType.StateChanged
        } else if (id == uuidToString(UuidUtils.Debug)) {
            result = mapOf(
                "data" to hex
            )
            eventType = EventType.DebugChanged
        } else if (id == uuidToString(UuidUtils.Time)) {
            result = mapOf(
                "data" to hex
            )
            eventType = EventType.TimeChanged
        } else if (id == uuidToString(UuidUtils.Hello)) {
            result = mapOf(
                "data" to hex
            )
            eventType = EventType.HelloChanged
        } else {
            result = mapOf(
                "data" to hex,
                "id" to id
            )
            eventType = EventType.ValueUpdateSuccessful
        }

        emit(result, eventType)
    }

    /**
     * For example, a granted MTU of 185 emits {"with_response": 185, "without_response": 185};
     * both keys always carry the same value.
     */
    private fun handleMtuChanged(device: BluetoothCharger, mtu: Int) {
        // sendCommand reads it back and refuses to send
        // while it is null.
        device.mtu = mtu
        val result: Map<String, Any> = mapOf(
            "with_response" to mtu,
            "without_response" to mtu
        )

        emit(result, EventType.MtuSuccessful)
    }

    /**
     * A null client, before connect, maps to Unknown. Disabled location services are reported as
     * NotEnabled, the same as a disabled adapter.
     */
    private fun getCurrentState(): AdapterState {
        return when (rxBleClient?.state) {
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> AdapterState.NotAvailable
            RxBleClient.State.BLUETOOTH_NOT_ENABLED, RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> AdapterState.NotEnabled
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> AdapterState.PermissionsMissing
            RxBleClient.State.READY -> AdapterState.Ready
            else -> AdapterState.Unknown
        }
    }

    /**
     * The event is posted to the UI thread through the activity; with no activity or no sink, it
     * is dropped. Receivers get a map of the form {"msg": payload, "type": event name}.
     */
    private fun emit(map: Map<String, Any>, eventType: EventType) {
        activity?.runOnUiThread {
            eventSink?.send(
                mapOf(
                    "msg" to map,
                    "type" to eventType.getEventName()
                )
            )
        }
    }

    private fun log(message: String) {
        logDebug(debugMode, message)
    }

    /**
     * Checks run in order: activity, then permission, then adapter state, and the first failure
     * becomes a Parsed status. For example, a disabled adapter gives Parsed(NotEnabled) and no
     * scan. Ready and Unknown both fall to the else branch, so a scan is also attempted when the
     * state is Unknown.
     */
    private fun parse(deviceInfo: HashMap<String, Any>?): ParseOutcome {
        debugMode = deviceInfo?.get("verbose") as? Boolean ?: debugMode
        val activity = this.activity
        if (activity == null) {
            log("Failed to obtain activity/context")
            return ParseOutcome.Parsed(ScanStatus.Unknown)
        }
        if (checkPermissionStatus(activity) != PackageManager.PERMISSION_GRANTED) {
            log("Failed due to permissions not being granted")
            return ParseOutcome.Parsed(ScanStatus.MissingPermissions)
        }
        return when (getCurrentState()) {
            AdapterState.NotAvailable -> ParseOutcome.Parsed(ScanStatus.NotAvailable)
            AdapterState.NotEnabled -> ParseOutcome.Parsed(ScanStatus.NotEnabled)
            AdapterState.PermissionsMissing -> ParseOutcome.Parsed(ScanStatus.MissingPermissions)
            else -> {
                val scanner = rxBleClient
                if (scanner == null) {
                    log("Failed to obtain bluetooth LE scanner")
                    ParseOutcome.Parsed(ScanStatus.Unknown)
                } else {
                    ParseOutcome.Scanning(scanner)
                }
            }
        }
    }

    private fun subscribeNotifications(
        device: RxBleConnection,
        characteristic: UuidUtils
    ) {
        // setupNotification emits an inner Observable once notifications are set up, and flatMap
        // flattens it into the stream of values. A setup error is only logged and ends this one
        // subscription.
        val subscription = device.setupNotification(
            characteristic.toUuid(),
            NotificationSetupMode.COMPAT
        )
            .flatMap { it }
            .subscribe({ value ->
                handleCharacteristicChanged(value, characteristic)
            }, { throwable ->
                log("Failed to setup notification for ${characteristic.name} - $throwable")
            })

        subscriptions.add(subscription)
    }
}
