/*
 * Exercises the plug-in end to end under Robolectric, with no device. run starts HostActivity and
 * sends four method-channel calls, one of them unknown, printing whichever of success, error or
 * notImplemented answers. linkKit builds a two-layer Base64 link token, binds BluetoothService the
 * way Android would, starts LinkKit, then drives its redirect and a start without a token. main
 * runs both tests through JUnitCore from the command line.
 */
package app.device

import android.content.ComponentName
import android.content.Intent
import android.util.Base64
import io.enode.link.LinkKit
import io.enode.link.ble.BluetoothService
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start: runs HostActivity under Robolectric and, in the role of the Flutter screen, calls
 * the plug-in's method channel and prints each reply; then starts LinkKit with a link token that
 * it builds, lets the Link UI navigate to the redirect URI and prints LinkKit's result.
 * Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        for (method in listOf("getPlatformVersion", "isNFCSupported", "getTimezones", "noSuchMethod")) {
            host.flutterEngine!!.binaryMessenger.invokeMethod("easee", method, null, object : MethodChannel.Result {
                // getTimezones answers with a list, which is printed as its size and first three
                // entries; any other answer is printed as it is.
                override fun success(result: Any?) = println("$method -> ${(result as? List<*>)?.let { "${it.size} zones, e.g. ${it.take(3)}" } ?: result}")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
    }

    @Test
    fun linkKit() {
        // NO_WRAP keeps each encoding on one line, so it can sit inside the JSON string of the
        // next layer.
        val b64 = { text: String -> Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP) }
        // Two layers: the linkState value is itself Base64 of a JSON object holding userId and
        // clientId.
        val session = b64("""{"linkState":"${b64("""{"userId":"user-1","clientId":"client-1"}""")}"}""")
        // The session becomes the last path segment of linkUrl, and redirectUri is the prefix that
        // the redirect step below has to match.
        val token = b64("""{"linkUrl":"https://link.invalid/$session","redirectUri":"app://linked"}""")
        val app = RuntimeEnvironment.getApplication()
        // Binding as Android binds: LinkKit's bindService reaches the service's own binder.
        val bind = Intent(app, BluetoothService::class.java)
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, BluetoothService::class.java), service.onBind(bind))
        val intent = Intent(app, LinkKit::class.java).putExtra("LinkToken", token)
        val kit = Robolectric.buildActivity(LinkKit::class.java, intent).setup().get()
        // Runs the work queued on the main looper, including the service connection's callback,
        // which loads linkUrl into the Link UI.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("LinkKit -> Link UI loads ${shadowOf(kit.webController.linkUiView()).lastLoadedUrl}")
        val linkUi = kit.webController.linkUiView()
        // Calls the Link UI's client directly, as a navigation would. The URL starts with the
        // token's redirectUri, the prefix that LinkWebController's client checks before it calls
        // onRedirect.
        shadowOf(linkUi).webViewClient.shouldOverrideUrlLoading(linkUi, "app://linked?code=42")
        println("LinkKit -> finished: ${kit.isFinishing}, result ${shadowOf(kit).resultCode}, data ${shadowOf(kit).resultIntent.dataString}")
        // This LinkKit is started with no LinkToken extra, and the line below prints the
        // ERROR_CODE extra of its result intent.
        val missing = Robolectric.buildActivity(LinkKit::class.java).setup().get()
        println("LinkKit without a token -> ${shadowOf(missing).resultIntent.getStringExtra("ERROR_CODE")}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit status is 0 only when every test passed; each failure's stack trace is
            // printed first.
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
