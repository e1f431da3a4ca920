/*
 * Checks and requests the notification permission for an activity, recording in private shared
 * preferences that a request was made so a denial before any request reads as "not_determined".
 * requestPermissions stores the callback, which onPermissionResult calls once with the first grant
 * result and then clears.
 */
package app.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

internal class NotificationPermissionHandler: PermissionRequester {
    private var callback: ((Boolean) -> Unit)? = null

    override fun getStatusMessage(activity: Activity): String {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        val permissionCheckResult = ContextCompat.checkSelfPermission(activity, permission)
        // Any check result other than granted or denied also reads as "not_determined".
        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            return "authorized"
        } else if (permissionCheckResult == PackageManager.PERMISSION_DENIED) {
            activity.getSharedPreferences(
                "PERMISSION_PREFERENCES",
                Context.MODE_PRIVATE
            ).let {
                if (!it.getBoolean("hasRequestedNotificationPermissions", false)) {
                    return "not_determined"
                }
            }

            return "denied"
        }

        return "not_determined"
    }

    override fun requestPermissions(activity: Activity, callback: ((Boolean) -> Unit)?) {
        this.callback = callback
        ActivityCompat.requestPermissions(
            activity,
            PermissionType.Notification.getPermissions(),
            PermissionType.Notification.getRequestCode()
        )

        // commit writes the flag synchronously, so a status check right after the request already
        // sees it.
        activity.getSharedPreferences("PERMISSION_PREFERENCES", Context.MODE_PRIVATE).edit().let {
            it.putBoolean("hasRequestedNotificationPermissions", true)
            it.commit()
        }
    }

    override fun onPermissionResult(permissions: Array<String>?, grantResults: IntArray?): Boolean {
        callback?.let { fn ->
            fn.invoke((grantResults?.firstOrNull() ?: -1) == PackageManager.PERMISSION_GRANTED)
            this.callback = null
            return true
        }

        return false
    }
}
