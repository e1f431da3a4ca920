/*
 * Lists the permission groups the app requests, each with the manifest permissions to ask for and
 * its own request code. fromRequestCode reverses getRequestCode, so a permission result can be
 * routed back to its type. This only works while every code stays unique, since the when takes the
 * first branch that matches.
 */
package app.device

import android.Manifest
import android.os.Build

/**
 * Contains allowed types of permissions.
 */
enum class PermissionType {
    Camera,
    Notification,
    Wifi,
    Bluetooth;

    fun getPermissions(): Array<String> {
        return when (this) {
            Camera -> {
                arrayOf(Manifest.permission.CAMERA)
            }
            Notification -> {
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            }
            Wifi -> {
                arrayOf(Manifest.permission.CHANGE_NETWORK_STATE)
            }
            Bluetooth -> {
                // From API 31, scanning and connecting need the Bluetooth runtime permissions, and
                // scanning still needs fine location, since the manifest's BLUETOOTH_SCAN doesn't
                // assert neverForLocation; below that, scanning needs location permissions.
                if (Build.VERSION.SDK_INT >= 31) {
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }
        }
    }
    /**
     * The codes 1337 to 1340 must stay distinct for fromRequestCode to map them back.
     */
    fun getRequestCode(): Int {
        return when (this) {
            Camera -> {
                1337
            }

            Bluetooth -> {
                1338
            }

            Notification -> {
                1339
            }
            Wifi -> {
                1340
            }
        }
    }

    companion object {
        /**
         * For example, 1339 gives Notification, and any code outside 1337 to 1340 gives null.
         */
        fun fromRequestCode(requestCode: Int): PermissionType? {
            return when (requestCode) {
                Camera.getRequestCode() -> {
                    Camera
                }

                Bluetooth.getRequestCode() -> {
                    Bluetooth
                }

                Notification.getRequestCode() -> {
                    Notification
                }

                Wifi.getRequestCode() -> {
                    Wifi
                }

                else -> null
            }
        }
    }
}
