// Stand-in for Flutter's host activity (Flutter is not served by any registry here): it makes the
// engine, lets the subclass configure it, attaches the activity to the plug-ins and forwards
// permission results to them.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kept = lastNonConfigurationInstance as? FlutterEngine
        // No view is set and no Dart code runs, unlike Flutter's activity, which shows a
        // FlutterView and runs the app's Dart entry point.
        val engine = kept ?: FlutterEngine()
        flutterEngine = engine
        if (kept == null) configureFlutterEngine(engine)
        engine.attachTo(this, afterConfigChange = kept != null)
    }

    override fun onRetainNonConfigurationInstance(): Any? = flutterEngine

    override fun onDestroy() {
        flutterEngine?.detachFromActivity(forConfigChange = isChangingConfigurations)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
