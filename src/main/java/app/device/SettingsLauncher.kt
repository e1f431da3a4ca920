/*
 * Opens a system settings screen chosen by the "page" argument of an action. handleAction resolves
 * the key to a SettingsTarget, and openPage either sends a plain settings action intent or uses
 * the app details or notification settings builders, which add this app's package.
 */
package app.device

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

class SettingsLauncher : ActionHandler {
  private fun openAppSettings(activity: Activity) {
    val intent =
      Intent()
        .apply {
          action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
          // The package: URI scheme selects this app's details page.
          data = Uri.parse("package:" + activity.packageName)
        }

    activity.startActivity(intent)
  }

  private fun openNotificationSettings(activity: Activity) {
    val sdkVersion = Build.VERSION.SDK_INT
    val intent =
      Intent()
        .apply {
          action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

          // From Android O onward the package goes in the platform extra; older versions read the
          // app_package and app_uid extras instead.
          if (sdkVersion >= Build.VERSION_CODES.O) {
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
          } else {
            putExtra("app_package", activity.packageName)
            putExtra("app_uid", activity.applicationInfo.uid)
          }
        }

    activity.startActivity(intent)
  }

  private fun openPage(
    activity: Activity,
    page: SettingsTarget
  ) {
    when (page) {
      SettingsTarget.Settings -> startSettingsActivity(activity, Settings.ACTION_SETTINGS)
      SettingsTarget.AppSettings -> openAppSettings(activity)
      SettingsTarget.NotificationSettings -> openNotificationSettings(activity)
      SettingsTarget.BluetoothSettings -> startSettingsActivity(
        activity,
        Settings.ACTION_BLUETOOTH_SETTINGS
      )
      SettingsTarget.NfcSettings -> startSettingsActivity(activity, Settings.ACTION_NFC_SETTINGS)
    }
  }

  private fun startSettingsActivity(
    activity: Activity,
    action: String
  ) {
    activity.startActivity(Intent(action))
  }

  override fun handleAction(
    activity: Activity,
    arguments: HashMap<String, Any>?
  ) {
    // A missing, non-string or unknown page ends quietly without opening anything.
    val page = arguments?.get("page") as? String ?: return
    val target = SettingsTarget.fromKey(page) ?: return

    openPage(activity, target)
  }
}
