/*
 * Creates the handlers that the plug-in routes calls to. Each call returns a new instance, so a
 * caller that needs shared state must keep the one it got.
 */
package app.device

import android.os.Build

/**
 * Makes the handlers that PluginModel routes method-channel calls to.
 */
object NfcServices {
    fun createWifiHandler(): WifiDelegate = WifiModel()

    fun createEqualizerHandler(): TagScanner = NfcEqualizerWriter()

    fun createSettingsLauncher(): ActionHandler = SettingsLauncher()

    fun createBackplateHandler(): ScanHandler = NfcBackplateWriter()

    fun createKeyScanner(): LocationChecker = NfcScanner()

    fun createPermissionManager(): PermissionDelegate = CameraRequest()

    /** POST_NOTIFICATIONS exists from API 33; before that notifications need no runtime grant. */
    fun createNotificationHandler(): PermissionRequester =
        if (Build.VERSION.SDK_INT >= 33) NotificationPermissionHandler() else ActivityPermissionHandler()

    fun createTimezoneHandler(): MessageFactory = TimeZoneProvider()

    fun createBluetoothHandler(): BluetoothDelegate = BluetoothPlugin()
}
