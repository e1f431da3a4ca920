package app.device

import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start: runs HostActivity under Robolectric and, in the role of the Flutter screen, calls
 * the plug-in's method channel and prints each reply. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        for (method in listOf("getPlatformVersion", "isNFCSupported", "getTimezones", "noSuchMethod")) {
            host.flutterEngine!!.binaryMessenger.invokeMethod("easee", method, null, object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> ${(result as? List<*>)?.let { "${it.size} zones, e.g. ${it.take(3)}" } ?: result}")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode")
                override fun notImplemented() = println("$method -> not implemented")
            })
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
