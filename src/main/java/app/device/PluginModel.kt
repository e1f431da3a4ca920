/*
 * Dispatches Flutter method-channel calls by method name to a fixed set of device handlers and
 * sends each answer back through the call's MethodChannel.Result. Queries such as platform
 * version, NFC state or timezones reply at once. Permission requests, Wi-Fi connect and
 * disconnect, backplate, key scan, equalizer and MTU calls pass the Result into a callback that
 * replies when the handler reports. Permission dialog results come back through
 * onRequestPermissionsResult, which picks the handler that owns the request code, and
 * applyMessages hands transport channels to the backplate, Bluetooth and equalizer handlers.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Holds one of each device handler for its lifetime and serves both the method-channel dispatch
 * and the permission-result callback, so the handler that started a permission request is the same
 * object that receives its result.
 */
data class PluginModel(private val binding: ActivityPluginBinding) :
    PluginRegistry.RequestPermissionsResultListener {

    /**
     * Each handler is built once from the NfcServices factory when PluginModel is constructed, so
     * any state a handler keeps carries across later method calls.
     */
    private val wifiHandler          = NfcServices.createWifiHandler()
    private val equalizerHandler     = NfcServices.createEqualizerHandler()
    private val settingsLauncher     = NfcServices.createSettingsLauncher()
    private val backplateHandler     = NfcServices.createBackplateHandler()
    private val keyScanner           = NfcServices.createKeyScanner()
    private val permissionManager    = NfcServices.createPermissionManager()
    private val notificationHandler  = NfcServices.createNotificationHandler()
    private val timezoneHandler      = NfcServices.createTimezoneHandler()
    private val bluetoothHandler     = NfcServices.createBluetoothHandler()

    /**
     * Computed from the binding on every access rather than cached, so calls use the binding's
     * current Activity; context is that Activity's application context.
     */
    private val activity: Activity get() = binding.activity
    private val context: Context get() = activity.applicationContext

    /**
     * Any status other than SUCCESS, such as Play services being missing or outdated, yields
     * false.
     */
    private fun isGooglePlayAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS

    /**
     * Only a HostActivity exposes nfcReader; any other activity answers false.
     */
    private fun canRestartNfc(activity: Activity): Boolean = when (activity) {
        is HostActivity -> activity.nfcReader.enableReaderMode(activity)
        else -> false
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null method name gets notImplemented, and the function returns before dispatch.
        val method = call.method ?: run { result.notImplemented(); return }
        // Safe cast: args is null when the call has no arguments or they are not a HashMap, and
        // that null is passed on to the handlers unchanged.
        val args   = call.arguments as? HashMap<String, Any?>

        // Each branch replies through result: simple queries reply at once, while branches that
        // pass a lambda reply only when the handler invokes it, which can be after this function
        // has returned.
        when (method) {
            // ── Platform ──────────────────────────────────────────────────────
            "getPlatformVersion"                    -> result.success("Android ${Build.VERSION.RELEASE}")
            "googlePlayServicesAvailable"           -> result.success(isGooglePlayAvailable())

            // ── NFC ───────────────────────────────────────────────────────────
            "isNFCEnabled"                          -> result.success(context.isNfcEnabled())
            "isNFCSupported"                        -> result.success(context.hasNfcFeature())
            "restartNFCManager"                     -> result.success(canRestartNfc(activity))

            // ── Permissions ───────────────────────────────────────────────────
            "getCurrentCameraAuthorizationStatus"   -> result.success(permissionManager.getPermissionMessage(activity))
            "requestCameraAuthorizationStatus"      -> permissionManager.requestPermission(activity) { result.success(it) }
            "getCurrentNotificationAuthorizationStatus" -> result.success(notificationHandler.getStatusMessage(activity))
            "requestNotificationAuthorizationStatus" -> notificationHandler.requestPermissions(activity) { result.success(it) }
            "bt.getCurrentAuthorizationStatus"      -> result.success(bluetoothHandler.getPermissionMessage(activity))
            "bt.requestAuthorizationStatus"         -> bluetoothHandler.requestPermission(activity) { result.success(it) }
            "getWifiAuthorizationStatus"            -> result.success(wifiHandler.getPermissionMessage(activity))
            "requestWifiAuthorizationStatus"        -> wifiHandler.requestPermission(activity) { result.success(it) }

            // ── WiFi ──────────────────────────────────────────────────────────
            "currentWiFiNetwork"                    -> result.success(wifiHandler.getCurrentSsid(context))
            "wifiNetworkScanning"                   -> result.success(wifiHandler.getSignalStrengths(context))
            "connectToWiFiNetwork" -> {
                // The connect outcome is turned into a string with toWireString before it is sent;
                // the disconnect branch below does the same.
                wifiHandler.connectWifi(context, args) { result.success(it.toWireString()) }
            }
            "disconnectFromWiFiNetwork" -> {
                wifiHandler.disconnectWifi(context, args) { result.success(it.toWireString()) }
            }

            // ── Backplate ─────────────────────────────────────────────────────
            "canConfigureBackplate"                 -> result.success(backplateHandler.isAvailable(activity))
            "configureBackplate" -> {
                // The reply shape depends on the state: states without data send the bare
                // stateIndex, while Paused, Configured and Failed send a map such as {"result":
                // stateIndex, "config": config.toMap()}.
                backplateHandler.writeConfig(activity, args) { state ->
                    when {
                        // These states are compared by equality, while the ones below are matched
                        // by type with is because each carries a config.
                        state == ParserState.Initial ||
                        state == ParserState.Reading ||
                        state == ParserState.Writing  ||
                        state == ParserState.Closed   ||
                        state == ParserState.Done     -> result.success(state.stateIndex)
                        state is ParserState.Paused ->
                            result.success(mapOf("result" to state.stateIndex, "config" to state.config.toMap()))
                        state is ParserState.Configured ->
                            result.success(mapOf("result" to state.stateIndex, "config" to state.config.toMap()))
                        state is ParserState.Failed ->
                            result.success(mapOf("result" to state.stateIndex, "config" to state.config.toMap()))
                    }
                }
            }
            "readBackplateConfig" -> {
                // Uses the same reply shapes as configureBackplate, but goes through readConfig.
                backplateHandler.readConfig(activity, args) { state ->
                    when {
                        state == ParserState.Initial ||
                        state == ParserState.Reading ||
                        state == ParserState.Writing  ||
                        state == ParserState.Closed   ||
                        state == ParserState.Done     -> result.success(state.stateIndex)
                        state is ParserState.Paused ->
                            result.success(mapOf("result" to state.stateIndex, "config" to state.config.toMap()))
                        state is ParserState.Configured ->
                            result.success(mapOf("result" to state.stateIndex, "config" to state.config.toMap()))
                        state is ParserState.Failed ->
                            result.success(mapOf("result" to state.stateIndex, "config" to state.config.toMap()))
                    }
                }
            }

            // ── Key scan ──────────────────────────────────────────────────────
            "canScanForEaseeKey"    -> result.success(keyScanner.isAvailable(activity))
            "scanForEaseeKey" -> {
                // An Identified reference replies with a map such as {"result": kind, "tag": id},
                // Empty replies with its kind alone, and any other reference sends nothing from
                // this call of the callback.
                keyScanner.requestScan(activity, args) { ref ->
                    when (ref) {
                        is Reference.Identified ->
                            result.success(mapOf("result" to ref.kind, "tag" to ref.id))
                        Reference.Empty ->
                            result.success(ref.kind)
                        else -> {}
                    }
                }
            }

            // ── Equalizer ─────────────────────────────────────────────────────
            "canConfigureEqualizer" -> result.success(equalizerHandler.isAvailable(activity))
            "configureEqualizer" -> {
                // Whatever state the callback reports, only its stateIndex is sent back.
                equalizerHandler.startScan(activity, args) { state ->
                    result.success(state.stateIndex)
                }
            }

            // ── Settings ──────────────────────────────────────────────────────
            "open" -> {
                // The outcome of handleAction is not inspected; the call replies true once
                // handleAction returns.
                settingsLauncher.handleAction(activity, args)
                result.success(true)
            }

            // ── Timezone ──────────────────────────────────────────────────────
            "getLocalTimezone"   -> result.success(timezoneHandler.getLocalTimezone())
            "getTimezones"       -> result.success(timezoneHandler.getTimezones())
            "convertToLocalTime" -> {
                // When convertToLocalTime yields null, null is sent back as the reply.
                val timezone = timezoneHandler.convertToLocalTime(args)
                result.success(timezone?.toMap())
            }

            // ── Bluetooth ─────────────────────────────────────────────────────
            "bt.hello"       -> result.success(bluetoothHandler.sendHello(args))
            "bt.discover"    -> result.success(bluetoothHandler.discoverServices(args))
            "bt.setup"       -> result.success(true)
            "bt.connect"     -> result.success(bluetoothHandler.connectCharger(activity, args))
            "bt.get_state"   -> result.success(bluetoothHandler.getState(args))
            "bt.get_config"  -> result.success(bluetoothHandler.getConfig(args))
            "bt.get_time"    -> result.success(bluetoothHandler.getTime(args))
            "bt.disconnect"  -> result.success(bluetoothHandler.disconnect(args))
            "bt.get_debug"   -> result.success(bluetoothHandler.getDebug(args))
            "bt.get_structure" -> result.success(bluetoothHandler.getStructure(args))
            "bt.send_command"  -> result.success(bluetoothHandler.sendCommand(args))
            "bt.adjust_mtu" -> {
                // Unlike the other bt calls, this one replies from the adjustMtu callback.
                bluetoothHandler.adjustMtu(args) { result.success(it) }
            }
            "bt.look_for.start" ->
                result.success(bluetoothHandler.startLookFor(args).label)
            "bt.look_for.stop" ->
                result.success(bluetoothHandler.stopLookFor())
            "bt.scan.start" ->
                result.success(bluetoothHandler.startScan(args).label)
            "bt.scan.stop"  -> result.success(bluetoothHandler.stopScan())
            "bt.status"     -> result.success(bluetoothHandler.getStatus())

            else -> result.notImplemented()
        }
    }

    /**
     * Returning true tells Flutter's plugin registry that this listener handled the result, and
     * false leaves it for other listeners.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Request codes that PermissionType does not map give null, and the result is left
        // unhandled.
        val type = PermissionType.fromRequestCode(requestCode) ?: return false

        // The matching handler both processes the grant results and decides the Boolean returned
        // to the registry.
        val granted = when (type) {
            PermissionType.Camera       -> permissionManager.onPermissionResult(permissions, grantResults)
            // The Notification case returns the handler's answer directly from the function
            // instead of assigning granted, so the caller sees the same Boolean either way.
            PermissionType.Notification -> return notificationHandler.onPermissionResult(permissions, grantResults)
            PermissionType.Bluetooth    -> bluetoothHandler.onPermissionResult(permissions, grantResults)
            PermissionType.Wifi         -> wifiHandler.onPermissionResult(permissions, grantResults)
        }
        return granted
    }

    /**
     * Opens channels in order: an NFC channel for the backplate handler, a Bluetooth channel for
     * the Bluetooth handler, then a separate openChannel(NFC) call for the equalizer. The binding
     * must have an Activity when this runs.
     */
    fun applyMessages(messages: TransportFactory) {
        backplateHandler.requestEnable(activity, messages.openChannel(TransportType.NFC))
        bluetoothHandler.connect(activity, messages.openChannel(TransportType.Bluetooth))
        equalizerHandler.enable(activity, messages.openChannel(TransportType.NFC))
    }
}
