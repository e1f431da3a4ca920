/*
 * Reports notification permission state from whether the platform's notification setting is
 * enabled, and answers every permission request and result with success; requestPermissions stores
 * the callback that onPermissionResult later reuses.
 */
package app.device

import android.app.Activity
import androidx.core.app.NotificationManagerCompat

class ActivityPermissionHandler : PermissionRequester {
  private var callback: ((Boolean) -> Unit)? = null

  override fun getStatusMessage(activity: Activity): String {
    val manager = NotificationManagerCompat.from(activity)

    // Maps the enabled flag to one of two status strings.
    return if (manager.areNotificationsEnabled()) {
      "authorized"
    } else {
      "denied"
    }
  }

  override fun requestPermissions(
    activity: Activity,
    callback: ((Boolean) -> Unit)?
  ) {
    this.callback = callback

    // Reports success without prompting the user
    callback?.invoke(true)
  }

  override fun onPermissionResult(
    permissions: Array<String>?,
    grantResults: IntArray?
  ): Boolean {
    val callback = callback

    callback?.invoke(true)

    return true
  }
}
