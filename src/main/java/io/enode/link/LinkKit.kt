/*
 * An activity that opens a web-based UI from a token passed in its launching intent and binds a
 * Bluetooth service for it to use. onCreate sets slide transitions, checks that WebView is
 * available, binds BluetoothService through bluetoothConnection, parses the "LinkToken" extra,
 * sets up the redirect on webController and starts the shared LinkLogger. While the activity is
 * resumed, gattReceiver gets local broadcasts for device disconnects and characteristic changes.
 * Every error ends the activity through finishWithError, which returns RESULT_CANCELED with
 * ERROR_CODE and ERROR_DETAILS extras.
 */
package io.enode.link

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.BluetoothService
import io.enode.link.ble.GattConnection
import io.enode.link.model.LinkTokenData
import io.enode.link.util.LinkLogger
import io.enode.link.util.LinkTask
import io.enode.link.util.LinkWebController
import io.enode.link.util.SessionStore

class LinkKit : AppCompatActivity() {
    /**
     * Built with this activity at construction; onCreate reads its redirect config, and
     * onBackPressed reads its visibility state and web views.
     */
    val webController = LinkWebController(this)

    // Link Token Data
    var linkTokenData: LinkTokenData? = null

    // BLE Service
    val bluetoothConnection = BluetoothServiceConnection(this)

    // Receiver for GATT broadcasts
    val gattReceiver = ReceiverKey(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // API 34 and up use overrideActivityTransition, and older versions use
        // overridePendingTransition; both run before super.onCreate.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        } else {
            overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }

        super.onCreate(savedInstanceState)

        // CookieManager.getInstance throws when no WebView provider is present, so a failure here
        // ends the activity before the layout is set or the service is bound.
        val cookie = runCatching { CookieManager.getInstance() }
        if (cookie.isFailure) {
            this.finishWithError("webViewNotInstalled", "No WebView installed")
            return
        }

        setContentView(R.layout.activity_linkkit)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.decorView.setBackgroundColor(Color.TRANSPARENT)

        // Bind Bluetooth Service
        bindService(
            Intent(this, BluetoothService::class.java),
            bluetoothConnection,
            BIND_AUTO_CREATE
        )

        // Any exception from parsing the token or applying its values is caught and reported as
        // malformedLinkToken.
        try {
            val linkToken = intent.getStringExtra("LinkToken")
            // A missing extra finishes with missingLinkToken, and nothing from the token is
            // configured.
            if (linkToken == null) {
                finishWithError("missingLinkToken", "Provide a linkToken in the intent used to launch LinkKit")
            } else {
                linkTokenData = LinkTokenData.parse(linkToken)

                // Set redirect uri if exists from parsed link token
                linkTokenData?.urlData?.redirectUri?.let { redirectUri ->
                    val redirectConfig = webController.redirectConfig
                    // Runs only when the parsed token carries a redirect uri; otherwise the
                    // controller's redirect config keeps whatever it already had.
                    val callback = RedirectCallback(this, redirectUri)
                    redirectConfig.redirectUri = redirectUri
                    redirectConfig.onRedirect = callback
                    LinkLogger.info("[LinkKitWebViewClient] Link UI redirect uri has been configured: $redirectUri")
                }

                // Start initiating client logger
                linkTokenData?.baseUrl?.let { baseUrl ->
                    linkTokenData?.state?.let { state ->
                        synchronized(LinkLogger) {
                            // Holding the LinkLogger lock makes the isInitialized check and start
                            // run at most once across activity instances. baseUrl and state are
                            // overwritten on every new session, but context and start() are set
                            // only the first time.
                            LinkLogger.baseUrl = baseUrl
                            LinkLogger.state = state
                            if (!LinkLogger.isInitialized) {
                                LinkLogger.isInitialized = true
                                LinkLogger.context = applicationContext
                                LinkLogger.start()
                            }
                        }
                        LinkLogger.info("New LinkKit session initiated -- UserId: ${linkTokenData?.stateData?.userId} -- ClientId: ${linkTokenData?.stateData?.clientId}")
                    }
                }
            }

        } catch (e: Exception) {
            LinkLogger.error("LinkToken was malformed", e)
            finishWithError("malformedLinkToken", "linkToken was malformed.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unbinds only when the controller reports a bound service, because unbindService on a
        // connection that was never bound throws IllegalArgumentException.
        if (webController.boundService != null) {
            unbindService(bluetoothConnection)
        }
        // Clears the shared session store each time this activity is destroyed.
        SessionStore.sessions.clear()
    }

    override fun onBackPressed() {
        // Back acts on whichever web view is shown: the link UI when it is visible, otherwise the
        // fallback view.
        val view = if (webController.isLinkUiVisible) webController.linkUiView() else webController.fallbackView()

        if (view.canGoBack()) {
            view.goBack()
            return
        }

        // With no web history left, a visible link UI is hidden rather than leaving the activity.
        // Only a back press on the fallback view ends the activity with cancelledByUser.
        if (webController.isLinkUiVisible) {
            webController.setLinkUiVisible(false, null)

        } else {
            finishWithError("cancelledByUser", "User navigated from LinkUI to client app using native back-button/gesture.")
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        val broadcastManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter().also {
            it.addAction(GattConnection.DEVICE_DISCONNECTED)
            it.addAction(GattConnection.CHARACTERISTIC_CHANGED)
        }

        // Registering here and unregistering in onPause means GATT events reach gattReceiver only
        // while the activity is in the foreground, so the two calls must stay paired.
        broadcastManager.registerReceiver(gattReceiver, filter)
    }

    override fun onPause() {
        super.onPause()

        val broadcastManager = LocalBroadcastManager.getInstance(this)

        broadcastManager.unregisterReceiver(gattReceiver)

        // Uses the same lock as logger setup in onCreate.
        synchronized(LinkLogger) {
            // Drops any pending logger work before posting a LinkTask.
            LinkLogger.handler.removeCallbacksAndMessages(null)
            LinkLogger.handler.post(LinkTask())
        }
    }

    @Keep
    companion object {
        /**
         * The result code of every error finish.
         */
        const val RESULT_CODE = RESULT_CANCELED
    }

    /**
     * Sets the cancelled result with both error extras, then calls finish(). It does not stop the
     * caller, so callers such as onCreate must return themselves to skip any further work.
     */
    fun finishWithError(errorCode: String, errorDetails: String) {
        setResult(RESULT_CODE, Intent().apply {
            putExtra("ERROR_CODE", errorCode)
            putExtra("ERROR_DETAILS", errorDetails)
        })

        finish()
    }
}
