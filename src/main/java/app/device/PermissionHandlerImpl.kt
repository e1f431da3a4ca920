/*
 * Requests the runtime permissions of one PermissionType and reports their status as a string.
 * requestPermission stores a callback and sets a requested flag. The host must pass the matching
 * result to onPermissionResult, which calls the callback and clears it. getPermissionMessage
 * combines checkPermissionStatus with the rationale check to choose between "authorized", "denied"
 * and "not_determined".
 */
package app.device

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Default implementation for handling permissions.
 */
open class PermissionHandlerImpl(open val type: PermissionType) : PermissionDelegate {
    /**
     * Held only in memory, so a new instance starts as not requested.
     */
    private var requested = false
    private var pendingCallback: ((Boolean) -> Unit)? = null

    private fun shouldShowRationale(activity: Activity): Boolean {
        return type.getPermissions().any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }

    override fun requestPermission(activity: Activity, callback: ((Boolean) -> Unit)?) {
        pendingCallback = callback
        ActivityCompat.requestPermissions(
            activity, type.getPermissions(), type.getRequestCode()
        )
        requested = true
    }

    override fun onPermissionResult(permissions: Array<out String>?, grantResults: IntArray?): Boolean {
        if (pendingCallback != null) {
            // Only the first grant result is checked, so when Bluetooth asks for several
            // permissions, granting the first and denying another still reports true. Returning
            // true tells the caller that a waiting callback took the result.
            pendingCallback?.invoke(grantResults?.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            pendingCallback = null
            return true
        }
        return false
    }

    override fun getPermissionMessage(activity: Activity): String {
        when (type) {
            PermissionType.Bluetooth -> {
            }

            PermissionType.Camera -> {
            }

            PermissionType.Notification -> {
            }

            PermissionType.Wifi -> {
            }
        }

        val permission = checkPermissionStatus(activity)
        return if (permission == PackageManager.PERMISSION_GRANTED) {
            "authorized"
        } else if (permission == PackageManager.PERMISSION_DENIED) {
            val showRationale = shouldShowRationale(activity)
            // After a request, a denied permission with no rationale to show is reported as
            // denied. Before any request, or while a rationale would be shown, it stays
            // not_determined.
            if (requested && !showRationale) {
                "denied"
            } else {
                "not_determined"
            }
        } else {
            "not_determined"
        }
    }

    /**
     * Returns the first status that is not granted, in the type's permission order, or GRANTED
     * when all are granted; a null activity counts as denied.
     */
    fun checkPermissionStatus(activity: Activity?): Int {
        if (activity == null) {
            return PackageManager.PERMISSION_DENIED
        }
        type.getPermissions().forEach {
            val permission = ContextCompat.checkSelfPermission(activity, it)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return permission
            }
        }
        return PackageManager.PERMISSION_GRANTED
    }
}
