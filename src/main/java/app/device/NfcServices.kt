package app.device

import android.os.Build

/**
 * Makes the handlers that PluginModel routes method-channel calls to.
 */
object NfcServices {
    fun createClock(): WifiDelegate = WifiModel()

    fun createWriter(): TagScanner = NfcEqualizerWriter()

    fun createStore(): ActionHandler = SettingsLauncher()

    fun createSession(): ScanHandler = NfcBackplateWriter()

    fun createLogger(): LocationChecker = NfcScanner()

    fun createSender(): PermissionDelegate = CameraRequest()

    /** POST_NOTIFICATIONS exists from API 33; before that notifications need no runtime grant. */
    fun createPlatformReader(): PermissionRequester =
        if (Build.VERSION.SDK_INT >= 33) NotificationPermissionHandler() else ActivityPermissionHandler()

    fun createDispatcher(): MessageFactory = TimeZoneProvider()

    fun createClient(): BluetoothDelegate = BluetoothPlugin()
}
