/*
 * Maps a string key to a settings target; fromKey matches keys exactly, so "NFC_Settings", an
 * unknown key or null all give null.
 */
package app.device

enum class SettingsTarget {
    Settings,
    NfcSettings,
    NotificationSettings,
    AppSettings,
    BluetoothSettings;

    companion object {
        fun fromKey(key: String?): SettingsTarget? = when (key) {
            "settings"              -> Settings
            "nfc_settings"          -> NfcSettings
            "notification_settings" -> NotificationSettings
            "app_settings"          -> AppSettings
            "bluetooth_settings"    -> BluetoothSettings
            else                    -> null
        }
    }
}
