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
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.attachTo(this)
    }

    override fun onDestroy() {
        flutterEngine?.detachFromActivity()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
