// Stand-in for the Flutter engine (Flutter is not served by any registry here): it holds the
// messenger and the registered plug-ins, attaches them to the engine and the activity, and
// forwards permission results. No Dart runs; the Flutter screen's role is taken by whoever calls
// binaryMessenger.invokeMethod.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins()
    private var binding: ActivityPluginBinding? = null

    inner class Plugins {
        internal val all = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            // A second plugin of the same class is added again here, while Flutter's engine skips
            // a class that is already registered.
            all.add(plugin)
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(binaryMessenger))
            binding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }
    }

    internal fun attachTo(activity: Activity, afterConfigChange: Boolean = false) {
        val binding = ActivityPluginBinding(activity)
        this.binding = binding
        plugins.all.forEach {
            val aware = it as? ActivityAware ?: return@forEach
            if (afterConfigChange) aware.onReattachedToActivityForConfigChanges(binding) else aware.onAttachedToActivity(binding)
        }
    }

    internal fun detachFromActivity(forConfigChange: Boolean = false) {
        plugins.all.forEach {
            val aware = it as? ActivityAware ?: return@forEach
            if (forConfigChange) aware.onDetachedFromActivityForConfigChanges() else aware.onDetachedFromActivity()
        }
        binding = null
    }

    internal fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        binding?.permissionListeners?.toList()?.forEach {
            // Stops at the first listener that returns true, whereas Flutter's binding calls every
            // listener.
            if (it.onRequestPermissionsResult(requestCode, permissions, grantResults)) return
        }
    }
}
