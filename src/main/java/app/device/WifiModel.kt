/*
 * Connects to and disconnects from Wi-Fi networks by SSID, with three platform branches. Above Q,
 * a WifiNetworkSpecifier request is made through ConnectivityManager, and its callback is kept in
 * callbacks so that loss, unavailability or disconnectWifi can unregister every open request. At
 * exactly Q, both operations report PlatformNotSupported. Below Q, a WifiConfiguration is added
 * and enabled, and the result is judged by comparing getCurrentSsid with the requested SSID.
 * Results are passed to the optional callbacks, never returned.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class WifiModel(): PermissionHandlerImpl(type = PermissionType.Wifi), WifiDelegate {


    /**
     * Null when the manager has no connection info.
     */
    override fun getCurrentSsid(context: Context): String? =
        context.wifiManagerOf().connectionInfo?.unquotedSsid()


    /**
     * A missing or non-String ssid becomes null, which the private overload reports as
     * SsidMissing.
     */
    override fun connectWifi(context: Context, arguments: HashMap<String, Any>?, callback: ((WifiConnectResult) -> Unit)?) {
        val ssid = arguments?.get("ssid") as? String
        val password = arguments?.get("password") as? String
        connectWifi(context = context, ssid = ssid, password = password, callback = callback)
    }


    override fun disconnectWifi(context: Context, arguments: HashMap<String, Any>?, callback: ((WifiDisconnectResult) -> Unit)?) {
        val ssid = arguments?.get("ssid") as? String
        disconnectWifi(context = context, ssid = ssid, callback = callback)
    }

    override fun getSignalStrengths(context: Context): HashMap<String, Int> {
        var result = HashMap<String, Int>()
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val intentFilter = IntentFilter()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(contextReceive: Context, intent: Intent) {
                result = buildScanLevels(wifiManager)
            }
        }

        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        context.registerReceiver(receiver, intentFilter)
        wifiManager.startScan()
        context.unregisterReceiver(receiver)
        // The returned map is built from whatever scan results the manager holds at this point.
        return buildScanLevels(wifiManager)
    }


    /**
     * Every callback requested above Q is kept here so that loss, unavailability or disconnect can
     * unregister all of them at once. Each leaves the list as it is unregistered, once, whichever
     * thread gets to it first.
     */
    val callbacks = CopyOnWriteArrayList<NetworkCallback>()

    /**
     * Above Q the answer arrives later from a system callback. Below Q it is given synchronously,
     * after a blocking wait of 5 seconds whenever a matching configured network is found.
     */
    private fun connectWifi(context: Context, ssid: String?, password: String?, callback: ((WifiConnectResult) -> Unit)? = null) {
        if (ssid == null) {
            callback?.let { it(WifiConnectResult.SsidMissing) }
            return
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            var specifier: WifiNetworkSpecifier? = null

            // With a password the specifier asks for a WPA2 network; without one it describes an
            // open network.
            if (password != null) {
                specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build()
            } else {
                specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .build()
            }

            // Asks for a trusted Wi-Fi network and excludes Wi-Fi peer-to-peer.
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
                .setNetworkSpecifier(specifier)
                .build()

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val networkCallback = object : NetworkCallback() {
                // The caller takes one answer: a later loss or availability is not reported again.
                private var answer = callback
                // answer is cleared before the caller runs, so a second event, or a re-entrant
                // one, reaches no one.
                private fun reply(result: WifiConnectResult) = answer?.let { answer = null; it(result) }

                override fun onAvailable(network: Network) {
                    // Binds the whole process to this network before reporting Connected, so later
                    // connections use it.
                    connectivityManager.bindProcessToNetwork(network)
                    reply(WifiConnectResult.Connected)
                }

                override fun onLost(network: Network) {
                    reply(WifiConnectResult.Failed)
                    // This reports Failed only if nothing was reported yet, then unregisters every
                    // tracked request, not just this one. remove returning true guarantees each is
                    // unregistered once. Iterating a CopyOnWriteArrayList walks a snapshot, so
                    // removing during forEach is allowed.
                    callbacks.forEach {
                        if (callbacks.remove(it)) connectivityManager.unregisterNetworkCallback(it)
                    }
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    reply(WifiConnectResult.Failed)
                    callbacks.forEach {
                        if (callbacks.remove(it)) connectivityManager.unregisterNetworkCallback(it)
                    }
                }
            }

            connectivityManager.requestNetwork(networkRequest, networkCallback)
            // Kept so that disconnectWifi or a later loss can unregister it.
            callbacks.add(networkCallback)
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            callback?.let { it(WifiConnectResult.PlatformNotSupported) }
        } else {
            val wifiManager = context.wifiManagerOf()
            if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
            }
            // This code only for android 9 and lower
            val conf = WifiConfiguration()
            // WifiConfiguration takes the SSID and passphrase in quotes. The match below compares
            // against this quoted form, e.g. Home becomes "Home".
            conf.SSID = "\"" + ssid + "\""
            if (password != null) conf.preSharedKey = "\"" + password + "\""
            conf.allowedKeyManagement.set(if (password != null) WifiConfiguration.KeyMgmt.WPA_PSK else WifiConfiguration.KeyMgmt.NONE)

            wifiManager.addNetwork(conf)
            val list = wifiManager.configuredNetworks

            // Only the first configured network whose quoted SSID matches is used. An exception is
            // logged, and the loop still stops at break.
            for (network in list) {
                if (network.SSID != conf.SSID) {
                    continue
                }
                try {
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(network.networkId, true)
                    wifiManager.reconnect()
                    Thread.sleep(5000)
                } catch (e: Exception) {
                    Log.e("WifiModel", e.toString())
                }
                break
            }
            val currentSsid = this.getCurrentSsid(context)
            // The requested ssid is unquoted, so getCurrentSsid must yield the bare name for a
            // match. Any other value, including null, gives Failed.
            val connected = currentSsid == ssid
            callback?.let { it(if (connected) WifiConnectResult.Connected else WifiConnectResult.Failed) }
        }

    }

    private fun disconnectWifi(context: Context, ssid: String?, callback: ((WifiDisconnectResult) -> Unit)? = null) {
        if (ssid == null) {
            callback?.let { it(WifiDisconnectResult.SsidMissing) }
            return
        }
        // Above Q, disconnecting means unregistering all tracked requests, whatever the SSID. The
        // ssid only has to be non-null, and Disconnected is always reported.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            callbacks.forEach {
                if (callbacks.remove(it)) connectivityManager.unregisterNetworkCallback(it)
            }
            callback?.let { it(WifiDisconnectResult.Disconnected) }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            callback?.let { it(WifiDisconnectResult.PlatformNotSupported) }
        } else {
            // Disconnected is reported even when no configured network matched.
            val oldSsid = "\"" + ssid + "\""
            val wifiManager = context.wifiManagerOf()
            val disconnectNetworkId = wifiManager.configuredNetworks.firstOrNull { it.SSID == oldSsid }?.networkId
            disconnectNetworkId?.let {
                wifiManager.removeNetwork(it)
            }
            callback?.let { it(WifiDisconnectResult.Disconnected) }
        }

    }

}
