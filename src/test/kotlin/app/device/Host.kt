/*
 * Drives the plug-in from tests the way the Flutter screen and Android would. A host activity is
 * started under Robolectric, and method calls go through the engine's binary messenger into a
 * Reply. Permission answers are fed back as a finished permission screen. Every helper idles the
 * main looper afterwards, so work the plug-in posted has run before the test reads the reply or
 * the sent messages.
 */
package app.device

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the plug-in answered one method call with, as the Flutter screen sees it. */
class Reply : MethodChannel.Result {
    /**
     * Every success and error lands here in arrival order, so a test can see both a missing answer
     * (empty) and a doubled one.
     */
    val values = mutableListOf<Any?>()
    var notImplemented = false

    override fun success(result: Any?) {
        values += result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Errors are kept as "error:" plus the code, so they sit in the same list as successes and
        // compare like them.
        values += "error:$errorCode"
    }

    override fun notImplemented() {
        notImplemented = true
    }

    /**
     * single() throws unless exactly one answer arrived, so reading value also asserts that the
     * plug-in answered once.
     */
    val value: Any? get() = values.single()
}

fun startHost(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Calls a method on the plug-in's method channel, in the role of the Flutter screen. */
fun HostActivity.call(method: String, args: Any? = null): Reply {
    val reply = Reply()
    // The check fails with "no handler" when invokeMethod reports false. After idling, the reply
    // can still be empty when the plug-in is waiting for a tag, a permission answer or a network
    // callback.
    check(flutterEngine!!.binaryMessenger.invokeMethod("easee", method, args, reply)) { "no handler" }
    idleMain()
    return reply
}

/**
 * Answers the pending permission request as Android does: the permission screen's result reaches
 * the activity, which clears its pending request and hands the result on.
 */
fun HostActivity.answerPermissions(result: Int) {
    // nextStartedActivityForResult takes the permission screen's intent off the queue, so each
    // call answers one request. Every asked permission gets the same result.
    val screen = shadowOf(this).nextStartedActivityForResult.intent
    val asked = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(this).receiveResult(screen, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
    idleMain()
}

/** What the plug-in sent so far on one of its message channels ("nfc" or "bt"). */
fun HostActivity.messages(kind: String): List<Any?> = flutterEngine!!.binaryMessenger.messages("easee/$kind.messages")
