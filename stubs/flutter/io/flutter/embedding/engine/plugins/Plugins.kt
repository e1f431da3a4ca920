// Stand-in for the Flutter engine's plug-in interfaces (Flutter is not served by any registry
// here): only the members this project calls.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    /**
     * Holds only the messenger, while Flutter's binding also gives the application context.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}
